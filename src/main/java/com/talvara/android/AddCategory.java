/*
 * Screen that attaches a named page to a chosen category and sub-category, with an optional 0–10
 * happiness rating, and sends it to the server. The user picks the category and sub-category
 * through ProfileList launched for a result, and onActivityResult feeds the choice into
 * SetSelectionAC and UpdateDisplay. The slider stores its value in the "SliderVal" preference,
 * which the save button and CreateNewPageOk read back later. Saving runs CreateNewPage on an
 * HttpTask; on success, a non-zero rating is then sent with UpdateUserHappinessRating, and
 * ReturnToCaller ends the screen with a result shaped for whichever screen opened it.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCategory extends MyActivity {
	
/**
 * Used both as request codes for startActivityForResult and as result codes passed to setResult.
 */
private static final int APP_REQUEST_DO_NOTHING = 0;
private static final int APP_REQUEST_PROFILE_LIST = 1;

private KeyguardManager.KeyguardLock mKeyguardLock=null;
private PowerManager.WakeLock mWakeLock=null;

private Handler mBaloonTimerHandler = new Handler();	
/**
 * Zero means no hide is pending; StartBaloonTimer sets it to the post time and StopBaloonTimer or
 * the task clears it.
 */
private long mBaloonTimerStartTime=0;
/**
 * Runs once, 1000 ms after StartBaloonTimer posts it, and hides the rating popup unless a stop has
 * already cleared the start time.
 */
private Runnable mBaloonTimerTask = new Runnable()
{
	@Override
	public void run() {
		if (mBaloonTimerStartTime != 0)
		{
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask); 
			mBaloonTimerStartTime = 0;
			HideSliderPopup();
		}				
	}
	
};

private iOSCircleView _imgCategory;
private iOSCircleView _imgSubCategory;
private iOSCircleView _imgPage;
private Button	_btnSelectCategory;
private Button _btnSelectSubCategory;
private FontableTextView _lblCategoryName;
private FontableTextView _lblSubCategoryName;
private FontableTextView _lblPageName;
private FontableTextView _lblName;

/**
 * Taken from the "aux1"/"aux2" extras; -1 means that level was not preselected, and both stay 0
 * when there are no extras.
 */
private int _mAux1;
private int _mAux2;
/**
 * Indexes of the chosen category and sub-category, each -1 while nothing is chosen.
 */
private int _mParentCategory;
private int _mChildCategory;
/**
 * Code of the page the server created, read from the "Code" field of _mNewPageCreated.
 */
private int _mPageCode;
private String _mPageName;
private String mName;

private String mCalledFrom;
private JSONObject _mNewPageCreated;
/**
 * The chosen sub-category record; it supplies "Code" for the request and its "PagesCount" is
 * bumped after creation.
 */
private JSONObject _mParentSubCategory;


private FontableTextView mLblPopup;
private RelativeLayout mRelPopup;
private FontableTextView mValue;
private SeekBar mSlider;

@Override
protected void onStart()
{
	super.onStart();
	// The analytics session covers the time between onStart and onStop.
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
}

@Override
protected void onStop()
{
	super.onStop();
	FlurryAgent.onEndSession(this);
}


@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	Main.MyLog('e',"dbg: ### AddCategory: onSaveInstanceState ###");
	// mName and mCalledFrom are not saved because onCreate reads them again from the intent
	// extras; the JSON objects are saved as strings.
	outState.putInt("_mParentCategory", _mParentCategory);
	outState.putInt("_mChildCategory", _mChildCategory);
	outState.putInt("_mPageCode", _mPageCode);
	outState.putString("_mPageName", _mPageName);
	if (_mParentSubCategory != null) {outState.putString("_mParentSubCategory", _mParentSubCategory.toString());};
	if (_mNewPageCreated != null) {outState.putString("_mNewPageCreated", _mNewPageCreated.toString());};
}

/**
 * Returns null when the key is missing, holds an empty string or fails to parse, so a failed
 * restore leaves the field null.
 */
private JSONObject ReadJSONObjectFromBundle(Bundle savedInstanceState, String key)
{
	JSONObject obj = null;
	String val = savedInstanceState.getString(key);
	if ((val != null) && (val.length() != 0)) {
		try {
			obj = new JSONObject(val);
		} 
		catch (JSONException e) {}
	}
	return obj;
}

