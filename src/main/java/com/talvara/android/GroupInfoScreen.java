/*
 * Shows the details of a group or one-on-one chat record received as JSON. It lets the group's
 * manager rename the group, change its member cap or remove members, and lets any viewer report a
 * member or leave. The record in `_mRec` arrives through the intent extras or saved state.
 * CalcGroupFlags turns it into membership flags, and initGroupInfoScreen turns it into
 * `_mArrParticipants`, which UsersListAdapter draws as rows. User actions open dialogs launched
 * for a result, and onActivityResult routes their request codes to handlers that start HttpTask
 * requests tracked in mHttpTasks. Each finished task dispatches by command name to an Ok or Error
 * handler that updates `_mRec` and redraws. The wake lock and keyguard lock are taken in onCreate
 * and handed to TurnScreenLocksOnOff on every resume and pause.
 */
package com.talvara.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method reads the shared record `_mRec` and the flags recomputed from it, so a
 * redraw after a server change updates `_mRec` first and then calls the Update methods.
 */
public class GroupInfoScreen extends MyActivity {
	private FontableTextView _lblGroupName;
	private FontableEditText _fldGroupName;
	private ListView 		 _lstUsers;
	private FontableTextView _lblParticipants;
	private FontableTextView _lblAttributes;
	private FontableTextView _lblCategory;
	private FontableButton 	 _btnChangeParticipants;
	private FontableButton 	 _btnLeaveGroup;
	
	private KeyguardManager.KeyguardLock     mKeyguardLock = null;
	private PowerManager.WakeLock            mWakeLock = null;

	/**
	 * Maps a user code, as a string key, to an avatar index string; InitGroupUserCell reads it to
	 * choose each member's icon. It is filled from the intent or saved state and written back in
	 * onSaveInstanceState.
	 */
	public JSONObject mAvatarsDict		= new JSONObject();
	
	/**
	 * The group record being shown. It stays null until onCreate parses the "rec" extra or saved
	 * state, and most methods below read it without a null check, so a parsed record is a
	 * precondition for them.
	 */
	private JSONObject			_mRec				= null;
	/**
	 * Copy of the user that a pending menu, report, delete or companion dialog acts on. It is set
	 * before the dialog opens and read when the result comes back through onActivityResult. It may
	 * be a bare user object or a wrapper holding one under "User", and the delete and report
	 * handlers accept both.
	 */
	private JSONObject			mSelectedUser		= null;
	/**
	 * Index 0 holds the GroupManager object itself, while later entries are GroupMembers items
	 * that carry the person under "User". This is why readers take index 0 directly and the others
	 * through "User". Followers are not included.
	 */
	private ArrayList<JSONObject> 	_mArrParticipants	= new ArrayList<JSONObject>();
	/**
	 * True only when the signed-in user's code equals the GroupManager code; initGroupInfoScreen
	 * sets it.
	 */
	private boolean				_mIsAdmin				= false;
	/**
	 * These three flags are reset and recomputed from `_mRec` by each CalcGroupFlags call.
	 */
	private boolean				_mImInTheGroup			= false;
	private boolean				_mImInContributorStatus	= false;
	private boolean				_mOneOnOneChat			= false;
	
	/**
	 * Request codes passed to the Utils dialogs and to startActivityForResult, so that
	 * onActivityResult can tell which dialog answered. APP_REQUEST_DO_NOTHING has no case there,
	 * so alerts opened with it produce no follow-up.
	 */
	private static final int APP_REQUEST_CHANGE_PARTICIPANTS	= 1;
	private static final int APP_REQUEST_LEAVE_GROUP			= 2;
	private static final int APP_REQUEST_USER_LEFT_GROUP		= 3;
	private static final int APP_REQUEST_USER_INFO				= 4;
	private static final int APP_REQUEST_MENU					= 5;
	private static final int APP_REQUEST_REPORT_USER			= 6;
	private static final int APP_REQUEST_DELETE_USER			= 7;
	private static final int APP_REQUEST_DELETE_COMPANION		= 8;
	private static final int APP_REQUEST_ADD_COMPANION			= 9;
	private static final int APP_REQUEST_DO_NOTHING				= 0;
	
	/**
	 * Container of the group-name row; UpdateGroupName hides it for chats and for unnamed groups
	 * seen by non-admins.
	 */
	private RelativeLayout _txtView;

