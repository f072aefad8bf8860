/*
 * Tests the chats tab of Main against the live backend. Before the app lists its chats,
 * startInGroups opens a second session for the same device and uses it to join one group, follow
 * another and open a private chat. The group's poster then writes once, leaving one message
 * unread. The three codes go into the fields member, follower and chat. Helpers find posts in
 * MyApplication.mArrChats, reach their rows and answer the menu and popups, while mine asks the
 * backend whether a post is still the user's.
 */
package com.talvara.android;

import static com.talvara.android.MainInvitationsTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chats list of the main screen, its long-press menu and its teasers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainChatsTest {
	/** Only this class's users are artists: the groups made here for artists invite no other test's user. */
	static final String ATTRS = MainInvitationsTest.ATTRS + " || Profession = Artist";
	@Rule
	public final AppHost host = new AppHost();
	private Main m;
	/**
	 * Post codes filled by startInGroups.
	 */
	private int member, follower, chat;

	@Test
	public void listShowsGroupsAndChatsAndOpensOne() throws Exception {
		startInGroups();
		// The private chat shows the other person's name with no messages, while group rows show a
		// "Poster:" label with the last message.
		assertEquals("(no messages yet)", text(row(chat), R.id.lblPost));
		assertEquals("MikeR", text(row(chat), R.id.lblPoster));
		assertEquals("Poster:", text(row(member), R.id.lblPoster));
		assertEquals("Welcome aboard", text(row(member), R.id.lblPost));
		// The poster's message counts as one new post, and the tab badge shows 1.
		assertEquals("1", text(row(member), R.id.lblNewPosts));
		assertEquals("1", ((TextView) m.findViewById(R.id.lblBadgeChats)).getText().toString());
		row(member).findViewById(R.id.relDetails).performClick();
		ChatScreen c = host.runUntilTop(ChatScreen.class, 30000);
		// ChatScreen receives the post as JSON in the "rec" extra.
		assertEquals(member, new JSONObject(c.getIntent().getStringExtra("rec")).getInt("Code"));
	}

	@Test
	public void longPressSharesReportsAndLeavesAGroup() throws Exception {
		startInGroups();
		// The post text is taken before sharing, so the share body can be checked to contain it.
		String text = MyApplication.mArrChats.get(index(member)).getString("PostText");
		// option also leaves the menu open, so its first entry can be tapped next.
		assertEquals("Leave group", option(member, 3));
		host.top().findViewById(R.id.lblTitle1).performClick();
		// The share leaves the app as a chooser wrapping the mail intent in EXTRA_INTENT.
		Intent share = host.runUntilOutsideIntent(30000);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent mail = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(text));
		host.runUntilTop(Main.class, 30000);

		// The returned label is not needed here; the call only opens the menu.
		option(member, 2);
		host.top().findViewById(R.id.lblTitle2).performClick();
		PopupGetText why = host.runUntilTop(PopupGetText.class, 30000);
		((TextView) why.findViewById(R.id.txtEnteredText)).setText("Rude language");
		why.findViewById(R.id.btnOk).performClick();
		assertEquals("Thank you. Your report was sent.", alert());

		option(member, 3);
		host.top().findViewById(R.id.lblTitle3).performClick();
		assertEquals("Are you sure you want to leave?", question());
		assertEquals("You left the group.", alert());
		// The post must first disappear from the local list, and then the backend must no longer
		// list it as the user's.
		host.runUntil(() -> index(member) < 0, 30000);
		assertFalse(mine(member));
	}

	@Test
	public void leaveMenuFitsChatAndFollowedGroup() throws Exception {
		startInGroups();
		// The third option depends on the post's kind: "Leave chat" for a chat, "Stop following"
		// for a followed group and "Leave group" for a member's group.
		assertEquals("Leave chat", option(chat, 3));
		host.top().findViewById(R.id.lblTitle3).performClick();
		assertEquals("Are you sure you want to leave?", question());
		assertEquals("You left the chat.", alert());
		assertEquals("Stop following", option(follower, 3));
		host.top().findViewById(R.id.lblTitle3).performClick();
		assertEquals("Stop following this group?", question());
		assertEquals("You stopped following the group.", alert());
		host.runUntil(() -> index(chat) < 0 && index(follower) < 0, 30000);
		assertFalse(mine(chat) || mine(follower));
	}

	@Test
	public void noTeaserWhileChatsHaveUnreadMessages() throws Exception {
		startInGroups();
		// The visit in start plus two visits here make three visits to chats, and the counter must
		// read 3.
		tab(R.id.relExplore, R.id.relChats, R.id.relExplore, R.id.relChats);
		assertEquals(3, Prefs.getIntPref(m, "kPref_TeasersCounter", 0));
		// Even so, no teaser is inserted while unread messages remain.
		for (JSONObject c : MyApplication.mArrChats)
			assertFalse(c.optString("PostType").startsWith("Teaser"));
	}

	@Test
	public void teasersOpenRatingAndNewConversation() throws Exception {
		// A fresh user with no groups or chats, so the teasers are not held back.
		host.launchAsUser(ATTRS, MainInvitationsTest.RATES);
		start();
		// every third visit to the chats tab shows a teaser; the first asks to rate an unrated area
		JSONObject t = teaser("TeaserRateCategory");
		View row = row(-1);
		assertEquals(String.format("Rate your %s and\nsee how it affects your life", t.getString("TargetHapinessRateItemName")),
				text(row, R.id.lbl1));
		row.findViewById(R.id.btnRateItNow).performClick();
		EditMolecule e = host.runUntilTop(EditMolecule.class, 30000);
		JSONObject def = new JSONObject(e.getIntent().getStringExtra("defaultRecForEditMolecule"));
		assertEquals(t.getString("TargetHapinessRateItemName"), def.getString("TargetHapinessRateItemName"));
		// Finishing the editor returns to Main before the next teaser is sought.
		e.finish();
		host.runUntilTop(Main.class, 30000);
		// the next one asks to start a conversation about a rated area
		t = teaser("TeaserStartGroup");
		row = row(-1);
		assertEquals(t.getString("Text1"), text(row, R.id.lbl1));
		row.findViewById(R.id.btnStartConversation).performClick();
		NewPostScreen n = host.runUntilTop(NewPostScreen.class, 30000);
		def = new JSONObject(n.getIntent().getStringExtra("defaultRecForNewPost"));
		assertEquals(t.getInt("TargetHapinessRateItemCode"), def.getInt("TargetHapinessRateItemCode"));
		assertEquals(t.getString("TargetHapinessRateType"), def.getString("TargetHapinessRateType"));
	}

	/** A user who is a member of one group, follows another and has a private chat with MikeR (user 2). */
	private void startInGroups() throws Exception {
		host.launchAsUser(ATTRS, MainInvitationsTest.RATES);
		// before the app asks for its chats, the same user joins in on this device
		String udid = Utils.GetDeviceUDID(RuntimeEnvironment.getApplication());
		// The session is opened with the app's own device UDID and the key from
		// CalcOpenSessionKey.
		String sid = new JSONObject(HttpHelper.httpGet(Main.GetServerURL(RuntimeEnvironment.getApplication())
				+ "/sessions/OpenSession?responseType=json&UDID=" + udid + "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0"
				+ "&HoursDiffFromUTC=0&ApiVersion=1&Key=" + Utils.CalcOpenSessionKey(), "OpenSession")).getJSONObject("Data").getString("SessionId");
		// she joins Poster's group, and he writes in it after her: one unread message
		String poster = MainInvitationsTest.poster();
		member = MainInvitationsTest.post(poster, "Profession = Artist", "Artists, how do you rest?", 0);
		JSONArray invited = api(sid, "Posts", "FindRelevantPostsListForMe", "").getJSONArray("Data");
		// Takes the first or the second invited code, whichever is not member; this relies on at
		// least two invitations.
		follower = invited.getInt(invited.getInt(0) == member ? 1 : 0);
		api(sid, "Posts", "RegisterPostMember", "&PostCode=" + member);
		api(sid, "Posts", "RegisterPostFollower", "&PostCode=" + follower);
		chat = api(sid, "Posts", "CreateNewChat", "&TargetUserCode=2").getJSONObject("Data").getInt("Code");
		// The poster writes after the join, so the message is unread for the user.
		api(poster, "Posts", "AddPostMessage", "&PostCode=" + member + "&Message=" + Utils.urlEncodeParam("Welcome aboard"));
		start();
		// The test waits until the app's list holds all three posts.
		host.runUntil(() -> index(member) >= 0 && index(follower) >= 0 && index(chat) >= 0, 30000);
	}

	private void start() throws Exception {
		m = host.runUntilTop(Main.class, 30000);
		// Main must have no HTTP task running and must have shown its welcome before the chats tab
		// is tapped.
		host.runUntil(() -> m.mHttpTasks.isEmpty() && Prefs.getBooleanPref(m, "kPref_ShowedWelcome", false), 30000);
		m.findViewById(R.id.relChats).performClick();
		host.run(500);
	}

	private void tab(int... tabs) throws Exception {
		for (int t : tabs) {
			m.findViewById(t).performClick();
			host.run(200);
		}
	}

	/** Visits the chats tab until the teaser of the given type is shown, and returns it. */
	private JSONObject teaser(String type) throws Exception {
		// Up to six explore-and-chats round trips, each checking whether the list's first entry is
		// the wanted teaser.
		for (int i = 0; i < 6; i++) {
			tab(R.id.relExplore, R.id.relChats);
			if (MyApplication.mArrChats.size() > 0 && MyApplication.mArrChats.get(0).optString("PostType").equals(type))
				return MyApplication.mArrChats.get(0);
		}
		throw new AssertionError("no " + type);
	}

	private int index(int code) {
		for (int i = 0; i < MyApplication.mArrChats.size(); i++)
			if (MyApplication.mArrChats.get(i).optInt("Code", -2) == code)
				return i;
		return -1;
	}

	/** The list row of the post with the given code (-1: of the teaser, the first row), once the list shows it. */
	private View row(int code) throws Exception {
		ListView lv = m.findViewById(R.id.lstChats);
		for (int n = 0; n < 100; n++) {
			// A code of -1 means the teaser, which sits at position 0.
			int i = code == -1 ? 0 : index(code);
			lv.setSelection(i);
			host.run(100);
			// setSelection scrolls the row into view, and the child index is the position minus
			// the first visible position; the test tries up to 100 times with a 100 run each.
			View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
			if (v != null)
				return v;
		}
		throw new AssertionError("no row for " + code);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Long-presses the post's row and returns the label of the menu's given option. */
	private String option(int code, int n) throws Exception {
		row(code).findViewById(R.id.relDetails).performLongClick();
		PopupMenu menu = host.runUntilTop(PopupMenu.class, 30000);
		// Maps the option number 1 to 3 to the menu's three title views.
		int[] ids = { R.id.lblTitle1, R.id.lblTitle2, R.id.lblTitle3 };
		return ((TextView) menu.findViewById(ids[n - 1])).getText().toString();
	}

	private String question() throws Exception {
		PopupQuestion q = host.runUntilTop(PopupQuestion.class, 30000);
		String text = ((TextView) q.findViewById(R.id.lblText)).getText().toString();
		q.findViewById(R.id.btnYes).performClick();
		return text;
	}

	private String alert() throws Exception {
		PopupMessage p = host.runUntilTop(PopupMessage.class, 30000);
		String text = ((TextView) p.findViewById(R.id.lblText)).getText().toString();
		p.findViewById(R.id.btnOk).performClick();
		// The alert returns only after Main is back on top, so the next step starts from Main.
		host.runUntilTop(Main.class, 30000);
		return text;
	}

	private boolean mine(int code) throws Exception {
		// Asks with the app's own session, the three-argument api form.
		JSONArray posts = api("Posts", "FindMyPosts", "&FullPostDetails=0&OnlyMessagesCodes=1").getJSONArray("Data");
		for (int i = 0; i < posts.length(); i++)
			if (posts.getJSONObject(i).getInt("Code") == code)
				return true;
		return false;
	}

}