private void RestoreSavedInstanceData(Bundle savedInstanceState)
{
	if (savedInstanceState != null)
	{
		Main.MyLog('e',"dbg: ### AddCategory: Restoring from savedInstance ###");
		_mParentCategory = savedInstanceState.getInt("_mParentCategory");
		_mChildCategory = savedInstanceState.getInt("_mChildCategory");
		_mPageCode = savedInstanceState.getInt("_mPageCode");
		_mPageName = savedInstanceState.getString("_mPageName");
		_mParentSubCategory = ReadJSONObjectFromBundle(savedInstanceState, "_mParentSubCategory");
		_mNewPageCreated = ReadJSONObjectFromBundle(savedInstanceState, "_mNewPageCreated");
	}
}

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.activity_add_category);
	
	MyApplication.getInstance().SetNowInScreen(this, "AddCategory");
	
	Bundle extras = getIntent().getExtras();
	if(extras !=null)
	{
		mName= extras.getString("name");
		mCalledFrom= extras.getString("calledFrom");
		_mAux1 = extras.getInt("aux1");
		_mAux2 = extras.getInt("aux2");
	}

	// Defaults come first and RestoreSavedInstanceData runs after them, so saved state overrides
	// the preselection from the extras.
	_mParentCategory = -1;
	_mChildCategory = -1;
	_mParentSubCategory = null;

	if ((_mAux1 != -1) && (_mAux2 != -1))
	{
		_mParentCategory = _mAux1;
		_mChildCategory = _mAux2;
		// The sub-category record is looked up in mUserMolecule, while category names and the
		// selection lists come from mArrCategories.
		JSONArray subs = Utils.GetArrayFromDict(MyApplication.mUserMolecule.get(_mAux1) , "SubCategories");
		_mParentSubCategory =  Utils.GetDictFromArray(subs, _mAux2);
	}
	if ((_mAux1 != -1) && (_mAux2 == -1))
	{
		_mParentCategory = _mAux1;
		_mChildCategory = -1;
		_mParentSubCategory = null;
	}

	// Each creation, including one after a restore, starts the rating at zero.
	Prefs.setIntPref(this, "SliderVal", 0);

	_mPageName = mName;
	RestoreSavedInstanceData(savedInstanceState);
	
	
	
	String txt;
	if (mCalledFrom.equalsIgnoreCase("AddComponentScreen"))
		txt = String.format(getString(R.string.add_your_component_title_fmt), mName);
	else
		txt = String.format(getString(R.string.add_component_title_fmt), mName);

	
	Utils.SetTextWithBold((FontableTextView) findViewById(R.id.lblTitle), txt);
	
	FontableButton btn = (FontableButton)findViewById(R.id.btnCancel);
	btn.setOnClickListener(new View.OnClickListener() {				
		@Override
		public void onClick(View arg0) {
			Main.PlayButtonClick(AddCategory.this);
			AddCategory.this.setResult(APP_REQUEST_DO_NOTHING);
			finish();
		}
	});     	
	

	FontableButton btn1 = (FontableButton)findViewById(R.id.btnSaveCategory);
	btn1.setOnClickListener(new View.OnClickListener() {				
		@Override
		public void onClick(View arg0) {
			Main.PlayButtonClick(AddCategory.this);
			if (mCalledFrom.equalsIgnoreCase("AddComponentScreen"))
			{
				// A rating is required only when the caller is "AddComponentScreen"; the other
				// callers may save with zero, which skips the rating request.
				if (Prefs.getIntPref(AddCategory.this, "SliderVal", 0) == 0)
				{
					Utils.ShowAlert(AddCategory.this, getString(R.string.app_name), getString(R.string.please_rate_how_happy), getString(R.string.done), APP_REQUEST_DO_NOTHING);
					return;
				}
			}	
			// The page is created under the sub-category's "Code", not under its list index.
			int Code;
			Code = Utils.GetIntFromDict(_mParentSubCategory, "Code");
			AddPageToServer(_mPageName, Code);
		}
	});     	
	
	PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

	// The wake lock and keyguard lock are held while the activity is in the foreground; undone
	// in onPause and redone in onResume.
	mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	mWakeLock.acquire();
		 
	KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	
	
	mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
	mKeyguardLock.disableKeyguard();

	
	_imgCategory = (iOSCircleView)findViewById(R.id.imgCategory);
	_imgSubCategory = (iOSCircleView)findViewById(R.id.imgSubCategory);
	_imgPage = (iOSCircleView)findViewById(R.id.imgPage);

	_btnSelectCategory = (Button)findViewById(R.id.btnSelectCategory);
	_btnSelectCategory.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Main.PlayButtonClick(AddCategory.this);
			btnSelectCategoryPressed();
		}
	});
	_btnSelectSubCategory = (Button)findViewById(R.id.btnSelectSubCategory);
	_btnSelectSubCategory.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Main.PlayButtonClick(AddCategory.this);
			btnSelectSubCategoryPressed();
		}
	});

	
	_lblCategoryName = (FontableTextView)findViewById(R.id.lblCategoryName);
	_lblSubCategoryName = (FontableTextView)findViewById(R.id.lblSubCategoryName);
	_lblPageName = (FontableTextView)findViewById(R.id.lblPageName);
	_lblName = (FontableTextView)findViewById(R.id.lblName);
	
	
	
	mLblPopup = (FontableTextView)findViewById(R.id.lblPopup);
			
	mRelPopup=(RelativeLayout)findViewById(R.id.relPopup);
	mValue = (FontableTextView)findViewById(R.id.lblValue);
	mSlider = (SeekBar)findViewById(R.id.slider);

	int val = Prefs.getIntPref(this, "SliderVal", 0);	
	mSlider.setProgress(val);
	UpdateSliderDisplay(val);
	HideSliderPopup();
	
	mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		 
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			// Ignores progress set in code, such as setProgress in UpdateSliderDisplay, so only
			// user drags show the popup.
			if (fromUser == false)
				return;
						
			CreateMolecule.MoleculeCellViewHolder holder = (CreateMolecule.MoleculeCellViewHolder) seekBar.getTag();			
			UpdateSliderDisplay(progress);
			// Passing true makes the popup hide itself one second after the last change.
			TriggerSliderPopup(true);
		}
					
	});
	
	// The drawer stays hidden until onResume finds a chosen sub-category.
	CloseDrawer(false);
	
}



