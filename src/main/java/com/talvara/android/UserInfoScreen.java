/*
 * Shows one user's profile: nickname, a filtered list of attributes, a happiness rating and a list
 * of per-category rates fetched from the server, with optional second bars comparing them to the
 * viewer's own rates. onCreate parses the user and group JSON passed in the intent and wires the
 * buttons; each onResume starts a GetUserMolecule_User request, and its success chains a
 * GetUserMolecule_Me request when the profile belongs to someone else. Requests run as HttpTask
 * instances kept in mHttpTasks, whose onPostExecute routes each reply by command name to the
 * matching Ok or Error method and then drops the task from the list. A rotating indicator shows
 * while requests are pending, and UpdateButtons swaps in greyed drawables while it spins. Dialog
 * results for reporting and companion changes come back through onActivityResult, keyed by the
 * APP_REQUEST codes.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoScreen extends MyActivity
{
	/**
	 * Request codes passed to the Utils dialog helpers. onActivityResult switches on the three
	 * codes that expect a result; APP_REQUEST_DO_NOTHING is used for plain alerts and as the
	 * result code when leaving via Back.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final int APP_REQUEST_REPORT_USER = 1;
	private static final int APP_REQUEST_DELETE_COMPANION = 8;
	private static final int APP_REQUEST_ADD_COMPANION = 9;

	/**
	 * Taken in onCreate and given back in onDestroy, which re-enables the keyguard and releases
	 * the wake lock if it is still held.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Maximum bar width in pixels: screen width minus 80 dp, so a rate of 10 fills it exactly.
	 */
	private int m_wPX;
	/**
	 * Bar height (4 dp) and bar top margin (7 dp), both converted to pixels once in onCreate.
	 */
	private int m_hPX;
	private int m_Margin;
	private int m_scrW;

	/**
	 * Parsed from the "user" and "group" intent extras; each stays null when its extra is missing,
	 * empty or not valid JSON.
	 */
	private JSONObject _mUser;
	private JSONObject _mGroup;
	/**
	 * _mItsNotMe is true when the shown user's Code differs from the signed-in user's Code in
	 * MyApplication.mUserDict; when false, the report, chat and compare controls are hidden.
	 */
	private int _mUserCode;
	private int _mMyCode;
	private boolean _mItsNotMe;
	private String _mCalledFrom;
	private ListView _lstUsers;
	private FontableTextView _lblTitle, _lblName, _lblAttributes, _lblRating;
	private Button _btnReportUser;
	private Button _btnChatWithUser;
	private Button _btnCompanions;
	private FontableButton _btnCompareToMe;
	/**
	 * Per-category records from the server, for the shown user and for the viewer; when comparison
	 * is on, rows of the two lists are matched by index.
	 */
	private ArrayList<JSONObject> _mArrUserMolecule = null;
	private ArrayList<JSONObject> _mArrMyMolecule = null;
	/**
	 * Toggled by the compare button and kept across activity recreation through
	 * onSaveInstanceState.
	 */
	private boolean _mShowingComparison = false;
	
    @Override
    protected void onStart() 
    {
        super.onStart();
 		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
 		FlurryAgent.onEndSession(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the comparison toggle is saved; the molecule lists are fetched again on the next
        // onResume.
        outState.putBoolean("_mShowingComparison", _mShowingComparison);
    }
    
    private void RestoreSavedInstanceData(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
            
        // Runs in onCreate after the intent extras are read, so a restored toggle replaces the
        // default false.
        _mShowingComparison = savedInstanceState.getBoolean("_mShowingComparison");
    }		

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_user_info);
	    
	    MyApplication.getInstance().SetNowInScreen(this, "UserProfileScreen");

		// Example: on a 1080 px wide screen where 80 dp converts to 240 px, m_wPX becomes 840.
		m_scrW = getResources().getDisplayMetrics().widthPixels;
		m_wPX = m_scrW - Splash.CalcDPIToReal(this, 80);
		m_hPX = Splash.CalcDPIToReal(this, 4);
		m_Margin = Splash.CalcDPIToReal(this, 7);
	    
		_mUser = null;
		_mGroup = null;
		_mCalledFrom = "";
	    Bundle data = getIntent().getExtras();
	    if (data != null)
	    {
		    String szVal = data.getString("user");
		    if (szVal != null && szVal.length() > 0)
		    {
				try { _mUser = new JSONObject(szVal); }
				catch (JSONException e) { }
		    }
		    szVal = data.getString("group");
		    if (szVal != null && szVal.length() > 0)
		    {
				try { _mGroup = new JSONObject(szVal); }
				catch (JSONException e) { }
		    }
		    _mCalledFrom = data.getString("calledFrom");
	    }

	    RestoreSavedInstanceData(savedInstanceState);
	    

		_mArrUserMolecule = new ArrayList<JSONObject>();
		_mArrMyMolecule = new ArrayList<JSONObject>();
		
		_mUserCode = Utils.GetIntFromDict(_mUser, "Code");
		_mMyCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
		_mItsNotMe = _mMyCode != _mUserCode;
		
		// The comparison row is shown only on another user's profile.
		findViewById(R.id.relCompareToMe).setVisibility(_mItsNotMe ? View.VISIBLE : View.GONE);
	    
	    _lblTitle = (FontableTextView)findViewById(R.id.lblTitle);
	    _lblName = (FontableTextView)findViewById(R.id.lblName);
	    _lblAttributes = (FontableTextView)findViewById(R.id.lblAttributes);
	    _lblRating = (FontableTextView)findViewById(R.id.lblRating);
	    
		_btnReportUser = (Button)findViewById(R.id.btnReportUser);
	    _btnReportUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		Main.PlayButtonClick(UserInfoScreen.this);
	    		btnReportUserPressed();
            }
        });

		_btnChatWithUser = (Button)findViewById(R.id.btnChatWithUser);
	    _btnChatWithUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		Main.PlayButtonClick(UserInfoScreen.this);
	    		btnChatWithUserPressed();
            }
        });
	    
	    _btnCompanions = (Button)findViewById(R.id.btnCompanions);
		// The companions button starts hidden, and UpdateCompanionsDisplay returns early while it
		// stays hidden.
		_btnCompanions.setVisibility(View.GONE);
	    
		_btnCompareToMe = (FontableButton)findViewById(R.id.btnCompareToMe);
		_btnCompareToMe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		Main.PlayButtonClick(UserInfoScreen.this);
	    		btnCompareToMePressed();
            }
        });

	    _lstUsers = (ListView)findViewById(R.id.lstUsers);
	    
	    ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
	    ib.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Main.PlayButtonClick(UserInfoScreen.this);
            	// The on-screen back button and the hardware Back key both finish with
            	// APP_REQUEST_DO_NOTHING as the result code.
            	setResult(APP_REQUEST_DO_NOTHING);
            	finish();
            }
        });
	    
	    // On one's own profile the chat, report and compare buttons are removed from the layout;
	    // UpdateButtons also clears the report and chat backgrounds in that case.
	    if (!_mItsNotMe)
	    {
		    _btnChatWithUser.setVisibility(View.GONE);
		    _btnReportUser.setVisibility(View.GONE);
		    _btnCompareToMe.setVisibility(View.GONE);
	    }
	    
	    // get the power manager
	    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // The wake lock and keyguard lock taken here are undone in onPause, redone in onResume. Every
	    // path that creates them must keep that pairing, or the screen stays on in the background.
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    mWakeLock.acquire();
	    // disable key guard
	    KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    mKeyguardLock = km.newKeyguardLock("TAG");
	    mKeyguardLock.disableKeyguard();
	    
	    // First paint of the button drawables; the indicator is still off here, so isEnabled
	    // equals _mItsNotMe.
	    UpdateButtons();
	}
    
    @Override
    protected void onDestroy()
    {
        // isHeld is checked first because releasing a reference-counted wake lock that is not held
        // throws.
        if (mKeyguardLock != null)
        {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }

        if (mWakeLock != null)
        {
            if (mWakeLock.isHeld()) mWakeLock.release();
            mWakeLock = null;
        }
        
    	super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	    
    	// The header is rebuilt from _mUser on every resume.
    	UpdateUserDisplay();
	    
    	// The indicator goes on before the request, which disables the buttons during the query.
    	// If StartHttpTask returned null because there is no connection, nothing was added to
    	// mHttpTasks, and the indicator is switched off again at once.
    	TurnRotatingIndicatorOnOff(true);
    	QueryUserMolecule(_mUserCode);
    	if (mHttpTasks.isEmpty()) TurnRotatingIndicatorOnOff(false);
    }
    
    @Override
    protected void onPause()
    {
    	// Cancelling here means no response handler runs after the screen is paused; onResume
    	// starts a fresh query each time.
    	CancelAllHttpTasks();
    	TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);

    	super.onPause();
    }
    
    /**
     * Acts on the status from Utils.GetCompanionStatusForUser: 0 offers adding, 2 asks to confirm
     * removal, and any other value does nothing. With status 0, when the list from
     * GetCompanionGroupForCatType already holds 5 or more entries, an alert naming the limit of 5
     * is shown instead of the add dialog.
     */
    private void btnCompanionsPressed()
    {
		int userCode = Utils.GetIntFromDict(_mUser, "Code");
		String userName = Utils.GetStringFromDict(_mUser, "NickName");
		String TargetHapinessRateItemName = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateItemName");
		String TargetHapinessRateType = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateType");
		int TargetHapinessRateItemCode = Utils.GetIntFromDict(_mGroup, "TargetHapinessRateItemCode");
		
		switch (Utils.GetCompanionStatusForUser(userCode, TargetHapinessRateType, TargetHapinessRateItemCode)) {
		case 0:
			ArrayList<JSONObject> arr = Utils.GetCompanionGroupForCatType(TargetHapinessRateType, TargetHapinessRateItemCode);
			if (arr.size() >= 5) {
        		String txt = String.format(getString(R.string.max_companions_fmt), 5);
    			Utils.ShowAlert(this, getString(R.string.app_name), txt, getString(R.string.done), APP_REQUEST_DO_NOTHING);
			}
			else {
				Utils.ShowAddCompanionOnView(this, userName, TargetHapinessRateItemName, TargetHapinessRateType, TargetHapinessRateItemCode, APP_REQUEST_ADD_COMPANION);
			}
			break;
			
		case 2:
			Utils.ShowQuestion(this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_companion), userName), APP_REQUEST_DELETE_COMPANION);
			break;
			
		default:
			break;
		}
    }
    
    /**
     * Handles the answer to the removal question raised in btnCompanionsPressed; any nonzero
     * resultCode counts as confirmation, after which the list is redrawn.
     */
    private void DeleteCompanion(int resultCode)
    {
		if (resultCode != 0) {

			String TargetHapinessRateType = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateType");
			int TargetHapinessRateItemCode = Utils.GetIntFromDict(_mGroup, "TargetHapinessRateItemCode");
			int userCode = Utils.GetIntFromDict(_mUser, "Code");
			
			Utils.DelCompanionStatusForUser(this, userCode, TargetHapinessRateType, TargetHapinessRateItemCode);
			
			UpdateUsersList();
		}
    }
    
	/**
	 * Handles the add-companion dialog result. -1, the value of Activity.RESULT_OK, stores the
	 * companion together with the user's category rating and overall HappinessRate, then redraws
	 * the list.
	 */
	private void AddCompanion(int resultCode) {
		switch (resultCode) {
		
		case 99:
			Main.MyLog('e', "mytodo: ##### help #####");
			break;
		
		case -1:
			String TargetHapinessRateItemName = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateItemName");
			String TargetHapinessRateType = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateType");
			int TargetHapinessRateItemCode = Utils.GetIntFromDict(_mGroup, "TargetHapinessRateItemCode");
			int userCode = Utils.GetIntFromDict(_mUser, "Code");
			String userName = Utils.GetStringFromDict(_mUser, "NickName");
			int catRating = Utils.GetIntFromDict(_mUser, "HappinessRateForCurrentPostCategory");
			float totRating = Utils.GetFloatFromDict(_mUser, "HappinessRate");

			Utils.AddCompanionStatusForUser(this, userCode, userName, TargetHapinessRateType, TargetHapinessRateItemCode, TargetHapinessRateItemName, catRating, totRating);
			
			UpdateUsersList();
			break;
			
		default:
			break;
		}
	}
    
    private void btnReportUserPressed()
    {
    	// The entered text comes back under APP_REQUEST_REPORT_USER and is handled in
    	// btnOkOnReportUserPressed.
    	Utils.ShowGetText(this, 
    							getString(R.string.report_user), 
    							getString(R.string.why_do_you_want_to_report_user), 
    							getString(R.string.enter_details),
    							"", 
    	 						100, 
    							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, 
    	 						Gravity.NO_GRAVITY, 
    	 						APP_REQUEST_REPORT_USER);
    }
    
    private void btnOkOnReportUserPressed(int resultCode, Intent data)
    {
    	// A resultCode of 0 (Activity.RESULT_CANCELED) or a missing Intent means the dialog was
    	// dismissed, so nothing is sent.
    	if (resultCode == 0 || data == null) return;
  	    
		// Read from the "value" extra; ServerReportUser URL-encodes it before it goes into the
		// query string.
		String details = data.getStringExtra("value");
		ServerReportUser(_mUserCode, details);
    }
    
	private void btnChatWithUserPressed() {
		// Utils.CanCreateNewChat decides whether a chat may start; a successful CreateNewChat
		// reply closes this screen in StartChatOk.
		if (Utils.CanCreateNewChat(this)) {
			ServerStartChat(_mUserCode);
		}
	}
    
	private void btnCompareToMePressed() {
		// Flipping the toggle only redraws. For another user's profile, GetUserMoleculeOk has
		// already requested the viewer's molecule that fills the second bars.
		_mShowingComparison = !_mShowingComparison;
	
		UpdateButtons();
		UpdateUsersList();
	}

	private void UpdateButtons() {
		// Buttons look enabled only when no request is pending and the profile belongs to someone
		// else; in every other case the _g drawable variants are used.
		final boolean isEnabled = !bActIndIsOn && _mItsNotMe;

		if (!_mItsNotMe) {
			_btnReportUser.setBackgroundResource(0);
			_btnChatWithUser.setBackgroundResource(0);
		}
		else {
			_btnReportUser.setBackgroundResource(isEnabled ? R.drawable.reportuser_icon1 : R.drawable.reportuser_icon1_g);
			_btnChatWithUser.setBackgroundResource(isEnabled ? R.drawable.personal_chat_icon : R.drawable.personal_chat_icon_g);
			UpdateCompanionsDisplay(isEnabled);
		}
		
		if (_mShowingComparison) {
			_btnCompareToMe.setBackgroundResource(isEnabled ? R.drawable.compared_btn : R.drawable.compared_btn_g);
			_btnCompareToMe.setText("Compared to me    ");
		}
		else {
			_btnCompareToMe.setBackgroundResource(isEnabled ? R.drawable.comparetome_btn : R.drawable.comparetome_btn_g);
			_btnCompareToMe.setText("Compare to me");
		}
		
	}
	
	private void UpdateCompanionsDisplay(boolean bEnabled) {
		
		int g7_2_01_add_to_companion_icon = R.drawable.add_to_companion_icon;
		int g7_2_01_add_to_companion_icon_g = R.drawable.add_to_companion_icon_g;
		
		// Returns at once while the companions button is hidden, which it is from onCreate onward.
		if (_btnCompanions.getVisibility() == View.GONE) return;
		
		String TargetHapinessRateType = Utils.GetStringFromDict(_mGroup, "TargetHapinessRateType");
		int TargetHapinessRateItemCode = Utils.GetIntFromDict(_mGroup, "TargetHapinessRateItemCode");

		// Maps the status to an icon: 0 and 1 both show the add icon, 2 the remove icon and 3 the
		// rejected icon; any other value leaves the background unchanged.
		switch (Utils.GetCompanionStatusForUser(_mUserCode, TargetHapinessRateType, TargetHapinessRateItemCode)) {
		case 0:
			_btnCompanions.setBackgroundResource(bEnabled ? g7_2_01_add_to_companion_icon : g7_2_01_add_to_companion_icon_g);
			break;
			
		case 2:
			_btnCompanions.setBackgroundResource(bEnabled ? R.drawable.remove_from_companion_icon : R.drawable.remove_from_companion_icon_g);
			break;
			
		case 1:
			_btnCompanions.setBackgroundResource(bEnabled ? g7_2_01_add_to_companion_icon : g7_2_01_add_to_companion_icon_g);
			break;
			
		case 3:
			_btnCompanions.setBackgroundResource(bEnabled ? R.drawable.companion_rejected : R.drawable.companion_rejected_g);
			break;
			
		default:
			break;
		}
	}
	
    private void UpdateUsersList()
    {
    	// Posts to the UI thread so callers on any thread can use it. The first call installs a
    	// UserListAdapter; later calls notify the existing adapter so the ListView rebuilds its
    	// rows from the current molecule lists.
    	runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	if (_lstUsers != null)
            	{
	            	UserListAdapter adapter = (UserListAdapter)_lstUsers.getAdapter();
	            	if (adapter == null)
		            	_lstUsers.setAdapter(new UserListAdapter(UserInfoScreen.this));
	            	else
	            	{
	            		adapter.UpdateData();
	            		adapter.notifyDataSetChanged();
	            	}
            	}
            }});
    }
    
    private void UpdateUserDisplay() {

		String NickName = Utils.GetStringFromDict(_mUser, "NickName");

		String title = String.format("%s's profile", NickName);
		_lblTitle.setText(title);
		
		_lblName.setText(NickName);
		
		ArrayList<String> targetKeys = new ArrayList<String>();
		ArrayList<String> targetVals = new ArrayList<String>();
		
	    String TargetAttributes = Utils.GetStringFromDict(_mGroup, "TargetAttributes");

		// TargetAttributes is split on " || " and then each part on " = "; a part that does not
		// give exactly two segments is skipped. Example: "Age = 30 || Gender = F" yields the
		// target keys Age and Gender.
		ArrayList<String> parts = Utils.MySplit(TargetAttributes,  " || ");
		int tot = parts.size();
		for (int i = 0; i < tot; i++) {
			String part = parts.get(i);
			ArrayList<String> segs = Utils.MySplit(part, " = ");
			if (segs.size() == 2) {
				targetKeys.add(segs.get(0));
				targetVals.add(segs.get(1));
			}
		}
	    
		// Lists only the user attributes whose AttributeKey matches a target key, ignoring case.
		// They appear in UserAttributes order, comma-separated, each shortened by
		// Utils.GetShortNameExceptForCountryFor. Example: with target keys Age and Gender and user
		// attributes Age, City and Gender, the label shows the Age and Gender values.
		String attributes = "";
		JSONArray UserAttributes = Utils.GetArrayFromDict(_mUser, "UserAttributes");
		if (UserAttributes != null) {
			tot = UserAttributes.length();
			for (int i = 0; i < tot; i++) {
				try {
					JSONObject attr = UserAttributes.getJSONObject(i);
					String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
					String attrVal = Utils.GetStringFromDict(attr, "AttributeValue");
					
					int targetCount = targetKeys.size();
					for (int j = 0; j < targetCount; j++) {
						String trgKey = targetKeys.get(j);
						if (trgKey.equalsIgnoreCase(attrKey)) {
							if (attributes.length() > 0) attributes += ", ";
							attributes += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
							// Stops at the first matching target key, so an attribute is added
							// once even if its key repeats in TargetAttributes.
							break;
						}
					}
				} catch (JSONException e) {
				
				}
			}
		}

		_lblAttributes.setText(attributes);
		
		// JSONObject.get throws for a missing key; the exception is caught and data stays null,
		// which blanks the rating label.
		Object data = null;
		try { data = _mUser.get("HappinessRate"); }
		catch (JSONException e) { }
		if (data == null)
			_lblRating.setText("");
		else {
			String HappinessRate;
			// A string rate is shown as stored, and a number is formatted with one decimal. Either
			// way the result is cut to 4 characters, so "6.6667" becomes "6.66".
			if (data instanceof String)
	        	HappinessRate = Utils.GetStringFromDict(_mUser, "HappinessRate");
			else {
		    	float val = Utils.GetFloatFromDict(_mUser, "HappinessRate");
		    	HappinessRate = String.format("%.01f", val);
			}
			if (HappinessRate.length() > 4) HappinessRate = HappinessRate.substring(0, 4);
	    
			_lblRating.setText(String.format("Happiness: %s", HappinessRate));
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Routes dialog results by request code; any other code, including APP_REQUEST_DO_NOTHING,
        // is ignored.
        switch (requestCode) 
        {
        case APP_REQUEST_REPORT_USER:
        	btnOkOnReportUserPressed(resultCode, data);
        	break;
        	
        case APP_REQUEST_DELETE_COMPANION:
        	DeleteCompanion(resultCode);
        	break;
        	
        case APP_REQUEST_ADD_COMPANION:
        	AddCompanion(resultCode);
        	break;
        	
        default:
        	break;
            
        }
    }    
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back plays the click, sets the result and finishes, and the event is then still passed
	    // to super. The Menu key is consumed by returning true.
	    if (keyCode==KeyEvent.KEYCODE_BACK)
	    {
	    	Main.PlayButtonClick(this);
        	setResult(APP_REQUEST_DO_NOTHING);
        	finish();
        }
	    return (keyCode == KeyEvent.KEYCODE_MENU)?true:super.onKeyDown(keyCode, event);
	}
	
    /**
     * Holds the views of one rating row. The bar and value fields stay null for the no-rating
     * layout, which has none of those views.
     */
    static class UserCellViewHolder 
    {
    	iOSCircleView imgIcon;
    	FontableTextView lblName;
   		LinearLayout linFirst;
   		View barFirst;
    	FontableTextView lblValue;
   		LinearLayout linSecond;
   		View barSecond;
    	FontableTextView lblSecondValue;

    	int index;
	}
    
    /**
     * Holder for the single placeholder row shown while the user's molecule is still empty.
     */
    static class ActIndCellHolder 
    {
    	ImageView actInd;
	}

    /**
     * Whether the rotating indicator is showing; UpdateButtons reads it to choose the greyed
     * drawables.
     */
    private boolean bActIndIsOn = false;
    
    /**
     * Acts only when the state changes, so a call with the current state does nothing. It is a
     * flag, not a counter of pending requests.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn) {
    	if (bOn != bActIndIsOn) {
    		bActIndIsOn = bOn;
    		
    		// The compare button is disabled while the indicator spins, but only on another user's
    		// profile, where it is shown.
    		if (_mItsNotMe) _btnCompareToMe.setEnabled(!bOn);

    		if (bOn) {
    			_btnReportUser.setEnabled(false);
    			_btnChatWithUser.setEnabled(false);
    		}
    		else {
    			// Once loading stops, report and chat are re-enabled only on another user's
    			// profile.
    			_btnReportUser.setEnabled(_mItsNotMe);
    			_btnChatWithUser.setEnabled(_mItsNotMe);
    		}
    		UpdateButtons();
    		
    		// The header indicator uses the same rotate animation resource as the placeholder row.
    		ImageView actInd = (ImageView)findViewById(R.id.actInd);
    		if (bOn) {
    			actInd.setImageResource(R.anim.xml_rotate_white);
    			actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
    		}
    		else {
    			actInd.clearAnimation();
        		actInd.setImageResource(0);
    		}
    	}
    }
    
	private void ShowAlert(String text) {
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
    
	/**
	 * Requests in flight. Each one is added by its Query or Server method after StartHttpTask
	 * returns it, and removed either in onPostExecute by matching mTaskID or in
	 * CancelAllHttpTasks.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	/**
	 * Next task ID. It starts at 1 and grows by one per started task, so IDs are unique within
	 * this activity instance.
	 */
	public int mTasksCounter = 1;
	
    /**
     * Flags each task before cancelling it, and onPostExecute does nothing for a task whose
     * bCanceled is set. Tasks are removed from the front until the list is empty.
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
    
    /**
     * Runs one server request off the UI thread and handles the reply on the UI thread. mCommand
     * names the request and also decides which handler receives the result.
     */
    public class HttpTask extends AsyncTask<String, Integer, String> {
    	public Context mCtx;
    	public int mTaskID;
    	public boolean bCanceled;
    	public boolean bUsePostHttp;
    	public String mBaseUrl;
    	public String mCommand;
    	public String mParams;

		@Override
		protected String doInBackground(String... params) {
			
			String message;
			
			try {
				String cmd = mCommand;
				
				// GetUserMolecule_User and GetUserMolecule_Me both call the server's
				// GetUserMolecule; the suffix stays in mCommand only to route the reply.
				if (cmd.startsWith("GetUserMolecule")) {
					cmd = "GetUserMolecule";
				}
				
				String url;
				// Example: base ".../Users/", command GetUserMolecule and params
				// "responseType=json&UserCode=42" give
				// ".../Users/GetUserMolecule?responseType=json&UserCode=42".
				if (mParams.length() > 0)
					url = mBaseUrl + cmd + "?" + mParams; 
				else
					url = mBaseUrl + cmd; 

				// Logs the URL without the server URL and the slash that follows it.
				Main.MyLog('d', "dbg: ***>>> " + url.substring(Main.GetServerURL(mCtx).length() + 1) + "...");

				// POST is chosen in StartHttpTask only for commands starting with UpdateUser, so
				// every command sent from this screen goes by GET.
				if (bUsePostHttp) message = HttpHelper.httpPost(url, mCommand); else message = HttpHelper.httpGet(url, mCommand);
			}
			catch (Exception e) {
				// Failures are returned as text with the "** Error ** " prefix, which
				// onPostExecute detects and strips.
				message = "** Error ** " + e.getLocalizedMessage();
				
				Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
			}
			
			return message;
		}
		
		@Override
		protected void onPostExecute(String httpResult) {
			JSONObject error;
			String message;

			// A cancelled task skips everything, including its removal from mHttpTasks, which
			// CancelAllHttpTasks has already done.
			if (!bCanceled) {

				if (httpResult != null) {
					if (httpResult.startsWith("** Error ** ")) {
						// 12 is the length of "** Error ** ", so only the exception message is
						// passed on.
						httpResult = httpResult.substring(12);
						HandleError(httpResult);
					}
					else {
						try {
							
							// The raw reply goes through Utils.ExtractJsonString before parsing. A
							// reply carrying an Error object never reaches HandleGoodResult.
							JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
							
							if (myDict != null) {

								error = Utils.GetDictFromDict(myDict, "Error");
								if (error != null) {
									message = Utils.GetStringFromDict(error, "ErrorMessage");
									if (message.length() > 0) {
										int code = Utils.GetIntFromDict(error, "ErrorCode");
										Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
										HandleError(message);
									}
								}
								else {
									// A HapinessRating item in ExtraResponseItems updates the
									// app-wide rating. SimulateUserMolecule replies set
									// mSimulatedHappinessRating; any other command sets
									// mHappinessRating and saves it into the stored user dict
									// under HappinessRate.
									JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
									if (ExtraResponseItems != null && ExtraResponseItems.length() > 0) {
										int tot = ExtraResponseItems.length();
										for (int i = 0; i < tot; i++) {
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											if (Utils.GetStringFromDict(rec, "Key").equalsIgnoreCase("HapinessRating")) {
												if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
													MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
												}
												else {

													MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");

													if (MyApplication.mUserDict != null) {
														MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
														Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
													}
												}
											}
										}
									}
									
									// HandleGoodResult runs before this task is removed below. For
									// GetUserMolecule_User it may start the GetUserMolecule_Me
									// task. Trace: list [User]; the success handler adds Me,
									// giving [User, Me]; removing User leaves [Me], so the
									// indicator stays on.
									HandleGoodResult(myDict);
								}
							}
							
						} catch (JSONException e) {
							HandleError(e.getLocalizedMessage());
						}
					}
				}
				
				// The size is read after the handlers ran, so tasks they added are counted.
				int totTasks = mHttpTasks.size();
				for (int taskIndex = 0; taskIndex < totTasks; taskIndex++) {
					
					// IDs are unique, so the first match is this task and the loop stops there.
					if (mHttpTasks.get(taskIndex).mTaskID == mTaskID)
					{
						// remove task
						if (mHttpTasks.remove(taskIndex) != null)
						{
							// update UI
							if (mHttpTasks.size() == 0)
							{
								Main.MyLog('i', "dbg: no more tasks !");
								// no more tasks so stop rotating
								TurnRotatingIndicatorOnOff(false);
							}
						}

						break;
					}
				}
			}
		}
		
		/**
		 * Every failure stops the indicator. Molecule and report errors are only logged, chat
		 * errors also show an alert, and any other command falls back to a generic alert with the
		 * message.
		 */
		private void HandleError(String message) {
			
    		TurnRotatingIndicatorOnOff(false);

    		if (mCommand.equalsIgnoreCase("GetUserMolecule_User")) {
        		GetUserMoleculeError(message);
    		}
    		else if (mCommand.equalsIgnoreCase("GetUserMolecule_Me")) {
        		GetMyMoleculeError(message);
    		}
    		else if (mCommand.equalsIgnoreCase("ReportOnSystem")) {
        		ReportUserError(message);
    		}
    		else if (mCommand.equalsIgnoreCase("CreateNewChat")) {
        		StartChatError(message);
    		}
    		else {
    			ShowAlert(message);
    		}
		}
		
		private void HandleGoodResult(JSONObject myDict) {
			// Molecule commands need a "Data" array and CreateNewChat needs a "Data" object; when
			// it is missing, the failure goes through HandleError as "no data". ReportOnSystem
			// needs no payload, and any other command is ignored here.
			if (mCommand.equalsIgnoreCase("GetUserMolecule_User")) {
	    		JSONArray msg = Utils.GetArrayFromDict(myDict, "Data");
		            		
	    		if (msg == null) {
	        		HandleError("no data");
	    		}
	    		else {
	    			GetUserMoleculeOk(msg, mCommand);
	    		}
			}
			else if (mCommand.equalsIgnoreCase("GetUserMolecule_Me")) {
	    		JSONArray msg = Utils.GetArrayFromDict(myDict, "Data");
	    		
	    		if (msg == null) {
	        		HandleError("no data");
	    		}
	    		else {
	    			GetMyMoleculeOk(msg, mCommand);
	    		}
			}
			else if (mCommand.equalsIgnoreCase("ReportOnSystem")) {
    			ReportUserOk(null, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("CreateNewChat")) {
        		JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
        		
	    		if (msg == null) {
	        		HandleError("no data");
	    		}
	    		else {
	    			StartChatOk(msg, mCommand);
	    		}
    		}
		}
    }
    
    /**
     * Returns null, after a no-internet alert, when there is no connection; callers add the task
     * to mHttpTasks only when it is non-null. Params become name=value pairs joined by &, with
     * values inserted as given, so callers encode free text themselves, as ServerReportUser does.
     * Example: {"responseType":"json","UserCode":42} gives "responseType=json&UserCode=42", in the
     * order of names().
     */
    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
    	
    	HttpTask tsk = null;

		if (!Utils.IsInternetConnected(this)) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
		}
		else {
            tsk = new HttpTask();
            
            if (tsk != null)
            {
        		String params = "";
        		
        		if (jsonParams != null && jsonParams.length() > 0) {
        			int tot = jsonParams.length();
        			JSONArray names = jsonParams.names();
        			for (int i = 0; i < tot; i++) {
						try {
							String name = names.getString(i);
		    				String text = Utils.GetStringFromDict(jsonParams, name);
		    				if (i == 0) {
		    					params += String.format("%s=%s", name, text);
		    				}
		    				else {
		    					params += String.format("&%s=%s", name, text);
		    				}
						} catch (JSONException e) {
						}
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
           		// The ID lets onPostExecute find this task in mHttpTasks.
           		tsk.mTaskID = mTasksCounter;
           		
           		mTasksCounter++;

	        	tsk.execute(cmd);
            	
            }
		}
		return tsk;
    }
	
	/**
	 * Sends the session id and the user code; the reply reaches GetUserMoleculeOk or
	 * GetUserMoleculeError through the _User suffix.
	 */
	private void QueryUserMolecule(int UserCode) {

		JSONObject params = new JSONObject();
		try {
    		params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("UserCode", UserCode);
    		
			String baseUrl = Main.GetServerURL(this) + "/Users/";

			HttpTask task = StartHttpTask(baseUrl, "GetUserMolecule_User", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
    
    /**
     * Replaces _mArrUserMolecule with copies of each record, rebuilt from its JSON text, and skips
     * a record that fails to read. The list is redrawn; then, on another user's profile, the
     * viewer's own molecule is requested so the comparison bars can be filled.
     */
    private void GetUserMoleculeOk(JSONArray msg, String mCommand) {
		Main.MyLog('e', "dbg: ### Send GetUserMolecule OK");

		TurnRotatingIndicatorOnOff(false);

		if (msg != null) {

			_mArrUserMolecule.clear();

			int tot = msg.length();
			for (int i = 0; i < tot; i++) {
				try {
					JSONObject rec = new JSONObject(msg.getJSONObject(i).toString());
					_mArrUserMolecule.add(rec);
				} catch (JSONException e) {
				}
			}
			
			UpdateUsersList();
			
			if (_mItsNotMe) {
				QueryMyMolecule(_mMyCode);
			}
    	}
    }
    
    private void GetUserMoleculeError(String message) {
		Main.MyLog('e', "dbg: ### Send GetUserMolecule Error: " + message);

		TurnRotatingIndicatorOnOff(false);
    }
    
	/**
	 * Same request as QueryUserMolecule, but with the viewer's code and the _Me suffix, so the
	 * reply reaches GetMyMoleculeOk.
	 */
	private void QueryMyMolecule(int MyCode) {

		JSONObject params = new JSONObject();
		try {
    		params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("UserCode", MyCode);
    		
			String baseUrl = Main.GetServerURL(this) + "/Users/";

			HttpTask task = StartHttpTask(baseUrl, "GetUserMolecule_Me", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
    
    /**
     * Fills _mArrMyMolecule and redraws; its values appear only while the comparison toggle is on.
     */
    private void GetMyMoleculeOk(JSONArray msg, String mCommand) {
		Main.MyLog('e', "dbg: ### Send GetMyMolecule OK");

		TurnRotatingIndicatorOnOff(false);

		if (msg != null) {

			_mArrMyMolecule.clear();

			int tot = msg.length();
			for (int i = 0; i < tot; i++) {
				try {
					JSONObject rec = new JSONObject(msg.getJSONObject(i).toString());
					_mArrMyMolecule.add(rec);
				} catch (JSONException e) {
				}
			}
			
			UpdateUsersList();
    	}
    }
    
    private void GetMyMoleculeError(String message) {
		Main.MyLog('e', "dbg: ### Send GetMyMolecule Error: " + message);

		TurnRotatingIndicatorOnOff(false);
    }
    
    /**
     * Posts a report of type User with the user code as ItemCode; success shows the report_sent
     * alert.
     */
    private void ServerReportUser(int UserCode, String details) {

		JSONObject params = new JSONObject();
		try {
    		params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			
			params.put("ReportType", "User");
			params.put("ItemCode", UserCode);
			params.put("Details", Utils.urlEncodeParam(details));
    		
			String baseUrl = Main.GetServerURL(this) + "/appglobals/";

			HttpTask task = StartHttpTask(baseUrl, "ReportOnSystem", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
    
    private void ReportUserOk(JSONArray msg, String mCommand) {
		Main.MyLog('e', "dbg: ### Send ReportUser OK");

		TurnRotatingIndicatorOnOff(false);
    	
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.report_sent), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    private void ReportUserError(String message) {
		Main.MyLog('e', "dbg: ### Send ReportUser Error: " + message);

		TurnRotatingIndicatorOnOff(false);
    }
    
    /**
     * Asks the server to create a chat with the given user; the reply reaches StartChatOk or
     * StartChatError.
     */
    private void ServerStartChat(int UserCode) {

		JSONObject params = new JSONObject();
		try {
    		params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			
			params.put("TargetUserCode", UserCode);
    		
			String baseUrl = Main.GetServerURL(this) + "/Posts/";

			HttpTask task = StartHttpTask(baseUrl, "CreateNewChat", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
    
    private void StartChatOk(JSONObject msg, String mCommand) {
		Main.MyLog('e', "dbg: ### Send StartChat OK");

		TurnRotatingIndicatorOnOff(false);

		// Hands the new chat record back as JSON text in the "newChatRec" extra with result code
		// 6767, then closes the screen.
		if (msg != null) {
    		Intent data = new Intent();
    		data.putExtra("newChatRec", msg.toString());
        	setResult(6767, data);
        	finish();
    	}
    }
    
   private void StartChatError(String message) {
		Main.MyLog('e', "dbg: ### Send StartChat Error: " + message);

		TurnRotatingIndicatorOnOff(false);

		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    /**
     * Reads the activity's molecule lists directly, so notifyDataSetChanged is enough to show new
     * data.
     */
    private class UserListAdapter extends BaseAdapter
    {
    	private Context mCtx;
    	private LayoutInflater mInflater;
    	
    	public UserListAdapter(Context context)
    	{
    		mInflater = LayoutInflater.from(context); 
    		mCtx = context;
    		
    		UpdateData();
    	}
    	
    	public void UpdateData()
    	{
    	}

    	@Override
		public int getCount()
    	{
    		// Returns 1 while the user molecule is empty, so a single placeholder row with a
    		// spinner shows until data arrives.
    		return (_mArrUserMolecule.size()==0) ? 1 : _mArrUserMolecule.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is overwritten in both branches, so every call inflates a new row.
			View v = convertView;
			
			if (_mArrUserMolecule.size() == 0)
			{
                v = mInflater.inflate(R.layout.list_item_act_ind, null);
	            ActIndCellHolder holder = new ActIndCellHolder();
	            holder.actInd = (ImageView)v.findViewById(R.id.actInd);
	            
	            v.setTag(holder);
	            
	            holder.actInd.setImageResource(R.anim.xml_rotate_white);
	            holder.actInd.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.xml_rotate_white));
			}
			else
			{
				JSONObject rec = _mArrUserMolecule.get(position);
				
				String Name = Utils.GetStringFromDict(rec, "Name");
				
				// Colour is picked by row position. Rows 1 to 10 get the category_smlicon_01 to
				// category_smlicon_10 icons, and later rows keep 0.
				int Color = Utils.ColorForCategory(position);
				
				int CategoryRate = Utils.GetIntFromDict(rec, "CategoryRate");
				
				int imageName = 0;
				switch (position+1)
				{
				case 1:
					imageName = R.drawable.category_smlicon_01;
					break;
				case 2:
					imageName = R.drawable.category_smlicon_02;
					break;
				case 3:
					imageName = R.drawable.category_smlicon_03;
					break;
				case 4:
					imageName = R.drawable.category_smlicon_04;
					break;
				case 5:
					imageName = R.drawable.category_smlicon_05;
					break;
				case 6:
					imageName = R.drawable.category_smlicon_06;
					break;
				case 7:
					imageName = R.drawable.category_smlicon_07;
					break;
				case 8:
					imageName = R.drawable.category_smlicon_08;
					break;
				case 9:
					imageName = R.drawable.category_smlicon_09;
					break;
		        case 10:
		        	imageName = R.drawable.category_smlicon_10;
					break;
				}
				
				int MyCategoryRate = 0;
				
				// The viewer's rate for the same row index is used only while comparing and only
				// if that index exists; otherwise it stays 0 and the second bar is hidden.
				if (_mShowingComparison) {
					if (position < _mArrMyMolecule.size()) {
						rec = _mArrMyMolecule.get(position);
						MyCategoryRate = Utils.GetIntFromDict(rec, "CategoryRate");
					}
				}
				
				UserCellViewHolder holder = new UserCellViewHolder();
				
					// Rates of 0 or less use the layout without bars, which leaves the holder's
					// bar fields null; SetUserProfileCellWithName reads those fields only when the
					// rate is above 0.
					if (CategoryRate <= 0) {
						v = mInflater.inflate(R.layout.list_item_user_profile_no_rating, null);
					}
					else {
						v = mInflater.inflate(R.layout.list_item_user_profile, null);
						
						holder.linFirst = (LinearLayout)v.findViewById(R.id.linFirst);
						holder.barFirst = v.findViewById(R.id.barFirst);
						holder.lblValue = (FontableTextView)v.findViewById(R.id.lblValue);

						holder.linSecond = (LinearLayout)v.findViewById(R.id.linSecond);
						holder.barSecond = v.findViewById(R.id.barSecond);
						holder.lblSecondValue = (FontableTextView)v.findViewById(R.id.lblSecondValue);
					}

					holder.imgIcon = (iOSCircleView)v.findViewById(R.id.imgIcon); 
			         
					holder.lblName = (FontableTextView)v.findViewById(R.id.lblName);
				
		        holder.index = position;
		        v.setTag(holder);
			
			    SetUserProfileCellWithName(holder, Name, Color, imageName, CategoryRate, MyCategoryRate);
			}
		    
			return v;
		}
		
		/**
		 * Bars grow linearly with rates out of 10, and the second bar shows the viewer's rate for
		 * the same category.
		 */
		private void SetUserProfileCellWithName(UserCellViewHolder holder, String Name, int Color, int imageName, int value, int secondValue)
		{
			Main.MyLog('e', "dbg: ### " + Color + " " + imageName);
			
			holder.imgIcon.SetCircleWithColor(Color, Color, imageName);
			
			holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 22));
			    	
			holder.lblName.setText(Name);

				if (value > 0) {

					holder.lblValue.setText(String.valueOf(value));
					
					// Example: with m_wPX 840 and value 7, the bar is 7*840/10 = 588 px wide.
					// Rates above 10 give bars wider than m_wPX.
					int dPX = (int)(value * m_wPX / 10.0f);
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dPX, m_hPX);
					lp.topMargin = m_Margin;
					holder.barFirst.setLayoutParams(lp);
				
					holder.linFirst.setVisibility(View.VISIBLE);
					
					// A second value of 0 or less hides the second bar and clears its label.
					if (secondValue <= 0) {
						holder.lblSecondValue.setText("");
						holder.linSecond.setVisibility(View.GONE);
					}
					else {
						holder.lblSecondValue.setText(String.valueOf(secondValue));
						
						int dPX1 = (int)(secondValue * m_wPX / 10.0f);
						
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(dPX1, m_hPX);
						lp1.topMargin = m_Margin;
						holder.barSecond.setLayoutParams(lp1);
					
						holder.linSecond.setVisibility(View.VISIBLE);
					}
				}
		    
		}
    }

}
