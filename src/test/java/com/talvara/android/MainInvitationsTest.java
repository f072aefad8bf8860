package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The invitation cards on the main screen, rejecting and accepting an invitation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainInvitationsTest {
	/** A married woman of 25 in the USA who weighs over 95 kg: every seed post invites her. */
	static final String ATTRS = "Gender = Female || Age = 25 || Country = UNITED STATES || Marital Status = Married || Weight = over 95 kg";
	static final String RATES = "1 = 7 || 2 = 6 || 4 = 8 || 5 = 7";
	@Rule
	public final AppHost host = new AppHost();
	private Main m;

	@Test
	public void cardShowsFirstInvitationAndSwipesBothWays() throws Exception {
		start();
		JSONObject first = inv(0), second = inv(1);
		assertEquals(first.getString("UserNickName"), text(R.id.lblInvitationNickName1).replace(" is", ""));
		assertTrue(text(R.id.lblInvitationBody1).contains(first.getString("PostText")));
		assertEquals(String.format("%d (of %d) spots left!", first.getInt("AvailableMembersNumber"), first.getInt("MaxMembersNumber")),
				text(R.id.lblInvitationSpotsLeft1));
		assertEquals(badge(), text(R.id.lblBadgeInvitations));
		swipe(R.id.btnInvitationRight1);
		assertEquals(second.getInt("Code"), inv(0).getInt("Code"));
		assertEquals(first.getInt("Code"), inv(MyApplication.mArrInvitations.size() - 1).getInt("Code"));
		assertTrue(text(R.id.lblInvitationBody1).contains(second.getString("PostText")));
		swipe(R.id.btnInvitationLeft1);
		assertEquals(first.getInt("Code"), inv(0).getInt("Code"));
		assertTrue(text(R.id.lblInvitationBody1).contains(first.getString("PostText")));
	}

	@Test
	public void rejectDeclinesTheFirstInvitation() throws Exception {
		start();
		final int code = inv(0).getInt("Code");
		String text = inv(0).getString("PostText");
		m.findViewById(R.id.btnReject1).performClick();
		host.runUntil(() -> index(code) < 0 && m.findViewById(R.id.btnAccept1).isEnabled(), 30000);
		assertFalse(text(R.id.lblInvitationBody1).contains(text));
		assertEquals(inv(0).getString("UserNickName"), text(R.id.lblInvitationNickName1).replace(" is", ""));
		assertEquals(badge(), text(R.id.lblBadgeInvitations));
		assertFalse(invited(code));
	}

	@Test
	public void acceptAsksAliasAndRatingThenOpensTheChat() throws Exception {
		start();
		// a group about Paris, a page she has not rated
		arrives("Who has been to Paris? " + UUID.randomUUID(), 10026);
		JSONObject rec = inv(0);
		assertEquals("Paris", rec.getString("TargetHapinessRateItemName"));
		m.findViewById(R.id.btnAccept1).performClick();
		alias("Tess");
		PopupSlider slider = host.runUntilTop(PopupSlider.class, 30000);
		assertTrue(((TextView) slider.findViewById(R.id.lblText11)).getText().toString().contains(rec.getString("TargetHapinessRateItemName")));
		rate(host, slider, 7);
		host.runUntilTop(PopupMolecule.class, 30000).findViewById(R.id.btnOk).performClick();
		ChatScreen chat = host.runUntilTop(ChatScreen.class, 30000);
		assertEquals(rec.getInt("Code"), new JSONObject(chat.getIntent().getStringExtra("rec")).getInt("Code"));
		assertEquals("Tess", MyApplication.mUserDict.getString("NickName"));
		assertEquals(7, rating(rec.getString("TargetHapinessRateType"), rec.getInt("TargetHapinessRateItemCode")));
		assertFalse(invited(rec.getInt("Code")));
		assertEquals("Chats", ((TextView) m.findViewById(R.id.lblTitle)).getText().toString());
	}

	@Test
	public void newInvitationIsFetchedByCodeAndShownFirst() throws Exception {
		start();
		String text = "Who else lifts weights? " + UUID.randomUUID();
		arrives(text, 0);
		assertEquals("Poster", text(R.id.lblInvitationNickName1).replace(" is", ""));
		assertTrue(text(R.id.lblInvitationBody1).contains(text));
		// the second and the last card are fetched by code too, so they can be shown at once
		host.runUntil(() -> inv(1).length() > 3 && inv(MyApplication.mArrInvitations.size() - 1).length() > 3, 30000);
	}

	@Test
	public void invitationWithoutTopicGoesToTheChatRightAfterTheAlias() throws Exception {
		start();
		int code = arrives("Anyone for a walk? " + UUID.randomUUID(), 0);
		m.findViewById(R.id.btnAccept1).performClick();
		alias("Tess");
		ChatScreen chat = host.runUntilTop(ChatScreen.class, 30000);
		assertEquals(code, new JSONObject(chat.getIntent().getStringExtra("rec")).getInt("Code"));
		assertFalse(invited(code));
	}

	@Test
	public void acceptOpensTheAcceptedChatThoughANewerInvitationArrivesMeanwhile() throws Exception {
		start();
		int code = arrives("Anyone for a swim? " + UUID.randomUUID(), 0);
		// Accept's request (the first one sent once she has her alias) answers only after a newer invitation is card 1
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (held.isEmpty() && "Tess".equals(Utils.GetStringFromDict(MyApplication.mUserDict, "NickName")))
				held.add(r);
			else
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		m.findViewById(R.id.btnAccept1).performClick();
		alias("Tess");
		host.runUntil(() -> !held.isEmpty(), 30000);
		int newer = post(poster(), "Weight = over 95 kg", "Anyone for a run? " + UUID.randomUUID(), 0);
		m.sendBroadcast(new Intent(Main.BROADCAST_REFRESH_INVITATIONS));
		host.runUntil(() -> inv(0).getInt("Code") == newer && inv(0).length() > 3, 30000);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
		ChatScreen chat = host.runUntilTop(ChatScreen.class, 30000);
		assertEquals(code, new JSONObject(chat.getIntent().getStringExtra("rec")).getInt("Code"));
		assertTrue(index(newer) >= 0);
	}

	private void start() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		m = host.runUntilTop(Main.class, 30000);
		// loaded, and the first-run welcome spent on Explore
		host.runUntil(() -> m.mHttpTasks.isEmpty() && MyApplication.mArrInvitations.size() > 2
				&& Prefs.getBooleanPref(m, "kPref_ShowedWelcome", false), 30000);
		m.findViewById(R.id.relInvitations).performClick();
		host.run(500);
		settled(() -> true);
	}

	/**
	 * Runs the app until it has settled as a person sees it before a tap: no request on its way (a list asked for
	 * earlier could still answer and put its cards back), card 1 loaded, and the condition holding.
	 */
	private void settled(Callable<Boolean> condition) throws Exception {
		host.runUntil(() -> m.mHttpTasks.isEmpty() && inv(0).length() > 3 && condition.call(), 30000);
	}

	/** Poster starts a group (about the page, if given) for people like her, and its invitation arrives as the push of one does; returns its code. */
	private int arrives(String text, int pageCode) throws Exception {
		int code = post(poster(), "Weight = over 95 kg", text, pageCode);
		m.sendBroadcast(new Intent(Main.BROADCAST_REFRESH_INVITATIONS));
		settled(() -> inv(0).getInt("Code") == code);
		return code;
	}

	/** Answers the alias prompt. */
	private void alias(String name) throws Exception {
		PopupGetText p = host.runUntilTop(PopupGetText.class, 30000);
		((TextView) p.findViewById(R.id.txtEnteredText)).setText(name);
		p.findViewById(R.id.btnOk).performClick();
	}

	/** The invitations badge: their number, blank above 30. */
	private static String badge() {
		int n = MyApplication.mArrInvitations.size();
		return n > 30 ? "" : String.valueOf(n);
	}

	private JSONObject inv(int i) {
		return MyApplication.mArrInvitations.get(i);
	}

	private int index(int code) throws Exception {
		for (int i = 0; i < MyApplication.mArrInvitations.size(); i++)
			if (inv(i).getInt("Code") == code)
				return i;
		return -1;
	}

	private String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** Taps a swipe button and waits until the card has turned and the buttons are free again. */
	private void swipe(int button) throws Exception {
		final int code = inv(0).getInt("Code");
		m.findViewById(button).performClick();
		settled(() -> inv(0).getInt("Code") != code && m.findViewById(R.id.btnAccept1).isEnabled());
	}

	private boolean invited(int code) throws Exception {
		JSONArray codes = api("Posts", "FindRelevantPostsListForMe", "").getJSONArray("Data");
		for (int i = 0; i < codes.length(); i++)
			if (codes.getInt(i) == code)
				return true;
		return false;
	}

	/** Asks the backend as the app does, in the app's session. */
	static JSONObject api(String area, String cmd, String params) throws Exception {
		return api(MyApplication.mSessionId, area, cmd, params);
	}

	static JSONObject api(String session, String area, String cmd, String params) throws Exception {
		String url = Main.GetServerURL(RuntimeEnvironment.getApplication()) + "/" + area + "/" + cmd + "?responseType=json&CurrentSessionId="
				+ session + params;
		return new JSONObject(cmd.startsWith("UpdateUser") ? HttpHelper.httpPost(url, cmd) : HttpHelper.httpGet(url, cmd));
	}

	/** Another user, "Poster", on another device; returns the session he works in. */
	static String poster() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		JSONObject session = new JSONObject(HttpHelper.httpGet(Main.GetServerURL(ctx) + "/sessions/OpenSession?responseType=json&UDID=poster-"
				+ UUID.randomUUID() + "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=1&HoursDiffFromUTC=0&ApiVersion=1&Key="
				+ Utils.CalcOpenSessionKey(), "OpenSession"));
		String sid = session.getJSONObject("Data").getString("SessionId");
		api(sid, "Users", "CreateNewuser", "&NickName=&UserAttributes=" + Utils.urlEncodeParam("Gender = Male || Age = 40 || Country = CANADA")
				+ "&CategoriesRating=" + Utils.urlEncodeParam("1 = 5") + "&UserSettings=");
		api(sid, "Users", "UpdateUser", "&NickName=Poster");
		return sid;
	}

	/** The user of the session starts a group for the given audience (about a page, if given); returns its code. */
	static int post(String sid, String audience, String text, int pageCode) throws Exception {
		return api(sid, "Posts", "CreateNewPost", "&PostText=" + Utils.urlEncodeParam(text) + "&TargetAttributes=" + Utils.urlEncodeParam(audience)
				+ (pageCode > 0 ? "&TargetHapinessRateType=Page&TargetHapinessRateLevel=Everyone&TargetHapinessRateItemCode=" + pageCode : ""))
				.getJSONObject("Data").getInt("Code");
	}

	/** The user's rating of a category, sub-category or page, as the backend keeps it. */
	static int rating(String type, int code) throws Exception {
		JSONArray cats = api("Users", "GetUserMolecule", "").getJSONArray("Data");
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.getJSONObject(i);
			if (type.endsWith("Category") && !type.endsWith("SubCategory") && c.getInt("Code") == code)
				return c.getInt("CategoryRate");
			JSONArray subs = c.getJSONArray("SubCategories");
			for (int j = 0; j < subs.length(); j++) {
				JSONObject s = subs.getJSONObject(j);
				if (type.endsWith("SubCategory") && s.getInt("Code") == code)
					return s.getInt("SubCategoryRate");
				JSONArray pages = s.getJSONArray("Pages");
				for (int k = 0; k < pages.length(); k++)
					if (type.endsWith("Page") && pages.getJSONObject(k).getInt("Code") == code)
						return pages.getJSONObject(k).getInt("PageRate");
			}
		}
		return 0;
	}

	/** Taps the popup's slider where the value lies, as a finger does, and confirms. */
	static void rate(AppHost host, PopupSlider p, int value) throws Exception {
		SeekBar sb = p.findViewById(R.id.slider);
		AppHost.tapSlider(sb, value);
		assertEquals(value, sb.getProgress());
		host.run(100);
		p.findViewById(R.id.btnOk).performClick();
	}
}
