/*
 * Runs a search screen where the user types a component name and picks either a matching item from
 * the server or a row that creates a new one. Each edit restarts a 700 ms timer; when it fires,
 * QueryAutoComplete sends the trimmed, upper-cased text through an HttpTask, and the reply flows
 * back through onPostExecute, HandleGoodResult and QueryAutoCompleteOk into _mAutoCompleteArray.
 * UpdateSearchDisplay then rebuilds _mDispArray, which the adapter reads directly. Tapping a row
 * either opens AddCategory or maps the row's codes to indices in MyApplication.mUserMolecule and
 * returns them as Parent, Child and Page extras. In-flight tasks are kept in mHttpTasks so onPause
 * and onDestroy can cancel them, and a wake lock and keyguard lock are held from onCreate to
 * onDestroy.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddComponent extends MyActivity {

    /**
     * Only read by UpdateSearchDisplay, which passes it to UpdateBlockerField when the search text
     * is empty; onCreate sets it to false.
     */
    private boolean mNowEditing = false;

    private ImageButton _btnBack;
    private FontableEditText _txtSearch;
    private ListView _lstResults;

    /**
     * Rows the list shows; list position i is index i here, and while the search text is non-empty
     * index 0 is always the create row.
     */
    private ArrayList<JSONObject> _mFullArray = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> _mDispArray = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> _mPagesArray = new ArrayList<JSONObject>();
    /**
     * Null means no server results are cached; QueryAutoComplete and the close button reset it to
     * null, and QueryAutoCompleteOk fills it.
     */
    private ArrayList<JSONObject> _mAutoCompleteArray = null;
    /**
     * Start as the "aux1"/"aux2" extras, are forwarded to AddCategory, and are overwritten with
     * category and subcategory indices when an existing item is picked.
     */
    private int _mAux1;
    private int _mAux2;
    /**
     * List position last tapped, or -1 for none; onResume scrolls back to it.
     */
    private int _mSelection;
    private View _lblBlockList;

    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private PowerManager.WakeLock mWakeLock = null;

    private Handler mQueryAutoCompleteTimerHandler = new Handler();
    /**
     * Acts as a pending flag: non-zero means the task is posted and not yet run. Both the task and
     * StopQueryAutoCompleteTimer reset it to 0.
     */
    private long mQueryAutoCompleteTimerStartTime = 0;
    private Runnable mQueryAutoCompleteTimerTask = new Runnable() {

        @Override
        public void run() {
            // Clears the pending flag before querying so a later TriggerQueryAutoComplete can post
            // the task again.
            if (mQueryAutoCompleteTimerStartTime != 0) {
                mQueryAutoCompleteTimerHandler.removeCallbacks(mQueryAutoCompleteTimerTask);
                mQueryAutoCompleteTimerStartTime = 0;
                QueryAutoComplete();
            }
        }
    };
    /**
     * Mirrors the spinner state so TurnRotatingIndicatorOnOff only touches the view when the state
     * changes.
     */
    private boolean bActIndIsOn = false;

    /**
     * Tasks started and not yet finished; each finished task removes itself by mTaskID, and
     * CancelAllHttpTasks empties the list.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    /**
     * Next task ID, starting at 1 and increased once per started task, so IDs are unique within
     * this activity instance.
     */
    public int mTasksCounter = 1;


    private void UpdateBlockerField(boolean bOn) {
        _lblBlockList.setVisibility( bOn ? View.VISIBLE : View.GONE );
    }

    /**
     * Rebuilds _mDispArray from the trimmed, upper-cased search text. For example, typing " tea "
     * gives a first row {ItemCode "", ItemText "TEA", ItemType "CreateHapComp"} followed by copies
     * of any cached results. With empty text the list is emptied and the blocker label follows
     * mNowEditing.
     */
    private void UpdateSearchDisplay() {
        String searchText = Utils.TrimText(_txtSearch.getText().toString());
        searchText = searchText.toUpperCase();
        if (searchText.length() == 0) {
            UpdateBlockerField(mNowEditing);
            _mDispArray.clear();
        } else {
            UpdateBlockerField(false);

            _mDispArray.clear();

            JSONObject newRec = null;
            try {
                newRec = new JSONObject();
                newRec.put("ItemCode", "");
                newRec.put("ItemText", searchText);
                newRec.put("ItemType", "CreateHapComp");
                // Putting the create row first means a tap on position 0 always leads to
                // OpenAddCategory.
                _mDispArray.add(newRec);
            } catch (JSONException e) {
            }
            if (_mAutoCompleteArray != null) {
                int i, tot = _mAutoCompleteArray.size();
                JSONObject oldRec;
                for (i = 0; i < tot; i++) {

                    oldRec = _mAutoCompleteArray.get(i);

                    try {
                        // The toString/parse round trip makes display rows separate objects from
                        // the cached results.
                        newRec = new JSONObject(oldRec.toString());
                        _mDispArray.add(newRec);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        UpdateList();
    }


    /**
     * Posts to the UI thread because it is also reached from HttpTask callbacks. The first call
     * installs the adapter; later calls only notify it, since the adapter reads _mDispArray
     * itself.
     */
    private void UpdateList() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (_lstResults != null) {
                    AddComponentAdapter adapter = (AddComponentAdapter) _lstResults.getAdapter();
                    if (adapter == null) {
                        _lstResults.setAdapter(new AddComponentAdapter(AddComponent.this));
                    } else {
                        adapter.UpdateData();
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        };
        runOnUiThread(runnable);
    }



    /**
     * Also used as the result code for Back and as the alert tag. Its value 0 equals
     * RESULT_CANCELED, so the caller sees a cancel.
     */
    private static final int APP_REQUEST_DO_NOTHING = 0x0;
    private static final int APP_REQUEST_ADD_CATEGORY = 0x1;

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_component);

        MyApplication.getInstance().SetNowInScreen(this, "AddComponentScreen");

        Bundle data = getIntent().getExtras();
        if (data != null) {
            _mAux1 = data.getInt("aux1");
            _mAux2 = data.getInt("aux2");
        }

        _mFullArray.clear();
        _mDispArray.clear();
        // Set to null here and reassigned only by QueryPagesOk.
        _mPagesArray = null;
        _mAutoCompleteArray = null;

        // No row is selected yet, so onResume does not set a list selection.
        _mSelection = -1;

        _lblBlockList = (View) findViewById(R.id.lblBlockList);
        _lblBlockList.setVisibility(View.GONE);

        _txtSearch = (FontableEditText)findViewById(R.id.txtSearch);

        _txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the delay. For example, four letters typed 200 ms apart
                // produce a single query 700 ms after the last letter.
                TriggerQueryAutoComplete(700);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        mNowEditing = false;
        // The first filter lets through only ASCII letters, digits and spaces. An empty source, as
        // from a deletion, passes unchanged, while an inserted chunk with any other character is
        // dropped whole, so pasting "ab-c" inserts nothing. The length filter caps the text at 30
        // characters.
        _txtSearch.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        if (src.equals("")) { // for backspace
                            return src;
                        }
                        if (src.toString().matches("[a-zA-Z0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }, new InputFilter.LengthFilter(30)});

        _lstResults = (ListView)findViewById(R.id.lstResults);
        _lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Main.PlayButtonClick(AddComponent.this);

                _mSelection = arg2;

                // Indexing _mDispArray with the list position works because the adapter's count is
                // its size.
                JSONObject rec = _mDispArray.get(_mSelection);
                btnSelectPressed(rec);
            }
        });

        _btnBack = (ImageButton)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.PlayButtonClick(AddComponent.this);

                // The caller receives 0 with no data, the same as a cancel.
                setResult(APP_REQUEST_DO_NOTHING);
                finish();
            }
        });

        ImageButton ib = (ImageButton)findViewById(R.id.btnCloseSearch);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.PlayButtonClick(AddComponent.this);

                // Clearing the text also fires afterTextChanged, so the timer later runs
                // QueryAutoComplete with empty text, which only redraws the list.
                _txtSearch.setText("");
                // Drops cached results so the immediate redraw below shows an empty list instead
                // of old matches.
                _mAutoCompleteArray = null;
                UpdateSearchDisplay();
            }
        });

        // Keeps the screen on and the keyguard off while this activity is in the foreground. Both
        // are undone in onPause and redone in onResume.
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Acquired with no timeout; onDestroy releases it if it is still held.
        mWakeLock.acquire();

        KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = km.newKeyguardLock("TAG");
        mKeyguardLock.disableKeyguard();
    }

    @Override
    protected void onDestroy() {

        // Cancels pending requests first so no response callback runs against a destroyed screen.
        CancelAllHttpTasks();

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) mWakeLock.release();
            mWakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
        // Rebuilds from cached results, so returning from AddCategory with a cancel shows the same
        // list as before.
        UpdateSearchDisplay();
        UpdateList();

        // Restores the highlight on the row tapped before leaving the screen.
        if (_mSelection != -1) {
            _lstResults.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            _lstResults.setSelection(_mSelection);
        }
    }

    @Override
    protected void onPause() {
        // Cancels requests and the pending query before giving up the locks, so no reply or timer
        // touches the UI while paused; the spinner is stopped because cancelled tasks never turn
        // it off.
        CancelAllHttpTasks();
        TurnRotatingIndicatorOnOff(false);
        StopQueryAutoCompleteTimer();
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
        super.onPause();
    }

    private void StopQueryAutoCompleteTimer() {
        if (mQueryAutoCompleteTimerStartTime != 0) {
            mQueryAutoCompleteTimerHandler.removeCallbacks(mQueryAutoCompleteTimerTask);
            mQueryAutoCompleteTimerStartTime = 0;
        }
    }

    // Restarts the delay so the server is queried only after typing pauses
    private void TriggerQueryAutoComplete(long timeout) {
        // Stop always leaves the flag at 0, so the branch below always runs and re-posts the task
        // with the new delay.
        StopQueryAutoCompleteTimer();

        if (mQueryAutoCompleteTimerStartTime == 0) {
            mQueryAutoCompleteTimerStartTime = System.currentTimeMillis();
            mQueryAutoCompleteTimerHandler.removeCallbacks(mQueryAutoCompleteTimerTask);
            mQueryAutoCompleteTimerHandler.postDelayed(mQueryAutoCompleteTimerTask, timeout);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with a cancel result, and the event still reaches super; the menu
        // key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Main.PlayButtonClick(this);
            setResult(APP_REQUEST_DO_NOTHING);
            finish();
        }
        else
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The create row opens AddCategory. Any other row is resolved to positions in
     * MyApplication.mUserMolecule and returned to the caller. For example, a SubCategory row with
     * CategoryCode 5 and ItemCode 12, where mUserMolecule[2] has Code 5 and its SubCategories[1]
     * has Code 12, returns Parent 2, Child 1, Page -1.
     */
    private void btnSelectPressed(JSONObject rec) {
        String ItemType = Utils.GetStringFromDict(rec, "ItemType");
        if (ItemType.equalsIgnoreCase("CreateHapComp")) {
            String searchText = Utils.TrimText(_txtSearch.getText().toString());
            // The name passed on is trimmed but keeps the user's case, unlike the upper-cased text
            // shown in the row.
            OpenAddCategory(searchText, "AddComponentScreen");
        } else {

            int CategoryCode = -1;
            int SubCategoryCode = -1;
            int PageCode = -1;

            // For a Page row, ItemCode is the page code; for a SubCategory row it is the
            // subcategory code; for any other type it is the category code.
            if (ItemType.equalsIgnoreCase("Page")) {
                CategoryCode = Utils.GetIntFromDictWithDef(rec, "CategoryCode", -1);
                SubCategoryCode = Utils.GetIntFromDictWithDef(rec, "SubCategoryCode", -1);
                PageCode = Utils.GetIntFromDictWithDef(rec, "ItemCode", -1);
            } else if (ItemType.equalsIgnoreCase("SubCategory")) {
                CategoryCode = Utils.GetIntFromDictWithDef(rec, "CategoryCode", -1);
                SubCategoryCode = Utils.GetIntFromDictWithDef(rec, "ItemCode", -1);
            } else {
                CategoryCode = Utils.GetIntFromDictWithDef(rec, "ItemCode", -1);
                SubCategoryCode = -1;
            }

            // If no category in mUserMolecule matches, _mAux1 and _mAux2 keep their values from
            // the incoming extras.
            if (CategoryCode != -1) {

                int osCatCounter, osCatTot = MyApplication.mUserMolecule.size();
                for (osCatCounter = 0; osCatCounter < osCatTot; osCatCounter++) {
                    JSONObject userCategory = MyApplication.mUserMolecule.get(osCatCounter);

                    int Code = Utils.GetIntFromDictWithDef(userCategory, "Code", -1);

                    if (CategoryCode == Code) {
                        _mAux1 = osCatCounter;  // category
                        // Reset so that a category match without a subcategory match returns Child
                        // -1.
                        _mAux2 = -1;

                        if (SubCategoryCode != -1) {
                            JSONArray SubCategories = Utils.GetArrayFromDict(userCategory, "SubCategories");
                            int osCounter, osTot = SubCategories.length();
                            for (osCounter = 0; osCounter < osTot; osCounter++) {
                                JSONObject subCategoryRec = Utils.GetDictFromArray(SubCategories, osCounter);

                                int subCode = Utils.GetIntFromDict(subCategoryRec, "Code");
                                if (SubCategoryCode == subCode) {
                                    _mAux2 = osCounter;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            Main.MyLog('i', String.format("dbg: ### selected (%d, %d)", _mAux1, _mAux2));

            // Reuses the incoming intent, so its original extras go back to the caller along with
            // Parent, Child and Page.
            Intent intent = getIntent();
            intent.putExtra("Parent", _mAux1);
            intent.putExtra("Child", _mAux2);
            intent.putExtra("Page", PageCode);

            setResult(RESULT_OK, intent);
            finish();
        }
    }



    /**
     * Sends the typed name, a fixed "AddComponentScreen" calledFrom value and the current aux
     * values to AddCategory, and waits for its result.
     */
    private void OpenAddCategory(String text, String calldFrom) {
        Intent myIntent = new Intent(AddComponent.this, AddCategory.class);
        myIntent.putExtra("name", text);
        myIntent.putExtra("calledFrom", "AddComponentScreen");
        myIntent.putExtra("aux1", _mAux1);
        myIntent.putExtra("aux2", _mAux2);

        startActivityForResult(myIntent, APP_REQUEST_ADD_CATEGORY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case APP_REQUEST_ADD_CATEGORY: {
                // Any result other than a cancel is forwarded unchanged and this screen closes
                // too; after a cancel the user stays on the search.
                if (resultCode != RESULT_CANCELED) {
                    setResult(RESULT_OK, data);
                    finish();
                }

                break;
            }
        }
    }



    /**
     * Shows or hides the spinning image; it does nothing when the requested state is already
     * current.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn) {
        if (bOn != bActIndIsOn) {
            bActIndIsOn = bOn;

            ImageView actInd = (ImageView) findViewById(R.id.actInd);
            if (bOn) {
                actInd.setImageResource(R.anim.xml_rotate_white);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white);
                actInd.startAnimation(anim);
            } else {
                actInd.clearAnimation();
                // Resource 0 removes the image so the stopped indicator is not visible.
                actInd.setImageResource(0);
            }
        }
    }


    /**
     * Used by HttpTask for errors from commands that have no handler of their own.
     */
    private void ShowAlert(String text) {
        Utils.ShowAlert(AddComponent.this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }


    /**
     * Holds the views of one row; getView sets the row's tag to it.
     */
    static class ProfileCellViewHolder
    {
        FontableTextView lblName;
        FontableTextView lblIn;
        iOSCircleView imgIcon;
        ImageView imgPageIcon;
        ImageView imgArrow;
        View lblVertSep;
        int index;
    }

    /**
     * Reads the outer _mDispArray directly, so UpdateList only needs to notify it. Each getView
     * inflates a new row and does not reuse convertView.
     */
    private class AddComponentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private AddComponent mCtx = null;


        public AddComponentAdapter(Context context) {

            mInflater = LayoutInflater.from(context);
            mCtx = (AddComponent)context;

            UpdateData();
        }

        public void UpdateData() {

        }

        @Override
        public int getCount() {
            return _mDispArray.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileCellViewHolder holder = new ProfileCellViewHolder();
            JSONObject rec = _mDispArray.get(position);
            // Create rows show the typed text, a fixed hint and a generic logo.
            if (Utils.GetStringFromDict(rec, "ItemType").equalsIgnoreCase("CreateHapComp")) {
                convertView = mInflater.inflate(R.layout.list_item_create_component, null);
                holder.lblName = (FontableTextView)convertView.findViewById(R.id.lblName);
                holder.lblIn = (FontableTextView)convertView.findViewById(R.id.lblIn);
                holder.imgPageIcon = (ImageView)convertView.findViewById(R.id.imgPageIcon);
                holder.imgIcon = (iOSCircleView) convertView.findViewById(R.id.imgIcon);
                convertView.setTag(holder);

                String name = Utils.GetStringFromDict(rec, "ItemText");
                holder.lblName.setText(name);

                String subText = mCtx.getString(R.string.tap_to_add_it_to_your_molecule);
                holder.lblIn.setText(subText);

                holder.imgPageIcon.setImageResource(R.drawable.generic_logo_88);

            } else {
                // The subtitle prefers the subcategory. For example, "Sleep" and "Health" give "in
                // Sleep"; a category alone gives "in Health"; neither gives an empty string.
                String CategoryName = Utils.GetStringFromDict(rec, "CategoryName");
                String SubCategoryName = Utils.GetStringFromDict(rec, "SubCategoryName");
                String subText = "";
                if (SubCategoryName.length() > 0) {
                    subText = "in " + SubCategoryName;
                } else if (CategoryName.length() > 0) {
                    subText = "in " + CategoryName;
                }
                convertView = mInflater.inflate(R.layout.list_item_create_component, null);
                holder.lblName = (FontableTextView)convertView.findViewById(R.id.lblName);
                holder.lblIn = (FontableTextView)convertView.findViewById(R.id.lblIn);
                holder.imgPageIcon = (ImageView)convertView.findViewById(R.id.imgPageIcon);
                holder.imgIcon = (iOSCircleView) convertView.findViewById(R.id.imgIcon);
                convertView.setTag(holder);

                int ItemCode = Utils.GetIntFromDict(rec, "ItemCode");
                String name = Utils.GetStringFromDict(rec, "ItemText");
                holder.lblName.setText(name);
                holder.lblIn.setText(subText);

                String ItemType = Utils.GetStringFromDict(rec, "ItemType");
                if (ItemType.equalsIgnoreCase("Page")) {
                    // Page rows load their icon by item code at 96 by 96 pixels, with the generic
                    // logo as the fallback resource. An IOException is ignored and leaves the row
                    // without a loaded icon.
                    String imgPath = "http://content.images.example/images/pages/page_" + ItemCode + ".png";
                    try {
                        ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 48*2, 48*2, R.drawable.generic_logo_88);
                    } catch (IOException e) { }
                } else {
                    // Non-page rows clear the page icon and draw a coloured circle from a category
                    // code: subcategory rows take it from CategoryCode, category rows from
                    // ItemCode.
                    holder.imgPageIcon.setImageBitmap(null);

                    if (ItemType.equalsIgnoreCase("SubCategory")) {
                        int CategoryCode = Utils.GetIntFromDictWithDef(rec, "CategoryCode", -1);
                        int color = Utils.ColorForCategoryByCode(CategoryCode);
                        int newImageId = Utils.ResIdFromCatCode(CategoryCode);
                        holder.imgIcon.SetCircleWithColor(color, color, newImageId);
                        holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
                    } else {
                        int CategoryCode = Utils.GetIntFromDictWithDef(rec, "ItemCode", -1);
                        int color = Utils.ColorForCategoryByCode(CategoryCode);
                        int newImageId = Utils.ResIdFromCatCode(CategoryCode);
                        holder.imgIcon.SetCircleWithColor(color, color, newImageId);
                        holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
                    }

                }
            }

            return convertView;
        }
    }


    /**
     * Returns null after showing an alert when there is no connection; callers add only a non-null
     * task to mHttpTasks. Parameters are joined as name=value pairs in the order
     * JSONObject.names() returns them, for example "responseType=json&SearchText=TEA", and values
     * are not encoded here.
     */
    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
        HttpTask tsk = null;

        if (!Utils.IsInternetConnected(AddComponent.this)) {
            Utils.ShowAlert(AddComponent.this, this.getString(R.string.app_name), this.getString(R.string.no_internet), this.getString(R.string.done), APP_REQUEST_DO_NOTHING);
        } else {
            tsk = new HttpTask();
            if (tsk != null) {
                String params = "";
                if (jsonParams != null && jsonParams.length() > 0) {
                    String name, text;
                    int i, tot = jsonParams.length();
                    JSONArray names = jsonParams.names();
                    for (i = 0; i < tot; i++) {

                        try {
                            name = names.getString(i);
                            text = Utils.GetStringFromDict(jsonParams, name);

                            if (i == 0) {
                                params += String.format("%s=%s", name, text);
                            } else {
                                params += String.format("&%s=%s", name, text);
                            }
                        } catch (JSONException e) { }
                    }
                }

                tsk.bCanceled = false;

                // Commands whose name starts with "UpdateUser" use POST; all others use GET.
                if (cmd.startsWith("UpdateUser")) {
                    tsk.bUsePostHttp = true;
                } else {
                    tsk.bUsePostHttp = false;
                }

                tsk.mBaseUrl = baseUrl;
                tsk.mCommand = cmd;
                tsk.mParams = params;
                tsk.mCtx = this;
                // The ID lets onPostExecute find and remove this task from mHttpTasks.
                tsk.mTaskID = mTasksCounter;
                mTasksCounter++;

                // doInBackground reads mCommand rather than this argument.
                tsk.execute(cmd);
            }
        }

        return tsk;
    }


    /**
     * Clears the cached results before sending. The list is only redrawn once a reply arrives, or
     * at once when the trimmed text is empty, which empties it.
     */
    private void QueryAutoComplete() {

        JSONObject params = new JSONObject();
        _mAutoCompleteArray = null;

        String text = Utils.TrimText(_txtSearch.getText().toString()).toUpperCase();
        if (text != null && text.length() != 0) {
            try {
                params.put("responseType", "json");
                params.put("CurrentSessionId", MyApplication.mSessionId);
                // Encoded here because StartHttpTask joins raw values into the query string.
                params.put("SearchText", Utils.urlEncodeParam(text));

                String baseUrl = Main.GetServerURL(this) + "/Posts/";
                HttpTask task = StartHttpTask(baseUrl, "AutoCompleteHappinessComponent", params, false);
                // A null task means the device was offline; the spinner stays off and nothing is
                // tracked.
                if (task != null) {
                    mHttpTasks.add(task);
                    TurnRotatingIndicatorOnOff(true);
                }
            } catch (JSONException e) { }
        } else {
            UpdateSearchDisplay();
        }
    }


    private void QueryAutoCompleteError(String message) {
        Main.MyLog('e', "dbg: ### Send QueryAutoComplete Error: " + message);
        TurnRotatingIndicatorOnOff(false);
    }


    /**
     * Copies each element into a new cache and redraws; elements that are not JSON objects throw
     * and are skipped. A null array only stops the spinner.
     */
    private void QueryAutoCompleteOk(JSONArray arr, String cmd) {
        Main.MyLog('e', "dbg: ### Send QueryAutoComplete Ok");
        TurnRotatingIndicatorOnOff(false);

        if (arr != null) {
            Main.MyLog('e', "dbg: ### Send QueryAutoComplete: " + arr.length());

            int i, tot = 0;

            JSONObject rec = null, newRec = null;

            _mAutoCompleteArray = new ArrayList<JSONObject>();

            tot = arr.length();
            for (i = 0; i < tot; i++) {

                try {
                    rec = arr.getJSONObject(i);
                    if (rec != null) {

                        newRec = new JSONObject(rec.toString());
                        _mAutoCompleteArray.add(newRec);
                    }
                } catch (JSONException e) { }
            }

            UpdateSearchDisplay();
        }
    }


    /**
     * Asks for the pages of one subcategory code; the reply lands in _mPagesArray through
     * QueryPagesOk.
     */
    private void QueryPages(int code) {
        JSONObject params = new JSONObject();
        try {
            params.put("responseType", "json");
            params.put("CurrentSessionId", MyApplication.mSessionId);
            params.put("SubCategoryCode", code);

            String baseUrl = Main.GetServerURL(this) + "/Pages/";
            HttpTask task = StartHttpTask(baseUrl, "FindPagesBySubCategory", params, false);
            if (task != null) {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
        } catch (JSONException e) { }
    }


    private void QueryPagesError(String message) {
        Main.MyLog('e', "dbg: ### Send QueryPages Error: " + message);
        TurnRotatingIndicatorOnOff(false);
    }


    /**
     * Fills a new _mPagesArray with copies of each object element, then redraws the list; a null
     * array only stops the spinner.
     */
    private void QueryPagesOk(JSONArray arr, String cmd) {
        Main.MyLog('e', "dbg: ### Send QueryPages Ok");
        TurnRotatingIndicatorOnOff(false);

        if (arr != null) {
            int i, tot = 0;

            JSONObject rec = null, newRec = null;
            _mPagesArray = new ArrayList<JSONObject>();

            tot = arr.length();
            for (i = 0; i < tot; i++) {

                try {
                    rec = arr.getJSONObject(i);
                    if (rec != null) {

                        newRec = new JSONObject(rec.toString());
                        _mPagesArray.add(newRec);
                    }
                } catch (JSONException e) { }
            }

            UpdateSearchDisplay();
        }
    }


    /**
     * StartHttpTask sets every public field before execute. doInBackground runs on a worker thread
     * and onPostExecute on the UI thread, where it routes the reply by mCommand.
     */
    public class HttpTask extends AsyncTask<String, Integer, String>
    {
        public Context mCtx;
        public String mBaseUrl;
        public String mCommand;
        public String mParams;
        public int mTaskID;
        public boolean bCanceled;
        public boolean bUsePostHttp;

        @Override
        protected String doInBackground(String... params) {
            String httpResult = "";
            try {
                String cmd = mCommand;
                String url = null;

                // Without parameters the URL is just the base and the command, with no trailing
                // "?".
                if (mParams.length() > 0) {
                    url = mBaseUrl + cmd + "?" + mParams;
                } else {
                    url = mBaseUrl + cmd;
                }
                // The query string carries the session id, so only the path is logged
                String logUrl = mBaseUrl + cmd;
                // Strips the server URL and the following slash, so a base of server + "/Posts/"
                // logs as "Posts/AutoCompleteHappinessComponent...".
                Main.MyLog('d', "dbg: ***>>> " + logUrl.substring(Main.GetServerURL(mCtx).length() + 1) + "...");

                if (bUsePostHttp) {
                    httpResult = HttpHelper.httpPost(url, mCommand);
                } else {
                    httpResult = HttpHelper.httpGet(url, mCommand);
                }
            } catch (Exception e) {
                // Failures are returned as text with the 12-character "** Error ** " prefix, which
                // onPostExecute recognises and strips.
                httpResult = "** Error ** " + e.getLocalizedMessage();
                Main.MyLog('e', "dbg: >>>*** Failed1: " + httpResult);
            }
            return (httpResult);
        }

        @Override
        protected void onPostExecute(String httpResult) {

            // A cancelled task stops here without touching the list, since CancelAllHttpTasks has
            // already removed it.
            if (bCanceled) return;

            if (httpResult != null) {

                if (httpResult.startsWith("** Error ** ")) {

                    httpResult = httpResult.substring(12);
                    HandleError(httpResult);

                } else {
                    try {
                        JSONObject dict;
                        String jsonString;
                        // A reply holding an Error object with a non-empty ErrorMessage goes to
                        // HandleError; an Error object with an empty message calls neither
                        // handler; a reply without one goes to HandleGoodResult.
                        jsonString = Utils.ExtractJsonString(httpResult);
                        dict = new JSONObject(jsonString);
                        if (dict != null) {

                            JSONObject parts = Utils.GetDictFromDict(dict, "Error");
                            if (parts != null) {
                                String message = Utils.GetStringFromDict(parts, "ErrorMessage");
                                if (message.length() > 0) {

                                    int code = Utils.GetIntFromDict(parts, "ErrorCode");

                                    Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));

                                    HandleError(message);
                                }
                            } else {
                                // A "HapinessRating" item updates the simulated rating for
                                // SimulateUserMolecule; for any other command it updates the real
                                // rating and saves it into mUserDict under "HappinessRate".
                                JSONArray ExtraResponseItems = Utils.GetArrayFromDict(dict, "ExtraResponseItems");
                                if (ExtraResponseItems != null && ExtraResponseItems.length() > 0) {
                                    int rCounter, rTot = ExtraResponseItems.length();
                                    JSONObject rec = null;
                                    for (rCounter = 0; rCounter < rTot; rCounter++) {
                                        rec = ExtraResponseItems.getJSONObject(rCounter);
                                        String Key = Utils.GetStringFromDict(rec, "Key");
                                        if (Key.equalsIgnoreCase("HapinessRating")) {
                                            if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
                                                MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
                                            } else {
                                                MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");

                                                if (MyApplication.mUserDict != null) {
                                                    MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
                                                    Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
                                                }
                                            }
                                        }
                                    }
                                }

                                HandleGoodResult(dict);
                            }
                        }
                    } catch (JSONException e) {
                        // Unparsable JSON is reported through the same per-command error route as
                        // a network failure.
                        HandleError(e.getLocalizedMessage());
                    }
                }
            }

            // Runs after both success and error, so a finished task always leaves mHttpTasks
            // unless it was cancelled.
            int counter, tot = mHttpTasks.size();
            for (counter = 0; counter < tot; counter++) {
                if (mHttpTasks.get(counter).mTaskID == mTaskID) {
                    if (mHttpTasks.remove(counter) != null) {
                        if (mHttpTasks.size() == 0) {
                            Main.MyLog('i', "dbg: no more tasks !");
                        }
                    }
                    break;
                }
            }
        }

        /**
         * The two search commands stop their spinner and log; any other command shows an alert.
         */
        private void HandleError(String message) {
            if (mCommand.equalsIgnoreCase("FindPagesBySubCategory")) {
                QueryPagesError(message);
            } else if (mCommand.equalsIgnoreCase("AutoCompleteHappinessComponent")) {
                QueryAutoCompleteError(message);
            } else {
                ShowAlert(message);
            }
        }

        /**
         * A reply without a Data array is treated as an error; commands other than the two search
         * commands get no success callback.
         */
        private void HandleGoodResult(JSONObject dict) {
            if (mCommand.equalsIgnoreCase("FindPagesBySubCategory")) {
                JSONArray data = Utils.GetArrayFromDict(dict, "Data");
                if (data == null) {
                    HandleError("no data");
                } else {
                    QueryPagesOk(data, mCommand);
                }

            } else if (mCommand.equalsIgnoreCase("AutoCompleteHappinessComponent")) {
                JSONArray data = Utils.GetArrayFromDict(dict, "Data");
                if (data == null) {
                    HandleError("no data");
                } else {
                    QueryAutoCompleteOk(data, mCommand);
                }
            }
        }
    }


    /**
     * Sets bCanceled so onPostExecute returns early if it still runs, asks AsyncTask to cancel
     * with interruption, and empties the list from the front.
     */
    public void CancelAllHttpTasks() {
        if (mHttpTasks != null) {
            while (mHttpTasks.size() > 0) {
                mHttpTasks.get(0).bCanceled = true;
                mHttpTasks.get(0).cancel(true);
                mHttpTasks.remove(0);
            }
        }
    }

}
