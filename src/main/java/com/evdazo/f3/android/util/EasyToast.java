package com.evdazo.f3.android.util;

import android.content.Context;
import android.widget.Toast;

public class EasyToast {
	private static Context mContext;

	/** The application's context, for showShort(int); the screens' base hands it on. */
	public static void init(Context _context) {
		mContext = _context;
	}

	public static void showShort(int _resId) {
		showShort(mContext, mContext.getString(_resId));
	}

	public static void showShort(Context _context, String _text) {
		Toast.makeText(_context, _text, Toast.LENGTH_SHORT).show();
	}
}
