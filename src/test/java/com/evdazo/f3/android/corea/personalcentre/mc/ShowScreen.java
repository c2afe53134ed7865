/*
 * Opens one membership-card screen against CardBackend and prints its intent extras, info text and
 * latest toast. The system property screen=shops picks the shops screen with member_id; any other
 * value picks the manual screen with card_set_id. The property extra sets the id, which defaults
 * to 1.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evdazo.f3.ec690082.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start (README): opens a screen against the stand-in and prints what it shows. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
	@Test
	public void show() throws Exception {
		Backend.start();
		boolean shops = "shops".equals(System.getProperty("screen"));
		Class<? extends Activity> type = shops ? MemberShipCartShopsUI.class : MemberShipCartManualInfoUI.class;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(shops ? "member_id" : "card_set_id", System.getProperty("extra", "1"));
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		// The wait's result is ignored, so the output is printed even if no toast arrived within
		// about five seconds.
		Backend.await(() -> ShadowToast.getLatestToast() != null);
		System.out.println("screen:  " + screen.getClass().getSimpleName() + " " + intent.getExtras());
		System.out.println("info_tv: " + ((TextView) screen.findViewById(R.id.info_tv)).getText());
		System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
	}
}