private void btnSelectCategoryPressed()
{
	CloseDrawer(false);

	Intent myIntent = new Intent(this, ProfileList.class);
	myIntent.putExtra("calledFrom","AddCategory");
	myIntent.putExtra("title","Select category");
	// "index" tells ProfileList which level is being chosen; it comes back in the result and
	// SetSelectionAC uses it, 0 for category and 1 for sub-category.
	myIntent.putExtra("array",MyApplication.mArrCategories.toString());
	myIntent.putExtra("defVal","");
	myIntent.putExtra("index",0);
	
	startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
}
 
private void btnSelectSubCategoryPressed()
{
	CloseDrawer(false);

	// Does nothing when the chosen category has no "SubCategories" array.
	JSONArray subCategories = Utils.GetArrayFromDict(MyApplication.mArrCategories.get(_mParentCategory) , "SubCategories");
	if (subCategories != null)
	{
		Intent myIntent = new Intent(this, ProfileList.class);
		myIntent.putExtra("calledFrom","AddCategory");
		myIntent.putExtra("title","Select sub-category");
		myIntent.putExtra("array",subCategories.toString());
		myIntent.putExtra("defVal","");
		myIntent.putExtra("index",1);
			
		startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
	}
}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	int index;
	int selection;
	
	switch(requestCode) 
	{ 
		case(APP_REQUEST_PROFILE_LIST) : 
			// A result equal to APP_REQUEST_DO_NOTHING means the list was dismissed without a
			// choice.
			if (resultCode != APP_REQUEST_DO_NOTHING)
			{ 
				if (data!=null)
				{
					index = data.getIntExtra("index", -1);
					// A missing "selection" defaults to 0, the first entry, while a missing
					// "index" gives -1 and goes down the sub-category branch of SetSelectionAC.
					selection = data.getIntExtra("selection", 0);			
					SetSelectionAC(selection, index);
				}
			}
			break;
		
		default:
			break; 
	} 
}

private void CloseDrawer(boolean bAnimated )
{
	RelativeLayout mViewDrawer = (RelativeLayout)findViewById(R.id.viewDrawer);
	mViewDrawer.setVisibility(View.GONE);
	
}

private void AnimateDrawerUp(boolean bAnimated)
{
	RelativeLayout mViewDrawer = (RelativeLayout)findViewById(R.id.viewDrawer);
	mViewDrawer.setVisibility(View.VISIBLE);		
}

private void UpdateSliderDisplay(int val)
{
	// Zero means not rated: the label is blank and the thumb gray; any positive value shows its
	// number with a blue thumb.
	mValue.setText(val<=0 ? "" : String.valueOf(val));
	
	if (val <= 0)
	{
		Drawable image;
		image = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.thumb_gray));			
		mSlider.setThumb(image);
	}
	else
	{
		Drawable image;
		image = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.thumb_blue));			
		mSlider.setThumb(image);
	}
		
	mSlider.setProgress(val);
	
	// Persisting here makes the preference the single source of the rating for the save check and
	// CreateNewPageOk.
	Prefs.setIntPref(this, "SliderVal", val);
}

