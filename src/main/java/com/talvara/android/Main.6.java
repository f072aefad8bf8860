package com.talvara.android;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {

    private FontableButton _btnProfileCriteria1;
    private FontableButton _btnProfileCriteria2;
    private FontableButton _btnProfileCriteria3;
    private FontableButton _btnAddProfileCriteria0;

    private ListView _lstChats;
    private JSONObject mChatsListTeaser = null;
    private ChatsListAdapter mChatsListAdapter = null;

    private float _mLeftRating;
    private float _mRightRating;

    private ArrayList<JSONObject> mRandomRatedOptionsList = new ArrayList<>();
    private ArrayList<JSONObject> mRandomUnratedOptionsList = new ArrayList<>();

    /////////////////////////////////////////////////////////////
    private String GetAttributesForTeaserAtCategoryIndex(int index) {
        // Builds "KeyA = valA || KeyB = valB" from the saved profile values listed for each
        // category. Unset values are skipped, and an index outside 0..9 returns "".
        String result = "";
        switch (index) {
            case 0:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 4);
                if (CalcRandom("Relationship", 4)) { // 25%
                    result += CompileProfileLine(result, 7);
                }
                break;
            case 1:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 6);
                if (CalcRandom("Career", 2)) { //50%
                    result += CompileProfileLine(result, 2);
                } else {
                    result += CompileProfileLine(result, 3);
                }
                break;
            case 2:
                result = CompileProfileLine(result, 6);
                result += CompileProfileLine(result, 1);
                if (CalcRandom("Money", 2)) { //50%
                    result += CompileProfileLine(result, 2);
                } else {
                    result += CompileProfileLine(result, 3);
                }
                break;
            case 3:
                result = CompileProfileLine(result, 4);
                result += CompileProfileLine(result, 5);
                break;
            case 4:
                result = CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 9);
                if (CalcRandom("Health", 4)) { //25%
                    result += CompileProfileLine(result, 8);
                }
                break;
            case 5:
                result = CompileProfileLine(result, 1);
                if (CalcRandom("Personality", 4)) { // 25%
                    result += CompileProfileLine(result, 0);
                }
                break;
            case 6:
                result = CompileProfileLine(result, 2);
                break;
            case 7:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 4);
                break;
            case 8:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 4);
                break;
            case 9:
                result = CompileProfileLine(result, 1);
                if (CalcRandom("Education", 4)) { // 25%
                    result += CompileProfileLine(result, 3);
                }
                break;
        }

        return result;
    }
    /////////////////////////////////////////////////////////////
    private boolean CalcRandom(String forItem, int nRandom) {
        // True only when the draw is 0, so nRandom 4 gives the 25% noted at the call sites.
        int sel = Utils.arc4random_uniform(nRandom);
        return (sel == 0);
    }
    /////////////////////////////////////////////////////////////
    private String CompileProfileLine(String src, int index) {
        // Returns "" when the profile value is unset (-1), or when any lookup throws. No partial
        // text is kept, because the separator is appended only after all lookups succeed.
        String trg = "";
        String prefKey = String.format("profileVal%d", index);
        int val = Prefs.getIntPref(this, prefKey, -1);
        if (val != -1) {
            JSONObject object = MyApplication.mArrAttributes.get(index);
            try {
                JSONArray arr = object.getJSONArray("Values");
                JSONObject value = arr.getJSONObject(val);
                String szVal = value.getString("FilterValue");
                // org.json getString throws on a missing key, so the Value fallback only applies
                // when FilterValue is present but empty. A missing FilterValue drops the whole
                // line.
                if ((szVal == null) || (szVal.length() == 0)) {
                    szVal = value.getString("Value");
                }

                String szKey = value.getString("AttributeKey");

                // src is the text built so far. The separator is added only when something
                // precedes, so skipped unset values leave no stray " || ".
                if (src.length() > 0) {
                    trg += " || ";
                }

                trg += String.format("%s = %s", szKey, szVal);
            }
            catch (JSONException ex) {

            }

        }
        return trg;
    }
    /////////////////////////////////////////////////////////////
    private void ResetRandomOptionsList() throws JSONException {
        int tot = MyApplication.mUserMolecule.size();
        for (int i = 0; i < tot; i++) {
            JSONObject category = MyApplication.mUserMolecule.get(i);

            String Name = Utils.GetStringFromDict(category, "Name");
            String Type = Utils.GetStringFromDict(category, "Type");
            int Code = Utils.GetIntFromDictWithDef(category, "Code", -1);
            // Key shape is rated_<Type>_<Name>_<Code> plus the per-user suffix. A missing Code
            // appears as -1. The format must match the keys whose flags are set when a teaser is
            // shown.
            String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
            Prefs.setBooleanPref(this, prefKey, false);

            prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
            Prefs.setBooleanPref(this, prefKey, false);
            JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");

            if (SubCategories != null) {
                int subCategoryCount = SubCategories.length();
                for (int j = 0; j < subCategoryCount; j++) {
                    // A JSONException here stops the reset partway, leaving earlier flags already
                    // cleared.
                    JSONObject SubCategory = SubCategories.getJSONObject(j);

                    Name = Utils.GetStringFromDict(SubCategory, "Name");
                    Type = Utils.GetStringFromDict(SubCategory, "Type");
                    Code = Utils.GetIntFromDictWithDef(SubCategory, "Code", -1);
                    prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
                    Prefs.setBooleanPref(this, prefKey, false);

                    prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
                    Prefs.setBooleanPref(this, prefKey, false);
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////
    private void HandleChatsListTeaser(String calledFrom, boolean bIsRetry) {
        // Check how many teasers we showed
        int counter = Prefs.getIntPref(this, "kPref_TeasersCounter", 0) + 1;
        Prefs.setIntPref(this, "kPref_TeasersCounter", counter);
        int counterDiv = counter % 3;
        if (0 != counterDiv) {
            if (mChatsListTeaser != null) {
                mChatsListTeaser = null;
                MergeChatsArrayWithTeasers();
                UpdateChatPage(true);
            }
        }
        else {
            // If has unread messages then don't show a teaser
            if (CoundUnreadChatMessages() > 0) {
                if (mChatsListTeaser != null) {
                    mChatsListTeaser = null;
                    MergeChatsArrayWithTeasers();
                    UpdateChatPage(true);
                }
                return;
            }

            // Starts as an empty object, not null. If no option is picked or JSON parsing fails,
            // its length stays 0 and it is turned into null below.
            mChatsListTeaser = new JSONObject();
            try {
                boolean bFoundTeaser = false;

                // First - refill mRandomUnratedOptionsList with options
                FillRandomOptionsList(calledFrom);

                // Select between rate category and start group type of action
                boolean bLastTeaserWasStartConversation = Prefs.getBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                int sel;
                if (bLastTeaserWasStartConversation) {
                    if (mRandomUnratedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomUnratedOptionsList.size());
                        // Round-trips through a string so the puts below change a new object
                        // rather than the entry held in the options list.
                        mChatsListTeaser = new JSONObject(mRandomUnratedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        String Text1 = String.format("Rate your %s and\nsee how it affects your life", Name);

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("PostType", "TeaserRateCategory");

                        // Sets the flag stored under this option's PrefKey to true.
                        // ResetRandomOptionsList sets the rated_/unrated_ flags back to false.
                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;
                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", false);
                    }
                    else if (mRandomRatedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomRatedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomRatedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        int Rate = Utils.GetIntFromDictWithDef(mChatsListTeaser, "Rate", -1);
                        String Desc = Utils.GetHappyDescriptor(Rate);

                        String Text1 = String.format("You've rated your %s as %s", Name, Desc);
                        String Text2 = "Talk with others and learn from their life experience how to handle it";
                        // A missing Rate reads as -1 and gets the "talk with others" text. Only
                        // ratings above 6 get the inspire text.
                        if (Rate > 6) {
                            Text2 = "Inspire others, tell them how you do it";
                        }

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("Text2", Text2);
                        mChatsListTeaser.put("PostType", "TeaserStartGroup");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;

                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                    }
                }
                else {
                    if (mRandomRatedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomRatedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomRatedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        int Rate = Utils.GetIntFromDictWithDef(mChatsListTeaser, "Rate", -1);
                        String Desc = Utils.GetHappyDescriptor(Rate);

                        String Text1 = String.format("You've rated your %s as %s", Name, Desc);
                        String Text2 = "Talk with others and learn from their life experience how to handle it";
                        if (Rate > 6) {
                            Text2 = "Inspire others, tell them how you do it";
                        }

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("Text2", Text2);
                        mChatsListTeaser.put("PostType", "TeaserStartGroup");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;

                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                    }
                    else if (mRandomUnratedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomUnratedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomUnratedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        String Text1 = String.format("Rate your %s and\nsee how it affects your life", Name);

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("PostType", "TeaserRateCategory");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;
                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", false);
                    }
                }

                // If no teaser was found (e.g. all options were already shown),
                // reset the shown flags and call HandleChatsListTeaser again once
                if (!bFoundTeaser  && !bIsRetry) {
                    ResetRandomOptionsList();
                    HandleChatsListTeaser("Recursing", true);
                    return;
                }
            }
            catch (JSONException ex) {
            }

            if (mChatsListTeaser.length() == 0) {
                mChatsListTeaser = null;
            }

            MergeChatsArrayWithTeasers();
            UpdateChatPage(true);
        }
    }
    ///////////////////////////////////////////////////////////////
    private void MergeChatsArrayWithTeasers() {
        // Keeps at most one teaser in the chat list, at index 1, or at index 0 when it would be
        // the only item. Only the slot a teaser is inserted at is checked for an old one. A null
        // mChatsListTeaser only removes.
        int origTot = MyApplication.mArrChats.size();
        int removeFromIndex = -1;
        int addAtIndex = -1;
        if (origTot == 0) {
            if (mChatsListTeaser != null) {
                addAtIndex = 0;
            }
        }
        else if (origTot == 1) {
            // Check if on the only item in array - need to remove it .. or after the only item
            String PostType = Utils.GetStringFromDict(MyApplication.mArrChats.get(0), "PostType");
            if (PostType.startsWith("Teaser")) {
                removeFromIndex = 0;
                if (mChatsListTeaser != null) {
                    addAtIndex = 0;
                }
            }
            else {
                // leave as is and add if needed
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
        }
        else {
            // Check if there's a teaser at position 1 - remove it or add after post 1
            String PostType = Utils.GetStringFromDict(MyApplication.mArrChats.get(1), "PostType");
            if (PostType.startsWith("Teaser")) {
                removeFromIndex = 1;
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
            else {
                // leave as is and add if needed
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
        }

        if (removeFromIndex != -1) {
            // Removing before inserting keeps index 1 valid: [A, T_old, B] becomes [A, B], then
            // [A, T_new, B]. With a single non-teaser item, index 1 is the end of the list, so the
            // teaser is appended.
            MyApplication.mArrChats.remove(removeFromIndex);
        }

        if ((addAtIndex != -1) && (mChatsListTeaser != null)) {
            MyApplication.mArrChats.add(addAtIndex, mChatsListTeaser);
        }

        // The list, including any teaser object, is written to storage on every call, even when
        // nothing changed.
        Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
    }
    ///////////////////////////////////////////////////////////////
    private int CoundUnreadChatMessages() {
        // Sums the unread count over every item, teasers included. A null list counts as 0.
        int res = 0;
        if (MyApplication.mArrChats != null) {
            int tot = MyApplication.mArrChats.size();
            for (int i = 0; i < tot; i++) {
                int Messages_UnreadMessagesNumber = Utils.GetIntFromDict(MyApplication.mArrChats.get(i), "Messages_UnreadMessagesNumber");
                res += Messages_UnreadMessagesNumber;
            }
            return res;
        }
        return res;
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateChatPage(boolean bShowNoChatsView) {
        // The same count drives both badges, the one on the page and the one in the menu.
        int unreadCount = CoundUnreadChatMessages();
        if (unreadCount > 0) {
            findViewById(R.id.badgeChats).setVisibility(View.VISIBLE);
            findViewById(R.id.lblBadgeChats).setVisibility(View.VISIBLE);
            ((FontableTextView)findViewById(R.id.lblBadgeChats)).setText(String.valueOf(unreadCount));

            findViewById(R.id.badgeChatsInMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.lblBadgeChatsInMenu).setVisibility(View.VISIBLE);
            ((FontableTextView)findViewById(R.id.lblBadgeChatsInMenu)).setText(String.valueOf(unreadCount));
        }
        else {
            findViewById(R.id.badgeChats).setVisibility(View.GONE);
            findViewById(R.id.lblBadgeChats).setVisibility(View.GONE);

            findViewById(R.id.badgeChatsInMenu).setVisibility(View.GONE);
            findViewById(R.id.lblBadgeChatsInMenu).setVisibility(View.GONE);
        }

        if ((MyApplication.mArrChats == null) || (MyApplication.mArrChats.size() <= 0)) {
            // Update List Items Array
            UpdateChatsList();

            // Show "Message" or "You have no chats yet"
            findViewById(R.id.lstChats).setVisibility(View.GONE);
            // With no chats, bShowNoChatsView chooses between the relNoChats panel and the plain
            // lblNoChats label.
            if (bShowNoChatsView) {
                findViewById(R.id.lblNoChats).setVisibility(View.GONE);
                findViewById(R.id.relNoChats).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.relNoChats).setVisibility(View.GONE);
                findViewById(R.id.lblNoChats).setVisibility(View.VISIBLE);
            }
        }
        else {
            findViewById(R.id.relNoChats).setVisibility(View.GONE);
            findViewById(R.id.lblNoChats).setVisibility(View.GONE);

            findViewById(R.id.lstChats).setVisibility(View.VISIBLE);

            // Update List Items Array
            UpdateChatsList();
        }
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateChatsList() {
        // Does nothing until _lstChats is set. Creation and refresh both run inside the posted
        // Runnable, so they happen in order on the UI thread.
        if (_lstChats != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mChatsListAdapter == null) {
                        mChatsListAdapter = new ChatsListAdapter(Main.this, false);
                        _lstChats.setAdapter(Main.this.mChatsListAdapter);
                    } else {
                        mChatsListAdapter.UpdateData();
                        mChatsListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    ///////////////////////////////////////////////////////////////
    private int GetTextWidth(TextView tv, String txt) {
        // getTextBounds measures the tight bounds of the drawn glyphs with the view's current
        // Paint. This can differ from the advance width returned by measureText.
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds(txt, 0, txt.length(), bounds);

        return bounds.width();
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateExploreProfileCriteria() {
        int CriteriaCount = 0;
        // Shows up to three criteria buttons. Keys must hold at least as many entries as values,
        // since each shown value reads the key at the same index.
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 0) {
            String firstKey = MyApplication.mExplore_ProfileCriteriaKeys.get(0);
            String firstVal = MyApplication.mExplore_ProfileCriteriaVals.get(0);
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(0), MyApplication.mExplore_ProfileCriteriaKeys.get(0));
            _btnProfileCriteria1.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria1).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria1).setVisibility(View.GONE);
        }
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 1) {
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(1), MyApplication.mExplore_ProfileCriteriaKeys.get(1));
            _btnProfileCriteria2.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria2).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria2).setVisibility(View.GONE);
        }
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 2) {
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(2), MyApplication.mExplore_ProfileCriteriaKeys.get(2));
            _btnProfileCriteria3.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria3).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria3).setVisibility(View.GONE);
        }

        // The add button appears only when no criteria are set, and the row of criteria buttons
        // only when at least one is.
        if (CriteriaCount > 0) {
            _btnAddProfileCriteria0.setVisibility(View.GONE);
            findViewById(R.id.relProfileButtons).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileButtons).setVisibility(View.GONE);
            _btnAddProfileCriteria0.setVisibility(View.VISIBLE);
        }

        boolean bCenteredPromptMode = false;

        UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, _mLeftRating, true);
        UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, _mRightRating, false);

        // Without a component dict the titles are ME/CROWD, or ME/THEM once criteria are set. With
        // one they are MINE/CROWD, or MINE/THEIRS.
        if (MyApplication.mExplore_ComponentDict == null) {
            if (MyApplication.mExplore_ProfileCriteriaKeys.size() == 0) {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("ME");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("CROWD");
            }
            else {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("ME");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("THEM");
            }
        }
        else {
            if (MyApplication.mExplore_ProfileCriteriaKeys.size() == 0) {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("MINE");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("CROWD");
            }
            else {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("MINE");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("THEIRS");
            }

            // A negative left rating means not yet rated. The prompt mode is reachable only when a
            // component dict exists.
            if (_mLeftRating < 0) { // this will help set title to be centered
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("Tap here\nto rate");
                bCenteredPromptMode = true;
            }
        }

        RelativeLayout.LayoutParams lp;
        // The two-line prompt gets an 80x80 box with no top margin. Normal titles get 80x32 with a
        // 7 top margin, all passed through Splash.CalcDPIToReal.
        if (bCenteredPromptMode) {
            lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 80), Splash.CalcDPIToReal(this, 80));
            lp.setMargins(Splash.CalcDPIToReal(this, 17), 0, 0, 0);
        }
        else {
            lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 80), Splash.CalcDPIToReal(this, 32));
            lp.setMargins(Splash.CalcDPIToReal(this, 17), Splash.CalcDPIToReal(this, 7), 0, 0);
        }
        // New LayoutParams replace the ones from the layout, including their rules, so left
        // alignment must be added again here.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        findViewById(R.id.lblLeftTitle).setLayoutParams(lp);
    }
}
