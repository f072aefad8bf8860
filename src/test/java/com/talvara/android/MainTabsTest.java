/*
 * Robolectric tests that drive the main screen through AppHost, each starting as the same new user
 * and waiting for Main to be on top before tapping. They tap tabs and side-menu items, then check
 * the title, the pager page, the stored last tab, or the activity or outside intent each one
 * opens. start() waits until no HTTP task is pending, the explore list has results and the welcome
 * has been marked shown, so later taps meet a settled screen. menu() waits for the menu to be open
 * before tapping an item, and screen() builds on it by closing whatever opened and waiting for
 * Main again.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's tabs, its side menu and the compare tab, with the first-run welcome. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainTabsTest {
	/**
	 * Passed to launchAsUser by every test, so each one begins as the same female user with the
	 * same four category ratings.
	 */
	private static final String ATTRS = "Gender = Female || Age = 25 || Country = UNITED STATES", RATES = "1 = 7 || 2 = 6 || 4 = 8 || 5 = 7";
	@Rule
	public final AppHost host = new AppHost();
	private Main m;

	@Test
	public void eachTabShowsItsPage() throws Exception {
		start();
		assertEquals("Explore", title());
		int[] tabs = { R.id.relInvitations, R.id.relChats, R.id.relCompare, R.id.relExplore };
		// Pager index for the tab at the same position in tabs: Compare is page 3 and Explore page
		// 2, so tab order and page order differ. The loop ends on Explore, leaving Main on the
		// page it started on.
		int[] pages = { 0, 1, 3, 2 };
		String[] titles = { "Invitations", "Chats", "Compare", "Explore" };
		for (int i = 0; i < tabs.length; i++) {
			m.findViewById(tabs[i]).performClick();
			host.run(500);
			assertEquals(titles[i], title());
			assertEquals(pages[i], ((HorizontalPager) m.findViewById(R.id.tabScreensContainer)).getCurrentPage());
			// The current tab is disabled, so it cannot be tapped a second time.
			assertFalse(m.findViewById(tabs[i]).isEnabled());
			// The stored last tab is the pager index (for example 3 for Compare), not the tab's
			// position in the array.
			assertEquals(pages[i], Prefs.getIntPref(m, "kPref_LastTab", -1));
		}
		// what each page shows for this new user: the first invitation card, no chats, the explore list
		assertEquals(MyApplication.mArrInvitations.get(0).getString("UserNickName"),
				text(R.id.lblInvitationNickName1).replace(" is", ""));
		assertEquals(View.VISIBLE, m.findViewById(R.id.relNoChats).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.lstExplore).getVisibility());
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		start();
		assertEquals(View.VISIBLE, m.findViewById(R.id.menuMyProfile).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.menuSignUp).getVisibility());
		// One decimal place, so a rate of 6.5 shows as "6.5".
		assertEquals(String.format("%.01f", MyApplication.mUserDict.getDouble("HappinessRate")), text(R.id.lblMyHappiness2));
		// My Groups opens no new screen; it only switches Main to the Chats page.
		menu(R.id.menuMyGroups);
		host.run(500);
		assertEquals("Chats", title());
		screen(R.id.menuMyMolecule, EditMolecule.class);
		screen(R.id.menuMyProfile, EditProfile.class);
		screen(R.id.menuSettings, SettingsScreen.class);
		// The intent is read after the screen has been finished, so the extras it was opened with
		// can still be checked.
		Intent blog = screen(R.id.menuBlog, webScreen.class);
		assertEquals("http://www.blog.example", blog.getStringExtra("url"));
		assertEquals("Amazing facts", blog.getStringExtra("title"));
		assertEquals("Menu_SignUp", screen(R.id.menuSignUp, PinOrEmailScreen.class).getStringExtra("calledFor"));
		menu(R.id.menuFeedback);
		// Feedback leaves the app, so the test waits for an outgoing intent rather than for a new
		// top activity.
		Intent mail = host.runUntilOutsideIntent(30000);
		assertEquals("mailto:info@feedback.example", mail.getDataString());
		assertEquals("Talvara - Help us to improve", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		host.runUntilTop(Main.class, 30000);
	}

	@Test
	public void compareTabOpensWhatIfAndWelcomeGreetsOnInvitations() throws Exception {
		// Skips start(), which would wait until the welcome is spent; here the welcome has to
		// still be pending.
		host.launchAsUser(ATTRS, RATES);
		m = host.runUntilTop(Main.class, 30000);
		// the user goes to the invitations before the welcome timer (1.1 s) fires
		m.findViewById(R.id.relInvitations).performClick();
		PopupWelcome w = host.runUntilTop(PopupWelcome.class, 30000);
		w.findViewById(R.id.btnOk).performClick();
		host.runUntilTop(Main.class, 30000);
		// Tapping OK on the welcome is what records it as shown.
		assertTrue(Prefs.getBooleanPref(m, "kPref_ShowedWelcome", false));
		m.findViewById(R.id.relCompare).performClick();
		host.run(500);
		m.findViewById(R.id.btnWhatIf).performClick();
		host.runUntilTop(WhatIfSelectionPage.class, 30000);
	}

	@Test
	public void welcomeIsSpentWhenMainStaysOnExplore() throws Exception {
		start();
		m.findViewById(R.id.relInvitations).performClick();
		// Runs well past the welcome timer; start() has already spent the welcome, so no popup may
		// cover Main.
		host.run(3000);
		assertTrue(host.top() == m);
	}

	/**
	 * Every test except the compare one begins here, from Explore with the welcome already shown.
	 */
	private void start() throws Exception {
		host.launchAsUser(ATTRS, RATES);
		m = host.runUntilTop(Main.class, 30000);
		// loaded, and the first-run welcome spent while Main shows Explore
		host.runUntil(() -> m.mHttpTasks.isEmpty() && MyApplication.mArrExploreResults.size() > 0
				&& Prefs.getBooleanPref(m, "kPref_ShowedWelcome", false), 30000);
	}

	private String title() {
		return text(R.id.lblTitle);
	}

	private String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** Opens the side menu and taps one of its items. */
	private void menu(int item) throws Exception {
		m.findViewById(R.id.btnMenu).performClick();
		// Tapping an item before the close button shows could hit a menu that is not open yet.
		host.runUntil(() -> m.findViewById(R.id.btnCloseMenu).getVisibility() == View.VISIBLE, 30000);
		m.findViewById(item).performClick();
	}

	/** Taps a menu item, waits for the screen it opens and goes back to Main; returns the screen's intent. */
	private Intent screen(int item, Class<? extends Activity> cls) throws Exception {
		menu(item);
		Activity a = host.runUntilTop(cls, 30000);
		// Closes the opened screen so that the next menu item is tapped from Main.
		a.finish();
		host.runUntilTop(Main.class, 30000);
		return a.getIntent();
	}
}
