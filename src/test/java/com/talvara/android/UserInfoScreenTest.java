/*
 * Tests UserInfoScreen, opened from a participant's avatar in ChatScreen. The tests build on
 * ChatScreenTest's static helpers, which set up the signed-in user and other peers through their
 * own backend calls. The first test checks the peer's ten values, the comparison with the user's
 * own, a report, and a private chat that the backend then lists. The second checks the alert shown
 * when the message's author has left the group.
 */
package com.talvara.android;

import static com.talvara.android.ChatScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The profile of a chat's participant, opened from their avatar in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserInfoScreenTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void profileShowsTheMoleculeComparesReportsAndStartsAPrivateChat() throws Exception {
		Peer me = launch(host, "Tomas");
		// These are Alba's ten values: the list's first row should read 3 and its tenth 8, as
		// checked below.
		Peer alba = peer("Alba", FEMALE, "1 = 3 || 2 = 9 || 3 = 8 || 4 = 6 || 5 = 5 || 6 = 7 || 7 = 9 || 8 = 6 || 9 = 4 || 10 = 8");
		int g = group(alba, "", "", 0, "Does anybody manage to read a book a month?");
		say(alba, g, "I do, on the train");
		final ChatScreen cs = openAsExplore(host, g);
		row(cs, "I do, on the train").findViewById(R.id.btnUser).performClick();
		final UserInfoScreen ui = top(host, UserInfoScreen.class);
		assertEquals("Alba's profile", label(ui, R.id.lblTitle));
		// Waits both for the compare button and for row 0 to show Alba's 3, because the list fills
		// after the screen opens.
		host.runUntil(() -> ui.findViewById(R.id.btnCompareToMe).isEnabled() && cell(ui, 0, R.id.lblValue).equals("3"), T);
		assertEquals("8", cell(ui, 9, R.id.lblValue));
		click(ui.findViewById(R.id.btnCompareToMe));
		// The second values, 7 in rows 0 and 9, are the signed-in user's own.
		assertEquals("7", cell(ui, 0, R.id.lblSecondValue));
		assertEquals("7", cell(ui, 9, R.id.lblSecondValue));
		click(ui.findViewById(R.id.btnReportUser));
		text(host, "Asked for my phone number");
		assertEquals(str(R.string.report_sent), alert(host));
		// back from the alert, the screen asks for the molecule again and holds its buttons until it comes
		host.runUntil(() -> ui.findViewById(R.id.btnChatWithUser).isEnabled(), T);
		click(ui.findViewById(R.id.btnChatWithUser));
		host.runUntil(() -> host.top() == cs && cs.findViewById(R.id.relBottom).isShown(), T);
		assertEquals(str(R.string.private_chat), label(cs, R.id.lblAttributes));
		assertEquals("Alba", texts(cs).get(0));
		// Queries the backend directly for the user's posts and looks for a Chat that the user
		// manages and whose first member is Alba.
		JSONArray chats = (JSONArray) me.call("Posts", "FindMyPosts", "FullPostDetails=0&OnlyMessagesCodes=1");
		boolean found = false;
		for (int i = 0; i < chats.length(); i++) {
			JSONObject c = chats.getJSONObject(i);
			// The |= keeps found true once any chat matches.
			found |= c.getString("PostType").equals("Chat") && c.getJSONObject("GroupManager").getInt("Code") == me.code
					&& c.getJSONArray("GroupMembers").getJSONObject(0).getJSONObject("User").getInt("Code") == alba.code;
		}
		assertTrue(found);
	}

	@Test
	public void avatarOfSomeoneWhoLeftSaysTheyAreNotInTheGroup() throws Exception {
		launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE), bruno = peer("Bruno", MALE);
		int g = group(alba, "", "", 0, "Does anybody manage to read a book a month?");
		join(bruno, g);
		say(bruno, g, "Not me, sorry");
		// Bruno leaves after posting, so his message stays in the chat although he is no longer a
		// member.
		bruno.call("Posts", "UnregisterPostMember", "PostCode=" + g);
		ChatScreen cs = openAsExplore(host, g);
		row(cs, "Not me, sorry").findViewById(R.id.btnUser).performClick();
		assertEquals(str(R.string.user_not_in_group), alert(host));
		// After the alert the chat is on top again, because no profile screen opened.
		assertTrue(host.top() == cs);
	}

	/** The text of a view in row i of the molecule list ("" when the row has none). */
	private static String cell(UserInfoScreen ui, int i, int id) {
		ListView l = ui.findViewById(R.id.lstUsers);
		// Rows past the adapter's count give "" rather than an error, so runUntil can poll before
		// the list fills.
		if (i >= l.getAdapter().getCount())
			return "";
		// Builds the row view afresh from the adapter with no recycled view, so the values can be
		// read even for a row that is off screen.
		TextView t = l.getAdapter().getView(i, null, l).findViewById(id);
		return t == null ? "" : t.getText().toString();
	}
}
