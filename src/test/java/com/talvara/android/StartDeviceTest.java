package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.net.ProxySelector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts on a device whose user the backend knows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDeviceTest {
	private static final String ATTRS = "Gender = Male || Age = 30 || Country = UNITED STATES";
	private static final String RATES = "1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7";

	@Rule
	public final AppHost host = new AppHost();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ProxySelector systemNet = ProxySelector.getDefault();

	@After
	public void restoreNet() {
		ProxySelector.setDefault(systemNet);
	}

	@Test
	public void pushTokenSentOnNextStartAndSplashGoesOnWhenItsReplyComesLast() throws Exception {
		StartErrorsTest.Net net = StartErrorsTest.Net.install();
		host.launchAsUser(ATTRS, RATES);
		// Main registers for pushes; the user leaves it and opens the app again while the process lives.
		host.runUntilTop(Main.class, 30000).onBackPressed();
		host.runUntil(() -> host.top() == null, 30000);
		String token = MyApplication.mPushToken;
		assertNotNull(token);
		int chats = net.count("/Posts/FindMyPosts");
		Splash splash = (Splash) host.relaunch();
		// A slow network: the token's reply comes after those of all the start queries.
		net.hold("/Users/UpdatePushNotificationsDeviceToken",
				() -> net.count("/Posts/FindMyPosts") > chats && splash.mHttpTasks.size() == 1);
		host.runUntilTop(Main.class, 30000);
		assertEquals(1, net.count("DeviceToken=" + token));
		assertEquals(token, Prefs.getStringPref(ctx, "kPref_LastPushToken", ""));
	}

	@Test
	public void firstRunOnKnownDeviceStartsOverWithProfileReset() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		// The app was installed again: its data is gone, the backend still knows the device's user.
		Prefs.DeleteUserDefaults(ctx);
		host.runUntilTop(Tutorial.class, 30000);
		assertNotNull(MyApplication.mUserDict);
		for (int i = 0; i < 12; i++)
			assertEquals("profileVal" + i, -1, Prefs.getIntPref(ctx, "profileVal" + i, -1));
	}
}
