/*
 * Checks the profile editor and the what-if comparison against the live backend through the
 * AppHost rule. Both tests start from main(), a created user whose attributes include marital
 * status Single and an income band, so the editor has values to show. Values are picked in the
 * ProfileList screen through choose. Each change is confirmed by polling profile(), which rebuilds
 * the attribute map from the backend's OpenSession reply for this device. The what-if test checks
 * the results screen against the backend's SimulateUserMolecule answer for the same changed
 * attributes.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My profile (EditProfile, from the side menu) and what-if (from the Compare tab). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void editAttributesAndAlias() throws Exception {
		Main m = main();
		m.findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuMyProfile).performClick();
		EditProfile e = host.runUntilTop(EditProfile.class, 30000);
		// Row 6 starts at Single from the launch attributes; picking row 2 of its list makes it
		// Married on the backend and on screen.
		assertEquals("Single", text(e, R.id.lblItem6));
		choose(e, R.id.relItem6, 2);
		host.runUntil(() -> "Married".equals(profile().get("Marital Status")), 30000);
		assertEquals("Married", text(e, R.id.lblItem6));
		// the gender buttons come back once the update's reply has come
		host.runUntil(() -> e.findViewById(R.id.btnFemale).isEnabled(), 30000);
		// Female is tapped only after the earlier wait, and the change is then polled on the
		// backend.
		e.findViewById(R.id.btnFemale).performClick();
		host.runUntil(() -> "Female".equals(profile().get("Gender")), 30000);
		host.run(500);
		TextView alias = (TextView) e.findViewById(R.id.fldNickName);
		alias.setText("Noa");
		// IME_ACTION_DONE saves the alias at once, so the nickname in memory becomes Noa.
		alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.runUntil(() -> "Noa".equals(MyApplication.mUserDict.getString("NickName")), 30000);
		// This text is left without DONE, so only leaving the screen with back can save it.
		alias.setText("Noa K");
		e.findViewById(R.id.btnBack).performClick();
		host.runUntilTop(Main.class, 30000);
		// The backend holds Noa K, and Country is still the launch value.
		assertEquals("Noa K", serverUser().getString("NickName"));
		assertEquals("UNITED STATES", profile().get("Country"));
	}

	@Test
	public void upToThreeChangesShowSimulatedRatings() throws Exception {
		Main m = main();
		// Switches Main to the Compare tab and waits before opening the what-if selection.
		m.findViewById(R.id.relCompare).performClick();
		host.run(500);
		m.findViewById(R.id.btnWhatIf).performClick();
		WhatIfSelectionPage w = host.runUntilTop(WhatIfSelectionPage.class, 30000);
		// With nothing changed, Show me is disabled.
		assertFalse(w.findViewById(R.id.btnShowMe).isEnabled());
		// the gender row keeps both buttons in place when one is starred
		View male = w.findViewById(R.id.btnMale), female = w.findViewById(R.id.btnFemale);
		// Records each button's window position and size, so the row can be compared after the
		// star shows.
		String row = place(male) + place(female);
		female.performClick();
		host.run(300);
		assertEquals(View.VISIBLE, w.findViewById(R.id.imgFemaleStar).getVisibility());
		assertEquals(row, place(male) + place(female));
		// Tapping Male, the launch gender, hides the star again.
		male.performClick();
		host.run(300);
		assertEquals(View.GONE, w.findViewById(R.id.imgFemaleStar).getVisibility());
		// Three changes: marital status row 2, income row 4 and sport row 1, which give Married,
		// Over $200K and once a week as the text below shows.
		choose(w, R.id.relMaritalStatus, 2);
		choose(w, R.id.relNetIncome, 4);
		choose(w, R.id.relSport, 1);
		// A fourth change opens no list: the selection page stays on top after tapping weight.
		w.findViewById(R.id.relWeight).performClick();
		host.run(500);
		assertTrue(host.top() instanceof WhatIfSelectionPage);
		assertEquals("Married", text(w, R.id.lblMaritalStatus));
		w.findViewById(R.id.btnShowMe).performClick();
		WhatIfResultsPage r = host.runUntilTop(WhatIfResultsPage.class, 30000);
		ListView lv = (ListView) r.findViewById(R.id.lstUsers);
		// Waits for at least one row whose second value is filled.
		host.runUntil(() -> lv.getChildCount() > 0 && text(lv.getChildAt(0), R.id.lblSecondValue).length() > 0, 30000);
		// The changes are listed in the order chosen, each on its own wording and line.
		assertEquals("I was Married,\nI earned Over $200K\nand I worked out once a week", text(r, R.id.lblChanges));
		// Asks the backend for the same simulation: launch gender, age and country plus the three
		// changed values.
		JSONObject sim = new JSONObject(HttpHelper.httpGet(Main.GetServerURL(r) + "/Users/SimulateUserMolecule?responseType=json&CurrentSessionId="
				+ MyApplication.mSessionId + "&UserAttributes=" + Utils.urlEncodeParam("Gender = Male || Age = 30 || Country = UNITED STATES"
				+ " || Marital Status = Married || Net Income = Over $200K || Sport = once a week"), "SimulateUserMolecule"));
		// The right rating is the first extra response value with one decimal, for example 6.75
		// shown as 6.8; String.format uses the default locale.
		assertEquals(String.format("%.01f", sim.getJSONArray("ExtraResponseItems").getJSONObject(0).getDouble("Value")), text(r, R.id.lblRightRating));
		// The first row's second value is the simulated CategoryRate, and its own value 7 matches
		// the launch rate for category 1.
		assertEquals(String.valueOf(sim.getJSONArray("Data").getJSONObject(0).getInt("CategoryRate")), text(lv.getChildAt(0), R.id.lblSecondValue));
		assertEquals("7", text(lv.getChildAt(0), R.id.lblValue));
	}

	private Main main() throws Exception {
		// Marital Status and Net Income are set here so both screens start from known values.
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES || Marital Status = Single || Net Income = $50K-$100K",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		host.run(1000);
		return m;
	}

	/** Taps a profile row and picks the given value in the list it opens. */
	private void choose(android.app.Activity screen, int row, int value) throws Exception {
		// value is a row position in ProfileList; waiting for more than value visible children
		// makes sure that row exists, for example value 2 needs at least 3.
		screen.findViewById(row).performClick();
		ListView lv = (ListView) host.runUntilTop(ProfileList.class, 30000).findViewById(R.id.lstResults);
		host.runUntil(() -> lv.getChildCount() > value, 30000);
		lv.performItemClick(lv.getChildAt(value), value, value);
		// Returns only once the calling screen is back on top.
		host.runUntil(() -> host.top() == screen, 30000);
	}

	private static String place(View v) {
		// Gives a string such as "12,340 96x48 " for a view at x 12, y 340; the trailing space
		// keeps two joined results apart.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " ";
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private JSONObject serverUser() throws Exception {
		// Opens a session for this device as Splash does and returns its User record.
		String reply = HttpHelper.httpGet(Main.GetServerURL(host.top()) + "/sessions/OpenSession?responseType=json&UDID=" + Utils.GetDeviceUDID(host.top())
				+ "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=0&HoursDiffFromUTC=0&ApiVersion=1&Key=" + Utils.CalcOpenSessionKey(), "OpenSession");
		return new JSONObject(reply).getJSONObject("Data").getJSONObject("User");
	}

	/** The profile as the backend keeps it. */
	private Map<String, String> profile() throws Exception {
		// Maps each AttributeKey to its AttributeValue; if a key repeats, the later value wins.
		Map<String, String> res = new HashMap<String, String>();
		JSONArray a = serverUser().getJSONArray("UserAttributes");
		for (int i = 0; i < a.length(); i++)
			res.put(a.getJSONObject(i).getString("AttributeKey"), a.getJSONObject(i).getString("AttributeValue"));
		return res;
	}
}
