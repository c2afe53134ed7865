package com.evdazo.f3.android.corea.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Engine {
	/** Opens the address for the user, with that title. */
	public static void viewUrl(Context _context, String _url, String _title) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
		intent.putExtra(Intent.EXTRA_TITLE, _title);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
	}
}
