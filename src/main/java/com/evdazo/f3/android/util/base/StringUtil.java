/*
 * Treats null and the zero-length string alike as empty.
 */
package com.evdazo.f3.android.util.base;

public class StringUtil {
	public static boolean isNullOrEmpty(String _str) {
		return _str == null || _str.length() == 0;
	}
}