//Show slider popup with the happiness descriptor above the thumb
private void TriggerSliderPopup(boolean bTimed)
{
	int value = mSlider.getProgress();
	if (value == 0)
	{
		HideSliderPopup();
		return;
	}
	
	// Splits the slider width, less 24 dp of padding, into ten steps. For example, with a 324 px
	// slider and 24 dp taken as 24 px, each step is 30 px; value 4 gives 120 px, and the -9 dp
	// shift puts the popup at 111 px.
	float dxPix = (mSlider.getWidth() - Splash.CalcDPIToReal(this, 24)) / 10.0f;
	float offsetPix = dxPix * value;
	
	float x = offsetPix + Splash.CalcDPIToReal(this, -9);
	
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 82), Splash.CalcDPIToReal(this, 28));				
	// At the maximum of 10 the bubble moves 20 dp further left and uses the right-pointing
	// background.
	if (value == 10)
	{
		lp.setMargins((int)x-Splash.CalcDPIToReal(this, 20), 0, 0, 0);				
		mRelPopup.setBackgroundResource(R.drawable.molecule_slider_bubble_right);						
	}
	else		
	{
		lp.setMargins((int)x, 0, 0, 0);				
		mRelPopup.setBackgroundResource(R.drawable.molecule_slider_bubble);						
	}
	mRelPopup.setLayoutParams(lp);
	mLblPopup.setText(Utils.GetHappyDescriptor(value));
	mRelPopup.setVisibility(View.VISIBLE);

	if (bTimed)
		StartBaloonTimer();
}

private void HideSliderPopup()
{
	StopBaloonTimer();
	mRelPopup.setVisibility(View.GONE);
}

/**
 * calledForStep 0 replaces the category and clears the sub-category; any other value picks a
 * sub-category within the current category. A -1 selection or a repeat of the current choice
 * returns without redrawing.
 */
private void SetSelectionAC(int selection, int calledForStep)
{
	if (selection != -1) 
	{
		if (calledForStep == 0) 
		{
			if (selection == _mParentCategory)
				return;
			_mParentCategory = selection;
			_mChildCategory = -1;
			_mParentSubCategory = null;
		} 
		else 
		{
			if (selection == _mChildCategory)
				return;
			_mChildCategory = selection;
			JSONArray subs = Utils.GetArrayFromDict(MyApplication.mUserMolecule.get(_mParentCategory) , "SubCategories");
			_mParentSubCategory =  Utils.GetDictFromArray(subs, _mChildCategory);
		}
		
		UpdateDisplay();
	}
}

private void UpdateTitle()
{
	String txt;
	// Uses _mPageName rather than mName, so the restored name is shown after recreation.
	if (mCalledFrom.equalsIgnoreCase("AddComponentScreen"))
		txt = String.format(getString(R.string.add_your_component_title_fmt), _mPageName);
	else
		txt = String.format(getString(R.string.add_component_title_fmt), _mPageName);
	
	Utils.SetTextWithBold((FontableTextView) findViewById(R.id.lblTitle), txt);
	_lblPageName.setText(_mPageName);
	_lblName.setText(_mPageName);
}


/**
 * Draws one of three states: nothing chosen, with the sub-category button disabled; a category
 * only, with the sub-category "plus" button enabled; or both, where the sub-category and page
 * circles take the category color.
 */
