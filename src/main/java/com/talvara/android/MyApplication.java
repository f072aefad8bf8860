/*
 * Application subclass that holds process-wide state in static fields, such as cached server
 * lists, the user dict, filters and ratings, and restores them from preferences at startup. It
 * detects when the app moves to the background with a 2-second timer and reports session states to
 * the server through AsyncTask HTTP requests. While a session exists, a 5-minute ping chain
 * reports state 1, and a three-day alarm is re-armed or cancelled with each state change.
 * Pushwoosh messages are routed to refresh broadcasts, a status-bar notification or an activity
 * launch, depending on which screen is visible. Screen views and events are also sent to Flurry,
 * Facebook and Google Analytics.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
	/**
	 * Grace period. If stopActivityTransitionTimer is not called within 2000 ms of
	 * startActivityTransitionTimer, the app is treated as backgrounded.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Set to true by the transition timer task, which runs on the Timer's own thread, and cleared
	 * by stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;
	public static final String ONE_TIME = "onetime";

	/**
	 * Interval of the ping chain: 5 * 60000 = 300000 ms. Each ping schedules the next, so pings go
	 * on only until a state change cancels the timer.
	 */
	private final long TRIGGER_PING_TIME_MS = 5 * 60000; // 5 min
	private Timer mTriggerPingTimer;
	private TimerTask mTriggerPingTimerTask;
	
	/**
	 * Filled by checkMessage when Pushwoosh reports a successful registration; null until then.
	 */
	public static String mPushToken = null;
	/**
	 * Restored by LoadCache. When it is empty, UpdateAppStateInServer sends no request.
	 */
	public static String mSessionId = null;
	public static float mHappinessRating = 0;
	public static float mWorldHappinessRating = 0;
	public static boolean mAllowStateInExploreAndNewPost = false;
	
	/**
	 * Assigned in onCreate; getInstance returns null before that.
	 */
	private static MyApplication singleton;
	public static MyApplication getInstance(){
        return singleton;
    }
    
    public final static int PROFILE_ITEMS = 12;
    
    /**
     * Process-wide caches shared by all screens. LoadCache passes most of these lists to
     * Utils.ReadArray under their own names at startup.
     */
    public static ArrayList<JSONObject> mArrAttributes = new ArrayList<JSONObject>();

    public static ArrayList<JSONObject> mArrCategories = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mArrCategoriesAvailableProfiles = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mArrMoleculeItems = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mUserMolecule = new ArrayList<JSONObject>();
    
    public static ArrayList<JSONObject> mArrLikesAndShares = new ArrayList<JSONObject>();
    
    /**
     * LoadCache and UpdateUserDict can set this to null, so readers must allow for null.
     */
    public static JSONObject mUserDict = new JSONObject();
    public static ArrayList<JSONObject> mArrCompanions = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mArrInvitations = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mArrDisplayInvitations = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> mArrChats = new ArrayList<JSONObject>();
    
    public static ArrayList<JSONObject> mArrExploreResults = new ArrayList<JSONObject>();
    public static ArrayList<Integer> mArrExploreCodes = new ArrayList<Integer>(); // to support pagination
    public static ArrayList<String> mExplore_ProfileCriteriaKeys = new ArrayList<String>();
    public static ArrayList<String> mExplore_ProfileCriteriaVals = new ArrayList<String>();
    public static JSONObject mExplore_ComponentDict = null;
    
    public static ArrayList<String> mCompareLeft_ProfileCriteriaKeys = new ArrayList<String>();
    public static ArrayList<String> mCompareLeft_ProfileCriteriaVals = new ArrayList<String>();
    public static ArrayList<String> mNewPost_ProfileCriteriaKeys = new ArrayList<String>();
    public static ArrayList<String> mNewPost_ProfileCriteriaVals = new ArrayList<String>();
    public static JSONObject mNewPost_ComponentDict = null;
    
    public static ArrayList<Long> mArrTimesOfChatCreates = new ArrayList<Long>();
    
    public static ArrayList<String> mArr50Lines = new ArrayList<String>();
    public static ArrayList<Integer> mArrAdminPopupShownForGroup = new ArrayList<Integer>(); // groups for which the admin popup was already shown
    
    public static int mShowedGroupProfileCount = 0;
    
    public static ArrayList<JSONObject> mArrMoleculeCrowdRatings = new ArrayList<JSONObject>();
    
    public static ArrayList<Integer> mArrServerIndexes = new ArrayList<Integer>();
    
    public static int mRatingCatCode = 0;
    public static int mRatingSubCatCode = 0;
    public static int mRatingPageCode = 0;
    public static float mSimulatedHappinessRating = 0;
    public static float mMyHappinessRating = 0;
    public static int _mCodeOfMinRated = 0;
	public static String _mNameOfMinRated = "";
	
	public static boolean mCreateMoleculeTipShowed = false;
	
	/**
	 * Expressed as a count and a span in milliseconds: 5 creations per 60*60*1000 = 3600000 ms.
	 */
	public final static int MAX_CHAT_CREATES_PER_HOUR = 5;
	public final static int MAX_CHAT_CREATES_PERIOD = 60*60*1000; // 1 hour
	public static boolean mNowQueryingByCode = false;
	
	public static int _mActionsCounterForFacebookShare = 0;
	public static boolean _mFacebookShareDisplayedOnThisSession = false;
	public static String mShowExploreBottomTip = null;
	
	/**
	 * Day offset that TriggerNotificationFromPoland passes to GetTimeForAlarm.
	 */
	public static final int DAYS_FOR_POLAND_NOTIFICATION = 3;
	
	// Semaphore.
	private static final Object latestSyncLock = new Object();
    /**
     * Fair single-permit semaphore used by aquireLock and releaseLock. It is created in onCreate,
     * or lazily in aquireLock if still null.
     */
    private static Semaphore mutex = null;


    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Assigned first so that getInstance, which GA_SendEvent and GA_SendScreenView use,
        // already works for anything called later.
        singleton = this;
        // One permit with fairness on, so threads waiting in aquireLock get the lock in arrival
        // order.
        mutex = new Semaphore(1, true);
        
        {
        	Main.MyLog('i', "dbg: ###");
        	Main.MyLog('i', "dbg: ####### MyApplication onCreate #######");
	        Main.MyLog('i', "dbg: ###");
        }
        
        // Restores the session ID, ratings, cached lists, user dict and filters before any screen
        // reads the static fields.
        LoadCache("MyApplication");

        Fill50Lines();

        // Draws the random Facebook figures only when none are stored yet, so later launches keep
        // the first values.
        MyApplication.InitFacebookParams(this);
        
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "FLURRY_API_KEY");		
    }
    
    @Override
    public void onLowMemory() 
    {
        super.onLowMemory();
    }
    
    @Override
    public void onTerminate() 
    {
    	super.onTerminate();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    

    private void Fill50Lines()
    {
    	// Clearing first stops repeated calls from adding duplicates. The list holds exactly the
    	// strings added below, in this order.
    	mArr50Lines.clear();
    	
    	mArr50Lines.add("You can compare your relationship to other couples in your age and status");
    	mArr50Lines.add("You can talk to people with exactly the same profile as your spouse about your issues and get all the right answers");
    	
    	mArr50Lines.add("You can compare yourself to people with the same job as yours in different companies");
    	
    	mArr50Lines.add("See how intimacy affects relationships. Compare between different frequencies of sex and in different ages");
    	
    	mArr50Lines.add("You can talk with co-workers about your salary, boss etc...");
    	
    	mArr50Lines.add("You can post stuff you can't share on FB. No strings attached. No ego. No regret.");
    	
    	mArr50Lines.add("See how other parents handle their daily dilemmas with their relationship and family");
    	
    	mArr50Lines.add("You can create your real life companions");
    	
    	mArr50Lines.add("Talk to singles and see if they are happier then you");
    	
    	mArr50Lines.add("You can talk and learn from others is marriage worth it...");
    	
    	mArr50Lines.add("Compare any aspect of your life to married people with the same profile as yours and see who's happier");
    	
    	mArr50Lines.add("What's the best job in the world? Compare between different jobs and in several age groups");
    	
    	mArr50Lines.add("Look for people who've learned what you have, see how they were promoted");
    	mArr50Lines.add("Share with co-worker how your day at the office was");
    	
    	mArr50Lines.add("Look for the profiles that interests you and learn from them how to improve the way you go throughout your day");
    	mArr50Lines.add("Make people who've been there, done that and will truly understand you as your life companions");
    	
    	mArr50Lines.add("Compare your career and salary to people your age");
    	mArr50Lines.add("Talk to people who have made a career for themselves. See how they made it and maybe you can do the same");
    	
    	mArr50Lines.add("You can compare yourself to other parents");
    	
    	mArr50Lines.add("Your career is heading in the wrong way? Talk to people who have reinvented their career and learn from them");
    	
    	mArr50Lines.add("Thinking of buying a new car? Talk to people with same salary as yours who recently bought a car and see what they are recommending");
    	
    	mArr50Lines.add("Tired of fighting with your spouse? See how others in the same status as yours are avoiding troubles in their relationships");
    	
    	mArr50Lines.add("Find people who'll understand you. Share with them your fears, secrets, thoughts");
    	
    	mArr50Lines.add("Your spouse doesn't help you? Talk to others and see how they are handling it");
    	
    	mArr50Lines.add("See how the other gender thinks about everything and better understand your spouse. Find your relationship \"guru\"");
    	
    	mArr50Lines.add("Your spouse is not giving you enough attention? Talk to others and see how they keep their spouse wrapped around their finger");
    	
    	mArr50Lines.add("Talk to students from different colleges and see at which college they are the happiest");
    	
    	mArr50Lines.add("What's the best way to ask for a raise? Talk to others with the same job as yours who have done");

    	mArr50Lines.add("Thinking of relocating? What's the best city to live in? Talk to people from all over and find out where you should live");
    	
    	mArr50Lines.add("Your parents are giving you a hard time? See how others in the same age as yours are handling their parents");
    	
    	mArr50Lines.add("Compare your sex life to others in your age. See how they keep the heat!");
    	
    	mArr50Lines.add("Talk to people who are earning more than you, are they really happy?");
    	
    	mArr50Lines.add("Your life is a mess? See how others like you have managed to sort out their life");
    	
    	mArr50Lines.add("Do friends really make you happy? See what others are saying.");
    	
    	mArr50Lines.add("Thinking of getting a pet? Talk to pet owners and see what they recommend");
    	
    	mArr50Lines.add("Which city has the best job opportunities? Talk to people from your country and find out");
    	
    	mArr50Lines.add("Your boss doesn't like you? See how others with the same job as yours are handling it");
    	
    	mArr50Lines.add("Your spouse is too lazy? See how others are motivating their spouses");
    	
    	mArr50Lines.add("Where do the happiest people live? Compare yourself to people from around the world");

    	mArr50Lines.add("Want to start exercising? Ask others who engage in a sporting activity 3 times a week how do they get the motivation they need");
    	
    	mArr50Lines.add("What's the best age to get married? Compare different age groups");
    	
    	mArr50Lines.add("Want to be more romantic? Get some tips from people who know how to do it");

		mArr50Lines.add("Compare any aspect of your life to relevant strangers according to various demographic filters");

    	mArr50Lines.add("Married women from New York are happier with their sex life. Filter and see");

    	mArr50Lines.add("Married men from Boston earn more. Filter and check it out");

    	mArr50Lines.add("Lawyers work more hours - filter and talk to them");
    	
    	mArr50Lines.add("Married couples with kids aged ten and above are happier with their sex life");

    	mArr50Lines.add("Texans have the best parenthood skills- filter and talk to them");
    	
    	mArr50Lines.add("New Yorkers are always running out of time - see why they can't chill");
    	
    	mArr50Lines.add("California girls do have the most fun - talk to them and learn why");
    	
    	mArr50Lines.add("Miami girls are the most open about their sexuality - filter and see for yourself");

    	mArr50Lines.add("Hi-Tech workers are less happy even thou they are earning more- talk to them and understand more");

    	mArr50Lines.add("People from Denver are the most content in the country - filter and see why");

    	mArr50Lines.add("New Jersey men are more loyal to their wives - filter and talk to them");
    	
    	mArr50Lines.add("People from L.A are most likely to have an affair - filter and see");

    	mArr50Lines.add("People from Seattle love music more - talk to them");

    	mArr50Lines.add("People from New Orleans are the happiest - talk to them and realize why");
    
    	mArr50Lines.add("People from the UK are happier with their financial status than people from the USA - talk to them and see why");
    
    	mArr50Lines.add("Lawyers work the most - filter and talk to them");
    	
    }

    // Facebook members:
    // Facebook: percent.
    // Facebook: happiness rating.
    // Facebook: array of rating points.
    public static void InitFacebookParams(Context ctx)
    {
    	// Get happiness rating for Facebook usage. It is a random number in range: 4.0-8.4
		float rnd = Prefs.getFloatPref(ctx, Prefs.GetPrefKey(ctx, "kPref_Facebook_Happiness"), 0);
    	// 0 is the default when nothing is stored, so it marks a value that has not been drawn
    	// yet.
    	if (rnd == 0)
    	{
    		int sel = Utils.arc4random_uniform(45);
    		// The cast makes this float division. Example: sel = 17 gives 57 / 10 = 5.7, whereas
    		// integer division would give 5.
    		rnd = (float)(40+sel)/10;
    		Prefs.setFloatPref(ctx, Prefs.GetPrefKey(ctx, "kPref_Facebook_Happiness"), rnd);
    	}
    	
    	// Get percent for Facebook usage. It is a random number in range: 20-29
    	int ipercent = Prefs.getIntPref(ctx, Prefs.GetPrefKey(ctx, "kPref_Facebook_Percent"), -1);
    	// -1 means not drawn yet. Example: sel = 6 stores 26.
    	if (ipercent == -1)
    	{
	        int sel = Utils.arc4random_uniform(10);
	        ipercent = 20+sel;
	        Prefs.setIntPref(ctx, Prefs.GetPrefKey(ctx, "kPref_Facebook_Percent"), ipercent);
    	}

    	// Get array of ten points, each point is a random number in range 15-27.
    	// To set preference's array we have to write index-by-index (each preference is a value plus index): key_0, key_1, ...
    	// Note that by this method we guarantee initialization happens just once for the lifetime of the application.
    	for (int k=0; k<10; k++)
    	{
    		// Each of the ten points has its own key, kPref_Facebook_Rating_0 through
    		// kPref_Facebook_Rating_9, passed through Prefs.GetPrefKey like the other two.
    		String basePrefKey = String.format("kPref_Facebook_Rating_%d", k);
    		int ipoint = Prefs.getIntPref(ctx, Prefs.GetPrefKey(ctx, basePrefKey), -1);
    		// The test is <= 0 rather than == -1, so a stored 0 or a negative value is also
    		// redrawn. Example: sel = 4 stores 19.
    		if (ipoint <= 0)
    		{
    	        int sel = Utils.arc4random_uniform(13);
    	        ipoint = 15+sel;
    	        Prefs.setIntPref(ctx, Prefs.GetPrefKey(ctx, basePrefKey), ipoint);
    		}
    	}
    }
    
    /**
     * Each call creates a new Timer and task. The task runs once after 2000 ms on the Timer's
     * thread, marks the app as backgrounded and reports state 2 to the server.
     */
    public void startActivityTransitionTimer() 
    {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() 
        {
            public void run() 
            {
                MyApplication.this.wasInBackground = true;
                ApplicationMovesToBackground();
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }
    

    /**
     * Reports foreground (state 3) only if the background task already ran, then cancels the
     * pending task and timer so that a quick transition sends nothing. The flag is tested before
     * it is cleared; clearing it first would lose the foreground report.
     */
    public void stopActivityTransitionTimer() 
    {
        if (this.wasInBackground)
        {
        	ApplicationMovesToForeground();
        }

        if (this.mActivityTransitionTimerTask != null) 
            this.mActivityTransitionTimerTask.cancel();

        if (this.mActivityTransitionTimer != null) 
            this.mActivityTransitionTimer.cancel();

        this.wasInBackground = false;
    }
    
    /**
     * Reads every persisted value back into the static fields. calledFrom only labels the log
     * line.
     */
    public void LoadCache(String calledFrom)
    {
    	// Load session ID.
    	mSessionId = Prefs.getStringPref(this, "kPref_LastSessionId", "");
    	
    	// Load happiness rating.
    	mHappinessRating = Prefs.getFloatPref(this, "kPref_LastHappinessRating", 0);
    	mWorldHappinessRating = Prefs.getFloatPref(this, "kPref_LastWorldHappinessRating", 0);
    	
    	// Load the arrays.
    	Utils.ReadArray(this, mUserMolecule, "mUserMolecule");
    	
		Utils.ReadArray(this, mArrCategories, "mArrCategories");
		Utils.ReadArray(this, mArrAttributes, "mArrAttributes");
		
		Utils.ReadArray(this, mArrMoleculeItems, "mArrMoleculeItems");
		Utils.ReadArray(this, mArrCategoriesAvailableProfiles, "mArrCategoriesAvailableProfiles");
		
		Utils.ReadArray(this, mArrInvitations, "mArrInvitations");
    		
    	Utils.ReadArray(this, mArrChats, "mArrChats");
    	
    	Utils.ReadArray(this, mArrLikesAndShares, "mArrLikesAndShares");
    	
    	Utils.ReadArray(this, mArrExploreResults, "mArrExploreResults");
    	Utils.ReadIntegerArray(this, mArrExploreCodes, "mArrExploreCodes");
    	Utils.ReadIntegerArray(this, mArrAdminPopupShownForGroup, "mArrAdminPopupShownForGroup");
    	
    	Utils.ReadArray(this, mArrCompanions, "mArrCompanions");
    	
    	// bSuccess stays false when the stored string is missing or empty and when parsing fails.
    	// In each of those cases mUserDict ends up null, not an empty object.
    	boolean bSuccess = false;
    	try
    	{
    		// Load the user info server reply.
    		String szUserDict = Utils.ReadDictAsString(this, "mUserDict");
    		if (szUserDict != null && szUserDict.length() != 0)
    		{
    			bSuccess = true;
    			mUserDict = new JSONObject(szUserDict);
    		}	
    	}
        catch (JSONException e) 
        {
        	bSuccess = false;
        }
    	if (bSuccess == false)
    		mUserDict = null;
		
		// Restores the saved filter criteria for the compare, explore and new-post screens into
		// their static key and value lists.
		Utils.LoadCompareFilters(this);
		Utils.LoadExploreFilters(this);
		Utils.LoadNewPostFilters(this);

    	Main.MyLog('i', "dbg: ### LoadCache("+calledFrom+") SessionId=" + mSessionId + " ###");
    }
    
    // for locking (synchronization)
    public Object GetSyncLock() {
		return latestSyncLock;
	}
    
	// semaphore
    public boolean aquireLock(){
    	// Lazy creation covers calls made before onCreate has run.
    	if (mutex == null)
    		mutex = new Semaphore(1,true);
    	try {
    		// Blocks until the single permit is free. On interruption it returns false, and the
    		// caller then holds no permit and must not call releaseLock.
    		mutex.acquire();
    	} catch (InterruptedException e1) {
    		return false;
    	}
    	return true;
    }
    
    //release the lock
    public boolean releaseLock()
    {
    	// Semaphore.release adds a permit whether or not one was acquired, so each call must pair
    	// with a successful aquireLock or two threads could hold the lock at once. Returns true in
    	// every case.
    	if (mutex != null){
    		mutex.release();
    	}
    	return true;
    }
    
    /**
     * Starts a new one-hour window at the current time with a count of zero.
     */
    public static void ResetWeCanDoAnotherPINCodeRequest(Context ctx) 
    {
    	long now = System.currentTimeMillis();

    	Prefs.setLongPref(ctx, "pref_TimeOfFirstPINCodeTrial", now); 
    	Prefs.setIntPref(ctx, "pref_CountOfPINCodeTrial", 0);
    }
    
    /**
     * Only counts. CheckIfWeCanDoAnotherPINCodeRequest does not increment, so callers record each
     * request here.
     */
    public static void IncrementWeCanDoAnotherPINCodeRequestCounter(Context ctx)
    {
    	int thisIsAttemptNumber = Prefs.getIntPref(ctx, "pref_CountOfPINCodeTrial", 0) + 1;

    	Prefs.setIntPref(ctx, "pref_CountOfPINCodeTrial", thisIsAttemptNumber);
    }
    
    /**
     * Allows at most 5 counted requests within an hour of the window's first trial. Example: the
     * window starts at 10:00 and the count reaches 5 by 10:40. A check at 10:40 returns false,
     * while a check at 11:01 resets the window and returns true.
     */
    public static boolean CheckIfWeCanDoAnotherPINCodeRequest(Context ctx) 
    {
    	final int nMaxPerHour = 5;
    	boolean ret = false;
    	// With no stored time the default is 0, so the difference exceeds an hour and the first
    	// check ever resets and allows.
    	long timeOfFirstAttempt = Prefs.getLongPref(ctx, "pref_TimeOfFirstPINCodeTrial", 0); 
    	long now = System.currentTimeMillis();

    	{
    		long limitTime = 60 * 60 * 1000; // 1 hour
    		long diff = now - timeOfFirstAttempt;
    		// Strictly greater: a gap of exactly 3600000 ms still counts as inside the window.
    		if (diff > limitTime)
    		{
    			Main.MyLog('i', "dbg: A day passed - reset...");
    			ResetWeCanDoAnotherPINCodeRequest(ctx);
    		}
    		else
    		{
    			// See if we passed over maximum.
    			int thisIsAttemptNumber = Prefs.getIntPref(ctx, "pref_CountOfPINCodeTrial", 0);
    			if (thisIsAttemptNumber >= nMaxPerHour)
    				return ret;
    		}
    	}

    	return true;
    }
    
    /**
     * A null rec clears the dict. Otherwise the dict is rebuilt from rec's text, so later edits to
     * rec do not reach mUserDict. Either way the result, possibly null, is saved, then profile
     * prefs are refreshed and any JSON error from that refresh is ignored.
     */
    public static void UpdateUserDict(Context ctx, JSONObject rec)
    {
    	if (rec == null)
    		MyApplication.mUserDict = null;
    	else
    	{
			try 
			{
				MyApplication.mUserDict = new JSONObject(rec.toString());
			} 
	        catch (JSONException e) 
	        {
	        	MyApplication.mUserDict = null;
	        }
    	}
        
    	Utils.SaveDict(ctx, MyApplication.mUserDict, "mUserDict");
        
    	try 
    	{
			Utils.UpdateUserProfilePrefs(ctx);
		} 
        catch (JSONException e) 
        {}
    }
    
    /**
     * Returns the "Values" array of the attribute at index, or null when index is past the end or
     * the entry is null. A negative index is not checked, so ArrayList.get throws for it.
     */
    public static JSONArray GetAttrValues(int index)
    {
    	JSONArray czValue = null;
    	if (index < MyApplication.mArrAttributes.size())
    	{
    		JSONObject rec = MyApplication.mArrAttributes.get(index);
    		if (rec != null)
    			czValue = Utils.GetArrayFromDict(rec, "Values");
    	}
    	
    	return czValue;
    }
    /**
     * Returns the first attribute whose "Key" matches case-insensitively. A key that is not found
     * also returns 0, the same result as a match at position 0.
     */
    public static int GetAttrIndex(String attrKey)
    {
    	int tot = MyApplication.mArrAttributes.size();
    	for (int j=0; j<tot; j++)
    	{
    		JSONObject record = MyApplication.mArrAttributes.get(j);
    		if (record != null)
    		{
    			String Key = Utils.GetStringFromDict(record, "Key");
    			if (Key.equalsIgnoreCase(attrKey))
    				return j;
    		}
    	}
    	
    	return 0;
    }


	/**
	 * HandleNotification reads which screen is current and whether it is visible, to choose
	 * between refreshing that screen and raising a status-bar notification.
	 */
	private static String mPushScreenName;
	/**
	 * Context from the latest InitPushwoosh call, used for refresh broadcasts and notifications.
	 * ShutdownPushwoosh sets it to null.
	 */
	private static Context mPushContext;
	private static boolean mPushScreenVisible = false;
	public static void UpdatePushwooshWithState(String screenName, boolean bVisible)
	{
		mPushScreenName = screenName;
		mPushScreenVisible = bVisible;
	}

	/**
	 * Tab on Main, as HandleNotification reads it: 0 is the invitations tab and 1 the chats tab.
	 */
	private static int mPushMainTab=0;
	public static void UpdatePushwooshWithTab(int nTab)
	{
		mPushMainTab = nTab;
	}

	/**
	 * The chat shown on ChatScreen. A Comment push whose ObjectID equals this value refreshes that
	 * chat instead of raising a notification.
	 */
	private static int mPushChatPageChatsId = 0;
	public static void UpdatePushwooshWithChatId(int chatId)
	{
		mPushChatPageChatsId = chatId;
	}

	/**
	 * ctx must be an Activity, because its intent is read at the end. The steps run in order:
	 * store the state, register the receivers, start PushManager and register for pushes, then
	 * handle any push data already in the launching intent.
	 */
	public static void InitPushwoosh(Context ctx, String from, boolean mInitialIsVisible)
	{
    	Main.MyLog('i', "dbg: ### " + from + ": INIT PUSHWOOSH ###");
    	
    	mPushContext = ctx;
		mPushScreenName = from;
		mPushScreenVisible = mInitialIsVisible;
		
		registerReceivers(ctx);
		
		//Re-register for PUSH notifications
		PushManager pushManager = PushManager.getInstance(ctx);
		
		//Start push manager
		try 
		{
			// Failures are swallowed so that registration is still attempted.
			pushManager.onStartup(ctx);
		}
		catch (Exception e) 
		{
			//push notifications are not available or AndroidManifest.xml is not configured properly
		}
	    
		//Register for push!
		pushManager.registerForPushNotifications();
		
		// Handles a push or a registration result carried by the intent that launched the
		// activity.
		checkMessage(ctx, ((Activity) ctx).getIntent());
	}
	
	/**
	 * Unregisters both receivers and clears the stored context. The screen name, visibility flag,
	 * tab and chat ID keep their last values.
	 */
	public static void ShutdownPushwoosh(Context ctx, String from)
	{
    	Main.MyLog('i', "dbg: ### " + from + ": SHUTDOWN PUSHWOOSH ###");
    	
		unregisterReceivers(ctx);
		
    	mPushContext = null;
	}
	
    /**
     * Passes Pushwoosh registration results to checkMessage.
     */
    private static RegisterBroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() 
    {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) 
		{
			checkMessage(context, intent);
		}
    };
    
    /**
     * Handles pushes while registered, reading the payload JSON from the "pw_data_json_string"
     * extra.
     */
    private static BasePushMessageReceiver mReceiver = new BasePushMessageReceiver() 
    {
		@Override
		protected void onMessageReceive(Intent intent) 
		{
			String szPayload = intent.getExtras().getString("pw_data_json_string");
			HandleNotification(szPayload, "Main: Pushwoosh message(2)");
		}
    };

    private static void registerReceivers(Context ctx) 
    {
    	// Both actions are prefixed with the package name. The push receiver also requires the
    	// sender to hold the package's C2D_MESSAGE permission.
    	IntentFilter intentFilter = new IntentFilter(ctx.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
    	ctx.registerReceiver(mReceiver, intentFilter, ctx.getPackageName() + ".permission.C2D_MESSAGE", null);
        ctx.registerReceiver(mBroadcastReceiver, new IntentFilter(ctx.getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }
    
    private static void unregisterReceivers(Context ctx) 
    {
    	try 
    	{
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered. Each call therefore has its own try, so the second still runs if the
    		// first fails.
    		ctx.unregisterReceiver(mReceiver);
    	} 
    	catch (Exception e) 
    	{
    		// pass. Should happen if there was no receiver registered
    	}
    	try 
    	{
    		ctx.unregisterReceiver(mBroadcastReceiver);
    	} 
    	catch (Exception e) 
    	{
    		// pass through
    	}
    }

	/**
	 * Acts only on the first extra found, in this order: push payload, registration success,
	 * registration error, unregistration success, unregistration error. A null intent does
	 * nothing.
	 */
	public static void checkMessage(Context ctx, Intent intent) 
	{
		if (null != intent) 
		{
			if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
			{
				String szPayload = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
				HandleNotification(szPayload, "Main: Pushwoosh message(1)");
			}
			else if (intent.hasExtra("REGISTER_EVENT"))
			{
				mPushToken = PushManager.getPushToken(ctx);
		    	Main.MyLog('v', "dbg: ### Pushwoosh registration OK, token=" + mPushToken + " ###");
		    }
			else if (intent.hasExtra("REGISTER_ERROR_EVENT")) 
			{
		    	Main.MyLog('e', "dbg: ### Pushwoosh register error: " + intent.getExtras().getString("REGISTER_ERROR_EVENT"));
		    }
			else if (intent.hasExtra("UNREGISTER_EVENT")) 
			{
		    	Main.MyLog('v', "dbg: ### Pushwoosh unregister OK ###");
		    }
			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) 
			{
		    	Main.MyLog('e', "dbg: ### Pushwoosh unregister error: " + intent.getExtras().getString("UNREGISTER_ERROR_EVENT"));
		    }
		    
		    // Runs for any non-null intent, even one with none of these extras; ctx must be an
		    // Activity here too.
		    resetIntentValues(ctx);
		}
	}
	
	/**
	 * Will check main Activity intent and if it contains any PushWoosh data, will clear it
	 */
	private static void resetIntentValues(Context ctx) 
	{
		// Works on the activity's own intent, not the one passed to checkMessage. It removes at
		// most one extra, the first found in this order, and setIntent stores the edited intent so
		// that a later getIntent does not replay it.
		Intent mainAppIntent = ((Activity) ctx).getIntent();
		
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		else if (mainAppIntent.hasExtra("REGISTER_EVENT"))
			mainAppIntent.removeExtra("REGISTER_EVENT");
		else if (mainAppIntent.hasExtra("UNREGISTER_EVENT"))
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		
		((Activity) ctx).setIntent(mainAppIntent);
	}
	
	/**
	 * True when any of the five cached lists is null or empty. HandleTopNotification then routes
	 * through Splash instead of Main.
	 */
	private static boolean NeedToLaunchSplash()
	{
		return  (mUserMolecule == null || mUserMolecule.size()==0 ||
				mArrChats == null || mArrChats.size()==0 || 
				mArrInvitations == null || mArrInvitations.size()==0 ||
				mArrMoleculeItems == null || mArrMoleculeItems.size()==0 ||
				mArrCategories == null || mArrCategories.size()==0);
	}
	
	/**
	 * Ignores screen visibility, unlike HandleNotification. Whenever the payload's "u" field gives
	 * both a PushType and an ObjectID, it opens Splash or Main with them as the jumpToType and
	 * jumpToObjectId extras. Invalid JSON is ignored.
	 */
	public static void HandleTopNotification(Context ctx, String szPayload)
	{
		try 
		{
			JSONObject aps = new JSONObject(szPayload);
			String u = Utils.GetStringFromDict(aps, "u");
			if (u.length() > 0)
			{
				String alert = Utils.GetStringFromDict(aps, "title");
				String PushType = "";
				String ObjectID = "";
				
		        // u holds pairs in the form "Key = Value || Key = Value || ..."
				ArrayList<String> parts = Utils.MySplit(u, " || ");
				int j, tot = parts.size();
				for (j=0; j<tot; j++)
				{
					ArrayList<String> parts2 = Utils.MySplit(parts.get(j), " = ");
					if (parts2.size() == 2)
					{
						String key = parts2.get(0);
						String val = parts2.get(1);
						if (key.equalsIgnoreCase("PushType"))
							PushType = val;
						if (key.equalsIgnoreCase("ObjectID"))
							ObjectID = val;
					}
				}
				
				if (PushType.length() > 0 && ObjectID.length() > 0)
				{
					String txt = String.format("dbg: ### PUSH: type=%s objId=%s ###", PushType, ObjectID);
					Main.MyLog('e', txt);
					
					Prefs.setIntPref(ctx, "kPref_PostsCounterInThisSession5", 0); // reset chat-posts-counter for facebook on a push!
					
					// Make sure we jump to Main with the right tab.
					boolean doNeedToLaunchSplash = NeedToLaunchSplash();
					if (doNeedToLaunchSplash)
					{
						// Launch splash first.
						// So we navigate to splash first and from there jump to Main with the right tab.
						Intent myIntent = new Intent(ctx, Splash.class);
						myIntent.putExtra("jumpToType", PushType);
						myIntent.putExtra("jumpToObjectId", ObjectID);
						
						// CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack
						// and removes the activities above it. The extras then arrive through
						// onNewIntent rather than a new instance.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						ctx.startActivity(myIntent);
					}
					else
					{
						// Launch main.
						// So we make sure we are in-app, jump to Main, and from there jump to right tab.
						Intent myIntent = new Intent(ctx, Main.class);
						myIntent.putExtra("jumpToType", PushType);
						myIntent.putExtra("jumpToObjectId", ObjectID);
						
						// Clear any existing intents and tasks.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						ctx.startActivity(myIntent);
					}
				}
			} // if (u.length() > 0)
		}
		catch (JSONException e)
		{}
	}
	
	/**
	 * Parses and logs the payload, then acts only when the current screen is marked visible;
	 * otherwise the log line is the only effect. Invalid JSON is ignored.
	 */
	public static void HandleNotification(String szPayload, String from)
	{
		try 
		{
			JSONObject aps = new JSONObject(szPayload);
			String u = Utils.GetStringFromDict(aps, "u");
			if (u.length() > 0)
			{
				String alert = Utils.GetStringFromDict(aps, "title");
				String PushType = "";
				String ObjectID = "";
				
		        // u holds pairs in the form "Key = Value || Key = Value || ..."
				ArrayList<String> parts = Utils.MySplit(u, " || ");
				int j, tot = parts.size();
				for (j=0; j<tot; j++)
				{
					ArrayList<String> parts2 = Utils.MySplit(parts.get(j), " = ");
					if (parts2.size() == 2)
					{
						String key = parts2.get(0);
						String val = parts2.get(1);
						if (key.equalsIgnoreCase("PushType"))
							PushType = val;
						if (key.equalsIgnoreCase("ObjectID"))
							ObjectID = val;
					}
				}
				
				// Flag + trigger.
				String txt = String.format("dbg: ### PUSH(%s): %s (isVisible=%s) ###", mPushScreenName, alert, mPushScreenVisible?"true":"false");
				Main.MyLog('e', txt);
				// On Main, an Invitation push refreshes tab 0 and a Comment push refreshes tab 1
				// when that tab is current. On ChatScreen, a Comment push for the shown chat
				// refreshes it. Every other case, including an empty PushType, raises the
				// status-bar notification.
				if (mPushScreenVisible == true)
				{
					// The current screen is visible.
					// On 'Main' (tabs InvitationsScreen and GroupsScreen) we either refresh the current tab or raise the flag.
					if (mPushScreenName.equalsIgnoreCase("Main"))
					{
						if (PushType.equalsIgnoreCase("Invitation"))
						{
							if (mPushMainTab == 0) // pageTag="InvitationScreen"
								SendRefreshInvitationsBroadcast(mPushContext);
							else
								RaiseTheFlag(mPushContext, alert, szPayload);
						}
						else if (PushType.equalsIgnoreCase("Comment"))
						{
							if (mPushMainTab == 1) // pageTag="ChatsScreen"
								SendRefreshChatsBroadcast(mPushContext);
							else
								RaiseTheFlag(mPushContext, alert, szPayload);
						}
						else
						{
							RaiseTheFlag(mPushContext, alert, szPayload);
						}
					}
					else if (mPushScreenName.equalsIgnoreCase("ChatScreen"))
					{
						// Screen 'ChatScreen' is currently visible.
						// A comment push for the chat that is shown refreshes it; anything else raises the flag.
						if (PushType.equalsIgnoreCase("Invitation"))
						{
							RaiseTheFlag(mPushContext, alert, szPayload);
						}
						else if (PushType.equalsIgnoreCase("Comment"))
						{
							boolean bSameChat = false;
							try
							{
								// An empty or non-numeric ObjectID throws NumberFormatException,
								// which leaves bSameChat false, so the notification is raised.
								bSameChat = (Integer.parseInt(ObjectID) == mPushChatPageChatsId);
							}
							catch (NumberFormatException e)
							{}
							if (bSameChat)
								SendRefreshSingleChatBroadcast(mPushContext);
							else
								RaiseTheFlag(mPushContext, alert, szPayload);							
						}
						else
						{
							RaiseTheFlag(mPushContext, alert, szPayload);
						}
					}
					else // not a special screen
					{
						RaiseTheFlag(mPushContext, alert, szPayload);
					}
				}
			} // if (u.length() > 0)
		}
		catch (JSONException e)
		{}
	}
	
	/**
	 * Shows the status-bar notification with the push title as its text and the full payload
	 * attached for the tap.
	 */
	private static void RaiseTheFlag(Context ctx, String title, String jsonString)
	{
		// Set line-icon to ON and change tray string.
		TurnStatusLineIconOnOrOff(ctx, true, title, jsonString);
	}
	
	/**
	 * The three refresh senders do nothing when no context is stored. Each broadcasts a bare
	 * intent with its own action, so only receivers registered for that action string react.
	 */
	private static void SendRefreshInvitationsBroadcast(Context ctx)
	{
    	if (ctx != null)
    	{
    		Intent intent2 = new Intent();
			intent2.setAction("com.talvara.android.refreshInvitations");
			ctx.sendBroadcast(intent2);
    	}
	}
	
	private static void SendRefreshChatsBroadcast(Context ctx)
	{
    	if (ctx != null)
    	{
    		Intent intent2 = new Intent();
			intent2.setAction("com.talvara.android.refreshGroups");
			ctx.sendBroadcast(intent2);
    	}
	}
	
	private static void SendRefreshSingleChatBroadcast(Context ctx)
	{
    	if (ctx != null)
    	{
    		Intent intent2 = new Intent();
			intent2.setAction("com.talvara.android.refreshChat");
			ctx.sendBroadcast(intent2);
    	}
	}
	
	/**
	 * Every notification uses ID 0, so a new one replaces the previous one and bOn false removes
	 * it. title and jsonString only matter when turning it on.
	 */
	public static void TurnStatusLineIconOnOrOff(Context ctx, boolean bOn, String title, String jsonString)
	{
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (bOn == true)
		{
			String newTitle= ctx.getString(R.string.app_name);
			String tickerText = title; 
			String newBody = title;
			int newIcon = R.drawable.ic_notification;

			Notification notif;

			// A tap opens LaunchFromNotification with the title and payload as extras.
			Intent notifyIntent = new Intent(ctx, LaunchFromNotification.class);
			notifyIntent.putExtra("RaiseFlagTitle", title);
			notifyIntent.putExtra("RaiseFlagJson", jsonString);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so a tap always delivers the latest payload.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Below Jelly Bean the older constructor and setLatestEventInfo build the
			// notification; from Jelly Bean on, Notification.Builder does.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				notif = new Notification(newIcon, tickerText, 0);
				notif.setLatestEventInfo(ctx, newTitle, newBody, contentIntent);
			}
			else
			{
				notif = CreateNewTypeNotification(ctx, newTitle, newBody, newIcon, contentIntent);
			}
			// The assignment replaces any flags already set with auto-cancel alone, so a tap
			// dismisses the notification.
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(0, notif);
		}
		else
		{
			// Turn off the indication led.
			nm.cancel(0);
		}
	}
	 
	@SuppressLint("NewApi")
	private static Notification CreateNewTypeNotification(Context ctx, String newTitle, String newBody, int newIcon, PendingIntent pIntent)
	{
		Notification.Builder builder = new Notification.Builder(ctx);
		// Priority 2 is the highest builder priority, and setWhen(0) gives a zero timestamp. The
		// NewApi suppression relies on the SDK check in the caller.
		builder.setContentTitle(newTitle).setContentText(newBody).setSmallIcon(newIcon).setContentIntent(pIntent).setAutoCancel(true).setWhen(0).setPriority(2);
		Notification n = builder.build();
		return n;
	}
    
	/**
	 * Logs a Flurry "Screen_Open" event with the screen name as a parameter, then a GA screen
	 * view.
	 */
	public void SetNowInScreen(Context ctx, String screenName)
	{
    	Map<String, String> articleParams = new HashMap<String, String>();
    	articleParams.put("screenName", screenName);
    	FlurryAgent.logEvent("Screen_Open", articleParams);
    	
    	GA_SendScreenView(screenName);
  	}

    public void SetNowInTab(Context ctx, String tabName)
    {
    	GA_SendScreenView(tabName);
    }
    
    /**
     * Sends eventName to Facebook and to GA as the flags select. GA receives it as the action of a
     * "TabView" event under screen "InvitationScreen" with an empty label.
     */
    public void SendAnalyticsEvent(Context ctx, String eventName, boolean toFB, boolean toAppsFlyer, boolean toFlurry, boolean toGoogle)
    {
    	if (toFB)
    	{
    		AppEventsLogger fb_logger = AppEventsLogger.newLogger(ctx);
    		if (fb_logger != null)
    			fb_logger.logEvent(eventName);
    	}
    	
    	if (toGoogle)
    	{
    		String pageTag = "InvitationScreen";
    		GA_SendEvent(pageTag, "TabView", eventName, "");
    	}
    }
    
    
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName 
    {
      APP_TRACKER, // Tracker used only in this app.		
      GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
      ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }
    
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Synchronized, so concurrent callers create at most one tracker per enum value. Each value
     * gets its own Tracker object, all built from the same property ID.
     */
    synchronized Tracker getTracker(TrackerName trackerId) 
    {
	    if (!mTrackers.containsKey(trackerId)) 
	    {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      
	      Tracker t = analytics.newTracker("UA-00000000-0");
	      mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
    }
    
    // Send default tracking with the given screen name.
    public void GA_SendScreenView(String screenName)
    {
    	// The screen name stays set on the tracker, so later hits from it, including GA_SendEvent
    	// events, carry this name until it is changed.
    	Tracker t = MyApplication.getInstance().getTracker(TrackerName.APP_TRACKER);
    	if (t != null)
    	{
    		// Set screen name.
    		t.setScreenName(screenName);
    	
    		// Send a screen view.
    		t.send(new HitBuilders.ScreenViewBuilder().build());
    		
    	    Main.MyLog('v', "dbg: ### GA screen: " + screenName);
    	}
    }
    
    // Send event to category.
    public static void GA_SendEvent(String screenName, String szCategory, String szAction, String szLabel)
    {
	 	Tracker t = MyApplication.getInstance().getTracker(TrackerName.APP_TRACKER);
	 	if (t != null)
	 	{
	 		// Set screen name.
	 		t.setScreenName(screenName);

	 		// Send an event.
	 		t.send(new HitBuilders.EventBuilder().setCategory(szCategory).setAction(szAction).setLabel(szLabel).build());

	 		Main.MyLog('v', "dbg: ### GA event: " + szCategory + " | " + szAction + " | " + szLabel);
	 	}
    }
	
	// The counter is used to identify the task
	public int mTasksCounter = 1;
	// The array is used to cancel the requests
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	// Use this function to cancel all tasks (HTTP request both GET\POST). The HttpTask has bCanceled property
	public void CancelAllHttpTasks()
	{
		if (mHttpTasks != null)
		synchronized (mHttpTasks)
		{
			while (mHttpTasks.size() > 0)
			{
				// The flag is set before cancel(true), which may interrupt doInBackground. If
				// onPostExecute still runs, it then skips result handling and list removal, since
				// removal is done here.
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}
	}

	// A task that holds the http url call that is running in a thread
	public class HttpTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * StartHttpTask sets all of these before execute. mTaskID identifies the task's entry in
		 * mHttpTasks.
		 */
		public int mTaskID;
		public Context mCtx;
		
		public String mBaseUrl;
		public String mCommand; // "CommandName"
		public String mParams; // "param1=val1&param2=val2&param3=val3..."
		public boolean bUsePostHttp;
		/**
		 * Set by CancelAllHttpTasks; onPostExecute does nothing when it is true.
		 */
		public boolean bCanceled;
		
		@Override
		protected String doInBackground(String... params) 
		{
			String httpResult;
			
		    try
		    {
		        String cmd = mCommand;
		        
		        // Example: base ".../sessions/", command "UpdateSessionState" and params "a=1"
		        // give ".../sessions/UpdateSessionState?a=1". Empty params leave out the '?'.
		        String url =  (mParams.length() > 0) ? (mBaseUrl + cmd + "?" + mParams) : (mBaseUrl + cmd);
		        // Logs the URL without the server URL and the character after it, which assumes
		        // the URL starts with Main.GetServerURL. A shorter URL makes substring throw, and
		        // the catch below turns that into an error result.
		        Main.MyLog('d', "dbg: ***>>> " + url.substring(Main.GetServerURL(mCtx).length()+1)+"...");
		        
		        // Commands whose names start with "UpdateUser" use POST; StartHttpTask sets GET
		        // for all others.
		        httpResult = (bUsePostHttp == true) ? HttpHelper.httpPost(url, mCommand) : HttpHelper.httpGet(url, mCommand);
		    }
		    catch (Exception e)
		    {
		    	// Failures come back as text with the "** Error ** " prefix rather than as an
		    	// exception, because onPostExecute only receives a string. onPostExecute strips
		    	// the prefix to recover the message.
		    	httpResult = "** Error ** " + e.getLocalizedMessage();
		    	Main.MyLog('e', "dbg: >>>*** Failed1: " + httpResult);
		    }

			return httpResult;
		}
		
		@Override
		protected void onPostExecute(String httpResult)
		{
			if (bCanceled == false)
			{
				if (httpResult != null)
				{
					if (httpResult.startsWith("** Error ** "))
					{
						HandleError(httpResult.substring("** Error ** ".length()));
					}
					else
					{
						try 
						{
							String errorMessage="";
							int errorCode=0;
							
							// A reply that does not parse lands in the catch below and is reported
							// through HandleError.
							JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
							if (myDict != null)
							{
								JSONObject error = Utils.GetDictFromDict(myDict, "Error");
								// A reply that has an "Error" object is handled as an error even
								// when ErrorMessage is empty. In that case nothing is logged and
								// HandleGoodResult is not called.
								if (error != null)
								{
									errorMessage = Utils.GetStringFromDict(error, "ErrorMessage");
									if (errorMessage.length() > 0)
									{
										errorCode = Utils.GetIntFromDict(error, "ErrorCode");
										String txt = String.format("dbg: ### ERROR %s code=%d ###", errorMessage, errorCode);
										Main.MyLog('e', txt);
										HandleError(errorMessage);
									}
								}
								else
								{
									// ExtraResponseItems holds Key/Value pairs; a "HapinessRating" item updates the stored rating.
									JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
									if (ExtraResponseItems != null && ExtraResponseItems.length() > 0)
									{
										int i, tot = ExtraResponseItems.length();
										for (i=0; i<tot; i++)
										{
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											String key = Utils.GetStringFromDict(rec, "Key");
											if (key.equalsIgnoreCase("HapinessRating"))
											{
												// A SimulateUserMolecule reply updates only
												// mSimulatedHappinessRating. Any other command
												// updates mHappinessRating and also writes it into
												// the cached user dict as "HappinessRate", then
												// saves the dict.
												if (mCommand.equalsIgnoreCase("SimulateUserMolecule"))
												{
													MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
												}
												else
												{
													MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
													
													// update happiness rate in UserDict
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
								} // if (error != null)
							}
						} 
						catch (JSONException e) 
						{
							HandleError(e.getLocalizedMessage());
						}
					}
				}							
				
				// Remove current task from list.
				synchronized (mHttpTasks)
				{
				int i, tot = mHttpTasks.size();
				for (i=0; i<tot; i++)
				{
					if (mHttpTasks.get(i).mTaskID == mTaskID)
					{
						HttpTask tsk = mHttpTasks.remove(i);
						if (tsk != null)
						{
							if (mHttpTasks.size() == 0)
								Main.MyLog('i', "dbg: no more tasks !");
						}
						break;
					}
				}				
				}
			} // if (bCanceled == false)
		}
		
		// todo - add support for different errors
		private void HandleError(String message)
		{
			// Errors are only logged; no caller is informed.
			Main.MyLog('e', "mytodo: Error in send status to server: " + message);
		}
		
		private void HandleGoodResult(JSONObject myDict)
		{
		}
	
	} // class HttpTask
	
    /**
     * Returns null without starting anything when there is no internet connection. The task is not
     * added to mHttpTasks here; the caller does that.
     */
    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
	{
    	HttpTask ret = null;
    	
    	if (Utils.IsInternetConnected(this) == true)
    	{
			HttpTask task = new HttpTask();
			if (task != null)
			{
				// "key1=val1&key2=val2&..."
				String params = "";
				// Example: {"responseType":"json","SessionState":2} becomes
				// "responseType=json&SessionState=2", with keys in the order names() returns them.
				// A key that fails to read is skipped.
				if (jsonParams != null && jsonParams.length() > 0)
				{
					int i, tot = jsonParams.length();
					JSONArray names  = jsonParams.names();
					for (i=0; i<tot; i++)
					{
						String key, val;
						try
						{
							key = names.getString(i);
							val = Utils.GetStringFromDict(jsonParams, key);
							if (i == 0)
								params += String.format("%s=%s", key, val);
							else
								params += String.format("&%s=%s", key, val);
						}
						catch (JSONException e) 
						{}
					}
				}
				
				task.bCanceled = false;
				if (cmd.startsWith("UpdateUser"))
					task.bUsePostHttp = true;
				else
					task.bUsePostHttp = false;
				task.mBaseUrl = baseUrl;
				task.mCommand = cmd;
				task.mParams = params;
		    	task.mCtx = this;
		    	
				// IDs start at 1 and increase by one per started task; onPostExecute finds its
				// list entry by this ID.
				task.mTaskID = mTasksCounter;
				mTasksCounter++;
				
				// doInBackground runs off the main thread, and onPostExecute then runs on the main
				// thread with its result.
				task.execute(cmd);
				ret = task;
			}
    	}
    	
		return ret;
	}
    
	/**
	 * Schedules a single SendPingToServer call after 300000 ms on a new Timer thread. The chain
	 * continues because SendPingToServer calls this method again.
	 */
	private void TriggerPingToServer()
	{
		mTriggerPingTimer = new Timer();
		
	    mTriggerPingTimerTask = new TimerTask() 
	    {
	        public void run() 
	        {
	        	SendPingToServer();
	        }
	    };

	    mTriggerPingTimer.schedule(mTriggerPingTimerTask, TRIGGER_PING_TIME_MS);
	}
	
	/**
	 * UpdateAppStateInServer cancels the current timer and does not reschedule for state 1. The
	 * call after it therefore leaves one new timer per ping.
	 */
	public void SendPingToServer()
	{
		UpdateAppStateInServer(1);
		TriggerPingToServer();
	}
	
	/**
	 * Sends state 2. Since UpdateAppStateInServer restarts pings only for state 3, the ping chain
	 * stays stopped while the app is in the background.
	 */
	private void ApplicationMovesToBackground()
	{
    	UpdateAppStateInServer(2);
	}
	
	private void ApplicationMovesToForeground()
	{
		UpdateAppStateInServer(3);
	}
	
	/**
	 * States are 1 for a ping, 2 for background and 3 for foreground. Every call cancels the ping
	 * timer first, so only a foreground report with a session, or SendPingToServer, starts it
	 * again.
	 */
	private void UpdateAppStateInServer(int newState)
	{
		if (mTriggerPingTimerTask != null)
			mTriggerPingTimerTask.cancel();
		if (mTriggerPingTimer != null)
			mTriggerPingTimer.cancel();

		// Pings and background reports re-arm the alarm three days ahead, pushing it further out
		// each time. A foreground report cancels it.
		if (newState == 2 || newState == 1)
			TriggerNotificationFromPoland(this);
		else
			CancelNotificationFromPoland(this);
		
		// Without a session ID no request is sent, and for state 3 the ping chain is not restarted
		// either.
		if (mSessionId != null && mSessionId.length() != 0)
		{
	    	// Make the request.
	    	JSONObject jsonParams = new JSONObject();
	    	try 
	    	{
	    		jsonParams.put("responseType", "json");
	    		jsonParams.put("CurrentSessionId", MyApplication.mSessionId);
	    		jsonParams.put("SessionState", newState);
	    		
	    		boolean bLog = false;
	    		
	    		String baseUrl = Main.GetServerURL(this) + "/sessions/";
	    		// Starting and adding the task under the list's lock means onPostExecute, which
	    		// removes by ID under the same lock, cannot search the list before this task is in
	    		// it.
	    		synchronized (mHttpTasks)
	    		{
	    			HttpTask task = StartHttpTask(baseUrl, "UpdateSessionState", jsonParams, bLog);
					if (task != null)
						mHttpTasks.add(task);
	    		}
			} 
	    	catch (JSONException e) 
	    	{}
			
			// Restarting only here means a foreground report starts the ping chain while a
			// background report leaves it stopped.
			if (newState == 3) // 3 means FOREGROUND
				TriggerPingToServer();
		}
	}
	
	/**
	 * Also clears every notification this app shows, including the status-line one with ID 0.
	 * Intent matching ignores extras and the request code 2 is the same, so this PendingIntent
	 * matches the one set in TriggerNotificationFromPoland and cancels that alarm.
	 */
	public static void CancelNotificationFromPoland(Context context)
    {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		Intent intent = new Intent(context, AlarmAfterThreeDaysReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 2, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	public static void TriggerNotificationFromPoland(Context context)
    {
		// Cancelling first leaves only one alarm pending.
		CancelNotificationFromPoland(context);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, AlarmAfterThreeDaysReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.TRUE);

		PendingIntent pi = PendingIntent.getBroadcast(context, 2, intent, 0);
		
		// An RTC alarm does not wake the device; it fires at the next wake after the time has
		// passed.
		am.set(AlarmManager.RTC, GetTimeForAlarm(DAYS_FOR_POLAND_NOTIFICATION), pi);
	}
	
	/**
	 * Returns an epoch time in milliseconds: DaysFromNow days ahead at 20:00:00 local time, or 10
	 * seconds from now when DaysFromNow is 0. Example: called at 14:30 with 3, it returns 20:00
	 * three days later. Milliseconds are not reset, so the current millisecond carries into the
	 * result.
	 */
	public static long GetTimeForAlarm(int DaysFromNow)
    {
		Calendar cal = Calendar.getInstance();
	  
		if (DaysFromNow == 0) //for testing!!
		{	
			cal.add(Calendar.SECOND, 10);
		}
		else
		{
	      cal.add(Calendar.DATE, DaysFromNow);
	
	      cal.set(Calendar.HOUR_OF_DAY, 20);
	      cal.set(Calendar.MINUTE, 0);
	      cal.set(Calendar.SECOND, 0);
		}
      
	    Main.MyLog('v', String.format("dbg: ### set alarm in %d days at %s", DaysFromNow, cal.getTime()));

	    return cal.getTimeInMillis();
	}
}
