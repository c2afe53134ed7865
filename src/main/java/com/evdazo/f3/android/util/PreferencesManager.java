/*
 * Opens the app-private SharedPreferences file named f3 for the given context.
 */
package com.evdazo.f3.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	private SharedPreferences mPreferences;

	public PreferencesManager(Context _context) {
		mPreferences = _context.getSharedPreferences("f3", Context.MODE_PRIVATE);
	}
}