private void UpdateDisplay() 
{
	if (_mParentCategory == -1) 
	{
		_imgCategory.setVisibility(View.GONE);
		_btnSelectCategory.setBackgroundResource(R.drawable.circle_plus_1st);
		_lblCategoryName.setText("");
		
		_imgSubCategory.setVisibility(View.VISIBLE);
		_imgSubCategory.SetCircleWithColor(Utils.ColorWithRGB(214,214,214), Utils.ColorWithRGB(214,214,214), 0);

		_btnSelectSubCategory.setBackgroundResource(0);
		_btnSelectSubCategory.setEnabled(false);
		_lblSubCategoryName.setText("");
		
		_imgPage.SetCircleWithColor(Utils.ColorWithRGB(214,214,214), Utils.ColorWithRGB(214,214,214), 0);
	} 
	
	else 
	{
		// The category icon comes from the index, and the name from the mArrCategories entry at
		// that index.
		int imgName = Utils.ResIdFromInex(_mParentCategory);
		String catName; 
		catName = Utils.GetStringFromDict(MyApplication.mArrCategories.get(_mParentCategory) , "Name");
		
		_lblCategoryName.setText(catName);
		_lblSubCategoryName.setText("");
		
		if (_mParentSubCategory == null) 
		{
			_imgCategory.setVisibility(View.VISIBLE);
			_imgCategory.SetCircleWithColor(Utils.ColorForCategory(_mParentCategory), Utils.ColorForCategory(_mParentCategory), imgName);
			_imgCategory.setImageWidth(Splash.CalcDPIToReal(this, 24));
			_btnSelectCategory.setBackgroundResource(0);

			_imgSubCategory.setVisibility(View.GONE);

			_btnSelectSubCategory.setBackgroundResource(R.drawable.circle_plus_2nd);
			_btnSelectSubCategory.setEnabled(true);					
			
			_imgPage.SetCircleWithColor(Utils.ColorWithRGB(214,214,214), Utils.ColorWithRGB(214,214,214), 0);

		} 
		
		else 
		{
			_imgCategory.setVisibility(View.VISIBLE);
			_imgCategory.SetCircleWithColor(Utils.ColorForCategory(_mParentCategory), Utils.ColorForCategory(_mParentCategory), imgName);
			_imgCategory.setImageWidth(Splash.CalcDPIToReal(this, 24));
			_btnSelectCategory.setBackgroundResource(0);

			_imgSubCategory.setVisibility(View.VISIBLE);
			_imgSubCategory.SetCircleWithColor(Utils.ColorForCategory(_mParentCategory), Utils.ColorForCategory(_mParentCategory), 0);
			_btnSelectSubCategory.setBackgroundResource(0);
			_btnSelectSubCategory.setEnabled(true);					

			String subCatName = Utils.GetStringFromDict(_mParentSubCategory , "Name");
			_lblSubCategoryName.setText(subCatName);
			
			_imgPage.SetCircleWithColor(Utils.ColorWithRGB(214,214,214), Utils.ColorWithRGB(214,214,214), 0);
			_imgPage.SetCircleWithColor(Utils.ColorForCategory(_mParentCategory), Utils.ColorForCategory(_mParentCategory), 0);
		}

	}

}

private void StopBaloonTimer()
{
	if (mBaloonTimerStartTime != 0)
	{
		mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask); 
		mBaloonTimerStartTime = 0;
	}
}

private void StartBaloonTimer()
{
	// Clearing first restarts the one-second countdown, so continuous dragging keeps the popup
	// visible.
	StopBaloonTimer();

	if (mBaloonTimerStartTime == 0)
	{
		mBaloonTimerStartTime = System.currentTimeMillis();
		mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask); 
		mBaloonTimerHandler.postDelayed(mBaloonTimerTask, 1000L);
	}
}


