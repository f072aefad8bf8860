/*
 * Checks that the share popup stays away for seven tab taps on Main and appears on the eighth. It
 * then steps through the popup's frames: logging in, showing the user's score against friends,
 * inviting more friends and offering a talk. The percent and world score shown are checked against
 * the preferences the popup itself wrote, not against fixed numbers.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Facebook compare-and-share popup, through the Facebook SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FacebookShareTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void afterEightActionsLoginCompareAndShare() throws Exception {
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		Main m = host.runUntilTop(Main.class, 30000);
		host.run(1000);
		// Seven taps alternate chats and explore, starting with chats; after each one Main must
		// still be on top, so no popup has opened yet.
		for (int i = 0; i < 7; i++) {
			m.findViewById(i % 2 == 0 ? R.id.relChats : R.id.relExplore).performClick();
			host.run(300);
			assertTrue(host.top() instanceof Main);
		}
		// The eighth tap is the one expected to open the share popup.
		m.findViewById(R.id.relChats).performClick();
		PopupFacebookShare p = host.runUntilTop(PopupFacebookShare.class, 30000);
		assertEquals(View.VISIBLE, p.findViewById(R.id.relFrame1).getVisibility());
		p.findViewById(R.id.btnFacebook1).performClick();
		host.runUntil(() -> p.findViewById(R.id.relFrame2).getVisibility() == View.VISIBLE, 30000);
		// The ten ratings 7, 6, 5, 8, 7, 6, 5, 4, 6 and 7 sum to 61, and 61 / 10 gives 6.1.
		assertEquals("6.1", text(p, R.id.lblMyScore)); // the user's average of the ten ratings
		// The percent preference key is built with GetPrefKey, so the label is compared with
		// whatever value the popup stored.
		int percent = Prefs.getIntPref(p, Prefs.GetPrefKey(p, "kPref_Facebook_Percent"), 0);
		assertEquals(percent + "% of them are happier than you", text(p, R.id.lblAboveLine));
		assertEquals("     Invite more friends", text(p, R.id.btnFacebook));
		p.findViewById(R.id.btnFacebook).performClick();
		host.runUntil(() -> p.findViewById(R.id.btnNoThanksOrange).getVisibility() == View.VISIBLE, 30000);
		// Sharing sets this boolean preference, read here by its raw name without GetPrefKey.
		assertTrue(Prefs.getBooleanPref(p, "kPref_User_Shared_On_FacebookA", false));
		float happiness = Prefs.getFloatPref(p, Prefs.GetPrefKey(p, "kPref_Facebook_Happiness"), 0);
		// One decimal in the default locale, the same format the label must use.
		assertEquals(String.format("%.01f", happiness), text(p, R.id.lblWorldScore2));
		assertEquals("Talk with them", text(p, R.id.btnNoThanksOrange));
		p.findViewById(R.id.btnNoThanksOrange).performClick();
		host.runUntilTop(Main.class, 30000);
	}

	private static String text(PopupFacebookShare p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}
}
