/*
 * Robolectric tests for the settings screen reached from the side menu, the web page screen and
 * the mails the app hands to other apps. main() launches as a new male user with ten category
 * ratings and leaves the side menu open for its caller. settings() builds on main() by tapping
 * Settings and keeping the SettingsScreen in s, which row, pinRow, page and the server checks
 * depend on, so it has to run first. Results are checked as outgoing intents, as popups that come
 * on top, and as the user record the backend returns from a fresh OpenSession.
 */
package com.talvara.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The side menu's settings screen, web pages (webScreen) and mails (SendDeviceLogByEmail). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuScreensTest {
	@Rule
	public final AppHost host = new AppHost();
	private SettingsScreen s;

	@Test
	public void termsPrivacyAndContactUs() throws Exception {
		settings();
		// Rows 14 and 15 open bundled documents, and row 16 is the contact mail.
		page(14, "happytos.html", "Terms of Service");
		page(15, "happyprivacy.html", "Privacy Policy");
		row(16);
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@feedback.example", mail.getDataString());
		assertEquals("Talvara - Help us to improve", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// This mail carries no body, unlike the feedback mail sent from the rating popup, which
		// has one.
		assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationSwitchIsStoredOnServer() throws Exception {
		settings();
		// Row 7 switches only new-invitation notifications off, so the message notifications must
		// stay on.
		row(7);
		// serverUser() opens a new session on every poll, so it sees the backend's current value
		// rather than a cached one.
		host.runUntil(() -> "Off".equals(setting(serverUser(), "Notify_Invitations")), 30000);
		assertEquals("On", setting(serverUser(), "Notify_PostsMessages"));
		// the app's own copy of the user follows when the update's reply comes
		host.runUntil(() -> "Off".equals(setting(MyApplication.mUserDict, "Notify_Invitations")), 30000);
		// The default is true, so the assertion passes only if the switch actually stored false.
		assertFalse(Prefs.getBooleanPref(s, "kPref_Notif_NewInvitation", true));
	}

	@Test
	public void pinOnChangeAndForgot() throws Exception {
		settings();
		// Switching the PIN on first asks a yes or no question before the PIN screen opens.
		pinRow(R.id.imgSwitch);
		host.runUntilTop(PopupQuestion.class, 30000).findViewById(R.id.btnYes).performClick();
		pinScreen("1234", "");
		assertTrue(Prefs.getBooleanPref(s, "kPref_UsePin", false));
		assertEquals("1234", serverUser().getString("PIN"));
		pinRow(R.id.btnForgotPIN);
		// With no e-mail saved yet, Forgot PIN can only report that nothing can be sent.
		assertEquals(s.getString(R.string.no_email_for_pin), alert());
		pinRow(R.id.btnChangePIN);
		// The current PIN is asked first; a wrong one raises an alert and the prompt comes back.
		enterText("9999");
		assertEquals(s.getString(R.string.pin_code_wrong), alert());
		enterText("1234");
		// nanoTime makes the address differ from run to run, so a new login is sent each time.
		String email = "t5-" + System.nanoTime() + "@example.com";
		pinScreen("4321", email);
		assertEquals("4321", serverUser().getString("PIN"));
		assertEquals(email, serverUser().getString("UserLogin"));
		pinRow(R.id.btnForgotPIN);
		// Now that an e-mail is stored, Forgot PIN reports that the message was sent.
		assertEquals(s.getString(R.string.pin_code_message_was_sent), alert());
	}

	@Test
	public void rateUsShareAndFollow() throws Exception {
		settings();
		row(10);
		host.runUntilTop(PopupShare.class, 30000).findViewById(R.id.btnNeedToImprove).performClick();
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals("mailto:info@feedback.example", mail.getDataString());
		assertEquals("Talvara - Help us to improve", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(s.getString(R.string.feedback_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
		host.runUntilTop(SettingsScreen.class, 30000);
		row(11);
		// The outgoing intent wraps the real send intent in EXTRA_INTENT, so the inner one is
		// unwrapped before it is checked.
		Intent share = host.runUntilOutsideIntent(30000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Check out this great app - Talvara\u2122", share.getStringExtra(Intent.EXTRA_SUBJECT));
		row(12);
		assertEquals("fb://page/100000000000001", host.runUntilOutsideIntent(30000).getDataString());
		row(13);
		assertEquals("twitter://follow?user_id=1000000001", host.runUntilOutsideIntent(30000).getDataString());
		row(10);
		host.runUntilTop(PopupShare.class, 30000).findViewById(R.id.btnOk).performClick();
		// After the store link the flow ends with Main, not SettingsScreen, on top.
		assertEquals("market://details?id=com.talvara.android", host.runUntilOutsideIntent(30000).getDataString());
		host.runUntilTop(Main.class, 30000);
	}

	@Test
	public void blogLinksAndFeedbackMail() throws Exception {
		// main() leaves the menu open, so the Blog item can be tapped at once.
		Main m = main();
		m.findViewById(R.id.menuBlog).performClick();
		webScreen w = host.runUntilTop(webScreen.class, 30000);
		assertEquals("Amazing facts", ((TextView) w.findViewById(R.id.lblTitle)).getText().toString());
		WebView web = (WebView) w.findViewById(R.id.wv);
		// Waits for the first load, because the WebViewClient is only checked once the page is
		// there.
		host.runUntil(() -> "http://www.blog.example".equals(shadowOf(web).getLastLoadedUrl()), 30000);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the blog's own host stays inside the same WebView.
		client.shouldOverrideUrlLoading(web, "http://www.blog.example/post/2");
		assertEquals("http://www.blog.example/post/2", shadowOf(web).getLastLoadedUrl());
		// A mail link leaves the app as SENDTO, with its address copied into EXTRA_EMAIL.
		client.shouldOverrideUrlLoading(web, "mailto:editor@blog.example?subject=Hello");
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:editor@blog.example?subject=Hello", mail.getDataString());
		assertArrayEquals(new String[] { "editor@blog.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A link to another host is handed to other apps with ACTION_VIEW instead of being loaded
		// here.
		client.shouldOverrideUrlLoading(web, "https://twitter.com/intent/tweet?text=hi");
		Intent view = host.runUntilOutsideIntent(30000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://twitter.com/intent/tweet?text=hi", view.getDataString());
		w.findViewById(R.id.btnBack).performClick();
		// The menu is opened again on return, and the tap then goes to the same Main instance, m.
		host.runUntilTop(Main.class, 30000).findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuFeedback).performClick();
		mail = host.runUntilOutsideIntent(30000);
		assertEquals("mailto:info@feedback.example", mail.getDataString());
		assertArrayEquals(new String[] { "info@feedback.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Talvara - Help us to improve", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(m.getString(R.string.feedback_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logMailCarriesACopyOfTheLog() throws Exception {
		// MyLog writes its file to external storage, or to /data when there is none (see the report).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main();
		// Starts the log mailer on its own with calledFor set to "log", without going through any
		// menu.
		Intent i = new Intent(host.top(), SendDeviceLogByEmail.class);
		i.putExtra("calledFor", "log");
		host.open(i, -1);
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "info@feedback.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Talvara - log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Build.MODEL + ", Android " + Build.VERSION.RELEASE, mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a copy of the log under the sent-file name, and not the live log file
		// itself.
		assertTrue(log.getPath().endsWith(Main.TALVARA_LOG_SENT_FILENAME));
		// The copy has to contain the debug line written while the mail was being composed, so it
		// is made after that line is logged.
		assertTrue(new String(Files.readAllBytes(new File(log.getPath()).toPath()), "UTF-8").contains("dbg: compose e-mail for log"));
	}

	private Main main() throws Exception {
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		host.run(1000);
		// The menu is left open for callers such as settings().
		m.findViewById(R.id.btnMenu).performClick();
		return m;
	}

	private void settings() throws Exception {
		main().findViewById(R.id.menuSettings).performClick();
		s = host.runUntilTop(SettingsScreen.class, 30000);
	}

	/** Taps a row of the settings list. */
	private void row(int position) {
		ListView lv = (ListView) s.findViewById(R.id.lstSettings);
		// The row view comes fresh from the adapter and is not the one on screen; the position
		// also serves as the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Taps a button of the "Use PIN code" row, as the list shows it. */
	private void pinRow(int id) throws Exception {
		// Gives the list time to lay out again after the previous popup, before its children are
		// read.
		host.run(500);
		ListView lv = (ListView) s.findViewById(R.id.lstSettings);
		// The PIN row is at position 3; child views count from the first visible row, so that
		// offset is subtracted. Its buttons have their own listeners, so a real on-screen child is
		// tapped instead of going through row().
		lv.getChildAt(3 - lv.getFirstVisiblePosition()).findViewById(id).performClick();
	}

	/** Opens a document row and checks the page and its title, then goes back. */
	private void page(int position, String doc, String title) throws Exception {
		row(position);
		webScreen w = host.runUntilTop(webScreen.class, 30000);
		assertEquals("file:///android_asset/docs/" + doc, w.getIntent().getStringExtra("url"));
		assertEquals(title, ((TextView) w.findViewById(R.id.lblTitle)).getText().toString());
		w.findViewById(R.id.btnBack).performClick();
		host.runUntilTop(SettingsScreen.class, 30000);
	}

	/** Fills the PIN screen (create or change PIN) with the PIN twice and the e-mail twice, and sends it. */
	private void pinScreen(String pin, String email) throws Exception {
		PinOrEmailScreen p = host.runUntilTop(PinOrEmailScreen.class, 30000);
		int[] ids = { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4 };
		for (int i = 0; i < 4; i++)
			((TextView) p.findViewById(ids[i])).setText(i < 2 ? pin : email);
		p.findViewById(R.id.btnAction).performClick();
		host.runUntilTop(SettingsScreen.class, 30000);
	}

	private void enterText(String text) throws Exception {
		PopupGetText g = host.runUntilTop(PopupGetText.class, 30000);
		((TextView) g.findViewById(R.id.txtEnteredText)).setText(text);
		g.findViewById(R.id.btnOk).performClick();
	}

	/** Waits for an alert, closes it and returns its text. */
	private String alert() throws Exception {
		PopupMessage m = host.runUntilTop(PopupMessage.class, 30000);
		m.findViewById(R.id.btnOk).performClick();
		// The text is read from the popup's views after OK is tapped, from the same activity
		// object.
		return ((TextView) m.findViewById(R.id.lblText)).getText().toString();
	}

	/** The user as the backend knows it: OpenSession for this device, as Splash sends it. */
	private JSONObject serverUser() throws Exception {
		// Uses this device's own UDID with IsFirstRunOnDevice=0, as Splash does, and reads the
		// user from the reply's Data.
		String reply = HttpHelper.httpGet(Main.GetServerURL(s) + "/sessions/OpenSession?responseType=json&UDID=" + Utils.GetDeviceUDID(s)
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0&HoursDiffFromUTC=0&ApiVersion=1&Key=" + Utils.CalcOpenSessionKey(), "OpenSession");
		return new JSONObject(reply).getJSONObject("Data").getJSONObject("User");
	}

	private static String setting(JSONObject user, String key) throws Exception {
		JSONArray a = user.getJSONArray("UserSettings");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("Key").equals(key))
				return a.getJSONObject(i).getString("Value");
		// Returns null when the key is absent, which the callers' "Off".equals(...) checks handle
		// as not yet off.
		return null;
	}

}