@Override
protected void onDestroy() 
{
	// Undoes the locks taken in onCreate; isHeld is checked because onPause may already have
	// released the wake lock.
	if (mKeyguardLock != null)
	{
		mKeyguardLock.reenableKeyguard();
		mKeyguardLock = null;
	}
	if (mWakeLock != null)
	{
		if (mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock = null;
	}
	
	// Pending requests are cancelled so that their results are not handled after the activity is
	// gone.
	CancelAllHttpTasks();
	super.onDestroy();
}


@Override
protected void onResume() 
{
	super.onResume();
	TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	// Redrawn on every resume because a ProfileList result arrives just before it.
	UpdateTitle();
	UpdateDisplay();	
	
	if (_mParentSubCategory != null) 
		AnimateDrawerUp(true);
}

@Override
protected void onPause() 
{
	super.onPause();
	TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Handle the back button
    if(keyCode == KeyEvent.KEYCODE_BACK ) {
    	Main.PlayButtonClick(AddCategory.this);
    	AddCategory.this.setResult(APP_REQUEST_DO_NOTHING);
		finish();
    }
    // Consume the menu button
    if (keyCode == KeyEvent.KEYCODE_MENU){
        return true;
    }
    return super.onKeyDown(keyCode, event);
}






/**
 * Tasks are added by the callers of StartHttpTask, not by StartHttpTask itself; onPostExecute
 * removes each task by mTaskID and CancelAllHttpTasks empties the list.
 */
public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
public int mTasksCounter=1;

/**
 * Runs one server command off the UI thread and, back on the UI thread, dispatches the reply to
 * the activity by mCommand. Failures come back as a string with the "** Error ** " prefix instead
 * of an exception.
 */
public class HttpTask extends AsyncTask<String, Integer, String> 
{
	public Context mCtx;
	public String  mCommand;
	public String  mBaseUrl;
	public String  mParams;
	public boolean bCanceled;
	public int	   mTaskID;
	public boolean bUsePostHttp;
	
	@Override
	protected String doInBackground (String... p) 
	{
		String httpResult;
		try
		{
			String cmd = mCommand;			
			String url;
			if (mParams.length() > 0)
				url = mBaseUrl + cmd + "?" + mParams;
			else
				url = mBaseUrl + cmd;
			
			// Parameters (including the session id) are kept out of the log
			Main.MyLog('d', "dbg: ***>>> "+(mBaseUrl + cmd).substring(Main.GetServerURL(mCtx).length()+1) + "...");
			
			// The command is also passed to HttpHelper; StartHttpTask chooses POST for commands
			// that begin with "UpdateUser".
			httpResult = bUsePostHttp ? HttpHelper.httpPost(url, mCommand) : HttpHelper.httpGet(url, mCommand);
			
		}
		catch (Exception e) 
		{ 
			httpResult = "** Error ** " + e.getLocalizedMessage(); 
			Main.MyLog('e', "dbg: >>>*** Failed1: " + httpResult);				
		}
		return httpResult;
	}
	
	@Override
	protected void onPostExecute(String httpResult) 
	{	
		// Set by CancelAllHttpTasks so a task cancelled after finishing its background work does
		// nothing here.
		if (bCanceled == true)
			return;
		
		if (httpResult != null) 
		{
			if (httpResult.startsWith("** Error ** ")) 
			{
				// Removes the 12-character "** Error ** " prefix, leaving only the exception
				// message.
				HandleError(httpResult.substring(12));
			}
			else
			{
				try 
				{
					// Parse failures go to HandleError. The task is still removed from the list
					// below, because the removal runs outside this try.
					JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
					if (myDict!=null)
					{
						JSONObject error=Utils.GetDictFromDict(myDict, "Error");
						
						// A server-side error takes precedence over any data. An Error whose
						// ErrorMessage is empty calls no handler, so the spinner and the screen
						// stay as they were.
						if (error != null)
						{
							String			messg="";
							int				code;
				
							messg=Utils.GetStringFromDict(error,"ErrorMessage");
							if(messg.length()>0)
							{
								code=Utils.GetIntFromDict(error,"ErrorCode");
								Main.MyLog('e',String.format("dbg: ### ERROR %s code=%d ###", messg,code));
								
								// Code 1064 is shown as the localized message that the page name
								// already exists.
								if (code == 1064)
									messg = getString(R.string.error_cant_create_page_cause_name_exists);
								
								HandleError(messg);
							}
						}
						else
						{
							JSONArray ExtraResponseItems;
							JSONObject rec;
							ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
							if ((ExtraResponseItems != null) && (ExtraResponseItems.length() > 0))
							{
								int tot = ExtraResponseItems.length();
								for (int i = 0; i < tot; i++)
								{
									rec = ExtraResponseItems.getJSONObject(i);
									String key = Utils.GetStringFromDict(rec, "Key");
									// Matches the key spelled "HapinessRating". The simulate
									// command updates only the simulated rating; any other command
									// updates the user's rating and saves it into mUserDict under
									// "HappinessRate".
									if (key.equalsIgnoreCase("HapinessRating"))
									{
										if (mCommand.equalsIgnoreCase("SimulateUserMolecule"))
										{
											MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
										}
										else
										{
											MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");											
											if (MyApplication.mUserDict != null)
											{
												MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
												Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
											}
										}
									}
								}
							}
							
							
						
							HandleGoodResult(myDict);
						}
				    }	
				} 
				catch (JSONException e) {HandleError(e.getLocalizedMessage());}
				
			}
		}

		// Removes only the entry with this task's ID; when CancelAllHttpTasks has already emptied
		// the list, nothing matches.
		int tot = mHttpTasks.size();
		for (int i=0; i<tot; i++)
		{
			if (mHttpTasks.get(i).mTaskID == mTaskID)
			{
				HttpTask tsk = mHttpTasks.remove(i);
				if ((tsk != null) && (mHttpTasks.size() == 0))
				{
					Main.MyLog('i', "dbg: no more tasks !");
				}
				break;
			}
		}
		
	}
	
	/**
	 * CreateNewPage failures stop the spinner and show an alert; rating failures still return to
	 * the caller, because the page already exists; other commands only show an alert.
	 */
	private void HandleError(String message)
	{
		if (mCommand.equalsIgnoreCase("CreateNewPage"))
			CreateNewPageError(message);
		else
		if (mCommand.equalsIgnoreCase("UpdateUserHappinessRating"))
			UpdateUserHappinessRatingError(message);
		else
			ShowAlert(message);
	}

	/**
	 * Each command expects "Data" in a different shape, an object for CreateNewPage and an array
	 * for the rating update; a missing one is reported as "no data".
	 */
	private void HandleGoodResult(JSONObject myDict)
	{
		if (mCommand.equalsIgnoreCase("CreateNewPage"))
		{
			JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
			if (dict == null)
			{
				HandleError("no data");
			}
			else
			{
				CreateNewPageOk(dict, mCommand);
			}
		}
		else
		if (mCommand.equalsIgnoreCase("UpdateUserHappinessRating"))
		{
			JSONArray arr = Utils.GetArrayFromDict(myDict, "Data");
			if (arr == null)
			{
				HandleError("no data");
			}
			else
			{
				UpdateUserHappinessRatingOk(arr, mCommand);
			}
		}
		
	}
}


private void TurnRotatingIndicatorOnOff(boolean bOn)
{
	// Repeated calls with the same state do nothing. While the spinner is on, save and the slider
	// are disabled, which stops a second save from starting.
	if (bOn != bActIndIsOn)
	{
		bActIndIsOn =bOn;
		Button btn = (FontableButton) findViewById(R.id.btnSaveCategory);
		btn.setEnabled(!bOn);
		mSlider.setEnabled(!bOn);
		
		ImageView actInd = (ImageView) findViewById(R.id.actInd);
		if (bOn)
		{
			actInd.setImageResource(R.anim.xml_rotate_white);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white);
			actInd.startAnimation(rotation);
		} 
		else
		{
			actInd.clearAnimation();
			actInd.setImageResource(0);	
		}
	}
}

