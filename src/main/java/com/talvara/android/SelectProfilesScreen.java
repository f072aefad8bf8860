/*
 * Shows a list from which the user picks up to three profile characteristics, such as an attribute
 * key with a chosen value, as filters for the screen named by the "calledFrom" extra: "Explore",
 * "NewPostScreen" or "Compare-Dream". The chosen pairs live in two parallel lists.
 * InitWithProfiles turns them and the attribute tables in MyApplication into JSON row records in
 * _mArrDispLines, and the inner adapter inflates one layout per row type. Tapping a characteristic
 * opens ProfileList; onActivityResult records the value, and the next onResume rebuilds the rows.
 * btnDonePressed sorts the pairs and copies them into the MyApplication lists of the calling
 * screen, saves them and finishes with RESULT_OK.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each branch of behaviour keys off _mSelectProfilesCalledFrom, compared case-insensitively, so a
 * caller tag that matches none of the three known names gets the non-Explore row layout and a Done
 * that only sets the result.
 */
public class SelectProfilesScreen extends MyActivity {

    /**
     * Both locks are created and taken in onCreate and given back in onDestroy; onPause and
     * onResume toggle them in between through TurnScreenLocksOnOff.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private PowerManager.WakeLock mWakeLock = null;
    private ListView _lstProfiles;
    /**
     * Set in onActivityResult, which Android runs before onResume, so onResume can tell that a
     * selection was just made. Only onCreate resets it to false.
     */
    private boolean mReturningFromProfileItem = false;

    /**
     * One JSONObject per visible row, in display order. Each has a "type" from the LINE_TYPE_*
     * constants, and characteristic rows also carry "name", "key", "value", "image" and "index".
     * The click handler and the adapter both index this list directly by ListView position, so the
     * two must stay in step.
     */
    private ArrayList<JSONObject> _mArrDispLines = new ArrayList<JSONObject>();

    public static final int LINE_TYPE_TITLE_1 = 0;
    public static final int LINE_TYPE_DEFINED_CATS = 1;
    public static final int LINE_TYPE_TITLE_2 = 2;
    public static final int LINE_TYPE_UNDEFINED_CATS = 3;
    public static final int LINE_TYPE_ME = 4;
    public static final int LINE_TYPE_WORLD = 5;
    public static final int LINE_TYPE_MY_COMPANIONS = 7;
    public static final int LINE_TYPE_DONE = 8;
    public static final int LINE_TYPE_OR = 9;
    public static final int LINE_TYPE_JOIN = 10;
    /**
     * Read from the "calledFrom" intent extra in onCreate and saved across recreation in
     * onSaveInstanceState.
     */
    private String _mSelectProfilesCalledFrom;
    /**
     * Marker pair that means "compare with my own ratings" rather than a real characteristic;
     * onCreate drops it when it is the first saved entry.
     */
    public static final String COMPARE_MY_RATINGS_KEY = "Me";
    public static final String COMPARE_MY_RATINGS_VAL = "Me";
    public static final String COMPARE_MY_RATINGS_LINE = "Compare to me";
    public static final String COMPARE_MY_RATINGS_PARAM = "Me = Me";
    private static final int APP_REQUEST_DO_NOTHING = 0;
    private static final int APP_REQUEST_PROFILE_LIST = 1;
    private static final int APP_REQUEST_SELECT_COMPANIONS = 2;
    /**
     * Marker pair for comparing against everyone's ratings, handled the same way as the "Me"
     * marker.
     */
    public static final String COMPARE_WORLD_RATINGS_KEY = "Crowd";
    public static final String COMPARE_WORLD_RATINGS_VAL = "Crowd";
    public static final String COMPARE_WORLD_RATINGS_LINE = "Compare to crowd";
    public static final String COMPARE_WORLD_RATINGS_PARAM = "Crowd = Crowd";
    /**
     * Marker pair that HandleSelectedCompanions writes as the only new-post criterion after a
     * companion group is chosen.
     */
    public static final String NEW_POST_COMPANIONS_KEY = "Companions";
    public static final String NEW_POST_COMPANIONS_VAL = "Companions";
    public static final String NEW_POST_COMPANIONS_LINE = "My Companions";
    public static final String NEW_POST_COMPANIONS_PARAM = "Companions = Companions";
    /**
     * Parallel lists: the key at position i pairs with the value at the same position in
     * mTmpProfileCriteriaVals. Every add and remove in this class touches both at the same index
     * to keep them aligned.
     */
    private ArrayList<String> mTmpProfileCriteriaKeys = new ArrayList<String>();
    private ArrayList<String> mTmpProfileCriteriaVals = new ArrayList<String>();

    /**
     * Hides Done outside Explore while nothing is selected and shows it otherwise, so Explore can
     * always finish with no filters. For example, NewPostScreen with zero pairs gets an invisible
     * Done, and with one pair a visible one. It then refreshes the list.
     */
    private void UpdateList() {
        if (!_mSelectProfilesCalledFrom.equalsIgnoreCase("Explore") && mTmpProfileCriteriaKeys.size() == 0)    // outside Explore, Done stays hidden until at least one selection is made
            findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.btnDone).setVisibility(View.VISIBLE);

