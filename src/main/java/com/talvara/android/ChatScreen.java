/*
 * Runs one group chat: the group's opening post, then its messages in a ListView, with controls to
 * send, like, share, report, delete members, follow or join. The group record mRec is the shared
 * state. Server replies for details, follow, join and member deletion replace it, and
 * CalcGroupFlags, UpdateBottomBar, UpdateCategoryLabel and the adapter all read it. Each request
 * is an HttpTask kept in mHttpTasks, and onPostExecute routes the reply by command name to a
 * matching Ok or Error method. A sent message goes first into mArrQueuedMessages and shows at
 * once, until a later poll returns the server's copy.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen activity. The record to show arrives as a JSON string in the 'rec' extra. On leaving, it
 * hands setResult the value of _mNeedToReloadExplore plus 0 or 1.
 */
public class ChatScreen extends MyActivity
{
	/**
	 * Request codes passed to startActivityForResult and to the Utils popups; onActivityResult
	 * switches on them. APP_REQUEST_DO_NOTHING has no case there, so the result of a plain alert
	 * is dropped.
	 */
	private static final int APP_REQUEST_DO_NOTHING =0;
	private static final int APP_REQUEST_MENU_FOR_MESSAGE =1;
	private static final int APP_REQUEST_REPORT_COMMENT =2;
	private static final int APP_REQUEST_DELETE_USER =3;
	private static final int APP_REQUEST_NICKNAME =4;
	private static final int APP_REQUEST_CREATE_OR_FOLLOW =5;
	private static final int APP_REQUEST_CREATE_OR_JOIN =6;
	private static final int APP_REQUEST_SLIDER =7;
	private static final int APP_REQUEST_CREATE_NEW_POST =8;
	private static final int APP_REQUEST_GROUP_INFO =9;
	private static final int APP_REQUEST_USER_INFO =10;
	private static final int APP_REQUEST_MENU_FOR_MESSAGE_WITH_DELETE_ONLY =11;
	private static final int APP_REQUEST_POPUP_MOLECULE =12;
	private static final int APP_REQUEST_POPUP_SHARE_US =13;
	private static final int APP_REQUEST_POPUP_RATE_US =14;
	
	/**
	 * Both locks live for the whole screen. TurnScreenLocksOnOff switches them in onResume and
	 * onPause, and onDestroy re-enables the keyguard and releases the wake lock before clearing
	 * both fields.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Group record being shown. It starts from the 'rec' extra or from saved state, and server
	 * replies replace it. A record without GroupManager counts as incomplete, so UpdateScreen runs
	 * a full load for it.
	 */
	private JSONObject mRec;
	/**
	 * When true, UpdatePostsList does not scroll to the newest row. It is set from the
	 * 'bStartOnTop' extra and by HandleStartedNewChat, and AddMessageToQueueWithPostCode clears it
	 * so a just-sent message comes into view.
	 */
	private boolean _mStartOnTop;
	/**
	 * When true, onResume replaces the message list with a single spinner placeholder. onCreate
	 * and HandleStartedNewChat set it; onActivityResult clears it, so returning from a popup keeps
	 * the list already shown.
	 */
	private boolean mResetMsgsArray;
	/**
	 * Row picked by the last long press: 0 means the opening post and n means mArrMessages[n-1].
	 * The menu, report and delete handlers read it after their popups return.
	 */
	private int _mPopupMenuForIndex;
	/**
	 * Names the action to resume once a nickname is saved (UpdateUserOk) or once the rating slider
	 * and molecule popup finish (btnAfterShowMoleculeDialog): SendMessage, JoinGroup or
	 * TapToCommentAndJoin.
	 */
	private String _mEnteringNicknameFor;
	private String _mShowingSliderFor;
	private RelativeLayout _viewHelpCanSetGroupName;
	private RelativeLayout _viewHelpCanManageMembers;
	/**
	 * Category, sub-category, page and rating of the last rating request. They are kept until
	 * UpdateUserHappinessRatingOk builds the change string from them.
	 */
	private int _mTmpCatCode;
	private int _mTmpSubCatCode;
	private int _mTmpPageCode;
	private int _mTmpRating;
	/**
	 * _mIsAdmin is true when the current user's Code equals the GroupManager's Code. _mAdminCode
	 * keeps that manager Code so the adapter can give the manager's messages their own icon.
	 */
	private boolean _mIsAdmin;
	private int _mAdminCode;
	
	private FontableTextView _lblAttributes;
	private FontableTextView _lblCategory;
	private FontableTextView _lblBottom1;
	private FontableTextView _lblBottom2;
	private FontableEditText _txtPost;
	private Button _btnSend;
	private ListView _lstPosts;
	/**
	 * Derived from mRec by CalcGroupFlags: whether the user is manager, member or follower;
	 * whether that entry has Status 1; and whether PostType is Chat.
	 */
	private boolean _mImInTheGroup = false;
	private boolean _mImInContributorStatus = false;
	private boolean _mOneOnOneChat = false;
	/**
	 * Join-by-posting states. UpdateBottomBar moves to WAITING_FOR_TAP when the user may join and
	 * there is room. A tap on the field moves to WAITING_FOR_SEND, after any nickname or rating
	 * step. A send then joins first, and RegisterPostMemberOk returns to IDLE and posts the stored
	 * text.
	 */
	private static final int PENDING_JOIN_IDLE = 0;
	private static final int PENDING_JOIN_WAITING_FOR_TAP = 1;
	private static final int PENDING_JOIN_WAITING_FOR_SEND = 2;
	private int _mPendingJoinState = PENDING_JOIN_IDLE;
	/**
	 * Text typed while waiting to join. ServerSendMessage keeps it here until the join reply comes
	 * back.
	 */
	private String _mPendingJoinText = "";
	/**
	 * _mJustEnteredScreen lets MaybeShowHelpPopups act once per entry. _mFirstSecondFromLaunch
	 * makes UpdateCategoryLabel show the tap hint during the first 1500 ms.
	 */
	private boolean _mJustEnteredScreen = false;
	private boolean _mFirstSecondFromLaunch;
	/**
	 * True while the first full load is pending. The adapter then shows only mArrMessages (the
	 * spinner row), the bottom bar is hidden, Send stays disabled and the group info button
	 * ignores taps.
	 */
	private boolean _mInInitialQuery;
	/**
	 * Base for setResult: 0 on entry and 2 after a successful join or follow. Leaving after a new
	 * post, or after leaving the group, adds 1, so joining and then leaving returns 3.
	 * onSaveInstanceState keeps it across recreation.
	 */
	private int _mNeedToReloadExplore = 0;
	/**
	 * Post Code of the last like or unlike, kept so the error handler can undo the optimistic
	 * change.
	 */
	private int _mLikingCode = 0;
	

	/**
	 * Maps a user Code, as a string, to that user's avatar number 1..10, also as a string. It is
	 * rebuilt from GroupMembers on each details reply and passed to GroupInfoScreen.
	 */
	public JSONObject mAvatarsDict = new JSONObject();
	
	/**
	 * mArrMessages backs the rows after the opening post. mArrQueuedMessages holds messages sent
	 * from here whose server copy has not come back yet. A new queued record is added to both
	 * lists as the same object.
	 */
	public ArrayList<JSONObject> mArrMessages = new ArrayList<JSONObject>();
	public ArrayList<JSONObject> mArrQueuedMessages = new ArrayList<JSONObject>();
	
	/**
	 * Extra last row built in onCreate when Main.CalcAdminTeaserType returns non-zero. It is
	 * dropped before another screen opens through MyStartActivityForResult and when a send
	 * completes or fails.
	 */
	private JSONObject mAdminTeaser = null;
	
	private boolean mDoNotShutdownPushwoosh = false;
	
    /**
     * Child screens opened directly from this class go through here, so the admin teaser row
     * disappears once the user moves on to another screen.
     */
    private void MyStartActivityForResult(Intent myIntent, int reason)
    {
    	mAdminTeaser = null;
    	
    	mDoNotShutdownPushwoosh = true;
		startActivityForResult(myIntent, reason);
    }
	
    
    //////////////////// First Second ////////////////////
	private Handler mFirstSecondHandler = new Handler();
	/**
	 * Non-zero while the 1500 ms task is pending. The task, StopFirstSecond and StartFirstSecond
	 * all use it as the pending flag; the other timers below follow the same pattern.
	 */
	private long mFirstSecondStartTime = 0;
	private Runnable mFirstSecondTask = new Runnable() 
	{
	    public void run() 
	    {
	    	// Clearing the start time ends the hint period, and the label switches from the tap
	    	// hint to the group's topic.
	    	if(mFirstSecondStartTime != 0)
	    	{
	    		mFirstSecondHandler.removeCallbacks(mFirstSecondTask);
	        	mFirstSecondStartTime = 0;
	        	
	        	_mFirstSecondFromLaunch = false;
	        	UpdateCategoryLabel();
	    	}
		}
	};

	private void StopFirstSecond() 
	{
		if(mFirstSecondStartTime != 0)
		{
			mFirstSecondHandler.removeCallbacks(mFirstSecondTask);
			mFirstSecondStartTime = 0;
		}
	}

	private void StartFirstSecond() 
	{
		// Stopping first makes the check below pass, so a second call restarts the 1500 ms window
		// instead of stacking runs.
		StopFirstSecond();
		
		if(mFirstSecondStartTime == 0)
		{
			mFirstSecondStartTime = System.currentTimeMillis();
		    mFirstSecondHandler.removeCallbacks(mFirstSecondTask);
		    mFirstSecondHandler.postDelayed(mFirstSecondTask, 1500);
		    
		    _mFirstSecondFromLaunch = true;
		    UpdateCategoryLabel();
		}
	}
	
