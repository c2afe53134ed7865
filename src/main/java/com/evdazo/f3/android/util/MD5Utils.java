/*
 * Signs a parameter map: copying it into a TreeMap sorts the keys, so the caller's insertion order
 * never changes the digest.
 */
package com.evdazo.f3.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class MD5Utils {
	/** MD5, in lower-case hex, of "key=value" pairs joined by '&', keys in sorted order. */
	public static String md5Signature(Map<String, String> _params) throws NoSuchAlgorithmException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(_params).entrySet()) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x always gives two digits per byte, including negative bytes (-1 gives ff), so
			// the MD5 result is always 32 hex characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
