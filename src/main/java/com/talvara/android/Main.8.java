package com.talvara.android;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {
    private float _mLeftRating;
	private float _mRightRating;
	
	/**
	 * Shows the invitation at the given index. Errors are found in this order: no list, index past
	 * the end, null record, then a blank nickname. The first one found is logged.
	 */
	private void UpdateInvitationPage(int index) {
		String szErrorInData = null;
		JSONObject rec = null;
		String ManagerName = "";	
		if ((MyApplication.mArrInvitations == null) || (MyApplication.mArrInvitations.size() == 0))
			szErrorInData = "No invitations";
		else
		if (MyApplication.mArrInvitations.size() <= index)
			szErrorInData = "size<index";
		else {
			rec = MyApplication.mArrInvitations.get(index);
				if (rec == null)
					szErrorInData = "rec==null";
			else {
				ManagerName = Utils.TrimText(Utils.GetStringFromDict(rec,"UserNickName"));
				if (ManagerName.length() == 0)
					szErrorInData = "NickName==null";
			}
		}

		// Any data error hides the badge and both invitation pages and shows the no-invitations
		// view. The complete-profile or explore button is then chosen for that view.
		if (szErrorInData != null) {
			MyLog('e', "dbg: ### ERROR - "+szErrorInData+" ####");
			findViewById(R.id.badgeInvitations).setVisibility(View.GONE);
			findViewById(R.id.lblBadgeInvitations).setVisibility(View.GONE);	
			findViewById(R.id.relInvitationPage1).setVisibility(View.GONE);
			findViewById(R.id.relInvitationPage2).setVisibility(View.GONE);							
			findViewById(R.id.relNoInvitations).setVisibility(View.VISIBLE);	
			UpdateCompleteProfileButtonVisibility();
		}
		else {
			int nBadgeCount = MyApplication.mArrInvitations.size();
			if (nBadgeCount == 0) {
				findViewById(R.id.badgeInvitations).setVisibility(View.GONE);
				findViewById(R.id.lblBadgeInvitations).setVisibility(View.GONE);			
			}
			else {
				findViewById(R.id.badgeInvitations).setVisibility(View.VISIBLE);
				findViewById(R.id.lblBadgeInvitations).setVisibility(View.VISIBLE);
				// Counts above 30 keep the badge visible but leave its label blank.
				if (nBadgeCount > 30)
					((FontableTextView)findViewById(R.id.lblBadgeInvitations)).setText("");
				else
					((FontableTextView)findViewById(R.id.lblBadgeInvitations)).setText(""+nBadgeCount);						
			}
			
			// When validation fails, only the badge is updated. Both pages and the no-invitations
			// view keep whatever visibility they had before.
			if (Utils.ValidateInvitation(rec)) {
				findViewById(R.id.relInvitationPage1).setVisibility(View.VISIBLE);
				findViewById(R.id.relInvitationPage2).setVisibility(View.VISIBLE);
				findViewById(R.id.relNoInvitations).setVisibility(View.GONE);
				
				String GroupProfile = "";
				
				String ManagerProfile = CalcDisplayProfileForManagerOfGroup(rec,true,true);
				boolean bDifferentProfiles;
				// Any non-empty manager profile switches the page to the manager layout. In that
				// layout the nickname gets " is", the manager profile label shows, the subject
				// turns blue and medium weight, and the sender prefix is dropped.
				bDifferentProfiles = (ManagerProfile.length() > 0);
				if ((ManagerProfile.indexOf("Male") != -1) || (ManagerProfile.indexOf("Female") != -1)) {
				}
				boolean bAllowGender = false;
				String happierThen = CalcHappierThanString(rec,bAllowGender);
				String Subject = Utils.GetStringFromDict(rec,"TargetHapinessRateItemName");
				// The group profile is only computed when there is no manager profile. So
				// GroupProfile is always empty whenever bDifferentProfiles is true.
				if (!bDifferentProfiles)
					GroupProfile = Utils.CalcDisplayProfileForGroup(rec);
				
				String PostText = Utils.GetStringFromDict(rec,"PostText");
				
				String SpotsLeft;
				int SpotsLeftColor;
				SpotsLeftColor = Color.rgb(0x58,0x58,0x58);
				// A missing count reads as -1. With a maximum the text is like "3 (of 10) spots
				// left!", without one it is "3 spots left!". Exactly one available spot is shown
				// in red with singular wording.
				int AvailableMembersNumber = Utils.GetIntFromDictWithDef(rec,"AvailableMembersNumber",-1);
				int MaxMembersNumber = Utils.GetIntFromDictWithDef(rec,"MaxMembersNumber",-1);
				if (MaxMembersNumber != (-1)) {
					if (AvailableMembersNumber == 1) {
						SpotsLeft = String.format("1 (of %d) spot left!",MaxMembersNumber);
						SpotsLeftColor = Color.RED;
					}
					else
						SpotsLeft = String.format("%d (of %d) spots left!",AvailableMembersNumber,MaxMembersNumber);			
				}
				else
				{
					if (AvailableMembersNumber == 1) {
						SpotsLeft = "1 spot left!";
						SpotsLeftColor = Color.RED;
					}
					else	
						SpotsLeft = String.format("%d spots left!",AvailableMembersNumber);
				}
				
				// Index 0 fills the page-1 views and any other index fills the page-2 views. The
				// two branches mirror each other, so a change to one must also be made in the
				// other.
				if (index == 0) {
					if (bDifferentProfiles)
						((FontableTextView)findViewById(R.id.lblInvitationNickName1)).setText(ManagerName+" is");
					else
						((FontableTextView)findViewById(R.id.lblInvitationNickName1)).setText(ManagerName);			
					if (!bDifferentProfiles)
						findViewById(R.id.lblInvitationManagerProfile1).setVisibility(View.GONE);
					else {
						findViewById(R.id.lblInvitationManagerProfile1).setVisibility(View.VISIBLE);
						((FontableTextView)findViewById(R.id.lblInvitationManagerProfile1)).setText(ManagerProfile);
					}
					((FontableTextView)findViewById(R.id.lblInvitationHappierThanYouPrefix1)).setText(happierThen);
					FontableTextView ftv;
					ftv = (FontableTextView)findViewById(R.id.lblInvitationHappierThanYouSubject1);
					if (bDifferentProfiles) {
						ftv.setTextColor(Color.rgb(0x35,0xbd,0xda));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf"));
					}
					else
					{
						ftv.setTextColor(Color.rgb(0x58, 0x58, 0x58));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf"));
					}
					ftv.setText(Subject);
					// Dark grey is the default, so the "about" label stays dark when no group
					// profile is shown.
					int colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
					if (GroupProfile.length() == 0) {
						findViewById(R.id.lblWantsToTalkTo1).setVisibility(View.GONE);
						findViewById(R.id.lblGroupProfile1).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.lblWantsToTalkTo1).setVisibility(View.VISIBLE);
						findViewById(R.id.lblGroupProfile1).setVisibility(View.VISIBLE);

						String szWantsToTalkTo;
						// The first two times page 1 shows a group profile, the dark "talk to"
						// text is used. After that the lighter variant is used. colorOfAbout
						// carries this choice down to the "about" label below.
						if (MyApplication.mShowedGroupProfileCount < 2) {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_1);
							colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
						}
						else {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_2);
							colorOfAbout = Color.rgb(0xb5, 0xb5, 0xb5);
						}
						FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkTo1);
						ftv2.setTextColor(colorOfAbout);
						// The counter advances only when page 1 shows a group profile.
						if (index == 0)
							MyApplication.mShowedGroupProfileCount++;
						ftv2.setText(szWantsToTalkTo);


						ftv = (FontableTextView) findViewById(R.id.lblGroupProfile1);
						ftv.setText(GroupProfile);
					}
					ftv = (FontableTextView)findViewById(R.id.lblWantsToTalkAbout1);
					FontableTextView ftv2 = (FontableTextView)findViewById(R.id.lblWantsToTalkSubject1);
					if (bDifferentProfiles) {
						findViewById(R.id.viewSepAbove1).setVisibility(View.VISIBLE);
						findViewById(R.id.viewSepBelow1).setVisibility(View.GONE);
						ftv.setTextColor(Color.rgb(0xb5,0xb5,0xb5));
						ftv.setText(getString(R.string.no_invitations_text5));
						ftv2.setText("");
					}
					else {
						findViewById(R.id.viewSepAbove1).setVisibility(View.GONE);
						findViewById(R.id.viewSepBelow1).setVisibility(View.VISIBLE);
						String szWantsToTalkAbout;
						if (GroupProfile.length() == 0)
						{
							szWantsToTalkAbout = getString(R.string.no_invitations_text5);
							ftv2.setText("");
						}
						else
						{
							szWantsToTalkAbout = getString(R.string.wants_to_talk_to_3);
							ftv2.setText(Subject);
						}
						ftv.setTextColor(colorOfAbout);
						ftv.setText(szWantsToTalkAbout);
					}		
					// In the manager layout the nickname already heads the page, so no "Name: "
					// prefix is added. The body becomes "<name>:  [b]<post>[/b]", or "
					// [b]<post>[/b]" without the prefix.
					String senderName = ManagerName+": ";
					if (bDifferentProfiles)
						senderName = "";
					String theText = senderName+" [b]"+PostText+"[/b]";
					Utils.SetTextWithUbuntu((FontableTextView)findViewById(R.id.lblInvitationBody1), theText);
					FontableTextView fte = (FontableTextView)findViewById(R.id.lblInvitationSpotsLeft1);
					fte.setText(SpotsLeft);
					fte.setTextColor(SpotsLeftColor);
				}
				else {
					// content for the second invitation page
					if (bDifferentProfiles)
						((FontableTextView)findViewById(R.id.lblInvitationNickName2)).setText(ManagerName+" is");
					else
						((FontableTextView)findViewById(R.id.lblInvitationNickName2)).setText(ManagerName);			
					if (!bDifferentProfiles)
						findViewById(R.id.lblInvitationManagerProfile2).setVisibility(View.GONE);
					else {
						findViewById(R.id.lblInvitationManagerProfile2).setVisibility(View.VISIBLE);
						((FontableTextView)findViewById(R.id.lblInvitationManagerProfile2)).setText(ManagerProfile);
					}
					((FontableTextView)findViewById(R.id.lblInvitationHappierThanYouPrefix2)).setText(happierThen);
					FontableTextView ftv;
					ftv = (FontableTextView)findViewById(R.id.lblInvitationHappierThanYouSubject2);
					if (bDifferentProfiles) {
						ftv.setTextColor(Color.rgb(0x35,0xbd,0xda));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf"));
					}
					else
					{
						ftv.setTextColor(Color.rgb(0x58, 0x58, 0x58));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf"));
					}
					ftv.setText(Subject);
					int colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
					if (GroupProfile.length() == 0) {
						findViewById(R.id.lblWantsToTalkTo2).setVisibility(View.GONE);
						findViewById(R.id.lblGroupProfile2).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.lblWantsToTalkTo2).setVisibility(View.VISIBLE);
						findViewById(R.id.lblGroupProfile2).setVisibility(View.VISIBLE);

						String szWantsToTalkTo;
						if (MyApplication.mShowedGroupProfileCount < 2) {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_1);
							colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
						}
						else {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_2);
							colorOfAbout = Color.rgb(0xb5, 0xb5, 0xb5);
						}
						FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkTo2);
						ftv2.setTextColor(colorOfAbout);
						if (index == 0)
							MyApplication.mShowedGroupProfileCount++;
						ftv2.setText(szWantsToTalkTo);

						ftv = (FontableTextView) findViewById(R.id.lblGroupProfile2);
						ftv.setText(GroupProfile);
					}
					ftv = (FontableTextView)findViewById(R.id.lblWantsToTalkAbout2);
					FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkSubject2);

					if (bDifferentProfiles) {
						findViewById(R.id.viewSepAbove2).setVisibility(View.VISIBLE);
						findViewById(R.id.viewSepBelow2).setVisibility(View.GONE);
						ftv.setTextColor(Color.rgb(0xb5,0xb5,0xb5));
						ftv.setText(getString(R.string.no_invitations_text5));
						ftv2.setText("");
					}
					else {
						findViewById(R.id.viewSepAbove2).setVisibility(View.GONE);
						findViewById(R.id.viewSepBelow2).setVisibility(View.VISIBLE);
						String szWantsToTalkAbout;
						if (GroupProfile.length() == 0)
						{
							szWantsToTalkAbout = getString(R.string.no_invitations_text5);
							ftv2.setText("");
						}
						else
						{
							szWantsToTalkAbout = getString(R.string.wants_to_talk_to_3);
							ftv2.setText(Subject);
						}
						ftv.setTextColor(colorOfAbout);
						ftv.setText(szWantsToTalkAbout);
					}		
					String senderName = ManagerName+": ";
					if (bDifferentProfiles)
						senderName = "";
					String theText = senderName+" [b]"+PostText+"[/b]";
					Utils.SetTextWithUbuntu((FontableTextView)findViewById(R.id.lblInvitationBody2), theText);
					FontableTextView fte = (FontableTextView)findViewById(R.id.lblInvitationSpotsLeft2);
					fte.setText(SpotsLeft);
					fte.setTextColor(SpotsLeftColor);
				}
				
				// After page 1 is drawn, the second and the last record are checked. A record with
				// at most one key counts as not yet loaded and gets a details query. With two
				// records only the second is checked, because the last one is the same record.
				if (index == 0) {

					// query the details of the 2nd and last records in the invitations array
					// if they are not filled in yet
					boolean bSentQueries = false;
					int tot = MyApplication.mArrInvitations.size();
					if (tot > 1) {
						JSONObject recSecond = MyApplication.mArrInvitations.get(1);
						if (recSecond.length() <= 1) {
							bSentQueries = true;
							QuerySecondInvitationDetails(recSecond);
						}
					}
					if (tot > 2) {
						JSONObject recLast = MyApplication.mArrInvitations.get(tot - 1);
						if (recLast.length() <= 1) {
							bSentQueries = true;
							QueryLastInvitationDetails(recLast);
						}
					}
					// Accept and reject are unblocked here only when no query went out. If any
					// query was sent they stay as they are.
					if (!bSentQueries)
						BlockAcceptAndReject(false);
				}
			}
		}
	}

    /**
     * Users whose Country attribute is "UNITED STATES" (any case) need exactly 12 attributes to
     * count as full. Everyone else needs at least 10. If the Country entry cannot be read as a
     * JSON object, the rule of at least 10 is used.
     */
    private boolean IsMyProfileFull() {
        boolean res = false;
        if (MyApplication.mUserDict != null) {
            JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
            if (UserAttributes != null) {
                // The Country entry is looked up by the position GetAttrIndex gives, not by name.
                // The order of UserAttributes must match that index.
                int index = MyApplication.GetAttrIndex("Country");
                try {
                    if (Utils.GetStringFromDict(UserAttributes.getJSONObject(index), "AttributeValue").equalsIgnoreCase("UNITED STATES")) {
                        if (UserAttributes.length() == 12) {
                            res = true;
                        } else
                            res = false;
                    } else {
                        if (UserAttributes.length() >= 10)
                            res = true;
                        else
                            res = false;
                    }
                } catch (JSONException e) {
                    res = (UserAttributes.length() >= 10);
                }
            }
        }
        return res;
    }

    /**
     * Returns the login only when both login and password are non-empty. Otherwise it returns
     * null.
     */
    private String IsUserSignedUp() {
        String mSignUpEmail = null;
        if (MyApplication.mUserDict != null) {
            String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
            String UserPassword = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
            if ((UserLogin != null) && (UserLogin.length() > 0) && (UserPassword != null) && (UserPassword.length() > 0))
                mSignUpEmail = UserLogin;
        }
        return mSignUpEmail;
    }

    /**
     * A full profile points the user to explore. Otherwise the user is sent to edit the profile,
     * with the matching no-invitations text.
     */
    private void UpdateCompleteProfileButtonVisibility() {
        if (IsMyProfileFull()) {
            ((FontableTextView)findViewById(R.id.lblNoInvitationsText2)).setText(getString(R.string.no_invitations_text2_profile_full));
            findViewById(R.id.relGotoEditProfile).setVisibility(View.GONE);
            findViewById(R.id.relGotoExplore).setVisibility(View.VISIBLE);
        }
        else {
            ((FontableTextView)findViewById(R.id.lblNoInvitationsText2)).setText(getString(R.string.no_invitations_text2));
            findViewById(R.id.relGotoEditProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.relGotoExplore).setVisibility(View.GONE);
        }
    }

    /**
     * The criteria keys and values are parallel lists read by the same index. The count comes from
     * the values list, so the keys list must be at least as long. Names are joined with ", ", and
     * an empty list gives "".
     */
    private String GetLeftGroupDisplayName() {
        String res = "";
        int tot = MyApplication.mCompareLeft_ProfileCriteriaVals.size();
        for (int i = 0; i < tot; i++) {
            String szKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i);
            String szVal = MyApplication.mCompareLeft_ProfileCriteriaVals.get(i);
            if (res.length() > 0)
                res += ", ";
            res += Utils.GetShortNameExceptForCountryAndAgeFor(szVal, szKey);
        }
        return  res;
    }

    private String GetRightGroupDisplayName() {
        String res = "";
        int tot = MyApplication.mExplore_ProfileCriteriaVals.size();
        for (int i = 0; i < tot; i++) {
            String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
            String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
            if (res.length() > 0)
                res += ", ";
            res += Utils.GetShortNameExceptForCountryAndAgeFor(szVal, szKey);
        }
        // A lone "Crowd" group, in any case, is shown as "the crowd".
        if (res.equalsIgnoreCase("Crowd"))
            res = "the "+res.toLowerCase();
        return  res;
    }

    private String GetGroupTextForIndex(int index, boolean forRight) {
        String key, val;
        if (forRight) {
            key = MyApplication.mExplore_ProfileCriteriaKeys.get(index);
            val = MyApplication.mExplore_ProfileCriteriaVals.get(index);
        }
        else {
            key = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(index);
            val = MyApplication.mCompareLeft_ProfileCriteriaVals.get(index);
        }
        // Marital Status values are shown exactly as stored. All other values are shortened.
        if (!key.equalsIgnoreCase("Marital Status"))
            val = Utils.GetShortNameExceptForCountryAndAgeFor(val, key);
        return val;
    }
	
	private void UpdateComparePage(boolean bResetPosition, boolean doRandoms) {
		UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, _mLeftRating,true);		
		UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, _mRightRating,false);

		int tot = MyApplication.mCompareLeft_ProfileCriteriaVals.size();
		String szLeftGroup0 = "";
		if (tot > 0)
			szLeftGroup0 = GetGroupTextForIndex(0, false);		
        // -99 in either rating skips the random sections. They are refreshed only when both
        // ratings are set and doRandoms is true.
        if ((_mLeftRating != -99) && (_mRightRating != -99)) {
            if (doRandoms) {
                UpdateSeeHowYourAgeStuff();
                // The flag tells whether the first left criterion is "Me", in any case.
                UpdateCompareYourselfStuff(szLeftGroup0.equalsIgnoreCase("Me"));
            }
        }
	}
	
	/**
	 * "Me" always gets the user icon. Otherwise the delta-based icons are tried first, then each
	 * criterion in this fixed order. The first non-zero result wins, and 0 means no icon was
	 * found.
	 */
	private int GetImageForGroupA() {
		int res = 0;
		if (GroupAIsMe()) {
			res = R.drawable.user_icon_01;
		}
		else {
			// The order matters: when a group has several criteria, the earlier key in this list
			// decides the icon.
			res = GetSingleDeltaBetweenGroups(true);
			if (res == 0)
				res = GetTwoDeltasBetweenGroups(true);
			if (res == 0)
				res = TestImageForGroupA("gender");
			if (res == 0)
				res = TestImageForGroupA("age");
			if (res == 0)
				res = TestImageForGroupA("marital status");
			if (res == 0)
				res = TestImageForGroupA("children");
			if (res == 0)
				res = TestImageForGroupA("profession");
			if (res == 0)
				res = TestImageForGroupA("weight");
			if (res == 0)
				res = TestImageForGroupA("sport");
			if (res == 0)
				res = TestImageForGroupA("sex");
			if (res == 0)
				res = TestImageForGroupA("net income");
			if (res == 0)
				res = TestImageForGroupA("country");
			if (res == 0)
				res = TestImageForGroupA("Political Party");
			if (res == 0)
				res = TestImageForGroupA("state");
		}
		return res;
	}

	private int GetImageForGroupB() {
		int res = 0;
		// The world group always gets the crowd icon. Otherwise the same lookup order as group A
		// is used, but against the explore criteria.
		if (GroupBIsWorld()) {
			res = R.drawable.crowd_rating_icon;
		}
		else {
			res = GetSingleDeltaBetweenGroups(false);
			if (res == 0)
				res = GetTwoDeltasBetweenGroups(false);
			if (res == 0)
				res = TestImageForGroupB("gender");
			if (res == 0)
				res = TestImageForGroupB("age");
			if (res == 0)
				res = TestImageForGroupB("marital status");
			if (res == 0)
				res = TestImageForGroupB("children");
			if (res == 0)
				res = TestImageForGroupB("profession");
			if (res == 0)
				res = TestImageForGroupB("weight");
			if (res == 0)
				res = TestImageForGroupB("sport");
			if (res == 0)
				res = TestImageForGroupB("sex");
			if (res == 0)
				res = TestImageForGroupB("net income");
			if (res == 0)
				res = TestImageForGroupB("country");
			if (res == 0)
				res = TestImageForGroupB("Political Party");
			if (res == 0)
				res = TestImageForGroupB("state");
		}
		return res;
	}

	
	/**
	 * Keys are matched ignoring case, and only the first match is used. Returns 0 when the key is
	 * absent.
	 */
	private int TestImageForGroupA(String in_key) {
		int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
		for (int k=0;k<tot;k++) {
			String key = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(k);
			if (key.equalsIgnoreCase(in_key)) {
				String val = MyApplication.mCompareLeft_ProfileCriteriaVals.get(k);
				return Utils.GetIconForKeyAndVal(key, val);
			}
		}
		return 0;
	}

	/**
	 * Same as group A, but reads the explore criteria lists.
	 */
	private int TestImageForGroupB(String in_key) {
		int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int k=0;k<tot;k++) {
			String key = MyApplication.mExplore_ProfileCriteriaKeys.get(k);
			if (key.equalsIgnoreCase(in_key)) {
				String val = MyApplication.mExplore_ProfileCriteriaVals.get(k);
				return Utils.GetIconForKeyAndVal(key, val);
			}
		}
		return 0;
	}

}
