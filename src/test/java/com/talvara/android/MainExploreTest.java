/*
 * Tests the explore tab of Main against the live backend: profile filters, page-by-page loading,
 * crowd and world ratings, rating from the drawer, likes and teaser buttons. The start helper
 * launches the shared user, and loaded waits until explore has results and no request is running.
 * Rows are reached by index in MyApplication.mArrExploreResults, where rows with non-positive
 * codes are not posts. Touches are sent as real motion events or list scrolls, so the app's own
 * handlers run. Expected values come from the backend's answers through api.
 */
package com.talvara.android;

import static com.talvara.android.MainInvitationsTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The explore tab of the main screen, its filters and ratings, likes and teasers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainExploreTest {
	@Rule
	public final AppHost host = new AppHost();
	private Main m;

	@Test
	public void profileFilterNarrowsTheListThatLoadsPageByPage() throws Exception {
		// filterForNoSport guarantees more than one page of matching groups.
		ListView lv = filterForNoSport();
		assertEquals("never", label(R.id.lblComponent));
		assertEquals("THEM", label(R.id.lblRightTitle));
		// the user drags the list down to the loading row, back up and down again before the next page arrives
		drag(lv, 1);
		drag(lv, -1);
		drag(lv, 1);
		loaded();
		// mArrExploreCodes holds codes not yet loaded, so dragging to the loading row repeats
		// until it is empty.
		while (MyApplication.mArrExploreCodes.size() > 0) {
			drag(lv, 1);
			loaded();
		}
		Set<Integer> shown = new HashSet<Integer>();
		// Rows whose code is not above 0 are skipped. shown.add returns false on a repeat, which
		// fails with the code.
		for (JSONObject r : MyApplication.mArrExploreResults)
			if (r.getInt("Code") > 0)
				assertTrue("shown twice: " + r.getInt("Code"), shown.add(r.getInt("Code")));
		// The shown set must equal exactly what ExplorePosts answers for the same filter.
		assertEquals(codes(MyApplication.mSessionId, "&AttributesList=" + Utils.urlEncodeParam("Sport = never")), shown);
	}

	@Test
	@Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
	public void crowdWithoutRatingsShowsTheWorldRatingOnADeviceThatWritesDecimalCommas() throws Exception {
		start();
		m.findViewById(R.id.btnAddProfileCriteria).performClick();
		pick(host.runUntilTop(SelectProfilesScreen.class, 30000).findViewById(R.id.lstProfiles), "Country");
		pick(host.runUntilTop(ProfileList.class, 30000).findViewById(R.id.lstResults), "SPAIN");
		host.runUntilTop(SelectProfilesScreen.class, 30000).findViewById(R.id.btnDone).performClick();
		host.runUntilTop(Main.class, 30000);
		long t = SystemClock.uptimeMillis();
		// Waits at least 500 on the app's clock after returning, then until no request or query by
		// code is running.
		host.runUntil(() -> SystemClock.uptimeMillis() >= t + 500 && m.mHttpTasks.isEmpty() && !MyApplication.mNowQueryingByCode, 30000);
		assertEquals("SPAIN", label(R.id.lblComponent));
		// The SPAIN crowd has no ratings, so the right-hand rating shows the world rating.
		assertEquals(String.format("%.01f", MyApplication.mWorldHappinessRating), label(R.id.lblRightRating));
	}

	@Test
	public void exploreKeepsPagingAfterAPageLoadWasCutShort() throws Exception {
		ListView lv = filterForNoSport();
		drag(lv, 1);
		// while the next page loads, the user opens a group (as Main opens it, so Main pauses at once)
		host.open(new Intent(m, ChatScreen.class).putExtra("rec", MyApplication.mArrExploreResults.get(firstPost()).toString())
				.putExtra("bStartOnTop", true), 9).finish();
		host.runUntilTop(Main.class, 30000);
		drag(lv, -1);
		drag(lv, 1);
		// Paging must still drain the remaining codes; otherwise the wait runs out.
		host.runUntil(() -> MyApplication.mArrExploreCodes.isEmpty(), 30000);
	}

	@Test
	public void browsedPageShowsCrowdRatingAndIsRatedFromTheDrawer() throws Exception {
		start();
		m.findViewById(R.id.btnAddComponent).performClick();
		HappinessComponent hc = host.runUntilTop(HappinessComponent.class, 30000);
		ListView lv = hc.findViewById(R.id.lstResults);
		// Strip taps expand Leisure and then Hobbies; the body tap picks the Gardening page.
		tap(lv, find(lv, "Leisure"), true);
		tap(lv, find(lv, "Hobbies"), true);
		host.runUntil(() -> find(lv, "Gardening (crowd created)") >= 0, 30000);
		tap(lv, find(lv, "Gardening (crowd created)"), false);
		host.runUntilTop(Main.class, 30000);
		loaded();
		assertEquals("Gardening", label(R.id.lblComponent));
		assertEquals("Tap here\nto rate", label(R.id.lblLeftTitle));
		String gardening = "&CategoryCode=0&SubCategoryCode=0&PageCode=10022";
		// The crowd rating for the same criteria, asked from the backend and compared at one
		// decimal.
		double crowd = api("Users", "CalculateDetailedUsersHappinessRating", "&UserAttributes=" + gardening).getJSONObject("Data").getDouble("HapinessRating");
		assertEquals(String.format("%.01f", crowd), label(R.id.lblRightRating));
		assertEquals(codes(MyApplication.mSessionId, gardening), shownCodes());
		assertEquals("Is it part of your Hobbies?", text(row(teaser("Teaser72Cell")), R.id.lbl72Subtitle2));
		m.findViewById(R.id.btnLeftGroup).performClick();
		// the notice of the new rating is answered only once the molecule popup covers Main
		List<Runnable> held = new ArrayList<>();
		// Tasks whose submitting stack trace contains SendUserChangedRatingToServer are held back,
		// and every other task runs on the thread pool. This lets the test check Main while that
		// request is still pending.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (Arrays.toString(new Throwable().getStackTrace()).contains("SendUserChangedRatingToServer"))
				held.add(r);
			else
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		MainInvitationsTest.rate(host, host.runUntilTop(PopupSlider.class, 30000), 6);
		PopupMolecule popup = host.runUntilTop(PopupMolecule.class, 30000);
		// Main's Back button stays disabled while the rating notice is unanswered.
		assertFalse(m.findViewById(R.id.btnBack).isEnabled());
		// Releases the first held task, the rating notice.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
		// its reply enables the compare Back button again
		host.runUntil(() -> m.findViewById(R.id.btnBack).isEnabled(), 30000);
		popup.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(Main.class, 30000);
		// With the default locale, the label must read 6.0 once the rating is in.
		host.runUntil(() -> label(R.id.lblLeftRating).equals(String.format("%.01f", 6f)), 30000);
		assertEquals("MINE", label(R.id.lblLeftTitle));
		// The stored rate for page 10022 must be the 6 given on the slider.
		assertEquals(6, MainInvitationsTest.rating("Page", 10022));
	}

	@Test
	public void unratedCategoryAndSubCategoryAreRatedFromTheDrawer() throws Exception {
		start();
		// Each entry holds the search text, the rate type and the code checked afterwards.
		String[][] topics = { { "Money", "Category", "3" }, { "Sleep", "SubCategory", "503" } };
		for (String[] t : topics) {
			search(t[0]);
			assertEquals("Tap here\nto rate", label(R.id.lblLeftTitle));
			m.findViewById(R.id.btnLeftGroup).performClick();
			MainInvitationsTest.rate(host, host.runUntilTop(PopupSlider.class, 30000), 4);
			host.runUntilTop(PopupMolecule.class, 30000).findViewById(R.id.btnOk).performClick();
			host.runUntil(() -> label(R.id.lblLeftRating).equals(String.format("%.01f", 4f)), 30000);
			assertEquals(4, MainInvitationsTest.rating(t[1], Integer.parseInt(t[2])));
			// Waits for explore to settle before the next search.
			loaded();
		}
	}

	@Test
	public void teaser72RatesAPageFoundBySearch() throws Exception {
		start();
		search("Beach holidays");
		assertEquals("Beach holidays", label(R.id.lblComponent));
		View t = row(teaser("Teaser72Cell"));
		assertEquals("You have not rated Beach holidays yet.", text(t, R.id.lbl72Subtitle));
		assertEquals("Is it part of your Travel?", text(t, R.id.lbl72Subtitle2));
		assertEquals("Rate it", text(t, R.id.btn72Share));
		t.findViewById(R.id.btn72Share).performClick();
		EditMolecule e = host.runUntilTop(EditMolecule.class, 30000);
		JSONObject def = new JSONObject(e.getIntent().getStringExtra("defaultRecForEditMolecule"));
		assertEquals("Page", def.getString("TargetHapinessRateType"));
		assertEquals(10024, def.getInt("PageCode"));
		// CatIndex and SubCatIndex index into the local molecule and must point at the Travel
		// sub-category.
		assertEquals("Travel", MyApplication.mUserMolecule.get(def.getInt("CatIndex")).getJSONArray("SubCategories")
				.getJSONObject(def.getInt("SubCatIndex")).getString("Name"));
	}

	@Test
	public void likeAndUnlikeAPost() throws Exception {
		start();
		int p = firstPost();
		// The like count is taken from the backend before the first tap.
		int code = MyApplication.mArrExploreResults.get(p).getInt("Code"), likes = likes(code);
		row(p).findViewById(R.id.relBlueLike).performClick();
		loaded();
		// The row label and the backend count must both rise by one, and the post is marked as
		// liked.
		assertEquals((likes + 1) + " likes", text(row(p), R.id.lblLikes));
		assertEquals(likes + 1, likes(code));
		assertTrue(Utils.AlreadyLikedThisPost(code));
		row(p).findViewById(R.id.relBlueLike).performClick();
		loaded();
		assertEquals(likes + " likes", text(row(p), R.id.lblLikes));
		assertEquals(likes, likes(code));
		assertFalse(Utils.AlreadyLikedThisPost(code));
	}

	@Test
	public void likeOfAGroupClosedMeanwhileIsUndone() throws Exception {
		String poster = MainInvitationsTest.poster();
		// A random UUID keeps the text unique; the post targets the Country = BRAZIL crowd.
		int code = MainInvitationsTest.post(poster, "Country = BRAZIL", "Soon gone " + UUID.randomUUID(), 0);
		start();
		// The poster leaves after Main has loaded the group, so the like that follows is refused.
		api(poster, "Posts", "UnregisterPostMember", "&PostCode=" + code);
		int p = index(code);
		row(p).findViewById(R.id.relBlueLike).performClick();
		PopupMessage alert = host.runUntilTop(PopupMessage.class, 30000);
		assertEquals("The request could not be completed. Please try again.", text(alert.getWindow().getDecorView(), R.id.lblText));
		alert.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(Main.class, 30000);
		// After the refusal, the like is undone locally: 0 likes and not marked as liked.
		assertEquals("0 likes", text(row(p), R.id.lblLikes));
		assertFalse(Utils.AlreadyLikedThisPost(code));
	}

	@Test
	public void teasersLeadToTheirScreens() throws Exception {
		start();
		search("Beach holidays");
		button("Teaser50LinesCell", R.id.btn50Lines);
		// Each teaser button is checked by the screen it opens and that screen's calledFrom extra;
		// back then returns to a loaded Main.
		assertEquals("Explore", host.runUntilTop(SelectProfilesScreen.class, 30000).getIntent().getStringExtra("calledFrom"));
		back();
		button("TeaserFacebookCell", R.id.btn50Lines);
		host.runUntilTop(PopupFacebookShare.class, 30000);
		back();
		button("TeaserBlueCell2", R.id.lblBlue);
		assertEquals("InvitationsScreen", host.runUntilTop(ProfileList.class, 30000).getIntent().getStringExtra("calledFrom"));
		back();
		button("TeaserBlueCell3", R.id.lblBlue);
		assertEquals("Compare-Dream", host.runUntilTop(SelectProfilesScreen.class, 30000).getIntent().getStringExtra("calledFrom"));
		back();
		String fact = text(row(teaser("TeaserDidYouKnowCell")), R.id.lbl31Percent);
		button("TeaserDidYouKnowCell", R.id.btn31Share);
		// The share intent wraps the message in EXTRA_INTENT, and the message must contain the
		// fact shown in the row.
		Intent share = host.runUntilOutsideIntent(30000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(fact));
		host.runUntilTop(Main.class, 30000);
		loaded();
		button("TeaserJoinNowCell", R.id.btn50Lines);
		host.run(500);
		assertEquals("Invitations", label(R.id.lblTitle));
		// Once used, the join teaser is gone from the results and its preference is set.
		assertEquals(-1, teaser("TeaserJoinNowCell"));
		assertTrue(Prefs.getBooleanPref(m, "kPref_Join_New_Teaser_Used", false));
		m.findViewById(R.id.relExplore).performClick();
		// compare yourself: explore turns at once to the people the blue cell names, next to "Me"
		button("TeaserBlueCell1", R.id.lblBlue);
		assertEquals("Me", MyApplication.mCompareLeft_ProfileCriteriaKeys.get(0));
		int n = MyApplication.mExplore_ProfileCriteriaVals.size();
		assertTrue(n > 0);
		// The profile label joins at most the first three criteria values with ", ".
		assertEquals(String.join(", ", MyApplication.mExplore_ProfileCriteriaVals.subList(0, Math.min(3, n))), label(R.id.lblProfile));
	}

	/** Explore filtered, through the profile picker, to a crowd with more than one page (20) of groups: people who never do sport. */
	private ListView filterForNoSport() throws Exception {
		String poster = MainInvitationsTest.poster();
		// Counts the groups that already match and posts until there are 21, one more than a page
		// of 20, so at least two pages exist.
		for (int n = codes(poster, "&AttributesList=" + Utils.urlEncodeParam("Sport = never")).size(); n < 21; n++)
			MainInvitationsTest.post(poster, "Sport = never", "Couch lovers unite " + n, 0);
		start();
		m.findViewById(R.id.btnAddProfileCriteria).performClick();
		SelectProfilesScreen s = host.runUntilTop(SelectProfilesScreen.class, 30000);
		pick(s.findViewById(R.id.lstProfiles), "Sport");
		pick(host.runUntilTop(ProfileList.class, 30000).findViewById(R.id.lstResults), "never");
		host.runUntilTop(SelectProfilesScreen.class, 30000).findViewById(R.id.btnDone).performClick();
		host.runUntilTop(Main.class, 30000);
		loaded();
		ListView lv = m.findViewById(R.id.lstExplore);
		// The extra row is the loading row below the results.
		assertEquals(MyApplication.mArrExploreResults.size() + 1, lv.getCount());
		return lv;
	}

	private void start() throws Exception {
		host.launchAsUser(MainInvitationsTest.ATTRS, MainInvitationsTest.RATES);
		m = host.runUntilTop(Main.class, 30000);
		host.runUntil(() -> Prefs.getBooleanPref(m, "kPref_ShowedWelcome", false), 30000);
		loaded();
	}

	/** Runs the app until explore has its results and no request is running. */
	private void loaded() throws Exception {
		host.runUntil(() -> m.mHttpTasks.isEmpty() && !MyApplication.mNowQueryingByCode && MyApplication.mArrExploreResults.size() > 0, 30000);
		host.run(200);
	}

	/** The codes ExplorePosts answers for the given criteria, in the given session. */
	private static Set<Integer> codes(String session, String params) throws Exception {
		JSONArray a = api(session, "Posts", "ExplorePosts", params).getJSONArray("Data");
		Set<Integer> res = new HashSet<Integer>();
		for (int i = 0; i < a.length(); i++)
			res.add(a.getInt(i));
		return res;
	}

	private Set<Integer> shownCodes() throws Exception {
		Set<Integer> res = new HashSet<Integer>();
		for (JSONObject r : MyApplication.mArrExploreResults)
			if (r.getInt("Code") > 0)
				res.add(r.getInt("Code"));
		return res;
	}

	private int firstPost() throws Exception {
		int p = 0;
		// Skips the leading non-post rows; it throws if no post is loaded.
		while (MyApplication.mArrExploreResults.get(p).getInt("Code") < 0)
			p++;
		return p;
	}

	private int likes(int code) throws Exception {
		return api("Posts", "FindPostByCode", "&PostCode=" + code + "&FullPostDetails=0&OnlyMessagesCodes=1").getJSONObject("Data").getInt("LikesNumber");
	}

	private int index(int code) throws Exception {
		for (int i = 0; i < MyApplication.mArrExploreResults.size(); i++)
			if (MyApplication.mArrExploreResults.get(i).getInt("Code") == code)
				return i;
		return -1;
	}

	private int teaser(String type) {
		for (int i = 0; i < MyApplication.mArrExploreResults.size(); i++)
			if (MyApplication.mArrExploreResults.get(i).optString("PostType").equals(type))
				return i;
		return -1;
	}

	/** The list row at the position, once the list shows it. */
	private View row(int i) throws Exception {
		ListView lv = m.findViewById(R.id.lstExplore);
		for (int n = 0; n < 100; n++) {
			lv.setSelection(i);
			host.run(100);
			View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
			if (v != null)
				return v;
		}
		throw new AssertionError("no row " + i);
	}

	/** Drags the list, as a finger does, until its last row shows (1) or its loading row is out of sight (-1). */
	private static void drag(ListView lv, int dir) {
		// For dir 1 it scrolls half a height at a time until the last row shows. For dir -1 it
		// scrolls until the last visible row is above the last three rows. Each drag takes at most
		// 100 steps.
		for (int i = 0; i < 100 && (dir > 0 ? lv.getLastVisiblePosition() < lv.getCount() - 1 : lv.getLastVisiblePosition() >= lv.getCount() - 3); i++)
			lv.scrollListBy(dir * lv.getHeight() / 2);
	}

	private void button(String teaser, int id) throws Exception {
		row(teaser(teaser)).findViewById(id).performClick();
	}

	private void back() throws Exception {
		host.top().finish();
		host.runUntilTop(Main.class, 30000);
		// back on Main, explore may be asked again a moment later on the app's clock
		long t = SystemClock.uptimeMillis();
		// Waits 500 on the app's clock so a delayed explore request is covered by loaded.
		host.runUntil(() -> SystemClock.uptimeMillis() >= t + 500, 30000);
		loaded();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String label(int id) {
		// Reads through the window's decor view, so any view in Main's window is found.
		return text(m.getWindow().getDecorView(), id);
	}

	/** Picks the explore component by typing its name and tapping the found row in its right-hand strip. */
	private void search(String name) throws Exception {
		m.findViewById(R.id.btnAddComponent).performClick();
		HappinessComponent hc = host.runUntilTop(HappinessComponent.class, 30000);
		((TextView) hc.findViewById(R.id.txtSearch)).setText(name);
		ListView lv = hc.findViewById(R.id.lstResults);
		host.runUntil(() -> find(lv, name) >= 0, 30000);
		tap(lv, find(lv, name), true);
		host.runUntilTop(Main.class, 30000);
		loaded();
	}

	/** The position of the list row showing the text, or -1. */
	private static int find(ListView lv, String text) {
		for (int i = 0; i < lv.getCount(); i++) {
			// Builds each row with getView, so rows off screen count too; rows without a lblName
			// TextView are skipped.
			View name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.lblName);
			if (name instanceof TextView && ((TextView) name).getText().toString().equals(text))
				return i;
		}
		return -1;
	}

	private static void pick(ListView lv, String text) {
		int i = find(lv, text);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** A finger tap on a list row, in its right-hand strip (where "more" is) or in its body. */
	private void tap(ListView lv, int pos, boolean strip) throws Exception {
		lv.setSelection(pos);
		host.run(200);
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		// A strip tap lands 10 px from the right edge and a body tap 20 px from the left, both at
		// the row's vertical middle.
		float x = strip ? row.getWidth() - 10 : 20, y = row.getTop() + row.getHeight() / 2f;
		long t0 = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 after the down event at the same point, so the list reads it as a
		// tap.
		lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.run(500);
	}
}
