package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat screen: reading with the poll and pushes, sending with the alias prompt, joining and
 * following, a new group from a chat, sharing and reporting, the manager's remove and the rate-us popup. The other
 * people in a chat are users of the stand-in backend acting through their own sessions, as their apps would.
 * The helpers here serve GroupInfoScreenTest and UserInfoScreenTest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatScreenTest {
	static final long T = 30000;
	static final String MALE = "Gender = Male || Age = 30 || Country = UNITED STATES";
	static final String FEMALE = "Gender = Female || Age = 30 || Country = UNITED STATES";
	static final String RATES = "1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7";

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void chatShowsMessagesPollsNewOnesAndRefreshesOnPush() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE);
		int chat = chat(alba, me);
		say(alba, chat, "Hello there");
		final ChatScreen cs = openFromChats(host, chat);
		assertEquals(str(R.string.private_chat), label(cs, R.id.lblAttributes));
		assertTrue(texts(cs).contains("Hello there"));
		say(alba, chat, "Are you there?");
		host.runUntil(() -> texts(cs).contains("Are you there?"), T);
		// a push for this chat while it is shown refreshes it, with no status-bar notification
		say(alba, chat, "Pushed hello");
		ctx().sendBroadcast(new Intent(ctx().getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string",
				new JSONObject().put("title", "Alba: Pushed hello").put("u", "PushType = Comment || ObjectID = " + chat).toString()),
				ctx().getPackageName() + ".permission.C2D_MESSAGE");
		host.runUntil(() -> texts(cs).contains("Pushed hello"), T);
		assertTrue(shadowOf(ctx()).getBroadcastIntents().stream().anyMatch(i -> "com.talvara.android.refreshChat".equals(i.getAction())));
		assertTrue(shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// reading marks the messages read
		host.runUntil(() -> mine(me, chat).getInt("Messages_UnreadMessagesNumber") == 0, T);
		// after these polls the app lock still lets only one holder in
		assertLockExcludes();
	}

	/** While the test holds the app lock, a second taker waits for it. */
	private static void assertLockExcludes() throws Exception {
		final MyApplication app = MyApplication.getInstance();
		app.aquireLock();
		Thread second = new Thread(() -> {
			app.aquireLock();
			app.releaseLock();
		});
		second.start();
		for (long end = System.currentTimeMillis() + T; second.getState() != Thread.State.WAITING && second.isAlive()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		Thread.State state = second.getState();
		app.releaseLock();
		second.join(T);
		assertEquals(Thread.State.WAITING, state);
	}

	@Test
	public void firstMessageAsksForAnAliasThenIsSent() throws Exception {
		Peer me = launch(host, null);
		Peer alba = peer("Alba", FEMALE);
		int chat = chat(alba, me);
		final ChatScreen cs = openFromChats(host, chat);
		send(cs, "Hi Alba, nice to meet you");
		text(host, "Tom");
		assertEquals(str(R.string.please_enter_valid_nickname), alert(host));
		text(host, "Tomas");
		host.runUntil(() -> hasMessage(post(alba, chat), me.code, "Hi Alba, nice to meet you"), T);
		assertEquals("Tomas", MyApplication.mUserDict.getString("NickName"));
		host.runUntil(() -> cs.mArrQueuedMessages.isEmpty() && texts(cs).contains("Hi Alba, nice to meet you"), T);
		assertEquals("", label(cs, R.id.txtEnteredText));
	}

	@Test
	public void sendingAfterBeingRemovedShowsTheServersMessage() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE);
		int g = group(alba, "", "", 0, "Book club: what are you reading?");
		me.call("Posts", "RegisterPostMember", "PostCode=" + g);
		ChatScreen cs = openFromChats(host, g);
		alba.call("Posts", "DeletePostMember", "PostCode=" + g + "&UserCode=" + me.code);
		send(cs, "Dune, again");
		assertEquals("Join the group to write in it", alert(host));
		assertFalse(hasMessage(post(alba, g), me.code, "Dune, again"));
		// the refused message leaves the list, and its text is back in the field
		assertTrue(cs.mArrQueuedMessages.isEmpty());
		assertFalse(texts(cs).contains("Dune, again"));
		assertEquals("Dune, again", label(cs, R.id.txtEnteredText));
	}

	@Test
	public void tapToCommentRatesTheTopicJoinsAndPosts() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE);
		int g = group(alba, "", "SubCategory", 201, "Anyone else thinking about switching careers?");
		final ChatScreen cs = openAsExplore(host, g);
		assertEquals(str(R.string.tap_here_to_comment_and_join), ((EditText) cs.findViewById(R.id.txtEnteredText)).getHint().toString());
		assertEquals(View.GONE, cs.findViewById(R.id.btnSend).getVisibility());
		tap(cs.findViewById(R.id.txtEnteredText));
		// the topic is not rated yet: rate it on the slider, see the molecule, then write
		Activity slider = top(host, PopupSlider.class);
		final SeekBar sb = slider.findViewById(R.id.slider);
		host.runUntil(() -> sb.getWidth() > 0, T);
		AppHost.tapSlider(sb, 7);
		click(slider.findViewById(R.id.btnOk));
		click(top(host, PopupMolecule.class).findViewById(R.id.btnOk));
		host.runUntil(() -> cs.findViewById(R.id.btnSend).isShown(), T);
		send(cs, "I switched last year");
		host.runUntil(() -> hasMessage(post(alba, g), me.code, "I switched last year"), T);
		assertTrue(member(post(alba, g), me.code));
		assertEquals(7, rating(me, 201));
	}

	@Test
	public void followsAGroupWhoseProfileDoesNotMatch() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE);
		int g = group(alba, "Gender = Female", "", 0, "Women in tech: how do you negotiate salary?");
		ChatScreen cs = openAsExplore(host, g);
		assertEquals(str(R.string.your_profile_dont_match), label(cs, R.id.lblBottom1));
		click(cs.findViewById(R.id.btnBottomBar));
		assertEquals(str(R.string.follow_this_group), menu(host, 2));
		assertEquals(str(R.string.welcome_to_follow_group), alert(host));
		assertEquals("Follower", post(me, g).getString("CurrentUser_MemberType"));
		assertEquals(g, mine(me, g).getInt("Code"));
		click(cs.findViewById(R.id.btnBack));
		assertEquals(2, shadowOf(cs).getResultCode());
	}

	@Test
	public void joiningAGroupThatFilledUpMeanwhileShowsCouldNotJoin() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE), bruno = peer("Bruno", MALE);
		int g = group(alba, "", "", 0, "Does anybody manage to read a book a month?");
		alba.call("Posts", "UpdatePostMaxMembersNumber", "PostCode=" + g + "&MaxMembersNumber=2");
		final ChatScreen cs = openAsExplore(host, g);
		tap(cs.findViewById(R.id.txtEnteredText));
		host.runUntil(() -> cs.findViewById(R.id.btnSend).isShown(), T);
		join(bruno, g);
		send(cs, "Two a month here");
		assertEquals(str(R.string.could_not_join_group), alert(host));
		JSONObject p = post(alba, g);
		assertFalse(member(p, me.code));
		assertFalse(hasMessage(p, me.code, "Two a month here"));
		assertTrue(cs.mArrQueuedMessages.isEmpty());
	}

	@Test
	public void aFullGroupOffersANewGroupWithItsAudienceAndTopic() throws Exception {
		Peer me = launch(host, "Tomas");
		Peer bruno = peer("Bruno", MALE), carl = peer("Carl", MALE);
		int g = group(bruno, "Gender = Male", "Category", 3, "Men and money: who keeps the budget at home?");
		bruno.call("Posts", "UpdatePostMaxMembersNumber", "PostCode=" + g + "&MaxMembersNumber=2");
		join(carl, g);
		ChatScreen cs = openAsExplore(host, g);
		assertEquals(String.format(str(R.string.no_more_room_fmt), 2, 2), label(cs, R.id.lblBottom1));
		click(cs.findViewById(R.id.btnBottomBar));
		assertEquals(str(R.string.create_new_group), menu(host, 1));
		NewPostScreen np = top(host, NewPostScreen.class);
		((EditText) np.findViewById(R.id.txtEnteredText)).setText("Budget talk for dads");
		click(np.findViewById(R.id.btnSend));
		host.runUntilTop(Main.class, T);
		assertTrue(cs.isFinishing());
		JSONObject rec = MyApplication.mArrChats.get(0);
		JSONObject p = post(me, rec.getInt("Code"));
		assertEquals("Budget talk for dads", p.getString("PostText"));
		assertEquals("Gender = Male", p.getString("TargetAttributes"));
		assertEquals(3, p.getInt("TargetHapinessRateItemCode"));
		assertEquals(me.code, p.getJSONObject("GroupManager").getInt("Code"));
	}

	@Test
	public void sharesThePostAndReportsAMessage() throws Exception {
		launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE), bruno = peer("Bruno", MALE);
		int g = group(alba, "", "SubCategory", 201, "Anyone else thinking about switching careers?");
		join(bruno, g);
		say(bruno, g, "Buy my course at spam.example");
		ChatScreen cs = openAsExplore(host, g);
		row(cs, "Anyone else thinking about switching careers?").findViewById(R.id.relOrangeShare).performClick();
		Intent share = ((Intent) host.runUntilOutsideIntent(30000).getParcelableExtra(Intent.EXTRA_INTENT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Anyone else thinking about switching careers?"));
		row(cs, "Buy my course at spam.example").findViewById(R.id.relArea).performLongClick();
		assertEquals("Report", menu(host, 2));
		text(host, "Spam");
		assertEquals(str(R.string.report_sent), alert(host));
	}

	@Test
	public void managerRemovesAMemberFromTheirMessage() throws Exception {
		Peer me = launch(host, "Tomas");
		int g = group(me, "", "", 0, "Weekend runners: where do you run?");
		Peer alba = peer("Alba", FEMALE), bruno = peer("Bruno", MALE);
		join(alba, g);
		say(alba, g, "Along the river");
		join(bruno, g);
		say(bruno, g, "Buy my shoes at spam.example");
		final ChatScreen cs = openFromChats(host, g);
		// the manager's first visit to the unnamed group shows the hint to name it, and no later visit does
		assertEquals(View.VISIBLE, cs.findViewById(R.id.viewHelpCanSetGroupName).getVisibility());
		row(cs, "Buy my shoes at spam.example").findViewById(R.id.relArea).performLongClick();
		assertEquals("Delete Bruno", menu(host, 3));
		yes(host);
		assertEquals(str(R.string.user_deleted), alert(host));
		JSONObject p = post(me, g);
		assertFalse(member(p, bruno.code));
		assertTrue(member(p, alba.code));
		host.runUntil(() -> texts(cs).contains("Bruno left the group"), T);
		click(cs.findViewById(R.id.btnBack));
		assertEquals(View.GONE, openFromChats(host, g).findViewById(R.id.viewHelpCanSetGroupName).getVisibility());
	}

	@Test
	public void rateUsPopupAfterTheFifthPost() throws Exception {
		Prefs.setIntPref(ctx(), "kPref_TimesSplashLaunched1", 1); // the app was started once before
		Peer me = launch(host, "Tomas");
		ChatScreen cs = openFromChats(host, chat(peer("Alba", FEMALE), me));
		sendEach(cs, 4);
		send(cs, "Message 5");
		PopupShare rate = top(host, PopupShare.class);
		assertEquals("RateUs", rate.getIntent().getStringExtra("calledFor"));
		click(rate.findViewById(R.id.btnOk));
		assertEquals("market://details?id=com.talvara.android", host.runUntilOutsideIntent(30000).getDataString());
	}

	@Test
	public void shareUsPopupAfterSixPostsAWeekAfterRateUs() throws Exception {
		Prefs.setIntPref(ctx(), "kPref_TimesSplashLaunched1", 1);
		Prefs.setBooleanPref(ctx(), "kPref_AlreadyShowedRateUs5", true); // rate-us was shown eight days ago
		Prefs.setLongPref(ctx(), "kPref_LastTimeRateOrShareShown5", System.currentTimeMillis() - 8 * 86400000L);
		Prefs.setBooleanPref(ctx(), "kPref_User_Shared_On_FacebookA", true); // so no Facebook popup at the 8th action
		Peer me = launch(host, "Tomas");
		ChatScreen cs = openFromChats(host, chat(peer("Alba", FEMALE), me));
		sendEach(cs, 5);
		send(cs, "Message 6");
		PopupShare share = top(host, PopupShare.class);
		assertEquals("ShareUs", share.getIntent().getStringExtra("calledFor"));
		click(share.findViewById(R.id.btnOk));
		assertEquals(Intent.ACTION_CHOOSER, host.runUntilOutsideIntent(30000).getAction());
	}

	/** Sends n messages one after the other, each acknowledged before the next, with no popup. */
	private void sendEach(final ChatScreen cs, int n) throws Exception {
		for (int i = 1; i <= n; i++) {
			send(cs, "Message " + i);
			host.runUntil(() -> cs.mArrQueuedMessages.isEmpty(), T);
			assertSame(cs, host.top());
		}
	}

	// ---------------------------------------------------------------- the app's user and the other people

	/** A user of the backend acting through its own session, as its own app would. */
	static final class Peer {
		String sid;
		int code;

		Object call(String area, String cmd, String query) throws Exception {
			return ChatScreenTest.call(sid, area, cmd, query);
		}
	}

	static android.app.Application ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static String str(int id) {
		return ctx().getString(id);
	}

	static String enc(String s) {
		return Utils.urlEncodeParam(s);
	}

	/** Sends a command as the app's HttpTasks do and returns its Data; a server error fails the test. */
	static Object call(String sid, String area, String cmd, String query) throws Exception {
		String url = Main.GetServerURL(ctx()) + "/" + area + "/" + cmd + "?responseType=json&CurrentSessionId=" + sid + "&" + query;
		String res = cmd.startsWith("UpdateUser") || cmd.equals("AddPostMessage") ? HttpHelper.httpPost(url, cmd) : HttpHelper.httpGet(url, cmd);
		JSONObject o = new JSONObject(res);
		if (o.optJSONObject("Error") != null)
			throw new AssertionError(cmd + ": " + o);
		return o.opt("Data");
	}

	static JSONObject session(String udid) throws Exception {
		return new JSONObject(HttpHelper.httpGet(Main.GetServerURL(ctx()) + "/sessions/OpenSession?responseType=json&UDID=" + udid
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=1&HoursDiffFromUTC=0&ApiVersion=1&Key="
				+ Utils.CalcOpenSessionKey(), "OpenSession")).getJSONObject("Data");
	}

	/** Another user on another device, with the given alias. */
	static Peer peer(String nick, String attrs) throws Exception {
		return peer(nick, attrs, RATES);
	}

	static Peer peer(String nick, String attrs, String rates) throws Exception {
		Peer p = new Peer();
		p.sid = session("peer-" + UUID.randomUUID()).getString("SessionId");
		p.code = ((JSONObject) p.call("Users", "CreateNewuser", "NickName=&UserAttributes=" + enc(attrs) + "&CategoriesRating="
				+ enc(rates) + "&UserSettings=")).getJSONObject("User").getInt("Code");
		p.call("Users", "UpdateUser", "NickName=" + enc(nick));
		return p;
	}

	/**
	 * Launches the app for a known male user (with an alias unless nick is null) and returns that user, reached
	 * through a second session of the same device; what it does before the app's first run of the main looper is
	 * what the user had done before.
	 */
	static Peer launch(AppHost host, String nick) throws Exception {
		MyApplication._mActionsCounterForFacebookShare = 0; // a fresh process: no share popup pending from a previous test
		MyApplication._mFacebookShareDisplayedOnThisSession = false;
		host.launchAsUser(MALE, RATES);
		JSONObject s = session(Utils.GetDeviceUDID(ctx()));
		Peer me = new Peer();
		me.sid = s.getString("SessionId");
		me.code = s.getJSONObject("User").getInt("Code");
		if (nick != null)
			me.call("Users", "UpdateUser", "NickName=" + enc(nick));
		return me;
	}

	static int group(Peer owner, String target, String type, int topic, String text) throws Exception {
		String q = "PostText=" + enc(text) + "&TargetAttributes=" + enc(target) + "&TargetHapinessRateItemCode=" + topic;
		if (topic > 0)
			q += "&TargetHapinessRateType=" + type + "&TargetHapinessRateLevel=Everyone";
		return ((JSONObject) owner.call("Posts", "CreateNewPost", q)).getInt("Code");
	}

	static int chat(Peer from, Peer to) throws Exception {
		return ((JSONObject) from.call("Posts", "CreateNewChat", "TargetUserCode=" + to.code)).getInt("Code");
	}

	static void join(Peer p, int post) throws Exception {
		p.call("Posts", "RegisterPostMember", "PostCode=" + post);
	}

	static void say(Peer p, int post, String text) throws Exception {
		p.call("Posts", "AddPostMessage", "PostCode=" + post + "&Message=" + enc(text));
	}

	/** The full record of a post as p sees it. */
	static JSONObject post(Peer p, int code) throws Exception {
		return (JSONObject) p.call("Posts", "FindPostByCode", "PostCode=" + code + "&FullPostDetails=1");
	}

	/** The record of one of p's chats in p's FindMyPosts. */
	static JSONObject mine(Peer p, int code) throws Exception {
		JSONArray a = (JSONArray) p.call("Posts", "FindMyPosts", "FullPostDetails=0&OnlyMessagesCodes=1");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("Code") == code)
				return a.getJSONObject(i);
		throw new AssertionError("post " + code + " is not among user " + p.code + "'s chats");
	}

	static boolean member(JSONObject post, int user) throws Exception {
		JSONArray a = post.getJSONArray("GroupMembers");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getJSONObject("User").getInt("Code") == user)
				return true;
		return false;
	}

	static boolean hasMessage(JSONObject post, int user, String text) throws Exception {
		JSONArray a = post.getJSONArray("Messages");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("UserCode") == user && a.getJSONObject(i).getString("MessageText").equals(text))
				return true;
		return false;
	}

	/** p's own rating of a sub-category, from p's molecule. */
	static int rating(Peer p, int subCategory) throws Exception {
		JSONArray cats = (JSONArray) p.call("Users", "GetUserMolecule", "UserCode=" + p.code);
		for (int i = 0; i < cats.length(); i++) {
			JSONArray subs = cats.getJSONObject(i).getJSONArray("SubCategories");
			for (int j = 0; j < subs.length(); j++)
				if (subs.getJSONObject(j).getInt("Code") == subCategory)
					return subs.getJSONObject(j).optInt("SubCategoryRate");
		}
		throw new AssertionError("no sub-category " + subCategory);
	}

	// ---------------------------------------------------------------- the screens

	/** Main's chats tab (unless on show), then the chat's row, as the user taps them. */
	static ChatScreen openFromChats(AppHost host, int code) throws Exception {
		Main m = host.runUntilTop(Main.class, T);
		if (m.findViewById(R.id.relChats).isEnabled()) // not the tab on show
			click(m.findViewById(R.id.relChats));
		host.run(300);
		ListView lst = m.findViewById(R.id.lstChats);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			View d = lst.getAdapter().getView(i, null, lst).findViewById(R.id.relDetails);
			if (d != null && d.getTag() instanceof JSONObject && ((JSONObject) d.getTag()).getInt("Code") == code) {
				d.performClick();
				return loaded(host);
			}
		}
		throw new AssertionError("chat " + code + " is not in the chats list");
	}

	/** Opens a group as Main's explore list does: its FindPostsByCodes record, scrolled to the top. */
	static ChatScreen openAsExplore(AppHost host, int code) throws Exception {
		host.runUntilTop(Main.class, T);
		JSONObject rec = ((JSONArray) call(MyApplication.mSessionId, "Posts", "FindPostsByCodes", "PostsCodes=" + code
				+ "&FullPostDetails=0&OnlyMessagesCodes=1")).getJSONObject(0);
		host.open(new Intent(ctx(), ChatScreen.class).putExtra("rec", rec.toString()).putExtra("bStartOnTop", true), 9);
		return loaded(host);
	}

	private static ChatScreen loaded(AppHost host) throws Exception {
		final ChatScreen cs = host.runUntilTop(ChatScreen.class, T);
		host.runUntil(() -> cs.findViewById(R.id.relBottom).isShown(), T);
		return cs;
	}

	/** The texts of the chat's rows: the post, then the messages. */
	static List<String> texts(ChatScreen cs) {
		ListView l = cs.findViewById(R.id.lstPosts);
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			TextView t = l.getAdapter().getView(i, null, l).findViewById(R.id.lblText);
			res.add(t == null ? "" : t.getText().toString());
		}
		return res;
	}

	static View row(ChatScreen cs, String text) {
		ListView l = cs.findViewById(R.id.lstPosts);
		int i = texts(cs).indexOf(text);
		assertTrue(text + " is not shown", i >= 0);
		return l.getAdapter().getView(i, null, l);
	}

	static void send(ChatScreen cs, String text) {
		((EditText) cs.findViewById(R.id.txtEnteredText)).setText(text);
		click(cs.findViewById(R.id.btnSend));
	}

	/** A finger down on a view. */
	static void tap(View v) {
		long t0 = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	/** Taps a view the user can see and use. */
	static void click(View v) {
		assertTrue(v + " is not shown", v.isShown());
		assertTrue(v + " is disabled", v.isEnabled());
		v.performClick();
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The top screen once it is of the class and not on its way out. */
	static <A extends Activity> A top(final AppHost host, final Class<A> cls) throws Exception {
		host.runUntil(() -> cls.isInstance(host.top()) && !host.top().isFinishing(), T);
		return cls.cast(host.top());
	}

	/** Picks option n (from 1) of the menu popup and returns its label. */
	static String menu(AppHost host, int n) throws Exception {
		Activity p = top(host, PopupMenu.class);
		int id = new int[] { R.id.lblTitle1, R.id.lblTitle2, R.id.lblTitle3 }[n - 1];
		String s = label(p, id);
		click(p.findViewById(id));
		return s;
	}

	static void text(AppHost host, String value) throws Exception {
		Activity p = top(host, PopupGetText.class);
		((EditText) p.findViewById(R.id.txtEnteredText)).setText(value);
		click(p.findViewById(R.id.btnOk));
	}

	static void yes(AppHost host) throws Exception {
		click(top(host, PopupQuestion.class).findViewById(R.id.btnYes));
	}

	/** Reads the alert's text and closes it. */
	static String alert(AppHost host) throws Exception {
		Activity p = top(host, PopupMessage.class);
		String s = label(p, R.id.lblText);
		click(p.findViewById(R.id.btnOk));
		host.run(100);
		return s;
	}

}
