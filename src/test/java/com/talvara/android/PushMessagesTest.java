/*
 * Sends push broadcasts to the app while it is on screen and checks what it fetches or shows for
 * each, against the live backend through the AppHost rule. Each test first sets up backend state
 * directly, both as this device's user and as another member on a made-up device, using call and
 * newGroup. It then delivers a broadcast with push. Finally it polls the app's in-memory lists,
 * its sent broadcasts and the notification manager's shadow. A network hook from
 * StartErrorsTest.Net is installed for each test, and settledMain uses its request counts to wait
 * until Main's start-up fetches are done.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.net.ProxySelector;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages while the app is visible, and opening the app from the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushMessagesTest {
	/**
	 * Attributes and ten category rates shared by this device's user and by the other member.
	 */
	private static final String ATTRS = "Gender = Male || Age = 35 || Country = UNITED STATES";
	private static final String RATES = "1 = 5 || 2 = 6 || 3 = 7 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 6 || 9 = 6 || 10 = 7";

	@Rule
	public final AppHost host = new AppHost();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Saved before net is installed, since field initialisers run in order; restoreNet puts it
	 * back after each test.
	 */
	private final ProxySelector systemNet = ProxySelector.getDefault();
	/**
	 * net.count(path) tells how many requests to a path have been made.
	 */
	private final StartErrorsTest.Net net = StartErrorsTest.Net.install();

	@After
	public void restoreNet() {
		ProxySelector.setDefault(systemNet);
	}

	@Test
	public void invitationPushOnInvitationsTabFetchesTheInvitation() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		Main main = settledMain();
		main.findViewById(R.id.relInvitations).performClick();
		// The other member makes the group only after the Invitations tab is showing.
		int code = newGroup(otherMember(), "Anyone up for a chat about weekends?");
		// An Invitation push carries the group's code as its object id; the app must add that
		// group to mArrInvitations and broadcast an invitations refresh.
		push("Invitation", code, "New invitation");
		host.runUntil(() -> find(MyApplication.mArrInvitations, code) != null, 30000);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Main.BROADCAST_REFRESH_INVITATIONS.equals(i.getAction())));
	}

	@Test
	public void commentPushesOnChatsTabBringEachNewMessage() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		// The group belongs to this device's user, through a session opened for the same udid; the
		// other member joins it so they can write.
		int code = newGroup(session(Utils.GetDeviceUDID(ctx)), "Best running shoes?");
		String other = otherMember();
		call(other, "/Posts/RegisterPostMember", "&PostCode=" + code);
		Main main = settledMain();
		main.findViewById(R.id.relChats).performClick();
		// Two messages a few seconds apart, each announced by a push: each shows at once, not with
		// the regular fetch a minute later.
		for (String text : new String[] { "Trail shoes", "Road shoes" }) {
			call(other, "/Posts/AddPostMessage", "&PostCode=" + code + "&Message=" + Utils.urlEncodeParam(text));
			push("Comment", code, "Member: " + text);
			// Each wait also needs Main's HTTP tasks to be empty, so the second message is sent
			// only after the first fetch has finished.
			host.runUntil(() -> text.equals(Utils.GetStringFromDict(find(MyApplication.mArrChats, code), "Messages_LastMessageText"))
					&& main.mHttpTasks.isEmpty(), 30000);
		}
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Main.BROADCAST_REFRESH_GROUPS.equals(i.getAction())));
	}

	@Test
	public void commentPushOnAnotherTabNotifiesAndTheNotificationOpensTheChat() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		// Before the app asks: the user's group, where another member has written.
		int code = newGroup(session(Utils.GetDeviceUDID(ctx)), "How do you keep fit at 35?");
		String other = otherMember();
		call(other, "/Posts/RegisterPostMember", "&PostCode=" + code);
		call(other, "/Posts/AddPostMessage", "&PostCode=" + code + "&Message=Running+twice+a+week");
		host.runUntilTop(Main.class, 30000);
		// Waits until the group is in the chats list, so the push is about a chat the app already
		// knows.
		host.runUntil(() -> find(MyApplication.mArrChats, code) != null, 30000);
		// Main opens on Explore: a comment push raises the status-bar flag.
		push("Comment", code, "New message in your group");
		ShadowNotificationManager notes = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		// With Main away from Chats, the push posts exactly one notification, whose text is the
		// push title.
		host.runUntil(() -> notes.size() == 1, 30000);
		Notification note = notes.getNotification(0);
		assertEquals("New message in your group", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Opens the activity that the notification's pending intent holds, as a tap would, and
		// expects the chat of this group.
		host.open(shadowOf(note.contentIntent).getSavedIntent(), -1);
		ChatScreen chat = host.runUntilTop(ChatScreen.class, 30000);
		assertEquals(code, new JSONObject(chat.getIntent().getStringExtra("rec")).getInt("Code"));
	}

	/** The push the Pushwoosh SDK delivers: its payload as server-api.md 4.7 gives it. */
	private void push(String type, int code, String title) throws Exception {
		// Action and permission are both prefixed with the app's package name; the u field reads,
		// for example, "PushType = Comment || ObjectID = 42".
		Intent push = new Intent(ctx.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		push.putExtra("pw_data_json_string",
				new JSONObject().put("title", title).put("u", "PushType = " + type + " || ObjectID = " + code).toString());
		ctx.sendBroadcast(push, ctx.getPackageName() + ".permission.C2D_MESSAGE");
	}

	/**
	 * Matches on Code, where optInt gives 0 for a record without one; null means not found yet to
	 * the waits that call it.
	 */
	private static JSONObject find(List<JSONObject> list, int code) {
		for (JSONObject rec : list)
			if (rec.optInt("Code") == code)
				return rec;
		return null;
	}

	/** Main once its first fetches are answered and its first-run welcome moment has passed. */
	private Main settledMain() throws Exception {
		Main main = host.runUntilTop(Main.class, 30000);
		// Waits for a second FindMyPosts request, no pending tasks and the welcome flag set, so
		// later pushes are not mixed with start-up fetches.
		host.runUntil(() -> net.count("/Posts/FindMyPosts") > 1 && main.mHttpTasks.isEmpty()
				&& Prefs.getBooleanPref(ctx, "kPref_ShowedWelcome", false), 30000);
		return main;
	}

	/** A session the backend opens for the device udid, as Splash asks for it. */
	static String session(String udid) throws Exception {
		// Static so other tests, such as the PIN lock test, can open a session for this device;
		// only the SessionId is returned.
		return new JSONObject(HttpHelper.httpGet(Main.GetServerURL(RuntimeEnvironment.getApplication())
				+ "/sessions/OpenSession?responseType=json&UDID=" + udid
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0&HoursDiffFromUTC=0&ApiVersion=1&Key="
				+ Utils.CalcOpenSessionKey(), "OpenSession")).getJSONObject("Data").getString("SessionId");
	}

	private JSONObject call(String sessionId, String command, String params) throws Exception {
		// params must start with '&' and already be encoded.
		JSONObject reply = new JSONObject(HttpHelper.httpGet(Main.GetServerURL(ctx) + command + "?responseType=json&CurrentSessionId="
				+ sessionId + params, command));
		// Fails with the whole reply as the message when it has no Data.
		assertTrue(reply.toString(), reply.has("Data"));
		return reply;
	}

	/** Another member on their own device; returns their session. */
	private String otherMember() throws Exception {
		// A random udid makes a new device each time; CreateNewuser then gives it a user with the
		// same attributes and rates.
		String sid = session("dev-" + UUID.randomUUID());
		call(sid, "/Users/CreateNewuser", "&NickName=Member&UserAttributes=" + Utils.urlEncodeParam(ATTRS)
				+ "&CategoriesRating=" + Utils.urlEncodeParam(RATES));
		return sid;
	}

	private int newGroup(String sessionId, String text) throws Exception {
		// Creates a post with no target attributes and returns its Code.
		return call(sessionId, "/Posts/CreateNewPost", "&PostText=" + Utils.urlEncodeParam(text) + "&TargetAttributes=")
				.getJSONObject("Data").getInt("Code");
	}
}
