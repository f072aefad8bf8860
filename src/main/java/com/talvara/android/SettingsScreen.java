/*
 * Runs a settings screen that shows a fixed list of 17 option rows and turns taps on them into
 * preference changes, sub-screens or server calls. onCreate adds the options with each index equal
 * to its list position. The row click switch in onCreate and the per-row code in getView both key
 * on those same numbers. Rows read their on/off state from Prefs and _mSignUpEmail each time they
 * are drawn, so UpdateSettingsList is how any change reaches the screen. Sub-screens return
 * through onActivityResult, keyed by an APP_REQUEST code. Notification and forgot-PIN requests run
 * as HttpTask instances, which are tracked in mHttpTasks and all cancelled in onPause.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsScreen extends MyActivity 
{
	/**
	 * Both locks are null until onCreate creates them and again after onDestroy lets them go;
	 * onStop and onRestart hand them to TurnScreenLocksOnOff.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Disabled by TurnRotatingIndicatorOnOff while a request is pending, so no further tap can
	 * start another request.
	 */
	private ListView _lstSettings;
	/**
	 * Row kinds that pick the layout in getView; only USE_PIN and SWITCH rows get an imgSwitch, so
	 * per-index code that touches imgSwitch depends on those rows keeping these types.
	 */
	static final private int OPTION_TYPE_TITLE = 0;
	static final private int OPTION_TYPE_TITLE2 = 1;
	static final private int OPTION_TYPE_TITLE0 = 2;
	static final private int OPTION_TYPE_USE_PIN = 3;
	static final private int OPTION_TYPE_ARROW = 4;
	static final private int OPTION_TYPE_ARROW2 = 5;
	static final private int OPTION_TYPE_SWITCH = 6;
	

    /**
     * Empty unless mUserDict holds both a non-empty UserLogin and a non-empty UserPassword, in
     * which case it is the login; row 9 and HandleSignUp read it to choose between sign-up and
     * logout.
     */
    private String _mSignUpEmail;
    
    /**
     * Request codes given to startActivityForResult and the Utils dialogs; onActivityResult
     * dispatches on them, and a code with no case there, such as DO_NOTHING, does nothing on
     * return.
     */
    static final private int APP_REQUEST_DO_NOTHING = 0;
    static final private int APP_REQUEST_SHOW_PINCODE_MSG = 1;
    static final private int APP_REQUEST_CREATE_PIN = 2;
	static final private int APP_REQUEST_LOGOUT = 3;
	static final private int APP_REQUEST_SIGNUP = 4;
	static final private int APP_REQUEST_PIN_DIALOG = 5;
	static final private int APP_REQUEST_SHOW_PIN_DIALOG = 6;
	static final private int APP_REQUEST_CHANGE_PIN = 7;
	static final private int APP_REQUEST_POPUP_RATE_US = 8;
	
	/**
	 * Child views of one row; getView fills only the fields its layout has, leaving the rest null,
	 * and stores the holder as the row's tag.
	 */
	static class OptionCellViewHolder 
	{
		FontableTextView lblTitle;
		ImageView imgArrow;
		ImageView imgSwitch;
		FontableButton btnChangePIN;
		FontableButton btnForgotPIN;
		RelativeLayout relQestions;
		View viewSep;
	}

	
	/**
	 * Feeds mArrOptions to the list; it keeps no copy of the data, so notifyDataSetChanged alone
	 * makes every row reread mArrOptions, Prefs and _mSignUpEmail.
	 */
	private class SettingsListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private Context mCtx;

		public SettingsListAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
			mCtx = context;
			
			UpdateData();
		}
		
		public void UpdateData()
		{
		}		
		

		public int getCount() 
		{
			// Equals the number of AddOption calls in onCreate, 17.
			return mArrOptions.size();
		}


		public Object getItem(int position) 
		{
			// Returns the position rather than a cOption; the click listener works only with
			// positions.
			return position;
		}


		public long getItemId(int position) 
		{
			return position;
		}

		
		/**
		 * Builds one row: inflates the layout for its type, sets the title, then applies the
		 * per-index state and listeners.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			cOption c = mArrOptions.get(position);
			OptionCellViewHolder holder;

			// A fresh holder and a fresh inflated view are made on every call, without using
			// convertView, so a row never inherits views from a recycled row of another layout.
			holder = new OptionCellViewHolder();
			switch (c.type) 
			{
			case OPTION_TYPE_TITLE:
				convertView = mInflater.inflate(R.layout.list_item_gray_line, null);
				break;

			case OPTION_TYPE_TITLE2:
				convertView = mInflater.inflate(R.layout.list_item_gray_2lines, null);
				break;

			case OPTION_TYPE_TITLE0:
				convertView = mInflater.inflate(R.layout.list_item_gray_0lines, null);
				break;

			case OPTION_TYPE_USE_PIN:
				convertView = mInflater.inflate(R.layout.list_item_use_pin, null);
				holder.imgSwitch = (ImageView) convertView.findViewById(R.id.imgSwitch);
				holder.relQestions = (RelativeLayout) convertView.findViewById(R.id.relQestions);
				holder.btnChangePIN = (FontableButton) convertView.findViewById(R.id.btnChangePIN);
				holder.btnForgotPIN = (FontableButton) convertView.findViewById(R.id.btnForgotPIN);
				break;

			case OPTION_TYPE_ARROW:
				convertView = mInflater.inflate(R.layout.list_item_arrow, null);
				break;

			case OPTION_TYPE_ARROW2:
				convertView = mInflater.inflate(R.layout.list_item_arrow2, null);
				break;

			case OPTION_TYPE_SWITCH:
				convertView = mInflater.inflate(R.layout.list_item_switch, null);
				holder.imgSwitch = (ImageView) convertView.findViewById(R.id.imgSwitch);
				break;
			}
			
			// Every layout above must contain lblTitle; row 9 may overwrite this title further
			// down.
			holder.lblTitle = (FontableTextView) convertView.findViewById(R.id.lblTitle);
			
			convertView.setTag(holder);

			holder.lblTitle.setText(c.title);
			
			boolean bOn;
			
			// Defaults must match the ones the Handle methods use (false for UsePin, true for both
			// notification flags), or a switch would show one state while a tap sends the
			// opposite.
			switch (c.index) 
			{
			case 3:
				bOn = Prefs.getBooleanPref(mCtx, "kPref_UsePin", false);
				holder.imgSwitch.setBackgroundResource(bOn ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);
				// The change and forgot PIN buttons show only while PIN use is on.
				holder.relQestions.setVisibility(bOn ? View.VISIBLE : View.GONE);
				break;
			case 6:
				bOn = Prefs.getBooleanPref(mCtx, "kPref_Notif_NewComment", true);
				holder.imgSwitch.setBackgroundResource(bOn ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);
				break;
			case 7:
				bOn = Prefs.getBooleanPref(mCtx, "kPref_Notif_NewInvitation", true);
				holder.imgSwitch.setBackgroundResource(bOn ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);
				break;
			}
			
			// Position 3 has no case in the list click switch; its switch image and two buttons
			// get their own listeners here, bound again on each redraw.
			if (c.index == 3) 
			{
				holder.imgSwitch.setOnClickListener(new View.OnClickListener() 
		        {
		                @Override
		                public void onClick(View v) {
		                        HandleUsePIN();
		                }
		        });
						
				holder.btnChangePIN.setOnClickListener(new View.OnClickListener() 
		        {
		                @Override
		                public void onClick(View v) {
		                        HandleChangePIN();
		                }
		        });
			
				holder.btnForgotPIN.setOnClickListener(new View.OnClickListener() 
		        {
		                @Override
		                public void onClick(View v) {
		                        HandleForgotPIN();
		                }
		        });
			}
			
			
			// The sign-up row shows the signed-in email in place of its title in one color; with
			// no email it keeps the resource title in a different color.
			if (c.index == 9) 
			{
				if (_mSignUpEmail.length() > 0)
				{
					holder.lblTitle.setText(_mSignUpEmail);
					holder.lblTitle.setTextColor(0xFF58C1CB);
				}
				else
				{
					holder.lblTitle.setTextColor(0xFF585858);
				}
			}
			
			return convertView;
		}

		
	}
	
    /**
     * One list entry; type picks the layout, and index is the number the click switch and getView
     * act on.
     */
    static class cOption 
    {
		int index;
		String title;
		int type;
    };
    
    /**
     * Filled once in onCreate and read by the adapter; its order defines what each list position
     * does.
     */
    private ArrayList<cOption> mArrOptions = new ArrayList<cOption>();
            
    
    @Override
    protected void onStart() 
    {
            super.onStart();
            // Opens an analytics session that onStop closes, so every start is paired with an end.
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() 
    {
            super.onStop();
            FlurryAgent.onEndSession(this);
            TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
    }

    @Override
    protected void onRestart() 
    {
            super.onRestart();
            TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
    }

    
    /**
     * Appends in call order, so an option's position in mArrOptions is the order in which it was
     * added.
     */
    private void AddOption(int index, int type, String title)
	{
		cOption c = new cOption();
		c.type = type;
		c.index = index;
		c.title = title;
		mArrOptions.add(c);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        MyApplication.getInstance().SetNowInScreen(this, "SettingsScreen");
    	
		_lstSettings = (ListView) findViewById(R.id.lstSettings);
		// Set before the options are added, which is harmless because the adapter is attached
		// later, in onResume.
		_lstSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions equal option indices: 0, 2, 5 and 8 are title rows with no action, and
				// 3 is handled by its own listeners in getView.
				switch (position)
				{
				case 1:
					GotoMyProfile();
					break;
				
				case 4:
					HandleUserBlocking();
					break;
					
				case 6:
					HandleNewComment();
					break;
				case 7:
					HandleNewInvitation();
					break;
				case 9:
					HandleSignUp();
					break;
				case 10:
					HandleRateUs();
					break;
				case 11:
					HandleShareUs();
					break;
				case 12:
					HandleFollowUsOnFacebook();
					break;
				case 13:
					HandleFollowUsOnTwitter();
					break;
				case 14:
					HandleTOS();
					break;
				case 15:
					HandlePrivacy();
					break;
				case 16:
					HandleContactUs();
					break;
				}
			}
		});
		

		// Each call below raises index by one, so index equals list position; inserting or moving
		// a row shifts every later number in the click switch and in getView. HandleTOS and
		// HandlePrivacy use titles settings_line_15 and settings_line_16 for rows 14 and 15, which
		// is index plus one.
		int index = 0;
		
    	AddOption(index, OPTION_TYPE_TITLE, getString(R.string.settings_line_1)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW2, getString(R.string.settings_line_2)); 					index++;         	
    	AddOption(index, OPTION_TYPE_TITLE, getString(R.string.settings_line_3)); 					index++;         	
    	AddOption(index, OPTION_TYPE_USE_PIN, getString(R.string.settings_line_4)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW2, getString(R.string.settings_line_5)); 					index++;         	
    	AddOption(index, OPTION_TYPE_TITLE, getString(R.string.settings_line_6)); 					index++;         	
    	AddOption(index, OPTION_TYPE_SWITCH, getString(R.string.settings_line_7)); 					index++;         	
    	AddOption(index, OPTION_TYPE_SWITCH, getString(R.string.settings_line_8)); 					index++;         	
    	AddOption(index, OPTION_TYPE_TITLE0, getString(R.string.settings_line_9)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_10)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_11)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_12)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_13)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_14)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_15)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_16)); 					index++;         	
    	AddOption(index, OPTION_TYPE_ARROW, getString(R.string.settings_line_17)); 					index++;         	


    	ImageButton ib;
		ib = (ImageButton) findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Main.PlayButtonClick(SettingsScreen.this);
				// 0 is RESULT_CANCELED, the same result the hardware back key sends in onKeyDown.
				setResult(0);
				finish();
			}
		});
		
		
		// Same login rule as the APP_REQUEST_LOGOUT and APP_REQUEST_SIGNUP cases in
		// onActivityResult; a dictionary with a login but no password leaves the row in its
		// sign-up state.
		_mSignUpEmail = "";
		
		if ( (MyApplication.mUserDict != null) )
		{
	    	String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
	    	String UserPassword = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
	    	if ( (UserLogin != null) && (UserLogin.length() > 0) && 
	    		 (UserPassword != null) && (UserPassword.length() > 0) )
	    	{
	    		_mSignUpEmail = UserLogin;
	    	}
		}

		// prevent phone lock
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Acquired here, released in onStop and taken again in onRestart, together with the
		// keyguard lock; onDestroy releases whatever is still held. The two must
		// stay paired, or the screen stays on and unlocked after this activity is gone.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		mWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();
    }	

    
    @Override
	protected void onDestroy() 
	{
		// Null checks let this run safely whether or not onCreate got as far as creating the
		// locks.
		if (mKeyguardLock != null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}		
		if (mWakeLock != null)
		{
			// Releasing a wake lock that is not held throws, so the lock is released only while
			// held.
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}  
    
    
	protected void onResume()
	{
		super.onResume();
		// The first call finds no adapter and creates one; later calls redraw, picking up prefs
		// that other screens changed.
		UpdateSettingsList();
	}

    
	protected void onPause()
	{
		// Cancels pending requests before the activity leaves the foreground, so no result handler
		// runs while it is in the background.
		CancelAllHttpTasks();
		super.onPause();
	}  
	
	
	// ============================================================================================================================	
	// ============================================= **** HANDLING USER INPUT ****  ===============================================	
	// ============================================================================================================================
	
    private void HandleChangePIN()
    {
		// Changing the PIN first asks for the current PIN; HandleGetPINResult continues once the
		// dialog returns under APP_REQUEST_PIN_DIALOG.
		Main.PlayButtonClick(this);
		
		ShowPINDialog();
    }

    
    private void ShowPINDialog()
    {
		// The dialog returns under APP_REQUEST_PIN_DIALOG with the typed text in the "value"
		// extra.
		Utils.ShowGetText(this, getString(R.string.enter_pin_code), 
				getString(R.string.enter_pin_code_hint), getString(R.string.pin_code), "", 4, 18, PopupGetText.GET_TEXT_FOR_PIN_CODE_IN_SETTINGS, APP_REQUEST_PIN_DIALOG);		
    }

    
    /**
     * Compares the entered text with mUserDict's PIN, ignoring case. If the dialog was cancelled,
     * returned no data, or there is no dictionary or PIN, nothing happens.
     */
    private void HandleGetPINResult(int resultCode, Intent data)
    {
		if ((resultCode != RESULT_CANCELED) && (data != null))	
		{
			String strPeneteredText = data.getStringExtra("value");
			String PIN = null;
			
			if (MyApplication.mUserDict != null)
			{
				try {
					PIN = MyApplication.mUserDict.getString("PIN");
				} catch (JSONException e) {
				}
				
				if ( PIN != null )
				{
					// A wrong PIN bumps the retry counter and shows an alert under
					// APP_REQUEST_SHOW_PIN_DIALOG, whose return reopens the dialog; this repeats
					// until a match or a cancel.
					if (!PIN.equalsIgnoreCase(strPeneteredText))
					{
						MyApplication.IncrementWeCanDoAnotherPINCodeRequestCounter(this);

						Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.pin_code_wrong), 
							getString(R.string.done), APP_REQUEST_SHOW_PIN_DIALOG);
					}
					else
					{
						// A match resets the retry counter and opens the PIN screen in ChangePIN
						// mode.
						MyApplication.ResetWeCanDoAnotherPINCodeRequest(this);

						GotoPinOrEmailScreen("ChangePIN", APP_REQUEST_CHANGE_PIN);
					}
				}
			}
		}
    }

    
	/**
	 * Sends a forgot-PIN request only when the account has a non-empty login; otherwise it tells
	 * the user there is no email to send the PIN to.
	 */
	private void HandleForgotPIN()
	{
		Main.PlayButtonClick(this);
		
		if (MyApplication.mUserDict != null)
		{
	    	String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
	    	if (UserLogin.length() > 0)
	    	{
	    		SendForgotPINToServer();
	    		return;
	    	}
		}

		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_email_for_pin), 
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
	
	
	/**
	 * Turning PIN use off simply flips the flag. Turning it on leads to one of three cases: the
	 * tip question the first time, PIN creation if no 4-character PIN is stored, or just the flag
	 * flip.
	 */
	private void HandleUsePIN()
	{
		Main.PlayButtonClick(this);
		
		if (!Prefs.getBooleanPref(this, "kPref_UsePin", false))
		{
			boolean bShowAlert = false;
    	
			if (!bShowAlert)
			{
				// The tip is marked as shown before it appears, so it comes up at most once even
				// if the user cancels it.
				if (!Prefs.getBooleanPref(this, "kPref_ShowedPinTip", false))
				{
					Prefs.setBooleanPref(this, "kPref_ShowedPinTip", true);
					bShowAlert = true;
				}
			}
    	
			if (bShowAlert)
			{
				Utils.ShowQuestion(this, getString(R.string.create_pin_code), getString(R.string.create_pin_code_2), APP_REQUEST_SHOW_PINCODE_MSG);
			}
			else
			{
				String pinCode = Prefs.getStringPref(this, "kPref_PinCode", "");
				
				// Any stored PIN whose length is not exactly 4, including the empty default, sends
				// the user to create one; e.g. a 3-character value opens CreatePIN.
				if ((pinCode == null) || (!(pinCode.length() == 4)))
		        	GotoPinOrEmailScreen("CreatePIN", APP_REQUEST_CREATE_PIN);
                else
                {
                	// Flip the flag and redraw so row 3's switch and its PIN buttons follow the
                	// new state.
                	Prefs.toggleBooleanPref(this, "kPref_UsePin", false);
                	UpdateSettingsList();
                }
			}
		}
		else
		{
			Prefs.toggleBooleanPref(this, "kPref_UsePin", false);
			UpdateSettingsList();
		}
	}

	
	private void GotoMyProfile()
	{
		Intent myIntent = new Intent(this, EditProfile.class);
		startActivityForResult(myIntent, APP_REQUEST_DO_NOTHING);
	}
	
	
	private void HandleUserBlocking()
	{
		Main.PlayButtonClick(this);
		
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.user_blocking_coming_soon), 
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	
	private void HandleNewComment()
	{
		Main.PlayButtonClick(this);
		
		// Sends the desired state before flipping the local flag. For example, with both flags on,
		// a tap sends comments Off and invitations On, then sets the comment flag to off. The
		// server reply later rewrites both flags through UpdateNotifSwitchesDisplay.
		UpdateNotificationSetting(!Prefs.getBooleanPref(this, "kPref_Notif_NewComment", true), 
								Prefs.getBooleanPref(this, "kPref_Notif_NewInvitation", true));
		Prefs.toggleBooleanPref(this, "kPref_Notif_NewComment", true);
		UpdateSettingsList();
	}

	
	private void HandleNewInvitation()
	{
		Main.PlayButtonClick(this);
		
		// Mirror of HandleNewComment: only the invitation value is inverted in the request, and
		// the comment flag is sent unchanged.
		UpdateNotificationSetting(Prefs.getBooleanPref(this, "kPref_Notif_NewComment", true),
								!Prefs.getBooleanPref(this, "kPref_Notif_NewInvitation", true));
		Prefs.toggleBooleanPref(this, "kPref_Notif_NewInvitation", true);
		UpdateSettingsList();
	}

	
	private void HandleRateUs()
	{
		Main.PlayButtonClick(this);
		
		// The popup's result comes back under APP_REQUEST_POPUP_RATE_US and is handled by
		// ReallyRateUs.
		Intent myIntent = new Intent(this, PopupShare.class);
		myIntent.putExtra("calledFor", "RateUs");
		startActivityForResult(myIntent, APP_REQUEST_POPUP_RATE_US);
	}

	
	/**
	 * Called only for non-cancelled results. RESULT_OK opens the store page and closes this screen
	 * with RESULT_CANCELED; any other result sends feedback by email.
	 */
	private void ReallyRateUs(int resultCode)
	{
		if (resultCode == RESULT_OK)
		{
			Utils.OpenRateUsInPlayStore(this);
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			Utils.SendEmailFromRateUs(this);
		}
	}

	
	private void HandleSignUp()
	{
		Main.PlayButtonClick(this);
		
		// A shown email means the user is signed in, so the row offers logout; otherwise it offers
		// sign-up.
		if (_mSignUpEmail.length() > 0)
		{
			GotoPinOrEmailScreen("Logout", APP_REQUEST_LOGOUT);
		}
		else
		{
			GotoPinOrEmailScreen("SignUp", APP_REQUEST_SIGNUP);
		}
	}

	
	private void HandleShareUs()
	{
		Main.PlayButtonClick(this);
		
		Utils.HandleShareReally(this, "Check out this great app - Talvara™", "Check out this great app:", null, null);		
	}
	
	
	private void HandleFollowUsOnFacebook()
	{
		Main.PlayButtonClick(this);
		
		// Tries the native app first; if nothing can open the page URI, startActivity throws and
		// the web page opens instead.
		try 
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
			startActivity(intent);
		} 
		catch (Exception e) 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://touch.facebook.com/ExamplePage")));
		}
	}
	
	
	private void HandleFollowUsOnTwitter()
	{
		Main.PlayButtonClick(this);
		
		try 
		{
			// Same app-then-web fallback as the Facebook row, but only ActivityNotFoundException
			// triggers the web URL here.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://follow?user_id=1000000001"));
			startActivity(intent);
		} 
		catch (ActivityNotFoundException e) 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?user_id=1000000001")));
		}
	}

	
	private void HandleTOS()
	{
		Main.PlayButtonClick(this);
		
		// Opens a bundled HTML file from the app's assets in webScreen, titled with the row's own
		// label.
		Intent myIntent = new Intent(this, webScreen.class);
		myIntent.putExtra("url", "file:///android_asset/docs/happytos.html");
		myIntent.putExtra("title", getString(R.string.settings_line_15));
		startActivityForResult(myIntent, APP_REQUEST_DO_NOTHING);
	}
	
	
	private void HandlePrivacy()
	{
		Main.PlayButtonClick(this);
		
		Intent myIntent = new Intent(this, webScreen.class);
		myIntent.putExtra("url", "file:///android_asset/docs/happyprivacy.html");
		myIntent.putExtra("title", getString(R.string.settings_line_16));
		startActivityForResult(myIntent, APP_REQUEST_DO_NOTHING);
	}
	
	
	private void HandleContactUs()
	{
		Main.PlayButtonClick(this);

		Intent myIntent = new Intent(this, SendDeviceLogByEmail.class);
		myIntent.putExtra("calledFor", "Contact us");
		startActivity(myIntent);		
	}
	
	
	/**
	 * Every PinOrEmailScreen mode (CreatePIN, ChangePIN, SignUp, Logout) goes through here; the
	 * request code decides what onActivityResult does afterwards.
	 */
	private void GotoPinOrEmailScreen(String calledFor, int appRequest)
	{
        Intent myIntent = new Intent(this, PinOrEmailScreen.class);
        myIntent.putExtra("calledFor", calledFor);
        startActivityForResult(myIntent, appRequest);
	}
	
	
	private void UpdateSettingsList()
	{
		// Posted to the UI thread so it is safe to call from any thread. It creates the adapter on
		// the first call and otherwise tells the list to redraw.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				SettingsListAdapter adapter;
				
				if (_lstSettings != null)
				{
					adapter = (SettingsListAdapter)_lstSettings.getAdapter();
					if (adapter == null)
					{
						_lstSettings.setAdapter(new SettingsListAdapter(SettingsScreen.this));
					}
					else
					{
						adapter.UpdateData();
						adapter.notifyDataSetChanged();
					}
				}				
			}
		});
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each case first refreshes the list, since the finished screen may have changed prefs or
		// the user dictionary.
		switch (requestCode)	
		{
		case APP_REQUEST_CREATE_PIN:
			UpdateSettingsList();
            break;
		case APP_REQUEST_LOGOUT:
	    	// After logout or sign-up, the email is recomputed from mUserDict with the same
	    	// login-and-password rule as onCreate.
	    	_mSignUpEmail = "";

	    	if ( (MyApplication.mUserDict != null) )
	    	{
	    		String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
	    		String UserPassword = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
	    		if ( (UserLogin != null) && (UserLogin.length() > 0) && 
	    			 (UserPassword != null) && (UserPassword.length() > 0) )
	    		{
	    			_mSignUpEmail = UserLogin;
	    		}
	    	}

	    	UpdateSettingsList();
	    	break;

        case APP_REQUEST_SHOW_PINCODE_MSG:
			// A non-cancelled answer to the first-time PIN tip goes straight to PIN creation.
			if (resultCode != RESULT_CANCELED)	
		    {
      	        GotoPinOrEmailScreen("CreatePIN", APP_REQUEST_CREATE_PIN);
		    }
            break;

        case APP_REQUEST_SIGNUP:
	    	_mSignUpEmail = "";

	    	if ( (MyApplication.mUserDict != null) )
	    	{
	    		String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
	    		String UserPassword = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
	    		
	    		if ( (UserLogin != null) && (UserLogin.length() > 0) && 
	    			 (UserPassword != null) && (UserPassword.length() > 0) )
	    		{
	    			_mSignUpEmail = UserLogin;
	    		}
	    	}

	    	UpdateSettingsList();
	    	break;

        case APP_REQUEST_PIN_DIALOG:
	    	UpdateSettingsList();
			// The list is refreshed before the PIN is checked, because the check may immediately
			// open another screen.
			HandleGetPINResult(resultCode, data);
	    	break;
	    	
        case APP_REQUEST_SHOW_PIN_DIALOG:
	    	UpdateSettingsList();
			// Closing the wrong-PIN alert reopens the PIN dialog.
			ShowPINDialog();
	    	break;

        case APP_REQUEST_CHANGE_PIN:
	    	UpdateSettingsList();
            break;
	    	
        case APP_REQUEST_POPUP_RATE_US:
		    // Cancelling the rate popup does nothing; every other result goes to ReallyRateUs.
		    if (resultCode != RESULT_CANCELED)	
		    {
		    	ReallyRateUs(resultCode);
		    }
            break;
            
		}
	}			


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key finishes with result 0 (RESULT_CANCELED), like the on-screen back button;
		// the menu key is consumed so nothing else handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			Main.PlayButtonClick(this);
			
			setResult(0);
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	// ============================================================================================================================	
	// ============================================= **** WEB-SERVICE - COMMUNICATION ****  ========================================	
	// ============================================================================================================================
	
    private boolean bActIndIsOn = false;

    /**
     * Pending requests in start order; each HttpTask removes itself by mTaskID when it completes.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();    
    /**
     * Source of task IDs; it starts at 1 and grows by one for each task started.
     */
    public int mTasksCounter = 1;
    
    
    /**
     * Acts only when the state changes, so repeated calls with the same value are cheap. The list
     * stays disabled while the indicator spins.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn)
    {
    	if (bOn != bActIndIsOn)
    	{
    		bActIndIsOn = bOn;
    		
    		_lstSettings.setEnabled(!bOn);
    		ImageView actInd = (ImageView) findViewById(R.id.actInd); 
    		
    		if (bOn)
    		{
    			actInd.setImageResource(R.anim.xml_rotate_white);
    			actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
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

	
	// ----------------------------------------------- **** HTTP - TASK ****  ----------------------------------------------
    
	
    public class HttpTask extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Set by StartHttpTask before execute; doInBackground reads them off the UI thread.
		 */
		public Context 		mCtx;
		public String 		mBaseUrl;
		public String 		mCommand;
		public String 		mParams;
		public boolean 	bUsePostHttp;
		public boolean 	bCanceled;
		public int 		mTaskID;
		
		/**
		 * The params argument is ignored; the URL is built from the fields. Failures are returned
		 * as text instead of thrown, so onPostExecute always gets a string.
		 */
		@Override
		protected String doInBackground(String... params) 
		{			
			String message;
			
			try 
			{
				String cmd = mCommand;
				String url;
			
				// For example, base "…/Users/", command "ForgotPIN" and params
				// "responseType=json&…" give "…/Users/ForgotPIN?responseType=json&…".
				if (mParams.length() > 0)
					url = String.format("%s%s?%s", mBaseUrl, cmd, mParams);
				else
					url = String.format("%s%s", mBaseUrl, cmd);
				// Logs only the part after the server URL and the character that follows it.
				Main.MyLog('d', "dbg: ***>>> " + url.substring(Main.GetServerURL(mCtx).length() + 1) + "...");

				if (bUsePostHttp)
					message = HttpHelper.httpPost(url, mCommand);
				else
					message = HttpHelper.httpGet(url, mCommand);
			} 
			catch (Exception e) 
			{
				// The marker "** Error ** " is 12 characters long, which is why onPostExecute
				// strips substring(12).
				message = "** Error ** " + e.getLocalizedMessage();
				Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
			}
			return message;
		}


		@Override
		protected void onPostExecute(String httpResult) 
		{
			// Cancelled tasks skip result handling and also skip removal, since CancelAllHttpTasks
			// has already removed them from the list.
			if (!bCanceled)
			{
				if (httpResult != null)
				{
					if (httpResult.startsWith("** Error ** ")) 
					{
						HandleError(httpResult.substring(12));
					}
					else
					{
						try 
						{
							JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
							if (myDict != null)
							{
								JSONObject error = Utils.GetDictFromDict(myDict, "Error");
								if (error != null)
								{
									String message = Utils.GetStringFromDict(error, "ErrorMessage");
									// An Error object with an empty message is neither reported
									// nor treated as success; the task is only removed.
									if (message.length() > 0)
									{
										int code = Utils.GetIntFromDict(error, "ErrorCode");
										
										Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
										HandleError(message);
									}
								}
								else
								{
									JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
									if ((ExtraResponseItems != null) && (ExtraResponseItems.length() > 0))
									{
										int tot = ExtraResponseItems.length();
										
										for (int i = 0; i < tot; i++)
										{
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											
											String Key = Utils.GetStringFromDict(rec, "Key");
											// A rating from a simulation command goes to the
											// simulated value only. Any other command updates the
											// real rating and saves it into the stored user
											// dictionary.
											if (Key.equalsIgnoreCase("HapinessRating"))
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
														
									// Runs after the extra items, so command handlers see the
									// rating already updated.
									HandleGoodResult(myDict);
								}
							}
						} 
						catch (JSONException e) { HandleError(String.valueOf(e.getLocalizedMessage())); }
					}
				}
				
				// Finds this task by ID and removes it; the indicator stops only when the last
				// pending task is gone.
				int tot = mHttpTasks.size();
				
				for (int i = 0; i < tot; i++)
				{
					if (mHttpTasks.get(i).mTaskID == this.mTaskID)
					{
						if (mHttpTasks.remove(i) != null)
						{
							if (mHttpTasks.size() == 0)
							{
								Main.MyLog('i', "dbg: no more tasks !");
								TurnRotatingIndicatorOnOff(false);
							}
						}
						break;
					}
				}
			}
		}
		
		/**
		 * Routes failures to per-command handlers; any other command gets a plain alert.
		 */
		private void HandleError(String message)
		{
			TurnRotatingIndicatorOnOff(false);

			if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				UpdateUserError(message);
			}
			else if (mCommand.equalsIgnoreCase("ForgotPIN"))
			{
				ForgotPINError(message);
			}
			else
			{
				ShowAlert(message);
			}
		}

		/**
		 * UpdateUser must return a Data object, otherwise it counts as an error. ForgotPIN needs
		 * nothing from the reply, and other commands are ignored.
		 */
		private void HandleGoodResult(JSONObject myDict)
		{
			if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
				if (msg == null)
				{
					HandleError("no data");
				}
				else
				{
					UpdateUserOk(msg, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("ForgotPIN"))
			{
				ForgotPINOk(null, null);
			}
		}
		
	}

    /**
     * Flags each task as cancelled before cancel(true) so its onPostExecute ignores any late
     * result, then empties the list and stops the indicator.
     */
    public void CancelAllHttpTasks()
	{
		if (mHttpTasks != null)
		{
			while(mHttpTasks.size() > 0)	
			{
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
			TurnRotatingIndicatorOnOff(false);
		}
	}
	

	/**
	 * Returns null and shows an alert when there is no connection; callers add the task to
	 * mHttpTasks and start the indicator only when a task comes back.
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
	{
		if (!Utils.IsInternetConnected(this))
	    {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
	        return null;
	    }
		else
		{
			HttpTask tsk = new HttpTask();
			if (tsk != null)
			{
				String params = "";
				
				// Builds name=value pairs joined by '&' in the order names() returns; e.g.
				// {responseType: json, CurrentSessionId: s} gives
				// "responseType=json&CurrentSessionId=s". A pair that fails to read is skipped.
				if ((jsonParams != null) && (jsonParams.length() > 0))
				{
					int tot = jsonParams.length();
					JSONArray names = jsonParams.names();
					
					for(int i = 0; i < tot; i++)
					{
						try {
							String name = names.getString(i);
							String text = Utils.GetStringFromDict(jsonParams, name);
							
							if (i == 0)
								params += String.format("%s=%s", name, text);
							else
								params += String.format("&%s=%s", name, text);
						} catch (JSONException e) { }
					}
				}
				
				tsk.bCanceled = false;
				
				// Commands starting with UpdateUser go by POST; all others go by GET.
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
				// Each task gets a unique ID, which onPostExecute uses to find and remove its own
				// entry.
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;
				
				tsk.execute(cmd);
			}
			
			return tsk;
		}
	}

    
    /**
     * Sends both notification flags in one UserSettings value; e.g. (true, false) gives
     * "Notify_PostsMessages = On || Notify_Invitations = Off", passed through Utils.urlEncodeParam
     * before it goes into the query.
     */
    private void UpdateNotificationSetting(boolean bComments, boolean bInvitations)
    {
        JSONObject params = new JSONObject();
    	
	    try 
	    {
	        String Settings = String.format("Notify_PostsMessages = %s || Notify_Invitations = %s", (bComments ? "On" : "Off"), (bInvitations ? "On" : "Off"));
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
		    params.put("UserSettings", Utils.urlEncodeParam(Settings));
	    	
	        String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser", params, false);
			if (task != null)
			{
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
	    } 
	    catch (JSONException e) { }
    }


    /**
     * Merges the returned User into the stored user dictionary, then rereads the switches from it
     * so they show what the server accepted.
     */
    private void UpdateUserOk(JSONObject msg, String mCommand)
    {
    	Main.MyLog('e', "dbg: ### Send UpdateUser OK");
		TurnRotatingIndicatorOnOff(false);
		
		if (msg != null)
		{
			JSONObject User = Utils.GetDictFromDict(msg, "User");
			if (User != null)
			{
				Utils.UpdateUserDict(this, User);
				UpdateNotifSwitchesDisplay();
			}
		}
    }


    /**
     * Reloads the switches from the stored user dictionary, which undoes the local flip made
     * before the request, then shows the server's message.
     */
    private void UpdateUserError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send UpdateUser Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		UpdateNotifSwitchesDisplay();

		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);		
    }

    
    /**
     * Scans the UserSettings Key/Value pairs. A value of "On" (any case) sets the matching flag
     * true, any other value sets it false, and a missing key leaves that flag unchanged.
     */
    private void UpdateNotifSwitchesDisplay()
    {
		JSONArray UserSettings = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserSettings");
		
		if (UserSettings != null)
		{
			int tot = UserSettings.length();
			
			for (int i = 0; i < tot; i++)
			{
				JSONObject rec;
				try {
					rec = UserSettings.getJSONObject(i);
	    			String key = Utils.GetStringFromDict(rec, "Key");
	    			String val = Utils.GetStringFromDict(rec, "Value");
    			
	    			if (key.equalsIgnoreCase("Notify_PostsMessages"))
	    			{
	    				Prefs.setBooleanPref(this, "kPref_Notif_NewComment", val.equalsIgnoreCase("On"));
	    			}

	    			if (key.equalsIgnoreCase("Notify_Invitations"))
	    			{
	    				Prefs.setBooleanPref(this, "kPref_Notif_NewInvitation", val.equalsIgnoreCase("On"));
	    			}
				} catch (JSONException e) {
				}
			}
		}

		UpdateSettingsList();
    }

    
    /**
     * Sends only the response type and session ID; the server is expected to know which account to
     * mail.
     */
    private void SendForgotPINToServer()
    {
        JSONObject params = new JSONObject();
    	
	    try 
	    {
		    params.put("responseType", "json");
		    params.put("CurrentSessionId", MyApplication.mSessionId);
	    	
	    	
	        String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "ForgotPIN", params, false);
			if (task != null)
			{
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
	    } 
	    catch (JSONException e) { }
    }


    private void ForgotPINOk(JSONObject msg, String mCommand)
    {
    	// Stops the indicator and tells the user the PIN message was sent.
    	Main.MyLog('e', "dbg: ### Send ForgotPIN OK");
		TurnRotatingIndicatorOnOff(false);
		
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.pin_code_message_was_sent), 
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}


    
	private void ForgotPINError(String message)
	{
    	// Reports the server or transport message as given.
    	Main.MyLog('e', "dbg: ### Send ForgotPIN Error: " + message);
		TurnRotatingIndicatorOnOff(false);

		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);		
	}
    
    
}
