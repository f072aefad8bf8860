/*
 * Robolectric tests of onboarding on a device with no saved state: the paged Tutorial, rating
 * areas with sliders in CreateMolecule, the crowd comparison in CompareIndex, and registering a
 * profile in CreateProfile. Each helper builds on the one before: tutorial() launches, molecule()
 * taps through the tutorial, profile() rates two areas and passes CompareIndex, and
 * mandatoryProfile() fills the required fields. The tests check views, MyApplication's static
 * lists and Prefs flags, and some ask the backend directly through api(). swipe and settle feed
 * synthetic touch events to a HorizontalPager and wait for its scroll to reach the page. One test
 * puts its own executor behind AsyncTask to change backend state in the middle of the registration
 * flow.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Onboarding from a fresh device: Tutorial, CreateMolecule, CompareIndex, CreateProfile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingTest {
	/**
	 * Timeout passed to every wait on the host.
	 */
	private static final long T = 30000;
	@Rule
	public final AppHost host = new AppHost();

	// ---------------------------------------------------------------- Tutorial

	@Test
	public void nextAndSwipeToLastPageThenLoginAndStart() throws Exception {
		Tutorial t = tutorial();
		// The tutorial has three pages. Start acts as Next until the last page, and Login is only
		// visible once that page has been shown.
		HorizontalPager pager = t.findViewById(R.id.pagesContainer);
		View login = t.findViewById(R.id.btnLogin);
		assertEquals(3, pager.getChildCount());
		assertTutorial(t, 0, "Next", View.INVISIBLE);
		t.findViewById(R.id.btnStart).performClick();
		settle(pager, 1);
		// A 150 px leftward drag in 50 ms with no rest counts as a fast flick and moves one page.
		swipe(pager, 600, 450, 50, 0);
		settle(pager, 2);
		assertTutorial(t, 2, "Start", View.VISIBLE);

		login.performClick();
		PinOrEmailScreen pin = host.runUntilTop(PinOrEmailScreen.class, T);
		assertEquals("Login", pin.getIntent().getStringExtra("calledFor"));
		pin.findViewById(R.id.btnBack).performClick();
		// Back returns to the same Tutorial instance rather than a new one.
		assertSame(t, host.runUntilTop(Tutorial.class, T));

		t.findViewById(R.id.btnStart).performClick();
		host.runUntilTop(CreateMolecule.class, T);
		// Start on the last page finishes the tutorial and records that it was shown.
		assertTrue(t.isFinishing());
		assertTrue(Prefs.getBooleanPref(ctx(), "kPref_AlreadyShowedTutorial", false));
	}

	@Test
	public void swipeSettlesOnNextPageWhenFastElseOnPageMostInView() throws Exception {
		Tutorial t = tutorial();
		HorizontalPager pager = t.findViewById(R.id.pagesContainer);
		int w = pager.getWidth();
		// 100 px over 1000 ms followed by a 300 ms rest is slow and under half a page, so the
		// pager snaps back.
		swipe(pager, 600, 500, 1000, 300); // slow, less than half a page
		settle(pager, 0);
		assertTutorial(t, 0, "Next", View.INVISIBLE);
		// Moving 0.6 of the pager's width is past the half-page mark, so even a slow drag lands on
		// the next page.
		swipe(pager, 650, 650 - w * 0.6f, 1000, 300); // slow, more than half a page
		settle(pager, 1);
		assertTutorial(t, 1, "Next", View.INVISIBLE);
		swipe(pager, 600, 500, 50, 0); // fast flick
		settle(pager, 2);
		assertTutorial(t, 2, "Start", View.VISIBLE);
		// A rightward flick goes back one page.
		swipe(pager, 100, 200, 50, 0); // fast back: Start and Login stay once the last page was shown
		settle(pager, 1);
		assertTutorial(t, 1, "Start", View.VISIBLE);
	}

	// ---------------------------------------------------------------- CreateMolecule, CompareIndex

	@Test
	public void rateTenAreasThenCompareWithTheCrowd() throws Exception {
		CreateMolecule m = molecule();
		// Ratings run 10, 9, …, 1 down the ten rows, so their mean is 55 / 10 = 5.5.
		for (int i = 0; i < 10; i++)
			rate(m, i, 10 - i);
		assertEquals("5.5", text(m, R.id.lblYourHappinessValue));
		CompareIndex ci = compareIndex(m);
		assertEquals("5.5", text(ci, R.id.lblMyScore));
		List<JSONObject> crowd = MyApplication.mArrMoleculeCrowdRatings;
		assertEquals(10, crowd.size());
		for (int i = 0; i < 10; i++)
			assertEquals(MyApplication.mArrMoleculeItems.get(i).getInt("code"), crowd.get(i).getInt("CategoryCode"));
		// The area rated 10 gets 0 percent happier users; the one rated 1 gets some.
		assertEquals(0, crowd.get(0).getInt("PercentOfHappierUsers")); // rated 10: nobody is happier
		assertTrue(crowd.get(9).getInt("PercentOfHappierUsers") > 0); // rated 1
		// One crowd page per rated area.
		assertEquals(10, ((ViewGroup) ci.findViewById(R.id.pagesContainer)).getChildCount());
	}

	@Test
	public void crowdPagePerAreaThenBackToMoleculeAndOnToProfile() throws Exception {
		CreateMolecule m = molecule();
		// Only areas 0 and 3 are rated (10 and 1, mean 5.5), so crowd records 0 and 1 belong to
		// areas 0 and 3.
		rate(m, 0, 10);
		rate(m, 3, 1);
		CompareIndex ci = compareIndex(m);
		assertEquals("5.5", text(ci, R.id.lblMyScore));
		assertTrue(MyApplication.mWorldHappinessRating > 0);
		// The world score is shown with one decimal, formatted with the default locale as here.
		assertEquals(String.format("%.1f", MyApplication.mWorldHappinessRating), text(ci, R.id.lblWorldScore));
		HorizontalPager pager = ci.findViewById(R.id.pagesContainer);
		assertEquals(2, pager.getChildCount());
		assertCrowdPage(pager.getChildAt(0), 0, 0);
		assertArrows(ci, View.GONE, View.VISIBLE);
		ci.findViewById(R.id.btnNext).performClick();
		settle(pager, 1);
		assertArrows(ci, View.VISIBLE, View.GONE);
		assertCrowdPage(pager.getChildAt(1), 1, 3);
		assertTrue(MyApplication.mArrMoleculeCrowdRatings.get(1).getInt("PercentOfHappierUsers") > 0);

		ci.findViewById(R.id.btnBack).performClick();
		m = host.runUntilTop(CreateMolecule.class, T);
		// Going back keeps the slider values and the computed score.
		assertEquals(10, slider(m, 0).getProgress());
		assertEquals(1, slider(m, 3).getProgress());
		assertEquals("5.5", text(m, R.id.lblYourHappinessValue));
		ci = compareIndex(m);
		assertEquals("Create your profile", text(ci, R.id.btnNoThanksOrange));
		ci.findViewById(R.id.btnNoThanksOrange).performClick();
		host.runUntilTop(CreateProfile.class, T);
		assertTrue(ci.isFinishing());
	}

	@Test
	public void moleculeNextNeedsOneRatingAndWarnsOnceForASingleArea() throws Exception {
		CreateMolecule m = molecule();
		View next = m.findViewById(R.id.btnNext);
		assertFalse(next.isEnabled());
		// One rating is enough to enable Next, but the first Next with a single area shows a
		// warning and fetches no crowd data. The next Next goes through to CompareIndex with one
		// page, and the score 7.0 is that lone rating.
		rate(m, 2, 7);
		assertTrue(next.isEnabled());
		next.performClick();
		PopupMessage alert = host.runUntilTop(PopupMessage.class, T);
		assertEquals(ctx().getString(R.string.rate_more_than_one), text(alert, R.id.lblText));
		alert.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(CreateMolecule.class, T);
		assertTrue(MyApplication.mArrMoleculeCrowdRatings == null || MyApplication.mArrMoleculeCrowdRatings.isEmpty());
		CompareIndex ci = compareIndex(m);
		assertEquals("7.0", text(ci, R.id.lblMyScore));
		assertEquals(1, ((ViewGroup) ci.findViewById(R.id.pagesContainer)).getChildCount());
	}

	@Test
	public void nextStaysOffWhileTheCompareIsSent() throws Exception {
		CreateMolecule m = molecule();
		rate(m, 0, 6);
		rate(m, 1, 8);
		SeekBar sb = slider(m, 2);
		View next = m.findViewById(R.id.btnNext);
		next.performClick();
		// A slider tap while the compare request is still pending leaves Next disabled, and
		// CompareIndex still opens afterwards.
		AppHost.tapSlider(sb, 5); // before the reply
		assertFalse(next.isEnabled());
		host.runUntilTop(CompareIndex.class, T);
	}

	@Test
	public void compareErrorStillOpensCompareIndexWithoutCrowdPages() throws Exception {
		CreateMolecule m = molecule();
		rate(m, 0, 6);
		rate(m, 1, 8);
		// With an unknown session the compare fails, yet CompareIndex opens with the local score,
		// no crowd pages and both arrows hidden.
		MyApplication.mSessionId = "expired"; // the backend no longer knows the session
		CompareIndex ci = compareIndex(m);
		assertEquals("7.0", text(ci, R.id.lblMyScore));
		assertEquals(0, ((ViewGroup) ci.findViewById(R.id.pagesContainer)).getChildCount());
		assertArrows(ci, View.GONE, View.GONE);
	}

	// ---------------------------------------------------------------- CreateProfile, ProfileList

	@Test
	public void pickProfileAndRegisterThenMainOnExplore() throws Exception {
		CreateProfile cp = profile();
		cp.findViewById(R.id.btnFemale).performClick();
		// Picking age 30 shows the range "30-34" and UNITED KINGDOM shows "UK", while the backend
		// stores the values as picked.
		pick(cp, R.id.relAge, null, "30");
		pick(cp, R.id.relCountry, "king", "UNITED KINGDOM");
		pick(cp, R.id.relProfession, null, "Engineer");
		assertEquals("30-34", text(cp, R.id.lblAge));
		assertEquals("UK", text(cp, R.id.lblCountry));
		cp.findViewById(R.id.btnStartChat).performClick();
		Main main = host.runUntilTop(Main.class, T);
		// Registration lands on the main tab pager at page 2.
		assertEquals(2, ((HorizontalPager) main.findViewById(R.id.tabScreensContainer)).getCurrentPage());
		assertTrue(Prefs.getBooleanPref(ctx(), "kPref_AlreadyCreatedUser", false));
		// The backend now knows this device's user with the profile and the molecule given
		JSONObject user = api("/sessions/OpenSession", "UDID=" + Utils.GetDeviceUDID(ctx())
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0&HoursDiffFromUTC=0&ApiVersion=1&Key="
				+ Utils.CalcOpenSessionKey()).getJSONObject("User");
		assertEquals("Gender=Female Age=30 Country=UNITED KINGDOM Profession=Engineer", profile(user));
		// 7.0 is the mean of the two ratings from profile(), 8 and 6.
		assertEquals(7.0, user.getDouble("HappinessRate"), 0.01);
	}

	@Test
	public void profileStartNeedsGenderAgeAndCountry() throws Exception {
		CreateProfile cp = profile();
		View start = cp.findViewById(R.id.btnStartChat);
		assertFalse(start.isEnabled());
		cp.findViewById(R.id.btnMale).performClick();
		pick(cp, R.id.relAge, null, "25");
		// Gender, age and a sport answer are not enough: Start stays disabled while the country,
		// marked by the star, is missing.
		pick(cp, R.id.relSport, null, "daily");
		assertFalse(start.isEnabled());
		assertEquals(View.VISIBLE, cp.findViewById(R.id.imgCountryStar).getVisibility());
		cp.findViewById(R.id.relCountry).performClick();
		// Backing out of the country list leaves the label at its placeholder and Start disabled.
		host.runUntilTop(ProfileList.class, T).findViewById(R.id.btnBack).performClick(); // cancelled
		host.runUntilTop(CreateProfile.class, T);
		assertFalse(start.isEnabled());
		assertEquals("Country", text(cp, R.id.lblCountry));
		pick(cp, R.id.relCountry, null, "CANADA");
		assertTrue(start.isEnabled());
		assertEquals(View.INVISIBLE, cp.findViewById(R.id.imgCountryStar).getVisibility());
	}

	@Test
	public void registrationErrorIsShownInAnAlertAndProfileStays() throws Exception {
		CreateProfile cp = mandatoryProfile();
		MyApplication.mSessionId = "expired"; // the backend no longer knows the session
		cp.findViewById(R.id.btnStartChat).performClick();
		PopupMessage alert = host.runUntilTop(PopupMessage.class, T);
		// The backend's error text is shown as is. The user stays on the same CreateProfile with
		// Start enabled again and the created-user flag unset.
		assertEquals("Unknown session, please restart the app", text(alert, R.id.lblText));
		alert.findViewById(R.id.btnOk).performClick();
		assertSame(cp, host.runUntilTop(CreateProfile.class, T));
		assertTrue(cp.findViewById(R.id.btnStartChat).isEnabled());
		assertFalse(Prefs.getBooleanPref(ctx(), "kPref_AlreadyCreatedUser", false));
	}

	/**
	 * A group offered as an invitation is closed (its lone manager leaves) before the app asks
	 * for the invitations' details, so FindPostsByCodes hands back a bare record that ValidateInvitation refuses.
	 */
	@Test
	public void registrationDropsAnInvitationClosedBeforeItsDetailsArrive() throws Exception {
		// A second user, with a random UDID, is registered to manage the groups that are offered
		// to the device's new user as invitations.
		String sid = api("/sessions/OpenSession", "UDID=mgr-" + UUID.randomUUID()
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=1&HoursDiffFromUTC=0&ApiVersion=1&Key="
				+ Utils.CalcOpenSessionKey()).getString("SessionId");
		api("/Users/CreateNewuser", "CurrentSessionId=" + sid + "&NickName=Closer&UserAttributes="
				+ Utils.urlEncodeParam("Gender = Male || Age = 30 || Country = ISRAEL") + "&CategoriesRating=&UserSettings=");
		final int kept = newGroup(sid, "Who else walks to work?");
		final int closed = newGroup(sid, "Who else cycles to work?");
		CreateProfile cp = mandatoryProfile();
		final boolean[] done = { false };
		// the manager leaves just as the app sends FindPostsByCodes for the invitation list it was handed
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			if (!done[0] && hasPlaceholder(closed)) {
				done[0] = true;
				api("/Posts/UnregisterPostMember", "CurrentSessionId=" + sid + "&PostCode=" + closed);
			}
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		cp.findViewById(R.id.btnStartChat).performClick();
		host.runUntilTop(Main.class, T);
		// Confirms the hook fired, so the closing happened while the invitation details were being
		// fetched.
		assertTrue(done[0]);
		List<Integer> codes = new ArrayList<Integer>();
		// Every invitation left must pass ValidateInvitation. The kept group must still be among
		// them and the closed one must be gone.
		for (JSONObject rec : MyApplication.mArrInvitations) {
			assertTrue(rec.toString(), Utils.ValidateInvitation(rec));
			codes.add(rec.getInt("Code"));
		}
		assertTrue(codes.toString(), codes.contains(kept));
		assertFalse(codes.toString(), codes.contains(closed));
	}

	// ---------------------------------------------------------------- helpers

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Tutorial tutorial() throws Exception {
		host.launch();
		Tutorial t = host.runUntilTop(Tutorial.class, T);
		host.run(200);
		return t;
	}

	private CreateMolecule molecule() throws Exception {
		Tutorial t = tutorial();
		// Two Start taps move to the last page; the third opens CreateMolecule.
		for (int i = 0; i < 3; i++)
			t.findViewById(R.id.btnStart).performClick();
		CreateMolecule m = host.runUntilTop(CreateMolecule.class, T);
		host.run(200);
		return m;
	}

	private CompareIndex compareIndex(CreateMolecule m) throws Exception {
		m.findViewById(R.id.btnNext).performClick();
		CompareIndex ci = host.runUntilTop(CompareIndex.class, T);
		host.run(200);
		return ci;
	}

	private CreateProfile profile() throws Exception {
		CreateMolecule m = molecule();
		// Two areas are rated so that Next skips the single-area warning.
		rate(m, 0, 8);
		rate(m, 1, 6);
		compareIndex(m).findViewById(R.id.btnNoThanksOrange).performClick();
		CreateProfile cp = host.runUntilTop(CreateProfile.class, T);
		host.run(200);
		return cp;
	}

	/**
	 * Fills only the three fields Start needs: gender, age and country.
	 */
	private CreateProfile mandatoryProfile() throws Exception {
		CreateProfile cp = profile();
		cp.findViewById(R.id.btnMale).performClick();
		pick(cp, R.id.relAge, null, "40");
		pick(cp, R.id.relCountry, null, "ISRAEL");
		return cp;
	}

	private void assertTutorial(Tutorial t, int page, String start, int login) {
		assertEquals(page, ((HorizontalPager) t.findViewById(R.id.pagesContainer)).getCurrentPage());
		assertEquals(start, text(t, R.id.btnStart));
		assertEquals(login, t.findViewById(R.id.btnLogin).getVisibility());
	}

	/** A finger drag across the pager: down, ten moves over dragMs, a rest of holdMs, up. */
	private void swipe(View v, float from, float to, long dragMs, long holdMs) {
		// Event times start from the current uptime. Move i comes at dragMs·i/10 at an x that
		// steps linearly, so 600 to 450 over 50 ms moves 15 px every 5 ms. The up event comes
		// after holdMs more, and a longer rest makes the drag slow.
		long t0 = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dragMs * i / 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dragMs + holdMs, MotionEvent.ACTION_UP, to, y, 0));
	}

	private void settle(final HorizontalPager pager, final int page) throws Exception {
		// The page number changes at once; the wait covers the scroll animation until scrollX
		// equals page × width.
		assertEquals(page, pager.getCurrentPage());
		host.runUntil(() -> pager.getScrollX() == page * pager.getWidth(), T);
		host.run(300);
	}

	private SeekBar slider(CreateMolecule m, int row) throws Exception {
		ListView lv = m.findViewById(R.id.lstMolecule);
		// Scrolls the row into view and runs the host so its child view exists, then converts the
		// position to a child index.
		lv.setSelection(row);
		host.run(100);
		return lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(R.id.slider);
	}

	/** Taps the area's slider where the value lies, as a finger does. */
	private void rate(CreateMolecule m, int row, int value) throws Exception {
		SeekBar sb = slider(m, row);
		AppHost.tapSlider(sb, value);
		// The slider tap must land exactly on the requested value.
		assertEquals(value, sb.getProgress());
		host.run(100);
	}

	private void assertArrows(CompareIndex ci, int prev, int next) {
		assertEquals(prev, ci.findViewById(R.id.btnPrev).getVisibility());
		assertEquals(next, ci.findViewById(R.id.btnNext).getVisibility());
	}

	/** The page of crowd record i: "N%", "are happier with <area>", and 18 icons lit in proportion. */
	private void assertCrowdPage(View page, int i, int area) throws Exception {
		JSONObject rec = MyApplication.mArrMoleculeCrowdRatings.get(i);
		int pct = rec.getInt("PercentOfHappierUsers");
		assertEquals(MyApplication.mArrMoleculeItems.get(area).getInt("code"), rec.getInt("CategoryCode"));
		assertEquals(pct + "%", ((TextView) page.findViewById(R.id.lblPercent)).getText().toString());
		assertEquals("are happier with " + MyApplication.mArrMoleculeItems.get(area).getString("name"),
				((TextView) page.findViewById(R.id.lblTeaserText)).getText().toString());
		int lit = 0;
		// Counts icons whose alpha is exactly 1. The expected count uses integer division, so 45%
		// gives 18·45/100 = 810/100 = 8.
		for (int j = 0; j < 18; j++)
			if (iconAlpha(page, j) == 1f)
				lit++;
		assertEquals(18 * pct / 100, lit);
	}

	private static float iconAlpha(View page, int j) {
		// Listed in order so that index j maps to icon j + 1.
		int[] ids = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9,
				R.id.img10, R.id.img11, R.id.img12, R.id.img13, R.id.img14, R.id.img15, R.id.img16, R.id.img17, R.id.img18 };
		return page.findViewById(ids[j]).getAlpha();
	}

	/** Opens the attribute's ProfileList, optionally searches, and taps the row showing value. */
	private void pick(CreateProfile cp, int rowId, String search, String value) throws Exception {
		cp.findViewById(rowId).performClick();
		ProfileList pl = host.runUntilTop(ProfileList.class, T);
		if (search != null)
			((EditText) pl.findViewById(R.id.txtSearch)).setText(search);
		host.run(200);
		ListView lv = pl.findViewById(R.id.lstResults);
		// Only rows that are currently laid out are searched. A value further down, or one not
		// narrowed down by search, ends with "not listed".
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(R.id.lblName)).getText().toString().equals(value)) {
				int pos = lv.getFirstVisiblePosition() + i;
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
				// Choosing a value must return to the same CreateProfile instance.
				assertSame(cp, host.runUntilTop(CreateProfile.class, T));
				return;
			}
		}
		throw new AssertionError(value + " not listed");
	}

	private static String profile(JSONObject user) throws Exception {
		// Joins the stored attributes as Key=Value with single spaces, in the order the backend
		// returns them.
		JSONArray attrs = user.getJSONArray("UserAttributes");
		String res = "";
		for (int i = 0; i < attrs.length(); i++)
			res += (i > 0 ? " " : "") + attrs.getJSONObject(i).getString("AttributeKey") + "="
					+ attrs.getJSONObject(i).getString("AttributeValue");
		return res;
	}

	/** Sends a command to the backend as the app does and returns its Data. */
	private static JSONObject api(String cmd, String query) {
		try {
			// The session is not added here, so callers put it in the query. A non-null Error
			// fails the test with the full response, and a missing Data gives null.
			JSONObject r = new JSONObject(HttpHelper.httpGet(Main.GetServerURL(ctx()) + cmd + "?responseType=json&" + query, cmd));
			assertTrue(r.toString(), r.isNull("Error"));
			return r.optJSONObject("Data");
		} catch (Exception e) {
			// Checked exceptions are wrapped so api can be called from the executor lambda above.
			throw new AssertionError(e);
		}
	}

	private static int newGroup(String sid, String text) throws Exception {
		// Created with no target attributes and topic code 0; the new post's code is returned.
		return api("/Posts/CreateNewPost", "CurrentSessionId=" + sid + "&PostText=" + Utils.urlEncodeParam(text)
				+ "&TargetAttributes=&TargetHapinessRateItemCode=0").getInt("Code");
	}

	/**
	 * A placeholder is an invitation record with the given code but no UserNickName yet, meaning
	 * its details have not been merged in.
	 */
	private static boolean hasPlaceholder(int code) {
		if (MyApplication.mArrInvitations == null)
			return false;
		// Iterates a copy, so changes the app makes to its list during the loop don't affect the
		// scan.
		for (JSONObject rec : new ArrayList<JSONObject>(MyApplication.mArrInvitations))
			if (rec.optInt("Code") == code && !rec.has("UserNickName"))
				return true;
		return false;
	}
}
