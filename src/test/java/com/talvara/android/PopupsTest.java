/*
 * Opens each kind of popup from the screen that owns it and drives it as a user would, against the
 * live backend through the AppHost rule. Every test starts from main(), which launches an already
 * created user and waits for Main. From there a test either walks menus and lists or opens
 * ChatScreen directly with a post record in the rec extra. Backend state is read back through
 * server and post, which reuse the app's session id from MyApplication and so only work after
 * launch. Each refusal is checked through alert, which waits for a PopupMessage, closes it and
 * returns its text.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The popups (alert, question, menu, text and number entry, slider, molecule), each opened by its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PopupsTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void alertAndQuestionFromSettings() throws Exception {
		Main m = main();
		m.findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuSettings).performClick();
		SettingsScreen s = host.runUntilTop(SettingsScreen.class, 30000);
		ListView lv = (ListView) s.findViewById(R.id.lstSettings);
		// Settings row 4 only answers with a coming-soon alert, and the settings screen stays on
		// top.
		lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
		assertEquals(s.getString(R.string.user_blocking_coming_soon), alert());
		assertTrue(host.top() instanceof SettingsScreen);
		// Waits for layout; getChildAt(3) is not shifted by the scroll position, so row 3 must be
		// the fourth visible child.
		host.run(500);
		lv.getChildAt(3).findViewById(R.id.imgSwitch).performClick();
		// Turning the PIN switch on first asks with create_pin_code_2.
		PopupQuestion q = host.runUntilTop(PopupQuestion.class, 30000);
		assertEquals(s.getString(R.string.create_pin_code_2), text(q, R.id.lblText));
		q.findViewById(R.id.btnNo).performClick();
		host.run(500);
		assertTrue(host.top() instanceof SettingsScreen);
		// With false as the default this only shows the preference was not set on; the second tap
		// then opens PinOrEmailScreen directly with calledFor set to CreatePIN.
		assertFalse(Prefs.getBooleanPref(s, "kPref_UsePin", false));
		lv.getChildAt(3).findViewById(R.id.imgSwitch).performClick();
		assertEquals("CreatePIN", host.runUntilTop(PinOrEmailScreen.class, 30000).getIntent().getStringExtra("calledFor"));
	}

	@Test
	public void joiningThroughMenuAliasSliderAndMolecule() throws Exception {
		main();
		// groupToJoin returns a full post record with room left, whose target is a sub-category or
		// page.
		JSONObject rec = groupToJoin();
		Intent i = new Intent(host.top(), ChatScreen.class);
		i.putExtra("rec", rec.toString());
		i.putExtra("bStartOnTop", false);
		Activity chat = host.open(i, 9);
		host.run(2000);
		// For a group the user has not joined, the bottom bar opens a menu whose second title
		// offers to join.
		chat.findViewById(R.id.btnBottomBar).performClick();
		PopupMenu menu = host.runUntilTop(PopupMenu.class, 30000);
		assertEquals(chat.getString(R.string.join_this_group), text(menu, R.id.lblTitle2));
		menu.findViewById(R.id.lblTitle2).performClick();
		PopupGetText alias = host.runUntilTop(PopupGetText.class, 30000);
		((TextView) alias.findViewById(R.id.txtEnteredText)).setText("Bo");
		alias.findViewById(R.id.btnOk).performClick();
		assertEquals(chat.getString(R.string.please_enter_valid_nickname), alert());
		assertTrue(host.top() == alias);
		((TextView) alias.findViewById(R.id.txtEnteredText)).setText("Bobby");
		alias.findViewById(R.id.btnOk).performClick();
		PopupSlider slider = host.runUntilTop(PopupSlider.class, 30000);
		// The slider names the group's target item, taken from the post record.
		assertEquals(rec.getString("TargetHapinessRateItemName"), text(slider, R.id.lblName));
		// OK before the slider is moved does nothing visible: the slider is still on top half a
		// second later.
		slider.findViewById(R.id.btnOk).performClick();
		host.run(500);
		assertTrue(host.top() == slider);
		SeekBar sb = (SeekBar) slider.findViewById(R.id.slider);
		// tapSlider sets the seek bar to 6 as a touch would; only then does OK go on to the
		// molecule popup.
		AppHost.tapSlider(sb, 6);
		slider.findViewById(R.id.btnOk).performClick();
		PopupMolecule molecule = host.runUntilTop(PopupMolecule.class, 30000);
		assertEquals(chat.getString(R.string.you_molecule_was_updated), text(molecule, R.id.lblTitle));
		molecule.findViewById(R.id.btnOk).performClick();
		// Polls the backend until this user is a Member of the group; the alias chosen above must
		// also have become the nickname in memory.
		host.runUntil(() -> "Member".equals(post(rec.getInt("Code")).getString("CurrentUser_MemberType")), 30000);
		assertEquals("Bobby", MyApplication.mUserDict.getString("NickName"));
	}

	@Test
	public void numberEntryForTheSizeOfMyGroup() throws Exception {
		main();
		// Creates the user's own group through the backend with no target attributes and item code
		// 0, and reads its Code from the reply's Data.
		int code = new JSONObject(server("/Posts/CreateNewPost", "PostText=Small+group&TargetAttributes=&TargetHapinessRateItemCode=0"))
				.getJSONObject("Data").getInt("Code");
		Intent i = new Intent(host.top(), ChatScreen.class);
		i.putExtra("rec", post(code).toString());
		i.putExtra("bStartOnTop", false);
		host.open(i, 9);
		// group info opens once the chat's details have come
		host.runUntil(() -> host.top().findViewById(R.id.relBottom).isShown(), 30000);
		host.top().findViewById(R.id.btnShowGroupInfo).performClick();
		GroupInfoScreen g = host.runUntilTop(GroupInfoScreen.class, 30000);
		// Gives the group info a second to fill before the participants entry is opened.
		host.run(1000);
		g.findViewById(R.id.btnChangeParticipants).performClick();
		PopupGetText number = host.runUntilTop(PopupGetText.class, 30000);
		// For this new group the entry opens on 4; 11 is refused with enter_valid_value, 7 is
		// accepted and must reach the backend's MaxMembersNumber.
		assertEquals("4", text(number, R.id.txtEnteredText));
		((TextView) number.findViewById(R.id.txtEnteredText)).setText("11");
		number.findViewById(R.id.btnOk).performClick();
		assertEquals(g.getString(R.string.enter_valid_value), alert());
		((TextView) number.findViewById(R.id.txtEnteredText)).setText("7");
		number.findViewById(R.id.btnOk).performClick();
		host.runUntil(() -> post(code).getInt("MaxMembersNumber") == 7, 30000);
	}

	/**
	 * Launches a created user with these attributes and ten category rates, waits for Main, then
	 * runs it one more second before returning.
	 */
	private Main main() throws Exception {
		host.launchAsUser("Gender = Male || Age = 25 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		host.run(1000);
		return m;
	}

	/** A seed user's group about a sub-category or page (which this user has not rated) that this user may join. */
	private JSONObject groupToJoin() throws Exception {
		// Data is read as an array of post codes, each then looked up in full with post.
		JSONArray codes = new JSONObject(server("/Posts/ExplorePosts", "AttributesList=")).getJSONArray("Data");
		for (int i = 0; i < codes.length(); i++) {
			JSONObject p = post(codes.getInt(i));
			// Takes the first post valid for this user, with a free place, by a user with code 12
			// or below, whose type is SubCategory or Page; matches needs the whole string, so
			// Category alone fails.
			if (p.getInt("ValidForCurrentUser") == 1 && p.getInt("AvailableMembersNumber") > 0 && p.getInt("UserCode") <= 12
					&& p.getString("TargetHapinessRateType").matches("SubCategory|Page"))
				return p;
		}
		// Fails the test instead of returning null when no post fits.
		throw new AssertionError("no group to join");
	}

	private JSONObject post(int code) throws Exception {
		// Returns the post record from the reply's Data; it serves both to pick a group and to
		// poll its membership and size.
		return new JSONObject(server("/Posts/FindPostByCode", "PostCode=" + code + "&FullPostDetails=0")).getJSONObject("Data");
	}

	/** Asks the backend as the app does, with the app's session. */
	private String server(String command, String params) throws Exception {
		// The URL is the command, then responseType, the current session and params joined by '&';
		// params must already be encoded, as in PostText=Small+group.
		return HttpHelper.httpGet(Main.GetServerURL(host.top()) + command + "?responseType=json&CurrentSessionId=" + MyApplication.mSessionId
				+ "&" + params, command);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for an alert, closes it and returns its text. */
	private String alert() throws Exception {
		PopupMessage m = host.runUntilTop(PopupMessage.class, 30000);
		m.findViewById(R.id.btnOk).performClick();
		host.run(200);
		// Read after closing and a short run; the closed activity's label still holds the text.
		return text(m, R.id.lblText);
	}
}