        if (_lstProfiles != null) {
            // runOnUiThread runs the block at once when already on the UI thread, which is the
            // case for the lifecycle and click paths here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first call installs the adapter; later calls only notify, since the
                    // adapter reads _mArrDispLines live and needs no copy.
                    SelectProfilesScreenAdapter adapter = (SelectProfilesScreenAdapter) _lstProfiles.getAdapter();
                    if (adapter == null)
                        _lstProfiles.setAdapter(new SelectProfilesScreenAdapter(SelectProfilesScreen.this));
                    else {
                        adapter.UpdateData();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds every row from scratch: a title, then characteristic rows, then, outside Explore, a
     * second title with attributes the user has not defined, and, in Explore, trailing Done, "or"
     * and join rows. Callers must run this before UpdateList for changes to show.
     */
    private void InitWithProfiles() throws JSONException {
        // State and Political Party rows appear only when "Country" is a selected key and "UNITED
        // STATES" is one of the selected values.
        boolean bSelectedUSA = mTmpProfileCriteriaKeys.contains("Country") && mTmpProfileCriteriaVals.contains("UNITED STATES");
        _mArrDispLines.clear();
        // Row 0 is always this title; Compare-Dream swaps in a different string resource.
        String DefineUpTo3 = getString(R.string.define_up_to_x_characteristics);
        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Compare-Dream"))
            DefineUpTo3 = getString(R.string.define_your_dream);
        JSONObject rec = new JSONObject();
        rec.put("name", DefineUpTo3);
        rec.put("type", LINE_TYPE_TITLE_1);
        _mArrDispLines.add(rec);

        int tot;
        int i;
        // Explore lists every attribute as selectable, whether or not the user has filled it in on
        // their own profile.
        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Explore")) {
            tot = MyApplication.mArrAttributes.size();
            for (i = 0; i < tot; i++) {
                int insertAt = -1;
                JSONObject attr = MyApplication.mArrAttributes.get(i);
                String AttributeKey = Utils.GetStringFromDict(attr, "Key");
                String AttributeName = Utils.GetStringFromDict(attr, "Name");
                // State and Political Party go to row 4 instead of the end. ArrayList.add(4, ...)
                // needs at least four rows already in the list, the title plus three earlier
                // attributes, or it throws IndexOutOfBoundsException, which the onResume catch
                // does not cover.
                if (AttributeName.equalsIgnoreCase("State") || AttributeName.equalsIgnoreCase("Political Party")) {
                    if (!bSelectedUSA)
                        continue;
                    insertAt = 4;
                    if (MyApplication.mAllowStateInExploreAndNewPost)
                        insertAt = 4;
                }

                JSONObject rec1 = new JSONObject();
                rec1.put("name", AttributeName);
                rec1.put("key", AttributeKey);
                // The row shows the value chosen so far, or an empty string, which the adapter
                // renders without a value label or clear button.
                if (!mTmpProfileCriteriaKeys.contains(AttributeKey))
                    rec1.put("value", "");
                else {
                    // indexOf on the key list gives the matching position in the value list
                    // because the two lists are parallel.
                    int index = mTmpProfileCriteriaKeys.indexOf(AttributeKey);
                    rec1.put("value", mTmpProfileCriteriaVals.get(index));
                }
                rec1.put("type", LINE_TYPE_DEFINED_CATS);

                // The attribute index picks the icon and is later passed to ProfileList. Indexes 0
                // to 11 map to the twelve icons in order; any other index leaves the row without
                // an "image" entry.
                int index = Utils.GetAttrIndex(AttributeKey);
                switch (index) {
                    case 0:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_01);
                        break;
                    case 1:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_02);
                        break;
                    case 2:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_03);
                        break;
                    case 3:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_04);
                        break;
                    case 4:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_05);
                        break;
                    case 5:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_06);
                        break;
                    case 6:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_07);
                        break;
                    case 7:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_08);
                        break;
                    case 8:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_09);
                        break;
                    case 9:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_10);
                        break;
                    case 10:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_11);
                        break;
                    case 11:
                        rec1.put("image", R.drawable.gray_profile_sml_icon_12);
                        break;
                }
                // Stored so a tap can open ProfileList for this attribute without another lookup.
                rec1.put("index", index);

                if (insertAt == -1)
                    _mArrDispLines.add(rec1);
                else
                    _mArrDispLines.add(insertAt, rec1);
            }
        } else {
            // Starts as a copy of all attributes, keyed "Name"/"Key". The loop over the user's own
            // attributes below removes each one found, leaving only those the user has not
            // defined.
            ArrayList<JSONObject> UndefinedAttributes = new ArrayList<JSONObject>();
            tot = MyApplication.mArrAttributes.size();
            for (i = 0; i < tot; i++) {
                int insertAt = -1;
                JSONObject attr = MyApplication.mArrAttributes.get(i);
                String AttributeKey = Utils.GetStringFromDict(attr, "Key");
                String AttributeName = Utils.GetStringFromDict(attr, "Name");
                if (AttributeName.equalsIgnoreCase("State") || AttributeName.equalsIgnoreCase("Political Party")) {
                    if (!bSelectedUSA)
                        continue;
                    // Places State or Political Party at position 2 of this temporary list; add(2,
                    // ...) needs two earlier entries already added.
                    insertAt = 2;
                }

                JSONObject newRec = new JSONObject();
                newRec.put("Name", AttributeName);
                newRec.put("Key", AttributeKey);
                if (insertAt == -1)
                    UndefinedAttributes.add(newRec);
                else
                    UndefinedAttributes.add(insertAt, newRec);
            }

            // The user's profile attributes use the field names "AttributeKey" and
            // "AttributeName". When the array is null, no characteristic rows are added and every
            // attribute lands in the undefined section.
            JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
            if (UserAttributes != null) {
                tot = UserAttributes.length();
                for (i = 0; i < tot; i++) {
                    int insertAt = -1;
                    JSONObject attr = UserAttributes.getJSONObject(i);
                    String AttributeKey = Utils.GetStringFromDict(attr, "AttributeKey");
                    String AttributeName = Utils.GetStringFromDict(attr, "AttributeName");
                    if (AttributeName.equalsIgnoreCase("State") || AttributeName.equalsIgnoreCase("Political Party")) {
                        if (!bSelectedUSA)
                            continue;
                        // Position 5 in the display list, or 4 for NewPostScreen and
                        // Compare-Dream. If the list holds fewer rows, counting the title, the
                        // row is appended at the end.
                        insertAt = 5;
                        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("NewPostScreen"))
                            insertAt = 4;
                        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Compare-Dream"))
                            insertAt = 4;
                    }

                    // Same row shape as the Explore branch, so the adapter and click handler treat
                    // both alike.
                    JSONObject rec1 = new JSONObject();
                    rec1.put("name", AttributeName);
                    rec1.put("key", AttributeKey);
                    if (!mTmpProfileCriteriaKeys.contains(AttributeKey))
                        rec1.put("value", "");
                    else {
                        int index = mTmpProfileCriteriaKeys.indexOf(AttributeKey);
                        rec1.put("value", mTmpProfileCriteriaVals.get(index));
                    }
                    rec1.put("type", LINE_TYPE_DEFINED_CATS);

                    int index = Utils.GetAttrIndex(AttributeKey);
                    switch (index) {
                        case 0:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_01);
                            break;
                        case 1:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_02);
                            break;
                        case 2:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_03);
                            break;
                        case 3:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_04);
                            break;
                        case 4:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_05);
                            break;
                        case 5:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_06);
                            break;
                        case 6:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_07);
                            break;
                        case 7:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_08);
                            break;
                        case 8:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_09);
                            break;
                        case 9:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_10);
                            break;
                        case 10:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_11);
                            break;
                        case 11:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_12);
                            break;
                    }
                    rec1.put("index", index);

                    if (insertAt == -1)
                        _mArrDispLines.add(rec1);
                    else
                        _mArrDispLines.add(Math.min(insertAt, _mArrDispLines.size()), rec1);

                    // Removes only the first entry whose key matches case-insensitively, then
                    // stops, so each user attribute removes at most one undefined entry.
                    int joj = UndefinedAttributes.size();
                    for (int j = 0; j < joj; j++) {
                        JSONObject attr1 = UndefinedAttributes.get(j);
                        String key = Utils.GetStringFromDict(attr1, "Key");
                        if (key.equalsIgnoreCase(AttributeKey)) {
                            UndefinedAttributes.remove(j);
                            break;
                        }
                    }
                }
            }

            // The second title and its rows appear only when at least one attribute is left
            // undefined.
            if (UndefinedAttributes.size() > 0) {
                JSONObject rec2 = new JSONObject();
                rec2.put("name", "Tell us more about you to unlock these");
                rec2.put("type", LINE_TYPE_TITLE_2);
                _mArrDispLines.add(rec2);

                tot = UndefinedAttributes.size();
                for (i = 0; i < tot; i++) {
                    JSONObject attr = UndefinedAttributes.get(i);
                    String key = Utils.GetStringFromDict(attr, "Key");
                    String name = Utils.GetStringFromDict(attr, "Name");
                    JSONObject rec1 = new JSONObject();
                    rec1.put("name", name);
                    rec1.put("key", key);
                    rec1.put("value", "");
                    rec1.put("type", LINE_TYPE_UNDEFINED_CATS);
                    // These defaults are placeholders: "index" is always replaced below, and the
                    // crowd icon stays only when the index falls outside 0 to 11.
                    rec1.put("image", R.drawable.crowd_rating_icon);
                    rec1.put("index", -1);

                    int index = Utils.GetAttrIndex(key);
                    switch (index) {
                        case 0:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_01);
                            break;
                        case 1:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_02);
                            break;
                        case 2:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_03);
                            break;
                        case 3:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_04);
                            break;
                        case 4:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_05);
                            break;
                        case 5:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_06);
                            break;
                        case 6:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_07);
                            break;
                        case 7:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_08);
                            break;
                        case 8:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_09);
                            break;
                        case 9:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_10);
                            break;
                        case 10:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_11);
                            break;
                        case 11:
                            rec1.put("image", R.drawable.gray_profile_sml_icon_12);
                            break;
                    }
                    rec1.put("index", index);

                    // Undefined rows are always appended after the second title. The click handler
                    // has no branch for their type, so tapping them does nothing.
                    _mArrDispLines.add(rec1);
                }
            }
        }

        // Only Explore gets these in-list action rows; the click handler acts on Done and join,
        // while the "or" row is display only.
        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Explore")) {
            rec = new JSONObject();
            rec.put("name", "Done");
            rec.put("type", LINE_TYPE_DONE);
            _mArrDispLines.add(rec);

            rec = new JSONObject();
            rec.put("name", "or");
            rec.put("type", LINE_TYPE_OR);
            _mArrDispLines.add(rec);

            rec = new JSONObject();
            rec.put("name", "join");
            rec.put("type", LINE_TYPE_JOIN);
            _mArrDispLines.add(rec);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session that onStop ends, pairing one session with each visible
        // period of the screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("_mSelectProfilesCalledFrom", _mSelectProfilesCalledFrom);
        b.putStringArrayList("mTmpProfileCriteriaKeys", mTmpProfileCriteriaKeys);
        b.putStringArrayList("mTmpProfileCriteriaVals", mTmpProfileCriteriaVals);
    }

    /**
     * Replaces the lists wholesale with the saved ones. It runs after the intent extras are read,
     * so saved state wins.
     */
    private void RestoreSavedInstanceData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _mSelectProfilesCalledFrom = savedInstanceState.getString("_mSelectProfilesCalledFrom");
            mTmpProfileCriteriaKeys = savedInstanceState.getStringArrayList("mTmpProfileCriteriaKeys");
            mTmpProfileCriteriaVals = savedInstanceState.getStringArrayList("mTmpProfileCriteriaVals");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_profiles);
        MyApplication.getInstance().SetNowInScreen(this, "SelectProfileScreen");
        mReturningFromProfileItem = false;
        // The lists start empty on every create; they are refilled below from the stored filters
        // or from the saved bundle.
        mTmpProfileCriteriaKeys.clear();
        mTmpProfileCriteriaVals.clear();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            _mSelectProfilesCalledFrom = extras.getString("calledFrom");

        RestoreSavedInstanceData(savedInstanceState);

        int tot;
        int i;

        // Stored filters are copied in only on a fresh start; on recreation the bundle lists
        // restored above are already current.
        if (savedInstanceState == null && _mSelectProfilesCalledFrom.equalsIgnoreCase("Explore")) {
            tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
            for (i = 0; i < tot; i++) {
                mTmpProfileCriteriaKeys.add(MyApplication.mExplore_ProfileCriteriaKeys.get(i));
                mTmpProfileCriteriaVals.add(MyApplication.mExplore_ProfileCriteriaVals.get(i));
            }
        }

        if (savedInstanceState == null && _mSelectProfilesCalledFrom.equalsIgnoreCase("NewPostScreen")) {
            tot = MyApplication.mNewPost_ProfileCriteriaKeys.size();
            for (i = 0; i < tot; i++) {
                mTmpProfileCriteriaKeys.add(MyApplication.mNewPost_ProfileCriteriaKeys.get(i));
                mTmpProfileCriteriaVals.add(MyApplication.mNewPost_ProfileCriteriaVals.get(i));
            }
        }

        // Only position 0 is checked. For example, stored keys ["Me"] become empty, so the screen
        // opens with no characteristic selected.
        if (mTmpProfileCriteriaKeys.size() > 0) {
            String key = mTmpProfileCriteriaKeys.get(0);
            if (key.equalsIgnoreCase("Me") || key.equalsIgnoreCase("Crowd")) {
                mTmpProfileCriteriaKeys.remove(0);
                mTmpProfileCriteriaVals.remove(0);
            }
        }

        _lstProfiles = (ListView) findViewById(R.id.lstProfiles);
        _lstProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row record at the tapped position decides the action by its type; types with
                // no branch are ignored.
                JSONObject rec = _mArrDispLines.get(position);
                int type = Utils.GetIntFromDict(rec, "type");
                if (type == LINE_TYPE_DEFINED_CATS) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    String value = Utils.GetStringFromDict(rec, "value");
                    // The nested if is the whole body of the outer one. A row without a value is
                    // blocked once three pairs exist, while a row that already has a value can
                    // still be changed, because SetSelectionSPS replaces it rather than adding a
                    // fourth.
                    if (value == null || value.length() == 0)
                        if (mTmpProfileCriteriaKeys.size() == 3) {
                            String txt = getString(R.string.not_more_than_x_characteristics);
                            Utils.ShowAlert(SelectProfilesScreen.this, getString(R.string.app_name), txt, getString(R.string.done), APP_REQUEST_DO_NOTHING);
                            return;
                        }
                    int index = Utils.GetIntFromDict(rec, "index");
                    GotoProfileList(index);
                }
                // "Me" and "Crowd" each replace every selection with their single marker pair and
                // finish at once through btnDonePressed.
                if (type == LINE_TYPE_ME) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    mTmpProfileCriteriaKeys.clear();
                    mTmpProfileCriteriaVals.clear();
                    mTmpProfileCriteriaKeys.add(COMPARE_MY_RATINGS_KEY);
                    mTmpProfileCriteriaVals.add(COMPARE_MY_RATINGS_VAL);
                    btnDonePressed();
                }
                if (type == LINE_TYPE_WORLD) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    mTmpProfileCriteriaKeys.clear();
                    mTmpProfileCriteriaVals.clear();
                    mTmpProfileCriteriaKeys.add(COMPARE_WORLD_RATINGS_KEY);
                    mTmpProfileCriteriaVals.add(COMPARE_WORLD_RATINGS_VAL);
                    btnDonePressed();
                }
                if (type == LINE_TYPE_DONE) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    btnDonePressed();
                }
                // Finishes with result code 98 for the caller to act on; no filters are saved.
                if (type == LINE_TYPE_JOIN) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    setResult(98);
                    finish();
                }
                // Opens the companion picker only when companions exist; with none, it only writes
                // a log line.
                if (type == LINE_TYPE_MY_COMPANIONS) {
                    Main.PlayButtonClick(SelectProfilesScreen.this);
                    if (MyApplication.mArrCompanions.size() == 0)
                        Main.MyLog('e', "mytodo: ##### help #####");
                    else
                        GotoCompanionsScreen();
                }
            }
        });

        // Cancel leaves every MyApplication list untouched, so the pending selections are
        // discarded.
        FontableButton btn = (FontableButton) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Main.PlayButtonClick(SelectProfilesScreen.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The header Done button and the in-list Done row share btnDonePressed.
        btn = (FontableButton) findViewById(R.id.btnDone);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Main.PlayButtonClick(SelectProfilesScreen.this);
                btnDonePressed();
            }
        });

        PowerManager pw = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on. The
        // keyguard is also disabled. onPause undoes both and onResume redoes them.
        mWakeLock = pw.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // The wake lock is reference-counted by default, so every acquire needs one release;
        // onDestroy makes the final release.
        mWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = km.newKeyguardLock("TAG");
        mKeyguardLock.disableKeyguard();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate in reverse. The isHeld check matters because releasing a
        // reference-counted wake lock that is not held throws a RuntimeException.
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks are reapplied before the rebuild. The rows are rebuilt on every resume so a value
        // just chosen in ProfileList shows up.
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
        try {
            // On a JSONException the rows built so far stay in place and UpdateList still shows
            // them.
            InitWithProfiles();
        } catch (JSONException e) {
        }
        UpdateList();
        // Once a return from a child screen leaves exactly three pairs, the screen finishes by
        // itself as if Done were pressed. The flag is not cleared here, so later resumes repeat
        // this check.
        if (mReturningFromProfileItem) {
            if (mTmpProfileCriteriaKeys.size() == 3) {	// if user selected 3 dimensions, do "Done" here and now
                btnDonePressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
    }

    /**
     * The companion picker is always told it was called from "NewPostScreen", whatever the caller
     * of this screen was.
     */
    private void GotoCompanionsScreen() {
        Intent myIntent = new Intent(this, CompanionsScreen.class);
        myIntent.putExtra("title", getString(R.string.choose_my_companions));
        myIntent.putExtra("calledFrom", "NewPostScreen");
        startActivityForResult(myIntent, APP_REQUEST_SELECT_COMPANIONS);
    }

    /**
     * RESULT_OK replaces the new-post criteria with the single companions marker plus a component
     * record built from the returned extras, saves them and finishes OK. Result 99 passes
     * "groupCode" up and finishes with 99. Any other code changes nothing and the screen stays
     * open.
     */
    private void HandleSelectedCompanions(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    MyApplication.mNewPost_ProfileCriteriaKeys.clear();
                    MyApplication.mNewPost_ProfileCriteriaVals.clear();
                    MyApplication.mNewPost_ProfileCriteriaKeys.add(SelectProfilesScreen.NEW_POST_COMPANIONS_KEY);
                    MyApplication.mNewPost_ProfileCriteriaVals.add(SelectProfilesScreen.NEW_POST_COMPANIONS_VAL);

                    String catType = data.getStringExtra("catType");
                    String catName = data.getStringExtra("catName");
                    // A missing "catCode" extra is stored as 0.
                    int catCode = data.getIntExtra("catCode", 0);
                    MyApplication.mNewPost_ComponentDict = new JSONObject();
                    try {
                        MyApplication.mNewPost_ComponentDict.put("Name", catName);
                        MyApplication.mNewPost_ComponentDict.put("Type", catType);
                        MyApplication.mNewPost_ComponentDict.put("Code", catCode);
                    } catch (JSONException e) {
                    }

                    // Persisting comes before finish so the caller sees the saved filters.
                    Utils.SaveNewPostFilters(this);
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case 99:
                if (data != null) {
                    Intent intent = getIntent();
                    int ExistingGroupCode = data.getIntExtra("groupCode", 0);
                    intent.putExtra("groupCode", ExistingGroupCode);
                    setResult(99, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Passes the attribute's title and its allowed values as a JSON string. onActivityResult reads
     * the "index" extra back from the result to know which attribute was answered.
     */
    private void GotoProfileList(int index) {
        Intent myIntent = new Intent(this, ProfileList.class);
        myIntent.putExtra("calledFrom", "SelectProfilesScreen");
        myIntent.putExtra("title", Utils.GetAttrName(index));
        myIntent.putExtra("array", Utils.GetAttrValues(index).toString());
        myIntent.putExtra("defVal", "");
        myIntent.putExtra("index", index);
        startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
    }

    /**
     * Keeps at most one pair per key: an existing pair is removed and the new one appended. For
     * example, keys [Age, Gender] with Age chosen again become [Gender, Age], and the count stays
     * at two.
     */
    private void SetSelectionSPS(int selection, int index, String value) {
        String key = Utils.GetAttrKey(index);
        if (mTmpProfileCriteriaKeys.contains(key)) {
            int index1 = mTmpProfileCriteriaKeys.indexOf(key);
            mTmpProfileCriteriaKeys.remove(index1);
            mTmpProfileCriteriaVals.remove(index1);
        }

        mTmpProfileCriteriaKeys.add(key);
        mTmpProfileCriteriaVals.add(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case APP_REQUEST_PROFILE_LIST:
                // RESULT_CANCELED is 0, so any other result code counts as a choice. Missing
                // "index" or "selection" extras default to 0.
                if (resultCode != 0) {
                    if (data != null) {
                        int index = data.getIntExtra("index", 0);
                        int selection = data.getIntExtra("selection", 0);
                        String value = data.getStringExtra("value");
                        SetSelectionSPS(selection, index, value);
                        mReturningFromProfileItem = true;
                    }
                }
                break;
            case APP_REQUEST_SELECT_COMPANIONS:
                HandleSelectedCompanions(resultCode, data);
                // Set whatever the companion result was, so onResume also runs its three-pair
                // check after this screen.
                mReturningFromProfileItem = true;
                break;
            default:
                break;
        }
    }

    /**
     * Gives each known key a fixed rank for SortTmpArray, matched case-insensitively. Unknown keys
     * get 0 and so sort with "gender".
     */
    private int IndexFromKey(String key) {
        int retVal = 0;
        if (key.equalsIgnoreCase("gender"))
            retVal = 0;
        else if (key.equalsIgnoreCase("age"))
            retVal = 1;
        else if (key.equalsIgnoreCase("marital status"))
            retVal = 2;
        else if (key.equalsIgnoreCase("children"))
            retVal = 3;
        else if (key.equalsIgnoreCase("profession"))
            retVal = 4;
        else if (key.equalsIgnoreCase("weight"))
            retVal = 5;
        else if (key.equalsIgnoreCase("sport"))
            retVal = 6;
        else if (key.equalsIgnoreCase("sex"))
            retVal = 7;
        else if (key.equalsIgnoreCase("net income"))
            retVal = 8;
        else if (key.equalsIgnoreCase("country"))
            retVal = 9;
        else if (key.equalsIgnoreCase("state"))
            retVal = 10;
        else if (key.equalsIgnoreCase("Political Party"))
            retVal = 11;
        return retVal;
    }

    /**
     * Drops State and Political Party unless a US country is selected, then orders the pairs by
     * IndexFromKey rank and rewrites both lists. For example, [Country, Age, Gender] becomes
     * [Gender, Age, Country]. Collections.sort is stable, so pairs of equal rank keep their
     * relative order.
     */
    private void SortTmpArray() {
        boolean bSelectedUSA = mTmpProfileCriteriaKeys.contains("Country") && mTmpProfileCriteriaVals.contains("UNITED STATES");
        ArrayList<sTempKeyAndVal> aTmp = new ArrayList<sTempKeyAndVal>();
        int g, gog = mTmpProfileCriteriaKeys.size();
        for (g = 0; g < gog; g++) {
            if (!bSelectedUSA) {
                String AttributeName = mTmpProfileCriteriaKeys.get(g);
                if (AttributeName.equalsIgnoreCase("State") || AttributeName.equalsIgnoreCase("Political Party"))
                    continue;
            }
            sTempKeyAndVal rec = new sTempKeyAndVal();
            rec.key = mTmpProfileCriteriaKeys.get(g);
            rec.val = mTmpProfileCriteriaVals.get(g);
            aTmp.add(rec);
        }

        Collections.sort(aTmp, new Comparator<sTempKeyAndVal>() {
            public int compare(sTempKeyAndVal rec1, sTempKeyAndVal rec2) {
                int v1 = IndexFromKey(rec1.key);
                int v2 = IndexFromKey(rec2.key);
                // Plain three-way comparison of small ranks, so no subtraction overflow can arise.
                return v1 < v2 ? -1 : v1 > v2 ? +1 : 0;
            }
        });

        // The lists are cleared and refilled from aTmp so both stay parallel and in sorted order.
        mTmpProfileCriteriaKeys.clear();
        mTmpProfileCriteriaVals.clear();

        gog = aTmp.size();
        for (g = 0; g < gog; g++) {
            sTempKeyAndVal rec = aTmp.get(g);
            mTmpProfileCriteriaKeys.add(rec.key);
            mTmpProfileCriteriaVals.add(rec.val);
        }
    }

    /**
     * Sorts, then publishes the pairs to the MyApplication lists the caller reads and persists
     * them. Compare-Dream sets the left comparison side to "Me" and puts the chosen pairs in the
     * Explore lists. Every path finishes with RESULT_OK carrying the launching intent.
     */
    private void btnDonePressed() {
        Intent intent = getIntent();

        SortTmpArray();
        int i;

        // Each target list is cleared before copying, so the result holds exactly the pending
        // pairs and none from before.
        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("NewPostScreen")) {
            MyApplication.mNewPost_ProfileCriteriaKeys.clear();
            MyApplication.mNewPost_ProfileCriteriaVals.clear();
            int tot = mTmpProfileCriteriaKeys.size();
            for (i = 0; i < tot; i++) {
                MyApplication.mNewPost_ProfileCriteriaKeys.add(mTmpProfileCriteriaKeys.get(i));
                MyApplication.mNewPost_ProfileCriteriaVals.add(mTmpProfileCriteriaVals.get(i));
            }
            Utils.SaveNewPostFilters(this);
        }

        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Explore")) {
            MyApplication.mExplore_ProfileCriteriaKeys.clear();
            MyApplication.mExplore_ProfileCriteriaVals.clear();
            int tot = mTmpProfileCriteriaKeys.size();
            for (i = 0; i < tot; i++) {
                MyApplication.mExplore_ProfileCriteriaKeys.add(mTmpProfileCriteriaKeys.get(i));
                MyApplication.mExplore_ProfileCriteriaVals.add(mTmpProfileCriteriaVals.get(i));
            }
            Utils.SaveExploreFilters(this);
        }

        if (_mSelectProfilesCalledFrom.equalsIgnoreCase("Compare-Dream")) {
            MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();
            MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
            MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
            MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");

            MyApplication.mExplore_ProfileCriteriaKeys.clear();
            MyApplication.mExplore_ProfileCriteriaVals.clear();
            int tot = mTmpProfileCriteriaKeys.size();
            for (i = 0; i < tot; i++) {
                MyApplication.mExplore_ProfileCriteriaKeys.add(mTmpProfileCriteriaKeys.get(i));
                MyApplication.mExplore_ProfileCriteriaVals.add(mTmpProfileCriteriaVals.get(i));
            }
            Utils.SaveCompareFilters(this);
            Utils.SaveExploreFilters(this);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts like Cancel, then still falls through to super.onKeyDown after finish. The
        // Menu key is consumed so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Main.PlayButtonClick(this);
            setResult(RESULT_CANCELED);
            finish();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the pair for the key if present, then rebuilds the rows and refreshes, which also
     * updates Done visibility when the last pair is cleared.
     */
    private void btnClearPressed(String key) {
        if (mTmpProfileCriteriaKeys.contains(key)) {
            int index = mTmpProfileCriteriaKeys.indexOf(key);
            mTmpProfileCriteriaKeys.remove(index);
            mTmpProfileCriteriaVals.remove(index);
        }
        try {
            InitWithProfiles();
            UpdateList();
        } catch (JSONException e) {
        }
    }

    /**
     * Per-row view references. getView inflates a fresh view on every call and builds a new
     * holder, so the tag is set but not read back in this class.
     */
    static class ProfileCellViewHolder {
        FontableTextView lblName;
        FontableTextView lblValue;
        ImageView _imgIconFront;
        ImageButton btnClear;
        View lblSep;
        int index;
    }

    /**
     * Reads the outer activity's row list directly, so the row count always equals
     * _mArrDispLines.size().
     */
    private class SelectProfilesScreenAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private SelectProfilesScreen mCtx;

        public SelectProfilesScreenAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mCtx = (SelectProfilesScreen) context;
            UpdateData();
        }

        public void UpdateData() {
        }

        public int getCount() {
            return mCtx._mArrDispLines.size();
        }

        /**
         * Returns the position, not the row; the click handler looks up the row itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int inPosition, View convertView, ViewGroup parent) {
            int position = inPosition;
            JSONObject rec = mCtx._mArrDispLines.get(position);

            int type = Utils.GetIntFromDict(rec, "type");
            String value = Utils.GetStringFromDict(rec, "value");

            // lblValue starts null and is set only for a characteristic with a value, which later
            // picks the font and shows the clear button.
            ProfileCellViewHolder holder = new ProfileCellViewHolder();
            holder.lblValue = null;

            // The row type picks the layout. A characteristic with a value uses the layout that
            // has the value label and clear button, and only that case sets btnClear.
            switch (type) {
                case LINE_TYPE_TITLE_1:
                    convertView = mInflater.inflate(R.layout.list_item_single_line, null);
                    break;
                case LINE_TYPE_DEFINED_CATS:
                    if (value == null || value.length() == 0) {
                        convertView = mInflater.inflate(R.layout.list_item_defined, null);
                        holder._imgIconFront = (ImageView) convertView.findViewById(R.id._imgIconFront);
                    } else {
                        convertView = mInflater.inflate(R.layout.list_item_defined_with_val, null);
                        holder._imgIconFront = (ImageView) convertView.findViewById(R.id._imgIconFront);
                        holder.lblValue = (FontableTextView) convertView.findViewById(R.id.lblValue);
                        holder.btnClear = (ImageButton) convertView.findViewById(R.id.btnClear);
                    }
                    break;
                case LINE_TYPE_TITLE_2:
                    convertView = mInflater.inflate(R.layout.list_item_two_lines, null);
                    break;
                case LINE_TYPE_UNDEFINED_CATS:
                    convertView = mInflater.inflate(R.layout.list_item_undefined, null);
                    holder._imgIconFront = (ImageView) convertView.findViewById(R.id._imgIconFront);
                    break;
                case LINE_TYPE_ME:
                    convertView = mInflater.inflate(R.layout.list_item_me, null);
                    break;
                case LINE_TYPE_WORLD:
                    convertView = mInflater.inflate(R.layout.list_item_world, null);
                    break;
                case LINE_TYPE_MY_COMPANIONS:
                    convertView = mInflater.inflate(R.layout.list_item_my_companions, null);
                    break;
                case LINE_TYPE_DONE:
                    convertView = mInflater.inflate(R.layout.list_item_done, null);
                    break;
                case LINE_TYPE_OR:
                    convertView = mInflater.inflate(R.layout.list_item_or, null);
                    break;
                case LINE_TYPE_JOIN:
                    convertView = mInflater.inflate(R.layout.list_item_join_discussions, null);
                    break;
            }

            // Every layout is searched for lblName and lblSep; a layout without them yields null,
            // which the code below checks for lblSep only.
            holder.lblName = (FontableTextView) convertView.findViewById(R.id.lblName);
            holder.lblSep = (View) convertView.findViewById(R.id.lblSep);
            holder.index = position;
            convertView.setTag(holder);

            if (rec != null) {
                // Done, or and join rows keep their layout text; all other types get their name
                // set, so those layouts need an lblName view.
                if (type != LINE_TYPE_DONE && type!= LINE_TYPE_OR && type != LINE_TYPE_JOIN) {
                	String name = Utils.GetStringFromDict(rec, "name");
                	holder.lblName.setText(name);
                	if (type == LINE_TYPE_UNDEFINED_CATS || type == LINE_TYPE_DEFINED_CATS) {
                		int resId = Utils.GetIntFromDict(rec, "image");
                		holder._imgIconFront.setBackgroundResource(resId);
                	}
                	String key = Utils.GetStringFromDict(rec, "key");
                	// Rows default to the light font; a row showing a value switches its name to
                	// the medium font.
                	Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf");
                	if (holder.lblValue != null) {
                		myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf");
                		int clr = 0xFF35BDDA;
                		holder.lblValue.setTextColor(clr);
                		holder.lblValue.setText(value);
                	}

                	holder.lblName.setTypeface(myTypeface);

                	if (holder.btnClear != null) {
                		holder.btnClear.setImageResource(R.drawable.cancel_x);
                		// The key rides on the button's tag so the listener knows which pair to
                		// clear; an empty key is ignored.
                		holder.btnClear.setTag(key);
                		holder.btnClear.setOnClickListener(new View.OnClickListener() {
                			public void onClick(View v) {
                				Main.PlayButtonClick(SelectProfilesScreen.this);
                				String myKey = (String) v.getTag();
                				if (myKey.length() > 0)
                					btnClearPressed(myKey);
                			}
                		});
                	}
                }

                if (holder.lblSep != null) {
                    // InitWithProfiles sets no "isLastLine", so the separator's visibility rests
                    // on what Utils.GetBooleanFromDict returns for a missing key.
                    boolean isLastLine = Utils.GetBooleanFromDict(rec, "isLastLine");
                    int visibility = isLastLine ? View.GONE : View.VISIBLE;
                    holder.lblSep.setVisibility(visibility);
                }
            }
            return convertView;
        }
    }
}