private void ShowAlert(String text)
{
	Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
}

private boolean bActIndIsOn=false;



public void CancelAllHttpTasks()
{
	if (mHttpTasks != null)
	{
		// Always works on the first entry, so the loop ends once every task is flagged, cancelled
		// and removed.
		while(mHttpTasks.size() > 0)
		{
			mHttpTasks.get(0).bCanceled = true;
			mHttpTasks.get(0).cancel(true);
			mHttpTasks.remove(0);
		}	
	}
}

private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
{
	HttpTask tsk=null;
	String params="";
	
	// Without a connection the user gets an alert and null is returned, so callers neither track a
	// task nor show the spinner.
	if (!Utils.IsInternetConnected(this))
	{
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
	else
	{
		tsk = new HttpTask();
		if (tsk != null)
		{
			// Builds "name=value" pairs joined by "&" in the order given by names(); only the
			// first pair has no "&". Values are inserted as they are, so any encoding has to
			// happen before this.
			if ((jsonParams != null) && (jsonParams.length()) > 0)
			{
				int tot = jsonParams.length();
				String name;
				String text;
				JSONArray names = jsonParams.names();
				for (int i=0; i<tot; i++)
				{
					try {		
						name = names.getString(i);
						text = Utils.GetStringFromDict(jsonParams, name);
						if (i == 0)
							params += String.format("%s=%s", name, text);
						else
							params += String.format("&%s=%s", name, text);
					} 
					catch (JSONException e) {}
				}
			}
			
			tsk.bCanceled = false;
			if (cmd.startsWith("UpdateUser"))
			{
				tsk.bUsePostHttp = true;
			}
			else
			{
				tsk.bUsePostHttp = false;
			}
			tsk.mBaseUrl = baseUrl;
			tsk.mCommand = cmd;
			tsk.mParams = params;
			tsk.mCtx = this;
			// IDs start at 1 and rise by one per task, which lets onPostExecute find its own
			// entry.
			tsk.mTaskID = mTasksCounter;
			mTasksCounter++;
			tsk.execute(cmd);
		}
	}
	return tsk;
}


private void	AddPageToServer(String PageName, int subCategoryCode)
{
	JSONObject params = new JSONObject();
	try 
	{
		params.put("responseType", "json");
		params.put("CurrentSessionId", MyApplication.mSessionId);
		// Only the page name is URL-encoded; the other values are sent as they are.
		params.put("Name", Utils.urlEncodeParam(PageName));
		params.put("SubCategoryCode", subCategoryCode);

		String baseUrl = Main.GetServerURL(this) + "/Pages/";
		HttpTask task = StartHttpTask(baseUrl, "CreateNewPage", params, false);
		if (task != null)
		{
			mHttpTasks.add(task);
			TurnRotatingIndicatorOnOff(true);
		}
	} 
	catch (JSONException e) {}
}

private void	CreateNewPageError(String message)
{
	Main.MyLog('e', "dbg: ### Send CreateNewPage Error: " + message);
	TurnRotatingIndicatorOnOff(false);
	Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);
}
	
