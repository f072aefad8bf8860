/*
 * Lets the user edit a nickname, a gender choice and a set of profile attributes, and pushes each
 * change to the server. Each choice is kept as an integer preference under "profileVal<n>". The
 * gender buttons and the ProfileList picker write that preference, the rows are redrawn from
 * preferences, and SendUpdateUserToServer packs every set preference into one attribute string.
 * Requests run as HttpTask instances tracked in mHttpTasks, and while one is pending the rotating
 * indicator shows and bActIndIsOn makes new selections be ignored. A changed nickname is sent on
 * Back or Done with the UpdateUserAndExit command, and the screen closes only when that request
 * succeeds.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends MyActivity {
	/**
	 * Created in onCreate, passed to TurnScreenLocksOnOff in onStart and onStop, then reenabled
	 * and set to null in onDestroy; mWakeLock below follows the same pattern.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	private static final int APP_REQUEST_DO_NOTHING = 0;
	/**
	 * Request code 1 is used for the ProfileList picker; code 0 also serves as the "do nothing"
	 * result code passed to setResult and to alerts.
	 */
	private static final int APP_REQUEST_PROFILE_LIST = APP_REQUEST_DO_NOTHING + 1;

	private FontableEditText _fldNickName;

	private Button _btnMale;
	private Button _btnFemale;

	/**
	 * True while a server request is pending and the rotating indicator shows; SetSelection and
	 * the gender handlers return early while it is set.
	 */
	private boolean bActIndIsOn = false;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled picker returns RESULT_CANCELED, which is 0 and so equals
		// APP_REQUEST_DO_NOTHING; such results are ignored, as are results without data.
		if((requestCode != APP_REQUEST_DO_NOTHING) && (resultCode != APP_REQUEST_DO_NOTHING) && (data != null))
		{
			switch(requestCode)
			{
			case APP_REQUEST_PROFILE_LIST:
				{
					// The picker hands back the attribute index this screen put into its intent,
					// already remapped for US users, so it can serve directly as the preference
					// index.
					int index = data.getIntExtra("index", 0); 
					int selection = data.getIntExtra("selection", 0); 
					SetSelection(selection, index);
				}
				break;
			}
		}			
	}

	private void SetSelection(int selection, int index)
	{
		Main.MyLog('i', String.format("dbg: ### selected %d for item %d ###", selection, index)); 
        // A selection that arrives while a request is in flight is dropped, so neither the stored
        // value nor the server changes.
        if (bActIndIsOn)
            return;
		// The stored value is the position in that attribute's Values array; for example, picking
		// the third value of attribute 4 stores 2 under "profileVal4".
		String prefKey = String.format("profileVal%d", index);
		Prefs.setIntPref(this, prefKey, selection);

		UpdateAllItems();
		
		SendUpdateUserToServer();
	}
	
	private void btnMalePressed()
	{
        if (bActIndIsOn)
            return;
		// Index 0 holds gender: 0 is male, 1 is female, and -1 (the read default) means unset. The
		// whole profile is resent, not only this field.
		Prefs.setIntPref(this, "profileVal0", 0);
		UpdateGenderProperty();
		SendUpdateUserToServer();
	}
	
	private void btnFemalePressed()
	{
        if (bActIndIsOn)
            return;
		Prefs.setIntPref(this, "profileVal0", 1);
		UpdateGenderProperty();
		SendUpdateUserToServer();
	}

	private void HandleItemPressed(int in_index)
	{
		Main.PlayButtonClick(this);
		Intent myIntent = new Intent(EditProfile.this, ProfileList.class);
		{
    		// Outside the US the row number is used as the attribute index unchanged.
    		int index = in_index;
			// US users see the attributes in a different order
			if (Utils.IsUserFromUSA(this)) {
				// Rows 3 and 4 show attributes 11 and 10, and rows 5 to 11 show attributes 3 to 9,
				// matching the order UpdateAllItems draws for US users; tapping row 5, for
				// example, opens the list for attribute 3.
				switch(in_index) {
					case 1: index = 1; break;
					case 2: index = 2; break;
					case 3: index = 11; break;
					case 4: index = 10; break;
					case 5: index = 3; break;
					case 6: index = 4; break;
					case 7: index = 5; break;
					case 8: index = 6; break;
					case 9: index = 7; break;
					case 10: index = 8; break;
					case 11: index = 9; break;
					default: index = 1; break;
				}
			}
			JSONArray Values = Utils.GetAttrValues(index);
			// When the attribute has no value list, the tap does nothing.
			if(Values != null)
			{
				myIntent.putExtra("calledFrom", "EditProfile");
				myIntent.putExtra("title", Utils.GetAttrName(index));
        		myIntent.putExtra("array", Values.toString());
        		myIntent.putExtra("defVal", "");
				// Sent so the picker can return it in onActivityResult, where it becomes the
				// preference index.
				myIntent.putExtra("index", index);
				startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);			
			}			
		}
	}
	
	private void UpdateNickname()
	{
		String Nickname = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
		_fldNickName.setText(Nickname);
	}
	
	private void UpdateGenderProperty()
	{
		// The default -1 means unset, so a user who has never chosen sees both icons gray.
		int prefVal = Prefs.getIntPref(this, "profileVal0", -1);
		switch(prefVal)
		{
		default: // none select - Both disabled
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
			break;
		case 0:	// Male selected - Male enabled
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_blue_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
			break;
		case 1:	// Female selected - Female enabled
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_blue_iphone5);
			break;
		}
	}
	
	private void UpdateAllItems()
	{
		// US users see lin4 and eleven attribute rows. The pairing of row views with attribute
		// indices here must stay in step with the switch in HandleItemPressed.
		if (Utils.IsUserFromUSA(this)) {		
			findViewById(R.id.lin4).setVisibility(View.VISIBLE);
			
			UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.lblAge, R.id.imgAgeStar);
			UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.lblCountry, R.id.imgCountryStar);
			
			// A star id of 0 means the row has no mandatory marker, so only the age and country
			// rows can show one.
			UpdateProperty(11, R.id.imgItem3Bk, R.id.imgItem3Icon, R.id.lblItem3, 0);
			UpdateProperty(10, R.id.imgItem4Bk, R.id.imgItem4Icon, R.id.lblItem4, 0);
			UpdateProperty(3, R.id.imgItem5Bk, R.id.imgItem5Icon, R.id.lblItem5, 0);
			UpdateProperty(4, R.id.imgItem6Bk, R.id.imgItem6Icon, R.id.lblItem6, 0);
			UpdateProperty(5, R.id.imgItem7Bk, R.id.imgItem7Icon, R.id.lblItem7, 0);
			UpdateProperty(6, R.id.imgItem8Bk, R.id.imgItem8Icon, R.id.lblItem8, 0);
			UpdateProperty(7, R.id.imgItem9Bk, R.id.imgItem9Icon, R.id.lblItem9, 0);
			UpdateProperty(8, R.id.imgItem10Bk, R.id.imgItem10Icon, R.id.lblItem10, 0);
			UpdateProperty(9, R.id.imgItem11Bk, R.id.imgItem11Icon, R.id.lblItem11, 0);
		} else {
			// Outside the US only nine rows are filled and lin4 is hidden.
			UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.lblAge, R.id.imgAgeStar);
			UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.lblCountry, R.id.imgCountryStar);

			UpdateProperty(3, R.id.imgItem3Bk, R.id.imgItem3Icon, R.id.lblItem3, 0);
			UpdateProperty(4, R.id.imgItem4Bk, R.id.imgItem4Icon, R.id.lblItem4, 0);
			UpdateProperty(5, R.id.imgItem5Bk, R.id.imgItem5Icon, R.id.lblItem5, 0);
			UpdateProperty(6, R.id.imgItem6Bk, R.id.imgItem6Icon, R.id.lblItem6, 0);
			UpdateProperty(7, R.id.imgItem7Bk, R.id.imgItem7Icon, R.id.lblItem7, 0);
			UpdateProperty(8, R.id.imgItem8Bk, R.id.imgItem8Icon, R.id.lblItem8, 0);
			UpdateProperty(9, R.id.imgItem9Bk, R.id.imgItem9Icon, R.id.lblItem9, 0);
			
			findViewById(R.id.lin4).setVisibility(View.GONE);
		}
	}
	
	private void UpdateProperty(int index, int imgBackId, int imgForeId, int lblId, int imgStarId)
	{
		// SetSelection and CompileProfile use the same key scheme: attribute n is stored under
		// "profileVal" followed by n.
		String prefKey = String.format("profileVal%d", index);
		int prefVal = Prefs.getIntPref(this, prefKey, -1);
		// The star shows only for a mandatory attribute that has no value yet; once a value is
		// set, it hides.
		boolean isMandatory = (Utils.GetAttrMandatory(index) && (prefVal == -1));
		// An unset row shows the attribute's name as a prompt, and a set row shows the name of the
		// chosen value.
		String name = (prefVal == -1) ?
				Utils.GetAttrName(index) : Utils.GetAttrValueName(index, prefVal);
		
		FontableTextView ftv = (FontableTextView)findViewById(lblId);
		if(ftv != null) ftv.setText(name);
		
		if(imgStarId != 0)
		{
			ImageView iv = (ImageView)findViewById(imgStarId);
			if(iv != null) iv.setVisibility((isMandatory) ? View.VISIBLE : View.INVISIBLE);
		}
	
		ImageView iv = (ImageView)findViewById(imgBackId);
		// The background and icon views are used without a null check, so every id passed here
		// must exist in the layout.
		iv.setBackgroundResource((prefVal != -1) ? R.drawable.profile_icon_circle_blue : R.drawable.profile_icon_circle_gray);
		
		iv = (ImageView)findViewById(imgForeId);
		// The second argument picks the icon for the set or unset state, matching the blue or gray
		// circle chosen above.
		int iconId = Utils.GetAttrIcon(index, (prefVal != -1));
		iv.setBackgroundResource(iconId);
	}

	private void TurnRotatingIndicatorOnOff(boolean bOn)
	{
		// Returns early when the state does not change, so the error and success paths can both
		// switch it off without side effects.
		if (bOn == bActIndIsOn)
			return;
        bActIndIsOn = bOn;
        // Only the gender buttons are disabled; the attribute rows and the nickname field stay
        // clickable.
        UpdateDisabledButtons(!bOn);

		ImageView actInd = (ImageView)findViewById(R.id.actInd);
		if (bOn)
		{
			actInd.setImageResource(R.anim.xml_rotate_white);
			actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
		}
		else
		{
			// Clearing the animation and setting image resource 0 leaves the indicator view empty.
			actInd.clearAnimation();
			actInd.setImageResource(0);
		}
		
	}
    @SuppressLint("NewApi")
	private void UpdateDisabledButtons(boolean bEnabled)
	{
    	_btnMale.setEnabled(bEnabled);
    	_btnFemale.setEnabled(bEnabled);
	}


	// Flurry analytics
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		MyApplication.getInstance().SetNowInScreen(this, "EditProfileScreen");

		ImageButton btn = (ImageButton)findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.PlayButtonClick(EditProfile.this);
				btnBackPressed();
			}			
		});
		
		// Done and Back both call btnBackPressed, so either one sends a changed nickname before
		// leaving.
		FontableButton fbtn = (FontableButton)findViewById(R.id.btnDone);
		fbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.PlayButtonClick(EditProfile.this);
				btnBackPressed();
			}			
		});

		_btnMale = (Button)findViewById(R.id.btnMale);
		_btnMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Main.PlayButtonClick(EditProfile.this);
				btnMalePressed();
			}
		});
		
		_btnFemale = (Button)findViewById(R.id.btnFemale);
		_btnFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Main.PlayButtonClick(EditProfile.this);
				btnFemalePressed();
			}
		});
		
		RelativeLayout rel = (RelativeLayout)findViewById(R.id.relAge);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(1);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relCountry);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(2);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem3);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(3);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem4);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(4);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem5);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(5);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem6);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(6);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem7);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(7);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem8);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(8);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem9);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(9);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem10);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(10);
			}
		});

		rel = (RelativeLayout)findViewById(R.id.relItem11);
		rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HandleItemPressed(11);
			}
		});

		_fldNickName = (FontableEditText)findViewById(R.id.fldNickName);
        _fldNickName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key or the keyboard's Done action commits the nickname. A trimmed name
                // that is empty, or that differs from the stored one only in letter case, is
                // reverted to the stored name instead of being sent.
                if( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                	String oldNickname = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
                	String newNickname = Utils.TrimNickname(_fldNickName.getText().toString());
                	if((newNickname.length() > 0) && (!newNickname.equalsIgnoreCase(oldNickname)))
                	{
                		// Passing false keeps the screen open after the update, unlike
                		// btnBackPressed.
                		SendUpdateUserNickname(newNickname, false);
                	}
                	else
                	{
                		_fldNickName.setText(oldNickname);
                	}
                }
                return false; // pass on to other listeners. 
            }
        });
		
		// The field is filled from the in-memory user dict, not from preferences.
		UpdateNickname();
		
        // Get the Wake Lock
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock and the keyguard lock are held while the screen is started; onStop releases them and onStart takes them again.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        mWakeLock.acquire();  

        // Disable the Lock Screen
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
        // The keyguard stays disabled until onDestroy reenables it.
        mKeyguardLock.disableKeyguard();
	}
	
	@Override
	protected void onDestroy() 
	{
        // Pending requests are cancelled first, so no reply is handled once the activity is gone.
        CancelAllHttpTasks();
        
        if (mKeyguardLock != null)
        {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
        if (mWakeLock != null)
        {
            // The lock is released only while held, because releasing a wake lock that is not held
            // throws.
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
		// Views are redrawn from preferences on every resume, which also covers the return from
		// ProfileList.
		UpdateGenderProperty();
		UpdateAllItems();

		// The receiver is registered here and unregistered in onPause so the two calls stay
		// balanced; unregistering a receiver that is not registered throws.
		registerReceiver(myBackPressedReceiver, new IntentFilter("com.talvara.android.backPressedInEditText"));
		_fldNickName.SetHandleBackButton(true);
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(myBackPressedReceiver);
		
		super.onPause();
	}

	// Back pressed while editing the nickname: drop the edit and restore the stored nickname
	private BroadcastReceiver myBackPressedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent myIntent) {
	    	if (_fldNickName.getVisibility() == View.VISIBLE)
	    	{
	    		UpdateNickname();   	
	    		// Moving focus to the main layout takes the cursor out of the nickname field.
	    		_fldNickName.clearFocus();
	    		findViewById(R.id.mainLayout).requestFocus();
	    	}
	    }
	};
	
	private void btnBackPressed()
	{
		String oldNickname = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
		String newNickname = Utils.TrimNickname(_fldNickName.getText().toString());
		
		// Uses the same test as the editor action. When the name changed, finishing waits for
		// UpdateUserOk, and on failure the screen stays open with an alert.
		if((newNickname.length() > 0) && (!newNickname.equalsIgnoreCase(oldNickname)))
		{
     		SendUpdateUserNickname(newNickname, true);
		}
		else
		{
			// Result code 0 is the same value UpdateUserOk sets after a successful save.
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back goes through the same nickname check as the Back and Done buttons, and returning
		  // true stops the default finish.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
				Main.PlayButtonClick(this);
			  	btnBackPressed();
			  	return true;
		  }
		  else if (keyCode == KeyEvent.KEYCODE_MENU) {
			  return true;
		  }
		  return super.onKeyDown(keyCode, event);
	}

	private void ShowAlert(String text)
	{
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

    /**
     * Holds the requests still in flight. The send methods add each one after StartHttpTask, and
     * onPostExecute or CancelAllHttpTasks removes it, all on the main thread.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();

    public void CancelAllHttpTasks()
    {
        if (mHttpTasks == null)
            return;
        // Keeps cancelling and removing index 0 until the list is empty.
        while (mHttpTasks.size() > 0)
        {
            // The flag is set before cancel so that an onPostExecute that still runs returns at
            // once.
            mHttpTasks.get(0).bCanceled = true;
            mHttpTasks.get(0).cancel(true);
            mHttpTasks.remove(0);
        }
    }

    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
    {
        HttpTask tsk;
        // With no connection the user gets an alert and null is returned; callers then return
        // without tracking a task or starting the indicator.
        if (!Utils.IsInternetConnected(this))
        {
            Utils.ShowAlert(this, this.getString(R.string.app_name), this.getString(R.string.no_internet), this.getString(R.string.done), APP_REQUEST_DO_NOTHING);
            tsk = null;
        }
        else
        {
            tsk = new HttpTask();
            if (tsk != null)
            {
        		// Builds "name=value" pairs joined by "&"; for example, {a:1, b:2} gives
        		// "a=1&b=2". Values are used as given, so callers URL-encode free text such as the
        		// nickname beforehand.
        		String params = "";
        		if((jsonParams != null) && (jsonParams.length() > 0))
        		{                                 
        			int tot = jsonParams.length();
        			JSONArray names = jsonParams.names();
        			for(int i=0;i<tot;i++)  
        			{
						// A name whose value cannot be read is skipped.
						try {
							String name = names.getString(i);
	            			String text = Utils.GetStringFromDict(jsonParams, name);
	                		if (i == 0)
	                			params += String.format("%s=%s", name, text);
	                		else
	                			params += String.format("&%s=%s", name, text);
						} catch (JSONException e) {
						}
        			}
        		}
                tsk.bCanceled = false;
                // Both "UpdateUser" and "UpdateUserAndExit" are sent by POST; every other command
                // uses GET.
                if (cmd.startsWith("UpdateUser"))
                	tsk.bUsePostHttp = true;
                else
                	tsk.bUsePostHttp = false;
                tsk.mBaseUrl = baseUrl;
                tsk.mCommand = cmd;
                tsk.mParams = params;
                tsk.mCtx = this;
                // IDs start at 1 and increase with each task; onPostExecute matches on this ID to
                // remove its own entry from mHttpTasks.
                tsk.mTaskID = mTasksCounter;
                mTasksCounter++;
                // execute runs onPostExecute later on the main thread, so the caller's
                // mHttpTasks.add after this return always happens first.
                tsk.execute(cmd);
            }
        }

        return tsk;
    }

    public int mTasksCounter = 1;

    /**
     * Runs one request off the main thread and handles its reply on the main thread. Its public
     * fields are filled in by StartHttpTask before execute.
     */
    public class HttpTask extends AsyncTask<String, Integer, String> {
        public boolean bUsePostHttp;
        
        public Context mCtx;
        public String mBaseUrl;
        public String mCommand;
        public String mParams;
        public int mTaskID;
        public boolean bCanceled;
        
        @Override
		protected String doInBackground(String... params) {
        	String message;
			try {
	            String cmd = mCommand;
	            // "UpdateUserAndExit" calls the same UpdateUser endpoint, while mCommand keeps the
	            // full name so UpdateUserOk can tell whether to finish.
	            if (mCommand.startsWith("UpdateUser"))
	            	cmd = "UpdateUser";
	            String url;
	            if (mParams.length() > 0)
	            	url = String.format("%s%s?%s", mBaseUrl, cmd, mParams);
	            else
	            	url = String.format("%s%s", mBaseUrl, cmd);
	            // The query string carries the session id, so only the path is logged
	            String logUrl = String.format("%s%s", mBaseUrl, cmd);
	            // Drops the server URL plus the character after it, so server +
	            // "/Users/UpdateUser" is logged as "Users/UpdateUser".
	            Main.MyLog('d', "dbg: ***>>> " + logUrl.substring(Main.GetServerURL(mCtx).length()+1) + "...");
	            if (bUsePostHttp)
	            	message = HttpHelper.httpPost(url, mCommand);
	            else
	            	message = HttpHelper.httpGet(url, mCommand);
			} 
			catch(Exception e) 
			{
				// Any failure becomes a string carrying this marker, so onPostExecute on the main
				// thread can report it.
				message = "** Error ** " + e.getLocalizedMessage();
				Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
			}
			return message;
		}
		
        @Override
        protected void onPostExecute(String httpResult) {
            // The flag is set by CancelAllHttpTasks, which has already removed this task from
            // mHttpTasks.
            if (bCanceled)
                return;
            boolean bDontTurnActIndOff = false;
            if (httpResult != null)
            {
            	if (httpResult.startsWith("** Error ** "))
            	{
            		// 12 is the length of "** Error ** ", so only the exception text reaches the
            		// alert.
            		HandleError(httpResult.substring(12));
            	}
            	else
            	{
					JSONObject myDict;
					try {
						myDict = new JSONObject(Utils.ExtractJsonString(httpResult));

						if (myDict != null)
	                	{
		                	JSONObject error = Utils.GetDictFromDict(myDict, "Error");
		                	// An Error object with an empty message is neither reported nor
		                	// treated as success, and the indicator is still turned off below.
		                	if(error != null)
		                	{
		            			String message = Utils.GetStringFromDict(error, "ErrorMessage");
		            			if(message.length() > 0)
		            			{
		            				int code = Utils.GetIntFromDict(error, "ErrorCode");
		               				Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
		                			HandleError(message);
		            			}
		                	}
		                	else
		                	{
		            			JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
		            			if((ExtraResponseItems != null) && (ExtraResponseItems.length() > 0))
		            			{                                 
		            				int tot = ExtraResponseItems.length();
		            				for(int i=0;i<tot;i++)  
		            				{
		            					JSONObject rec = ExtraResponseItems.getJSONObject(i);
		            					// The key is matched as spelled, ignoring case. For
		            					// SimulateUserMolecule the rating goes to a separate field
		            					// and is not saved.
		            					if(Utils.GetStringFromDict(rec, "Key").equalsIgnoreCase("HapinessRating"))
		            					{
		            						if(mCommand.equalsIgnoreCase("SimulateUserMolecule"))
		            						{
		            							MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
		            						}
		            						else
		            						{
		            							MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
		                        				if(MyApplication.mUserDict != null)
		                        				{
		            								// The rating is stored under "HappinessRate" and the
		            								// user dict is saved through SaveDict.
		            								MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
		                        					Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");		                        					
		                        				}
		            						}
		            					}
		            				}
		            			}
		            			
		            			// This is true only after a successful UpdateUser reply, where
		            			// UpdateUserOk has already turned the indicator off.
		            			bDontTurnActIndOff = HandleGoodResult(myDict);
		                	}
	                	}
					} catch (JSONException e) {
						HandleError(e.getLocalizedMessage());
					}
            	}
            }
            
            // Finds this task by mTaskID, removes it and stops the loop; the indicator goes off
            // only when no other task is pending.
            int tott = mHttpTasks.size();
            for(int ii=0;ii<tott;ii++)
            {
            	if (mHttpTasks.get(ii).mTaskID == mTaskID)
            	{
	            	if (mHttpTasks.remove(ii) != null)
	            	{
	            		if (mHttpTasks.size() == 0)
		        		{
		            		Main.MyLog('i', "dbg: no more tasks !");
			        		// For these three commands the indicator is turned off regardless of
			        		// bDontTurnActIndOff.
			        		if(mCommand.equalsIgnoreCase("FindMyPosts") || mCommand.equalsIgnoreCase("FindRelevantPostsListForMe") || mCommand.equalsIgnoreCase("FindPostByCode")) 
			        		{
			        			TurnRotatingIndicatorOnOff(false);
			        		} 
			        		else 
			        		{
				        		if (!bDontTurnActIndOff)
				        			TurnRotatingIndicatorOnOff(false);
			        		}
		        		}
	            	}
	            	break;
            	}
            }
        } 

        private void HandleError(String message)
        {
        	// Turns the indicator off before alerting; for UpdateUser commands UpdateUserError
        	// turns it off again, which has no further effect.
        	TurnRotatingIndicatorOnOff(false);
	        if (mCommand.startsWith("UpdateUser"))
	        	UpdateUserError(message);
	        else
	        	ShowAlert(message);
        }
        
        private boolean HandleGoodResult(JSONObject myDict)
        {
        	boolean result = false;
        	// Only UpdateUser commands are handled here; for any other command false is returned
        	// and the reply is not used further.
        	if (mCommand.startsWith("UpdateUser"))
        	{
        		JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
        		if (dict == null)
        			HandleError("no data");
        		else
        		{
        			UpdateUserOk(dict, mCommand);
        			result = true;
        		}
        	}
        	return result;
        }
    }

    
	/**
	 * Returns "key = value" pairs for each attribute index with a stored choice, joined by " || ",
	 * and skips unset indices. For example, gender set to 1 and attribute 2 set to 0 give the two
	 * pairs for those entries, separated by " || ".
	 */
	private String CompileProfile() throws JSONException
	{
		String res = "";
        int tot = MyApplication.mArrAttributes.size();
        for(int sel=0;sel<tot;sel++)
        {
    		String prefKey = String.format("profileVal%d", sel);
    		int val = Prefs.getIntPref(this, prefKey, -1);
    		if(val != -1)
    		{
        		// A stored position past the end of the Values array makes getJSONObject throw
        		// JSONException, which the caller catches and then sends nothing.
        		JSONArray arr = MyApplication.mArrAttributes.get(sel).getJSONArray("Values");
        		JSONObject value = arr.getJSONObject(val);
    			String szVal = value.getString("Value");
    			String szKey = value.getString("AttributeKey");
    			if(res.length() > 0)
    				res += " || ";
    			res += String.format("%s = %s", szKey, szVal);
    		}
    	}
        Main.MyLog('v', "dbg: ### Profile=" + res);
	    return(res);
	}

	private void SendUpdateUserNickname(String newNickname, boolean bAndExit)
	{
		JSONObject params = new JSONObject();
    	try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("NickName", Utils.urlEncodeParam(newNickname));
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task;
			// Choosing UpdateUserAndExit makes UpdateUserOk finish the screen once the server
			// confirms.
			if (bAndExit)
				task = StartHttpTask(baseUrl, "UpdateUserAndExit", params, false);
			else
				task = StartHttpTask(baseUrl, "UpdateUser", params, false);
			if (task != null) {
			} else
				return;
			// The task is tracked and the indicator turned on only after the task has started; a
			// null task leaves everything unchanged.
			mHttpTasks.add(task);

			TurnRotatingIndicatorOnOff(true);
		} catch (JSONException e) {
		}
	}
	
	private void SendUpdateUserToServer()
	{
		JSONObject params = new JSONObject();
    	try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			// The whole profile is sent each time, not only the changed attribute, and it is
			// URL-encoded because StartHttpTask joins values as they are.
			params.put("UserAttributes", Utils.urlEncodeParam(CompileProfile()));
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser", params, false);
			if (task != null) {
			} else
				return;
			mHttpTasks.add(task);

			TurnRotatingIndicatorOnOff(true);
		} catch (JSONException e) {
		}
	}
	
    private void UpdateUserError(String message)
    {
		Main.MyLog('e', "dbg: ### Send UpdateUser Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, this.getString(R.string.app_name), message, this.getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }

    private void UpdateUserOk(JSONObject msg, String cmd)
    {
		Main.MyLog('e', "dbg: ### Send UpdateUser Ok");
		TurnRotatingIndicatorOnOff(false);
		if (msg != null)
		{
			JSONObject User;
			User = Utils.GetDictFromDict(msg, "User");
			// When the reply includes a User object, UpdateUserDict refreshes the stored user data
			// from it.
			if (User != null)
				Utils.UpdateUserDict(this, User);
		}
		// The comparison ignores case, so it matches the "UpdateUserAndExit" command string.
		if (cmd.equalsIgnoreCase("UpdateuserAndExit")) 
		{
			setResult(0);
			finish();
		}
    }
}
