/*
 * Tests the molecule editor, adding a component and adding a page by driving the app's screens
 * with clicks through the shared AppHost rule. After each action, the tests check what the backend
 * stored by calling its HTTP commands with the app's own session. The start helper launches one
 * fixed user and waits for Main. The molecule and openFor helpers bring EditMolecule to the top,
 * and row waits for a named list row. The slide helper moves a row's SeekBar and waits for the
 * save. The pageRate and server helpers read the stored molecule back.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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

/** My molecule (EditMolecule), adding a component (AddComponent) and a page (AddCategory). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditMoleculeTest {
	/**
	 * A fresh AppHost for each test, applied as a JUnit rule; every helper below launches screens
	 * and waits for them through it.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void rateAndLeaveNotifiesMyGroupAboutIt() throws Exception {
		Main m = start();
		// Creates a group post about a Relationship category before any rating, so the later
		// rating change has a group to be reported into; its Code is kept to read that group's
		// messages at the end.
		int group = new JSONObject(server("/Posts/CreateNewPost", "PostText=Relationships&TargetAttributes=&TargetHapinessRateType=Category"
				+ "&TargetHapinessRateLevel=Everyone&TargetHapinessRateItemCode=1")).getJSONObject("Data").getInt("Code");
		EditMolecule e = molecule(m);
		slide(e, "Relationship", 9);
		tapMore(e, "Career");
		slide(e, "Job", 4);
		// Back is pressed twice, with a 500 run between the presses, before the test waits for
		// Main to come back on top.
		e.findViewById(R.id.btnBack).performClick();
		host.run(500);
		e.findViewById(R.id.btnBack).performClick();
		host.runUntilTop(Main.class, 30000);
		// The stored molecule is read by position: entry 0 must hold the Relationship rate of 9,
		// and entry 1's first sub-category must hold the Job rate of 4 set above.
		JSONArray molecule = new JSONObject(server("/Users/GetUserMolecule", "")).getJSONArray("Data");
		assertEquals(9, molecule.getJSONObject(0).getInt("CategoryRate"));
		assertEquals(4, molecule.getJSONObject(1).getJSONArray("SubCategories").getJSONObject(0).getInt("SubCategoryRate"));
		JSONObject last = new JSONObject(server("/Posts/FindPostByCode", "PostCode=" + group + "&FullPostDetails=1"))
				.getJSONObject("Data").getJSONArray("Messages").getJSONObject(0);
		assertEquals(4, last.getInt("MessageType"));
		// The assertion's first argument is the whole message text, so a failure prints what the
		// group actually received. The text must end with the category name, the user's own code
		// and the numbers 7 and 9.
		assertTrue(last.getString("MessageText"), last.getString("MessageText").endsWith("||Relationship||" + MyApplication.mUserDict.getInt("Code") + "||||7||9"));
	}

	@Test
	public void openedForAnItemItConfirmsTheUpdate() throws Exception {
		start();
		// Opens the editor for a single page; openFor has already asserted its "Rate your 'Online
		// dating'" title.
		EditMolecule e = openFor("Entity-Page", 10001, 102, "Online dating");
		slide(e, "Online dating", 6);
		e.findViewById(R.id.btnBack).performClick();
		// The first Back right after the slide does not leave; the editor's own title turns into
		// the update notice.
		assertEquals(e.getString(R.string.you_molecule_was_updated), ((TextView) e.findViewById(R.id.lblTitle)).getText().toString());
		host.run(3500);
		// After the 3500 run, two more Backs with 500 runs between them bring Main back.
		for (int n = 0; n < 2; n++) {
			e.findViewById(R.id.btnBack).performClick();
			host.run(500);
		}
		host.runUntilTop(Main.class, 30000);
		assertEquals(6, pageRate("Online dating"));

		// For a category, the update notice comes in a PopupMolecule rather than the editor's
		// title, and its OK button returns to Main.
		EditMolecule c = openFor("Entity-Category", 1, -1, "Relationship");
		slide(c, "Relationship", 3);
		c.findViewById(R.id.btnBack).performClick();
		PopupMolecule p = host.runUntilTop(PopupMolecule.class, 30000);
		assertEquals(p.getString(R.string.you_molecule_was_updated), ((TextView) p.findViewById(R.id.lblTitle)).getText().toString());
		p.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(Main.class, 30000);
	}

	@Test
	public void addAComponentAsANewRatedPage() throws Exception {
		// The nanoTime remainder adds up to six digits, so the page name differs from run to run
		// and the save is not refused as an existing name, unlike the fixed "Blind dates" in the
		// next test.
		AddCategory a = addCategory(start(), "Salsa " + System.nanoTime() % 1000000);
		// The name as AddCategory received it in its intent; it is used to find the new row and
		// its stored rate.
		String name = a.getIntent().getStringExtra("name");
		// A null name picks the screen's own slider, so slide does not wait on btnBack.
		slide(a, null, 8);
		a.findViewById(R.id.btnSaveCategory).performClick();
		EditMolecule e = host.runUntilTop(EditMolecule.class, 30000);
		row(e, name);
		assertEquals(8, pageRate(name));
	}

	@Test
	public void newPageNeedsARatingAndANewName() throws Exception {
		AddCategory a = addCategory(start(), "Blind dates");
		// Saving before any rating is refused with the rating alert; only the second save, after a
		// rating, reaches the name check.
		a.findViewById(R.id.btnSaveCategory).performClick();
		assertEquals(a.getString(R.string.please_rate_how_happy), alert());
		slide(a, null, 8);
		a.findViewById(R.id.btnSaveCategory).performClick();
		assertEquals(a.getString(R.string.error_cant_create_page_cause_name_exists), alert());
	}

	private Main start() throws Exception {
		// Every test starts from the same user and the same ten ratings, so the old values that
		// the assertions compare against are known.
		host.launchAsUser("Gender = Female || Age = 35 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		host.run(1000);
		return m;
	}

	/** EditMolecule as Main opens it to rate one item (the "rate it" teasers). */
	private EditMolecule openFor(String type, int code, int parent, String name) throws Exception {
		Intent i = new Intent(host.top(), EditMolecule.class);
		// The extra is built by Main's own DefRecForMoleculeItem, so the editor receives the
		// record Main would pass; a parent of -1 is used for a category.
		i.putExtra("defaultRecForEditMolecule", Main.DefRecForMoleculeItem(type, code, parent, name));
		EditMolecule e = (EditMolecule) host.open(i, 20);
		assertEquals("Rate your '" + name + "'", ((TextView) e.findViewById(R.id.lblTitle)).getText().toString());
		host.run(1000);
		return e;
	}

	private EditMolecule molecule(Main m) throws Exception {
		m.findViewById(R.id.btnMenu).performClick();
		m.findViewById(R.id.menuMyMolecule).performClick();
		EditMolecule e = host.runUntilTop(EditMolecule.class, 30000);
		host.run(500);
		return e;
	}

	/** My molecule, Relationship, Dating, then "add component" with the given name typed and its "create" row tapped. */
	private AddCategory addCategory(Main m, String name) throws Exception {
		EditMolecule e = molecule(m);
		// Relationship and then Dating are expanded, so the component is added under Dating, where
		// pageRate later looks for it.
		tapMore(e, "Relationship");
		tapMore(e, "Dating");
		e.findViewById(R.id.btnAddComponent).performClick();
		AddComponent c = host.runUntilTop(AddComponent.class, 30000);
		((TextView) c.findViewById(R.id.txtSearch)).setText(name);
		ListView lv = (ListView) c.findViewById(R.id.lstResults);
		// The results list fills only after the typed search, so the test waits for a first row
		// before clicking it as the create row.
		host.runUntil(() -> lv.getChildCount() > 0, 30000);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AddCategory a = host.runUntilTop(AddCategory.class, 30000);
		host.run(500);
		return a;
	}

	private void tapMore(EditMolecule e, String name) throws Exception {
		row(e, name).findViewById(R.id.btnMore).performClick();
	}

	/** Waits until the list shows a row with the given name, and returns it. */
	private View row(EditMolecule e, String name) throws Exception {
		ListView lv = (ListView) e.findViewById(R.id.lstMolecule);
		// A one-element array lets the polling lambda hand the found view back, since a lambda can
		// only capture effectively final locals.
		View[] found = new View[1];
		host.runUntil(() -> {
			// Only rows currently laid out are searched, so the named row must be on screen; the
			// loop stops at the first match.
			for (int i = 0; i < lv.getChildCount() && found[0] == null; i++)
				if (((TextView) lv.getChildAt(i).findViewById(R.id.lblName)).getText().toString().equals(name))
					found[0] = lv.getChildAt(i);
			return found[0] != null;
		}, 30000);
		return found[0];
	}

	/** Taps the slider of the named row (null: the screen's own slider) where the value lies, then waits for the request. */
	private void slide(android.app.Activity screen, String name, int value) throws Exception {
		// The cast to EditMolecule happens only for a named row, so named slides work only on the
		// editor.
		SeekBar sb = (SeekBar) (name == null ? screen.findViewById(R.id.slider) : row((EditMolecule) screen, name).findViewById(R.id.slider));
		AppHost.tapSlider(sb, value);
		// The progress must equal the value exactly, so the tap has to land on that step of the
		// bar.
		assertEquals(value, sb.getProgress());
		// For a row slider, the wait ends once btnBack is enabled again, which marks the end of
		// the save request.
		host.runUntil(() -> name == null || screen.findViewById(R.id.btnBack).isEnabled(), 30000);
		host.run(500);
	}

	/** My rating of a page of Relationship / Dating, as the backend keeps my molecule. */
	private int pageRate(String name) throws Exception {
		// Entry 0 and then its sub-category 1 are read by position, which makes them the
		// Relationship / Dating pages named above.
		JSONArray pages = new JSONObject(server("/Users/GetUserMolecule", "")).getJSONArray("Data").getJSONObject(0)
				.getJSONArray("SubCategories").getJSONObject(1).getJSONArray("Pages");
		for (int p = 0; p < pages.length(); p++)
			if (pages.getJSONObject(p).getString("Name").equals(name))
				return pages.getJSONObject(p).getInt("PageRate");
		// An unknown name gives 0, so an assertion against a real rate fails instead of throwing.
		return 0;
	}

	/** Asks the backend as the app does, with the app's session. */
	private String server(String command, String params) throws Exception {
		// The session id comes from MyApplication, and params is appended after a '&', so an empty
		// params string leaves a trailing '&'.
		return HttpHelper.httpGet(Main.GetServerURL(host.top()) + command + "?responseType=json&CurrentSessionId=" + MyApplication.mSessionId
				+ "&" + params, command);
	}

	/** Waits for an alert, closes it and returns its text. */
	private String alert() throws Exception {
		PopupMessage m = host.runUntilTop(PopupMessage.class, 30000);
		m.findViewById(R.id.btnOk).performClick();
		host.run(200);
		// The text is read after OK and the 200 run, from the popup's views, which are still
		// readable after it closes.
		return ((TextView) m.findViewById(R.id.lblText)).getText().toString();
	}
}
