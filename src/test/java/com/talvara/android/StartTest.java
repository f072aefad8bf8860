/*
 * Tests the app's start from Splash through the AppHost rule. A fresh launch must reach Tutorial
 * with a session id and ten categories, and a known user must reach Main. A hidden menu on Splash,
 * opened by tapping its left then right buttons, switches the test user or the server, or mails
 * the log.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void freshDeviceGetsSessionAndCatalogueThenTutorial() throws Exception {
		host.launch();
		host.runUntilTop(Tutorial.class, 30000);
		assertTrue(MyApplication.mSessionId.length() > 0);
		assertEquals(10, MyApplication.mArrCategories.size());
	}

	@Test
	public void knownUserGoesToMain() throws Exception {
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		host.runUntilTop(Main.class, 30000);
		assertNotNull(MyApplication.mUserDict);
	}

	@Test
	public void labMenuHoldsSplashSwitchesUserAndServerAndMailsTheLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES", "1 = 7 || 2 = 6");
		Activity splash = host.top();
		PopupMenu menu = labMenu();
		// With the menu open, three seconds must pass without Splash finishing and moving on.
		host.run(3000);
		assertFalse(splash.isFinishing());
		// Test user 2 has data of its own: not registered, so the tutorial
		menu.findViewById(R.id.lblTitle2).performClick();
		host.runUntilTop(Tutorial.class, 30000);
		// Choosing user 2 changes the device id the app reports, which now ends in -User-2.
		assertTrue(Utils.GetDeviceUDID(splash).endsWith("-User-2"));
		// Each relaunch brings Splash back, so labMenu can open the menu again for the next
		// choice.
		host.relaunch();
		labMenu().findViewById(R.id.lblTitle9).performClick();
		host.runUntilTop(Tutorial.class, 30000);
		assertEquals("https://api-test.example", Main.GetServerURL(splash));
		host.relaunch();
		labMenu().findViewById(R.id.lblTitle1).performClick();
		host.runUntilTop(Main.class, 30000);
		host.relaunch();
		labMenu().findViewById(R.id.lblTitle11).performClick();
		// The log mail goes to an activity outside the app, and runUntilOutsideIntent returns that
		// intent.
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals("Talvara - log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Taps Splash's hidden left then right buttons. */
	private PopupMenu labMenu() throws Exception {
		Activity splash = host.runUntilTop(Splash.class, 5000);
		splash.findViewById(R.id.btnLeft).performClick();
		splash.findViewById(R.id.btnRight).performClick();
		return host.runUntilTop(PopupMenu.class, 5000);
	}
}
