/*
 * Tests the group info screen reached from a chat's header, using peers and helpers imported
 * statically from ChatScreenTest. The myGroupInfo helper creates a group managed by the app's
 * user, has the given peers join, opens its chat and taps the header. It also fills the fields me,
 * group and chat, which the tests read afterwards. The leave test sets me and group itself, with
 * another peer owning the group. Server state is checked by reading the group back with post.
 */
package com.talvara.android;

import static com.talvara.android.ChatScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Group info opened from the chat's header: rename, participants limit, the participants' menu, leave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupInfoScreenTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Filled by myGroupInfo or by the test itself, and read after it.
	 */
	private Peer me;
	private int group;
	private ChatScreen chat;

	@Test
	public void managerRenamesTheGroupAndRaisesItsLimit() throws Exception {
		final GroupInfoScreen gi = myGroupInfo(peer("Alba", FEMALE), peer("Bruno", MALE), peer("Carla", FEMALE));
		EditText name = gi.findViewById(R.id.fldGroupName);
		name.setText("Runners");
		// The rename is sent by the Done editor action, not by a button.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The rename is taken as answered once btnChangeParticipants is enabled again.
		host.runUntil(() -> gi.findViewById(R.id.btnChangeParticipants).isEnabled(), T);
		assertEquals("Runners", post(me, group).getString("Name"));
		click(gi.findViewById(R.id.btnChangeParticipants));
		text(host, "4"); // four participants: the limit must leave room for one more
		assertEquals(str(R.string.enter_valid_value), alert(host));
		// A limit of 8 is accepted. With Tomas and three peers, the label then reads 4 of 8.
		text(host, "8");
		assertEquals(str(R.string.max_participants_changed), alert(host));
		assertEquals(8, post(me, group).getInt("MaxMembersNumber"));
		assertEquals("Participants in group: 4 of 8", label(gi, R.id.lblParticipants));
		click(gi.findViewById(R.id.btnBack));
		// Back must return to the same chat, whose header shows the new name with the count and
		// the limit.
		host.runUntil(() -> host.top() == chat && label(chat, R.id.lblAttributes).equals("Runners (4/8)"), T);
	}

	@Test
	public void renameRefusedByTheServerShowsAnErrorAndRestoresTheName() throws Exception {
		GroupInfoScreen gi = myGroupInfo();
		EditText name = gi.findViewById(R.id.fldGroupName);
		// The server refuses this long name with the alert checked below.
		name.setText("Runners who meet every Saturday morning by the old river bridge");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(str(R.string.request_not_completed), alert(host));
		// The field shows the earlier name again, which is empty here, as the server's record also
		// is.
		assertEquals("", name.getText().toString());
		assertEquals("", post(me, group).getString("Name"));
	}

	/** Below the admin tip row, a long press acts on the participant pressed. */
	@Test
	public void participantsMenuRemovesOneAndReportsTheOther() throws Exception {
		Peer alba = peer("Alba", FEMALE), bruno = peer("Bruno", MALE);
		GroupInfoScreen gi = myGroupInfo(alba, bruno);
		// The leading "" is the admin tip row, since names maps a row without lblName to "".
		assertEquals(Arrays.asList("", "Me", "Alba", "Bruno"), names(gi));
		longPress(gi, "Alba");
		// Option 2 of Alba's menu must be Delete; yes confirms it.
		assertEquals("Delete", menu(host, 2));
		yes(host);
		assertEquals(str(R.string.user_deleted), alert(host));
		JSONObject p = post(me, group);
		assertFalse("Alba, pressed, is removed", member(p, alba.code));
		assertTrue("Bruno stays", member(p, bruno.code));
		assertEquals(Arrays.asList("", "Me", "Bruno"), names(gi));
		longPress(gi, "Bruno");
		// After the removal, option 1 of Bruno's menu must be Report, whose text prompt takes the
		// reason.
		assertEquals("Report", menu(host, 1));
		text(host, "Sells shoes in every message");
		assertEquals(str(R.string.report_sent), alert(host));
	}

	@Test
	public void tappingAParticipantOpensTheirProfile() throws Exception {
		GroupInfoScreen gi = myGroupInfo(peer("Alba", FEMALE));
		ListView l = gi.findViewById(R.id.lstUsers);
		int i = names(gi).indexOf("Alba");
		// The click uses a freshly built row view, with both position and id set to the list
		// index.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		assertEquals("Alba's profile", label(top(host, UserInfoScreen.class), R.id.lblTitle));
	}

	@Test
	public void memberLeavesTheGroupAndItsChatCloses() throws Exception {
		me = launch(host, "Tomas");
		Peer alba = peer("Alba", FEMALE);
		// Here Alba owns the group and Tomas only joins it, so his info screen offers to leave.
		group = group(alba, "", "", 0, "Book club: what are you reading?");
		join(me, group);
		ChatScreen cs = openFromChats(host, group);
		GroupInfoScreen gi = info(cs);
		assertEquals(str(R.string.leave_group), label(gi, R.id.btnLeaveGroup));
		click(gi.findViewById(R.id.btnLeaveGroup));
		yes(host);
		assertEquals(str(R.string.you_left_the_group), alert(host));
		host.runUntilTop(Main.class, T);
		// Leaving must also finish the chat screen that was open.
		assertTrue(cs.isFinishing());
		assertFalse(member(post(alba, group), me.code));
	}

	/** The app's user manages a group the others joined, opens its chat and taps the header. */
	private GroupInfoScreen myGroupInfo(Peer... members) throws Exception {
		me = launch(host, "Tomas");
		group = group(me, "", "", 0, "Weekend runners: where do you run?");
		for (Peer p : members)
			join(p, group);
		chat = openFromChats(host, group);
		return info(chat);
	}

	private GroupInfoScreen info(ChatScreen cs) throws Exception {
		click(cs.findViewById(R.id.btnShowGroupInfo));
		return top(host, GroupInfoScreen.class);
	}

	/** The names in the participants' rows ("" for the admin tip row). */
	private List<String> names(GroupInfoScreen gi) {
		ListView l = gi.findViewById(R.id.lstUsers);
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a new view for each position, so rows off
			// screen are read too.
			TextView t = l.getAdapter().getView(i, null, l).findViewById(R.id.lblName);
			res.add(t == null ? "" : t.getText().toString());
		}
		return res;
	}

	private void longPress(GroupInfoScreen gi, String name) {
		ListView l = gi.findViewById(R.id.lstUsers);
		int i = names(gi).indexOf(name);
		View row = l.getAdapter().getView(i, null, l);
		// Calls the long-click listener directly with a built row instead of sending a touch, so
		// the menu opens for exactly that position.
		l.getOnItemLongClickListener().onItemLongClick(l, row, i, i);
	}
}
