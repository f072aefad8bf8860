package com.talvara.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity
{
	private String mPushType;
	private String mPushObjId;
	
	@Override 
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without this, getIntent() keeps returning the intent that first launched the activity.
		setIntent(intent);
		mPushType = "";
		mPushObjId = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mPushType = bundle.getString("jumpToType");
			mPushObjId = bundle.getString("jumpToObjectId");
			if (mPushType != null && mPushType.length()>0 &&
				mPushObjId != null && mPushObjId.length()>0)
			{
				MyLog('e', "dbg: $$$$$$$$$$$$$$$ Main...DDD $$$$$$$$$$$$$");
				// The jump target stays in the fields and is acted on by
				// MaybeHandlePushNotification during onResume. checkMessage is skipped for it.
				return;
			}
		}
		MyLog('e', "dbg: $$$$$$$$$$$$$$$ Main...CC $$$$$$$$$$$$$");
		MyApplication.checkMessage(this, intent);
	}

	/**
	 * Indexes 1 to 3 choose a fixed server. Any other value falls back to the persisted random
	 * pick. Keep these cases in step with GetServerName so the name matches the URL.
	 */
	public static String GetServerURL(Context ctx)
	{
		String s;
		switch (Prefs.GetUseServerIndex(ctx))
		{
			case 1: s = "https://api-direct.example"; break;
			case 2: s = "https://api-test.example"; break;
			case 3: s = "https://api-old.example"; break;
			default:
				switch (GetRandomServer(ctx))
				{
					case 0: s = "https://api.example"; break;
					case 1: s = "https://api.example"; break;
					case 2: s = "https://api.example"; break;
					default: s = "https://api.example"; break;
				}
		}
		
		return s;
	}
	
	public static String GetServerName(Context ctx)
	{
		String s;
		switch (Prefs.GetUseServerIndex(ctx))
		{
			case 1: s = "no DNS"; break;
			case 2: s = "Test"; break;
			case 3: s = "Old"; break;
			default:
				switch (GetRandomServer(ctx))
				{
					case 0: s = "Server1"; break;
					case 1: s = "Server2"; break;
					case 2: s = "Server3"; break;
					default: s = "Server1"; break;
				}
		}
		return s;
	}
	
	/**
	 * A stored -1 means no server has been chosen yet. The pick is saved so later calls reuse it.
	 * If selection also yields -1, that -1 is stored, and the next call tries again.
	 */
	private static int GetRandomServer(Context ctx)
	{
		int res = Prefs.getIntPref(ctx, "kPref_RandomServerIndex2", -1);

		if (res == -1)
		{
			res = SelectNewServerRandomly(ctx);
			Prefs.setIntPref(ctx, "kPref_RandomServerIndex2", res);
		}
		
		return res;
	}
	
 	/**
 	 * Picks uniformly from the indexes still in MyApplication.mArrServerIndexes and removes the
 	 * pick, so no index is handed out twice from the same list. Returns -1 when the list is empty.
 	 */
 	public static int SelectNewServerRandomly(Context ctx)
 	{
 		int res;
 		
 		int tot = MyApplication.mArrServerIndexes.size();
 		if (tot == 0)
 		{
 			MyLog('e', "dbg: #### SWAP - no more servers! ###");
 			res = -1;
 		}
 		else
 		{
 			Random r = new Random();
 			int sel = r.nextInt(tot);
 			res =  MyApplication.mArrServerIndexes.get(sel); 

 			MyApplication.mArrServerIndexes.remove(sel);

 			MyLog('e', "dbg: #### SWAP - changed to server " + res + " ###");
 		}
		return res;
 	}
 	
	/**
	 * Returns "?" if the package lookup fails.
	 */
	public static String getVersionNumber(Context context)
	{
		String version = "?";
		try
		{
			PackageInfo packagInfo = context.getPackageManager()
			        .getPackageInfo(context.getPackageName(), 0);
			version = packagInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {}

		return version;
	}
	
	public static void PlayButtonClick(Context ctx)
	{
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)/2;
		streamVolume = streamVolume / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (am != null)
			am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, streamVolume);
	}

	/**
	 * Counts '\n' bytes in 1024-byte chunks. An empty file gives 0. The stream is closed in
	 * finally even if a read throws.
	 */
	public static int MyCountLines(String filename) throws IOException
	{
	    InputStream is = new BufferedInputStream(new FileInputStream(filename));
	    try
	    {
	        byte[] c = new byte[1024];
	        int count = 0;
	        int readChars = 0;
	        boolean empty = true;
	        while ((readChars = is.read(c)) != -1)
	        {
	            empty = false;
	            for (int i = 0; i < readChars; ++i)
	            {
	                if (c[i] == '\n')
	                    ++count;
	            }
	        }
	        // a non-empty file without a trailing newline still has one line
	        return (count == 0 && !empty) ? 1 : count;
	    }
	    finally
	    {
	        is.close();
	    }
	}

	/**
	 * Writes to logcat under one fixed tag and appends an HTML line, coloured by level, to the log
	 * file. An unknown type skips logcat but is still written in black. IOExceptions are swallowed
	 * so logging never throws to the caller.
	 */
	public static void MyLog(char type, String txt)
	{
		String color = "000000";
		switch (type)
		{
		case 'v': Log.v("*** HAPPY ***", txt); color = "000000"; break;
		case 'i': Log.i("*** HAPPY ***", txt);  color = "007f00"; break;
		case 'd': Log.d("*** HAPPY ***", txt); color = "0000FF"; break;
		case 'w': Log.w("*** HAPPY ***", txt);	color = "FFA500"; break;
		case 'e': Log.e("*** HAPPY ***", txt);  color = "FF0000"; break;
		default: break;
		}
		
	    Date now = Calendar.getInstance().getTime();
	    SimpleDateFormat df = new SimpleDateFormat("MM.dd, HH:mm:ss.SS");
	    String date = df.format(now);
		String trg1 = String.format("<font color = \"%s\">%s</font><BR>", color, date + ": " + txt);
	    File f1 = Utils.getSavePath();
	    String fname1 = f1.getAbsolutePath() + "/TALVARA_log2_tmp.html";
	    File file1 = new File(fname1);
	    
	    // start a fresh log file each day
	    long then = file1.lastModified()/(1000*60*60*24);
	    // Milliseconds divided by 86,400,000 give whole days since the epoch. For example,
	    // 172,800,000 ms is day 2. If the file does not exist, lastModified() is 0, so the delete
	    // has nothing to remove.
	    long noww = now.getTime()/(1000*60*60*24);
	    if (noww != then)
	    {
	    	file1.delete();
	    }
	    
	    FileWriter fileWriter1 = null;
		try
		{
			// true opens the file in append mode, so each call adds one line.
			fileWriter1 = new FileWriter(file1, true);
		    if (fileWriter1 != null)
		    {
		    	BufferedWriter bufferFileWriter1 = new BufferedWriter(fileWriter1);
		    	if (bufferFileWriter1 != null)
		    	{
		    		bufferFileWriter1.append(trg1);
			    	bufferFileWriter1.flush();
			    	bufferFileWriter1.close();
		    	}
		    	fileWriter1.flush();
		    	fileWriter1.close();
		    }
		}
		catch (IOException e1)
		{
			
		}
	}

	private int _mCompareDrawersState;
	private int _mUsersHappierThanMePercent;
	private String _mSeeHowXAffects;
	private float _mLeftRating;
	private float _mRightRating;
	private JSONObject _mRightRatingDict;
	private JSONObject _mSelectedChatDict;
	private ArrayList<String> _mCompareYourselfTo_Keys = new ArrayList<String>();
	private ArrayList<String> _mCompareYourselfTo_Vals = new ArrayList<String>();
	
	private boolean mMenuOpen = false;
	private boolean _mDrawerOpen = false;
	private boolean _mScrollingAffectsDrawer = true;
	
	private JSONObject mChatsListTeaser = null;
	
	private int _mSelectedTab = 0;
	
	private boolean mNeedToQueryCompares = true;
	private long _mTimeToNextPolling = 0;
	private boolean _mNeedExploreQueryOnResume = true;
	
	private JSONObject mSelectedRec;

	private BroadcastReceiver myRefreshInvitationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent myIntent)
		{
			TriggerChatsAndInvitationsQuery(100);
		}
	};

	private BroadcastReceiver myRefreshChatsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent myIntent)
		{
			TriggerChatsAndInvitationsQuery(100);
		}
	};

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
 	 * Values of 10 or more show "10" and values of 0 or less show blank. Anything else gets one
 	 * decimal in the default locale, e.g. 7.46 shows "7.5".
 	 */
 	private String NumToText(float val)
 	{
 		if (val >= 10)
 			return "10";
 		else if (val <= 0)
 			return "";
 		else
 			return String.format("%.01f", val);
 	}
	
	private void UpdateMenuPage()
	{
		iOSCircleProgressBar _barMyHappiness;
		_barMyHappiness = (iOSCircleProgressBar)findViewById(R.id.barMyHappiness);
		FontableTextView _lblMyHappiness2 = (FontableTextView)findViewById(R.id.lblMyHappiness2);

		if (MyApplication.mUserDict != null)
		{
			float HappinessRate = Utils.GetFloatFromDict(MyApplication.mUserDict, "HappinessRate");
			_barMyHappiness.SetCircleWithValue(HappinessRate);
			_lblMyHappiness2.setText(NumToText(HappinessRate));
		}
		else
		{
			_barMyHappiness.SetCircleWithValue(0);
			_lblMyHappiness2.setText("");
		}
		
		// The profile and sign-up menu entries are hidden once those steps are done.
		boolean bMyProfileFull = IsMyProfileFull();
		findViewById(R.id.menuMyProfile).setVisibility(bMyProfileFull ? View.GONE : View.VISIBLE);
		findViewById(R.id.relMyProfile).setVisibility(bMyProfileFull ? View.GONE : View.VISIBLE);
		
		boolean bUserSignedUp = IsUserSignedUp()!=null;
		findViewById(R.id.menuSignUp).setVisibility(bUserSignedUp ? View.GONE : View.VISIBLE);
		findViewById(R.id.relSignUp).setVisibility(bUserSignedUp ? View.GONE : View.VISIBLE);

	}
	
	/**
	 * The receivers registered here are unregistered in onPause. The two calls must stay paired,
	 * or unregisterReceiver throws IllegalArgumentException.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		MyLog('i', "dbg: ###");
		MyLog('i', "dbg: ####### Main onResume #######");
		MyLog('i', "dbg: ###");

		AppEventsLogger.activateApp(this);

		registerReceiver(
					myRefreshInvitationReceiver,
					new IntentFilter("com.talvara.android.refreshInvitations")
				);

		registerReceiver(
				myRefreshChatsReceiver,
				new IntentFilter("com.talvara.android.refreshGroups")
				);
		
		MyApplication.InitPushwoosh(this, "Main", true);
		
		UpdateMenuPage();
		UpdateInvitationPage(0);
		// _mTimeToNextPolling is 0 after onPause or a restore, so the first resume forces a chat
		// refresh and query.
		UpdateChatPage(_mTimeToNextPolling==0 ? true : false);
		UpdateExplorePage(true);
		
		if (_mTimeToNextPolling==0)
			TriggerChatsAndInvitationsQuery(200);
		
		if (mNeedToQueryCompares || _mNeedExploreQueryOnResume)
			TriggerExploreQuery(100, "onResume");
		
		// Runs after the pages are refreshed, so the jump lands on an updated UI.
		MaybeHandlePushNotification();
		
		if (_mSelectedTab == 1)
			HandleChatsListTeaser("onResume", false);
	}
	
	/**
	 * Clears the pending push after handling, so one notification opens its chat at most once.
	 */
	private void MaybeHandlePushNotification()
	{
		if (mPushType != null &&
			mPushType.equalsIgnoreCase("Comment") &&
			mPushObjId != null &&
			mPushObjId.length()>0
			)
		{
			MyLog('e', "dbg: $$$$$$$$$$$$$$$ Main...2 $$$$$$$$$$$$$");
			GotoChatPageByGroupId(mPushObjId);
		}
		
		mPushType = "";
		mPushObjId = "";
	}
	
	private boolean mDoNotShutdownPushwoosh = false;
	
	/**
	 * Resets the polling state so the next onResume polls chats again. HTTP tasks and timers are
	 * stopped before the receivers go away.
	 */
	@Override
	protected void onPause()
	{
		_mTimeToNextPolling = 0;
		_mNeedExploreQueryOnResume = false;
		
		MyLog('i', "dbg: ###");
		MyLog('i', "dbg: ####### Main onPause #######");
		MyLog('i', "dbg: ###");
		
		CancelAllHttpTasks();
		
		StopChatsAndInvitationsQueryTimer();
		StopExploreQueryTimer();

		mDoNotShutdownPushwoosh = false;
		if (mDoNotShutdownPushwoosh)
		{
			mDoNotShutdownPushwoosh = false;
			MyApplication.UpdatePushwooshWithState("Main", false);
		}
		else
			MyApplication.ShutdownPushwoosh(this, "Main");

		unregisterReceiver(myRefreshInvitationReceiver);
		unregisterReceiver(myRefreshChatsReceiver);
        super.onPause();
        AppEventsLogger.deactivateApp(this);
	}

	@SuppressLint("NewApi")
	@Override protected void onDestroy()
	{
		// Clears the flag that marks this activity as live.
		Prefs.setBooleanPref(this, "kPref_InMain", false);
		
		MyLog('i', "dbg: ###");
		MyLog('i', "dbg: ####### Main onDestroy #######");
		MyLog('i', "dbg: ###");

		super.onDestroy();
	}

	/**
	 * Bundle cannot hold JSONObject, so those are stored as strings. Null ones are left out and
	 * read back as null. Keys must match RestoreSavedInstanceData.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		MyLog('e', "dbg: ### Main: onSaveInstanceState ###");
		
		outState.putInt("_mCompareDrawersState", _mCompareDrawersState);
		outState.putInt("_mUsersHappierThanMePercent", _mUsersHappierThanMePercent);
		outState.putInt("_mSelectedTab", _mSelectedTab);
		outState.putBoolean("mMenuOpen", mMenuOpen);
		outState.putBoolean("_mDrawerOpen", _mDrawerOpen);
		outState.putBoolean("_mScrollingAffectsDrawer", _mScrollingAffectsDrawer);
		outState.putString("_mSeeHowXAffects", _mSeeHowXAffects);
		outState.putFloat("_mLeftRating", _mLeftRating);
		outState.putFloat("_mRightRating", _mRightRating);
		outState.putStringArrayList("_mCompareYourselfTo_Keys", _mCompareYourselfTo_Keys);
		outState.putStringArrayList("_mCompareYourselfTo_Vals", _mCompareYourselfTo_Vals);
		
		if (_mRightRatingDict != null)
        	outState.putString("_mRightRatingDict", _mRightRatingDict.toString());
        
        if (mChatsListTeaser != null)
        	outState.putString("mChatsListTeaser", mChatsListTeaser.toString());

        if (mSelectedRec != null)
        	outState.putString("mSelectedRec", mSelectedRec.toString());

        if (_mSelectedChatDict != null)
        	outState.putString("_mSelectedChatDict", _mSelectedChatDict.toString());
	}
	
	/**
	 * Returns null when the key is absent, empty or not valid JSON.
	 */
	private JSONObject ReadJSONObjectFromBundle(Bundle savedInstanceState, String key)
	{
        String val = savedInstanceState.getString(key);
		JSONObject object = null;
        if (val != null && val.length() != 0)
		{
			try
			{
				object = new JSONObject(val);
			} catch (JSONException e)
			{
			}
		}
        return object;
	}

	/**
	 * A null bundle means a fresh start, so nothing is restored. After a restore, compares are
	 * re-queried, polling restarts, and the tab is also written to kPref_LastTab.
	 */
	private void RestoreSavedInstanceData(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			MyLog('e', "dbg: ### Main: Restoring from savedInstance ###");
			
			_mCompareDrawersState = savedInstanceState.getInt("_mCompareDrawersState");
			_mUsersHappierThanMePercent = savedInstanceState.getInt("_mUsersHappierThanMePercent");
			_mSelectedTab = savedInstanceState.getInt("_mSelectedTab");
			Prefs.setIntPref(this, "kPref_LastTab", _mSelectedTab);
			_mDrawerOpen = savedInstanceState.getBoolean("_mDrawerOpen");
			_mScrollingAffectsDrawer = savedInstanceState.getBoolean("_mScrollingAffectsDrawer");
			_mSeeHowXAffects = savedInstanceState.getString("_mSeeHowXAffects");
			_mLeftRating = savedInstanceState.getFloat("_mLeftRating");
			_mRightRating = savedInstanceState.getFloat("_mRightRating");
			_mCompareYourselfTo_Keys = savedInstanceState.getStringArrayList("_mCompareYourselfTo_Keys");
			_mCompareYourselfTo_Vals = savedInstanceState.getStringArrayList("_mCompareYourselfTo_Vals");
			
			_mRightRatingDict = ReadJSONObjectFromBundle(savedInstanceState, "_mRightRatingDict");
			
			mChatsListTeaser = ReadJSONObjectFromBundle(savedInstanceState, "mChatsListTeaser");

			mSelectedRec = ReadJSONObjectFromBundle(savedInstanceState, "mSelectedRec");
			
			_mSelectedChatDict = ReadJSONObjectFromBundle(savedInstanceState, "_mSelectedChatDict");
			
			mNeedToQueryCompares = true;
			_mTimeToNextPolling = 0;
			_mNeedExploreQueryOnResume = false;
			
			ResetComparePageVisibility(true);
		}
	}

}
