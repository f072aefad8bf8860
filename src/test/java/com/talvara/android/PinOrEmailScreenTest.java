/*
 * Drives the login, sign-up and logout screen end to end against the live backend, through the
 * AppHost rule that launches the app, runs its looper and waits for a given activity to come on
 * top. Each test reaches the screen the way a user would, either through the tutorial buttons or
 * through Main's side menu. It fills up to four text fields with submit, presses the action
 * button, and then checks one of two things: the alert text, read through alert, or the resulting
 * user both in MyApplication.mUserDict and in the backend's own OpenSession reply.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login, sign-up and logout screen (PinOrEmailScreen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinOrEmailScreenTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void loginAsSeedUserFromTutorial() throws Exception {
		PinOrEmailScreen p = loginScreen();
		// Logs in with an account the backend already holds; a null entry leaves the third and
		// fourth fields as they are, and Main must then hold user code 1 named Dana.
		submit(p, "dana@example.com", "dana1234", null, null);
		host.runUntilTop(Main.class, 30000);
		assertEquals(1, MyApplication.mUserDict.getInt("Code"));
		assertEquals("Dana", MyApplication.mUserDict.getString("NickName"));
	}

	@Test
	public void loginRefusesBadEmailAndWrongPassword() throws Exception {
		PinOrEmailScreen p = loginScreen();
		// The address has no '@', so the alert is the app's enter_valid_email resource; the wrong
		// password gets a literal English text instead, and after both the login screen is still
		// on top.
		submit(p, "dana.example.com", "dana1234", null, null);
		assertEquals(p.getString(R.string.enter_valid_email), alert());
		submit(p, "dana@example.com", "wrong99", null, null);
		assertEquals("Wrong e-mail or password", alert());
		assertTrue(host.top() instanceof PinOrEmailScreen);
	}

	@Test
	public void signUpFromMenuThenLogOutFromSettings() throws Exception {
		// Starts as an already created user with no login yet, so Main opens and the side menu can
		// offer sign-up.
		host.launchAsUser("Gender = Female || Age = 25 || Country = CANADA",
				"1 = 5 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		// Lets Main run a second before its menu is tapped.
		host.run(1000);
		m.findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuSignUp).performClick();
		PinOrEmailScreen p = host.runUntilTop(PinOrEmailScreen.class, 30000);
		String email = "t5-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		// Sign-up takes the e-mail twice, then password and confirmation; the first pair differs
		// by one character, the second only by case, and both must be refused as not matching.
		submit(p, email, email, "secret12", "secret13");
		assertEquals(p.getString(R.string.passwords_dont_match), alert());
		submit(p, email, email, "secret12", "SECRET12");
		assertEquals(p.getString(R.string.passwords_dont_match), alert());
		submit(p, email, email, "secret12", "secret12");
		// The matching pair signs up and returns to Main, and the login must then be stored both
		// by the backend and in memory.
		host.runUntilTop(Main.class, 30000);
		assertEquals(email, serverUser().getString("UserLogin"));
		assertEquals(email, MyApplication.mUserDict.getString("UserLogin"));

		m.findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuSettings).performClick();
		SettingsScreen s = host.runUntilTop(SettingsScreen.class, 30000);
		// Gives the settings list time to lay out its rows before its children are read.
		host.run(500);
		ListView lv = (ListView) s.findViewById(R.id.lstSettings);
		// Row 9 shows the login; getChildAt counts only visible rows, so the index is shifted by
		// the first visible position, for example child 7 when the list starts at position 2.
		assertEquals(email, ((TextView) lv.getChildAt(9 - lv.getFirstVisiblePosition()).findViewById(R.id.lblTitle)).getText().toString());
		// The clicked view is built from the adapter directly, so the click does not depend on row
		// 9 being laid out.
		lv.performItemClick(lv.getAdapter().getView(9, null, lv), 9, 9);
		p = host.runUntilTop(PinOrEmailScreen.class, 30000);
		// On this screen btnAction1 leads to a question; answering Yes sends the app back to the
		// tutorial.
		p.findViewById(R.id.btnAction1).performClick();
		host.runUntilTop(PopupQuestion.class, 30000).findViewById(R.id.btnYes).performClick();
		host.runUntilTop(Tutorial.class, 30000);
		// The backend's session for this device no longer carries a user, and the flag reads false
		// although true is the default here, so it must have been written as false.
		assertFalse(serverSession().has("User"));
		assertFalse(Prefs.getBooleanPref(host.top(), "kPref_AlreadyCreatedUser", true));
	}

	private PinOrEmailScreen loginScreen() throws Exception {
		// Launches with no user, so the tutorial opens; btnStart is tapped twice before btnLogin.
		host.launch();
		Tutorial t = host.runUntilTop(Tutorial.class, 30000);
		t.findViewById(R.id.btnStart).performClick();
		t.findViewById(R.id.btnStart).performClick();
		t.findViewById(R.id.btnLogin).performClick();
		return host.runUntilTop(PinOrEmailScreen.class, 30000);
	}

	private static void submit(PinOrEmailScreen p, String... texts) {
		// Fields go in the order txt1 to txt4; texts must hold at least four entries, with null
		// skipping a field, or the loop throws.
		int[] ids = { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4 };
		for (int i = 0; i < ids.length; i++)
			if (texts[i] != null)
				((TextView) p.findViewById(ids[i])).setText(texts[i]);
		p.findViewById(R.id.btnAction).performClick();
	}

	/** Waits for an alert, closes it and returns its text. */
	private String alert() throws Exception {
		PopupMessage m = host.runUntilTop(PopupMessage.class, 30000);
		m.findViewById(R.id.btnOk).performClick();
		host.run(200);
		// The text is read after the alert is closed and the looper has run briefly; the closed
		// activity's label still holds it.
		return ((TextView) m.findViewById(R.id.lblText)).getText().toString();
	}

	/** OpenSession for this device, as Splash sends it: the backend's answer about the device and its user. */
	private JSONObject serverSession() throws Exception {
		// The key comes from CalcOpenSessionKey; the reply's Data holds the session and, while a
		// user is tied to the device, a User object.
		String reply = HttpHelper.httpGet(Main.GetServerURL(host.top()) + "/sessions/OpenSession?responseType=json&UDID="
				+ Utils.GetDeviceUDID(host.top()) + "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0&HoursDiffFromUTC=0"
				+ "&ApiVersion=1&Key=" + Utils.CalcOpenSessionKey(), "OpenSession");
		return new JSONObject(reply).getJSONObject("Data");
	}

	private JSONObject serverUser() throws Exception {
		// Throws JSONException when the session has no user, as after logout.
		return serverSession().getJSONObject("User");
	}
}
