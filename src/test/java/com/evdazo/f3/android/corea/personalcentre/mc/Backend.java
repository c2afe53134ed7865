package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.CardBackend;

import com.squareup.okhttp.ConnectionPool;

import java.util.function.BooleanSupplier;

/** Test helper: the stand-in as the JVM's proxy, and a bounded wait that runs the main looper. */
final class Backend {
	private static CardBackend sBackend;

	static void start() throws Exception {
		if (sBackend == null) {
			sBackend = new CardBackend();
		}
		sBackend.useAsProxy();
		ConnectionPool.getDefault().evictAll();
	}

	/** Points the app's requests at another loopback port instead of the stand-in. */
	static void proxyTo(int _port) {
		System.setProperty("https.proxyPort", String.valueOf(_port));
		ConnectionPool.getDefault().evictAll();
	}

	static boolean await(BooleanSupplier _done) throws InterruptedException {
		for (int i = 0; i < 250 && !_done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return _done.getAsBoolean();
	}
}