    @Override protected void onStart() 
	{
	    super.onStart();
	    // Starts an analytics session for each visible span; onStop ends it, so the two calls stay
	    // paired.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

    @Override protected void onStop() 
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	/**
	 * Rebuilds the participant list and the admin flag from `_mRec`, then sets the footer text
	 * under the leave button. onCreate calls it after parsing a record, and DeletePostMemberOk
	 * calls it after the server returns the updated group. It uses findViewById, so it depends on
	 * setContentView having run.
	 */
	private void initGroupInfoScreen()
	{
		// The flags are computed first because `_mOneOnOneChat` decides which footer text is shown
		// below.
		CalcGroupFlags(_mRec);
		
		_mArrParticipants.clear();
		_mIsAdmin = false;
		// When the record has no GroupManager, `_mIsAdmin` stays false and the list starts with
		// the first member.
		JSONObject admin = Utils.GetDictFromDict(_mRec, "GroupManager");
		if (admin != null)
		{
			_mArrParticipants.add(admin);
		
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			int adminCode = Utils.GetIntFromDict(admin, "Code");
			_mIsAdmin = myCode == adminCode;
		}

		JSONArray GroupMembers = Utils.GetArrayFromDict(_mRec, "GroupMembers");
		if (GroupMembers != null)
		{
			int tot = GroupMembers.length();
			for (int i = 0; i < tot; ++i)
			{
				try
				{
					// Each member is rebuilt from its string form, so the list holds separate
					// objects rather than the items inside `_mRec`'s array. Items that fail to
					// parse are skipped.
					JSONObject newRec = new JSONObject(GroupMembers.getJSONObject(i).toString());
					_mArrParticipants.add(newRec);
				} 
				catch (JSONException e) 
				{
				}
			}
		}			
		FontableTextView _lblLeaveGroup1 = (FontableTextView)findViewById(R.id.lblLeaveGroup1);
		FontableTextView _lblLeaveGroup1_1 = (FontableTextView)findViewById(R.id.lblLeaveGroup1_1);
		FontableTextView _lblLeaveGroup2 = (FontableTextView)findViewById(R.id.lblLeaveGroup2);
		// Chats hide the middle line and show a fixed second line. Groups fill the middle line
		// from the record: a "Page" type gives the fixed tagline, and otherwise an item name such
		// as "Yoga" gives "Find others for your Yoga journey!". An empty name falls back to the
		// tagline.
		if (_mOneOnOneChat)
		{
			_lblLeaveGroup1.setText(getString(R.string.title_leave_chat1));
			_lblLeaveGroup1_1.setVisibility(View.GONE);
			_lblLeaveGroup2.setVisibility(View.VISIBLE);
			_lblLeaveGroup2.setText("Talvara™. Your crowd life guide.");
		}
		else
		{
			_lblLeaveGroup1.setText(getString(R.string.title_leave_group1));
			_lblLeaveGroup1_1.setVisibility(View.VISIBLE);
			String TargetHapinessRateType = Utils.GetStringFromDict(_mRec, "TargetHapinessRateType");
			boolean bFound = false;
			
			if (bFound == false)
			{
				// bFound ends up true only for a type equal to "Page", ignoring case; any other
				// non-empty type sets it back to false, so the item-name branch below runs.
				if (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0)
				{
					bFound = true;
					if (TargetHapinessRateType.equalsIgnoreCase("Page"))
					{
						_lblLeaveGroup1_1.setText("Talvara™. Your crowd life guide.");
					}
					else
					{
						bFound = false;
					}
				}
			}
			if (bFound == false)
			{
				String TargetHapinessRateItemName = Utils.GetStringFromDict(_mRec, "TargetHapinessRateItemName");
				if (TargetHapinessRateItemName != null && TargetHapinessRateItemName.length() > 0)
				{
					_lblLeaveGroup1_1.setText(String.format("Find others for your %s journey!", TargetHapinessRateItemName));
				}
				else
					_lblLeaveGroup1_1.setText("Talvara™. Your crowd life guide.");
			}
			_lblLeaveGroup2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the record and the avatar map as JSON strings so that a recreated activity can parse
	 * them again in onCreate. `_mRec` must be non-null here.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
		Main.MyLog('e', "dbg: ### Saving mRec into savedInstance ###");
        outState.putString("rec", _mRec.toString());
        outState.putString("mAvatarsDict", mAvatarsDict.toString());
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);

		MyApplication.getInstance().SetNowInScreen(this, "GroupInfoScreen");

		_mRec		= null;

		// Intent extras are parsed first and saved state second, so a saved record replaces the
		// one from the intent, and initGroupInfoScreen may run twice. A string that fails to parse
		// leaves the earlier value in place.
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			String szAvatarsDict = data.getString("mAvatarsDict");
			if (szAvatarsDict != null && szAvatarsDict.length() > 0)
			{
				try 
				{
					mAvatarsDict = new JSONObject(szAvatarsDict);
				} catch (JSONException e) 
				{
				}
			}
			
			String szRec = data.getString("rec");
			if (szRec != null && szRec.length() > 0)
			{
				try 
				{
					_mRec 		= new JSONObject(szRec);
					initGroupInfoScreen();
				} catch (JSONException e) 
				{
				}
			}
		}
		if (savedInstanceState != null)
		{
			String szAvatarsDict = savedInstanceState.getString("mAvatarsDict");
			if (szAvatarsDict != null && szAvatarsDict.length() > 0)
			{
				try 
				{
					Main.MyLog('e', "dbg: ### Restoring mAvatarsDict from savedInstance ###");
					mAvatarsDict = new JSONObject(szAvatarsDict);
				} catch (JSONException e) 
				{
				}
			}
			
			String szRec = savedInstanceState.getString("rec");
			if (szRec != null && szRec.length() > 0)
			{
				try 
				{
					Main.MyLog('e', "dbg: ### Restoring _mRec from savedInstance ###");
					_mRec 		= new JSONObject(szRec);
					initGroupInfoScreen();
				} catch (JSONException e) 
				{
				}
			}
		}
		
		ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				Main.PlayButtonClick(GroupInfoScreen.this);
				// RESULT_CANCELED leaves the calling screen's data unchanged; only the leave-group
				// and new-chat paths in onActivityResult return other codes.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		_txtView = (RelativeLayout) findViewById(R.id.txtView);
		
		_lblGroupName = (FontableTextView)findViewById(R.id.lblGroupName);
		_fldGroupName = (FontableEditText)findViewById(R.id.fldGroupName);
		_fldGroupName.setOnEditorActionListener(new OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// The Enter key on a hardware keyboard and the IME Done action both submit the new
				// name. Returning false leaves the event unconsumed, so the editor's default
				// handling still runs.
				if(((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
				{
		     		HandleUpdateGroupName();
				}
				return false;
			}
		});
		_lblAttributes = (FontableTextView)findViewById(R.id.lblAttributes);
		_lblCategory = (FontableTextView)findViewById(R.id.lblCategory);
		_lblParticipants = (FontableTextView)findViewById(R.id.lblParticipants);

		_btnChangeParticipants = (FontableButton)findViewById(R.id.btnChangeParticipants);
		_btnChangeParticipants.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				Main.PlayButtonClick(GroupInfoScreen.this);
				btnChangeParticipantsPressed();
			}
		});
		
		_btnLeaveGroup = (FontableButton)findViewById(R.id.btnLeaveGroup);
		_btnLeaveGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				Main.PlayButtonClick(GroupInfoScreen.this);
				btnLeaveGroupPressed();
			}
		});

		_lstUsers = (ListView)findViewById(R.id.lstUsers);
		_lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int inPosition, long id) 
		    {
		    	int position = inPosition;
		    	// While the admin tip row is shown, list row 0 is that tip and does nothing, and
		    	// every participant sits one row lower. Example: an admin with 3 participants taps
		    	// row 2, which maps to position 1, and that member's "User" object opens. Position
		    	// 0 is the manager object itself.
		    	if (_mIsAdmin && !_mOneOnOneChat && _mArrParticipants.size() > 1)
		    	{
		    		if (inPosition == 0)
		    			return;
		    		position = inPosition - 1;
		    	}
		    	// Rows past the end of the participant list are ignored.
		    	if (position < _mArrParticipants.size())
		    	{
					Main.PlayButtonClick(GroupInfoScreen.this);
		    		JSONObject user;
		    		if (position == 0)
		    		{
		    			user = _mArrParticipants.get(0);
		    		}
		    		else
		    		{
			    		user = Utils.GetDictFromDict(_mArrParticipants.get(position), "User");
		    		}
		    		GotoUserScreen(user);
		    	}
		    }
		  });
		_lstUsers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{           
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int inPosition, long id) 
		    {
		    	int position = inPosition;
		    	// The admin tip row shifts the participants one row down, as in the click handler.
		    	if (_mIsAdmin && !_mOneOnOneChat && _mArrParticipants.size() > 1)
		    	{
		    		if (inPosition == 0)
		    			return true;
		    		position = inPosition - 1;
		    	}
		    	if (position < _mArrParticipants.size())
		    	{
		    		// When the viewer is the admin, position 0 is their own manager row, so no
		    		// menu opens for it. Own rows elsewhere are filtered by the code comparison
		    		// below.
		    		if ((!_mIsAdmin || position != 0))
		    		{
						Main.PlayButtonClick(GroupInfoScreen.this);
						JSONObject user;
						if (position == 0)
						{
							user = _mArrParticipants.get(0);
						}
						else
						{
							user = Utils.GetDictFromDict(_mArrParticipants.get(position), "User");
						}
						int userCode  = Utils.GetIntFromDict(user, "Code");
						// The default of -1 keeps a missing own code from matching a real user
						// code.
						int myCode = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "Code", -1);
						if (myCode != userCode)
							longPressOnUser(user, _mIsAdmin);
		    		}
		    	}
		    	return true;
		    }

		});

		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen on and turns it on when the
	    // lock is acquired.
	    mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
	            PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    // The wake lock and keyguard lock taken here are released in onPause and onDestroy and taken
	    // again in onResume, and the two must stay paired.
	    mWakeLock.acquire();
	    KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    mKeyguardLock   = keyguardManager.newKeyguardLock("TAG");
	    mKeyguardLock.disableKeyguard();

	    // This runs after the views above are looked up because UpdateGroupName writes to them. It
	    // also recomputes the flags that the title and button labels below depend on.
	    InitGroupDisplay();

		FontableTextView tv = (FontableTextView)findViewById(R.id.lblTitle);
		tv.setText(getString(_mOneOnOneChat ? R.string.private_chat : R.string.group_info));
		
		// A viewer who is not a contributor, such as a follower, sees "stop following" instead of
		// a leave label.
		if (!_mImInContributorStatus)
		{
			FontableButton btn = (FontableButton)findViewById(R.id.btnLeaveGroup); 
			btn.setText(getString(R.string.stop_following));
		}
		else
		{
			FontableButton btn = (FontableButton)findViewById(R.id.btnLeaveGroup); 
			btn.setText(getString(_mOneOnOneChat ? R.string.leave_chat : R.string.leave_group));
		}

		// sep3 is hidden whenever the admin tip row heads the list or the record is a chat; lin1
		// is hidden only for chats. This condition must match the one used in the adapter and the
		// click handlers.
		boolean bNeedLin3 = (_mIsAdmin && !_mOneOnOneChat && _mArrParticipants.size() > 1);
		findViewById(R.id.sep3).setVisibility((bNeedLin3 || _mOneOnOneChat) ? View.GONE : View.VISIBLE);
		findViewById(R.id.lin1).setVisibility(_mOneOnOneChat ? View.GONE : View.VISIBLE);

	}

	@Override protected void onDestroy() 
	{
		// Each lock is released once and then set to null, so nothing is released twice.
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
		super.onDestroy();
	}

	@Override protected void onResume() 
	{
		super.onResume();

		// The screen is redrawn from `_mRec` on every resume, and the list adapter is installed on
		// the first one.
		UpdateGroupDisplay();
		UpdateBottomBar();
		UpdateUsersList();
		
		// The receiver registered here is unregistered in onPause. The two calls must stay paired,
		// because unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(myBackPressedReceiver, new IntentFilter("com.talvara.android.backPressedInEditText"));
		_fldGroupName.SetHandleBackButton(true);

		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}
	
	@Override protected void onPause() 
	{
		// Pending requests are cancelled here, so their results are never applied while the screen
		// is paused.
		unregisterReceiver(myBackPressedReceiver);
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
    	CancelAllHttpTasks();
		super.onPause();
	}

	/**
	 * While the name field is shown, a back press reverts it to the stored name and moves focus to
	 * the main layout, so an unsent edit is discarded.
	 */
	private BroadcastReceiver myBackPressedReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
		    if (_fldGroupName.getVisibility() == View.VISIBLE)
		    {
				String Name = Utils.GetStringFromDict(_mRec, "Name");
				_fldGroupName.setText(Name);
				_fldGroupName.clearFocus();
				findViewById(R.id.mainLayout).requestFocus();
		    }
	    }
	};

	private void longPressOnUser(JSONObject user, boolean isAdmin)
	{
		// Admins get Report and Delete, and other viewers only Report. The menu answers with
		// APP_REQUEST_MENU, and btnPopupMenuOptionSelected treats result 1 as Report and 2 as
		// Delete, which matches the order the options are added here.
		ArrayList<String> optArray = new ArrayList<String>();
		try 
		{
			mSelectedUser = new JSONObject(user.toString());
			if (isAdmin)
			{
				optArray.add("Report");
				optArray.add("Delete");
			}
			else
			{
				optArray.add("Report");
			}
		    Utils.ShowMenu(GroupInfoScreen.this, getString(R.string.app_name), optArray, APP_REQUEST_MENU);
		} 
		catch (JSONException e) 
		{
		}
	}

	private void btnPopupMenuOptionSelected(int resultCode)
	{
		// Report opens a text dialog whose answer comes back as APP_REQUEST_REPORT_USER; Delete
		// opens a yes/no question answered as APP_REQUEST_DELETE_USER. Any other result is
		// ignored.
		switch(resultCode)
		{
			case 1:
				Utils.ShowGetText(this, getString(R.string.report_user), getString(R.string.why_do_you_want_to_report_user), getString(R.string.enter_details), "", 100, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, 0, APP_REQUEST_REPORT_USER);
				break;
			case 2:
			{
				String NickName = Utils.GetStringFromDict(mSelectedUser, "NickName");
				Utils.ShowQuestion(this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_user), NickName), APP_REQUEST_DELETE_USER);
			}
				break;
		}
	}

	private void DeleteUser(int resultCode)
	{
    	// A result code of 0 means the question was declined.
    	if (resultCode == 0) return;

    	int postCode = Utils.GetIntFromDictWithDef(_mRec, "Code", -1);

    	// A nested "User" code is used when present, and otherwise the top-level code. The request
    	// is sent only when both the user code and the group code were found, with -1 marking a
    	// missing code.
    	JSONObject User = Utils.GetDictFromDict(mSelectedUser, "User");
    	int userCode;
    	if (User != null)
    	    userCode = Utils.GetIntFromDictWithDef(User, "Code", -1);
    	else
    		userCode = Utils.GetIntFromDictWithDef(mSelectedUser, "Code", -1);
    	
    	if (userCode != -1 && postCode != -1)
    		ServerDeleteUser(userCode, postCode);
	}

	private void btnOkOnReportUserPressed(int resultCode, Intent data)
	{
    	// A declined dialog or a missing intent sends nothing. The reason text comes back in the
    	// "value" extra.
    	if (resultCode == 0 || data == null) return;
    	
    	String value = data.getStringExtra("value");
    	data.getIntExtra("auxInt", 0);

    	JSONObject User = Utils.GetDictFromDict(mSelectedUser, "User");
    	int userCode;
    	if (User != null)
    	    userCode = Utils.GetIntFromDictWithDef(User, "Code", -1);
    	else
    		userCode = Utils.GetIntFromDictWithDef(mSelectedUser, "Code", -1);
    	if (userCode != -1)
    		ServerReportUser(userCode, value);
	}

	/**
	 * Works out whether the signed-in user belongs to the record and in what role. It checks the
	 * manager first, then GroupMembers through each item's "User", and each search stops at the
	 * first match. A manager or member with Status 1 counts as a contributor, and a match among
	 * GroupFollowers never does. Example: a follower gets in-group true and contributor false, so
	 * the leave button reads "stop following".
	 */
	private void CalcGroupFlags(JSONObject groupRec)
	{
		int nMembers = 0;
		_mImInTheGroup = false;
		_mImInContributorStatus = false;
		_mOneOnOneChat = false;
		int myUserCode  = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");

		JSONObject admin = Utils.GetDictFromDict(groupRec, "GroupManager");
		if (admin != null)
		{
			int adminCode = Utils.GetIntFromDict(admin, "Code");
			if (myUserCode == adminCode)
			{
				nMembers++;
				_mImInTheGroup = true;
				int Status = Utils.GetIntFromDict(admin, "Status");
				_mImInContributorStatus = (Status == 1);
			}
		}

		JSONArray GroupMembers = Utils.GetArrayFromDict(groupRec, "GroupMembers");
		if (GroupMembers != null)
		{
			int tot = GroupMembers.length();
			if (_mImInTheGroup == false)
			{
				// The loop is skipped once an earlier match set `_mImInTheGroup`, and it ends at
				// the first matching member.
				for (int i = 0; i < tot && _mImInTheGroup == false; ++i)
				{
					try 
					{
						JSONObject rec = GroupMembers.getJSONObject(i);
						JSONObject User = Utils.GetDictFromDict(rec, "User");
	
						int gmCode = Utils.GetIntFromDict(User, "Code");
						if (myUserCode == gmCode)
						{
							_mImInTheGroup = true;
							int Status = Utils.GetIntFromDict(User, "Status");
							_mImInContributorStatus = (Status == 1);
						}
					} 
					catch (JSONException e) 
					{
					}
				}
			}
			nMembers += tot;
		}

		JSONArray GroupFollowers = Utils.GetArrayFromDict(groupRec, "GroupFollowers");
		if (GroupFollowers != null)
		{
			int tot = GroupFollowers.length();
			if (_mImInTheGroup == false)
			{
				for (int i = 0; i < tot && _mImInTheGroup == false; ++i)
				{
					try 
					{
						JSONObject rec = GroupFollowers.getJSONObject(i);
						JSONObject User = Utils.GetDictFromDict(rec, "User");
	
						int gmCode = Utils.GetIntFromDict(User, "Code");
						if (myUserCode == gmCode)
						{
							_mImInTheGroup = true;
							_mImInContributorStatus = false;
						}
					} 
					catch (JSONException e) 
					{
					}
				}
			}
		}
		String PostType = Utils.GetStringFromDict(groupRec, "PostType");
		// Only a non-empty PostType changes the chat flag, and "Chat" matches in any letter case.
		if (PostType != null && PostType.length() > 0)
			_mOneOnOneChat = PostType.equalsIgnoreCase("Chat");
	}
	
	private void InitGroupDisplay()
	{
		CalcGroupFlags(_mRec);

		UpdateGroupName();
		
		// Only the admin of a group, not of a chat, can change the participant cap.
		if (_mIsAdmin && !_mOneOnOneChat)
			_btnChangeParticipants.setVisibility(View.VISIBLE);
		else
			_btnChangeParticipants.setVisibility(View.GONE);

	}

	private void UpdateGroupName()
	{
		// The row has three states: an editable field for the admin of a group, a read-only label
		// for others when the name is non-empty, and hidden for chats or unnamed groups.
		String Name = Utils.GetStringFromDict(_mRec, "Name");
		if (_mIsAdmin && !_mOneOnOneChat)
		{
			_txtView.setVisibility(View.VISIBLE);
			_lblGroupName.setVisibility(View.GONE);
			_fldGroupName.setVisibility(View.VISIBLE);
			_fldGroupName.setText(Name);
		}
		else if (Name.length() > 0 && !_mOneOnOneChat)
		{
			_txtView.setVisibility(View.VISIBLE);
			_lblGroupName.setVisibility(View.VISIBLE);
			_fldGroupName.setVisibility(View.GONE);
			_lblGroupName.setText(Name);
		}
		else
		{
			_txtView.setVisibility(View.GONE);
		}
	}
	
	private void UpdateGroupDisplay()
	{
		// A chat names its category inside a "talking about" phrase, and a group shows the bare
		// item name. Records without an item name fall back to generic texts.
		String TargetHapinessRateItemName = Utils.GetStringFromDict(_mRec, "TargetHapinessRateItemName");
		if (TargetHapinessRateItemName.length() > 0)
		{
			if (_mOneOnOneChat)
			{
				String txt = String.format(getString(R.string.talking_about_your_fmt), TargetHapinessRateItemName);
				_lblCategory.setText(txt);
			}
			else
				_lblCategory.setText(TargetHapinessRateItemName);
		}
		else
		{
			if (_mOneOnOneChat)
				_lblCategory.setText(getString(R.string.talking_about_your_life));
			else
				_lblCategory.setText(getString(R.string.general_discussion));
		}
		
		String trg = "";
		String TargetAttributes = Utils.GetStringFromDict(_mRec, "TargetAttributes");
		// TargetAttributes holds "key = value" pairs joined by " || ". Each pair is split and
		// turned into a short display name, and the names are joined with ", ". Pieces that do not
		// split into exactly two parts are skipped, so "Age = 30-40 || Country" shows one entry.
		ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
		int tot = parts.size();
		for (int i = 0; i < tot; ++i)
		{
			String part = parts.get(i);
			ArrayList<String> segs = Utils.MySplit(part, " = ");
			if (segs.size() == 2)
			{
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);
				if (trg.length() > 0)
					trg += ", ";
				trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
			}
		}
		_lblAttributes.setText(trg);
		
		int nMaxMembersNumber = 0;
		// A missing MaxMembersNumber shows as 0.
		int MaxMembersNumber = Utils.GetIntFromDictWithDef(_mRec, "MaxMembersNumber", -1);
		if (MaxMembersNumber != -1)
			nMaxMembersNumber = MaxMembersNumber;
		
		// The count is the manager, if present, plus all GroupMembers; followers are not counted.
		// Example: a manager, 3 members and a cap of 8 give "Participants in group: 4 of 8".
		int nMembersCount = 0;
		JSONObject GroupManager = Utils.GetDictFromDict(_mRec, "GroupManager");
		if (GroupManager != null)
			nMembersCount++;
		JSONArray GroupMembers = Utils.GetArrayFromDict(_mRec, "GroupMembers");
		if (GroupMembers != null)
			nMembersCount += GroupMembers.length();		
		trg = String.format("Participants in group: %d of %d", nMembersCount, nMaxMembersNumber);
		_lblParticipants.setText(trg);
	}
	
	private void UpdateBottomBar()
	{
		CalcGroupFlags(_mRec);
		View relBottom = (View) findViewById(R.id.relBottom);
		// The bottom bar with the leave button is shown only to users found in the group,
		// including followers.
		relBottom.setVisibility(_mImInTheGroup ? View.VISIBLE : View.GONE);
	}
	
	private void UpdateUsersList()
	{
		// The first call installs the adapter. Later calls refresh it, and because the adapter
		// reads `_mArrParticipants` and the flags directly, notifyDataSetChanged is what makes
		// rows reflect their changes.
		this.runOnUiThread(new Runnable() 
		{
		  public void run() 
		  {
			  if (_lstUsers != null)
			  {
				  UsersListAdapter adapter = (UsersListAdapter)_lstUsers.getAdapter();
				  if (adapter == null)
				  {
					  _lstUsers.setAdapter(new UsersListAdapter(GroupInfoScreen.this));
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

	//---------------------------------------------------------------------------------------
	// onKeyDown()
	//---------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // The back key behaves like the back button and then still falls through to super. The
	    // menu key is consumed and does nothing.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Main.PlayButtonClick(this);
			setResult(Activity.RESULT_CANCELED);
			finish();
	    }

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	//---------------------------------------------------------------------------------------
	// DeleteCompanion()
	//---------------------------------------------------------------------------------------
	private void DeleteCompanion(int resultCode)
	{
    	// Companion status is stored through Utils per user, keyed by the record's category type
    	// and item code. A result code of 0 means the question was declined.
    	if (resultCode == 0) return;
    	
		String TargetHapinessRateType 		= Utils.GetStringFromDict(_mRec, "TargetHapinessRateType");
		int	TargetHapinessRateItemCode 		= Utils.GetIntFromDict(_mRec, "TargetHapinessRateItemCode");
		int userCode  = Utils.GetIntFromDict(mSelectedUser, "Code");
	
		Utils.DelCompanionStatusForUser(this, userCode, TargetHapinessRateType, TargetHapinessRateItemCode);
		UpdateUsersList();
	}

	//---------------------------------------------------------------------------------------
	// AddCompanion()
	//---------------------------------------------------------------------------------------
	private void AddCompanion(int resultCode)
	{
		// Only RESULT_OK records the companion, together with the selected user's category rating
		// and overall rating. Result 99 only writes a log line.
		switch(resultCode)
		{
			case Activity.RESULT_OK:
			{
				String TargetHapinessRateItemName 	= Utils.GetStringFromDict(_mRec, "TargetHapinessRateItemName");
				String TargetHapinessRateType 		= Utils.GetStringFromDict(_mRec, "TargetHapinessRateType");
				int	TargetHapinessRateItemCode 		= Utils.GetIntFromDict(_mRec, "TargetHapinessRateItemCode");

				int userCode  = Utils.GetIntFromDict(mSelectedUser, "Code");
				String userName = Utils.GetStringFromDict(mSelectedUser, "NickName");

				int catRating = Utils.GetIntFromDict(mSelectedUser, "HappinessRateForCurrentPostCategory");
				float totRating = Utils.GetFloatFromDict(mSelectedUser, "HappinessRate");

				Utils.AddCompanionStatusForUser(this, userCode, userName, TargetHapinessRateType, TargetHapinessRateItemCode, TargetHapinessRateItemName, catRating, totRating);
				UpdateUsersList();
			}
			break;
			
			case 99:
		    	Main.MyLog('e', "mytodo: ##### help #####");
				break;
		}
	}

    //---------------------------------------------------------------------------------------
    // takeKeyboardDown()
    //---------------------------------------------------------------------------------------
    public void takeKeyboardDown()
    {
        // The keyboard is hidden using the window token of the group-name field, which is the only
        // text field on this screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            FontableEditText et1 = (FontableEditText) findViewById(R.id.fldGroupName);
            imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);
        }
    }

	private void GotoUserScreen(JSONObject user)
	{
		// The user and the group travel as JSON strings, and the answer returns as
		// APP_REQUEST_USER_INFO, which onActivityResult may forward to this screen's caller.
		Intent myIntent = new Intent(this, UserInfoScreen.class);
		
		myIntent.putExtra("user", user.toString());
		myIntent.putExtra("group", _mRec.toString());
		myIntent.putExtra("calledFrom", "GroupInfoScreen");

		startActivityForResult(myIntent, APP_REQUEST_USER_INFO);
	}

	private void btnLeaveGroupPressed()
	{
		// The question differs for followers and contributors, but both answers arrive as
		// APP_REQUEST_LEAVE_GROUP.
		if (!_mImInContributorStatus)
			Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_stop_following_group), APP_REQUEST_LEAVE_GROUP);
		else
			Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_leave_group), APP_REQUEST_LEAVE_GROUP);
	}

	private void LeaveGroup(int resultCode, Intent data)
	{
    	if (resultCode == 0) return;

		// A result code of 0 means the question was declined; otherwise the group's Code is sent
		// to the server.
		int postCode = Utils.GetIntFromDict(_mRec, "Code");
		ServerLeaveGroup(postCode);
	}

	private void btnChangeParticipantsPressed()
	{
		// The smallest allowed cap is the current participant count plus one, raised to at least
		// 4, and the largest is 10. Example: 2 participants give a minimum of 4, and 6 give 7.
		// With 9 or more participants the minimum reaches 10, so only an alert is shown.
		int min = _mArrParticipants.size() + 1;
		if (min < 4)
			min = 4;
		if (min >= 10)
		{
			String txt = String.format(getString(R.string.cant_change_participants_number), 10);
			Utils.ShowAlert(this, getString(R.string.app_name), txt, getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}

		String text = String.format(getString(R.string.change_participants_fmt), min, 10);
		// min is already at least 4 here, so the default equals it.
		int defVal = min;
		if (defVal < 4)
			defVal = 4;
		Utils.ShowGetInt(this, getString(R.string.app_name), text, getString(R.string.enter_max_number), String.valueOf(defVal), defVal, 10, APP_REQUEST_CHANGE_PARTICIPANTS);
	}

	private void btnOkOnChangeParticipantsPressed(int resultCode, Intent data)
	{
    	if (resultCode == 0) return;

    	String strEnteredText = "";
    	if (data != null)
    		strEnteredText = data.getStringExtra("value");
    	// An empty answer sends nothing.
    	if (strEnteredText.length() <= 0)
    		return;
		int postCode = Utils.GetIntFromDict(_mRec, "Code");

		int newVal = Integer.valueOf(strEnteredText);
		int min = _mArrParticipants.size() + 1;
		// The entered cap must be at least the participant count plus one and at most 10. Example:
		// with 5 participants, 6 through 10 are sent and 11 shows an alert.
		if (min > newVal || newVal > 10)
		{
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.enter_valid_value), getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}		
		
		ServerChangeParticipants(postCode, newVal);
	}

	private void HandleUpdateGroupName()
	{
		// The keyboard is hidden and focus moved off the field before the comparison, so the edit
		// ends even when nothing is sent.
		takeKeyboardDown();
		_fldGroupName.clearFocus();
		findViewById(R.id.mainLayout).requestFocus();

		int postCode = Utils.GetIntFromDict(_mRec, "Code");

		String oldName = Utils.GetStringFromDict(_mRec, "Name");
		String newName = Utils.TrimText(_fldGroupName.getText().toString());
		// Trimmed names are compared ignoring case, so a change only in letter case sends no
		// request.
		if (!newName.equalsIgnoreCase(oldName))
		{
			ServerUpdateGroupName(newName, postCode);
		}
	}
	
    //---------------------------------------------------------------------------------------
    // TurnRotatingIndicatorOnOff()
    //---------------------------------------------------------------------------------------
    private boolean bActIndIsOn = false;
    /**
     * Acts only when the requested state differs from the current one, so repeated calls are
     * harmless. While the indicator is on, the leave, change-participants and back buttons are
     * disabled, which blocks a second request from those buttons.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn)
    {
        if (bOn != bActIndIsOn)
        {
            bActIndIsOn = bOn;
            FontableButton btn = (FontableButton)findViewById(R.id.btnLeaveGroup); 
            btn.setEnabled(!bOn);
            btn = (FontableButton)findViewById(R.id.btnChangeParticipants); 
            btn.setEnabled(!bOn);

            ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
            btnBack.setEnabled(!bOn);
        
            ImageView actInd = (ImageView)findViewById(R.id.actInd);
            if (bOn)
            {
                actInd.setImageResource(R.anim.xml_rotate_white);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white);
                actInd.startAnimation(animation);
            }
            else
            {
                actInd.clearAnimation();
                actInd.setImageResource(0);
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	// Each request code goes to the handler for the dialog or screen that answered. Codes
    	// without a case, including APP_REQUEST_DO_NOTHING, are ignored.
    	switch (requestCode)
    	{
			case APP_REQUEST_CHANGE_PARTICIPANTS:
				btnOkOnChangeParticipantsPressed(resultCode, data);
	        	break;

			case APP_REQUEST_LEAVE_GROUP:
				LeaveGroup(resultCode, data);
	        	break;

			case APP_REQUEST_USER_LEFT_GROUP:
				// This is the alert shown after a successful leave. RESULT_FIRST_USER tells the
				// calling screen that the user left.
				setResult(RESULT_FIRST_USER);
				finish();
	        	break;

			case APP_REQUEST_USER_INFO:
				// Only result 6767 carrying a non-empty "newChatRec" is passed up to this screen's
				// caller, under the same code, after which this screen closes. Other results are
				// ignored.
				if (resultCode == 6767 && data != null)
				{
			    	String val = data.getStringExtra("newChatRec");
			    	if (val != null && val.length() > 0)
			    	{
						Intent resultIntent = new Intent();
						resultIntent.putExtra("newChatRec", val);
						setResult(6767, resultIntent);
						finish();
			    	}
				}
	        	break;

			case APP_REQUEST_MENU:
        		btnPopupMenuOptionSelected(resultCode);
	        	break;

			case APP_REQUEST_REPORT_USER:
        		btnOkOnReportUserPressed(resultCode, data);
	        	break;

			case APP_REQUEST_DELETE_USER:
        		DeleteUser(resultCode);
	        	break;

			case APP_REQUEST_DELETE_COMPANION:
        		DeleteCompanion(resultCode);
	        	break;

			case APP_REQUEST_ADD_COMPANION:
        		AddCompanion(resultCode);
	        	break;
    	}		
	}

	/**
	 * HandleError uses this for commands that have no error handler of their own.
	 */
	private void ShowAlert(String text)
	{
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

    /**
     * Tasks started from this screen. mTasksCounter gives each task an ID, starting at 1, that
     * onPostExecute uses to find and remove its own entry.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    public int mTasksCounter = 1;

    public void CancelAllHttpTasks()
    {
    	// Every task is flagged and cancelled, and the list is emptied from the front.
    	if (mHttpTasks == null) return;
    	while (mHttpTasks.size() > 0)
    	{
            mHttpTasks.get(0).bCanceled = true;
	    	mHttpTasks.get(0).cancel(true);
	    	mHttpTasks.remove(0);
    	}        
    	TurnRotatingIndicatorOnOff(false);
    }
    
	/**
	 * Inner class, so onPostExecute can call this activity's handlers directly. doInBackground
	 * runs off the UI thread, while onPostExecute runs on the UI thread, where the views and
	 * mHttpTasks are used.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> 
    {
        public boolean		bCanceled; 
        public int    		mTaskID;
        public Context		mCtx;
        public String		mBaseUrl;
        public String		mCommand;
        public String		mParams;
        public boolean		bUsePostHttp;

        /**
         * Builds the URL from the fields StartHttpTask set, not from the execute arguments. Any
         * exception is turned into a result string beginning "** Error ** " rather than thrown,
         * and onPostExecute checks for that prefix.
         */
        protected String doInBackground(String... params) 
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
            	
				// Log the command only; the parameters carry the session id
				Main.MyLog('d', "dbg: ***>>> " + (mBaseUrl + cmd).substring(Main.GetServerURL(mCtx).length() + 1) + "...");

				// POST is used only when StartHttpTask set bUsePostHttp for a command starting
				// "UpdateUser". None of the commands this screen sends start that way, so they all
				// go out as GET.
				if (bUsePostHttp)
					httpResult = HttpHelper.httpPost(url, mCommand);
				else
					httpResult = HttpHelper.httpGet(url, mCommand);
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
        	// A cancelled task stops here; CancelAllHttpTasks already removed it from mHttpTasks.
        	if (bCanceled)
        	{
				return;
        	}

			if (httpResult != null)
			{
				// 12 is the length of the "** Error ** " prefix, so the substring passed on is the
				// exception message.
				if (httpResult.startsWith("** Error ** "))
					HandleError(httpResult.substring(12));
				else
				{
					try 
					{
						// Only the JSON part of the reply is parsed. An "Error" object with a
						// non-empty ErrorMessage goes to HandleError. An "Error" object with an
						// empty message reaches neither handler, and only the task cleanup below
						// runs.
						String str = Utils.ExtractJsonString(httpResult);

						JSONObject myDict = new JSONObject(str);
						if (myDict != null)
						{
							JSONObject error = Utils.GetDictFromDict(myDict, "Error");
							if (error != null)
							{
								String message = Utils.GetStringFromDict(error, "ErrorMessage");
								if (message.length() > 0)
								{
									int code = Utils.GetIntFromDict(error, "ErrorCode");
									
									Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
									HandleError(message);
								}
							}
							else
							{
								// Extract happiness rate from the response, if provided
								JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
								if (ExtraResponseItems != null && ExtraResponseItems.length() > 0)
								{
									int tot = ExtraResponseItems.length();
									for (int i = 0; i < tot; ++i)
									{
										JSONObject rec = ExtraResponseItems.getJSONObject(i);
										String Key = Utils.GetStringFromDict(rec, "Key");
										if (Key.equalsIgnoreCase("HapinessRating"))
										{
											// A rating returned for SimulateUserMolecule goes only
											// to the simulated field. Any other command's rating
											// replaces the global rating and is saved into the
											// stored user record.
											if (mCommand.equalsIgnoreCase("SimulateUserMolecule"))
												MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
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
					catch (JSONException e) 
					{
						HandleError(String.valueOf(e.getLocalizedMessage()));
					}
				}
			}
			
			// The task removes its own entry by ID, and the indicator is turned off once no task
			// remains. The loop breaks right after removing, because removal shifts the later
			// indexes.
			for (int ii = 0, tott=mHttpTasks.size(); ii < tott; ++ii)
			{
				if (mHttpTasks.get(ii).mTaskID == mTaskID)
				{
					if (mHttpTasks.remove(ii) != null)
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

        /**
         * Chooses the error handler by the task's command name, ignoring case; other commands show
         * the raw message in an alert.
         */
        private void HandleError(String message)
        {
        	TurnRotatingIndicatorOnOff(false);
        	if (mCommand.equalsIgnoreCase("UpdatePostName"))
    		{
        		UpdatePostNameError(message);
        	}
        	else if (mCommand.equalsIgnoreCase("UpdatePostMaxMembersNumber"))
        	{
        		UpdatePostMaxMembersNumberError(message);
        	}
        	else if (mCommand.equalsIgnoreCase("UnregisterPostMember"))
        	{
        		UnregisterPostMemberError(message);
        	}
        	else if (mCommand.equalsIgnoreCase("ReportOnSystem"))
        	{
        		ReportOnSystemError(message);
        	}
        	else if (mCommand.equalsIgnoreCase("DeletePostMember"))
        	{
        		DeletePostMemberError(message);
        	}
        	else
        	{
        		ShowAlert(message);
        	}
        }
        
        /**
         * Rename, cap change and delete need a "Data" object in the reply and treat a missing one
         * as the error "no data". Leave and report need no body. Other commands do nothing here.
         */
        private void HandleGoodResult(JSONObject myDict)
        {
        	if (mCommand.equalsIgnoreCase("UpdatePostName"))
        	{
	    		JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
	    		if (msg == null)
	    		{
	        		HandleError("no data");
	    		}
	    		else
		    		UpdatePostNameOk(msg, mCommand);
        	}
        	else if (mCommand.equalsIgnoreCase("UpdatePostMaxMembersNumber"))
        	{
	    		JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
	    		if (msg == null)
	    		{
	        		HandleError("no data");
	    		}
	    		else
	    			UpdatePostMaxMembersNumberOk(msg, mCommand);
        	}
        	else if (mCommand.equalsIgnoreCase("UnregisterPostMember"))
        	{
        		UnregisterPostMemberOk(null, mCommand);
        	}
        	else if (mCommand.equalsIgnoreCase("ReportOnSystem"))
        	{
        		ReportOnSystemOk();
        	}
        	else if (mCommand.equalsIgnoreCase("DeletePostMember"))
        	{
	    		JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
	    		if (msg == null)
	    		{
	        		HandleError("no data");
	    		}
	    		else
	    			DeletePostMemberOk(msg, mCommand);
        	}
        }
    }
        
    //-----------------------------------------------------------------------------------------------------
    // Server
    //-----------------------------------------------------------------------------------------------------
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
	{
		// Without a connection an alert is shown and null is returned; every caller checks for
		// null before tracking the task or starting the indicator.
		if (!Utils.IsInternetConnected(this))
		{
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return null;
		}
		
		HttpTask tsk = GroupInfoScreen.this.new HttpTask();
		if (tsk != null)
		{
			String params = "";
			// Builds the query string as name=value pairs joined by "&", in the order names()
			// returns. Values are inserted as they are, so callers URL-encode free text such as
			// Name and Details. Example: responseType json and PostCode 12 give
			// "responseType=json&PostCode=12".
			if (jsonParams != null && jsonParams.length() > 0)
			{
				int i;
				int tot 		= jsonParams.length();
				JSONArray names = jsonParams.names();
				for (i = 0; i < tot; ++i)
				{
					try 
					{
						String name = names.getString(i);
						String text = Utils.GetStringFromDict(jsonParams, name);
						
						if (i == 0)
							params += String.format("%s=%s", name, text);
						else
							params += String.format("&%s=%s", name, text);
					} 
					catch (JSONException e) 
					{
					}
				}				
			}
			tsk.bCanceled 	= false;
			if (cmd.startsWith("UpdateUser"))
				tsk.bUsePostHttp= true;
			else
				tsk.bUsePostHttp= false;
			tsk.mBaseUrl	= baseUrl;
	    	tsk.mCommand	= cmd;
	    	tsk.mParams		= params;
	    	tsk.mCtx		= this;
	    	// Each task takes the current counter value and the counter then moves on, so IDs
	    	// differ within this activity.
	    	tsk.mTaskID		= mTasksCounter;
	    	++mTasksCounter;
	    	// execute starts the request. The caller adds the task to mHttpTasks after this
	    	// returns, and that happens before onPostExecute can run, because both run on the UI
	    	// thread.
	    	tsk.execute(cmd);
		}
		return tsk;
	}

	//-------------------------------------------------
    // ServerDeleteUser()
	//-------------------------------------------------
	private void ServerDeleteUser(int userCode, int postCode)
	{
    	// Sends DeletePostMember under /Posts/ with the group and user codes. A successful reply
    	// carries the updated group under "Data".
    	JSONObject params = new JSONObject();
		try 
		{
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("PostCode", postCode);
	    	params.put("UserCode", userCode);
	    	
	    	String baseUrl = Main.GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "DeletePostMember", params, false);
			if (task != null)
			{
				// Tracking the task lets onPause cancel it and lets onPostExecute remove it when
				// it finishes.
				mHttpTasks.add(task);
		    	TurnRotatingIndicatorOnOff(true);
			}
		} 
		catch (JSONException e) 
		{
		}	    	
	}

    /**
     * The server message goes only to the log; the user sees a fixed "could not delete" alert.
     */
    private void DeletePostMemberError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send DeletePostMember Error: " + message);
    	TurnRotatingIndicatorOnOff(false);
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.could_not_delete), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    private void DeletePostMemberOk(JSONObject msg, String command)
    {
    	Main.MyLog('e', "dbg: ### Send DeletePostMember OK");
    	TurnRotatingIndicatorOnOff(false);

		// The stored group is replaced by the copy from the reply, and the participant list, rows
		// and counts are rebuilt from it. If the reply fails to parse, the old record is redrawn.
		Prefs.setIntPref(this, "kPref_TotalTimesEnteredGroup", 5);
    	
    	if (msg != null)
    	{
			try 
			{
				_mRec = new JSONObject(msg.toString());
			} 
			catch (JSONException e) 
			{
			}

    		initGroupInfoScreen();
			UpdateUsersList();
			UpdateGroupDisplay();
    	}
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.user_deleted), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
	//-------------------------------------------------
    // ServerReportUser()
	//-------------------------------------------------
	private void ServerReportUser(int userCode, String details)
	{
    	// Sends ReportOnSystem under /appglobals/ with ReportType "User". Details is URL-encoded
    	// because StartHttpTask inserts values as they are.
    	JSONObject params = new JSONObject();
		try 
		{
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("ReportType", "User");
	    	params.put("ItemCode", userCode);
	    	params.put("Details", Utils.urlEncodeParam(details));
	    	
	    	String baseUrl = Main.GetServerURL(this) + "/appglobals/";
			HttpTask task = StartHttpTask(baseUrl, "ReportOnSystem", params, false);
			if (task != null)
			{
				mHttpTasks.add(task);
		    	TurnRotatingIndicatorOnOff(true);
			}
		} 
		catch (JSONException e) 
		{
		}	    	
	}

    /**
     * The server message goes only to the log; the user sees a generic "request not completed"
     * alert.
     */
    private void ReportOnSystemError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send ReportOnSystem Error: " + message);
    	TurnRotatingIndicatorOnOff(false);
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    /**
     * A successful report changes nothing on screen and only confirms with an alert.
     */
    private void ReportOnSystemOk()
    {
    	Main.MyLog('e', "dbg: ### Send ReportOnSystem Ok");
    	TurnRotatingIndicatorOnOff(false);
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.report_sent), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
	
    //-------------------------------------------------
    // ServerUpdateGroupName()
    //-------------------------------------------------
    private void ServerUpdateGroupName(String newName, int postCode)
    {
    	// Sends UpdatePostName under /Posts/. The name is URL-encoded because StartHttpTask
    	// inserts values as they are.
    	JSONObject params = new JSONObject();
    	try 
    	{
    		params.put("responseType", "json");
    		params.put("CurrentSessionId", MyApplication.mSessionId);
    		params.put("PostCode", postCode);
    		params.put("Name", Utils.urlEncodeParam(newName));

    		String baseUrl = Main.GetServerURL(this) + "/Posts/";
    		HttpTask task = StartHttpTask(baseUrl, "UpdatePostName", params, false);
    		if (task != null)
    		{
    			mHttpTasks.add(task);
    			TurnRotatingIndicatorOnOff(true);
    		}
    	} 
    	catch (JSONException e) 
    	{
    	}	    	
    }
	
    /**
     * The name is taken from the server's reply, not from the field. An empty name removes the key
     * from `_mRec`, and a non-empty one replaces it.
     */
    private void UpdatePostNameOk(JSONObject msg, String mCommand)
    {
    	Main.MyLog('e', "dbg: ### Send UpdatePostName OK");
    	TurnRotatingIndicatorOnOff(false);

		Prefs.setIntPref(this, "kPref_TotalCanSetNameShown", 2);

    	if (msg != null)
    	{
			String Name = Utils.GetStringFromDict(msg, "Name");
			if (Name.length() == 0)
				_mRec.remove("Name");
			else
			{
				try 
				{
					_mRec.put("Name", Name);
				} 
				catch (JSONException e) 
				{
				}
			}
    		UpdateUsersList();
	    	UpdateGroupDisplay();
    	}
    }
    
    /**
     * Puts the stored name back into the field and ends editing, so the screen matches `_mRec`
     * again.
     */
    private void UpdatePostNameError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send UpdatePostName Error: " + message);
    	TurnRotatingIndicatorOnOff(false);

    	String Name = Utils.GetStringFromDict(_mRec, "Name");
		_fldGroupName.setText(Name);
		_fldGroupName.clearFocus();
		findViewById(R.id.mainLayout).requestFocus();

    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }

    //-------------------------------------------------
    // ServerChangeParticipants()
    //-------------------------------------------------
    private void ServerChangeParticipants(int postCode, int newVal)
    {
    	// Sends UpdatePostMaxMembersNumber under /Posts/ with the checked value.
    	JSONObject params = new JSONObject();
    	try 
    	{
    		params.put("responseType", "json");
    		params.put("CurrentSessionId", MyApplication.mSessionId);
    		params.put("PostCode", postCode);
    		params.put("MaxMembersNumber", newVal);

    		String baseUrl = Main.GetServerURL(this) + "/Posts/";
    		HttpTask task = StartHttpTask(baseUrl, "UpdatePostMaxMembersNumber", params, false);
    		if (task != null)
    		{
    			mHttpTasks.add(task);
    			TurnRotatingIndicatorOnOff(true);
    		}
    	} 
    	catch (JSONException e) 
    	{
    	}	    	
    }
    
    /**
     * Copies the new cap and available-slot count from the reply into `_mRec`, then redraws the "x
     * of y" label.
     */
    private void UpdatePostMaxMembersNumberOk(JSONObject msg, String mCommand)
    {
    	Main.MyLog('e', "dbg: ### Send UpdatePostMaxMembersNumber OK");
    	TurnRotatingIndicatorOnOff(false);

    	if (msg != null)
    	{
			int MaxMembersNumber = Utils.GetIntFromDict(msg, "MaxMembersNumber");
			int AvailableMembersNumber = Utils.GetIntFromDict(msg, "AvailableMembersNumber");

			try 
			{
				_mRec.put("MaxMembersNumber", MaxMembersNumber);
				_mRec.put("AvailableMembersNumber", AvailableMembersNumber);
			} 
			catch (JSONException e) 
			{
			}
	    	UpdateGroupDisplay();
    	}
		
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.max_participants_changed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    /**
     * The server message goes only to the log; the stored cap is left unchanged.
     */
    private void UpdatePostMaxMembersNumberError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send UpdatePostMaxMembersNumber Error: " + message);
    	TurnRotatingIndicatorOnOff(false);
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    //-------------------------------------------------
    // ServerLeaveGroup()
    //-------------------------------------------------
    private void ServerLeaveGroup(int postCode)
    {
    	JSONObject params = new JSONObject();
    	try 
    	{
    		params.put("responseType", "json");
    		params.put("CurrentSessionId", MyApplication.mSessionId);
    		params.put("PostCode", postCode);

    		String baseUrl = Main.GetServerURL(this) + "/Posts/";
    		HttpTask task = StartHttpTask(baseUrl, "UnregisterPostMember", params, false);
    		if (task != null)
    		{
    			mHttpTasks.add(task);
    			TurnRotatingIndicatorOnOff(true);
    		}
    	} 
    	catch (JSONException e) 
    	{
    	}	    	
    }
    
    /**
     * The message depends on whether the record is a chat and on the viewer's role. Every branch
     * uses APP_REQUEST_USER_LEFT_GROUP, so dismissing the alert closes this screen with
     * RESULT_FIRST_USER.
     */
    private void UnregisterPostMemberOk(JSONObject msg, String mCommand)
    {
    	Main.MyLog('e', "dbg: ### Send UnregisterPostMember OK");
    	TurnRotatingIndicatorOnOff(false);
    	
    	String PostType = Utils.GetStringFromDict(_mRec, "PostType");
    	if (PostType.equalsIgnoreCase("Chat"))
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_chat), getString(R.string.done), APP_REQUEST_USER_LEFT_GROUP);
    	else if (!_mImInContributorStatus)
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_stopped_following), getString(R.string.done), APP_REQUEST_USER_LEFT_GROUP);
    	else
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_group), getString(R.string.done), APP_REQUEST_USER_LEFT_GROUP);
    }
    
    /**
     * After a failed leave the screen stays open with its state unchanged.
     */
    private void UnregisterPostMemberError(String message)
    {
    	Main.MyLog('e', "dbg: ### Send UnregisterPostMember Error: " + message);
    	TurnRotatingIndicatorOnOff(false);
    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
	//-------------------------------------------------------------------------------------------------
	// Users list
	//-------------------------------------------------------------------------------------------------
	private class UsersListAdapter extends BaseAdapter 
	{
		/**
		 * Row count and row mapping follow the same tip-row condition as the click handlers and
		 * onCreate's separator logic, so all of these must change together.
		 */
		private Context mCtx;
		private LayoutInflater mInflater;

		public UsersListAdapter(Context context) 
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
			// Example: an admin viewing a group with 3 participants gets 4 rows, the first being
			// the tip. A single participant, a chat or a non-admin viewer gets no tip row.
			return (_mIsAdmin && !_mOneOnOneChat && _mArrParticipants.size() > 1) ? _mArrParticipants.size()+1 : _mArrParticipants.size();
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int rowPosition, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call and convertView is not reused, so each row's
			// views and listeners are set up from scratch.
			int position = rowPosition;
			View row;
	    	if (_mIsAdmin && !_mOneOnOneChat && _mArrParticipants.size() > 1)
	    	{
	    		if (rowPosition == 0)
	    		{
	    			row = mInflater.inflate(R.layout.list_item_admin_tip, null);
	    			return row;
	    		}
	    		position = rowPosition-1;
	    	}
    		row = mInflater.inflate(R.layout.list_item_user_cell, null);
    		
			UserCellViewHolder holder = new UserCellViewHolder();
			holder.imgUser = (ImageView) row.findViewById(R.id.imgUser);
			holder.lblName = (FontableTextView) row.findViewById(R.id.lblName);
			holder.lblAttributes = (FontableTextView) row.findViewById(R.id.lblAttributes);
			holder.lblRating = (FontableTextView) row.findViewById(R.id.lblRating);
			holder.btnClear = (ImageButton) row.findViewById(R.id.btnClear);
			holder.btnCompanions = (ImageButton) row.findViewById(R.id.btnCompanions);
			holder.index = position;
			
			row.setTag(holder);
			
			JSONObject rec = _mArrParticipants.get(position);
			String szAttributes = "";
			// Only the manager row, at position 0, gets profile text, built from the group record;
			// other rows pass an empty string, which hides their attributes label.
			if (position == 0)
			{
				szAttributes = Main.CalcDisplayProfileForManagerOfGroup(_mRec, true, false);
			}
			String TargetHapinessRateItemName 	= Utils.GetStringFromDict(_mRec, "TargetHapinessRateItemName");
			String TargetHapinessRateType 		= Utils.GetStringFromDict(_mRec, "TargetHapinessRateType");
			int	TargetHapinessRateItemCode 		= Utils.GetIntFromDict(_mRec, "TargetHapinessRateItemCode");
			
		   	// Members carry their code under "User", while the manager object holds it at the top
		   	// level.
		   	JSONObject User = Utils.GetDictFromDict(rec, "User");
			int userCode = 0;
			if (User != null)
				userCode  = Utils.GetIntFromDict(User, "Code");
			else
				userCode  = Utils.GetIntFromDict(rec, "Code");
					
		   	int myCode = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "Code", -1);

		   	InitGroupUserCell(holder, rec, TargetHapinessRateItemName, TargetHapinessRateType, TargetHapinessRateItemCode, szAttributes, position, userCode, _mIsAdmin);

			// The delete button appears only when an admin views a group member other than the
			// manager and other than themselves. Its tag holds that row's user JSON, so the shared
			// listener knows which user it deletes.
			if (position == 0 || !_mIsAdmin || _mOneOnOneChat || myCode == userCode)
				holder.btnClear.setVisibility(View.INVISIBLE);
			else
			{
			   	JSONObject user = Utils.GetDictFromDict(rec, "User");
				holder.btnClear.setTag(user.toString());
				holder.btnClear.setVisibility(View.VISIBLE);
				holder.btnClear.setOnClickListener(new View.OnClickListener() 
				{
					 public void onClick(View btn) 
					 {
						 try 
						 {
								mSelectedUser = new JSONObject((String)btn.getTag());
							
								String NickName = Utils.GetStringFromDict(mSelectedUser, "NickName");
								Utils.ShowQuestion(GroupInfoScreen.this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_user), NickName), APP_REQUEST_DELETE_USER);
						 } 
						 catch (JSONException e) 
						 {
						 }
					 }
				});
			}
			
			return row;
		}
	 
		/**
		 * Companion status 0 offers to add the user, unless the category already has 5 or more
		 * companions, in which case an alert is shown. Status 2 asks whether to remove the user.
		 * Other statuses do nothing. The answers return as APP_REQUEST_ADD_COMPANION or
		 * APP_REQUEST_DELETE_COMPANION.
		 */
		private void btnCompanionsPressed(JSONObject User)
		{
			 try 
			 {
				mSelectedUser = new JSONObject(User.toString());
				int userCode = Utils.GetIntFromDict(User, "Code");
				String userName = Utils.GetStringFromDict(User, "NickName");
				String TargetHapinessRateItemName 	= Utils.GetStringFromDict(_mRec, "TargetHapinessRateItemName");
				String TargetHapinessRateType 		= Utils.GetStringFromDict(_mRec, "TargetHapinessRateType");
				int	TargetHapinessRateItemCode 		= Utils.GetIntFromDict(_mRec, "TargetHapinessRateItemCode");

				int status = Utils.GetCompanionStatusForUser(userCode, TargetHapinessRateType, TargetHapinessRateItemCode);
				switch(status)
				{
					case 0:
					{
						if (Utils.GetCompanionGroupForCatType(TargetHapinessRateType, TargetHapinessRateItemCode).size() >= 5)
						{
							String txt = String.format(getString(R.string.max_companions_fmt), 5);
							Utils.ShowAlert(mCtx, getString(R.string.app_name), txt, getString(R.string.done), APP_REQUEST_DO_NOTHING);
						}
						else
							Utils.ShowAddCompanionOnView(GroupInfoScreen.this, userName, TargetHapinessRateItemName, TargetHapinessRateType, TargetHapinessRateItemCode, APP_REQUEST_ADD_COMPANION);
					}
					break;

					case 2:
						Utils.ShowQuestion(GroupInfoScreen.this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_companion), userName), APP_REQUEST_DELETE_COMPANION);
						break;
				}
			} 
			catch (JSONException e) 
			{
			}
		}

		/**
		 * Fills one row's attributes, icon, font, name and rating. index is the participant
		 * position after the tip-row shift, so 0 is the manager.
		 */
		private void InitGroupUserCell(UserCellViewHolder holder, JSONObject rec, String categoryName, String categoryType, int categoryCode, String szAttr, int index, int userCode, boolean isAdmin)
		{
			String rate = "";
	
			if (szAttr.length() > 0)
			{
				holder.lblAttributes.setVisibility(View.VISIBLE);
				holder.lblAttributes.setText(szAttr);
			}
			else
			{
				holder.lblAttributes.setVisibility(View.GONE);
			}
	
			// The manager row uses the medium font at 16dip when the viewer is admin and 14dip
			// otherwise, with the admin icon.
			if (index == 0)
			{
			    Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf");
    		    holder.lblName.setTypeface(myTypeface);
    		    holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isAdmin ? 16 : 14);
	
    			holder.imgUser.setBackgroundResource(R.drawable.admin_icon);
			}
			else
			{
	    		// The icon index comes from mAvatarsDict by user code. A user with no entry gets
	    		// the map size plus one, wrapping to 1 after 10, and this value is not stored
	    		// back. Example: a map with 10 entries gives 11, which becomes 1. Indexes outside
	    		// 1 to 10 leave the icon background unset.
	    		String szAvatarIndex = Utils.GetStringFromDict(mAvatarsDict, String.valueOf(userCode));
    			int AvatarIndex;
    			if (szAvatarIndex.length() > 0)
    				AvatarIndex = Integer.valueOf(szAvatarIndex);
    			else
    			{
    				int idx = mAvatarsDict.length() + 1;
    				if (idx > 10)
    					idx = 1;
    				AvatarIndex = idx;
    			}
    			
    			switch(AvatarIndex)
    			{
    				case 1:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_01);
    					break;
    					
    				case 2:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_02);
    					break;
    					
    				case 3:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_03);
    					break;
    					
    				case 4:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_04);
    					break;
    					
    				case 5:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_05);
    					break;
    					
    				case 6:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_06);
    					break;
    					
    				case 7:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_07);
    					break;
    					
    				case 8:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_08);
    					break;
    					
    				case 9:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_09);
    					break;
    					
    				case 10:
    					holder.imgUser.setBackgroundResource(R.drawable.user_icon_10);
    					break;
    			}
	
			    Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-r.ttf");
			    holder.lblName.setTypeface(myTypeface);
			    holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			}
			holder.btnCompanions.setVisibility(View.GONE);
			
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			// The viewer's own row reads "Me". Other names are trimmed, and an empty name or a
			// lone "." shows "Anonymous".
			if (myCode == userCode)
			{
				holder.lblName.setText("Me");
			}
			else
			{
				JSONObject NameRec = Utils.GetDictFromDict(rec, "User");
				String NickName = Utils.TrimNickname(Utils.GetStringFromDict(NameRec != null ? NameRec : rec, "NickName"));
				if (NickName == null || NickName.length() == 0 || NickName.equalsIgnoreCase("."))
					holder.lblName.setText("Anonymous");
				else
					holder.lblName.setText(NickName);
			}
			
			// The category rating is preferred, and the overall rating is used when the category
			// rating is 0 or less. Only a positive rating is shown, with one decimal. Example:
			// category "Yoga", category rate 0 and overall 3.7 give "Yoga: 3.7". The manager's
			// rates are read from the object itself and members' rates from "User".
			if (index == 0)
		    {
				float HapRate = Utils.GetFloatFromDict(rec, "HappinessRateForCurrentPostCategory");
				if (HapRate <= 0.0f)
		    		HapRate = Utils.GetFloatFromDict(rec, "HappinessRate");
		    	if (HapRate > 0.0f)
		    	{
		    		if (categoryName.length() == 0)
		    			rate = String.format("Happiness: %.01f", HapRate);
		    		else
		    			rate = String.format("%s: %.01f", categoryName, HapRate);
		    	}
		    }
		    else
		    {
		    	JSONObject User = Utils.GetDictFromDict(rec, "User");
		    	if (User != null)
		    	{
					float HapRate = Utils.GetFloatFromDict(User, "HappinessRateForCurrentPostCategory");
					if (HapRate <= 0.0f)
		    			HapRate = Utils.GetFloatFromDict(User, "HappinessRate");
			    	if (HapRate > 0.0f)
			    	{
			    		if (categoryName.length() == 0)
			    			rate = String.format("Happiness: %.01f", HapRate);
			    		else
			    			rate = String.format("%s: %.01f", categoryName, HapRate);
			    	}
		    	}
		    }
			holder.lblRating.setText(rate);
		}
	}

	/**
	 * Keeps one row's views and its participant position, and is stored as the row's tag.
	 */
	static class UserCellViewHolder 
	{
		ImageView 		imgUser;
		FontableTextView lblName;
		FontableTextView lblAttributes;
		FontableTextView lblRating;
		ImageButton		btnClear;
		ImageButton		btnCompanions;
		int				index;
	}
}