private void	CreateNewPageOk(JSONObject msg, String cmd)
 {
	Main.MyLog('e', "dbg: ### Send CreateNewPage Ok");
	
	try
	{
		if (msg != null)
		{
			// Keeps a separate copy of the server's Data, used for the page code and handed to the
			// caller by ReturnToCaller.
			_mNewPageCreated = new JSONObject(msg.toString());

			// A count of -1 is treated as no count, so the new count starts at 1; otherwise it
			// rises by one, 3 becoming 4.
			int oldPagesCount = Utils.GetIntFromDict(_mParentSubCategory, "PagesCount");
			int newPagesCount = 1;
			if (oldPagesCount != -1)
			{
				newPagesCount = oldPagesCount+1;
			}
			_mParentSubCategory.put("PagesCount", newPagesCount);
			// The same count is written into the sub-category with the matching "Code" in
			// mArrCategories, which _mParentSubCategory, taken from mUserMolecule, may not be.
			JSONArray arrSubs = Utils.GetArrayFromDict(MyApplication.mArrCategories.get(_mParentCategory), "SubCategories");
			int ourCode = Utils.GetIntFromDict(_mParentSubCategory, "Code");
			
			JSONObject rec;
			int tot = arrSubs.length();
	        for (int i=0; i<tot; i++)
	        {
	        	rec = arrSubs.getJSONObject(i);
				int code = Utils.GetIntFromDict(rec, "Code");					
				if (code == ourCode)
				{
					rec.put("PagesCount", newPagesCount);
					break;
				}
	        }
	      
		
			int CategoryCode=0;
			int SubCategoryCode=0;
			
			_mPageCode = Utils.GetIntFromDict(_mNewPageCreated, "Code");			
			int HappinessRate = Prefs.getIntPref(AddCategory.this, "SliderVal", 0);
			
			// A zero rating finishes right after page creation; any other value sends the rating
			// request, whose result then calls ReturnToCaller.
			if (HappinessRate == 0)
			{	
				TurnRotatingIndicatorOnOff(false);
				ReturnToCaller();
				return;
			}
			else
			{
				UpdateUserWithNewPage(CategoryCode, SubCategoryCode, _mPageCode, HappinessRate);
			}
		}
	} 
	catch (JSONException e) {}
}

private void	UpdateUserWithNewPage(int catCode, int subCatCode, int pageCode, int rating)
{
	JSONObject params = new JSONObject();
	try 
	{
		params.put("responseType", "json");
		params.put("CurrentSessionId", MyApplication.mSessionId);
		params.put("CategoryCode", catCode);
		params.put("SubCategoryCode", subCatCode);
		params.put("PageCode", pageCode);
		params.put("HappinessRate", rating);

		String baseUrl = Main.GetServerURL(this) + "/Users/";
		HttpTask task = StartHttpTask(baseUrl, "UpdateUserHappinessRating", params, false);
		if (task != null)
		{
			mHttpTasks.add(task);
			TurnRotatingIndicatorOnOff(true);
		}
	} 
	catch (JSONException e) {}
}

private void	UpdateUserHappinessRatingError(String message)
{
	Main.MyLog('e', "dbg: ### Send UpdateUserHappinessRating Error: " + message);
	TurnRotatingIndicatorOnOff(false);
	ReturnToCaller();

}

private void	UpdateUserHappinessRatingOk(JSONArray msg, String cmd)
{
	Main.MyLog('e', "dbg: ### Send UpdateUserHappinessRating Ok");
	if (msg != null)
	{
		try {
			// A JSON failure here is ignored and the screen still returns to its caller.
			Utils.MakeAllUserMuleculeMutable(this, msg); 
		} catch (JSONException e) {}

		ReturnToCaller();
	}	
}

private void ReturnToCaller()
{
	// Two callers are handled: "HappinessComponent" gets the new page stored as the pending post
	// component and result code 1, and "AddComponentScreen" gets RESULT_OK with "Parent", "Child"
	// and "Page" extras. Any other caller leaves the screen open.
	if (mCalledFrom.equalsIgnoreCase("HappinessComponent"))
	{
		try {
			MyApplication.mNewPost_ComponentDict = new JSONObject(_mNewPageCreated.toString());
			Utils.SaveNewPostFilters(this);
			setResult(APP_REQUEST_PROFILE_LIST);
			finish();
		}catch (JSONException e) {}
	}
	if (mCalledFrom.equalsIgnoreCase("AddComponentScreen"))
	{
		// The extras are put on the intent that started this activity, which is then returned as
		// the result data.
		Intent intent = getIntent();
		intent.putExtra("Parent", _mParentCategory);
		intent.putExtra("Child", _mChildCategory);
		intent.putExtra("Page", _mPageCode);
		setResult(RESULT_OK, intent);
		finish();
	}
}
	
}
