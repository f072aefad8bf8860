/*
 * Shows a list of JSON records passed in the launching intent, lets the user narrow it with a
 * search box and returns the tapped record through setResult. onCreate copies the records into a
 * full list and a display list. UpdateSearchDisplay rebuilds the display list from the full list
 * whenever the search text changes, and UpdateList hands it to the adapter, which reads the
 * display list directly. Search matches carry their position in the full list, so the selection
 * sent back refers to the full list. The screen also holds a wake lock and disables the keyguard
 * while it exists.
 */
package com.talvara.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileList  extends MyActivity
{
	private FontableEditText _txtSearch;
	private View _lblBlockList;
	private ListView _lstResults;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * True while the search box has focus; decides whether the blocking overlay shows when the
	 * search text is empty.
	 */
	private boolean mNowEditing = false;
	
	private String _mTitle;
	private String _mCalledFrom;
	/**
	 * Value of the "index" extra; sent back unchanged in the result, and 2 or 3 shows the search
	 * bar.
	 */
	private int _mIndex;
	/**
	 * Selected row: a display-list position when set from defVal in onCreate, or a full-list index
	 * after a tap on a search result; -1 means none.
	 */
	private	int _mSelection;
	
	/**
	 * All records from the "array" extra; filled only in onCreate and used as the source for every
	 * search.
	 */
	private ArrayList<JSONObject> _mFullArray = new ArrayList<JSONObject>();
	/**
	 * Records currently shown, rebuilt from copies made by toString and reparse, so adding
	 * indexInList never touches _mFullArray.
	 */
	private ArrayList<JSONObject> _mDispArray = new ArrayList<JSONObject>();
	
	
	/**
	 * True only for an Age list opened from SelectProfilesScreen or InvitationsScreen. In that
	 * case rows show the filter value and consecutive duplicates are collapsed.
	 */
	private boolean UseFilterValue()
	{
		return (_mCalledFrom.equalsIgnoreCase("SelectProfilesScreen") && _mTitle.equalsIgnoreCase("Age")) ||
				(_mCalledFrom.equalsIgnoreCase("InvitationsScreen") && _mTitle.equalsIgnoreCase("Age"));
	}


	// Drops consecutive records that share the same filter value
	private void FilterList()
	{
		// Starting from "" means leading records whose filter value is empty are dropped too.
		// Example: filter values "", "20", "20", "21", "20" give "20", "21", "20", since only
		// neighbours are compared, ignoring case.
		String lastVal = "";
		ArrayList tmpArr = new ArrayList<JSONObject>();
		int i, tot = _mDispArray.size();
		for (i = 0; i < tot; i++)
		{
			JSONObject rec = _mDispArray.get(i);
			String filterValue = Utils.GetFilterValue(rec);
			if (!filterValue.equalsIgnoreCase(lastVal))
			{
				try {
					JSONObject newRec = new JSONObject(rec.toString()); 
					tmpArr.add(newRec);
				} catch (JSONException e) {
				}
				// lastVal advances even when the record failed to reparse and was left out.
				lastVal = filterValue;
			}
		}
		// tmpArr was built from _mDispArray, so the list is cleared only after the pass and then
		// refilled from the kept records.
		_mDispArray.clear();
		tot = tmpArr.size();
		for (i = 0; i < tot; i++)
		{
			try {
				JSONObject newRec = new JSONObject(((JSONObject)tmpArr.get(i)).toString()); 
				_mDispArray.add(newRec);
			} catch (JSONException e) {
			}
		}
	}
	
		
	private void UpdateBlockerField(boolean bOn)
	{
		// GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
		_lblBlockList.setVisibility( bOn ? View.VISIBLE : View.GONE);
	}
	
	
	private boolean myContainsString(String src, String other)
	{
		// Plain case-sensitive substring test; both sides are upper-cased by the caller.
		return (src.indexOf(other) != -1);
	}


	private void UpdateSearchDisplay()
	{
		// Trimmed and upper-cased so matching ignores case and surrounding spaces.
		String searchText = Utils.TrimText(_txtSearch.getText().toString()).toUpperCase();

		if (searchText.length() == 0)
		{
			// With no search text the overlay follows focus. Every record is copied back without
			// indexInList, so rows then match the selection by display position.
			UpdateBlockerField(mNowEditing);

			_mDispArray.clear();
			int i, tot = _mFullArray.size();
			for (i = 0; i < tot; i++)
			{
				try {
					JSONObject newRec = new JSONObject(_mFullArray.get(i).toString());
					_mDispArray.add(newRec);
				} catch (JSONException e) {
				}
			}
		}
		else
		{
			UpdateBlockerField(false);
				
			_mDispArray.clear();
				
			int i, tot = _mFullArray.size();
			for (i = 0; i < tot; i++)
			{
				JSONObject oldRec = _mFullArray.get(i);

				String value = Utils.GetStringFromDict(oldRec, "Value").toUpperCase();
				// A record matches when the search text starts the value, or starts any word after
				// a space or an opening parenthesis. Example: "ISR" matches "TEL AVIV (ISRAEL)"
				// through "(ISR", but "RAEL" matches nothing.
				if (
					value.startsWith(searchText) ||
					myContainsString(value, String.format(" %s", searchText)) ||
					myContainsString(value, String.format("(%s", searchText)))
				{
					try {
						JSONObject newRec = new JSONObject(oldRec.toString());
						// Remembers the record's position in _mFullArray, so taps and highlighting
						// still map to the full list after narrowing.
						newRec.put("indexInList", i);
						_mDispArray.add(newRec);
					} catch (JSONException e) {
					}
				}
			}
		}
		// Duplicate collapsing runs after the search, on the already narrowed list.
		if (UseFilterValue())
		{
			FilterList();
		}
		UpdateList();
	
	}
		

	private void UpdateList()
	{ //force update list
		
		// Adapter changes are posted to the UI thread; the first call creates the adapter, and
		// later calls only notify it.
		this.runOnUiThread(new Runnable() {
            public void run() {

            	if (_lstResults != null)
                {
                    final ProfileListAdapter adapter = (ProfileListAdapter)_lstResults.getAdapter();
                    if (adapter == null)
                    {
                        _lstResults.setAdapter(new ProfileListAdapter(ProfileList.this));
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
	 * Tag set on each row view, holding its label and its display position.
	 */
	static class ProfileCellViewHolder
	{ 
		FontableTextView lblName;
        int index;
	} 
	
   
    /**
     * Reads the activity's _mDispArray on every call and keeps no copy, so UpdateData has nothing
     * to do and notifyDataSetChanged alone refreshes the rows.
     */
    private static class ProfileListAdapter extends BaseAdapter
    {
    	private LayoutInflater mInflater;
    	private ProfileList mCtx;
       
 
        public ProfileListAdapter(Context context)
        {
        	mInflater = LayoutInflater.from(context);
        	mCtx = ((ProfileList)context);
        	UpdateData();
        }
      
      
        public void UpdateData()
        {

        }


		@Override
		public int getCount() 
		{
			return mCtx._mDispArray.size();
		}


		@Override
		public Object getItem(int position) 
		{
			// Returns the position itself, not the record; the record is read from _mDispArray.
			return position;
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int in_position, View convertView, ViewGroup parent) 
		{
			int position = in_position;
			final View view = mInflater.inflate(R.layout.list_item_profile_list, null);
			ProfileCellViewHolder holder = new ProfileCellViewHolder();
			holder.lblName = (FontableTextView)view.findViewById(R.id.lblName);
			    
			holder.index = position;
			view.setTag(holder);
			
			JSONObject rec = mCtx._mDispArray.get(position);
			if (rec != null)
			{
				// A row is highlighted by display position unless the record has indexInList, in
				// which case that full-list index is compared with _mSelection. getInt throws for
				// records without the field, which keeps the first result.
				boolean bIsSelected = (position == mCtx._mSelection);
				try
				{
					int res = rec.getInt("indexInList");
					if (mCtx._mSelection == res)
					{
						bIsSelected = true;
					}
					else
					{
						bIsSelected = false;
					}
				}
				catch (JSONException e)
				{
				}

			    String name = "";
			    // AddCategory lists show the Name field; other lists show the filter value or the
			    // Value field.
			    if (mCtx._mCalledFrom.equalsIgnoreCase("AddCategory"))
			    {
			    	name = Utils.GetStringFromDict(rec, "Name");
			    }
			    else
			    {
			    	if (mCtx.UseFilterValue())
			    	{
			    		name = Utils.GetFilterValue(rec);
			    	}
			    	else
			    	{
			    		name = Utils.GetStringFromDict(rec, "Value");
			    	}
			    }
			    holder.lblName.setText(name);
		        // Opaque ARGB colours: the first for the selected row, the second for all others.
		        holder.lblName.setTextColor((bIsSelected ? 0xFF58C1CB : 0xFF585858));
			}
			return view;
		}
    }
 

	@Override
	protected void onStart() 
	{ 
		super.onStart(); 
		// Starts an analytics session each time the screen becomes visible; onStop ends it, so the
		// two calls stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	} 
	
	@Override
	protected void onStop() 
	{ 
		super.onStop(); 
		FlurryAgent.onEndSession(this); 
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_list);
		MyApplication.getInstance().SetNowInScreen(this, "ProfileList");
		
		_mFullArray.clear();
		_mDispArray.clear();

		String defVal = "";
		// Read extras: calledFrom, title, index, defVal and array, the last being a JSON array in
		// string form.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null) 
		{ 
			_mCalledFrom = extras.getString("calledFrom"); 
			_mTitle = extras.getString("title"); 
			_mIndex = extras.getInt("index");
			defVal = extras.getString("defVal");
			
			
			JSONArray _mArray;
			try {
				// If the string does not parse, or an element fails, the JSONException ends the
				// copy and both lists keep only the records copied so far.
				_mArray = new JSONArray(extras.getString("array"));
				
				if (_mArray != null)
				{
					int i, tot = _mArray.length();
					for (i = 0; i < tot; i++)
					{
						// Each record is parsed twice so the two lists hold independent objects.
						String szOldRec = _mArray.getJSONObject(i).toString();
						JSONObject newRec1 = new JSONObject(szOldRec);
						_mFullArray.add(newRec1);
						
						JSONObject newRec2 = new JSONObject(szOldRec);
						_mDispArray.add(newRec2);
					}
				}
			} catch (JSONException e) {
				
			}
			 
		} 
		
		// Only the shown title changes; UseFilterValue compares against "Age", so this rename does
		// not affect it.
		if (_mTitle.equalsIgnoreCase("Children"))
		{
			_mTitle = "Number of children";
		}
		
		_mSelection = -1;
		// Preselects the first record whose filter value equals defVal, ignoring case; AddCategory
		// lists never preselect. Both lists match at this point, so the display position is also
		// the full-list index.
		if ((defVal.length() > 0) && (! _mCalledFrom.equalsIgnoreCase("AddCategory")))
		{
			int i = 0, tot = _mDispArray.size();
			for (i = 0; i < tot; i++)
			{
				JSONObject rec =  _mDispArray.get(i);
				String value = Utils.GetFilterValue(rec);
				if (value.equalsIgnoreCase(defVal))
				{
					_mSelection = i;
					break;
				}
			}
		}
		
		TextView tv = (TextView)findViewById(R.id.lblTitle);
		tv.setText(_mTitle);

		
		_lblBlockList = (View)findViewById(R.id.lblBlockList);
		_lblBlockList.setVisibility(View.GONE);
		
		
		_txtSearch = (FontableEditText)findViewById(R.id.txtSearch);
		
		_txtSearch.addTextChangedListener(new TextWatcher() 
		{
	       @Override
	       public void afterTextChanged(Editable s) 
	       {
	    	   UpdateSearchDisplay();
	       }

		   @Override
		   public void beforeTextChanged(CharSequence s, int start,
		       int count, int after) 
		   {
		   }

		   @Override
		   public void onTextChanged(CharSequence s, int start, int before,
		       int count) 
		   {
		   }
		});
		
		mNowEditing = false;
		_txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	// With text present the overlay is left as it is, since UpdateSearchDisplay hides
		    	// it whenever there is search text.
		    	mNowEditing = hasFocus;
		    	if (Utils.TrimText(_txtSearch.getText().toString()).length() == 0)
		    	{
		    		UpdateBlockerField(hasFocus);
		    	}
		    }
		});
		
		// Accept only letters, digits and spaces
		InputFilter filter = new InputFilter() {

		    @Override
		    public CharSequence filter(CharSequence source, int start, int end,
		            Spanned dest, int dstart, int dend) 
		    {

		        // The whole inserted chunk is rejected if any character falls outside the set, so
		        // pasting "ab-c" inserts nothing; deletions pass an empty source and are let
		        // through.
		        if (!source.equals("") && ! (source.toString().matches("[a-zA-Z0-9 ]+")))
		        { 
		            return "";
		        }
		        return source;
		    }
		};
		
		// Both filters apply in turn, and the length filter caps the box at 30 characters.
		_txtSearch.setFilters(new InputFilter[]{
			filter, new InputFilter.LengthFilter(30)}
		);
		
		 
		_lstResults = (ListView)findViewById(R.id.lstResults);
		_lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				Main.PlayButtonClick(ProfileList.this);
				
				// Starts as the tapped display position, then is replaced by indexInList when the
				// record has one, so a row reached through a search reports its full-list index.
				_mSelection = position;
				
				JSONObject rec =  _mDispArray.get(_mSelection);
				
				try
				{
					int res = rec.getInt("indexInList");
					_mSelection = res;
				}
				catch (JSONException e)
				{
				}

				String value = Utils.GetFilterValue(rec);
				
				// Reuses the launching intent as the result, so its original extras travel back
				// along with index, value and selection.
				Intent intent = getIntent();
				intent.putExtra("index", _mIndex);
				
				intent.putExtra("value", value);
				intent.putExtra("selection", _mSelection);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
		});
		

		RelativeLayout rel = (RelativeLayout)findViewById(R.id.relSearch);
		
		// Only lists opened with index 2 or 3 get the search bar.
		if ((_mIndex == 2) || (_mIndex == 3))
		{
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			rel.setVisibility(View.GONE);
		}
			
		
		ImageButton btn = (ImageButton)findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View v) 
				{
					Main.PlayButtonClick(ProfileList.this);
					
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
		});
		
		ImageButton ib = (ImageButton)findViewById(R.id.btnCloseSearch);
		ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				Main.PlayButtonClick(ProfileList.this);
				// Clearing the text also fires afterTextChanged, so the list is rebuilt by the
				// watcher as well as by the next call.
				_txtSearch.setText("");
				UpdateSearchDisplay();
			}
		});
		

	    // Keeps the screen on and the keyguard off while this screen is in the foreground. Both are
	    // undone in onPause, redone in onResume and finally released in onDestroy.
	    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    mWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
	    mWakeLock.acquire();
	            
	    KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
	    mKeyguardLock.disableKeyguard();
		 
	}
	
	
	@Override
	protected void onDestroy()
	{
		if (mKeyguardLock != null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null)
		{
			// Releasing a wake lock that is not held throws, hence the isHeld check.
			if (mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() 
	{
 
		super.onResume();

		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);

		// Rebuilds the display list from the current search text, so a resumed screen matches what
		// the box shows.
		UpdateSearchDisplay();
		UpdateList();

		if (_mSelection != -1)
		{
			_lstResults.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// _mSelection is used here as a list position to scroll to.
			_lstResults.setSelection(_mSelection);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back returns RESULT_CANCELED like the back button; the menu key is consumed so no menu
    	// opens.
    	if (keyCode == KeyEvent.KEYCODE_BACK)  
        {
			Main.PlayButtonClick(ProfileList.this);
			
			setResult(Activity.RESULT_CANCELED);
			finish();
            
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
 }
