/*
 * Lets the user pick a component from a three-level hierarchy (categories, their subcategories,
 * then pages fetched from the server) or from server autocomplete results for typed text. The pick
 * is written into a shared dictionary on MyApplication, and the screen finishes with RESULT_OK.
 * Every change of state (drill-down, back, typed text, a server reply) ends in
 * UpdateSearchDisplay, which rebuilds _mDispArray. UpdateList then refreshes the adapter, which
 * reads _mDispArray and _txtSearch straight from the activity. Typing restarts a 700 ms timer that
 * fires QueryAutoComplete, and subcategory drill-down fires QueryPages. Both run through HttpTask,
 * whose onPostExecute calls back into the matching Ok or Error method on the UI thread.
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
import android.view.MotionEvent;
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

public class HappinessComponent extends MyActivity
{
	/**
	 * Used as the result code when the screen closes without a pick, and as the request code
	 * passed to alerts.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	/**
	 * Request code for the AddCategory screen; its result is handled in onActivityResult.
	 */
	private static final int APP_REQUEST_ADD_CATEGORY = 1;

	private FontableTextView _lblTitle;
	private View _lblBlockList;
	private FontableEditText _txtSearch;
    private ListView _lstResults;
    private FontableButton _btnCancel;
    private ImageButton _btnBack;

	/**
	 * Both locks are taken in onCreate, switched off in onPause and on again in onResume, and
	 * released in onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Set false in onCreate; when the search box is empty it decides whether the blocker view is
	 * shown and which title is used.
	 */
	private boolean mNowEditing = false;
	/**
	 * Top-level categories, copied from MyApplication.mArrCategories in onCreate and shown again
	 * whenever no category is selected.
	 */
	private ArrayList<JSONObject> _mFullArray = new ArrayList<JSONObject>();
	/**
	 * Rows currently on screen, each a JSONObject with Name, Type and Code, plus ParentName and
	 * ParentCode on search rows. The adapter indexes it by list position, so a tapped position is
	 * also an index here.
	 */
	private ArrayList<JSONObject> _mDispArray = new ArrayList<JSONObject>();
	/**
	 * Pages of the selected subcategory. Null means they are not loaded yet: btnMorePressed nulls
	 * it before QueryPages, and onResume asks again while it is null.
	 */
	private ArrayList<JSONObject> _mPagesArray = new ArrayList<JSONObject>();
	/**
	 * Last autocomplete results for the current text; null means none yet, and onResume re-queries
	 * while text is present and this is null.
	 */
	private ArrayList<JSONObject> _mAutoCompleteArray = null;
	/**
	 * Drill-down state. With both null the top level is shown; with only the category set its
	 * subcategories are shown; with the subcategory also set its pages are shown.
	 */
	private JSONObject _mParentCategory = null;
	private JSONObject _mParentSubCategory = null;
    private String _mCalledFrom;
    /**
     * Parsed from the defVal extra; its Name picks the row to preselect.
     */
    private JSONObject _mDefVal;
    /**
     * Index into _mDispArray of the highlighted row, -1 for none; set in onCreate from the default
     * and on every tap.
     */
    private int _mSelection;

    /**
     * X of the last ACTION_UP on the list, stored by the touch listener before the item click
     * runs, so the click can tell whether the right-hand "more" area was hit.
     */
    private int clickXpos = 0;
    /**
     * Row indexes of the chosen category and subcategory, -1 when none; passed to AddCategory as
     * aux1 and aux2.
     */
    private int _mAux1 = -1;
    private int _mAux2 = -1;

    private void FilterList()
    {
		String lastVal = "";
		ArrayList<JSONObject> _tmpArr = new ArrayList<JSONObject>();

        for (JSONObject rec : _mDispArray) {
            String filterValue = Utils.GetFilterValue(rec);

            if (!filterValue.equalsIgnoreCase(lastVal)) {
                try {
                    JSONObject newRec = new JSONObject(rec.toString());
                    _tmpArr.add (newRec);
                }
                catch (JSONException e)
                {}
                lastVal = filterValue;
            }
        }

        _mDispArray.clear();
		int tot = _tmpArr.size();
        for (int i=0 ; i<tot ; i++) {
			try {
                JSONObject newRec = new JSONObject(_tmpArr.get(i).toString());
                _mDispArray.add(newRec);
            }
			catch (JSONException e)
			{}
        }
    }

	/**
	 * Shows or hides the blocker view laid over the list.
	 */
	private void UpdateBlockerField (boolean bOn)
	{
		_lblBlockList.setVisibility (bOn ? View.VISIBLE : View.GONE);
	}

	private boolean myContainsString (String src, String other)
	{
		return src.indexOf (other) != -1;
	}

    /**
     * Rebuilds _mDispArray from the current state and redraws. Search text is trimmed and
     * upper-cased. Back is hidden and Cancel shown by default, and the two are swapped once a
     * category is opened.
     */
    private void UpdateSearchDisplay()
    {
    	String searchText = Utils.TrimText(_txtSearch.getText().toString()).toUpperCase();

    	_btnBack.setVisibility(View.GONE);
    	_btnCancel.setVisibility(View.VISIBLE);

		// Empty search box: show the level of the hierarchy chosen by the two parent fields.
		if (searchText.length() == 0) {
			UpdateBlockerField (mNowEditing);

			if (mNowEditing)
				_lblTitle.setText("Search component");
			else {
				// Title depends on the caller; for any other caller the title keeps its previous
				// text.
				if (_mCalledFrom.equalsIgnoreCase("NewPostScreen"))
					_lblTitle.setText("Talk about your");
				if (_mCalledFrom.equalsIgnoreCase("Explore"))
					_lblTitle.setText("Look at...");
			}

	    	if (_mParentCategory == null)
	    	{
				// Top level: the same record objects from _mFullArray are put back in the display
				// list.
				_mDispArray.clear();

				int tot = _mFullArray.size();
		        for (int i=0 ; i<tot ; i++) {
		        	JSONObject newRec = _mFullArray.get(i);
	           		_mDispArray.add(newRec);
		        }

	    	}
	    	else if (_mParentSubCategory == null)
	    	{
	    		_lblTitle.setText(Utils.GetStringFromDict(_mParentCategory, "Name"));
		    	_btnBack.setVisibility(View.VISIBLE);
		    	_btnCancel.setVisibility(View.GONE);

	    		// Subcategories come from the SubCategories array inside the category record
	    		// stored by btnMorePressed.
	    		JSONArray newArr = Utils.GetArrayFromDict(_mParentCategory, "SubCategories");

		        _mDispArray.clear();
				int tot = newArr.length();
		        for (int i=0 ; i<tot ; i++) {
		            try
		            {
		            	JSONObject newRec = newArr.getJSONObject(i);
		           		_mDispArray.add(newRec);
		            }
		            catch (JSONException e)
		            {}
		        }
	    	}
	    	else
	    	{
				_lblTitle.setText(Utils.GetStringFromDict(_mParentSubCategory, "Name"));
		    	_btnBack.setVisibility(View.VISIBLE);
		    	_btnCancel.setVisibility(View.GONE);

				_mDispArray.clear();

				// While the pages request is pending the list is empty; QueryPagesOk fills
				// _mPagesArray and comes back here.
				if (_mPagesArray != null) {
					int tot = _mPagesArray.size();
					for (int i = 0; i < tot; i++) {
						JSONObject newRec = _mPagesArray.get(i);
						_mDispArray.add(newRec);
					}
				}
	    	}
		}
		else
		{
			// Non-empty search box: the hierarchy is replaced by search rows.
			UpdateBlockerField (false);

			_lblTitle.setText("Search component");
			_mDispArray.clear();

			// Outside Explore the first row offers creating a new component named by the typed
			// text, upper-cased: typing " yoga " gives a row named "YOGA" of type CreateHapComp.
			if (!_mCalledFrom.equalsIgnoreCase("Explore")) {
				// add first row with search option
				try {
					JSONObject newRec = new JSONObject();
					newRec.put("Code", "");
					newRec.put("Name", searchText);
					newRec.put("Type", "CreateHapComp");
					_mDispArray.add(newRec);
				} catch (JSONException e) {
				}
			}

			if (_mAutoCompleteArray != null)
			{
				int tot = _mAutoCompleteArray.size();
			    for (int i=0 ; i<tot ; i++) 
			    {
			        JSONObject oldRec = _mAutoCompleteArray.get(i);
			        // Autocomplete fields are mapped to row fields, and ItemType gets an "Entity-"
			        // prefix. An item of type Page becomes Entity-Page with its subcategory as
			        // parent; a SubCategory gets its category as parent; a Category gets no
			        // parent.
			        String Code = Utils.GetStringFromDict (oldRec, "ItemCode");
					String Name = Utils.GetStringFromDict (oldRec, "ItemText");
			        String Type = "Entity-" + Utils.GetStringFromDict (oldRec, "ItemType");
			        
			        // add row
					try
					{
						JSONObject newRec = new JSONObject();
						newRec.put ("Code", Code);
						newRec.put ("Name", Name);
						newRec.put ("Type", Type);
						if (Type.equalsIgnoreCase ("Entity-Page"))
						{
							newRec.put ("ParentName", Utils.GetStringFromDict (oldRec, "SubCategoryName"));
							newRec.put ("ParentCode", Utils.GetStringFromDict (oldRec, "SubCategoryCode"));
						}
						else if (Type.equalsIgnoreCase ("Entity-SubCategory"))
						{
							newRec.put ("ParentName", Utils.GetStringFromDict (oldRec, "CategoryName"));
							newRec.put ("ParentCode", Utils.GetStringFromDict (oldRec, "CategoryCode"));
						}
						_mDispArray.add (newRec);
					}
					catch (JSONException e)
					{}
			    }
			    
			    // The placeholder row is added only for Explore, where there is no create row, and
			    // only when results arrived and are empty. While results are null (pending or
			    // failed) nothing is added.
			    if (tot == 0 && _mCalledFrom.equalsIgnoreCase("Explore"))
			    {
					// add row (no match found)
					try
					{
						JSONObject newRec = new JSONObject();
						newRec.put ("Code", "");
						newRec.put ("Name", "No match found");
						newRec.put ("Type", "NoMatchFound");
						_mDispArray.add (newRec);
					}
					catch (JSONException e)
					{}
			    }
			}
		}

        // Runs for every branch above, so the list always reflects the rebuilt array.
        UpdateList();
    }
    
    /**
     * Posts the refresh to the UI thread. The first call sets a new adapter; later calls notify
     * the existing one, which rereads _mDispArray.
     */
    private void UpdateList() {
    	
		// trigger listview in UI thread
		runOnUiThread (new Runnable() {
            public void run() {
        		if (_lstResults != null)
        		{
		            HappinessComponentAdapter adapter = (HappinessComponentAdapter)_lstResults.getAdapter();
		            if (adapter == null) {
		                _lstResults.setAdapter(new HappinessComponentAdapter (HappinessComponent.this));
		            	}
		            else {
		            	adapter.UpdateData();
		                adapter.notifyDataSetChanged(); 
		            }
        		}
            }
        });    	
    }

    /**
     * Starts an analytics session for this screen; onStop ends it.
     */
    protected void onStart() {
    	super.onStart();

		// Start the flurry session with your apiKey
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_happiness_component);

		// Tells the application which screen is now in front.
		MyApplication.getInstance().SetNowInScreen (this, "HappinessComponent");

		_mFullArray.clear();
		_mDispArray.clear();

		// get parameters passed from the activity
    	Bundle data = getIntent().getExtras();
    	
		// calledFrom picks the title, whether a create row is offered and which shared dictionary
		// receives the pick.
		if (data != null) {
			_mCalledFrom = data.getString("calledFrom");
			String defVal = data.getString("defVal");

			_mDefVal = null;
			// defVal is the JSON text of a previous pick; text that fails to parse leaves no
			// default.
			if (defVal.length() > 0) {
				try {
					_mDefVal = new JSONObject (defVal);
				}
				catch (JSONException e)
				{
					_mDefVal = null;
				}
			}

			// Each category is serialized once and parsed twice, so the full list and the display
			// list hold separate objects. A parse failure ends the loop, keeping the rows added
			// before it.
			try {
				int tot = MyApplication.mArrCategories.size();
			    for (int i=0 ; i<tot ; i++) {
			        String szOldRec = MyApplication.mArrCategories.get(i).toString();
			        
			        JSONObject newRec1 = new JSONObject(szOldRec);
		            _mFullArray.add(newRec1);

			        JSONObject newRec2 = new JSONObject(szOldRec);
			        _mDispArray.add (newRec2);
			    }
			}
			catch (JSONException e)
			{}

			// Each screen start begins at the top level with no pages or search results.
			_mParentCategory = null;
			_mParentSubCategory = null;
			_mAux1 = -1;
			_mAux2 = -1;
			_mPagesArray = null;
			_mAutoCompleteArray = null;

			_mSelection = -1;
        	// Preselects the first top-level row whose Name matches the default's Name ignoring
        	// case, e.g. default "Sports" matches a row "SPORTS".
        	if (_mDefVal != null)
        	{
        		String defaultName = Utils.GetStringFromDict (_mDefVal, "Name");
        	
	        	int tot = _mDispArray.size();
	        	for (int i=0 ; i<tot ; i++)
	        	{
	        		JSONObject rec = _mDispArray.get (i);
	        		String value = Utils.GetStringFromDict (rec, "Name");
	        		if (value.equalsIgnoreCase(defaultName))
	        		{
	        			_mSelection = i;
	        			break;
	        		}
	        	}
        	}
    	}

		// get references to UI controls
        _lblTitle = (FontableTextView)findViewById(R.id.lblTitle);
        _lblBlockList = this.findViewById(R.id.lblBlockList);
        _lblBlockList.setVisibility(View.GONE);
        _txtSearch = (FontableEditText)findViewById(R.id.txtSearch);
        // Every edit restarts the 700 ms timer, so typing "abc" quickly sends one request about
        // 700 ms after the last key.
        _txtSearch.addTextChangedListener (new TextWatcher()
        {
			@Override
			public void afterTextChanged (Editable s)
			{
				TriggerQueryAutoComplete (700);
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
		});

		mNowEditing = false;
		// Accepts an inserted chunk only if it is all letters, digits and spaces; any other chunk
		// is dropped whole, so pasting "a-b" inserts nothing. Empty input passes so deletions
		// still work, and a second filter caps the text at 30 characters.
		_txtSearch.setFilters(new InputFilter[]{ 
				new InputFilter() {
				public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) { 
				    if(src.equals("") || src.toString().matches("[a-zA-Z0-9 ]+")){
				        return src;
				    } 
				    return ""; 
				}
		}, new InputFilter.LengthFilter(30) });
		
		_lstResults = (ListView)findViewById(R.id.lstResults);
		// Returns false so the list still handles the touch and fires its item click.
		_lstResults.setOnTouchListener (new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				 switch (evt.getAction()) {

				 	// remember where the touch ended, to tell whether the more button was tapped
				 	case MotionEvent.ACTION_UP:
				 		clickXpos = (int)evt.getX(); 
						break;
	             	}
				 return false;
			}
		});
		_lstResults.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) 
			{
				Main.PlayButtonClick(HappinessComponent.this);
				_mSelection = position;
				JSONObject rec = _mDispArray.get(_mSelection);
								
				boolean bIsMore = false;

				// A tap counts as "more" when it ends within 42 dp of the row's right edge. If
				// that converts to 126 px on a 1080 px row, taps past x = 954 qualify.
				if (clickXpos > view.getWidth()-Splash.CalcDPIToReal (HappinessComponent.this, 42))
					bIsMore = true;
				// A row with no deeper level (a search row, the create row, a category without
				// SubCategories) takes the tap as a normal one.
				if (Utils.TrimText (_txtSearch.getText().toString()).length() > 0 || (_mParentCategory == null && Utils.GetArrayFromDict (rec, "SubCategories") == null))
					bIsMore = false;

				// "More" drills down a level; any other tap takes the row as the pick.
				if (bIsMore) 
					btnMorePressed (rec, _mSelection);
				else	
					btnDetailsPressed (rec, _mSelection);
		   }
		});
		
		_btnCancel = (FontableButton)findViewById(R.id.btnCancel);
		_btnCancel.setOnClickListener (new View.OnClickListener() 
		{
			public void onClick (View v) 
			{
				Main.PlayButtonClick(HappinessComponent.this);
				// Cancel closes without storing anything; onActivityResult in a caller can tell
				// this apart from RESULT_OK.
				setResult (HappinessComponent.APP_REQUEST_DO_NOTHING);
				finish();
			}
		});

		_btnBack = (ImageButton)findViewById(R.id.btnBack);
		_btnBack.setOnClickListener (new View.OnClickListener() 
		{
			public void onClick (View v) 
			{
				Main.PlayButtonClick(HappinessComponent.this);
		    	// Back pops the innermost level first and resets its row index. At the top level
		    	// the button is hidden, so neither branch runs.
		    	if (_mParentSubCategory != null)
		    	{
		    		_mAux2 = -1;
		    		_mParentSubCategory = null;
		    		UpdateSearchDisplay();
		    	}
		    	else if (_mParentCategory != null)
		    	{
		    		_mAux1 = -1;
		    		_mParentCategory = null;
		    		UpdateSearchDisplay();
		    	}
			}
		});
		
		ImageButton ib = (ImageButton)findViewById(R.id.btnCloseSearch);
		ib.setOnClickListener (new View.OnClickListener() 
		{
			public void onClick (View v) 
			{
				Main.PlayButtonClick(HappinessComponent.this);
				// Clearing the text also restarts the timer through the watcher, and that later
				// query redraws with empty text. Nulling the results and redrawing here switches
				// the list back at once.
				_txtSearch.setText("");
				_mAutoCompleteArray = null;
				UpdateSearchDisplay();
			}
		});

		// prevent app from sleeping
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock and keyguard lock taken here are released in onPause and taken again in onResume.
        mWakeLock = pm.newWakeLock (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Keeps the screen on and wakes it while this screen is active.
        mWakeLock.acquire();

        // Disables the keyguard for as long as the screen holds mKeyguardLock.
        KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService (Context.KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock ("TAG");
        mKeyguardLock.disableKeyguard();
 	}

 	protected void onDestroy()
 	{
 		// Cancelling first marks every pending task, so no reply is handled after destruction.
 		CancelAllHttpTasks();

       if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}

		// Release runs only while the lock is still held, since onPause may already have switched
		// it off.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
		}

		super.onDestroy();
 	}
 	
	@Override	
	protected void onResume()
	{
		super.onResume();

		// Pairs with the false call in onPause, taking the locks again.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);

		// Redraws, then re-requests data whose requests onPause cancelled: pages for an open
		// subcategory, and results for text that has none.
		UpdateSearchDisplay();
		UpdateList();

		if (_mParentSubCategory != null && _mPagesArray == null)
			QueryPages (Utils.GetIntFromDict (_mParentSubCategory, "Code"));
		if (Utils.TrimText (_txtSearch.getText().toString()).length() > 0 && _mAutoCompleteArray == null)
			QueryAutoComplete();

        // Restores the highlight from onCreate or from the last tap.
        if (_mSelection != -1) 
        {
    		_lstResults.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
            _lstResults.setSelection (_mSelection);
        }
	}

	@Override	
	protected void onPause() 
	{
		// Pending requests, the timer and the spinner are all stopped; onResume starts the needed
		// requests again.
		CancelAllHttpTasks();
		StopQueryAutoCompleteTimer();
		TurnRotatingIndicatorOnOff (false);

		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
		super.onPause();
	}

	/**
	 * A non-zero start time marks a scheduled autocomplete run; zero means none is pending.
	 */
	private long mQueryAutoCompleteTimerStartTime = 0;
	private Handler mQueryAutoCompleteTimerHandler = new Handler();
	private Runnable mQueryAutoCompleteTimerTask = new Runnable()
	{
		@Override
		public void run() 
		{
			// Runs only if not stopped meanwhile, and clears the mark before querying.
			if (mQueryAutoCompleteTimerStartTime != 0) 
			{
				mQueryAutoCompleteTimerHandler.removeCallbacks (mQueryAutoCompleteTimerTask);
				mQueryAutoCompleteTimerStartTime = 0;
				QueryAutoComplete();
			}
		}
	};

	/**
	 * Removes a pending run, if any, so no query fires.
	 */
	private void StopQueryAutoCompleteTimer() 
	{
		if (mQueryAutoCompleteTimerStartTime != 0) 
		{
			mQueryAutoCompleteTimerHandler.removeCallbacks (mQueryAutoCompleteTimerTask);
			mQueryAutoCompleteTimerStartTime = 0;
		}
	}

	/**
	 * After StopQueryAutoCompleteTimer the start time is 0, so the block always runs and the delay
	 * restarts from this call.
	 */
	private void TriggerQueryAutoComplete (long delay) 
	{
		StopQueryAutoCompleteTimer();

		if (mQueryAutoCompleteTimerStartTime == 0) 
		{
			mQueryAutoCompleteTimerStartTime = System.currentTimeMillis();
			mQueryAutoCompleteTimerHandler.removeCallbacks (mQueryAutoCompleteTimerTask);
			mQueryAutoCompleteTimerHandler.postDelayed (mQueryAutoCompleteTimerTask, delay);
		}
	}
	
  	// Android Back button
  	public boolean onKeyDown (int keyCode, KeyEvent event) 
  	{
  		// close this screen without a result
  		if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
			// Back closes without a pick, the same as Cancel.
			Main.PlayButtonClick(HappinessComponent.this);
    		setResult (HappinessComponent.APP_REQUEST_DO_NOTHING);
			finish();
    	} 
    	
    	// Menu is consumed so the standard menu does not open.
    	if (keyCode == KeyEvent.KEYCODE_MENU) 
    	{
			// dummy so the standard menu won't appear
    		return true;
		}
    	
    	// Every other key, and Back after finish, goes to the default handling.
    	return super.onKeyDown(keyCode, event);
  	}

  	/**
  	 * Handles a tap in the "more" area. The search box and results are cleared first, so the
  	 * hierarchy view is shown afterwards.
  	 */
  	private void btnMorePressed(JSONObject rec, int index)
  	{
    	_txtSearch.setText("");
		_mAutoCompleteArray = null;

		if (rec != null) {
	    	// At the top level the tapped category is copied and becomes the parent; its index
	    	// goes to aux1 and aux2 is reset.
	    	if (_mParentCategory == null)
	    	{
		        try {
		        	_mParentCategory = new JSONObject (rec.toString());
					_mAux1 = index;
					_mAux2 = -1;
					
					Main.MyLog ('v', "dbg: ### tapped on category " + _mParentCategory);
		        }
		        catch (JSONException e)
		        {}
	    	}
	    	else if (_mParentSubCategory != null)
	    	{
	    		// Pages have no deeper level, so a "more" tap there counts as a pick and skips the
	    		// redraw.
	    		btnDetailsPressed(rec, index);
	    		return;
	    	}
	    	else
	    	{
		        try {
		        	// At the subcategory level the tapped row is copied as parent, its pages are
		        	// cleared and requested by its integer Code, and the list stays empty until
		        	// the reply.
		        	_mParentSubCategory = new JSONObject (rec.toString());
		        	_mAux2 = index;
					
					Main.MyLog ('v', "dbg: ### tapped on sub-category " + _mParentSubCategory);

		        	int code = Utils.GetIntFromDict (rec, "Code");
		        	_mPagesArray = null;
		        	QueryPages (code);
		        }
		        catch (JSONException e)
		        {}
	    	}
		}

    	UpdateSearchDisplay();
  	}
  	
  	/**
  	 * Acts on a picked row by its Type. NoMatchFound is ignored; CreateHapComp opens AddCategory;
  	 * any other type is stored for the caller and ends the screen with RESULT_OK. A caller other
  	 * than NewPostScreen or Explore still gets RESULT_OK, but nothing is stored.
  	 */
  	private void btnDetailsPressed (JSONObject rec, int index) 
  	{
		String value = Utils.GetStringFromDict (rec, "Name");
		String type = Utils.GetStringFromDict (rec, "Type");
		String code = Utils.GetStringFromDict (rec, "Code");
		
		// process
		if (type.equalsIgnoreCase("NoMatchFound"))
		{
			// do nothing
			return;
		}
		else if (type.equalsIgnoreCase("CreateHapComp"))
		{
			Intent myIntent = new Intent (HappinessComponent.this, AddCategory.class);
	        // The name sent is the trimmed typed text as entered, not the upper-cased name shown
	        // on the create row.
	        myIntent.putExtra ("name", Utils.TrimText (_txtSearch.getText().toString()));
	        myIntent.putExtra ("calledFrom", "HappinessComponent");
			myIntent.putExtra ("aux1", _mAux1);
			myIntent.putExtra ("aux2", _mAux2);
	        HappinessComponent.this.startActivityForResult (myIntent, APP_REQUEST_ADD_CATEGORY);
	        return;
		}
		else
		{
			// The pick is stored for the new-post screen and its filters are saved.
			if (_mCalledFrom.equalsIgnoreCase("NewPostScreen")) 
			{
				MyApplication.mNewPost_ComponentDict = new JSONObject();
				try
				{
					MyApplication.mNewPost_ComponentDict.put ("Name", value);
					MyApplication.mNewPost_ComponentDict.put ("Type", type);
					MyApplication.mNewPost_ComponentDict.put ("Code", code);
					
					Utils.SaveNewPostFilters (HappinessComponent.this);
				}
				catch (JSONException e)
				{}
			}
			
			if (_mCalledFrom.equalsIgnoreCase("Explore")) 
			{
				MyApplication.mExplore_ComponentDict = new JSONObject();
				try
				{
					MyApplication.mExplore_ComponentDict.put ("Name", value);
					MyApplication.mExplore_ComponentDict.put ("Type", type);
					MyApplication.mExplore_ComponentDict.put ("Code", code);
					// Search rows carry their parent; a browsed row's parent is the level shown.
					JSONObject parentRec = _mParentSubCategory != null ? _mParentSubCategory : _mParentCategory;
					// Search rows carry their own ParentCode and ParentName, which are empty for
					// categories. When browsing, the parent is the innermost open level, so a pick
					// at the top level stores no parent.
					if (Utils.TrimText (_txtSearch.getText().toString()).length() > 0)
					{
						MyApplication.mExplore_ComponentDict.put ("ParentCode", Utils.GetStringFromDict (rec, "ParentCode"));
						MyApplication.mExplore_ComponentDict.put ("ParentName", Utils.GetStringFromDict (rec, "ParentName"));
					}
					else if (parentRec != null)
					{
						MyApplication.mExplore_ComponentDict.put ("ParentCode", Utils.GetStringFromDict (parentRec, "Code"));
						MyApplication.mExplore_ComponentDict.put ("ParentName", Utils.GetStringFromDict (parentRec, "Name"));
					}
					
					Utils.SaveExploreFilters (HappinessComponent.this);
				}
				catch (JSONException e)
				{}
			}

			// Returns the intent that started this screen as the result data.
			Intent intent = getIntent();
			setResult (RESULT_OK, intent);
			finish();
		}
  	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		//handle any activity def'd above
		switch (requestCode) 
		{
			case APP_REQUEST_ADD_CATEGORY:
				// Any result from AddCategory other than 0 also closes this screen with RESULT_OK;
				// a 0 result leaves the list open.
				if (resultCode != APP_REQUEST_DO_NOTHING)
				{
					Intent intent = getIntent();
					setResult (RESULT_OK, intent);
					finish();
				}
				
    			break;
		}
	}

	/**
	 * Reads rows and the search text straight from the activity. Count is the number of display
	 * rows, and item and id are both the position.
	 */
	private static class HappinessComponentAdapter extends BaseAdapter
	{
		private HappinessComponent mCtx;
		private LayoutInflater mInflater;

		public HappinessComponentAdapter (Context context) 
		{
		    mInflater = LayoutInflater.from (context);
		    mCtx = (HappinessComponent)context;
			UpdateData();
		}
		
		public void UpdateData() {}

	    public int getCount() {
	        return mCtx._mDispArray.size();
	    }

	    public Object getItem (int position) {
	        return position;
	    }

	    public long getItemId (int position) {
	        return position;
	    }

	    /**
	     * Inflates a fresh view on every call, choosing among three layouts by the row's Type and
	     * by whether search text is present.
	     */
	    public View getView (int listPosition, View convertView, final ViewGroup parent) 
	    {
	    	int position = listPosition;
	    	ProfileCellViewHolder holder = new ProfileCellViewHolder();
	    	int CatCode;
	    	int color;
	    	int newImageId;

	    	JSONObject rec = mCtx._mDispArray.get (position);
			boolean bIsPage = false;
			boolean bHasMore = false;

			String Type = Utils.GetStringFromDict (rec, "Type");

			// Create row: the typed name with a fixed prompt underneath and a default logo.
			if (Type.equalsIgnoreCase("CreateHapComp")) {
				convertView = mInflater.inflate (R.layout.list_item_create_component, null);
				holder.lblName = (FontableTextView)convertView.findViewById(R.id.lblName);
				holder.lblIn = (FontableTextView)convertView.findViewById(R.id.lblIn);
				holder.imgPageIcon = (ImageView)convertView.findViewById(R.id.imgPageIcon);
				holder.imgIcon = (iOSCircleView)convertView.findViewById(R.id.imgIcon);
				convertView.setTag (holder);

				String name = Utils.GetStringFromDict (rec, "Name");
				holder.lblName.setText(name);
				holder.lblIn.setText(mCtx.getString(R.string.tap_to_create_a_new_discussion_topic));
				holder.imgPageIcon.setImageResource(R.drawable.generic_logo_88);
			} else if (Type.equalsIgnoreCase("NoMatchFound")) {
				convertView = mInflater.inflate (R.layout.list_item_single_line, null);
				holder.lblName = (FontableTextView)convertView.findViewById(R.id.lblName);
				convertView.setTag (holder);

				holder.lblName.setText("No match found");
			} else {
				// An arrow is shown for a category holding a SubCategories array and for a
				// subcategory whose PagesCount is above 0; pages get a suffix on their name.
				if (Type.equalsIgnoreCase("Entity-Category")) {
					JSONArray subs = Utils.GetArrayFromDict(rec, "SubCategories");
					if (subs != null)
						bHasMore = true;
				}

				if (Type.equalsIgnoreCase("Entity-SubCategory")) {
					int PagesCount = Utils.GetIntFromDict(rec, "PagesCount");
					if (PagesCount > 0)
						bHasMore = true;
				}

				if (Type.equalsIgnoreCase("Entity-Page"))
					bIsPage = true;

				String searchText = Utils.TrimText(mCtx._txtSearch.getText().toString());
				// Search rows use the two-line layout, with "in <parent>" underneath when the row
				// has a parent.
				if (searchText.length() > 0) {
					convertView = mInflater.inflate(R.layout.list_item_create_component, null);
					holder.lblName = (FontableTextView) convertView.findViewById(R.id.lblName);
					holder.lblIn = (FontableTextView) convertView.findViewById(R.id.lblIn);
					holder.imgPageIcon = (ImageView) convertView.findViewById(R.id.imgPageIcon);
					holder.imgIcon = (iOSCircleView) convertView.findViewById(R.id.imgIcon);
					convertView.setTag(holder);

					String subText;
					String ParentName = Utils.GetStringFromDict(rec, "ParentName");

					if (ParentName.length() > 0)
						subText = "in " + ParentName;
					else
						subText = "";

					String name = Utils.GetStringFromDict(rec, "Name");
					holder.lblName.setText(name);
					holder.lblIn.setText(subText);

					// if category, show category circle color
					if (Type.equalsIgnoreCase("Entity-Category")) {
						// set category icon
						holder.imgPageIcon.setImageBitmap (null);
						CatCode = Utils.GetIntFromDictWithDef(rec, "Code", -1);
						color = Utils.ColorForCategoryByCode(CatCode);
						newImageId = Utils.ResIdFromCatCode (CatCode);
						holder.imgIcon.SetCircleWithColor(color, color, newImageId);
						holder.imgIcon.setImageWidth(Splash.CalcDPIToReal (mCtx, 24));
					}

					// subcategories
					if (Type.equalsIgnoreCase("Entity-SubCategory")) {
						// set category icon
						holder.imgPageIcon.setImageBitmap (null);
						// Search subcategory rows keep their category's code in ParentCode, so the
						// icon colour and image come from it.
						CatCode = Utils.GetIntFromDictWithDef(rec, "ParentCode", -1);
						color = Utils.ColorForCategoryByCode(CatCode);
						newImageId = Utils.ResIdFromCatCode(CatCode);
						holder.imgIcon.SetCircleWithColor(color, color, newImageId);
						holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
					}

					// pages
					if (Type.equalsIgnoreCase("Entity-Page")) {
						// set page pic
						int PageCode = Utils.GetIntFromDictWithDef(rec, "Code", -1);
						// Page picture path is built from the page Code and loaded into the icon
						// with a 96 by 96 size and a default drawable; an IOException leaves the
						// row as it is.
						String imgPath = "http://content.sample-site.example/images/pages/page_" + PageCode + ".png";

						try {
							ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_88);
						} catch (IOException e) {
						}
					}
				} else {
					// Browse rows use the layout with the arrow and separator.
					convertView = mInflater.inflate(R.layout.list_item_happiness_component, null);
					holder.lblName = (FontableTextView) convertView.findViewById(R.id.lblName);
					holder.lblVertSep = convertView.findViewById(R.id.lblVertSep);
					holder.imgPageIcon = (ImageView) convertView.findViewById(R.id.imgPageIcon);
					holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
					holder.imgIcon = (iOSCircleView) convertView.findViewById(R.id.imgIcon);
					holder.index = position;
					convertView.setTag(holder);

					if (rec != null) {
						String name = Utils.GetStringFromDict(rec, "Name");
						if (bIsPage)
							holder.lblName.setText(name + " (crowd created)");
						else
							holder.lblName.setText(name);
					}

					// INVISIBLE keeps the space of the arrow and separator, so names stay aligned
					// across rows.
					if (bHasMore) {
						holder.imgArrow.setVisibility(View.VISIBLE);
						holder.lblVertSep.setVisibility(View.VISIBLE);
					} else {
						holder.imgArrow.setVisibility(View.INVISIBLE);
						holder.lblVertSep.setVisibility(View.INVISIBLE);
					}

					// categories
					if (Type.equalsIgnoreCase("Entity-Category")) {
						// set category icon
						holder.imgPageIcon.setImageBitmap (null);
						CatCode = Utils.GetIntFromDictWithDef(rec, "Code", -1);
						color = Utils.ColorForCategoryByCode(CatCode);
						newImageId = Utils.ResIdFromCatCode(CatCode);
						holder.imgIcon.SetCircleWithColor(color, color, newImageId);
						holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
					}

					// subcategories
					if (Type.equalsIgnoreCase("Entity-SubCategory")) {
						// set category circle color
						holder.imgPageIcon.setImageBitmap (null);
						// Browsed subcategory records carry their category in CategoryCode, unlike
						// search rows, and show only a coloured circle with no image.
						CatCode = Utils.GetIntFromDictWithDef(rec, "CategoryCode", -1);
						color = Utils.ColorForCategoryByCode(CatCode);
						holder.imgIcon.SetCircleWithColor(color, -1, 0);
					}

					// pages
					if (Type.equalsIgnoreCase("Entity-Page")) {
						// set page pic
						int PageCode = Utils.GetIntFromDictWithDef(rec, "Code", -1);
						String imgPath = "http://content.sample-site.example/images/pages/page_" + PageCode + ".png";

						try {
							ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_88);
						} catch (IOException e) {
						}
					}
				}
			}
	        
	        return convertView;
	    }
	
	    /**
	     * View references for one row; index is set only on browse rows.
	     */
	    static class ProfileCellViewHolder {
	        FontableTextView lblName;
	        View lblVertSep;
	        FontableTextView lblIn;
	        ImageView imgPageIcon;
	        ImageView imgArrow;
	        iOSCircleView imgIcon;
	        int index;
	    }
	}
	
	

 	// *************
 	// * HTTP Stuff
 	// *************

	private boolean bActIndIsOn = false;
	/**
	 * Acts only when the state changes, so repeated calls neither restart nor double-stop the
	 * animation.
	 */
	private void TurnRotatingIndicatorOnOff (boolean bOn)
 	{
     	if (bOn != bActIndIsOn)
     	{
        	bActIndIsOn = bOn; 
     		ImageView actInd = (ImageView)this.findViewById (R.id.actInd);
         	if (bOn) 
         	{
         		actInd.setImageResource (R.anim.xml_rotate_white);
         		Animation anim = AnimationUtils.loadAnimation (this, R.anim.xml_rotate_white);
         		actInd.startAnimation(anim);
         	}
         	else	
         	{
         		actInd.clearAnimation();
         		actInd.setImageResource (0);
         	}
     	}
    }
 	
 	private void ShowAlert (String text)
	{
		// Shows a plain alert with the app name as title and a Done button.
		Utils.ShowAlert (this, getString (R.string.app_name), text, getString (R.string.done), APP_REQUEST_DO_NOTHING);
	}


	// HTTP tasks stuff & helpers
    
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    public int mTasksCounter = 1;

    /**
     * Each task is marked cancelled before cancel(true), so a reply that is delivered anyway is
     * skipped in onPostExecute.
     */
    public void CancelAllHttpTasks()
    {
    	if (mHttpTasks != null)
    	{
    		while (mHttpTasks.size() > 0)
    		{
    			mHttpTasks.get(0).bCanceled = true;
    			mHttpTasks.get(0).cancel(true);
    			mHttpTasks.remove(0);
    		}
    	}
    }

    /**
     * Runs one server request off the UI thread, then on the UI thread parses the JSON reply and
     * dispatches on mCommand to the activity's Ok or Error methods.
     */
    public class HttpTask extends AsyncTask<String, Integer, String>
    {
		public int mTaskID;
		public Context mCtx;
		public String mBaseUrl;
		public String mCommand;
		public String mParams;
		public boolean bCanceled;
		public boolean bUsePostHttp;

		protected String doInBackground (String... urls)
		{
        	String result;
        	try 
        	{
        		String cmd = mCommand;
        		String url;
        		
        		// The URL is base + command, plus "?" and the params when there are any, e.g.
        		// "/Posts/AutoCompleteHappinessComponent?SearchText=YOGA" after the server
        		// address.
        		if (mParams.length() > 0)
        			url = mBaseUrl + cmd + "?" + mParams;
        		else
        			url = mBaseUrl + cmd;
        		
                // The log drops the server address and the character after it.
                Main.MyLog ('d', "dbg: ***>>> " + url.substring (Main.GetServerURL(mCtx).length()+1) + "...");
				// Commands starting with UpdateUser use POST; all others use GET.
				if (bUsePostHttp)
					result = HttpHelper.httpPost(url, mCommand);
				else
					result = HttpHelper.httpGet (url, mCommand);
        	}
            catch (Exception e) 
        	{
            	// Failures come back as text with the 12-character "** Error ** " prefix, which
            	// onPostExecute detects and strips with substring(12).
            	result = "** Error ** " + e.getLocalizedMessage();
                Main.MyLog ('e', "dbg: >>>*** Failed1: " + result);
        	}
        	
            return result;
        }

		protected void onPostExecute (String httpResult)
		{
			// Cancelled tasks skip all handling, including removal from the list, which
			// CancelAllHttpTasks has already done.
			if (!bCanceled)
			{
	        	if (httpResult != null)
	        	{
		        	if (httpResult.startsWith ("** Error ** "))
		        	{
		        		HandleError (httpResult.substring (12));
		        	}
		        	else
		        	{
		        		try {
							// A reply with an Error object and a non-empty ErrorMessage is
							// reported as an error. An Error object whose message is empty is
							// neither reported nor handled as success.
							JSONObject myDict = new JSONObject (Utils.ExtractJsonString (httpResult));
							if (myDict != null) {
								JSONObject error = Utils.GetDictFromDict(myDict, "Error");
								if (error != null) {
									String message = Utils.GetStringFromDict(error, "ErrorMessage");
									if (message.length() > 0) {
										int code = Utils.GetIntFromDict(error, "ErrorCode");
										Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
										HandleError(message);
									}
								} else {
									// scan for extra items
									JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
									if (ExtraResponseItems != null && ExtraResponseItems.length() > 0) {
										int tot = ExtraResponseItems.length();
										for (int i = 0; i < tot; i++) {
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											String Key = Utils.GetStringFromDict (rec, "Key");

											if (Key.equalsIgnoreCase("HapinessRating")) {
												// save hapiness rating

												if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
													MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict (rec, "Value");
												}
												else {
													MyApplication.mHappinessRating = Utils.GetFloatFromDict (rec, "Value");
							            			if (MyApplication.mUserDict != null)
							            			{
							            				MyApplication.mUserDict.put ("HappinessRate", MyApplication.mHappinessRating);
							            				Utils.SaveDict (mCtx, MyApplication.mUserDict, "mUserDict");
							            			}
												}
											}
										}
									}

									HandleGoodResult(myDict);
								}
							}
						} catch (JSONException e) { HandleError (e.getLocalizedMessage()); }
		        	}
	        	}
	        	
				
				// remove this task from the pending-tasks list
				int tot = mHttpTasks.size();
				// Removes this task by id and stops at the first match, so removing inside the
				// loop skips no entry.
				for (int i=0 ; i<tot ; i++)
				{
					if (mHttpTasks.get(i).mTaskID == mTaskID)
					{
						if (mHttpTasks.remove(i) != null)
						{
							if (mHttpTasks.size() == 0)
							{
								Main.MyLog ('i', "dbg: no more tasks !");
							}
						}
						break;
					}
				}
        	}
        }

		/**
		 * Page and autocomplete errors are only logged and stop the spinner, while errors from
		 * other commands are shown as an alert.
		 */
		private void HandleError (String message)
		{
	    	if (mCommand.equalsIgnoreCase("FindPagesBySubCategory"))
	    	{
	    		HappinessComponent.this.QueryPagesError(message);
	    	}
	    	else if (mCommand.equalsIgnoreCase("AutoCompleteHappinessComponent"))
	    	{
	    		HappinessComponent.this.QueryAutoCompleteError(message);
	    	}
	    	else
			{
				ShowAlert(message);
			}
		}

		private void HandleGoodResult (JSONObject myDict)
		{
        	// Both known commands need a Data array and report "no data" when it is missing;
        	// replies to other commands are ignored here.
        	if (mCommand.equalsIgnoreCase("FindPagesBySubCategory"))
        	{
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null)
        			HandleError("no data");
        		else
				    HappinessComponent.this.QueryPagesOk(dict, mCommand);
        	}
        	else if (mCommand.equalsIgnoreCase("AutoCompleteHappinessComponent"))
        	{
        		JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
        		if (dict == null)
        			HandleError("no data");
        		else
				    HappinessComponent.this.QueryAutoCompleteOk(dict, mCommand);
        	}
		}
    }

	/**
	 * Returns null and shows a no-internet alert when offline, so callers add the task to
	 * mHttpTasks and start the spinner only when it is non-null.
	 */
	private HttpTask StartHttpTask (String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
	{
    	HttpTask tsk;
    	
		// start an async http request
    	if (!Utils.IsInternetConnected (this))
    	{
    		tsk = null;
    		Utils.ShowAlert (this, getString (R.string.app_name), getString (R.string.no_internet), getString (R.string.done), APP_REQUEST_DO_NOTHING);
    	}
    	else
    	{
    		tsk = new HttpTask();
        	if (tsk != null)
        	{
        		// build params from json structure
				String params = "";
				// Params are joined as name=value pairs with "&" in the order of names(), e.g.
				// responseType=json&SearchText=YOGA. Values are not encoded here, so callers
				// encode text beforehand.
				if (jsonParams != null && jsonParams.length()>0)
				{
					int tot = jsonParams.length();
					JSONArray names = jsonParams.names();
					for (int i=0 ; i<tot ; i++)
					{
						try
						{
							String name = names.getString (i);
							String text = Utils.GetStringFromDict (jsonParams, name);
							if (i==0)
								params += String.format("%s=%s", name, text);
							else
								params += String.format("&%s=%s", name, text);
						}
						catch (JSONException e)
						{}
					}
				}
        		
        		tsk.bCanceled = false;

				if (cmd.startsWith("UpdateUser"))
					tsk.bUsePostHttp = true;
				else
					tsk.bUsePostHttp = false;

				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
    			tsk.mCtx = this;
    			// Post-increment gives the first task id 1 and each later task the next number.
    			tsk.mTaskID = mTasksCounter++;
        		tsk.execute(cmd);
        	}
    	}
    	
    	return tsk;
	}

  	/**
  	 * Clears old results before asking again. With empty text it only redraws, which shows the
  	 * hierarchy again.
  	 */
  	private void QueryAutoComplete() 
  	{
  		JSONObject params = new JSONObject();
		
    	// build search param
		_mAutoCompleteArray = null;
    	String text = Utils.TrimText (_txtSearch.getText().toString()).toUpperCase();
 		if (text == null || text.length() == 0)
 		{ 
			UpdateSearchDisplay();
 			return;
 		}

		try
		{
			params.put ("responseType", "json");
			params.put ("CurrentSessionId", MyApplication.mSessionId);
			// The upper-cased text is URL-encoded because StartHttpTask inserts values as they
			// are.
			params.put ("SearchText", Utils.urlEncodeParam (text));
			
			String baseUrl = Main.GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask (baseUrl, "AutoCompleteHappinessComponent", params, false);
			if (task != null)
			{
				// Only tasks added here can be cancelled by CancelAllHttpTasks or removed by their
				// own onPostExecute.
				mHttpTasks.add (task);
				TurnRotatingIndicatorOnOff (true);
			}
		}
		catch (JSONException e)
		{
		}
	}
  	
  	/**
  	 * Results stay null after an error, so search mode shows at most the create row.
  	 */
  	private void QueryAutoCompleteError (String message)
  	{
		Main.MyLog ('e', "dbg: ### Send QueryAutoComplete Error: " + message);
    	TurnRotatingIndicatorOnOff (false);
  	}
  	
	/**
	 * Copies each record by reparsing its text, skipping any that fail, then redraws. An empty
	 * reply gives an empty, non-null list, which shows the no-match row for Explore.
	 */
	private void QueryAutoCompleteOk (JSONArray arr, String cmd)
	{
		Main.MyLog ('e', "dbg: ### Send QueryAutoComplete Ok");
    	TurnRotatingIndicatorOnOff (false);

    	if (arr == null)
    	{
    		return;
    	}

    	_mAutoCompleteArray = new ArrayList<JSONObject>();
    	
		int tot = arr.length();
		for (int i=0 ; i<tot ; i++) 
		{
			try 
			{
				JSONObject rec = arr.getJSONObject (i);
				if (rec != null)
				{
					JSONObject newRec = new JSONObject (rec.toString()); 
					_mAutoCompleteArray.add (newRec);
				}
			}
			catch (JSONException e) 
			{}
		}

		UpdateSearchDisplay();
	}

  	/**
  	 * Requests the pages of one subcategory, sent as SubCategoryCode.
  	 */
  	private void QueryPages (int code) 
	{
		JSONObject params = new JSONObject();
		
		try 
		{
			params.put ("responseType", "json");
			params.put ("CurrentSessionId", MyApplication.mSessionId);
			params.put ("SubCategoryCode", code);
			String baseUrl = Main.GetServerURL(this) + "/Pages/";
			HttpTask task = StartHttpTask (baseUrl, "FindPagesBySubCategory", params, false);
			if (task != null)
			{
				mHttpTasks.add (task);
				TurnRotatingIndicatorOnOff (true);
			}
		}
		catch (JSONException e)
		{}
  	}

  	/**
  	 * The pages list stays null after an error, so the subcategory level shows no rows.
  	 */
  	private void QueryPagesError (String message)
  	{
		Main.MyLog ('e', "dbg: ### Send QueryPages Error: " + message);
    	TurnRotatingIndicatorOnOff (false);
  	}
  	
	/**
	 * Stores the pages and redraws; they appear only while a subcategory is still open.
	 */
	private void QueryPagesOk (JSONArray arr, String cmd)
	{
		Main.MyLog ('e', "dbg: ### Send QueryPages Ok");
    	TurnRotatingIndicatorOnOff (false);

    	if (arr == null)
    	{
    		return;
    	}

    	_mPagesArray = new ArrayList<JSONObject>();
    	
		int tot = arr.length();
		for (int i=0 ; i<tot ; i++) 
		{
			try 
			{
				JSONObject rec = arr.getJSONObject (i);
				if (rec != null)
				{
					JSONObject newRec = new JSONObject (rec.toString()); 
					_mPagesArray.add (newRec);
				}
			}
			catch (JSONException e) 
			{}
		}

		UpdateSearchDisplay();
	}

}