	/**
	 * Picks the subtitle, and changes nothing when mRec has no GroupMembers array. With a rate
	 * item name, type 'Page' uses the plain form, a non-contributor in a group chat gets the
	 * 'their' form and anyone else the 'your' form. With no item name it shows the life text for
	 * one-on-one chats and the general discussion text for groups.
	 */
	private void UpdateCategoryLabel()
	{
		if(_mFirstSecondFromLaunch)
		{
			_lblCategory.setText(getString(R.string.tap_for_group_info));
		}
		else
		{
			JSONArray GroupMembers = Utils.GetArrayFromDict(mRec, "GroupMembers"); 
			if(GroupMembers != null)
			{
				String TargetHapinessRateItemName = Utils.GetStringFromDict(mRec, "TargetHapinessRateItemName");
				if(TargetHapinessRateItemName != null && TargetHapinessRateItemName.length() > 0)
				{
					String TargetHapinessRateType = Utils.GetStringFromDict(mRec, "TargetHapinessRateType");
					if(TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))
					{
						_lblCategory.setText(String.format(getString(R.string.talking_about_fmt), TargetHapinessRateItemName));
					}
					else if(_mOneOnOneChat == false && _mImInContributorStatus == false)
					{
						_lblCategory.setText(String.format(getString(R.string.talking_about_their_fmt), TargetHapinessRateItemName));
					}
					else
					{
						_lblCategory.setText(String.format(getString(R.string.talking_about_your_fmt), TargetHapinessRateItemName));
					}
				}
				else
				{
					if(_mOneOnOneChat)
					{
						_lblCategory.setText(getString(R.string.talking_about_your_life));
					}
					else
					{
						_lblCategory.setText(getString(R.string.talking_about_general_discussion));
					}
				}
			}
		}
	}
	
	/**
	 * Builds the title from TargetAttributes. For example, 'K1 = v1 || K2 = v2' becomes the short
	 * names of v1 and v2 joined by ', '. A non-empty Name replaces that text and member counts are
	 * then appended. A one-on-one chat shows the private-chat text instead of all of it.
	 */
	private void UpdateUserAttributes()
	{
		String trg = "";
		
		String szFull = Utils.GetStringFromDict(mRec, "TargetAttributes");
		ArrayList<String> parts = Utils.MySplit(szFull, " || ");
		for(int i=0, tot = parts.size(); i<tot; i++)
		{
			String part = parts.get(i);
			ArrayList<String> segs = Utils.MySplit(part, " = ");
			// A part that does not split into exactly one key and one value is skipped.
			if(segs.size() == 2)
			{
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);
				
				if(trg.length() > 0)
					trg += ", ";
				trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
			}
		}

		String Name = Utils.GetStringFromDict(mRec, "Name");
		if(Name.length() > 0)
			trg = Name;
		
		// Adding the # of users & limit to the end of the text
		int CurrentMembersNumber = Utils.GetIntFromDictWithDef(mRec, "CurrentMembersNumber", -1);
		// With CurrentMembersNumber 3 and MaxMembersNumber 5 this appends ' (3/5)'. With no
		// maximum it appends ' (3)', and with no current count nothing.
		if(CurrentMembersNumber != -1)
		{
			int MaxMembersNumber = Utils.GetIntFromDictWithDef(mRec, "MaxMembersNumber", -1);
			if(MaxMembersNumber != -1)
			{
				trg += String.format(" (%d/%d)", CurrentMembersNumber, MaxMembersNumber);
			}
			else
			{
				trg += String.format(" (%d)", CurrentMembersNumber);
			}
		}

		if(_mOneOnOneChat)
			trg = getString(R.string.private_chat);
		
		_lblAttributes.setText(trg);
	}
    
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    // Keeps getIntent in step with the newest launch before handing it to
	    // MyApplication.checkMessage.
	    setIntent(intent);

        MyApplication.checkMessage(this, intent);
	}
    
	/**
	 * Saves the record and the result base so onCreate can restore them after recreation. mRec
	 * must be non-null here, since its toString is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		Main.MyLog('e',"dbg: ### Saving mRec into savedInstance ###");
		savedInstanceState.putString("rec", mRec.toString());
		savedInstanceState.putInt("_mNeedToReloadExplore", _mNeedToReloadExplore);
	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_page);
	    
		MyApplication.getInstance().SetNowInScreen(this, "ChatPageScreen");
		
		// A fresh screen starts with a spinner-only list, the help check armed and the join state
		// idle.
		mResetMsgsArray = true;
		_mJustEnteredScreen = true;
		_mNeedToReloadExplore = 0;
		_mPendingJoinState = PENDING_JOIN_IDLE;
		
		mRec = null;
		_mStartOnTop = false;
		
	    // The record comes from the 'rec' extra. A parse failure leaves mRec null and the
	    // start-on-top flag false.
	    Bundle data = getIntent().getExtras();
	    if (data != null)
	    {
	    	String szRec = data.getString("rec");
	    	if(szRec != null && szRec.length() > 0)
	    	{
	    		try {
					mRec = new JSONObject(szRec);

			    	_mStartOnTop = data.getBoolean("bStartOnTop", false);
				} catch (JSONException e) {}
	    	}
	    }
	    
	    // Saved state wins over the intent. After recreation the last record received from the
	    // server is used, not the one the screen was launched with.
	    if(savedInstanceState != null)
	    {
	    	String szRec = savedInstanceState.getString("rec");
	    	if(szRec != null && szRec.length() > 0)
	    	{
	    		try
	    		{
	    			Main.MyLog('e',"dbg: ### Restoring mRec from savedInstance ###");
	       			mRec = new JSONObject(szRec);
	    		}
	    		catch (JSONException e) {}
	    	}

	    	_mNeedToReloadExplore = savedInstanceState.getInt("_mNeedToReloadExplore");
	    }
		
		// Admin status is a Code comparison against GroupManager. With no manager _mIsAdmin stays
		// false and _mAdminCode keeps its earlier value.
		_mIsAdmin = false;
		JSONObject admin = Utils.GetDictFromDict(mRec, "GroupManager");
		if(admin != null)
		{
	        int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
	        int adminCode = Utils.GetIntFromDict(admin, "Code");
	        if(myCode == adminCode)
	        	_mIsAdmin = true;
	        else
	        	_mIsAdmin = false;

	        _mAdminCode = adminCode;
		}

		// Flags must be set before the help and teaser checks below, which read _mOneOnOneChat.
		CalcGroupFlags(mRec);

        // -1 is passed when the record has no Code.
        MyApplication.UpdatePushwooshWithChatId(Utils.GetIntFromDictWithDef(mRec, "Code", -1));
        
	    /////////////// Can Set Group Name help ///////////////
		_viewHelpCanSetGroupName = (RelativeLayout)findViewById(R.id.viewHelpCanSetGroupName);

		// Tapping either help overlay fades it out over 1000 ms.
		_viewHelpCanSetGroupName.setOnClickListener
		(
			new View.OnClickListener()
			{ 
				public void onClick(View view)
		    	{
			        Main.PlayButtonClick(ChatScreen.this);
			        
					CloseHelp(true);
		    	}
		    }
		);
		
		// Both overlays start hidden with alpha 0; OpenHelp raises the alpha when it shows one.
		_viewHelpCanSetGroupName.setAlpha(0);
		_viewHelpCanSetGroupName.setVisibility(View.GONE);
		
	    /////////////// Can Manage Group Members help ///////////////
		_viewHelpCanManageMembers = (RelativeLayout)findViewById(R.id.viewHelpCanManageMembers);

		_viewHelpCanManageMembers.setOnClickListener
		(
			new View.OnClickListener()
			{ 
				public void onClick(View view)
		    	{
			        Main.PlayButtonClick(ChatScreen.this);
			        
					CloseHelp(true);
		    	}
		    }
		);

		_viewHelpCanManageMembers.setAlpha(0);
		_viewHelpCanManageMembers.setVisibility(View.GONE);
	    
        mAdminTeaser = null;
        // The teaser is built only when no help overlay opened and the chat is a group. It copies
        // the post text and the rate item fields so GotoCreateNewPostFromAdminTeaser can prefill a
        // new post from it.
        if(MaybeShowHelpPopups() == false && _mOneOnOneChat == false)
		{
        	int adminTeaserType = Main.CalcAdminTeaserType(this, mRec, false);
        	if(adminTeaserType != 0)
        	{
        		// Create admin teaser
        		mAdminTeaser = new JSONObject();
        		try
				{
        			mAdminTeaser.put("MessageType", adminTeaserType);
        			
					String PostText = Utils.GetStringFromDict(mRec, "PostText");
					mAdminTeaser.put("DefaultPostText", PostText);
					
					String TargetHapinessRateItemName = Utils.GetStringFromDict(mRec, "TargetHapinessRateItemName");
					mAdminTeaser.put("TargetHapinessRateItemName", TargetHapinessRateItemName);
					
					int TargetHapinessRateItemCode = Utils.GetIntFromDict(mRec, "TargetHapinessRateItemCode");
					mAdminTeaser.put("TargetHapinessRateItemCode", TargetHapinessRateItemCode);
					
					String TargetHapinessRateType = Utils.GetStringFromDict(mRec, "TargetHapinessRateType");
					mAdminTeaser.put("TargetHapinessRateType", TargetHapinessRateType);
					
				} catch (JSONException e)
				{
					// A failed put drops the teaser completely, so the adapter never sees a
					// partial record.
					mAdminTeaser = null;
				}
        	}
		}
	    
		/////////////// regular stuff .. ///////////////
		_lblAttributes = (FontableTextView)findViewById(R.id.lblAttributes);
		_lblCategory = (FontableTextView)findViewById(R.id.lblCategory);

		_lblBottom1 = (FontableTextView)findViewById(R.id.lblBottom1);
		_lblBottom2 = (FontableTextView)findViewById(R.id.lblBottom2);

		_txtPost = (FontableEditText)findViewById(R.id.txtEnteredText);
		_txtPost.setText("");
		// Input filter: inserted text that Utils.StringHasHebrew flags is replaced by an empty
		// string, so it never reaches the field. An empty source passes unchanged.
		_txtPost.setFilters(
		new InputFilter[]{
	         new InputFilter()
	         {
	            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
	            {
	               if(src.equals(""))
	                  return src;

	               return Utils.StringHasHebrew(ChatScreen.this, src.toString()) ? "" : src;
	            }
	         }
	     });
    
		// Every edit re-evaluates whether Send is enabled.
		_txtPost.addTextChangedListener
		(
			new TextWatcher()
			{
	         public void afterTextChanged(Editable s)
	         {
	         	UpdateSendButton();
	         }
	         public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	         public void onTextChanged(CharSequence s, int start, int before, int count){}
			}
		);

		_txtPost.setOnTouchListener
		(
			new View.OnTouchListener() 
			{
				public boolean onTouch(View view, MotionEvent evt)
				{
			        // Only a touch-down while waiting for the tap is handled. If
			        // HandleTapOnTapToCommentAndJoin opened a nickname or rating dialog it returns
			        // false, and the touch is consumed. Otherwise the state is now
			        // WAITING_FOR_SEND and the touch goes on to focus the field.
			        if(_mPendingJoinState == PENDING_JOIN_WAITING_FOR_TAP && evt.getAction() == MotionEvent.ACTION_DOWN)
			        {
			        	// consume the touch while a nickname or rating dialog is shown
			        	if(HandleTapOnTapToCommentAndJoin() == false)
			        	{
			        		return true;
			        	}
			        }
			    	return false;
	            }
	        }
		);
		
		///////////// list of posts ////////
		_lstPosts = (ListView)findViewById(R.id.lstPosts);
	    
    	///////////// Back Button ///////////
	    ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
	    // Leaves with _mNeedToReloadExplore as the result code, unchanged.
	    ib.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    	        Main.PlayButtonClick(ChatScreen.this);
    	        
    	        ChatScreen.this.setResult(_mNeedToReloadExplore + 0);
	    	    finish();
    		}
        });
	    
    	///////////// Send Button //////////////
	    _btnSend = (Button)findViewById(R.id.btnSend);
	    _btnSend.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    	        Main.PlayButtonClick(ChatScreen.this);
    	        
    	        btnSendPressed(true);
    		}
        });
	    
	    
    	////////////////// Top (show group info) button ///////////////
		Button btn = (Button)findViewById(R.id.btnShowGroupInfo);
	    btn.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    			// Ignored during the first full load, while mRec may not yet hold the group's
    			// details.
    			if(_mInInitialQuery == false)
    			{
    		        Main.PlayButtonClick(ChatScreen.this);
    		        
    		        btnShowGroupInfoPressed();
    			}
    		}
        });
	    
	    ///////////// Bottom Button ///////////
		Button btnBottom = (Button)findViewById(R.id.btnBottomBar);
		btnBottom.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
		        Main.PlayButtonClick(ChatScreen.this);
		        
    			btnBottomPressed();
    		}
        });
	    
		
		// to make the screen awake
		PowerManager pm = ((PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE));
	    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on while the
	    // chat is in the foreground. Released in onPause, taken again in onResume.
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    mWakeLock.acquire();

		// disable the keyguard so the screen shows immediately
		KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    // The keyguard stays disabled until onPause re-enables it; onResume disables it again.
	    mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
	    mKeyguardLock.disableKeyguard();
	    
		// Starts the 1500 ms window in which the subtitle reads as a tap hint.
		StartFirstSecond();
	}

	@Override
	protected void onPause() 
	{
		// Both timers stop and all in-flight requests are dropped, so no reply or poll reaches a
		// paused screen.
		StopFirstSecond();
	    StopQueryChat();
	    
	    CancelAllHttpTasks();
	    TurnRotatingIndicatorOnOff(false);
	    TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	    
	    // Help overlays close here without animation.
	    CloseHelp(false);

	    mDoNotShutdownPushwoosh = false;
	    if(mDoNotShutdownPushwoosh)
	    {
	    	mDoNotShutdownPushwoosh = false;
 	        MyApplication.UpdatePushwooshWithState("ChatScreen", false);
 	    }
	    else
	    {
 	        MyApplication.ShutdownPushwoosh(this, "ChatScreen");
	    }

	    // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
	    // throws IllegalArgumentException.
	    unregisterReceiver(myRefreshChatReceiver);
	    
		super.onPause();
	}

	/**
	 * The null checks cover a screen destroyed before the locks were made. isHeld keeps a wake
	 * lock that onPause already let go from being released a second time.
	 */
	@Override
	protected void onDestroy() 
	{
		if(mKeyguardLock != null)
		{
		    mKeyguardLock.reenableKeyguard();
		    mKeyguardLock = null;
		}

		if(mWakeLock != null)
		{
		    if(mWakeLock.isHeld())
		    	mWakeLock.release();
		    mWakeLock = null;
		}
		
		super.onDestroy();
	}

    
	/**
	 * The FlurryAgent session runs from onStart to onStop.
	 */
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
	
	/**
	 * Takes the screen locks again and registers for 'com.talvara.android.refreshChat' broadcasts,
	 * each of which schedules a poll. It then resets the list to a spinner placeholder, or keeps
	 * the current list when returning from a child screen.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	 
        MyApplication.InitPushwoosh(this, "ChatScreen", true);
	    
        registerReceiver(myRefreshChatReceiver, new IntentFilter("com.talvara.android.refreshChat"));
	    
	    if(mResetMsgsArray)
	    {
	    	_mJustEnteredScreen = true;
	    	_mInInitialQuery = true;
	    	
    		// The placeholder is a record whose MessageText is 'Show ActInd'. The adapter draws it
    		// as a spinner row, and during the initial query getCount counts only this list.
    		mArrMessages = new ArrayList<JSONObject>();
    		JSONObject rec = new JSONObject();
    		try 
    		{
				rec.put("MessageText", "Show ActInd");
				mArrMessages.add(rec);
			} 
    		catch (JSONException e) {}
    		
			UpdatePostsList();
	    }
	    else
	    {
	    	_mJustEnteredScreen = false;
	    	_mInInitialQuery = false;
	    }

	    UpdateScreen();
	}
	
    /**
     * Chooses between a full load and a refresh. A record without GroupManager gets a cleared
     * title and the spinner, and FindPostByCode is sent; if no task starts, for example when
     * offline, the spinner goes off again. Otherwise the title is rebuilt and a poll is scheduled
     * in 200 ms.
     */
    private void UpdateScreen()
    {
    	JSONObject GroupManager = Utils.GetDictFromDict(mRec, "GroupManager");
		if(GroupManager == null)
    	{
    		// we need a full load of the chat
    		_lblAttributes.setText("");
			_mInInitialQuery = true;

	    	TurnRotatingIndicatorOnOff(true);
	    	
	    	ImageView actInd = (ImageView) findViewById(R.id.actInd);
			actInd.clearAnimation();
			actInd.setImageResource(0);
			QueryChatDetails();
			if(mHttpTasks.isEmpty())
				TurnRotatingIndicatorOnOff(false);
	    }
		else // just load the details and update the screen
    	{
    		UpdateUserAttributes();
    		StartQueryChat(200);
    	}
		
		UpdateBottomBar();
		UpdatePostsList();
    }
    
	/**
	 * Touches the button only when the user may post: a contributing member, or someone mid
	 * join-by-post. Otherwise its enabled state is left as it is. During the initial query it is
	 * disabled; after that it is enabled only when the Utils.TrimText result is non-empty.
	 */
	private void UpdateSendButton()
	{
       	if((_mImInTheGroup && _mImInContributorStatus) || _mPendingJoinState == PENDING_JOIN_WAITING_FOR_SEND)
       	{
	       	if(_mInInitialQuery)
	       	{
	       		_btnSend.setEnabled(false);
	       	}
	       	else
	       	{
	       		String szTrimmed = Utils.TrimText(_txtPost.getText().toString());
				_btnSend.setEnabled(szTrimmed.length() > 0);
	       	}
       	}
	}
	
    /**
     * Posted to the list so it runs after the adapter change is laid out, and selects the last
     * row.
     */
    private void ScrollToBottom()
    {
	    _lstPosts.post(new Runnable() 
	    {
	    	@Override
	        public void run() 
	        {
	    		_lstPosts.setSelection(_lstPosts.getAdapter().getCount() - 1);
	        }
	    });
    }
	
    /**
     * Creates the adapter on first use and otherwise notifies it; runOnUiThread makes this safe to
     * call from any thread. Unless the screen was asked to start at the top, a scroll to the
     * bottom follows 300 ms later.
     */
    private void UpdatePostsList()
    {
	    if(_lstPosts != null)
	    {
		    runOnUiThread(new Runnable() {
		        @Override
		        public void run()
		        {
		    	    PostsListAdapter adapter = (PostsListAdapter) _lstPosts.getAdapter();
		    	    if(adapter == null)
		    	    {
		    	        _lstPosts.setAdapter(new PostsListAdapter(ChatScreen.this));
		    	    }
		    	    else
		    	    {
		    	    	adapter.UpdateData();
		        	    adapter.notifyDataSetChanged();
		    	    }
		        }
		    });
	    }
	    
	    if(_mStartOnTop == false)
    	{
    		TriggerGotoBottom();
    	}
    }
    
    /**
     * Resets the three flags and recomputes them from a group record. The manager counts as in the
     * group, and as a contributor when Status is 1. Otherwise GroupMembers is searched for the
     * user's Code with the same Status test, then GroupFollowers, where a match is in the group
     * but not a contributor. The first match wins.
     */
    private void CalcGroupFlags(JSONObject groupRec)
    {
    	_mImInTheGroup = false;
    	_mImInContributorStatus = false;
    	_mOneOnOneChat = false;
    	
    	int nMembers = 0;
		int myUserCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");

		/////////// check the Manager ///////
		JSONObject admin = Utils.GetDictFromDict(groupRec, "GroupManager");
		if(admin != null)
		{
			int adminCode = Utils.GetIntFromDict(admin, "Code");
			if(myUserCode == adminCode)
			{
				nMembers = 1;

				_mImInTheGroup = true;

				int Status = Utils.GetIntFromDict(admin, "Status");
				_mImInContributorStatus = Status == 1 ? true:false;
			}
		}
		
		/////////// check group members ///////
		JSONArray GroupMembers = Utils.GetArrayFromDict(groupRec, "GroupMembers");
		if(GroupMembers != null)
		{
			int nTotalMembers;
			int tot = GroupMembers.length();
			if(_mImInTheGroup == false)
			{
				for(int i=0; i<tot && _mImInTheGroup==false; i++)
			    {
					try
					{
				        JSONObject rec = GroupMembers.getJSONObject(i);
				        JSONObject User = Utils.GetDictFromDict(rec, "User");
				        int gmCode = Utils.GetIntFromDict(User, "Code");
				        // Status is read from the User object inside the member entry, not from
				        // the entry itself.
				        if(myUserCode == gmCode)
				        {
							_mImInTheGroup = true;

							int Status = Utils.GetIntFromDict(User, "Status");
							_mImInContributorStatus = Status == 1 ? true:false;
				        }
					} catch (JSONException e){}
			    }
			}

			nTotalMembers = nMembers + tot;
		}
		
		/////////// check group followers ///////
		JSONArray GroupFollowers = Utils.GetArrayFromDict(groupRec, "GroupFollowers");
		if(GroupFollowers != null)
		{
			int tot = GroupFollowers.length();
			if(_mImInTheGroup == false)
			{
				for(int i=0; i<tot && _mImInTheGroup==false; i++)
			    {
					try
					{
				        JSONObject rec = GroupFollowers.getJSONObject(i);
				        JSONObject User = Utils.GetDictFromDict(rec, "User");
				        int gmCode = Utils.GetIntFromDict(User, "Code");
				        if(myUserCode == gmCode)
				        {
							_mImInTheGroup = true;
							_mImInContributorStatus = false;
				        }
					} catch (JSONException e){}
			    }
			}
		}
		
		///////////// one-on-one chat? //////////
		String PostType = Utils.GetStringFromDict(groupRec, "PostType");
		// One-on-one depends only on PostType being 'Chat', in any case; an empty PostType leaves
		// it false.
		if(PostType != null && PostType.length() > 0)
		{
			_mOneOnOneChat = PostType.equalsIgnoreCase("Chat");
		}
    }
    
    /**
     * Rebuilds the bar from scratch: it restores the normal posting look, recomputes the flags
     * from mRec and hides the bar during the initial query. A user who can post, or is mid
     * join-by-post, gets the text field. Otherwise the can't-post panel explains why. A user who
     * matches the group while there is room instead gets an orange tap-to-comment-and-join field,
     * and the state moves to WAITING_FOR_TAP.
     */
    @SuppressLint("NewApi") private void UpdateBottomBar()
    {
    	// ARGB colors: an opaque light gray panel, a gray hint, and a white hint for the join
    	// field.
    	int relPostTextColor	= 0xFFF7F7F7;
		int txtPostHintColor	= 0xFF585858;
		int txtPostJoinHintColor	= 0xFFFFFFFF;

		
        ////////////// enable everything ///////////
		{
			findViewById(R.id.relPostText).setBackgroundColor(relPostTextColor);

			findViewById(R.id.btnSend).setVisibility(View.VISIBLE);
			
			UpdateSendButton();
			
			_txtPost.setBackgroundResource(R.drawable.rounded_rect_with_yellow_border_and_white_bkgnd);
			
			_txtPost.setHint("");
			_txtPost.setHintTextColor(txtPostHintColor);
			
			_txtPost.setGravity(Gravity.LEFT);
			// Padding of 8dp left and right and 2dp top and bottom, converted to pixels.
			_txtPost.setPadding(Splash.CalcDPIToReal(this, 8), Splash.CalcDPIToReal(this, 2), Splash.CalcDPIToReal(this, 8), Splash.CalcDPIToReal(this, 2));
		}
		
		CalcGroupFlags(mRec);
		
		if(_mInInitialQuery)
    	{
    		findViewById(R.id.relBottom).setVisibility(View.GONE);
    		return;
    	}
    	else
    		findViewById(R.id.relBottom).setVisibility(View.VISIBLE);
        
        
		if(_mPendingJoinState == PENDING_JOIN_WAITING_FOR_SEND || (_mImInTheGroup && _mImInContributorStatus)) // already in Group?
		{
			findViewById(R.id.relCantPost).setVisibility(View.GONE);
			findViewById(R.id.relPostText).setVisibility(View.VISIBLE);
			UpdateSendButton();
		}
		else
		{
			////////////// show the 2 sections and their appropriate stuff
			findViewById(R.id.relCantPost).setVisibility(View.VISIBLE);
			findViewById(R.id.relPostText).setVisibility(View.GONE);

			// This branch, for a member who is not a contributor, and the branch for users outside
			// the group set the same texts and states. btnBottomPressed is where they act
			// differently.
			if(_mImInTheGroup && _mImInContributorStatus == false)
			{
				int ValidForCurrentUser = CalcValidForCurrentUser();
				int AvailableMembersNumber = Utils.GetIntFromDict(mRec, "AvailableMembersNumber");

				// CalcValidForCurrentUser returns only 0 or 1, so these two cases cover every
				// result.
				switch(ValidForCurrentUser) // 0=no match, 1=possible
				{
					case 0:
						_lblBottom1.setText(getString(R.string.your_profile_dont_match));
						_lblBottom2.setText(getString(R.string.can_follow_or_create));
						break;
						
					case 1:
					{
						if(AvailableMembersNumber > 0)
						{
				    		findViewById(R.id.relCantPost).setVisibility(View.GONE);
				    		findViewById(R.id.relPostText).setVisibility(View.VISIBLE);
				    		findViewById(R.id.btnSend).setVisibility(View.GONE);
				    		
							_txtPost.setBackgroundResource(R.drawable.orange_btn_xml);
							
							_txtPost.setHint(R.string.tap_here_to_comment_and_join);
							_txtPost.setHintTextColor(txtPostJoinHintColor);
							
							_txtPost.setGravity(Gravity.CENTER);

							_mPendingJoinState = PENDING_JOIN_WAITING_FOR_TAP;
						}
						else
						{
							int MaxMembersNumber = Utils.GetIntFromDictWithDef(mRec, "MaxMembersNumber", -1);
							String txt;
							
							// no_more_room_fmt receives the maximum twice.
							if(MaxMembersNumber != -1)
								txt = String.format(getString(R.string.no_more_room_fmt), MaxMembersNumber, MaxMembersNumber);
							else
								txt = String.format(getString(R.string.no_more_room));
							
							_lblBottom1.setText(txt);
							_lblBottom2.setText(getString(R.string.can_follow_or_create));
						}
						break;
					}
				}
			}
			else // we are not in the group - can we join?
			{
				int ValidForCurrentUser = CalcValidForCurrentUser();
				int AvailableMembersNumber = Utils.GetIntFromDict(mRec, "AvailableMembersNumber");
				
				switch(ValidForCurrentUser) // 0=no match, 1=possible
				{
					case 0:
						_lblBottom1.setText(getString(R.string.your_profile_dont_match));
						_lblBottom2.setText(getString(R.string.can_follow_or_create));
						break;
						
					case 1:
					{
						if(AvailableMembersNumber > 0)
						{
				    		findViewById(R.id.relCantPost).setVisibility(View.GONE);
				    		findViewById(R.id.relPostText).setVisibility(View.VISIBLE);
				    		findViewById(R.id.btnSend).setVisibility(View.GONE);
				    		
							_txtPost.setBackgroundResource(R.drawable.orange_btn_xml);
							
							_txtPost.setHint(R.string.tap_here_to_comment_and_join);
							_txtPost.setHintTextColor(txtPostJoinHintColor);
							
							_txtPost.setGravity(Gravity.CENTER);

							_mPendingJoinState = PENDING_JOIN_WAITING_FOR_TAP;
						}
						else
						{
							int MaxMembersNumber = Utils.GetIntFromDictWithDef(mRec, "MaxMembersNumber", -1);
							String txt;
							
							if(MaxMembersNumber != -1)
								txt = String.format(getString(R.string.no_more_room_fmt), MaxMembersNumber, MaxMembersNumber);
							else
								txt = String.format(getString(R.string.no_more_room));
							
							_lblBottom1.setText(txt);
							_lblBottom2.setText(getString(R.string.can_follow_or_create));
						}
						break;
					}
				}
			}
		}
    }

	/**
	 * Returns 1 when the server already marked the user valid. Otherwise every 'Key = Value' part
	 * of TargetAttributes must be met. The user attribute with that key at position j is checked
	 * through the profileValj pref and Utils.GetAttrFilterName. An unmet part, an empty target
	 * list or missing UserAttributes gives 0.
	 */
	private int CalcValidForCurrentUser()
	{
		// 0=no match, 1=possible
		
		int ValidForCurrentUser = Utils.GetIntFromDict(mRec, "ValidForCurrentUser");
		if(ValidForCurrentUser == 1)
			return 1;
		
		String TargetAttributes = Utils.GetStringFromDict(mRec, "TargetAttributes");
		if(TargetAttributes != null && TargetAttributes.length() > 0)
		{
			JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
			if(UserAttributes == null)
				return 0;
			
			JSONObject attr;
			ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
			for(int partIndex=0, tot = parts.size(); partIndex<tot; partIndex++)
			{
				String part = parts.get(partIndex);
				ArrayList<String> segs = Utils.MySplit(part, " = ");
				if(segs.size() == 2)
				{
					String TargetKey = segs.get(0);
					String TargetVal = segs.get(1);
					boolean bFoundMatchForKey = false;
					
					Main.MyLog('i',String.format("dbg: ### Target=%s / %s ###", TargetKey, TargetVal));

					for(int j=0, joj=UserAttributes.length(); j<joj && bFoundMatchForKey==false; j++)
					{
						try
						{
							attr = UserAttributes.getJSONObject(j);

							String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
							if(attrKey.equalsIgnoreCase(TargetKey))
							{
								// Pref keys follow the attribute's position in UserAttributes:
								// profileVal0, profileVal1 and so on. -1 means no value is saved,
								// so that attribute cannot match.
								String prefKey = String.format("profileVal%d", j);
								int prefVal = Prefs.getIntPref(this, prefKey, -1);
								if(prefVal != -1)
								{
									String name = Utils.GetAttrFilterName(j, prefVal);
									if(name.equalsIgnoreCase(TargetVal))
									{
										Main.MyLog('i',String.format("dbg: ### MATCH! attr=%s / %s ###", attrKey, name));
										bFoundMatchForKey = true;
									}
									else
									{
										Main.MyLog('i',String.format("dbg: ### NO MATCH!! attr=%s / %s ###", attrKey, name));
									}
								}
							}
						}
						catch (JSONException e) {}
					}

					if(bFoundMatchForKey == false)
					{
						Main.MyLog('e',String.format("dbg: ### attr=%s  NO MATCH ###", TargetKey));
						return 0;
					}
				}
			}

			return 1;
		}
		
		return 0;
	}

    /**
     * Hides the soft keyboard bound to the post field's window; most buttons call this before
     * acting.
     */
    public void takeKeyboardDown()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  	if(imm != null)
	  	{
            FontableEditText et = (FontableEditText)findViewById(R.id.txtEnteredText);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	  	}
    }
    

	/**
	 * A return from a child screen or popup lands here before onResume, so clearing
	 * mResetMsgsArray keeps the current list instead of showing the spinner again. Each request
	 * code is routed to its handler together with the raw result code.
	 */
	@Override
	protected void onActivityResult(int reason, int result, Intent data) 
	{
		mResetMsgsArray = false;
		
		switch(reason)
		{
			case APP_REQUEST_MENU_FOR_MESSAGE:
				btnPopupMenuForMessageOptionSelected(result, false);
				break;
				
			case APP_REQUEST_MENU_FOR_MESSAGE_WITH_DELETE_ONLY:
				btnPopupMenuForMessageOptionSelected(result, true);
				break;
				
			case APP_REQUEST_REPORT_COMMENT:
				btnOkOnReportUserPressed(result, data);
				break;
				
			case APP_REQUEST_DELETE_USER:
				DeleteUser(result);
				break;
				
			case APP_REQUEST_SLIDER:
				HandleGetSliderResult(result, data);
				break;
				
			case APP_REQUEST_NICKNAME:
				HandleGetNickNameResult(result, data);
				break;
				
			case APP_REQUEST_CREATE_OR_FOLLOW:
				btnCreateOrFollowOptionSelected(result, data);
				break;
			
			case APP_REQUEST_CREATE_OR_JOIN:
				btnCreateOrJoinOptionSelected(result, data);
				break;
				
			case APP_REQUEST_GROUP_INFO:
				// Result 6767 from group or user info comes with a newChatRec extra, and this
				// screen switches to that chat.
				if(result == 6767)
				{
					HandleStartedNewChat(data);
				}
				else
				{
					HandleBackFromGroupInfoScreen(result, data);
				}
				break;
				
			case APP_REQUEST_USER_INFO:
				if(result == 6767)
				{
					HandleStartedNewChat(data);
				}
				break;

			case APP_REQUEST_POPUP_MOLECULE:
				btnAfterShowMoleculeDialog();
				break;

			case APP_REQUEST_CREATE_NEW_POST:
				HandleBackFromNewPostScreen(result, data);
				break;
				
			case APP_REQUEST_POPUP_SHARE_US:
				// Any result other than cancel goes on to share the app.
				if(result != Activity.RESULT_CANCELED)
				{
					Utils.HandleShareReally(this, "Check out this great app - Talvara\u2122", "Check out this great app:", null, null);
				}
				break;

			case APP_REQUEST_POPUP_RATE_US:
				// OK opens the store page, FIRST_USER sends an email, and any other result does
				// nothing.
				switch(result)
				{
					case Activity.RESULT_OK:
						Utils.OpenRateUsInPlayStore(this);
						break;
						
					case Activity.RESULT_FIRST_USER:
						Utils.SendEmailFromRateUs(this);
						break;
						
					default:
					case Activity.RESULT_CANCELED:
						break;
				}
				break;
		}
	}

	/**
	 * Switches the shown chat in place. The record comes from 'newChatRec' and opens at the top.
	 * Admin status and flags are recomputed, and mResetMsgsArray is set so the next onResume shows
	 * the spinner and UpdateScreen loads the chat. Without a usable extra mRec stays null.
	 */
	private void HandleStartedNewChat(Intent data)
	{
		mResetMsgsArray = true;
		mRec = null;
		_mStartOnTop = false;
		
	    if (data != null)
	    {
	    	String szRec = data.getStringExtra("newChatRec");
	    	if(szRec != null && szRec.length() > 0)
	    	{
	    			try
	    			{
		   			mRec = new JSONObject(szRec);

		   			_mStartOnTop = true;
	    			}
	    			catch (JSONException e) {}
	    	}
	    }

		_mIsAdmin = false;
		JSONObject admin = Utils.GetDictFromDict(mRec, "GroupManager");
		if(admin != null)
		{
	        int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
	        int adminCode = Utils.GetIntFromDict(admin, "Code");
	        if(myCode == adminCode)
	        	_mIsAdmin = true;
	        else
	        	_mIsAdmin = false;

	        _mAdminCode = adminCode;
		}

		CalcGroupFlags(mRec);
	    
	    UpdateCategoryLabel();
	}
    
	//////////////// Refresh /////////////////
	private BroadcastReceiver myRefreshChatReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent myIntent)
		{
			// Going through StartQueryChat merges this refresh with any poll already pending, so a
			// burst of broadcasts sends one request.
			StartQueryChat(100);
    	}
	};
	
	//////////////// Query Tick ////////////////
	private Handler mQueryChatHandler = new Handler();
	/**
	 * Non-zero while a poll is pending. Every details reply, good or bad, schedules the next poll
	 * 2000 ms later, so polling runs one request at a time until onPause stops it.
	 */
	private long mQueryChatStartTime = 0;
	private Runnable mQueryChatTask = new Runnable() 
	{
	    public void run() 
	    { 
	    	if(mQueryChatStartTime != 0)
	    	{
	    		mQueryChatHandler.removeCallbacks(mQueryChatTask);
	        	mQueryChatStartTime = 0;
	        	
		    	QueryChatDetails();
	    	}
		}
	};

	private void StopQueryChat() 
	{
		if(mQueryChatStartTime != 0)
		{
    		mQueryChatHandler.removeCallbacks(mQueryChatTask);
			mQueryChatStartTime = 0;
		}
	}

	/**
	 * Restarts the timer: a pending poll is dropped and a new one falls due after delay ms, so
	 * quick repeated calls end in a single request.
	 */
	private void StartQueryChat(long delay) 
	{
		StopQueryChat();
		
		if(mQueryChatStartTime == 0)
		{
			mQueryChatStartTime = System.currentTimeMillis();
		    mQueryChatHandler.removeCallbacks(mQueryChatTask);
    		mQueryChatHandler.postDelayed(mQueryChatTask, delay);
		}
	}
	
    //////////// Back ////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back does the same as the on-screen back button and returns _mNeedToReloadExplore. The
	    // menu key is consumed and does nothing.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    { 
	        Main.PlayButtonClick(ChatScreen.this);
	        
	        ChatScreen.this.setResult(_mNeedToReloadExplore + 0);
		    finish();
	    }
	    
	    if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Tracks whether the spinner is on, so a repeated call with the same value does nothing.
	 */
	private boolean bActIndIsOn = false;

	/**
	 * While on, Send, group info, bottom bar and back are disabled and the header spinner rotates.
	 * Turning off re-runs UpdateSendButton rather than enabling Send outright, since the user may
	 * not be allowed to post.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn)
	{
		if(bOn == bActIndIsOn)
			return;
		
		bActIndIsOn = bOn;

		if(bOn)
		{
			_btnSend.setEnabled(false);
		}
		else
		{
			UpdateSendButton();
		}
    	
		((Button)findViewById(R.id.btnShowGroupInfo)).setEnabled(!bOn);
		((Button)findViewById(R.id.btnBottomBar)).setEnabled(!bOn);
		
		((ImageButton)findViewById(R.id.btnBack)).setEnabled(bOn ? false:true);
    	
		ImageView actInd = (ImageView) findViewById(R.id.actInd);
		if(bOn)
		{
			actInd.setImageResource(R.anim.xml_rotate_white);
			Animation animation = AnimationUtils.loadAnimation(ChatScreen.this, R.anim.xml_rotate_white);
			actInd.startAnimation(animation);
		}
		else
		{
			actInd.clearAnimation();
			actInd.setImageResource(0);
		}
	}
	
	// 1. take keyboard down
	// 2. send the message, or ask for an alias first
	private void btnSendPressed(boolean fromButton)
	{
		takeKeyboardDown();
		
		// only report the analytics event for a real button press
		if(fromButton)
		{
			MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedSendPost", false, false, true, false);
		}
		
		// A missing, empty or '.' nickname counts as none. The nickname dialog then runs first,
		// and once the name is saved UpdateUserOk calls btnSendPressed(false) again.
		String NickName = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
		if(NickName == null || NickName.length() == 0 || NickName.equalsIgnoreCase("."))
		{
			_mEnteringNicknameFor = "SendMessage";
			
			ShowEnterNicknameDialog();
		}
		else
		{
			// null tells ServerSendMessage to take the text from the field and queue it.
			ServerSendMessage(null);
		}
	}
	
	private void ShowEnterNicknameDialog()
	{
		Utils.ShowGetText(this, getString(R.string.name_your_alias), getString(R.string.please_enter_alias), getString(R.string.enter_name_here), "", // "" = default text
				30, 97, PopupGetText.GET_TEXT_FOR_NICKNAME, APP_REQUEST_NICKNAME);
	}
	
    /**
     * Only a nickname that passes Utils.validateNickname is sent. An invalid one is dropped and
     * the waiting action is not resumed.
     */
    private void HandleGetNickNameResult(int result, Intent data)
    {
        if(result == Activity.RESULT_CANCELED)
        	return;
        
	    String strEnteredText;
	    if(data != null)
	    {
	    	strEnteredText = data.getStringExtra("value");
	        if(Utils.validateNickname(strEnteredText))
	        {
	        	ServerUpdateUserNickName(strEnteredText);
	        }
	    }
    }
    
	/**
	 * Acts on the can't-post panel. A non-contributing member goes to create a new post when there
	 * is no match or no room, and switches to join-by-post when there is both. Anyone else gets a
	 * two-option menu: create or join when matching with room, otherwise create or follow.
	 */
	private void btnBottomPressed()
	{
		takeKeyboardDown();
		
		ArrayList<String> optArray = new ArrayList<String>();
		
		if(_mImInTheGroup && _mImInContributorStatus == false)
		{
			int ValidForCurrentUser = CalcValidForCurrentUser();
			int AvailableMembersNumber = Utils.GetIntFromDict(mRec, "AvailableMembersNumber");
			
			switch(ValidForCurrentUser)
			{
				case 0:
		    		GotoCreateNewPostFromChatScreen();
					break;
					
				case 1:
				{
					if(AvailableMembersNumber > 0)
					{
						_mPendingJoinState = PENDING_JOIN_WAITING_FOR_SEND;
						UpdateBottomBar();
					}
					else
					{
			    		GotoCreateNewPostFromChatScreen();
					}
					break;
				}
			}
		}
		else
		{
			int ValidForCurrentUser = CalcValidForCurrentUser();
			int AvailableMembersNumber = Utils.GetIntFromDict(mRec, "AvailableMembersNumber");
			
			switch(ValidForCurrentUser)
			{
				case 0:
		    		optArray.add(getString(R.string.create_new_group));
					optArray.add(getString(R.string.follow_this_group));
			    	Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_CREATE_OR_FOLLOW);
					break;
					
				case 1:
				{
					if(AvailableMembersNumber > 0)
					{
						optArray.add(getString(R.string.create_new_group));
						optArray.add(getString(R.string.join_this_group));
				    	Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_CREATE_OR_JOIN);
					}
					else
					{
						optArray.add(getString(R.string.create_new_group));
						optArray.add(getString(R.string.follow_this_group));
				    	Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_CREATE_OR_FOLLOW);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Menu result 1 creates a new post from this group's record; 2 follows the group.
	 */
	private void btnCreateOrFollowOptionSelected(int result, Intent data)
	{
		int PostCode;
		
        switch(result) // 1=create, 2=follow
        {
	        case 1:
			    GotoCreateNewPostFromChatScreen();
	        	break;
	
	        case 2:
				PostCode = Utils.GetIntFromDict(mRec, "Code");
	        	ServerFollowGroup(PostCode);
	        	break;
        }
	}
	
	/**
	 * Result 2 joins through TryToJoinGroup, which may first ask for a nickname or a rating.
	 */
	private void btnCreateOrJoinOptionSelected(int result, Intent data)
	{
		int PostCode;
		
        switch(result) // 1=create, 2=join
        {
	        case 1:
			    GotoCreateNewPostFromChatScreen();
	        	break;
	
	        case 2:
				PostCode = Utils.GetIntFromDict(mRec, "Code");

				TryToJoinGroup();
	        	break;
        }
	}
	
	/**
	 * Returns true when a dialog was opened and the caller must wait. 'NoNickName' from
	 * Main.CanJoinGroup opens the nickname dialog. 'NotRated' resets SliderVal, sets the rating
	 * target for Page items and opens the slider. calledFor is stored so the matching result
	 * handler resumes the right action.
	 */
	private boolean GetNicknameOrRatingIfNeeded(String calledFor)
	{
		boolean bNeedToWait = false;

		String szCanJoinGroup = Main.CanJoinGroup(mRec);
		if(szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NoNickName"))
		{
			_mEnteringNicknameFor = calledFor;
			ShowEnterNicknameDialog();
			
			bNeedToWait = true;
		}
		else
		if(szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NotRated"))
		{
			String TargetHapinessRateItemName = Utils.GetStringFromDict(mRec, "TargetHapinessRateItemName");
			String TargetHapinessRateType = Utils.GetStringFromDict(mRec, "TargetHapinessRateType");
			int TargetHapinessRateItemCode = Utils.GetIntFromDict(mRec, "TargetHapinessRateItemCode");
			
			// Reset to 0 so HandleGetSliderResult can tell a chosen rating, above 0, from none.
			Prefs.setIntPref(this, "SliderVal", 0);
			
			String NickName = "";
			JSONObject GroupManager = Utils.GetDictFromDict(mRec, "GroupManager");
			if(GroupManager != null)
				NickName = Utils.GetStringFromDict(GroupManager, "NickName");
			
			// Only Page items set the MyApplication rating target here; for other types the values
			// already stored there are used.
			if(TargetHapinessRateType.equalsIgnoreCase("Page"))
			{
				MyApplication.mRatingCatCode = 0;
				MyApplication.mRatingSubCatCode = 0;
				MyApplication.mRatingPageCode = TargetHapinessRateItemCode;
			}
			
			_mShowingSliderFor = calledFor;
			
	        Utils.ShowSlider(this, getString(R.string.popup_slider_title),
	        		String.format(getString(R.string.popup_slider_title1_fmt), NickName, TargetHapinessRateItemName),
	        		String.format(getString(R.string.popup_slider_title11_fmt), TargetHapinessRateItemName),
        		    getString(R.string.done), TargetHapinessRateItemName, TargetHapinessRateItemCode, APP_REQUEST_SLIDER);

	        bNeedToWait = true;
		}
		
		return bNeedToWait;
	}
	
	/**
	 * Returns false while a dialog is open, which makes the touch listener consume the touch.
	 * Returns true after switching the bar to the send-to-join layout.
	 */
	private boolean HandleTapOnTapToCommentAndJoin()
	{
		if(GetNicknameOrRatingIfNeeded("TapToCommentAndJoin"))
		{
			return false;
		}
		else
		{
			_mPendingJoinState = PENDING_JOIN_WAITING_FOR_SEND;
			
			UpdateBottomBar();
		}
		
		return true;
	}
	
	/**
	 * Joins at once unless a nickname or rating is needed; those paths resume through UpdateUserOk
	 * or btnAfterShowMoleculeDialog.
	 */
	private void TryToJoinGroup()
	{
		if(GetNicknameOrRatingIfNeeded("JoinGroup"))
		{
		}
		else
		{
			int PostCode = Utils.GetIntFromDict(mRec, "Code");
			
			ServerJoinGroup(PostCode);
		}
	}
	
    /**
     * A cancelled slider, or a rating of 0, sends nothing and leaves the waiting action unresumed.
     */
    private void HandleGetSliderResult(int result, Intent data)
    {
    	if(result == Activity.RESULT_CANCELED) // cancel
            return;

        int rating = Prefs.getIntPref(this, "SliderVal", 0);
		if(rating > 0)
			UpdateUserWithNewPageWithCategoryCode(MyApplication.mRatingCatCode, MyApplication.mRatingSubCatCode, MyApplication.mRatingPageCode, rating);
	}
	
	/**
	 * Opens NewPostScreen prefilled from this group's record; the result returns through
	 * HandleBackFromNewPostScreen.
	 */
	private void GotoCreateNewPostFromChatScreen()
	{
	    Intent myIntent = new Intent(this, NewPostScreen.class);
	    myIntent.putExtra("defaultRecForNewPost", mRec.toString());
	    MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);
	}
	
	private void GotoCreateNewPostFromAdminTeaser()
	{
	    Intent myIntent = new Intent(this, NewPostScreen.class);
	    myIntent.putExtra("defaultRecForNewPost", mAdminTeaser.toString());
	    MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);
	}

	/**
	 * A created post closes this screen, with 1 added to the result base.
	 */
	private void HandleBackFromNewPostScreen(int result, Intent intent)
	{
		if(result == Activity.RESULT_CANCELED) // cancel
            return;
		
		setResult(_mNeedToReloadExplore + 1);
		finish(); // and bye
	}
	
	/**
	 * Group info gets both the record and the avatar map, so it shows the same avatars as this
	 * list.
	 */
	private void btnShowGroupInfoPressed()
	{
		takeKeyboardDown();
		
	    Intent myIntent = new Intent(this, GroupInfoScreen.class);
	    myIntent.putExtra("rec", mRec.toString());
	    myIntent.putExtra("mAvatarsDict", mAvatarsDict.toString());
	    MyStartActivityForResult(myIntent, APP_REQUEST_GROUP_INFO);
	}
	
	/**
	 * Result 1 closes this screen with the result base plus 1. Any other result schedules a poll
	 * in 200 ms.
	 */
	private void HandleBackFromGroupInfoScreen(int result, Intent intent)
	{
		if(result == Activity.RESULT_CANCELED)
		{
		}
		else
		{
			switch(result)
			{
				case 1: // you left group
					setResult(_mNeedToReloadExplore + 1);
				    finish(); // and bye
					break;
			}
		}

        StartQueryChat(200);
	}
	
	/**
	 * Looks up a user Code among the GroupMembers' User objects, then in GroupManager, and returns
	 * the matching record or null. Followers are not searched.
	 */
	private JSONObject UserIsInGroup(int UserCode)
	{
		// check members
		JSONArray GroupMembers = Utils.GetArrayFromDict(mRec, "GroupMembers");
		if(GroupMembers != null)
		{
			int thisCode;
			int tot = GroupMembers.length();

			for(int i=0; i<tot; i++)
			{
		        JSONObject rec;
		        
				try 
				{
					rec = GroupMembers.getJSONObject(i);
			        JSONObject User = Utils.GetDictFromDict(rec, "User");
			        thisCode = Utils.GetIntFromDict(User, "Code");
			        if(thisCode == UserCode)
			        	return User;
				}
				catch (JSONException e){}
			}
		}
		
		// also check the group manager
		JSONObject GroupManager = Utils.GetDictFromDict(mRec, "GroupManager");
		if(GroupManager != null)
		{
	        JSONObject rec;
	        
	        rec = GroupManager;
	        int thisCode = Utils.GetIntFromDict(rec, "Code");
	        if(thisCode == UserCode)
	        	return rec;
		}
		
		return null;
	}
	
	/**
	 * index follows the cell tags. 0, or any value past the list, opens the manager. n opens the
	 * sender of mArrMessages[n-1], unless that message has type 3 or the sender is no longer in
	 * the group, in which case an alert says so.
	 */
	private void btnUserPressed(int index)
	{
		takeKeyboardDown();
        
        if(index == 0 || index > mArrMessages.size())
        {
			JSONObject user = Utils.GetDictFromDict(mRec, "GroupManager");
        	OpenUserDetails(user);
        }
        else
        {
	        JSONObject rec = mArrMessages.get(index-1);
	        int MessageType = Utils.GetIntFromDictWithDef(rec, "MessageType", -1);
	        if(MessageType != -1 && MessageType == 3)
	        {
		        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.user_not_in_group), getString(R.string.done), APP_REQUEST_DO_NOTHING);
	        }
	        else
	        {
		        int UserCode = Utils.GetIntFromDict(rec, "UserCode");
		        
				JSONObject user = UserIsInGroup(UserCode);
		        if(user == null)
		        {
			        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.user_not_in_group), getString(R.string.done), APP_REQUEST_DO_NOTHING);
		        }
		        else
		        {
		        	OpenUserDetails(user);
		        }
	        }
        }
	}
	
	private void OpenUserDetails(JSONObject user)
	{
	    Intent myIntent = new Intent(this, UserInfoScreen.class);
	    myIntent.putExtra("user", user.toString());
	    myIntent.putExtra("group", mRec.toString());
	    myIntent.putExtra("calledFrom", "ChatPageScreen");
	    MyStartActivityForResult(myIntent, APP_REQUEST_USER_INFO);
	}
	
	/**
	 * Toggles the like on the group record according to Utils.AlreadyLikedThisPost for the group's
	 * Code.
	 */
	private void btnLikeUnlikePressed(int index)
	{
		takeKeyboardDown();
		
		int Code = Utils.GetIntFromDict(mRec, "Code");

		if(Utils.AlreadyLikedThisPost(Code))
		{
			ServerUnlikeGroup(Code);
		}
		else
		{
			ServerLikeGroup(Code);
		}
	}
	
	/**
	 * Shares the group's opening post text with a heading from CalcShareLineOne; nothing happens
	 * when the text is empty.
	 */
	private void btnOrangeSharePressed(int index)
	{
		takeKeyboardDown();
		
		String MessageText = Utils.GetStringFromDict(mRec, "PostText");
		if(MessageText.length() > 0)
		{
			Utils.HandleShareTwoTexts(this, CalcShareLineOne(mRec), MessageText);
		}
	}
	
	/**
	 * Builds the long-press menu. Queued messages, those with a QueueStatus, get none. Types 2 and
	 * 3 cannot be shared or reported. Only the admin can delete, and only a sender whose message
	 * is not type 3, who has Status 1 and who is still in the group. A user's own messages offer
	 * Share only.
	 */
	private void longPressOnMessage(int index)
	{
		takeKeyboardDown();
		
        _mPopupMenuForIndex = index;
        
        ArrayList<String> optArray = new ArrayList<String>();

        String UserName = "";
        int UserCode = -1;
        boolean bCanShareOrReport = true;
        boolean bCanDeleteUser = false;

		if(index == 0)
		{
			UserCode = Utils.GetIntFromDictWithDef(mRec, "UserCode", -1);
			UserName = Utils.GetStringFromDict(mRec, "UserNickName");
		}
		else
		{
			JSONObject msg = mArrMessages.get(index -1);
			if(msg != null)
			{
				String QueueStatus = Utils.GetStringFromDict(msg, "QueueStatus");
				if(QueueStatus != null && QueueStatus.length() > 0)
				{
					return;
				}
				
				UserCode = Utils.GetIntFromDictWithDef(msg, "UserCode", -1);
				int UserStatus = Utils.GetIntFromDict(msg, "Status");
				UserName = Utils.GetStringFromDict(msg, "NickName");
				
				int MessageType = Utils.GetIntFromDictWithDef(msg, "MessageType", -1);
				if(MessageType == 3 || MessageType == 2)
				{
					bCanShareOrReport = false;
				}

				// only active senders still in the group can be deleted
				if(MessageType != 3 && UserStatus == 1 && UserIsInGroup(UserCode) != null)
				{
					bCanDeleteUser = true;
				}
			}
		}
        
        
        int myCode = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "Code", -1);
        if(myCode == UserCode)
        {
        	// can't report yourself
        	if(bCanShareOrReport)
        		optArray.add("Share");
        }
        else
	        if(_mIsAdmin)
	        {
	        	if(bCanShareOrReport)
	        	{
	        		optArray.add("Share");
	        		optArray.add("Report");
	        	}
	        	
	        	if(bCanDeleteUser)
	        	{
	        		if(UserName.length() > 0)
	        			optArray.add("Delete "+UserName);
	        		else
	        			optArray.add("Delete user");
	        	}
	        }
	        else
	        {
	        	if(bCanShareOrReport)
	        	{
	        		optArray.add("Share");
	        		optArray.add("Report");
	        	}
	        }
        
    	if(optArray.size() > 0)
    	{
			// A delete-only menu has its own request code because its single option returns 1,
			// which in the full menu means Share.
			if(bCanDeleteUser && bCanShareOrReport == false)
			{
				Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_MENU_FOR_MESSAGE_WITH_DELETE_ONLY);
			}
			else
			{
				Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_MENU_FOR_MESSAGE);
			}
    	}
	}
	
	/**
	 * Cases follow the order the options were added. In the full menu 1 is Share, 2 Report and 3
	 * Delete; in the delete-only menu 1 is Delete. Both delete paths ask for confirmation first.
	 */
	private void btnPopupMenuForMessageOptionSelected(int result, boolean bDeleteOnly)
	{
		if(bDeleteOnly)
		{
	        switch(result)
	        {
	        	case 1:
		        	Utils.ShowQuestion(this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_user), GetSelectedUserName(_mPopupMenuForIndex)), APP_REQUEST_DELETE_USER);
		        	break;
	        }
		}
		else
		{
	        switch(result)
	        {
	        	case 1:
		        	ShareComment(_mPopupMenuForIndex);
		        	break;
		        	
	        	case 2:
		        	// The row index travels as auxInt, so btnOkOnReportUserPressed knows which
		        	// record to report.
		        	Utils.ShowGetText(this, getString(R.string.report_comment), getString(R.string.why_do_you_want_to_report_comment), getString(R.string.enter_details), "",
		        			100, 65, _mPopupMenuForIndex, APP_REQUEST_REPORT_COMMENT);
		        	break;
		        	
	        	case 3:
		        	Utils.ShowQuestion(this, getString(R.string.app_name), String.format(getString(R.string.want_to_delete_user), GetSelectedUserName(_mPopupMenuForIndex)), APP_REQUEST_DELETE_USER);
		        	break;
	        }
		}
	}

	private void ShareComment(int index)
	{
		String MessageText;
		
		if(index == 0)
		{
			MessageText = Utils.GetStringFromDict(mRec, "PostText");
		}
		else
		{
			JSONObject msg = mArrMessages.get(index - 1);
			MessageText = Utils.GetStringFromDict(msg, "MessageText");
		}
		
		if(MessageText.length() > 0)
		{
			Utils.HandleShareTwoTexts(this, CalcShareLineOne(mRec), MessageText);
		}
	}

	/**
	 * Builds the first share line: short attribute values joined by ', ', then ' talking about '
	 * and the item name, with 'their ' inserted for types other than Page, then ':'. For example,
	 * 'K = a' with Page item X gives the short form of a followed by ' talking about X:'.
	 */
	private String CalcShareLineOne(JSONObject rec)
	{
		String trg = "";

		String szFull = Utils.GetStringFromDict(rec, "TargetAttributes");
		ArrayList<String> parts = Utils.MySplit(szFull, " || ");
		for(int i=0, tot = parts.size(); i<tot; i++)
		{
			String part = parts.get(i);
			ArrayList<String> segs = Utils.MySplit(part, " = ");
			if(segs.size() == 2)
			{
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);
				
				if(trg.length() > 0)
					trg += ", ";
				trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
			}
		}

		String TargetHapinessRateItemName = Utils.GetStringFromDict(rec, "TargetHapinessRateItemName");
		if(TargetHapinessRateItemName != null && TargetHapinessRateItemName.length() > 0)
		{
			String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
			if(TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))
			{
				trg += " talking about " +TargetHapinessRateItemName;
			}
			else
			{
				trg += " talking about their " +TargetHapinessRateItemName;
			}
		}
		else
		{
			trg += " talking about " +TargetHapinessRateItemName;
		}
		
		trg += ":";
		
		return trg;
	}
	
	/**
	 * auxInt 0 reports the opening post by the group's Code; n reports mArrMessages[n-1] by its
	 * own Code. ServerReportPostComment URL-encodes the details text.
	 */
	private void btnOkOnReportUserPressed(int result, Intent data)
	{
		if(result == Activity.RESULT_CANCELED) // cancel
            return;

		if(data != null)
		{
            String value = data.getStringExtra("value");
            int auxInt = data.getIntExtra("auxInt", 0);
            int PostCode;

            if(auxInt == 0)
            {
        		PostCode = Utils.GetIntFromDict(mRec, "Code");
            }
            else
            {
    			JSONObject msg = mArrMessages.get(auxInt - 1);
        		PostCode = Utils.GetIntFromDict(msg, "Code");
            }
            
            if(PostCode != -1)
            {
            	ServerReportPostComment(PostCode, value);
            }
		}
	}
	
	/**
	 * 'user' remains only when the message record is null; otherwise the record's nickname is
	 * returned even if empty.
	 */
	private String GetSelectedUserName(int index)
	{
		String UserName = "user";
		if(index == 0)
		{
			UserName = Utils.GetStringFromDict(mRec, "UserNickName");
		}
		else
		{
			JSONObject msg = mArrMessages.get(index - 1);
			if(msg != null)
			{
				UserName = Utils.GetStringFromDict(msg, "NickName");
			}
		}
		
		return UserName;
	}

	/**
	 * After confirmation, removes the user behind _mPopupMenuForIndex from this group; for 0 that
	 * is the post's author.
	 */
	private void DeleteUser(int result)
	{
		if(result == Activity.RESULT_CANCELED)
            return;
		
        int postCode = Utils.GetIntFromDict(mRec, "Code");
		int UserCode;
		
		if(_mPopupMenuForIndex == 0)
		{
			UserCode = Utils.GetIntFromDict(mRec, "UserCode");
		}
		else
		{
			JSONObject msg = mArrMessages.get(_mPopupMenuForIndex - 1);
			
			UserCode = Utils.GetIntFromDict(msg, "UserCode");
		}

		ServerDeleteUser(UserCode, postCode);
	}
	
	
	//////////////////// utility ////////////////
	private void ShowAlert(String text)
	{
	    Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
	

    //////////////////////// HTTP //////////////////////
	public class HttpTask extends AsyncTask<String, Integer, String>
    {
    	/**
    	 * bCanceled makes a cancelled task ignore its result. The other fields are filled by
    	 * StartHttpTask before execution; mTaskID is how onPostExecute finds this task in
    	 * mHttpTasks.
    	 */
    	public boolean bCanceled;
		public boolean bUsePostHttp;
    	
        public Context mCtx;
    	public String mBaseUrl;
        public String mCommand;
        public String mParams;
        public int mTaskID;
        
        @Override
        protected String doInBackground(String... params)
        {
        	String message;
        	
        	try
            {
        		String cmd = mCommand;
        		String url;
        		// The query string goes on the URL for both GET and POST.
        		if(mParams.length() > 0)
        			url = mBaseUrl +cmd +"?" +mParams;
        		else
        			url = mBaseUrl +cmd;
        		
        		// log without the query parameters, they carry the session id
        		String logUrl = mBaseUrl +cmd;
        		char debugStr = 'd';
        		// Drops the server URL and the next '/' from the log, so a task for Posts/PostLike
        		// logs 'Posts/PostLike'.
        		Main.MyLog(debugStr,"dbg: ***>>> " + logUrl.substring(Main.GetServerURL(mCtx).length() + 1) + "...");
        		
        		if(bUsePostHttp)
        			message = HttpHelper.httpPost(url, mCommand);
        		else
        			message = HttpHelper.httpGet(url, mCommand);
            }
	       	catch (Exception e) 
            {
                // Any exception becomes a marked string, so onPostExecute can send it to
                // HandleError on the UI thread.
                message = new String("** Error ** " +e.getLocalizedMessage());
               	Main.MyLog('e',"dbg: >>>*** Failed1: " + message);
            } 
	       	
	       	return message;
        }
        
        @Override
        protected void onPostExecute(String httpResult) 
        {  
        	// A cancelled task returns before the cleanup below; CancelAllHttpTasks has already
        	// removed it from the list.
        	if(bCanceled)
        		return;
        	
    		if(httpResult != null)
    		{
    			if(httpResult.startsWith("** Error ** "))
    	        {
            		// 12 is the length of the '** Error ** ' marker, so only the exception text is
            		// passed on.
            		HandleError(httpResult.substring(12));
				}
    			else
    			{
	                try
	                {
	                	// A server error comes as an Error object. An empty ErrorMessage is
	                	// ignored, so neither the error nor the success handler runs for it.
	                	JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
            	        if(myDict != null)
            	        {
            	        	JSONObject error = Utils.GetDictFromDict(myDict, "Error");
            	        	if(error != null)
            	        	{
                	        	String message = Utils.GetStringFromDict(error, "ErrorMessage");
                	        	if(message.length() > 0)
                	        	{
	        	                	int code = Utils.GetIntFromDict(error, "ErrorCode");
	        	                	Main.MyLog('e',String.format("dbg: ### ERROR %s code=%d ###", message, code));
	        	                	
	        	                	// Error code 1071 is shown as a fixed join-refused text
	        	                	// instead of the server's message.
	        	                	if(code == 1071)
	        	                		message = "Sorry - you can not join this group";
	        	                	
                    		        HandleError(message);
                	        	}
            	        	}
            	        	else
            	        	{
	            	        	// HapinessRating items update the app-wide rating before the
	            	        	// command's handler runs. It goes into mSimulatedHappinessRating
	            	        	// for SimulateUserMolecule, and otherwise into mHappinessRating,
	            	        	// which is also written to mUserDict and saved.
	            	        	JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
	            	        	if(ExtraResponseItems != null && ExtraResponseItems.length() > 0)
	            	        	{
		            	    		int tot = ExtraResponseItems.length();
		    	    				for(int i = 0; i<tot; i++)
		    	    		        {
		    	    		 	       	JSONObject rec = ExtraResponseItems.getJSONObject(i);
		    	    		 	       	String key = Utils.GetStringFromDict(rec, "Key");
		    	    		 	       	if(key.equalsIgnoreCase("HapinessRating"))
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
	                catch (JSONException e) { HandleError(e.getLocalizedMessage()); }
    			}
    		}

    		// Finds this task by mTaskID and removes it; if it was the last one, the spinner turns
    		// off.
    		int tott = mHttpTasks.size();
    		int ii;
    		for(ii=0; ii<tott; ii++)
    		{
    			if(mHttpTasks.get(ii).mTaskID == mTaskID)
    			{
    				if(mHttpTasks.remove(ii) != null)
    				{
    					if(mHttpTasks.size() == 0)
    					{
    						Main.MyLog('i',"dbg: no more tasks !");
    						TurnRotatingIndicatorOnOff(false);
    					}
    				}
    				break;
    			}
    		}
        }
        
    	/**
    	 * Turns the spinner off and routes by command to its Error method. A command with no case
    	 * shows the message in an alert.
    	 */
    	private void HandleError(String message)
    	{
    		TurnRotatingIndicatorOnOff(false);

	        if(mCommand.equalsIgnoreCase("FindPostByCode"))
	        {
	        	getChatDetailsError(message);
	        }
	        else
		        if(mCommand.equalsIgnoreCase("ReportOnSystem"))
		        {
		        	ReportOnSystemError(message);
		        }
		        else
			        if(mCommand.equalsIgnoreCase("DeletePostMember"))
			        {
			        	DeletePostMemberError(message);
			        }
			        else
			            if(mCommand.equalsIgnoreCase("UpdateUser"))
				        {
			            	UpdateUserError(message);
				        }
			            else
				            if(mCommand.equalsIgnoreCase("AddPostMessage"))
					        {
				            	AddPostMessageError(message);
					        }
				            else
					            if(mCommand.equalsIgnoreCase("RegisterPostFollower"))
						        {
					            	RegisterPostFollowerError(message);
						        }
					            else
						            if(mCommand.equalsIgnoreCase("RegisterPostMember"))
							        {
						            	RegisterPostMemberError(message);
							        }
						            else
							            if(mCommand.equalsIgnoreCase("UpdateUserHappinessRating"))
								        {
							            	UpdateUserHappinessRatingError(message);
								        }
							            else
								            if(mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
									        {
								            	completeErr(message);
									        }
								            else
								            if(mCommand.equalsIgnoreCase("PostUnlike"))
									        {
								            	PostUnlikeError(message);
									        }
								            else
								            if(mCommand.equalsIgnoreCase("PostLike"))
									        {
								            	PostLikeError(message);
									        }
								            else
								        	{
    	    		                    		ShowAlert(message);
								        	}
    	}

    	
    	/**
    	 * Routes a successful reply by command. Most commands need a Data object, an array for
    	 * UpdateUserHappinessRating, and treat a missing one as an error. ReportOnSystem,
    	 * NotifyUserHappinessRatingUpdate, PostLike and PostUnlike ignore Data.
    	 */
    	private void HandleGoodResult(JSONObject myDict)
    	{
    		if(mCommand.equalsIgnoreCase("FindPostByCode"))
            {
            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
				if(msg == null)
					HandleError("no data");
				else
					getChatDetailsOk(msg, mCommand);
            }
            else
	            if(mCommand.equalsIgnoreCase("ReportOnSystem"))
	            {
	            	ReportOnSystemOk(null, mCommand);
	            }
	            else
		            if(mCommand.equalsIgnoreCase("DeletePostMember"))
		            {
		            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
						if(msg == null)
							HandleError("no data");
						else
			            	DeletePostMemberOk(msg, mCommand);
		            }
		            else
			            if(mCommand.equalsIgnoreCase("UpdateUser"))
			            {
			            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
							if(msg == null)
								HandleError("no data");
							else
								UpdateUserOk(msg, mCommand);
			            }
			            else
				            if(mCommand.equalsIgnoreCase("AddPostMessage"))
				            {
				            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
								if(msg == null)
									HandleError("no data");
								else
									AddPostMessageOk(msg, mCommand);
				            }
				            else
					            if(mCommand.equalsIgnoreCase("RegisterPostFollower"))
					            {
					            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
									if(msg == null)
										HandleError("no data");
									else
										RegisterPostFollowerOk(msg, mCommand);
					            }
					            else
						            if(mCommand.equalsIgnoreCase("RegisterPostMember"))
						            {
						            	JSONObject msg = Utils.GetDictFromDict(myDict, "Data");
										if(msg == null)
											HandleError("no data");
										else
											RegisterPostMemberOk(msg, mCommand);
						            }
						            else
							            if(mCommand.equalsIgnoreCase("UpdateUserHappinessRating"))
							            {
							            	JSONArray msg = Utils.GetArrayFromDict(myDict, "Data");
											if(msg == null)
												HandleError("no data");
											else
												UpdateUserHappinessRatingOk(msg, mCommand);
							            }
							            else
								            if(mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
								            {
								            	completeOk();
								            }
								            else
								            if(mCommand.equalsIgnoreCase("PostUnlike"))
								            {
								            	PostUnlikeOk();
								            }
								            else
								            if(mCommand.equalsIgnoreCase("PostLike"))
								            {
								            	PostLikeOk();
								            }
    	}
    }
    
    /**
     * Tasks still in flight, in start order. mTasksCounter hands out task IDs starting at 1.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    public int mTasksCounter = 1;
    
    /**
     * Marks each task cancelled before cancelling it, so a reply that still reaches onPostExecute
     * is ignored, and leaves the list empty.
     */
    public void CancelAllHttpTasks()
    {
    	if(mHttpTasks == null)
    		return;
    	
	    while(mHttpTasks.size() > 0)
	    {
	    	mHttpTasks.get(0).bCanceled = true;
	    	mHttpTasks.get(0).cancel(true);
	    	mHttpTasks.remove(0);
	    }
    }
    
    /**
     * When offline, shows an alert and returns null; callers then neither track the task nor start
     * the spinner. Parameters are joined as name=value pairs with '&', in the JSON object's key
     * order. This method adds no encoding, so callers pass free text through Utils.urlEncodeParam.
     * UpdateUser and AddPostMessage commands use POST, the rest GET. From API 11 tasks run in
     * parallel on the thread pool.
     */
    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) 
    {
    	HttpTask tsk;
    	
    	if(Utils.IsInternetConnected(this) == false)
    	{
    		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    		tsk = null;
    	}
    	else
    	{
			tsk = new HttpTask();
			if(tsk != null)
			{
				String name;
				String text;
				String params = "";
				
				if(jsonParams != null && jsonParams.length() > 0)
				{
			        for(int i=0, tot=jsonParams.length(); i<tot; i++)
			        {
			        	try 
			        	{
			        		name = jsonParams.names().getString(i);
			        		text = Utils.GetStringFromDict(jsonParams, name);
			        		
				        	if(i==0)
				        		params += String.format("%s=%s", name, text);
				        	else
				        		params += String.format("&%s=%s", name, text);
						} 
			        	catch (JSONException e){}
			        }
				}
				
				tsk.bCanceled = false;
				
				if(cmd.startsWith("UpdateUser") || cmd.startsWith("AddPostMessage"))
					tsk.bUsePostHttp = true;
				else
					tsk.bUsePostHttp = false;
				
				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
		        tsk.mCtx = this;
		        
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;

		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
		        else
		        	tsk.execute(cmd);
			}
    	}
    	
    	return tsk;
    }
    
    
    //////////////// like & unlike ///////////
    private void UpdatePostRecord(boolean wasLiked)
    {
		// Moves LikesNumber in mRec by one. A missing count starts at 0, and an unlike never goes
		// below 0: unliking at 0 stays at 0.
		int LikesNumber = Utils.GetIntFromDictWithDef(mRec, "LikesNumber", -1);
		if(LikesNumber == -1)
			LikesNumber = 0;
		
		if(wasLiked)
			LikesNumber++;
		else
			if(LikesNumber > 0)
				LikesNumber--;
		
		try {
			mRec.put("LikesNumber", LikesNumber);
		} catch (JSONException e) {}
    }
	
    /**
     * Optimistic update: the group mark, the record, the explore record and the list all change
     * before the request is sent. PostUnlikeError reverses each one using _mLikingCode.
     */
    private void ServerUnlikeGroup(int postCode)
    {
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
	        params.put("PostCode", postCode);
	        
	        _mLikingCode = postCode;
	        Utils.MarkGroup(this, _mLikingCode, false);
	        UpdatePostRecord(false);
	        Main.UpdateExploreRecord(_mLikingCode, false);

	        UpdatePostsList(); // update chat
	        
	        String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "PostUnlike", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }
    
    /**
     * Undoes the optimistic unlike in the same places, then shows an alert.
     */
    private void PostUnlikeError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send ServerUnlikeGroup Error: " +message);

        TurnRotatingIndicatorOnOff(false);

        Utils.MarkGroup(this, _mLikingCode, true);
        UpdatePostRecord(true);
        Main.UpdateExploreRecord(_mLikingCode, true);

        UpdatePostsList(); // update chat

        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    private void PostUnlikeOk()
    {
	    Main.MyLog('e',"dbg: ### Send ServerUnlikeGroup Ok");

	    TurnRotatingIndicatorOnOff(false);
    }
	

    /**
     * Same flow as ServerUnlikeGroup with the directions swapped; PostLikeError reverses it.
     */
    private void ServerLikeGroup(int postCode)
    {
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
	        params.put("PostCode", postCode);
	        
	        _mLikingCode = postCode;
	        Utils.MarkGroup(this, _mLikingCode, true);
	        UpdatePostRecord(true);
	        Main.UpdateExploreRecord(_mLikingCode, true);

	        UpdatePostsList(); // update chat
	        
	        String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "PostLike", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }
    
    private void PostLikeError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send ServerLikeGroup Error: " +message);

        TurnRotatingIndicatorOnOff(false);

        Utils.MarkGroup(this, _mLikingCode, false);
        UpdatePostRecord(false);
        Main.UpdateExploreRecord(_mLikingCode, false);

        UpdatePostsList(); // update chat

        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    
    private void PostLikeOk()
    {
	    Main.MyLog('e',"dbg: ### Send ServerLikeGroup Ok");

	    TurnRotatingIndicatorOnOff(false);
    }


	//////////////// UserMolecule ///////////
    
    private void SendUserChangedRatingToServer(String szChanges)
    {
    	// Sends the change string built in UpdateUserHappinessRatingOk. Back is disabled along
    	// with the spinner and is enabled again when the spinner turns off.
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
	        params.put("HappinessRatingUpdates", Utils.urlEncodeParam(szChanges));
	        
	        String baseUrl = Main.GetServerURL(this)+"/Users/";
            HttpTask task = StartHttpTask(baseUrl , "NotifyUserHappinessRatingUpdate", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            	((ImageButton)findViewById(R.id.btnBack)).setEnabled(false);
            }
    	} 
		catch (JSONException e){}
    }
    
    /**
     * The result is only logged; nothing on screen depends on it.
     */
    private void completeOk()
    {
        Main.MyLog('i',"dbg: ### UpdateUserChangedRating OK ###");
    }
    
    private void completeErr(String error)
    {
        Main.MyLog('i',"dbg: ### UpdateUserChangedRating Error: " +error);
    }
    

    //////////////////// Get Chat Details ///////////////////
    private void QueryChatDetails()
    {
        // Asks for the full group with its messages, adding MarkAllMessages when the record counts
        // unread ones. The task is tracked but the spinner is not started here, so background
        // polls stay quiet.
        JSONObject params = new JSONObject();
        try
        {
            params.put("responseType", "json");
            params.put("CurrentSessionId", MyApplication.mSessionId);
            params.put("PostCode", Utils.GetIntFromDict(mRec, "Code"));
            params.put("FullPostDetails", 1);

			int Messages_UnreadMessagesNumber = Utils.GetIntFromDictWithDef(mRec, "Messages_UnreadMessagesNumber", 0);
			if(Messages_UnreadMessagesNumber > 0)
			{
				params.put("MarkAllMessages", 1);
			}
            
            String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "FindPostByCode", params, false);
            
            if(task != null)
                mHttpTasks.add(task);
        } 
		catch (JSONException e) {}
    }
    
    /**
     * Rebuilds from a full record, in this order. Copy it into mRec and recompute admin status.
     * Assign avatars, then build newArray from Messages, dropping queued duplicates, and append
     * this chat's still-queued messages. Compare with mArrMessages under the app lock and replace
     * it only when changed or on first load. Finally refresh flags, labels and bar, and schedule
     * the next poll.
     */
    private void getChatDetailsOk(JSONObject msg, String cmd)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send getChatDetails OK ###");
        
        TurnRotatingIndicatorOnOff(false);

        if(msg != null)
        {
                try
                {
                	ArrayList<JSONObject> newArray = new ArrayList<JSONObject>();
                	boolean bListChanged = false;
                	
	                mRec = new JSONObject(msg.toString());

					_mIsAdmin = false;
					JSONObject admin = Utils.GetDictFromDict(mRec, "GroupManager");
					if(admin != null)
					{
				        int myCode = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "Code", -1);
				        int adminCode = Utils.GetIntFromDictWithDef(admin, "Code", -1);
				        if(myCode == adminCode)
				        	_mIsAdmin = true;
				        else
				        	_mIsAdmin = false;

				        _mAdminCode = adminCode;
					}
					
					// lastDate starts at the post's own date, so messages from the same day as the
					// post get no date title.
					String PostTime = Utils.GetStringFromDict(mRec, "CreatedOnAsString");
					String lastDate = Utils.textFromDateString(PostTime, true, false);

			        mAvatarsDict = new JSONObject();
					
			        // Each member not yet in the map takes the next number in 1..10 and the
			        // counter wraps, so the 11th new member gets 1 again. A non-empty Color
			        // overrides that number.
			        int index = 0;
			        int AvatarIndex;
			        String Color;
			        String szIndex;
			        int nextIndex;
			        
				    JSONArray GroupMembers = Utils.GetArrayFromDict(mRec, "GroupMembers");
					for(int k=0, kok = (GroupMembers == null) ? 0 : GroupMembers.length(); k<kok; k++)
					{
						JSONObject member = GroupMembers.getJSONObject(k);
						JSONObject User = Utils.GetDictFromDict(member, "User");
				        String UserCode = String.valueOf(Utils.GetIntFromDict(User, "Code"));
				        
				        // A Code already in the map keeps its first avatar.
				        AvatarIndex = Utils.GetIntFromDictWithDef(mAvatarsDict, UserCode, -1);
				        if(AvatarIndex == -1)
				        {
				        	AvatarIndex = index + 1;
				        	nextIndex = (index + 1) % 10;
				        	index = nextIndex;
				        	
				        	Color = Utils.GetStringFromDict(member, "Color");
				        	if(Color.length() > 0)
				        	{
				        		// Takes the characters of Color from position 8 on as a number
				        		// modulo 10, with 0 shown as 10. A suffix of 23 gives 3, and 20
				        		// gives 10.
				        		szIndex = Color.substring(8);
				        		
				        		AvatarIndex = Integer.valueOf(szIndex) % 10;
				        		if(AvatarIndex == 0)
				        			AvatarIndex = 10;
				        	}
				        	mAvatarsDict.put(UserCode, String.valueOf(AvatarIndex));
				        }
					}
					

			        //////////////////// rebuild list ////////////////////
				    JSONObject rec;
					JSONArray Messages = Utils.GetArrayFromDict(mRec, "Messages");
					if(Messages != null)
					{
						int tot = Messages.length();
					    int UserCode;
					    
				    	// Walks Messages from last to first, so newArray holds them in reverse of
				    	// the server's order. It works on copies, so the array inside mRec is not
				    	// changed.
				    	for(int i=tot-1; i>=0; i--)
				        {
				 	       	JSONObject oldRec = Messages.getJSONObject(i);
				 	       
				 	       	rec = new JSONObject(oldRec.toString());
				 	       	
							// if message is in the queue, remove it...
				 	       	int nInQueue = IsMessageInQueue(rec);
				 	       	if(nInQueue != -1)
				 	       	{
				 	       		bListChanged = true;
				 	       		
				 	       		Main.MyLog('i',String.format("dbg: ### Removing from queue: msg %d ###", nInQueue));
				 	       		mArrQueuedMessages.remove(nInQueue);
				 	       	}

		 	       			// Adding the sender's avatar index
				        	UserCode = Utils.GetIntFromDict(rec, "UserCode");
					        AvatarIndex = Utils.GetIntFromDictWithDef(mAvatarsDict, String.valueOf(UserCode), -1);
					        if(AvatarIndex != -1)
						        rec.put("AvatarIndex", String.valueOf(AvatarIndex));

				 	       	String PostTime1 = Utils.GetStringFromDict(rec, "CreatedOnAsString");
				        	String dateCreatedOn = Utils.textFromDateString(PostTime1, true, false);
				        	if(dateCreatedOn.equalsIgnoreCase(lastDate) == false)
				        	{
				    	        // A date title is added at each change of day text from the
				    	        // previous row.
				    	        rec.put("dateTitle", dateCreatedOn);
				        		lastDate = dateCreatedOn;
				        	}
				 	       	
				 	       	newArray.add(rec);
				        }
					}
					
					// now add all remaining messages in queue...
					int ChatCode = Utils.GetIntFromDict(mRec, "Code");
					for(int j=0, joj=mArrQueuedMessages.size(); j<joj; j++)
					{
						rec = mArrQueuedMessages.get(j);
						
						int queuePostCode = Utils.GetIntFromDict(rec, "PostCode");
				        if(ChatCode == queuePostCode)
				        {
				 	       	Main.MyLog('i',String.format("dbg: ### Adding from queue: msg %d ###", j));
				            newArray.add(rec);
				        }
					}
					
					// The app lock guards mArrMessages while it is compared and replaced. The
					// comparison stops at the first difference in size or in Code.
					MyApplication.getInstance().aquireLock();
					{
						if(newArray.size() != mArrMessages.size())
							bListChanged = true;

			        	for(int j=0, joj=newArray.size(); j<joj && bListChanged==false; j++)
			        	{
			        		JSONObject obj1 = mArrMessages.get(j);
			        		JSONObject obj2 = newArray.get(j);
			        		if(CompareGroupMessages(obj1, obj2) == false)
			        		{
			        			Main.MyLog(debugStr,"dbg: ### List item changed! ###");
			        			Main.MyLog(debugStr,"dbg: ### "+obj1.toString());
			        			Main.MyLog(debugStr,"dbg: ### "+obj2.toString());
			        			
			        			bListChanged = true;
			        		}
			        	}
					}
					MyApplication.getInstance().releaseLock();

		        	// The first load replaces the list even when it compares equal, which removes
		        	// the spinner placeholder.
		        	if(bListChanged || _mInInitialQuery)
		        	{
		        		Main.MyLog('i',"dbg: ### List changed! ###");

	        			_mInInitialQuery = false;
	        			
	    				MyApplication.getInstance().aquireLock();
	    				{
	    					mArrMessages.clear();
				            for(int j=0,joj=newArray.size(); j<joj; j++)
				            {
					            // Copies break the link with mArrQueuedMessages: from here on, a
					            // shown row and its queued record are separate objects.
					            JSONObject srcRec = new JSONObject(newArray.get(j).toString()); // just make a copy
					            mArrMessages.add(srcRec);
				            }
	    				}
	    				MyApplication.getInstance().releaseLock();

	    				UpdatePostsList();
		        	}
		        	
					// Flags, labels and bar are refreshed on every reply, changed or not, since
					// membership can change without new messages.
					CalcGroupFlags(mRec);
				    UpdateCategoryLabel();

				    UpdateUserAttributes();

					UpdateBottomBar();

					/////////////////// launch next query ////////////
   				 	StartQueryChat(2000);
                }
				catch (JSONException e) {}
        }
		
		// Cleared even when the reply could not be parsed, so the screen leaves its loading state.
		_mInInitialQuery = false;
    }
    
    /**
     * A failed poll does not stop polling; the next one is scheduled 2000 ms later.
     */
    private void getChatDetailsError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send getChatDetails Error: "+ message);

        TurnRotatingIndicatorOnOff(false);
        
        _mInInitialQuery = false;
        StartQueryChat(2000);
    }

	/**
	 * Two rows are equal when their Codes match. A missing Code counts as -1, so two rows without
	 * one compare equal.
	 */
	private boolean CompareGroupMessages(JSONObject obj1, JSONObject obj2)
	{
		int code1 = Utils.GetIntFromDictWithDef(obj1, "Code", -1);
		int code2 = Utils.GetIntFromDictWithDef(obj2, "Code", -1);
		
		return code1 == code2 ? true : false;
	}
    
    //////////////// Report Message //////////////////
    private void ServerReportPostComment(int postCode, String details)
    {
    	// Sends a PostComment report for the given item Code, with the details URL-encoded.
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("ReportType", "PostComment");
			params.put("ItemCode", postCode);
			params.put("Details", Utils.urlEncodeParam(details));

	        String baseUrl = Main.GetServerURL(this)+"/appglobals/";
            HttpTask task = StartHttpTask(baseUrl , "ReportOnSystem", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }
    
    private void ReportOnSystemOk(JSONObject msg, String mCommand)
    {
    	char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send ReportOnSystem OK");
        
        TurnRotatingIndicatorOnOff(false);

        ShowAlert(getString(R.string.report_sent));
	}
    
    private void ReportOnSystemError(String message)
    {
    	char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send ReportOnSystem Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);
	}
    
    //////////////// Delete User //////////////////
    private void ServerDeleteUser(int UserCode, int PostCode)
    {
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", PostCode);
			params.put("UserCode", UserCode);

	        String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "DeletePostMember", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }
    
    /**
     * Setting kPref_TotalTimesEnteredGroup to 5 keeps the manage-members help from opening later.
     * The returned record replaces mRec, and a poll follows in 100 ms.
     */
    private void DeletePostMemberOk(JSONObject msg, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send DeletePostMember OK");
        
        TurnRotatingIndicatorOnOff(false);
        
        Prefs.setIntPref(this, "kPref_TotalTimesEnteredGroup", 5);
        
        if(msg != null)
        {
	   			try {
					mRec = new JSONObject(msg.toString());
			        
		        } catch (JSONException e1) {}

        }

        ShowAlert(getString(R.string.user_deleted));
        
	    // now refresh the chat...
	    StartQueryChat(100);
	}
    
    private void DeletePostMemberError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send DeletePostMember Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);

        ShowAlert(getString(R.string.could_not_delete));
    }
    

    //////////////// Update User Nick Name //////////////////
    private void ServerUpdateUserNickName(String nickName)
    {
    	// The nickname is URL-encoded because StartHttpTask adds no encoding; UpdateUser is sent
    	// as POST.
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
	        params.put("NickName", Utils.urlEncodeParam(nickName));

	        String baseUrl = Main.GetServerURL(this)+"/Users/";
            HttpTask task = StartHttpTask(baseUrl , "UpdateUser", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }

    /**
     * Stores the returned User through Utils.UpdateUserDict, then resumes the action that needed
     * the nickname 300 ms later through StartCallFuncDelayed.
     */
    private void UpdateUserOk(JSONObject rec, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send UpdateUser OK");
        
        TurnRotatingIndicatorOnOff(false);

        if(rec != null)
        {
            JSONObject User = Utils.GetDictFromDict(rec, "User");
            if(User != null)
            {
                Utils.UpdateUserDict(this, User);

        		// _mEnteringNicknameFor is set by each path before it opens the nickname dialog,
        		// and exactly one of these names matches it.
        		if(_mEnteringNicknameFor.equalsIgnoreCase("JoinGroup"))
        		{
        			StartCallFuncDelayed("TryToJoinGroup", 300);
        		}
        		
        		if(_mEnteringNicknameFor.equalsIgnoreCase("SendMessage"))
        		{
        			StartCallFuncDelayed("btnSendPressed", 300);
        		}

        		if(_mEnteringNicknameFor.equalsIgnoreCase("TapToCommentAndJoin"))
        		{
        			StartCallFuncDelayed("HandleTapOnTapToCommentAndJoin", 300);
        		}
            }
        }
    }
    
    private void UpdateUserError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send UpdateUser Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);

        ShowAlert(message);
    }
    
    
	//////////////// Send Message to Group //////////////////
    private void ServerSendMessage(String in_PostText)
    {
    	// With null, the field's trimmed text is queued and shown, and the field is cleared; a
    	// non-null text is a message already queued. While waiting to join, the text is kept and a
    	// join request goes first, and RegisterPostMemberOk calls this again with it. If no task
    	// could start, the queued message goes back into the field.
    	JSONObject params = new JSONObject();
    	
		int PostCode = Utils.GetIntFromDict(mRec, "Code");
    	
		String PostText;
		
		if(in_PostText == null)
		{
			PostText = Utils.TrimText(_txtPost.getText().toString());

			AddMessageToQueueWithPostCode(PostCode, PostText);
			
			_txtPost.setText("");
		}
		else
		{
			PostText = in_PostText;
		}

		if(_mPendingJoinState == PENDING_JOIN_WAITING_FOR_SEND)
		{
			_mPendingJoinText = PostText;
			ServerJoinGroup(PostCode);
		}
		else
		{
	    	try 
	    	{
		        params.put("responseType", "json");
		        params.put("CurrentSessionId", MyApplication.mSessionId);
				params.put("PostCode", PostCode);
				params.put("Message", Utils.urlEncodeParam(PostText));

		        String baseUrl = Main.GetServerURL(this)+"/Posts/";
	            HttpTask task = StartHttpTask(baseUrl , "AddPostMessage", params, false);
	            
	            if(task != null)
	            {
	                mHttpTasks.add(task);
	                TurnRotatingIndicatorOnOff(true);
	            }
	            else
	            	RemoveUnsentMessageFromQueue(PostCode);
	    	} 
			catch (JSONException e){}
		}
    }
    
    /**
     * Puts the server Code on the queued record so the next poll can match and drop it, then
     * schedules that poll in 100 ms. The analytics event and the rate-or-share check run after
     * each successful send.
     */
    private void AddPostMessageOk(JSONObject msg, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send AddPostMessage OK");
        
        TurnRotatingIndicatorOnOff(false);
        
        mAdminTeaser = null;
        
        MyApplication.getInstance().SendAnalyticsEvent(this, "userSentPost", false, false, true, false);

       	HandleShareOrRateusPopup();
        
        _txtPost.setText("");

        if(msg != null)
        {
        	UpdateMessageInQueue(msg);
        	
    	    // now refresh the chat...
    	    StartQueryChat(100);
        	
        	Utils.IncreaseActionsCounterForFacebookShare(this, 0);
        }
    }
    
    /**
     * The queued record is removed and its text returned to the field for another try.
     */
    private void AddPostMessageError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send AddPostMessage Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);

        mAdminTeaser = null;
        
        RemoveUnsentMessageFromQueue(Utils.GetIntFromDict(mRec, "Code"));
        
        Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
 
    /**
     * Counts sends once the kPref_TimesSplashLaunched1 pref is at least 2. The rate popup opens
     * once, at the 5th counted send, if 7 days have passed since the last popup. After that, the
     * share popup opens once at the 6th. Each popup resets the count and the time; 7 days is
     * 604,800,000 ms.
     */
    private void HandleShareOrRateusPopup()
    {
		    int totalsplash = Prefs.getIntPref(ChatScreen.this, "kPref_TimesSplashLaunched1", 0);
		   	if(totalsplash >= 2)
		   	{
		   		Main.MyLog('e',"dbg: ########## HandleShareOrRateusPopup ########");
		   		
		    	long now = System.currentTimeMillis();
	    		long lastTime = Prefs.getLongPref(ChatScreen.this, "kPref_LastTimeRateOrShareShown5", 0);
	    		
				int count = Prefs.getIntPref(this, "kPref_PostsCounterInThisSession5", 0) + 1;
				Prefs.setIntPref(this, "kPref_PostsCounterInThisSession5", count);
				
				if(Prefs.getBooleanPref(this, "kPref_AlreadyShowedRateUs5", false) == false)
				{
					// 5 posts and at least 7 days since the last popup: ask to rate us
					if(count >= 5 && (now - lastTime) >= (1 * 7 * (1000 * 60 * 60 * 24)))
					{
						Prefs.setBooleanPref(this, "kPref_AlreadyShowedRateUs5", true);
						Prefs.setIntPref(this, "kPref_PostsCounterInThisSession5", 0);
						Prefs.setLongPref(this, "kPref_LastTimeRateOrShareShown5", now);
	
					    Intent myIntent = new Intent(this, PopupShare.class);
					    myIntent.putExtra("calledFor", "RateUs");
					    MyStartActivityForResult(myIntent, APP_REQUEST_POPUP_RATE_US);
					}
				}
				else
				{
					if(Prefs.getBooleanPref(this, "kPref_AlreadyShowedShareus5", false) == false)
					{
						// 6 posts and at least 7 days since the last popup: ask to share us
						if(count >= 6 && (now - lastTime) >= (1 * 7 * (1000 * 60 * 60 * 24)))
						{
							Prefs.setBooleanPref(this, "kPref_AlreadyShowedShareus5", true);
							Prefs.setIntPref(this, "kPref_PostsCounterInThisSession5", 0);
							Prefs.setLongPref(this, "kPref_LastTimeRateOrShareShown5", now);
							
						    Intent myIntent = new Intent(this, PopupShare.class);
						    myIntent.putExtra("calledFor", "ShareUs");
						    MyStartActivityForResult(myIntent, APP_REQUEST_POPUP_SHARE_US);
						}
					}
				}
			}
    }
    

	//////////////// Post follower //////////////////
    private void ServerFollowGroup(int postCode)
    {
    	// Follows the group; RegisterPostFollowerOk takes the returned record.
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);

			String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "RegisterPostFollower", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
    	} 
		catch (JSONException e){}
    }
    
    /**
     * Sets the result base to 2, takes the returned record and redraws the bottom bar before the
     * welcome alert. A poll follows in 100 ms.
     */
    private void RegisterPostFollowerOk(JSONObject msg, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send RegisterPostFollower OK");
        
        TurnRotatingIndicatorOnOff(false);

        if(msg != null)
        {
			_mNeedToReloadExplore = 2;
			
   			try {
				mRec = new JSONObject(msg.toString());

				UpdateBottomBar();
				
		        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.welcome_to_follow_group), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				
	        } catch (JSONException e1) {}
        }
        
	    // now refresh the chat...
	    StartQueryChat(100);
	}
    
    private void RegisterPostFollowerError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send RegisterPostFollower Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);

        Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    

	//////////////// Post member //////////////////
    private void ServerJoinGroup(int postCode)
    {
    	// If no task could start, a message queued for a pending join-by-post goes back into the
    	// field.
    	JSONObject params = new JSONObject();
    	try 
    	{
	        params.put("responseType", "json");
	        params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);

			String baseUrl = Main.GetServerURL(this)+"/Posts/";
            HttpTask task = StartHttpTask(baseUrl , "RegisterPostMember", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
            else
            	RemoveUnsentMessageFromQueue(postCode);
    	} 
		catch (JSONException e){}
    }
    
    /**
     * When the join came from a pending post, the stored text is sent at once, and the welcome
     * alert and the 100 ms poll are skipped; the send's own reply schedules the poll.
     */
    private void RegisterPostMemberOk(JSONObject msg, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send RegisterPostMember OK");
        
        TurnRotatingIndicatorOnOff(false);

        if(msg != null)
        {
			_mNeedToReloadExplore = 2;
			
   			try
   			{
				mRec = new JSONObject(msg.toString());

				if(_mPendingJoinState == PENDING_JOIN_WAITING_FOR_SEND)
				{
					_mPendingJoinState = PENDING_JOIN_IDLE;

					// continues to sending...
					ServerSendMessage(_mPendingJoinText);
					return;
				}
				else
				{
					UpdateBottomBar();
					
			        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.welcome_to_join_group), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				}
				
	        } catch (JSONException e1) {}
        }
        
	    // now refresh the chat...
	    StartQueryChat(100);
	}
    
    /**
     * The queued message from a join-by-post attempt goes back into the field before the join
     * failure is shown.
     */
    private void RegisterPostMemberError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send RegisterPostMember Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);

        RemoveUnsentMessageFromQueue(Utils.GetIntFromDict(mRec, "Code"));

        Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.could_not_join_group), getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
    

    //////////////// Update User With New Entry //////////////////
    private void UpdateUserWithNewPageWithCategoryCode(int catCode, int subCatCode, int pageCode, int rating)
    {
        // Saves a rating for a category, sub-category or page. The codes and the rating are also
        // kept in the _mTmp fields for the success handler.
        JSONObject params = new JSONObject();
        try
        {
            params.put("responseType", "json");
            params.put("CurrentSessionId", MyApplication.mSessionId);
            params.put("CategoryCode", catCode);
            params.put("SubCategoryCode", subCatCode);
            params.put("PageCode", pageCode);
            params.put("HappinessRate", rating);
            
            String baseUrl = Main.GetServerURL(this)+"/Users/";
            
            _mTmpCatCode = catCode;
            _mTmpSubCatCode = subCatCode;
            _mTmpPageCode = pageCode;
            _mTmpRating = rating;
            
            HttpTask task = StartHttpTask(baseUrl , "UpdateUserHappinessRating", params, false);
            
            if(task != null)
            {
                mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
        } 
    	catch (JSONException e) {}
    }
    
    /**
     * Builds one change string from the first non-zero code, checking category, then sub-category,
     * then page: page 42 rated 7 gives 'Page;42;0;7'. It sends that string, stores the returned
     * molecule data and shows the molecule popup, whose result resumes the pending join.
     */
    private void UpdateUserHappinessRatingOk(JSONArray msg, String mCommand)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send UpdateUserHappinessRating OK");
        
        TurnRotatingIndicatorOnOff(false);


		///////////////// post new rating to server /////////////////
        String szChanges = null;
    	
    	if(_mTmpCatCode != 0)
    	{
    		szChanges = String.format("Category;%d;0;%d", _mTmpCatCode, _mTmpRating);
    	}
    	else
    	if(_mTmpSubCatCode != 0)
    	{
    		szChanges = String.format("SubCategory;%d;0;%d", _mTmpSubCatCode, _mTmpRating);
    	}
    	else
    	if(_mTmpPageCode != 0)
    	{
    		szChanges = String.format("Page;%d;0;%d", _mTmpPageCode, _mTmpRating);
    	}
    	
    	if(szChanges != null)
    	{
    		SendUserChangedRatingToServer(szChanges);
    	}
		
		///////////////// then show molecule /////////////////
		try 
		{
			Utils.MakeAllUserMuleculeMutable(this, msg);
		}
		catch (JSONException e) {}
		
    	Utils.ShowMolecule(this, getString(R.string.you_molecule_was_updated), APP_REQUEST_POPUP_MOLECULE);
	}
    
    private void UpdateUserHappinessRatingError(String message)
    {
        char debugStr = 'e';
        Main.MyLog(debugStr,"dbg: ### Send UpdateUserHappinessRating Error: " +message);
        
        TurnRotatingIndicatorOnOff(false);
	}
    
    /**
     * Resumes what needed the rating: JoinGroup joins now, and TapToCommentAndJoin switches to the
     * send-to-join layout.
     */
    private void btnAfterShowMoleculeDialog()
    {
		if(_mShowingSliderFor.equalsIgnoreCase("JoinGroup"))
		{
			int PostCode = Utils.GetIntFromDict(mRec, "Code");
			
			ServerJoinGroup(PostCode);
		}
		
		if(_mShowingSliderFor.equalsIgnoreCase("TapToCommentAndJoin"))
		{
			_mPendingJoinState = PENDING_JOIN_WAITING_FOR_SEND;
			
			UpdateBottomBar();
		}
    }
    
    //////////////// delayed call - only the last requested function runs /////////////////
	private Handler mCallFuncDelayedHandler = new Handler();
    /**
     * Name of the method to run. A new request replaces the previous one, so only the last one
     * requested runs.
     */
    private String mCallFuncDelayedFuncName;
	private long mCallFuncDelayedStartTime = 0;
	private Runnable mCallFuncDelayedTask = new Runnable() 
	{
	    public void run() 
	    {
	    	if(mCallFuncDelayedStartTime != 0)
	    	{
	    		mCallFuncDelayedHandler.removeCallbacks(mCallFuncDelayedTask);
	        	mCallFuncDelayedStartTime = 0;
	        	
	        	// Names are matched to methods here by hand; an unknown name runs nothing.
	        	if(mCallFuncDelayedFuncName.equalsIgnoreCase("TryToJoinGroup"))
	        		TryToJoinGroup();
	        	
	        	if(mCallFuncDelayedFuncName.equalsIgnoreCase("btnSendPressed"))
	        		btnSendPressed(false);
	        	
	        	if(mCallFuncDelayedFuncName.equalsIgnoreCase("HandleTapOnTapToCommentAndJoin"))
	        		HandleTapOnTapToCommentAndJoin();
	    	}
		}
	};
	
	private void StopCallFuncDelayed()
	{
		if(mCallFuncDelayedStartTime != 0)
		{
			mCallFuncDelayedHandler.removeCallbacks(mCallFuncDelayedTask);
			mCallFuncDelayedStartTime = 0;
		}
	}
	
	private void StartCallFuncDelayed(String funcName, long delay)
	{
		StopCallFuncDelayed();
		
		if(mCallFuncDelayedStartTime == 0)
		{
			mCallFuncDelayedFuncName = funcName;
			
			mCallFuncDelayedStartTime = System.currentTimeMillis();
		    mCallFuncDelayedHandler.removeCallbacks(mCallFuncDelayedTask);
		    mCallFuncDelayedHandler.postDelayed(mCallFuncDelayedTask, delay);
		}
	}


	//////////////// scroll to bottom //////////////////
	private Handler mGotoBottomHandler = new Handler();
	/**
	 * The scroll runs 300 ms after the last TriggerGotoBottom call, with earlier calls merged into
	 * it.
	 */
	private long mGotoBottomStartTime = 0;
	private Runnable mGotoBottomTask = new Runnable() 
	{
	    public void run() 
	    {
	    	if(mGotoBottomStartTime != 0)
	    	{
	    		mGotoBottomHandler.removeCallbacks(mGotoBottomTask);
	    		mGotoBottomStartTime = 0;
	        	
	    	    ScrollToBottom();
	    	}
		}
	};
	
	private void StopGotoBottom()
	{
		if(mGotoBottomStartTime != 0)
		{
			mGotoBottomHandler.removeCallbacks(mGotoBottomTask);
			mGotoBottomStartTime = 0;
		}
	}
	
	private void TriggerGotoBottom()
	{
		StopGotoBottom();
		
		if(mGotoBottomStartTime == 0)
		{
			mGotoBottomStartTime = System.currentTimeMillis();
		    mGotoBottomHandler.removeCallbacks(mGotoBottomTask);
		    mGotoBottomHandler.postDelayed(mGotoBottomTask, 300);
		}
	}
	
	/**
	 * Creates a local message from the current user with Code 0, QueueStatus 'Sending...' and type
	 * 9898. The same object goes into both lists, so it shows at once with a clock icon, and the
	 * list scrolls to the bottom.
	 */
	private void AddMessageToQueueWithPostCode(int PostCode, String PostText)
	{
  	    JSONObject rec = new JSONObject();
		
		try 
		{
			rec.put("MessageText", PostText);
			rec.put("PostCode", PostCode);
			
			String NickName = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
			rec.put("NickName", NickName);
			
			int Code = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			rec.put("UserCode", Code);
			
			rec.put("Code", 0);
			rec.put("QueueStatus", "Sending...");
			rec.put("MessageType", 9898); // my message, pending
			
			mArrQueuedMessages.add(rec);
			mArrMessages.add(rec);
			
		    UpdatePostsList(); // update chat
		    _mStartOnTop = false;
		    TriggerGotoBottom();
		    
		} catch (JSONException e) {}
	}
	
	/**
	 * Gives the server's Code to the first queued record of the same post that still has Code 0.
	 * Records are filled in send order, so with two pending sends the first reply fills the first
	 * record.
	 */
	private void UpdateMessageInQueue(JSONObject newMsg)
	{
	    int PostCode = Utils.GetIntFromDict(newMsg, "PostCode");
	    int MsgCode = Utils.GetIntFromDict(newMsg, "Code");
	    
	    int tot = mArrQueuedMessages.size();
	    JSONObject oldRec;
	    int oldPostCode;
	    int oldMsgCode;
	    
	    for(int i=0; i<tot; i++)
	    {
	    	oldRec = mArrQueuedMessages.get(i);
	    	oldPostCode = Utils.GetIntFromDict(oldRec, "PostCode");
	        if(oldPostCode == PostCode)
	        {
	        	oldMsgCode = Utils.GetIntFromDict(oldRec, "Code");
	        	if(oldMsgCode == 0)
	        	{
	        		try {
						oldRec.put("Code", MsgCode);

						UpdatePostsList(); // update chat
						
					} catch (JSONException e) {}
					
	        		break;
	        	}
	        }
	    }
	}
	
	/**
	 * A message that could not be sent leaves the queue and the list: the first queued record of
	 * the post whose Code is still 0, the one the failed send put there. Its text goes back to the
	 * field, so it can be sent again.
	 */
	private void RemoveUnsentMessageFromQueue(int PostCode)
	{
	    for(int i=0, tot=mArrQueuedMessages.size(); i<tot; i++)
	    {
	    	JSONObject oldRec = mArrQueuedMessages.get(i);
	    	if(Utils.GetIntFromDict(oldRec, "PostCode") == PostCode && Utils.GetIntFromDict(oldRec, "Code") == 0)
	    	{
	    		mArrQueuedMessages.remove(i);
	    		mArrMessages.remove(oldRec);
	    		_txtPost.setText(Utils.GetStringFromDict(oldRec, "MessageText"));
	    		UpdatePostsList(); // update chat
	    		break;
	    	}
	    }
	}
	
	/**
	 * Returns the index in mArrQueuedMessages of the record with the same PostCode and Code, or
	 * -1. A queued record still at Code 0 matches only a message whose Code is also 0.
	 */
	private int IsMessageInQueue(JSONObject rec)
	{
	    int ChatCode = Utils.GetIntFromDict(rec, "PostCode");
	    int MsgCode = Utils.GetIntFromDict(rec, "Code");
	    
	    int tot = mArrQueuedMessages.size();
	    JSONObject oldRec;
	    int oldPostCode;
	    int oldMsgCode;
	    
	    for(int i=0; i<tot; i++)
	    {
	    	oldRec = mArrQueuedMessages.get(i);
	    	oldPostCode = Utils.GetIntFromDict(oldRec, "PostCode");
	    	oldMsgCode = Utils.GetIntFromDict(oldRec, "Code");
	    	if(oldPostCode == ChatCode && oldMsgCode == MsgCode)
	    		return i;
	    }
	    
	    return -1;
	}
	

    //////////////////////// Show / Hide help //////////////////////////
    @SuppressLint("NewApi") private void CloseHelp(boolean animating)
    {
    	// Hides whichever help overlay is visible. When animating, a 1000 ms fade is started and
    	// visibility is set to GONE right after; otherwise alpha drops to 0 at once.
    	if(_viewHelpCanSetGroupName.getVisibility() == View.VISIBLE)
    	{
    		if(animating)
    		{
	    		Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation [alpha from fully visible to invisible](float fromAlpha, float toAlpha)
	    		fadeOut.setInterpolator(new AccelerateInterpolator());
	    		fadeOut.setDuration(1000);
	    		_viewHelpCanSetGroupName.startAnimation(fadeOut);
	    		_viewHelpCanSetGroupName.setVisibility(View.GONE);
    		}
    		else
    		{
				_viewHelpCanSetGroupName.setAlpha(0);
				_viewHelpCanSetGroupName.setVisibility(View.GONE);
    		}
    	}
    	
    	if(_viewHelpCanManageMembers.getVisibility() == View.VISIBLE)
    	{
    		if(animating)
    		{
	    		Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation [alpha from fully visible to invisible](float fromAlpha, float toAlpha)
	    		fadeOut.setInterpolator(new AccelerateInterpolator());
	    		fadeOut.setDuration(1000);
	    		_viewHelpCanManageMembers.startAnimation(fadeOut);
	    		_viewHelpCanManageMembers.setVisibility(View.GONE);
    		}
    		else
    		{
				_viewHelpCanManageMembers.setAlpha(0);
				_viewHelpCanManageMembers.setVisibility(View.GONE);
    		}
    	}
    }
    
    private void OpenHelpAnimating(boolean bForCanSetName)
    {
    	OpenHelp(true, bForCanSetName);
    }
    
    /**
     * Shows one overlay: the group-name help when bForCanSetName is true, the manage-members help
     * when false. It fades in over 1000 ms when animating, and an overlay that is already visible
     * is left alone.
     */
    @SuppressLint("NewApi") private void OpenHelp(boolean animating, boolean bForCanSetName)
    {
    	if(bForCanSetName)
    	{
	    	if(_viewHelpCanSetGroupName.getVisibility() != View.VISIBLE)
	    	{
	    		if(animating)
	    		{
		    		_viewHelpCanSetGroupName.setVisibility(View.VISIBLE);
		    		
		    		Animation fadeIn = new AlphaAnimation(0, 1);  // AlphaAnimation [alpha from fully invisible to fully visible](float fromAlpha, float toAlpha)
		    		fadeIn.setInterpolator(new DecelerateInterpolator());
		    		fadeIn.setDuration(1000);
		    		_viewHelpCanSetGroupName.startAnimation(fadeIn);
		    		_viewHelpCanSetGroupName.setAlpha(1);
	    		}
	    		else
	    		{
	                _viewHelpCanSetGroupName.setAlpha(1);
		    		_viewHelpCanSetGroupName.setVisibility(View.VISIBLE);
	    		}
	    	}
    	}
    	else
    	{
	    	if(_viewHelpCanManageMembers.getVisibility() != View.VISIBLE)
	    	{
	    		if(animating)
	    		{
		    		_viewHelpCanManageMembers.setVisibility(View.VISIBLE);
		    		
		    		Animation fadeIn = new AlphaAnimation(0, 1);  // AlphaAnimation [alpha from fully invisible to fully visible](float fromAlpha, float toAlpha)
		    		fadeIn.setInterpolator(new DecelerateInterpolator());
		    		fadeIn.setDuration(1000);
		    		_viewHelpCanManageMembers.startAnimation(fadeIn);
		    		_viewHelpCanManageMembers.setAlpha(1);
	    		}
	    		else
	    		{
	                _viewHelpCanManageMembers.setAlpha(1);
		    		_viewHelpCanManageMembers.setVisibility(View.VISIBLE);
	    		}
	    	}
    	}
    }
    
    /**
     * Acts once per entry and returns true when a help overlay is showing. Only the admin of a
     * group chat gets help. First comes the set-name help if the group has no Name; otherwise the
     * manage-members help if there are more than 4 members. Each shows at most once, counted in
     * prefs.
     */
    private boolean MaybeShowHelpPopups()
    {
    	if(_mJustEnteredScreen == false)
    		return false;
    	_mJustEnteredScreen = false;
    	
    	if(_viewHelpCanSetGroupName.getVisibility() == View.VISIBLE)
    		return true;
    	
    	if(_viewHelpCanManageMembers.getVisibility() == View.VISIBLE)
    		return true;
    	
    	if(_mIsAdmin == false)
    		return false;
    	
    	if(_mOneOnOneChat)
    		return false;

		String Name;
		
		Name = Utils.GetStringFromDict(mRec, "Name");
		if(Name.length() == 0)
		{
        	int tot = Prefs.getIntPref(this, "kPref_TotalCanSetNameShown", 0);
        	if(tot < 1)
        	{
            	Prefs.setIntPref(this, "kPref_TotalCanSetNameShown", tot + 1);
            	OpenHelpAnimating(true);
            	return true;
        	}
		}

		int CurrentMembersNumber = Utils.GetIntFromDictWithDef(mRec, "CurrentMembersNumber", -1);
		if(CurrentMembersNumber > 4)
		{
        	int tot = Prefs.getIntPref(this, "kPref_TotalTimesEnteredGroup", 0);
        	if(tot < 1)
        	{
            	Prefs.setIntPref(this, "kPref_TotalTimesEnteredGroup", tot + 1);
            	OpenHelpAnimating(false);
            	return true;
        	}
		}
		
    	return false;
    }
    
    
	//////////////////////// Adapters //////////////////////////
    static class ActIndCellHolder 
    {
		/**
		 * Spinner row's image, which getView starts rotating.
		 */
		ImageView actInd;
    }
    
    static class MessageCellHolder 
    {
		/**
		 * Subviews of a message row. index is the position given to InitMessageCellWithName.
		 */
		RelativeLayout relDateTitle;
		FontableTextView lblDateTitle;
		View relSpacer;
		
		Button btnUser;
		ImageView imgLeftArrow;
		RelativeLayout relArea;
		ImageView imgRightArrow;
		ImageView imgClock;
		
		FontableTextView lblName;
		FontableTextView lblProfile;

		FontableTextView lblText;
		FontableTextView lblTime;
		
		LinearLayout linLikeAndComments;
	    FontableTextView lblLikes;
	    FontableTextView lblComments;
		RelativeLayout relOrangeShare;
		RelativeLayout relLikeAndShare;
		RelativeLayout relBlueLike;
		ImageView imgBlueLike;

		int index;
    }
    
    static class UserChangedRatingCellHolder 
    {
		/**
		 * Subviews of a rating-change row, filled by InitUserChangedRatingCell.
		 */
		RelativeLayout relDateTitle;
		FontableTextView lblDateTitle;
		View relSpacer;
		
		Button btnUser;
		ImageView imgLeftArrow;
		RelativeLayout relArea;
		ImageView imgRightArrow;

		iOSCircleProgressBar barNewRating;
		FontableTextView lblNewRating;
		FontableTextView lblMissyChanged;
		FontableTextView lblCareerHappiness;
		FontableTextView lblFrom7to8; 
		FontableTextView lblAskAboutIt;
		FontableTextView lblTime;
		
		int index;
    }
    
    private class PostsListAdapter extends BaseAdapter
    {
        /**
         * Row layout: position 0 is the opening post, positions 1..n show mArrMessages[0..n-1],
         * and a last row shows the admin teaser when there is one. During the initial query there
         * is no post row, and position p shows mArrMessages[p].
         */
        private LayoutInflater mInflater;
        private ChatScreen mCtx;
        
        public PostsListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mCtx = (ChatScreen)context;
        }

        /**
         * Empty on purpose: rows read mArrMessages and mRec directly, so notifyDataSetChanged is
         * enough.
         */
        public void UpdateData()
        {
        }

        /**
         * 4 messages and a teaser give 6 rows; without the teaser, 5.
         */
        public int getCount()
        {
        	if(_mInInitialQuery)
        		return mArrMessages.size();
        	
        	if(mAdminTeaser != null)
        		return 1 + 1 + mArrMessages.size(); // first message & messages & admin teaser
        	else
        		return 1 + mArrMessages.size(); // first message & messages
        }

        /**
         * Items are just positions; getView reads the data itself.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int in_position, View convertView, ViewGroup parent)
        {
            // After the initial load, row 0 is the opening post. The admin sees it as their own
            // message: index 1 and no name, which gives the right-hand light blue bubble with the
            // user button hidden. Everyone else sees the blue post with the author's name and
            // Main.CalcDisplayProfileForManagerOfGroup text. Likes and share show except in
            // one-on-one chats.
            if(_mInInitialQuery == false && in_position == 0)
            {
            	String trg = Main.CalcDisplayProfileForManagerOfGroup(mRec, false, false);
    	        String SenderName = Utils.TrimNickname(Utils.GetStringFromDict(mRec, "UserNickName"));
    	        if(SenderName == null || SenderName.length() == 0 || SenderName.equalsIgnoreCase("."))
    	            SenderName = "Anonymous";
    	        
    	        String PostText = Utils.GetStringFromDict(mRec, "PostText");
    	        
            	String PostTime = Utils.GetStringFromDict(mRec, "CreatedOnAsString");
	            String dateCreatedOn = Utils.textFromDateString(PostTime, false, true);
	            String dateTitle = Utils.textFromDateString(PostTime, true, false);
            	
		        int UserCode = Utils.GetIntFromDict(mRec, "UserCode");
	        	
	        	if(_mIsAdmin)
	        	{
			        String szAvatarIndex = Utils.GetStringFromDict(mAvatarsDict, String.valueOf(UserCode));
					int AvatarIndex = 1;
					if(szAvatarIndex != null && szAvatarIndex.length() != 0)
						AvatarIndex = Integer.valueOf(szAvatarIndex);
	                convertView = mInflater.inflate(R.layout.list_item_message_cell, null);
	                InitMessageCellWithName(convertView, null, null, PostText, dateCreatedOn, dateTitle, AvatarIndex, 1, false, 1, 0, false, !_mOneOnOneChat);
	        	}
	        	else
	        	{
	                convertView = mInflater.inflate(R.layout.list_item_message_cell, null);
	                InitMessageCellWithName(convertView, SenderName, trg, PostText, dateCreatedOn, dateTitle, 1, in_position, false, 1, 0, false, !_mOneOnOneChat);
	        	}
            }
            else
            {
            	// Message rows are offset by one for the post row, except during the initial
            	// query.
            	int index = in_position - 1;
            	
            	if(_mInInitialQuery)
            		index = in_position;
            	
            	if(index < mArrMessages.size())
            	{
	                JSONObject message = mArrMessages.get(index);

	                String PostText = Utils.FixMessageText(message, "MessageText", "MessageType", "NickName");
	                
	                // The placeholder record is drawn as a rotating spinner row.
	                if(PostText.equalsIgnoreCase("Show ActInd"))
	                {
	                	convertView = mInflater.inflate(R.layout.list_item_act_ind, null);
	                	
	                	ActIndCellHolder holder = new ActIndCellHolder();
	                	
		                holder.actInd = (ImageView)convertView.findViewById(R.id.actInd);
		                
		                convertView.setTag(holder);
	
	                	holder.actInd.setImageResource(R.anim.xml_rotate_white);
	    				Animation animation = AnimationUtils.loadAnimation(mCtx, R.anim.xml_rotate_white);
	    				holder.actInd.startAnimation(animation);
	                }
	                else
	                {
				        String PostTime = Utils.GetStringFromDict(message, "CreatedOnAsString");
			            String dateCreatedOn = Utils.textFromDateString(PostTime, false, true);
				        
		                String SenderName = Utils.TrimNickname(Utils.GetStringFromDict(message, "NickName"));
		    	        if(SenderName == null || SenderName.length() == 0 || SenderName.equalsIgnoreCase("."))
		    	            SenderName = "Anonymous";
	
		    	        int MessageType = Utils.GetIntFromDict(message, "MessageType");
			            
		    	        int UserCode = Utils.GetIntFromDict(message, "UserCode");
			            // The current user's own plain and queued messages, types 1 and 9898, get
			            // no name, which puts them on the right.
			            if(UserCode == Utils.GetIntFromDict(MyApplication.mUserDict, "Code"))
			            	if(MessageType == 1 || MessageType == 9898)
			            		SenderName = null;  // set not to display sender name
	    	        
	    	        	String dateTitle = Utils.GetStringFromDict(message, "dateTitle");
	                
				        String szAvatarIndex = Utils.GetStringFromDict(mAvatarsDict, String.valueOf(UserCode));
						int AvatarIndex = 1;
						if(szAvatarIndex != null && szAvatarIndex.length() != 0)
							AvatarIndex = Integer.valueOf(szAvatarIndex);
			        	
		            	// A non-admin sees the manager's messages with avatar 0, the admin icon.
		            	// The admin's own messages get -1, which matches no avatar case.
		            	if(_mIsAdmin == false && UserCode == _mAdminCode) // for non admins, the manager gets the admin icon
		            		AvatarIndex = 0;

		            	if(_mIsAdmin && UserCode == _mAdminCode)
		            		AvatarIndex = -1;

		            	if(AvatarIndex == 0 && UserCode != _mAdminCode)
		            		AvatarIndex = 0;
		            	
			            boolean bInQueue = false;
			            String QueueStatus = Utils.GetStringFromDict(message, "QueueStatus");
			            if(QueueStatus != null && QueueStatus.length() > 0)
			            {
			            	bInQueue = true;
			            }
			            
	        			// Type 4 uses its own layout. Every other type uses the message cell
	        			// without a likes bar, with the avatar grayed for type 3 or for a sender
	        			// no longer in the group.
	        			if(MessageType == 4) // 4 = user changed happiness rating
        				{
				            convertView = mInflater.inflate(R.layout.list_item_user_changed_rating_cell, null);
				            boolean bUserNotInGroup = UserIsInGroup(UserCode) == null ? true:false;
				            
				            InitUserChangedRatingCell(convertView, message, dateCreatedOn, dateTitle, AvatarIndex, in_position, bUserNotInGroup);
        				}
        				else
        				{
				            convertView = mInflater.inflate(R.layout.list_item_message_cell, null);
				            InitMessageCellWithName(convertView, SenderName, null, PostText, dateCreatedOn, dateTitle, AvatarIndex, in_position, bInQueue, MessageType, in_position,
				            	(MessageType == 3) || (UserIsInGroup(UserCode) == null), false);
        				}
	                }
            	}
            	else
            	if(mAdminTeaser != null)
            	{
	        		// Rows past the messages show the admin teaser. Only type 9999 fills in its
	        		// text, using 'life' when no item name was stored.
	        		int MessageType = Utils.GetIntFromDict(mAdminTeaser, "MessageType");
	        		
    	        	switch(MessageType)
        			{
	        			case 9999:
	            			convertView = mInflater.inflate(R.layout.list_item_admin_teaser_cell, null);
	            			
	        				String TargetHapinessRateItemName = Utils.GetStringFromDict(mAdminTeaser, "TargetHapinessRateItemName");
	        				if(TargetHapinessRateItemName.length() == 0)
	        					TargetHapinessRateItemName = "life";
	        	    		
	        				String tit1 = String.format(getString(R.string.admin_teaser_remove_users_1), TargetHapinessRateItemName);
	
	        				FontableTextView lblAdminTeaser1 = (FontableTextView)convertView.findViewById(R.id.lblAdminTeaser1);
	    	    			lblAdminTeaser1.setText(tit1);
	    	    			break;
        			}
            	}
            }
            
            return convertView;
        }
        
        /**
         * Splits MessageText on '||': part 2 is the item name, 4 the nickname, 5 the old rating
         * and 6 the new one. The new rating must be an integer, since it drives the circle bar.
         * With parts 'X', 'N', '7' and '8' in those places, the row reads 'N changed', 'X
         * happiness', 'from 7 to 8' and '8.0'.
         */
        private void InitUserChangedRatingCell(View convertView, JSONObject message, String time, String dateTitle, int imageIndex, int index, boolean bUserNotInGroup)
        {
        	UserChangedRatingCellHolder holder = new UserChangedRatingCellHolder();
            
            holder.relDateTitle = (RelativeLayout)convertView.findViewById(R.id.relDateTitle);
            holder.lblDateTitle = (FontableTextView)convertView.findViewById(R.id.lblDateTitle);
            holder.relSpacer = (View)convertView.findViewById(R.id.relSpacer);

    		holder.btnUser = (Button)convertView.findViewById(R.id.btnUser);
            holder.imgLeftArrow = (ImageView)convertView.findViewById(R.id.imgLeftArrow);
            holder.relArea = (RelativeLayout)convertView.findViewById(R.id.relArea);
            holder.imgRightArrow = (ImageView)convertView.findViewById(R.id.imgRightArrow);

            holder.barNewRating = (iOSCircleProgressBar)convertView.findViewById(R.id.barNewRating);
        	holder.lblNewRating = (FontableTextView)convertView.findViewById(R.id.lblNewRating);
            holder.lblMissyChanged = (FontableTextView)convertView.findViewById(R.id.lblMissyChanged);
            holder.lblCareerHappiness = (FontableTextView)convertView.findViewById(R.id.lblCareerHappiness);
            holder.lblFrom7to8 = (FontableTextView)convertView.findViewById(R.id.lblFrom7to8); 
            holder.lblAskAboutIt = (FontableTextView)convertView.findViewById(R.id.lblAskAboutIt);
            holder.lblTime = (FontableTextView)convertView.findViewById(R.id.lblTime);

            holder.index = index;
            
            convertView.setTag(holder);
            
            String targetItemName = "";
            String NickName = "";
            String fromRating = "";
            String toRating = "";
            
        	String msg = Utils.GetStringFromDict(message, "MessageText");
        	ArrayList<String> parts = Utils.MySplit(msg, "||");
        	
        	if(parts.size() >= 3)
        		targetItemName = parts.get(2);
        	
        	if(parts.size() >= 5)
        		NickName = parts.get(4);
        	
        	if(parts.size() >= 6)
        		fromRating = parts.get(5);
        	
        	if(parts.size() >= 7)
        		toRating = parts.get(6);
            
        	String name = NickName;
       	    
        	if(dateTitle != null && dateTitle.length() > 0)
       	    {
       	    	holder.relDateTitle.setVisibility(View.VISIBLE);
       	    	holder.relSpacer.setVisibility(View.GONE);
       	    	holder.lblDateTitle.setText(dateTitle);
       	    }
       	    else
       	    {
       	    	holder.relDateTitle.setVisibility(View.GONE);
       	    	holder.relSpacer.setVisibility(View.VISIBLE);
   	    	}
        	
    	    // Index 0 or avatar 0 shows the admin icon. Otherwise avatars 1..10 pick a matching
    	    // icon, any other value shows none, and a sender no longer in the group turns gray.
    	    if(index == 0 || imageIndex == 0)
    	    {
    	    	holder.btnUser.setVisibility(View.VISIBLE);
    	    	holder.btnUser.setBackgroundResource(R.drawable.admin_icon);
    	    }
    	    else
    	    {
        	    if(name == null)
        	    {
        	    	holder.btnUser.setVisibility(View.INVISIBLE);
        	    }
        	    else
        	    {
        	    	holder.btnUser.setVisibility(View.VISIBLE);
                    int nameColor = 0;
                    
                	switch (imageIndex)
        			{
	                    case 1:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_01);
		    		         nameColor = Utils.ColorWithRGB(223, 46, 68);
		    		         break;
		                    case 2:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_02);
	    		             nameColor = Utils.ColorWithRGB(252, 91, 51);
		    		         break;
		                    case 3:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_03);
	    		             nameColor = Utils.ColorWithRGB(254, 186, 46);
		    		         break;
		                    case 4:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_04);
	    		             nameColor = Utils.ColorWithRGB(113, 191, 57);
		    		         break;
		                    case 5:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_05);
	    		             nameColor = Utils.ColorWithRGB(45, 104, 16);
		    		         break;
		                    case 6:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_06);
	    		             nameColor = Utils.ColorWithRGB(12, 92, 119);
		    		         break;
		                    case 7:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_07);
	    		             nameColor = Utils.ColorWithRGB(31, 172, 211);
		    		         break;
		                    case 8:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_08);
	    		             nameColor = Utils.ColorWithRGB(137, 232, 246);
		    		         break;
		                    case 9:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_09);
	    		             nameColor = Utils.ColorWithRGB(87, 50, 107);
		    		         break;
		                    case 10:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_10);
	    		             nameColor = Utils.ColorWithRGB(160, 36, 96);
		    		         break;
	        			default:
		            		 holder.btnUser.setBackgroundResource(0);
	        				 break;
        			}
                	
                	// but turn gray if no longer in group...
                	if(bUserNotInGroup)
                	{
	            	    holder.btnUser.setBackgroundResource(R.drawable.user_icon_gray);
                	}
        	    }
    	    }
    	    
            if(name == null)
            {
		        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_lt_blue_no_border);
                holder.imgLeftArrow.setVisibility(View.GONE);
    	        holder.imgRightArrow.setBackgroundResource(R.drawable.lightblue_bubble_triangle);
    	        holder.imgRightArrow.setVisibility(View.VISIBLE);
            }
            else
            {
		        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_gray_no_border);
                holder.imgLeftArrow.setVisibility(View.VISIBLE);
    	        holder.imgLeftArrow.setBackgroundResource(R.drawable.gray_bubble_triangle);
                holder.imgRightArrow.setVisibility(View.GONE);
            }

            holder.barNewRating.SetCircleWithValue(Integer.valueOf(toRating));
            holder.lblNewRating.setText(String.format("%s.0", toRating));
    	    holder.lblMissyChanged.setText(String.format("%s changed", NickName));
    	    holder.lblCareerHappiness.setText(String.format("%s happiness", targetItemName));
    	    holder.lblFrom7to8.setText(String.format("from %s to %s", fromRating, toRating));
    	    if(time != null && time.length() > 0)
    	    {
    	    	holder.lblTime.setText(time);
    	    }
			

            /////////// action possibilities for some of the elements ////////////
    	    holder.btnUser.setTag(String.valueOf(index));
    	    // The tag carries the row position that btnUserPressed maps back to a record.
    	    holder.btnUser.setOnClickListener(new View.OnClickListener()
            {
	    		public void onClick(View v)
	    		{
	    	        Main.PlayButtonClick(ChatScreen.this);
	    	        
	    			int at = Integer.valueOf((String)v.getTag());
	    			btnUserPressed(at);
        		}
        	});
        }

        /**
         * Fills a message row. index 0 selects the blue post style; otherwise msgType picks the
         * bubble. Type 2 gets blue text on gray. Types 1 and 9898 get light blue on the right when
         * name is null, else gray on the left. Type 3 is all gray, other types dark gray with
         * white text. buttonsTag goes on the tappable parts to identify the row.
         */
        private void InitMessageCellWithName(View convertView, String name, String profile, String body, String time, String dateTitle, int imageIndex,
        		int index, boolean bInQueue, int msgType, int buttonsTag, boolean bUserNotInGroup, boolean bHasLikesAndStuff)
        {
            MessageCellHolder holder = new MessageCellHolder();
            
            holder.relDateTitle = (RelativeLayout)convertView.findViewById(R.id.relDateTitle);
            holder.lblDateTitle = (FontableTextView)convertView.findViewById(R.id.lblDateTitle);
            holder.relSpacer = (View)convertView.findViewById(R.id.relSpacer);

    		holder.btnUser = (Button)convertView.findViewById(R.id.btnUser);
            holder.imgLeftArrow = (ImageView)convertView.findViewById(R.id.imgLeftArrow);
            holder.relArea = (RelativeLayout)convertView.findViewById(R.id.relArea);
            holder.imgRightArrow = (ImageView)convertView.findViewById(R.id.imgRightArrow);
            holder.imgClock = (ImageView)convertView.findViewById(R.id.imgClock);

        	holder.lblName = (FontableTextView)convertView.findViewById(R.id.lblName);
            holder.lblProfile = (FontableTextView)convertView.findViewById(R.id.lblProfile);
            holder.lblText = (FontableTextView)convertView.findViewById(R.id.lblText);
            holder.lblTime = (FontableTextView)convertView.findViewById(R.id.lblTime);
            
            holder.linLikeAndComments = (LinearLayout)convertView.findViewById(R.id.linLikeAndComments);
            holder.lblLikes = (FontableTextView)convertView.findViewById(R.id.lblLikes);
            holder.lblComments = (FontableTextView)convertView.findViewById(R.id.lblComments);
            holder.relOrangeShare = (RelativeLayout)convertView.findViewById(R.id.relOrangeShare);
            
            holder.relLikeAndShare = (RelativeLayout)convertView.findViewById(R.id.relLikeAndShare);
            holder.relBlueLike = (RelativeLayout)convertView.findViewById(R.id.relBlueLike);
            holder.imgBlueLike = (ImageView)convertView.findViewById(R.id.imgBlueLike);
            
            holder.index = index;                

            convertView.setTag(holder);

            
			int textColor = Utils.ColorWithRGB(88, 88, 88);
	        int whiteColor = 0xFFFFFFFF;
            int nameColor = 0xFF585858;
            
       	    if(dateTitle != null && dateTitle.length() > 0)
       	    {
       	    	holder.relDateTitle.setVisibility(View.VISIBLE);
       	    	holder.relSpacer.setVisibility(View.GONE);
       	    	holder.lblDateTitle.setText(dateTitle);
       	    }
       	    else
       	    {
       	    	holder.relDateTitle.setVisibility(View.GONE);
       	    	holder.relSpacer.setVisibility(View.VISIBLE);
   	    	}

            // The clock icon marks a message still in the queue.
            holder.imgClock.setVisibility(bInQueue ? View.VISIBLE:View.GONE);
            
    	    // The admin icon is used for the post row and for avatar 0; with avatar 0, a sender
    	    // who left the group is shown gray instead.
    	    if(index == 0 || imageIndex == 0)
    	    {
    	    	holder.btnUser.setVisibility(View.VISIBLE);
    	    	holder.btnUser.setBackgroundResource(R.drawable.admin_icon);
    	    	
    	    	if(imageIndex == 0 && bUserNotInGroup)
    	    	{
        	    	holder.btnUser.setBackgroundResource(R.drawable.user_icon_gray);
    	    	}
    	    }
    	    else
    	    {
        	    if(name == null)
        	    {
        	    	holder.btnUser.setVisibility(View.INVISIBLE);
        	    }
        	    else
        	    {
        	    	holder.btnUser.setVisibility(View.VISIBLE);
                    
                	switch (imageIndex)
        			{
	                    case 1:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_01);
		    		         nameColor = Utils.ColorWithRGB(223, 46, 68);
		    		         break;
		                    case 2:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_02);
	    		             nameColor = Utils.ColorWithRGB(252, 91, 51);
		    		         break;
		                    case 3:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_03);
	    		             nameColor = Utils.ColorWithRGB(254, 186, 46);
		    		         break;
		                    case 4:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_04);
	    		             nameColor = Utils.ColorWithRGB(113, 191, 57);
		    		         break;
		                    case 5:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_05);
	    		             nameColor = Utils.ColorWithRGB(45, 104, 16);
		    		         break;
		                    case 6:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_06);
	    		             nameColor = Utils.ColorWithRGB(12, 92, 119);
		    		         break;
		                    case 7:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_07);
	    		             nameColor = Utils.ColorWithRGB(31, 172, 211);
		    		         break;
		                    case 8:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_08);
	    		             nameColor = Utils.ColorWithRGB(137, 232, 246);
		    		         break;
		                    case 9:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_09);
	    		             nameColor = Utils.ColorWithRGB(87, 50, 107);
		    		         break;
		                    case 10:
		            		 holder.btnUser.setBackgroundResource(R.drawable.user_icon_10);
	    		             nameColor = Utils.ColorWithRGB(160, 36, 96);
		    		         break;
	        			default:
		            		 holder.btnUser.setBackgroundResource(0);
	        				 break;
        			}
                	
                	// but turn gray if no longer in group...
                	if(bUserNotInGroup)
                	{
	            	    holder.btnUser.setBackgroundResource(R.drawable.user_icon_gray);
                	}
        	    }
    	    }
    	    
            // Likes, comments and the like state all come from mRec, the group, not from the row's
            // message.
            if(bHasLikesAndStuff)
            {
    			holder.linLikeAndComments.setVisibility(View.VISIBLE);
    			holder.relLikeAndShare.setVisibility(View.VISIBLE);
    			
            	// Compute likes & comments
    			{
	            	int LikesNumber = Utils.GetIntFromDict(mRec, "LikesNumber");
	            	// LikesNumber 3 shows '3 likes'.
	            	holder.lblLikes.setText(String.format("%d likes", LikesNumber));
	
	    			int CommentsNumber = Utils.GetIntFromDict(mRec, "Messages_TotalMessagesNumber"); 
	    			holder.lblComments.setText(String.format("%d comments", CommentsNumber));
    			}
    			
    			// Handle like
				{
		            int Code = Utils.GetIntFromDictWithDef(mRec, "Code", -1);
		            
				    boolean I_Liked = Utils.AlreadyLikedThisPost(Code);
				    holder.imgBlueLike.setBackgroundResource(I_Liked ? R.drawable.icon_like_on:R.drawable.icon_like_off);
    			}
			}
			else
			{
    			holder.linLikeAndComments.setVisibility(View.GONE);
    			holder.relLikeAndShare.setVisibility(View.GONE);
			}
            
            if(index == 0) // first (group) message is always blue
            {
    	        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_with_blue_border);
                holder.imgLeftArrow.setVisibility(View.VISIBLE);
                holder.imgLeftArrow.setBackgroundResource(R.drawable.blue_bubble_triangle);
                holder.imgRightArrow.setVisibility(View.GONE);
                
                holder.lblName.setTextColor(textColor);
                holder.lblProfile.setTextColor(textColor);
                holder.lblText.setTextColor(textColor);
                holder.lblTime.setTextColor(Utils.ColorWithRGB(181, 181, 181));

                Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
                holder.lblName.setTypeface(myTypeface);
                holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
                holder.lblProfile.setTypeface(myTypeface);
                holder.lblProfile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-l.ttf");
                holder.lblText.setTypeface(myTypeface);
                holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
                holder.lblTime.setTypeface(myTypeface);
                holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
            }
            else
            {
            	switch(msgType)
            	{
                	case 2:
            		{
    	    	        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_gray_no_border);
    	                holder.imgLeftArrow.setVisibility(View.VISIBLE);
    	                holder.imgLeftArrow.setBackgroundResource(R.drawable.gray_bubble_triangle);
    	                holder.imgRightArrow.setVisibility(View.GONE);
    	                
    	                holder.lblName.setTextColor(0xFF35BDDA);
    	                holder.lblProfile.setTextColor(0xFF35BDDA);
    	                holder.lblText.setTextColor(0xFF35BDDA);
    	                holder.lblTime.setTextColor(0xFFA6A6A6);

    	                Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
    	                holder.lblName.setTypeface(myTypeface);
    	                holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    	                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
    	                holder.lblText.setTypeface(myTypeface);
    	                holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);
    	
    	                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
    	                holder.lblTime.setTypeface(myTypeface);
    	                holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
            			break;
                	}
                	
                	case 1: // my messages without a name go to the right
        	    	case 9898:
            			if(name == null)
            			{
    	    	            holder.relArea.setBackgroundResource(R.drawable.rounded_rect_lt_blue_no_border);
			                holder.imgLeftArrow.setVisibility(View.GONE);
	            	        holder.imgRightArrow.setBackgroundResource(R.drawable.lightblue_bubble_triangle);
	            	        holder.imgRightArrow.setVisibility(View.VISIBLE);
	            	        
    	                	holder.lblName.setTextColor(nameColor);
    	                	holder.lblProfile.setTextColor(whiteColor);
		                    holder.lblText.setTextColor(textColor);
		                    holder.lblTime.setTextColor(Utils.ColorWithRGB(181, 181, 181));

		                    Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
	                        holder.lblName.setTypeface(myTypeface);
	                        holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
	                        holder.lblText.setTypeface(myTypeface);
	                        holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
	                        holder.lblTime.setTypeface(myTypeface);
	                        holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
            			}
            			else
                		{
		        	        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_gray_no_border);
	            	        holder.imgLeftArrow.setVisibility(View.VISIBLE);
	            	        holder.imgLeftArrow.setBackgroundResource(R.drawable.gray_bubble_triangle);
		                    holder.imgRightArrow.setVisibility(View.GONE);
		                    
	                    	holder.lblName.setTextColor(nameColor);
	                    	holder.lblProfile.setTextColor(whiteColor);
		                    holder.lblText.setTextColor(textColor);
		                    holder.lblTime.setTextColor(Utils.ColorWithRGB(181, 181, 181));

		                    Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
		                    holder.lblName.setTypeface(myTypeface);
	                        holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
	                        holder.lblText.setTypeface(myTypeface);
	                        holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
	                        holder.lblTime.setTypeface(myTypeface);
	                        holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
                		}
            			break;
            			
                	case 3: // user left the group
                		{
        	    	        holder.relArea.setBackgroundResource(R.drawable.rounded_rect_gray_no_border);
        	                holder.imgLeftArrow.setVisibility(View.VISIBLE);
        	                holder.imgLeftArrow.setBackgroundResource(R.drawable.gray_bubble_triangle);
        	                holder.imgRightArrow.setVisibility(View.GONE);
        	                
        	                nameColor = 0xFFA6A6A6;
        	                holder.lblName.setTextColor(nameColor);
        	                holder.lblProfile.setTextColor(nameColor);
        	                holder.lblText.setTextColor(nameColor);
        	                holder.lblTime.setTextColor(nameColor);

        	                Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
        	                holder.lblName.setTypeface(myTypeface);
        	                holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

        	                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
        	                holder.lblText.setTypeface(myTypeface);
        	                holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);
        	
        	                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
        	                holder.lblTime.setTypeface(myTypeface);
        	                holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
                			break;
                		}
                		
                	case 4: // user changed rating - has its own cell
                		break;
            			
            		default:
            			{
	            			holder.relArea.setBackgroundResource(R.drawable.rounded_rect_dark_gray_no_border);
                            if(name == null)
                            {
                				holder.imgLeftArrow.setVisibility(View.GONE);
        	        	        holder.imgRightArrow.setBackgroundResource(R.drawable.dark_gray_right_bubble_triangle);
        	        	        holder.imgRightArrow.setVisibility(View.VISIBLE);
                            }
                            else
                            {
	            	            holder.imgLeftArrow.setVisibility(View.VISIBLE);
        		                holder.imgLeftArrow.setBackgroundResource(R.drawable.dark_gray_left_bubble_triangle);
                                holder.imgRightArrow.setVisibility(View.GONE);
                            }
	        	            
	                        holder.lblName.setTextColor(nameColor);
	                        holder.lblProfile.setTextColor(whiteColor);
	                        holder.lblText.setTextColor(whiteColor);
	                        holder.lblTime.setTextColor(whiteColor);
	        
	                        Typeface myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-m.ttf");
	                        holder.lblName.setTypeface(myTypeface);
	                        holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);
	
    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
		                    holder.lblText.setTypeface(myTypeface);
	                        holder.lblText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)16.0);

    		                myTypeface = Typeface.createFromAsset(ChatScreen.this.getAssets(), "fonts/ubuntu-r.ttf");
	                        holder.lblTime.setTypeface(myTypeface);
	                        holder.lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12.5);
            			}
            			break;
            	}
            }
    	    
    	    // The name and profile lines show only for type 1 messages with a non-empty value; the
    	    // name is followed by ':'.
    	    if(name == null || name.length() <= 0 || msgType != 1)
    	    {
    	    	holder.lblName.setVisibility(View.GONE);
    	    }
    	    else
    	    {
            	holder.lblName.setText(name +":");
            	holder.lblName.setVisibility(View.VISIBLE);
    	    }
            
    	    if(profile == null || profile.length() <= 0 || msgType != 1)
    	    {
	            holder.lblProfile.setVisibility(View.GONE);
    	    }
    	    else
    	    {
            	holder.lblProfile.setText(profile);
	            holder.lblProfile.setVisibility(View.VISIBLE);
    	    }
            
    	    if(body != null && body.length() > 0)
    	    {
                holder.lblText.setText(body);
    	    }
            
    	    if(time != null && time.length() > 0)
    	    {
            	holder.lblTime.setText(time);
    	    }

            /////////// action possibilities for some of the elements ////////////
    	    holder.btnUser.setTag(String.valueOf(buttonsTag));
    	    // Each handler reads the row from its view's tag, so it acts on the row this view was
    	    // last bound to.
    	    holder.btnUser.setOnClickListener(new View.OnClickListener()
            {
	    		public void onClick(View v)
	    		{
	    	        Main.PlayButtonClick(ChatScreen.this);
	    	        
	    			int at = Integer.valueOf((String)v.getTag());
	    			btnUserPressed(at);
        		}
        	});
            
    	    holder.relOrangeShare.setTag(String.valueOf(buttonsTag));
    	    holder.relOrangeShare.setOnClickListener(new View.OnClickListener()
            {
	    		public void onClick(View v)
	    		{
	    	        Main.PlayButtonClick(ChatScreen.this);
	    	        
	    			int at = Integer.valueOf((String)v.getTag());
	    			btnOrangeSharePressed(at);
        		}
        	});
            
    	    // Like wiring is skipped when the layout has no relBlueLike.
    	    if(holder.relBlueLike != null)
    	    {
        	    holder.relBlueLike.setTag(String.valueOf(buttonsTag));
        	    holder.relBlueLike.setOnClickListener(new View.OnClickListener()
                {
    	    		public void onClick(View v)
    	    		{
    	    	        Main.PlayButtonClick(ChatScreen.this);
    	    	        
    	    			int at = Integer.valueOf((String)v.getTag());
    	    			btnLikeUnlikePressed(at);
            		}
            	});
    	    }
    	    
    	    holder.relArea.setTag(String.valueOf(buttonsTag));
    	    holder.relArea.setOnLongClickListener(new View.OnLongClickListener()
            {
	    		// Returning true consumes the long click, so no normal click follows it.
	    		public boolean onLongClick(View v)
	    		{
	    			Main.PlayButtonClick(ChatScreen.this);
	    			
	    			int at = Integer.valueOf((String)v.getTag());
	    			longPressOnMessage(at);
        			return true;
        		}
        	});
        }
    }
    
}
