/*
 * Robolectric tests that drive the new-post flow through the app's own screens. An AppHost rule
 * launches the app as a user with given profile attributes and area ratings, and runUntilTop waits
 * for a screen and returns it. Each test opens NewPostScreen from Main, then picks confidant
 * criteria and a topic in list screens through pick. It then checks either the app's MyApplication
 * state or the stored post, fetched from the backend over HTTP with the app's own session.
 * Expected names and codes such as 10002, 902 and 901 must exist in the backend's data for the
 * tests to pass.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new post with its confidants (SelectProfilesScreen, ProfileList) and its topic (HappinessComponent). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewPostScreenTest {
	/**
	 * Each test gets a fresh host. Every wait through it passes 30000 as its timeout.
	 */
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Set by open(), which every test calls first. text() and server() read this screen, and
	 * server() reads its context.
	 */
	private NewPostScreen post;

	@Test
	public void postToConfidantsAboutATopic() throws Exception {
		// Confidants are built as pairs: a key in SelectProfilesScreen, then its value in
		// ProfileList, which returns to SelectProfilesScreen.
		open();
		post.findViewById(R.id.btnAddProfileCriteria).performClick();
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "Age", false);
		pick(ProfileList.class, R.id.lstResults, "30-39", false);
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "Gender", false);
		pick(ProfileList.class, R.id.lstResults, "Female", false);
		// With two criteria chosen, Done has to be tapped to get back to the post.
		host.runUntilTop(SelectProfilesScreen.class, 30000).findViewById(R.id.btnDone).performClick();
		host.runUntilTop(NewPostScreen.class, 30000);
		post.findViewById(R.id.btnAddComponent).performClick();
		pick(HappinessComponent.class, R.id.lstResults, "Relationship", false);
		host.runUntilTop(NewPostScreen.class, 30000);
		assertEquals("Relationship", text(R.id.btnComponent));
		// The nanoTime suffix makes the text differ on every run, so the server lookup below can
		// only match this run's post.
		String text = "Where do you meet people? " + System.nanoTime();
		((TextView) post.findViewById(R.id.txtEnteredText)).setText(text);
		post.findViewById(R.id.btnSend).performClick();
		// Sending asks for an alias in PopupGetText; the name typed here is asserted below as the
		// post's UserNickName.
		PopupGetText alias = host.runUntilTop(PopupGetText.class, 30000);
		((TextView) alias.findViewById(R.id.txtEnteredText)).setText("Tamar");
		alias.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(Main.class, 30000);
		// Looks the post up by the code of the first entry in mArrChats, so the new post is
		// expected to be first once Main is back.
		JSONObject onServer = new JSONObject(server("/Posts/FindPostByCode", "PostCode=" + MyApplication.mArrChats.get(0).getInt("Code")))
				.getJSONObject("Data");
		assertEquals(text, onServer.getString("PostText"));
		// The backend joins the criteria with " || " and lists Gender before Age, the reverse of
		// the order they were picked in.
		assertEquals("Gender = Female || Age = 30-39", onServer.getString("TargetAttributes"));
		assertEquals("Category", onServer.getString("TargetHapinessRateType"));
		assertEquals("Relationship", onServer.getString("TargetHapinessRateItemName"));
		assertEquals("Tamar", onServer.getString("UserNickName"));
	}

	@Test
	public void confidantRules() throws Exception {
		open();
		// With no criteria yet, Send is refused with the no-confidants alert before anything else
		// is checked.
		post.findViewById(R.id.btnSend).performClick();
		assertEquals(post.getString(R.string.no_confidants_defined_error), alert());
		post.findViewById(R.id.btnAddProfileCriteria).performClick();
		// Three key/value pairs are picked with no Done tap. After the third, the flow returns to
		// NewPostScreen on its own and the Add button is hidden.
		String[][] picks = { { "Country", "UNITED STATES" }, { "State", "Texas" }, { "Political Party", "an Independent" } };
		for (String[] p : picks) {
			pick(SelectProfilesScreen.class, R.id.lstProfiles, p[0], false);
			pick(ProfileList.class, R.id.lstResults, p[1], false);
		}
		host.runUntilTop(NewPostScreen.class, 30000);
		assertEquals("[Country, State, Political Party]", MyApplication.mNewPost_ProfileCriteriaKeys.toString());
		assertEquals(View.GONE, post.findViewById(R.id.btnAddProfileCriteria).getVisibility());
		// Once confidants exist, the next refusal is for the empty post text.
		post.findViewById(R.id.btnSend).performClick();
		assertEquals(post.getString(R.string.no_post_text_error), alert());
		// Tapping the first criterion reopens the key list. A new key (Profession) is refused with
		// the limit alert, while choosing Country again leaves only that one key with its new
		// value.
		post.findViewById(R.id.btnProfileCriteria1).performClick();
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "Profession", false);
		assertEquals(post.getString(R.string.not_more_than_x_characteristics), alert());
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "Country", false);
		pick(ProfileList.class, R.id.lstResults, "CANADA", false);
		host.runUntilTop(NewPostScreen.class, 30000);
		assertEquals("[Country][CANADA]", MyApplication.mNewPost_ProfileCriteriaKeys + "" + MyApplication.mNewPost_ProfileCriteriaVals);
	}

	@Test
	public void confidantsOfAUserWhoDefinedOnlyCountryAndState() throws Exception {
		// This user's profile holds only these two attributes, unlike the six in open().
		open("Country = UNITED STATES || State = Texas");
		post.findViewById(R.id.btnAddProfileCriteria).performClick();
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "Country", false);
		pick(ProfileList.class, R.id.lstResults, "UNITED STATES", false);
		// with the United States chosen, the State row is offered although few rows come before it
		pick(SelectProfilesScreen.class, R.id.lstProfiles, "State", false);
		pick(ProfileList.class, R.id.lstResults, "Texas", false);
		host.runUntilTop(SelectProfilesScreen.class, 30000).findViewById(R.id.btnDone).performClick();
		host.runUntilTop(NewPostScreen.class, 30000);
		// Keys and values are kept as two parallel lists, printed here side by side.
		assertEquals("[Country, State][UNITED STATES, Texas]", MyApplication.mNewPost_ProfileCriteriaKeys + "" + MyApplication.mNewPost_ProfileCriteriaVals);
	}

	@Test
	public void topicByBrowsingSearchingAndCreating() throws Exception {
		open();
		post.findViewById(R.id.btnAddComponent).performClick();
		// more=true taps the row's right-hand strip, which goes down a level instead of choosing.
		// Relationship leads to Dating, and a plain tap then chooses the page.
		pick(HappinessComponent.class, R.id.lstResults, "Relationship", true);
		pick(HappinessComponent.class, R.id.lstResults, "Dating", true);
		pick(HappinessComponent.class, R.id.lstResults, "Blind dates (crowd created)", false);
		host.runUntilTop(NewPostScreen.class, 30000);
		// The chosen topic is stored as a JSON dictionary with its Type and backend Code.
		assertEquals("Entity-Page", MyApplication.mNewPost_ComponentDict.getString("Type"));
		assertEquals(10002, MyApplication.mNewPost_ComponentDict.getInt("Code"));

		// Each later round taps the current topic button and then Add again to choose another
		// topic.
		post.findViewById(R.id.btnComponent).performClick();
		post.findViewById(R.id.btnAddComponent).performClick();
		// A partial search lists Travel. Its right-hand strip, tapped here, chooses it as a
		// sub-category with code 902.
		search("trav");
		pick(HappinessComponent.class, R.id.lstResults, "Travel", true);
		host.runUntilTop(NewPostScreen.class, 30000);
		assertEquals("Entity-SubCategory", MyApplication.mNewPost_ComponentDict.getString("Type"));
		assertEquals(902, MyApplication.mNewPost_ComponentDict.getInt("Code"));

		post.findViewById(R.id.btnComponent).performClick();
		post.findViewById(R.id.btnAddComponent).performClick();
		// The modulo keeps the name short while the time still makes it differ between runs.
		String name = "Knitting " + System.nanoTime() % 1000000;
		search(name);
		// An unknown search text is offered as a row in upper case; tapping it opens AddCategory
		// to create the page.
		pick(HappinessComponent.class, R.id.lstResults, name.toUpperCase(), false);
		AddCategory add = host.runUntilTop(AddCategory.class, 30000);
		add.findViewById(R.id.btnSelectCategory).performClick();
		pick(ProfileList.class, R.id.lstResults, "Leisure", false);
		host.runUntilTop(AddCategory.class, 30000).findViewById(R.id.btnSelectSubCategory).performClick();
		pick(ProfileList.class, R.id.lstResults, "Hobbies", false);
		host.runUntilTop(AddCategory.class, 30000).findViewById(R.id.btnSaveCategory).performClick();
		host.runUntilTop(NewPostScreen.class, 30000);
		assertEquals(name, text(R.id.btnComponent));
		// 901 is the sub-category code the new page is expected under after choosing Leisure and
		// Hobbies. The quotes make the match the whole JSON string value.
		assertTrue(server("/Pages/FindPagesBySubCategory", "SubCategoryCode=901").contains("\"" + name + "\""));
	}

	private void open() throws Exception {
		// Default user with six attributes, enough that confidant keys can be picked freely.
		open("Gender = Male || Age = 30 || Country = UNITED STATES || Profession = Engineer || Political Party = a Democrat || State = Texas");
	}

	private void open(String attributes) throws Exception {
		// The second argument rates ten areas, numbered 1 to 10, as "area = rating".
		host.launchAsUser(attributes,
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		host.runUntilTop(Main.class, 30000).findViewById(R.id.relNewPost).performClick();
		post = host.runUntilTop(NewPostScreen.class, 30000);
	}

	private void search(String text) throws Exception {
		HappinessComponent h = host.runUntilTop(HappinessComponent.class, 30000);
		((TextView) h.findViewById(R.id.txtSearch)).setText(text);
		// Waits until the search has produced more than one result row, so a lone placeholder row
		// does not end the wait.
		host.runUntil(() -> list(R.id.lstResults).getCount() > 1, 30000);
	}

	/** Waits for the screen, then taps the list row showing the given name (in its right-hand "more" strip if asked). */
	private void pick(Class<? extends android.app.Activity> screen, int listId, String name, boolean more) throws Exception {
		host.runUntilTop(screen, 30000);
		// The list is read again on each poll through host.top(), so the wait covers both the
		// screen's adapter being filled and the row with the name appearing.
		host.runUntil(() -> list(listId).getChildCount() > 0 && row(list(listId), name) >= 0, 30000);
		ListView lv = list(listId);
		int pos = row(lv, name);
		// setSelection scrolls the row into view, but its child view only exists after layout,
		// hence the wait that follows.
		lv.setSelection(pos);
		host.runUntil(() -> lv.getChildAt(pos - lv.getFirstVisiblePosition()) != null, 30000);
		// ListView keeps children only for visible rows, so the adapter position is turned into a
		// child index by subtracting the first visible position.
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		// The touch's x lies 5 px from the left edge, or 5 px from the right edge when more is
		// set. It is sent before the item click so the list gets the tapped side before the click
		// fires.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, more ? v.getWidth() - 5 : 5, v.getTop() + 5, 0));
		lv.performItemClick(v, pos, pos);
	}

	private ListView list(int id) {
		return (ListView) host.top().findViewById(id);
	}

	private static int row(ListView lv, String name) {
		// Passing a null convertView makes the adapter build a fresh view for every position, so
		// rows that are off screen are searched too. The first match wins, and -1 means the name
		// is absent.
		for (int i = 0; i < lv.getCount(); i++)
			if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lblName)).getText().toString().equals(name))
				return i;
		return -1;
	}

	/** Asks the backend as the app does, with the app's session. */
	private String server(String command, String params) throws Exception {
		// Uses the session the app opened. params are appended as given, so the caller must encode
		// them.
		return HttpHelper.httpGet(Main.GetServerURL(post) + command + "?responseType=json&CurrentSessionId=" + MyApplication.mSessionId
				+ "&" + params, command);
	}

	private String text(int id) {
		return ((TextView) post.findViewById(id)).getText().toString();
	}

	/** Waits for an alert, closes it and returns its text. */
	private String alert() throws Exception {
		PopupMessage m = host.runUntilTop(PopupMessage.class, 30000);
		m.findViewById(R.id.btnOk).performClick();
		// Lets the dismissal run. The text is still read from the now-closed popup's view.
		host.run(200);
		return ((TextView) m.findViewById(R.id.lblText)).getText().toString();
	}
}
