/*
 * Drives the two membership-card screens through Robolectric against CardBackend. Each screen is
 * built with one intent extra and set up. The test then waits for a toast as the sign that its
 * request finished, and reads the info_tv text. Other cases point the proxy at a silent or closed
 * port, or remove the active network, to check cancellation on destroy and the error toast each
 * screen shows.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.evdazo.f3.ec690082.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MemberShipCartScreensTest {

	@Before
	public void setUp() throws Exception {
		Backend.start();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> _type, String _key, String _value) {
		// setup() takes the Activity through create, start and resume before returning its
		// controller.
		return Robolectric.buildActivity(_type, new Intent(RuntimeEnvironment.getApplication(), _type).putExtra(_key, _value)).setup();
	}

	private static String info(Activity _screen) {
		return ((TextView) _screen.findViewById(R.id.info_tv)).getText().toString();
	}

	private static boolean toasted() throws InterruptedException {
		// Returns false if no toast appears within about five seconds of idling the main looper.
		return Backend.await(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void manualScreenShowsTheCardSetsExplanation() throws Exception {
		Activity screen = open(MemberShipCartManualInfoUI.class, "card_set_id", "1").get();
		assertTrue(toasted());
		assertEquals("持卡消费享九折优惠，积分可在门店抵扣现金。", info(screen));
		assertEquals("mc_card_set!getExplain.action 成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shopsScreenShowsTheNumberOfStores() throws Exception {
		Activity screen = open(MemberShipCartShopsUI.class, "member_id", "2").get();
		assertTrue(toasted());
		assertEquals("店铺数量为:3", info(screen));
	}

	@Test
	public void destroyedScreenCancelsItsRequest() throws Exception {
		ActivityController<MemberShipCartManualInfoUI> screen;
		// Port 0 picks a free loopback port. This server accepts the connection but never answers,
		// so the request stays open.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(5000);
			Backend.proxyTo(silent.getLocalPort());
			screen = open(MemberShipCartManualInfoUI.class, "card_set_id", "1");
			// Blocks until the app's request has connected, so the destroy below happens while it
			// is in flight; the 5-second timeout bounds this wait.
			Socket held = silent.accept();
			screen.pause().stop().destroy();
			held.close();
		}
		// a request left running would now fail and toast msg_error_server
		assertFalse(toasted());
		assertEquals("", info(screen.get()));
	}

	@Test
	public void unknownCardSetToastsTheBackendsFailure() throws Exception {
		Activity screen = open(MemberShipCartManualInfoUI.class, "card_set_id", "9").get();
		assertTrue(toasted());
		assertEquals("会员卡不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("", info(screen));
	}

	@Test
	public void failedRequestsToastAsEachScreenSays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Binding and then closing a port leaves an address nothing listens on, so the app's
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			Backend.proxyTo(closed.getLocalPort());
		}
		open(MemberShipCartManualInfoUI.class, "card_set_id", "1");
		assertTrue(toasted());
		assertEquals(app.getString(R.string.msg_error_server), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		open(MemberShipCartShopsUI.class, "member_id", "2");
		// The shops screen shows no toast for this refused connection, unlike the manual screen.
		assertFalse(toasted());

		// With no active network, the shops screen does toast msg_error_server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(MemberShipCartShopsUI.class, "member_id", "2");
		assertTrue(toasted());
		assertEquals(app.getString(R.string.msg_error_server), ShadowToast.getTextOfLatestToast());
	}
}
