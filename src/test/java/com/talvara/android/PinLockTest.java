package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The PIN lock at start (PopupGetText 9897) for a user who turned the PIN on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinLockTest {
	private static final String ATTRS = "Gender = Female || Age = 40 || Country = UNITED STATES";
	private static final String RATES = "1 = 6 || 2 = 6 || 3 = 6 || 4 = 6 || 5 = 6 || 6 = 6 || 7 = 6 || 8 = 6 || 9 = 6 || 10 = 6";

	@Rule
	public final AppHost host = new AppHost();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void coldProcess() {
		// A cold start: no push token registered yet in this process (a previous test's Main left one).
		MyApplication.mPushToken = null;
	}

	@Test
	public void wrongPinIsRefusedThenRightPinOpensMain() throws Exception {
		lockedStart("");
		assertEquals(View.GONE, host.top().findViewById(R.id.imgX).getVisibility());
		enterPin("12");
		closeAlert(R.string.please_enter_valid_pin);
		enterPin("1111");
		closeAlert(R.string.pin_code_wrong);
		enterPin("1234");
		host.runUntilTop(Main.class, 30000);
	}

	@Test
	public void fiveWrongPinsBlockEvenTheRightOne() throws Exception {
		lockedStart("");
		for (int i = 0; i < 5; i++) {
			enterPin("999" + i);
			closeAlert(R.string.pin_code_wrong);
		}
		enterPin("1234");
		closeAlert(R.string.too_many_tries);
		host.run(2000);
		assertEquals(PopupGetText.class, host.top().getClass());
	}

	@Test
	public void forgotPinMailsItThenAsksAgain() throws Exception {
		lockedStart("pin-" + UUID.randomUUID() + "@example.com");
		host.top().findViewById(R.id.btnForgotPIN).performClick();
		closeAlert(R.string.pin_code_message_was_sent);
		host.runUntilTop(PopupGetText.class, 30000);
	}

	@Test
	public void forgotPinWithoutEmailSaysSoAndAsksAgain() throws Exception {
		lockedStart("");
		host.top().findViewById(R.id.btnForgotPIN).performClick();
		closeAlert(R.string.no_email_for_pin);
		host.runUntilTop(PopupGetText.class, 30000);
	}

	@Test
	public void pinLockHoldsWhenThePushTokenReplyComes() throws Exception {
		// The user left Main and opens the app again: the process knows its push token, so Splash sends it at once.
		host.launchAsUser(ATTRS, RATES);
		host.runUntilTop(Main.class, 30000).onBackPressed();
		host.runUntil(() -> host.top() == null, 30000);
		assertNotNull(MyApplication.mPushToken);
		setPin(MyApplication.mSessionId, "");
		host.relaunch();
		host.runUntilTop(PopupGetText.class, 30000);
		host.run(5000);
		assertEquals(PopupGetText.class, host.top().getClass());
	}

	/** A registered user who set PIN 1234 (and the e-mail login, if any) starts the app: the PIN popup. */
	private void lockedStart(String login) throws Exception {
		host.launchAsUser(ATTRS, RATES);
		// Splash's first request waits for the looper: meanwhile the user's settings reach the backend.
		setPin(PushMessagesTest.session(Utils.GetDeviceUDID(ctx)), login);
		PopupGetText pin = host.runUntilTop(PopupGetText.class, 30000);
		assertEquals(pin.getString(R.string.enter_pin_code), ((TextView) pin.findViewById(R.id.lblTitle)).getText().toString());
	}

	/** Settings' PIN switch: PIN 1234 (and the login, if any) stored by the backend, the lock on for this device. */
	private void setPin(String sessionId, String login) throws Exception {
		HttpHelper.httpPost(Main.GetServerURL(ctx) + "/Users/UpdateUser?responseType=json&CurrentSessionId=" + sessionId + "&PIN=1234"
				+ (login.isEmpty() ? "" : "&UserLogin=" + Utils.urlEncodeParam(login)), "UpdateUser");
		Prefs.setBooleanPref(ctx, "kPref_UsePin", true);
	}

	private void enterPin(String pin) throws Exception {
		Activity popup = host.runUntilTop(PopupGetText.class, 30000);
		((EditText) popup.findViewById(R.id.txtEnteredText)).setText(pin);
		popup.findViewById(R.id.btnOk).performClick();
	}

	private void closeAlert(int text) throws Exception {
		PopupMessage alert = host.runUntilTop(PopupMessage.class, 30000);
		assertEquals(alert.getString(text), ((TextView) alert.findViewById(R.id.lblText)).getText().toString());
		alert.findViewById(R.id.btnOk).performClick();
	}
}
