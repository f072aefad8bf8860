/*
 * Runs the launch screen: one second after creation it opens a server session, may ask for the
 * user's PIN, then fetches global data, invitations, chats and the user's molecule and sends the
 * push token, saving the results into MyApplication's static fields and storage. Every request
 * goes through StartHttpTask, which builds a query string and runs an HttpTask. The task's
 * onPostExecute routes the reply by command name to a matching ...Ok or ...Error method, then
 * removes itself from mHttpTasks. When that list empties after certain commands, a short timer
 * moves to the tutorial, create-molecule or main screen. Five timers share one pattern: a Handler,
 * a start-time field that is nonzero only while the timer is armed, and a Runnable that disarms
 * itself before acting. Dialog results, including a hidden debug menu opened by tapping two
 * invisible buttons in opposite order, come back through onActivityResult, keyed by the request
 * codes below.
 */
package com.talvara.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends MyActivity {

	/**
	 * Request codes handed to the Utils dialogs and matched in onActivityResult, so each dismissed
	 * dialog leads to its own follow-up step.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final int APP_REQUEST_DEBUG_MENU = 1;
	private static final int APP_REQUEST_RETRY = 2;
	private static final int APP_REQUEST_ENTER_PIN_CODE = 3;
	private static final int APP_REQUEST_SHOW_PIN_DIALOG = 4;
	
	/**
	 * States of the hidden two-button gesture: which button was tapped first, or idle. The lab
	 * timer returns the state to idle one second after the first tap.
	 */
	private static final int LAB_STATE_IDLE = 0;
	private static final int LAB_STATE_LEFT = 1;
	private static final int LAB_STATE_RIGHT = 2;
	private int mLastLabState = LAB_STATE_IDLE;

	/**
	 * Static, so every instance shares them; CalcScreenRatio overwrites them. The defaults of 320
	 * and 1.0 make CalcValWithScreenRatio return its input unchanged until then.
	 */
	private static double g_fScreenRatio = 1.0;
	private static int g_nScreenWidth = 320;

	/**
	 * When true, GotoNextScreen takes the tutorial / create-molecule branch even if a user
	 * dictionary exists. It is set by the debug Reset entry and when the tutorial has not yet been
	 * shown.
	 */
	private boolean mResettingUser = false;
	
	/**
	 * While true, every Goto... method returns at once, so a pending next-screen timer cannot
	 * finish this activity under the open debug menu; onActivityResult clears it.
	 */
	private boolean mInDebugMenu = false;

	/**
	 * Mirrors whether the rotating indicator is shown, so repeated on or off calls do not restart
	 * or clear the animation.
	 */
	private boolean bActIndIsOn = false;

	private Handler mLabTimerHandler = new Handler();
	private long mLabTimerStartTime = 0;
	/**
	 * Fires once, one second after the first hidden-button tap, and resets the gesture to idle, so
	 * the second tap must come within that second.
	 */
	private Runnable mLabTimerTask = new Runnable() {
		public void run() {
			// A zero start time means the timer was already stopped, so a run that was still
			// queued does nothing.
			if (mLabTimerStartTime != 0) {
				mLabTimerHandler.removeCallbacks(mLabTimerTask);
				mLabTimerStartTime = 0;
				
				mLastLabState = LAB_STATE_IDLE;
			}
		}
	};

	private Handler mRefreshTimerHandler = new Handler();
	private long mRefreshTimerStartTime = 0;
	/**
	 * One second after onCreate, a retry, or a debug-menu return, this rebuilds the server index
	 * list and opens a new session; it is the entry point of the whole network sequence.
	 */
	private Runnable mRefreshTimerTask = new Runnable() {
		public void run() {
			if (mRefreshTimerStartTime != 0) {
				mRefreshTimerHandler.removeCallbacks(mRefreshTimerTask);
				mRefreshTimerStartTime = 0;
				// The list is cleared and refilled with exactly 0, 1 and 2 before each session
				// attempt, so earlier changes to it do not carry over.
				MyApplication.mArrServerIndexes.clear();
				MyApplication.mArrServerIndexes.add(0);
				MyApplication.mArrServerIndexes.add(1);
				MyApplication.mArrServerIndexes.add(2);

				StartOpenSessionQuery();				
			}
		}
	};
	
	private Handler mGotoNextScreenTimerHandler = new Handler();
	private long mGotoNextScreenTimerStartTime = 0;
	/**
	 * Fires 100 ms after being armed and runs GotoNextScreen; that method does nothing while the
	 * debug menu is open.
	 */
	private Runnable mGotoNextScreenTimerTask = new Runnable() {
		public void run() {
			if (mGotoNextScreenTimerStartTime != 0) {
				mGotoNextScreenTimerHandler.removeCallbacks(mGotoNextScreenTimerTask);
				mGotoNextScreenTimerStartTime = 0;
				GotoNextScreen();
			}
		}
	};
	

	private Handler mSendPushTokenTimerHandler = new Handler();
	private long mSendPushTokenTimerStartTime = 0;
	/**
	 * Armed by StartAllQueries when the session id or push token is missing; fires once after five
	 * seconds. If either value is still null, SendPushToken skips, and nothing re-arms the timer.
	 */
	private Runnable mSendPushTokenTimerTask = new Runnable() {
		public void run() {
			if (mSendPushTokenTimerStartTime != 0) {
				mSendPushTokenTimerHandler.removeCallbacks(mSendPushTokenTimerTask);
				mSendPushTokenTimerStartTime = 0;

				SendPushToken();				
			}
		}
	};

	
	/**
	 * Tasks still in flight. A caller adds a task only when StartHttpTask returned one.
	 * onPostExecute removes its own entry by mTaskID, and CancelAllHttpTasks empties the list. The
	 * list becoming empty is what triggers navigation.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<>();

	/**
	 * Source of unique task ids, starting at 1 and incremented once per started task;
	 * onPostExecute uses the id to find its own entry in mHttpTasks.
	 */
	public int mTasksCounter = 1;
	
	private Handler mOpenSessionTimeoutHandler = new Handler();
	private long mOpenSessionTimeoutStartTime = 0;
	/**
	 * Fires eight seconds after an OpenSession request starts. It acts only when the server index
	 * preference is 0: it cancels every task and switches server. If no server is left, it shows a
	 * retry alert. With any other index it only disarms itself, and the request keeps waiting.
	 */
	private Runnable mOpenSessionTimeoutTask = new Runnable() {
		public void run() {
			if (mOpenSessionTimeoutStartTime != 0) {
				mOpenSessionTimeoutHandler.removeCallbacks(mOpenSessionTimeoutTask);
				mOpenSessionTimeoutStartTime = 0;
				
				if (Prefs.GetUseServerIndex(Splash.this) == 0) {
					Main.MyLog('e', "dbg: ### TIMEOUT in default server - switching to secondary one...###");
					
					// Cancelling first marks the old OpenSession task, so a late reply from the
					// slow server is ignored by onPostExecute and cannot race the new attempt.
					CancelAllHttpTasks();
					if (!SwapServers()) {
						TurnRotatingIndicatorOnOff(false);
						Utils.ShowAlert(Splash.this, getString(R.string.app_name), getString(R.string.error_internet_general), getString(R.string.retry), APP_REQUEST_RETRY);
					}
				}
			}
		}
	};
	
	
	/**
	 * Jump target read from the launch extras; it is forwarded to Main only when both strings are
	 * non-empty. getString may return null when a key is absent, so every check tests for null as
	 * well as length.
	 */
	private String mPushType;
	private String mPushObjId;
	
	@Override
	protected void onStart() {
	 super.onStart();
	 // Each onStart opens an analytics session that the matching onStop closes.
	 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	 super.onStop();
	 FlurryAgent.onEndSession(this);
	}
	
	
	@Override
    public void onResume() {
        super.onResume();

        // Log an app activation event for analytics and advertising reporting.
        AppEventsLogger.activateApp(this);
        
		// An inbound app-link target, or else the deferred app-link data fetched asynchronously,
		// is only logged; neither one changes which screen follows.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if (targetUrl != null) {
			Main.MyLog('e', "dbg: ### App Link Target URL: " + targetUrl.toString());
		}
		else {
			// No target URL in the intent, so fetch the deferred app link data
			AppLinkData.fetchDeferredAppLinkData(this, null,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						if (appLinkData == null) {
							Main.MyLog('e', "dbg: ### onDeferredAppLinkDataFetched: NULL");
						}
						else {
							Main.MyLog('e', "dbg: ### onDeferredAppLinkDataFetched: " + appLinkData.getTargetUri().toString());						
						}
					}
				}
			);
		}	
    }

    @Override
    public void onPause() {
        super.onPause();

        // Log an app deactivation event for analytics and advertising reporting.
        AppEventsLogger.deactivateApp(this);
    }
	
	
	/**
	 * Takes the shorter screen side, so the ratio is the same in portrait and landscape. For
	 * example, 1080x1920 gives width 1080 and ratio 1080 / 320 = 3.375.
	 */
	private void CalcScreenRatio() {
		int nWidth = getResources().getDisplayMetrics().widthPixels;
		int nHeight = getResources().getDisplayMetrics().heightPixels;
		
		if (nHeight > nWidth) {
			g_nScreenWidth = nWidth;
			g_fScreenRatio = (nWidth / 320.0);
		}
		else {
			g_nScreenWidth = nHeight;
			g_fScreenRatio = (nHeight / 320.0);
		}
		
		Main.MyLog('i', String.format("dbg: ### screen ratio=%f (w=%d, h=%d) ###", g_fScreenRatio, nWidth, nHeight));
	}

	
	/**
	 * Scales a value designed for a 320-pixel-wide screen using integer math. Multiplying before
	 * dividing keeps precision: width 1080 and val 50 give 54000 / 320 = 168, truncated from
	 * 168.75.
	 */
	public static int CalcValWithScreenRatio(int val) {
		return (g_nScreenWidth * val / 320);
	}
	
	
	/**
	 * Converts pixels to dp; adding 0.5 before the cast rounds positive results to the nearest
	 * integer. For example, 100 px at density 3.0 gives 33.33 + 0.5, which becomes 33.
	 */
	public static int CalcRealToDPI(Context ctx, int val) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (val / scale + 0.5);		
	}

	
	/**
	 * Converts dp to pixels with the same rounding; for example, 10 dp at density 2.625 gives
	 * 26.25 + 0.5, which becomes 26.
	 */
	public static int CalcDPIToReal(Context ctx, int dp) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5);		
	}
	
	
	/**
	 * Returns early when the requested state already holds. Turning on sets the image and starts a
	 * rotation loaded from the same resource; turning off clears both the animation and the image.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn) {
		if (bOn == bActIndIsOn) {
			return;
		}
		
		bActIndIsOn = bOn;
		
		final ImageView actInd = (ImageView)findViewById(R.id.actInd);

		if (bOn) {
			actInd.setImageResource(R.anim.xml_rotate_gray);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_gray);
			actInd.startAnimation(rotation);
		}
		else {
			actInd.clearAnimation();
			actInd.setImageResource(0);
		}
	}

	
	@Override
	public void onDestroy() {
		// Cancelling the tasks and every timer before super.onDestroy keeps queued Runnables and
		// late onPostExecute calls from acting on a destroyed activity: cancelled tasks return
		// early and stopped timers never fire.
		CancelAllHttpTasks();
		StopOpenSessionTimeout();
		StopLabTimer();
		StopRefreshTimer();
		StopGotoNextScreenTimer();
		StopSendPushTokenTimer();
	    super.onDestroy();
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(this);

        setContentView(R.layout.activity_splash);
        
        MyApplication.getInstance().SetNowInScreen(this, "ViewController");
        
        ShShBitmapUtils.MakeImageFilesHiddenFromGallery();

        // Counts how many times this screen was created; the stored value starts at 0, so the
        // first launch stores 1.
        int nTimes = Prefs.getIntPref(this, "kPref_TimesSplashLaunched1", 0);
        Prefs.setIntPref(this, "kPref_TimesSplashLaunched1", ++nTimes);
        
        // Per-session counters and flags in MyApplication are reset each time this screen is
        // created.
        MyApplication.mShowedGroupProfileCount = 0;
        MyApplication._mActionsCounterForFacebookShare = 0;
        MyApplication._mFacebookShareDisplayedOnThisSession = false;
        
		// Chooses one of four explore tips at random; a value outside 0 to 3 would leave the
		// previous tip in place.
		switch (Utils.arc4random_uniform(4)) {
			case 0:
				MyApplication.mShowExploreBottomTip = "See how they handle their daily dilemmas:";
				break;
			case 1:
				MyApplication.mShowExploreBottomTip = "Find out why some of them are happier:";
				break;
			case 2:
				MyApplication.mShowExploreBottomTip = "Draw from their life’s experiences:";
				break;
			case 3:
				MyApplication.mShowExploreBottomTip = "What do they say:";
				break;
		}

        
        // Set to empty first so the fields are non-null when the intent or its extras are missing.
        // The two getString calls below may still set them to null.
        mPushType = "";
        mPushObjId = "";
        Intent myIntent = getIntent();
        if (myIntent != null) {
            Bundle extras = myIntent.getExtras();
            if (extras != null) {
            	mPushType = extras.getString("jumpToType");
            	mPushObjId = extras.getString("jumpToObjectId");
                if (mPushType != null && mPushType.length() > 0 &&
                		mPushObjId != null && mPushObjId.length() > 0) {
                	Main.MyLog('e', "dbg: $$$$$$$$$$$$$$$ Splash...1 $$$$$$$$$$$$$");
                }
            }
        }

        MyApplication.mCreateMoleculeTipShowed = false;
		
        // Must run before any code that calls CalcValWithScreenRatio, because until then the
        // static width is still the default 320.
        CalcScreenRatio();
		
        mLastLabState = LAB_STATE_IDLE;
        mResettingUser = false;

        // The right button reports false and the left button true to HandleLabState; tapping one
        // and then the other within a second opens the debug menu.
        Button btn = (Button) findViewById(R.id.btnRight);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	HandleLabState(false);
            }
        });
        
        Button btn1 = (Button) findViewById(R.id.btnLeft);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	HandleLabState(true);
            }
        });
        
        // The network sequence begins here, one second after creation, through mRefreshTimerTask.
        StartRefreshTimer();
    }
    
    /**
     * Stop does nothing when the timer is not armed. The start time then returns to zero, so the
     * next Start can arm it again.
     */
    private void StopLabTimer() {
		if (mLabTimerStartTime != 0) {
			mLabTimerHandler.removeCallbacks(mLabTimerTask);
			mLabTimerStartTime = 0;
		}
    }

    /**
     * Start does nothing while the timer is armed, so extra taps do not push the one-second
     * deadline back.
     */
    private void StartLabTimer() {
		if (mLabTimerStartTime == 0) {
			mLabTimerStartTime = System.currentTimeMillis();
			mLabTimerHandler.removeCallbacks(mLabTimerTask);
			mLabTimerHandler.postDelayed(mLabTimerTask, 1000);
		}
    }

    /**
     * A small state machine. From idle, the first tap records its side and starts the one-second
     * timer. A tap on the other side before the reset opens the debug menu; a repeat of the same
     * side is ignored. For example, left, left, right within a second still opens the menu. The
     * state stays set after the menu opens until the lab timer resets it.
     */
    private void HandleLabState(boolean bLeftButton) {
    	switch (mLastLabState) {
    	case LAB_STATE_IDLE:
    		mLastLabState = (bLeftButton ? LAB_STATE_LEFT : LAB_STATE_RIGHT);
    		StartLabTimer();
    		break;
    		
    	case LAB_STATE_LEFT:
    		if (bLeftButton) {
    			//do nothing
    		}
    		else {
    			OpenDebugMenu();
    		}
    		break;
    		
    	case LAB_STATE_RIGHT:
    		if (bLeftButton) {
    			OpenDebugMenu();
    		}
    		else {
    			//do nothing
    		}
    		break;
    	}
    }

    /**
     * Builds 11 entries: five test users, Reset, four servers, then View log.
     * HandleDebugMenuSelection maps result codes 1 to 11 in this same order, so the two lists must
     * change together.
     */
    private void OpenDebugMenu() {
    	// Set before the menu shows, so a next-screen timer that fires meanwhile cannot leave this
    	// screen.
    	mInDebugMenu = true;
    	ArrayList<String> optArray = new ArrayList<String>();
    	for (int i = 1; i <= 5; i++)
    		optArray.add("Test user " + i);
    	optArray.add("Reset");
    	for (int i = 1; i <= 4; i++)
    		optArray.add("Server " + i);
    	optArray.add("View log");
    	Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_DEBUG_MENU);
    }
    
    /**
     * Applies the chosen debug entry and then restarts the refresh timer, so a fresh session opens
     * with the new settings. Any result code outside 1 to 11, such as a cancelled menu, only
     * restarts the timer.
     */
    private void HandleDebugMenuSelection(int resultCode) {//resultCode is returned from the debug menu
		Main.MyLog('e', "dbg: ### returned " + resultCode);
		
		switch (resultCode) {
		case 1://User1
			// Stores a suffix such as "-User-1" under the debug user key.
			Prefs.setStringPref(this, "debugUserSuffix4", String.format("-%s", "User-1"));
			break;
		case 2://User2
			Prefs.setStringPref(this, "debugUserSuffix4", String.format("-%s", "User-2"));
			break;
		case 3://User3
			Prefs.setStringPref(this, "debugUserSuffix4", String.format("-%s", "User-3"));
			break;
		case 4://User4
			Prefs.setStringPref(this, "debugUserSuffix4", String.format("-%s", "User-4"));
			break;
		case 5://User5
			Prefs.setStringPref(this, "debugUserSuffix4", String.format("-%s", "User-5"));
			break;
		// Clears stored defaults and the cache and sets mResettingUser, so the next GotoNextScreen
		// takes the tutorial / create-molecule branch.
		case 6://Reset
			Prefs.DeleteUserDefaults(this);
			Utils.DeleteCache(this);
			mResettingUser = true;
			break;
		case 7://Server1
	        // Stores server index 0 to 3 under the server-choice preference; entries 7 to 10 map
	        // to indexes 0 to 3.
	        Prefs.setIntPref(this, "kPref_UseServerIndex2", 0);
			break;
		case 8://Server2
	        Prefs.setIntPref(this, "kPref_UseServerIndex2", 1);
			break;
		case 9://Server3
	        Prefs.setIntPref(this, "kPref_UseServerIndex2", 2);
			break;
		case 10://Server4
			Prefs.setIntPref(this, "kPref_UseServerIndex2", 3);
			break;
		case 11://View log
			// Opens the log screen on top of this one. The refresh timer below is still restarted,
			// so the session sequence runs meanwhile.
			Intent myIntent = new Intent(this, SendDeviceLogByEmail.class);
			myIntent.putExtra("calledFor", "log");
			startActivity(myIntent);		
			break;
		}
		
    	// Runs for every result, which restarts the session sequence after any debug action.
    	StartRefreshTimer();
    }
    
    private void StopRefreshTimer() {
		if (mRefreshTimerStartTime != 0) {
			mRefreshTimerHandler.removeCallbacks(mRefreshTimerTask);
			mRefreshTimerStartTime = 0;
		}
    }
    
    private void StartRefreshTimer() {
		if (mRefreshTimerStartTime == 0) {
			mRefreshTimerStartTime = System.currentTimeMillis();
			mRefreshTimerHandler.removeCallbacks(mRefreshTimerTask);
			mRefreshTimerHandler.postDelayed(mRefreshTimerTask, 1000);
		}
    }

    private void StopGotoNextScreenTimer() {
		if (mGotoNextScreenTimerStartTime != 0) {
			mGotoNextScreenTimerHandler.removeCallbacks(mGotoNextScreenTimerTask);
			mGotoNextScreenTimerStartTime = 0;
		}
    }
    
    /**
     * Waits 100 ms before GotoNextScreen; a second call while armed neither re-arms nor delays it.
     */
    private void StartGotoNextScreenTimer() {
		if (mGotoNextScreenTimerStartTime == 0) {
			mGotoNextScreenTimerStartTime = System.currentTimeMillis();
			mGotoNextScreenTimerHandler.removeCallbacks(mGotoNextScreenTimerTask);
			mGotoNextScreenTimerHandler.postDelayed(mGotoNextScreenTimerTask, 100);
		}
    }

    /**
     * Picks the next screen. With no tutorial shown, defaults are reset and the tutorial opens. If
     * a reset is pending or no user dictionary exists, the tutorial opens when not yet shown,
     * otherwise defaults are reset and create-molecule opens. Otherwise a user without a created
     * profile goes to create-molecule and everyone else to Main. For example, tutorial shown, user
     * dictionary present and user created leads to GotoInvitationsScreen.
     */
    private void GotoNextScreen() {
    	if (mInDebugMenu) {
    		return;
    	}
    	
    	if (!Prefs.getBooleanPref(this, "kPref_AlreadyShowedTutorial", false)) {
			mResettingUser = true;
			Prefs.ResetUserDefaults(this);
    	}
    	
    	if (mResettingUser || MyApplication.mUserDict == null) {
	    	// The tutorial flag is read again here, after any ResetUserDefaults call above.
	    	if (!Prefs.getBooleanPref(this, "kPref_AlreadyShowedTutorial", false)) {
	    		GotoTutorialScreen();
	    	}
	    	else {
	    		Prefs.ResetUserDefaults(this);
	    		GotoCreateMoleculeScreen();
	    	}
    	}
    	else {
    		if (!Prefs.getBooleanPref(this, "kPref_AlreadyCreatedUser", false)) {
    			GotoCreateMoleculeScreen();
    		}
    		else {
    			GotoInvitationsScreen();
    		}
    	}
    }
    
    /**
     * Each Goto... method returns while the debug menu is open. Otherwise it starts its target and
     * finishes this activity, so Back does not return to the splash screen.
     */
    private void GotoTutorialScreen() {
    	if (mInDebugMenu) {
    		return;
    	}
    	
    	Main.MyLog('e', "dbg: #####################");
    	Main.MyLog('e', "dbg: ### GOTO TUTORIAL ###");
    	Main.MyLog('e', "dbg: #####################");
    	
		Intent myIntent = new Intent(Splash.this, Tutorial.class);
		startActivity(myIntent);
		finish();
    }
    
    
    private void GotoCreateMoleculeScreen() {
    	if (mInDebugMenu) {
    		return;
    	}
    	
    	Main.MyLog('e', "dbg: ############################");
    	Main.MyLog('e', "dbg: ### GOTO CREATE MOLECULE ###");
    	Main.MyLog('e', "dbg: ############################");
    	
		Intent myIntent = new Intent(Splash.this, CreateMolecule.class);
		startActivity(myIntent);
		finish();
    }

    private void GotoInvitationsScreen() {
    	if (mInDebugMenu) {
    		return;
    	}
    	
    	Main.MyLog('e', "dbg: #################");
    	Main.MyLog('e', "dbg: ### GOTO Main ###");
    	Main.MyLog('e', "dbg: #################");
    	
    	//clear filter
    	MyApplication.mExplore_ProfileCriteriaKeys.clear();
    	MyApplication.mExplore_ProfileCriteriaVals.clear();
    	MyApplication.mExplore_ComponentDict = null;
    	Utils.SaveExploreFilters(this);

    	
    	// Resets the per-session post counter to 0 each time Main is entered from here.
    	Prefs.setIntPref(this, "kPref_PostsCounterInThisSession5", 0);

		Intent myIntent = new Intent(Splash.this, Main.class);
		myIntent.putExtra("initTab", -1);
		myIntent.putExtra("fromSplash", true);
		myIntent.putExtra("fromRegistration", false);
        // The jump target is passed on only when both values are non-empty, matching the check
        // made when they were read in onCreate.
        if (mPushType != null && mPushType.length() > 0
        		&& mPushObjId != null && mPushObjId.length() > 0) {
        	Main.MyLog('e', "dbg: $$$$$$$$$$$$$$$ Splash...2 $$$$$$$$$$$$$");
    		myIntent.putExtra("jumpToType", mPushType);
    		myIntent.putExtra("jumpToObjectId", mPushObjId);
        }
		startActivity(myIntent);
		finish();
    }
    
    
    /**
     * Routes dialog results by request code. RETRY restarts the session sequence. SHOW_PIN_DIALOG
     * reopens the PIN entry, so each PIN alert loops back to the dialog until a correct PIN is
     * entered or the user cancels.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case APP_REQUEST_DO_NOTHING:
			break;

		case APP_REQUEST_DEBUG_MENU:
			// Cleared before the selection is handled, so navigation works again once the new
			// session finishes.
			mInDebugMenu = false;
            HandleDebugMenuSelection(resultCode);
			break;

		case APP_REQUEST_RETRY:
	    	StartRefreshTimer();
			break;
			
		case APP_REQUEST_ENTER_PIN_CODE:
			HandleGetPINResult(resultCode, data);
			break;

		case APP_REQUEST_SHOW_PIN_DIALOG:
			ShowPINDialog();
			break;
		}
	}
    
    private void StopSendPushTokenTimer() {
		if (mSendPushTokenTimerStartTime != 0) {
			mSendPushTokenTimerHandler.removeCallbacks(mSendPushTokenTimerTask);
			mSendPushTokenTimerStartTime = 0;
		}
    }
    
    /**
     * Armed only once; five seconds later the task tries SendPushToken a single time.
     */
    private void StartSendPushTokenTimer() {
		if (mSendPushTokenTimerStartTime == 0) {
			mSendPushTokenTimerStartTime = System.currentTimeMillis();
			mSendPushTokenTimerHandler.removeCallbacks(mSendPushTokenTimerTask);
			mSendPushTokenTimerHandler.postDelayed(mSendPushTokenTimerTask, 5000);
		}
    }
    
	/**
	 * Uses the do-nothing request code, so dismissing this alert starts no follow-up.
	 */
	private void ShowAlert(String text) {
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
	
	/**
	 * The entered text returns through onActivityResult under the enter-PIN request code and is
	 * checked in HandleGetPINResult.
	 */
	private void ShowPINDialog() {
		Utils.ShowGetText(this, getString(R.string.enter_pin_code), getString(R.string.enter_pin_code_hint), 
				getString(R.string.pin_code), "", 4, 18, PopupGetText.GET_TEXT_FOR_PIN_CODE_IN_SPLASH, APP_REQUEST_ENTER_PIN_CODE);
	}
	
	/**
	 * On cancel, a user with a non-empty UserLogin gets a forgot-PIN request; anyone else sees an
	 * alert that reopens the dialog. On confirm, a missing Intent returns with no action.
	 * Otherwise, in order: length other than 4 gives an alert, too many tries gives an alert, and
	 * then a case-insensitive match against the PIN in mUserDict. A match resets the try counter
	 * and starts all queries; a mismatch counts one more try. If mUserDict is null or has no PIN,
	 * nothing further happens.
	 */
	private void HandleGetPINResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			if (MyApplication.mUserDict != null) {
				String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
				if (UserLogin.length() > 0) {
			    	SendForgotPINToServer();
			    	return;
				}
			}
			
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_email_for_pin), getString(R.string.done), APP_REQUEST_SHOW_PIN_DIALOG);
		}
		else {
			if (data == null) {
				return;
			}
			
			String strEnteredText = data.getStringExtra("value");
				
			if (strEnteredText.length() != 4) {
				Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.please_enter_valid_pin), getString(R.string.done), APP_REQUEST_SHOW_PIN_DIALOG);
			}
			else if (!MyApplication.CheckIfWeCanDoAnotherPINCodeRequest(this)) {
				Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.too_many_tries), getString(R.string.done), APP_REQUEST_SHOW_PIN_DIALOG);
			}	
			else {
				if (MyApplication.mUserDict != null) {
					String PIN = null;
					try {
						PIN = MyApplication.mUserDict.getString("PIN");
					} catch (JSONException eee) {}
					if (PIN != null) {
				    	// On a match, StartAllQueries is the step OpenSessionOk skipped when it
				    	// asked for the PIN.
				    	if (PIN.equalsIgnoreCase(strEnteredText)) {
				    		MyApplication.ResetWeCanDoAnotherPINCodeRequest(this);
				    		
				    		StartAllQueries();
				    	}
				    	else {
				    		MyApplication.IncrementWeCanDoAnotherPINCodeRequestCounter(this);
				    		
					    	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.pin_code_wrong), getString(R.string.done), APP_REQUEST_SHOW_PIN_DIALOG);
				    	}
					}
				}	
			}
		}
	}
	
    
	/**
	 * Empties the list from the front until none remain. A task finishing later finds bCanceled
	 * set and returns before any dispatch or list bookkeeping.
	 */
	public void CancelAllHttpTasks() {
		if (mHttpTasks != null) {
			while (mHttpTasks.size() > 0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);// cancel() is not guaranteed to stop a running task,
												// so the task is also flagged as canceled
				mHttpTasks.remove(0);
			}
		}
	}
	
	/**
	 * Returns null after showing an alert when there is no connection; callers then add no task
	 * and show no spinner. Otherwise it joins the parameters in names() order as "a=x&b=y",
	 * without encoding, assigns the next task id and starts the task. For example, {responseType:
	 * json, CurrentSessionId: s} yields "responseType=json&CurrentSessionId=s", though the key
	 * order follows names().
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		if (!Utils.IsInternetConnected(this)) {
			ShowAlert(getString(R.string.no_internet));
			
			return null;
		}
		
		HttpTask tsk = new HttpTask();
		if (tsk != null) {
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
			
			// Only commands whose names begin with "UpdateUser" use POST; every other command uses
			// GET.
			if (cmd.startsWith("UpdateUser")) {
				tsk.bUsePostHttp = true;
			}
			else {
				tsk.bUsePostHttp = false;
			}
			
			tsk.mBaseUrl = baseUrl;
			tsk.mCommand = cmd;
			tsk.mParams = params;
			tsk.mCtx = this;
			tsk.mTaskID = mTasksCounter;
			++mTasksCounter;

			// On Honeycomb and later, AsyncTask.execute runs tasks one at a time, so the thread
			// pool is used to let the parallel queries run together.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
			}
			else {
				tsk.execute(cmd);
			}
		}
		
		return tsk;
	}

	/**
	 * Holds one request. StartHttpTask fills the public fields before execute. doInBackground does
	 * the request off the UI thread and turns any failure into an "** Error ** " string.
	 * onPostExecute, on the UI thread, parses the reply, dispatches it by mCommand and then
	 * updates mHttpTasks.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> {
		public String mBaseUrl;
		public String mCommand;
		public String mParams;
		public Context mCtx;
		public int mTaskID;
		public boolean bCanceled;
		public boolean bUsePostHttp;

		@Override
		protected String doInBackground(String... command) {
			String response = "";
			
			try {
				// A command starting with "login" is sent to the plain "login" path, while
				// mCommand keeps the full name for dispatch and for the HttpHelper call.
				String cmd = mCommand;
				if (cmd.startsWith("login")) {
					cmd = "login";
				}
				
				String url;
				// For example, base "S/sessions/", command "OpenSession" and parameters "a=1" give
				// "S/sessions/OpenSession?a=1".
				if (mParams.length() > 0) {
					url = mBaseUrl + cmd + "?" + mParams;
				}
				else {
					url = mBaseUrl + cmd;
				}
				
				Main.MyLog('d', "dbg: ***>>> " + mBaseUrl);
				// parameters carry the session id, so they are kept out of the log
				Main.MyLog('d', "dbg: ***>>> " + (mBaseUrl + cmd).substring(Main.GetServerURL(mCtx).length() + 1) + "...");
				
				if (bUsePostHttp) {
					// mCommand, not the shortened cmd, goes to the helper along with the full URL.
					response = HttpHelper.httpPost(url, mCommand);
				}
				else {
					response = HttpHelper.httpGet(url, mCommand);
				}
			} catch (Exception ex) {
				String szEx = ex.getLocalizedMessage();
				String szFull = "** Error ** " + szEx;
				Main.MyLog('e', "dbg: >>>*** Failed1: " + szFull);
				
				response = "** Error ** " + mCtx.getString(R.string.error_internet_general);
			}
			
			return response;
		}

		
		@Override
		protected void onPostExecute(String httpResult) {
			// A cancelled task skips everything, including removing itself from mHttpTasks;
			// CancelAllHttpTasks already removed it.
			if (bCanceled) {
				return;
			}
			
			if (httpResult != null) {
				// Both failures from doInBackground and server bodies that begin with the prefix
				// go to HandleError.
				if (httpResult.startsWith("** Error ** ")) {
					HandleError(httpResult.substring(12));//remove first 12 chars '** Error ** '
				}
				else {
					try {
						JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
						if (myDict != null) {
							// An Error object with a non-empty ErrorMessage goes to HandleError,
							// and code 1065 is replaced by a fixed sync message. If Error exists
							// but its message is empty, neither handler runs, and only the task
							// bookkeeping below happens.
							JSONObject error = Utils.GetDictFromDict(myDict, "Error");
							if (error != null) {
								String message = Utils.GetStringFromDict(error, "ErrorMessage");
								if (message.length() > 0) {
									int code = Utils.GetIntFromDict(error, "ErrorCode");
									
									Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
									
									switch (code) {
									case 1065:
										HandleError("Error syncing with server. Please try again later.");
										break;
										
									default:
										HandleError(message);
										break;
									}
								}
							}
							else {
								// Before dispatch, every successful reply is scanned for an item
								// whose Key is "HapinessRating". For SimulateUserMolecule its
								// value becomes the simulated rating. Otherwise it becomes the
								// user's rating, which is also written into mUserDict as
								// "HappinessRate" and saved.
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
								
								HandleGoodResult(myDict);
							}
						}
					} catch (JSONException e) {
						// A reply that does not parse as JSON, or a failure while reading it,
						// reaches the command's error handler with the generic message.
						HandleError(mCtx.getString(R.string.error_internet_general));
					}
				}
			}
			
			// Runs after the handlers above. A follow-up task started inside a handler, for
			// example FindPostsByCodes from QueryInvitationsOk or the queries started by
			// OpenSessionOk, is already in the list, so it stays non-empty. When the list does
			// empty, the spinner goes off. If the last finisher is one of the listed commands,
			// even after an error, the next-screen timer is armed. OpenSession and ForgotPIN are
			// not listed, so their completion never navigates.
			int tott = mHttpTasks.size();
			for (int ii = 0; ii < tott; ii++) {
				if (mHttpTasks.get(ii).mTaskID == mTaskID) {
					// ArrayList.remove(int) returns the removed task, which is never null here
					// because only started tasks are added.
					if (mHttpTasks.remove(ii) != null) {
						if (mHttpTasks.size() == 0) {
							Main.MyLog('i', "dbg: no more tasks !");
							
							if (mCommand.equalsIgnoreCase("GetGlobalApplicationData") ||
								mCommand.equalsIgnoreCase("FindRelevantPostsListForMe") ||
								mCommand.equalsIgnoreCase("FindPostByCode") ||
								mCommand.equalsIgnoreCase("FindPostsByCodes") ||
								mCommand.equalsIgnoreCase("FindMyPosts") ||
								mCommand.equalsIgnoreCase("GetUserMolecule") ||
								mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken")) {
								//remove rotating icon
						        TurnRotatingIndicatorOnOff(false);
						        //start timer to go to main screen
						        StartGotoNextScreenTimer();
							}
							else {
							    TurnRotatingIndicatorOnOff(false);
							}
						}
					}
					
					// Task ids are unique, so the search ends at the first match.
					return;
				}
			}
		}
		

		/**
		 * The spinner goes off first even if other tasks are still running, then the message goes
		 * to the matching ...Error method. An unlisted command gets a plain alert.
		 */
		private void HandleError(String message) {
	        TurnRotatingIndicatorOnOff(false);

	        if (mCommand.equalsIgnoreCase("OpenSession")) {
	        	OpenSessionError(message);
	        }
	        else if (mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken")) {
	        	SendPushTokenError(message);
	        }
			else if (mCommand.equalsIgnoreCase("GetGlobalApplicationData")) {
				QueryCategoriesListError(message);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe")) {
				QueryInvitationsError(message);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode")) {
				QueryInvitationDetailsError(message);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes")) {
				QueryInvitationsByCodesError(message);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts")) {
				QueryChatsError(message);
			}
			else if (mCommand.equalsIgnoreCase("GetUserMolecule")) {
				QueryMyMoleculeError(message);
			}
			else if (mCommand.equalsIgnoreCase("ForgotPIN")) {
				ForgotPINToServerError(message);
			}
			else {
				ShowAlert(message);
			}
		}
		
		
		/**
		 * Most commands need a "Data" member, an object for OpenSession, GetGlobalApplicationData
		 * and FindPostByCode and an array for the rest; when it is missing they go to HandleError
		 * with "no data". The push-token and ForgotPIN replies ignore Data, and unlisted commands
		 * get no handling.
		 */
		private void HandleGoodResult(JSONObject myDict) {
	        if (mCommand.equalsIgnoreCase("OpenSession")) {
	        	JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
		        if (dict == null) {
		        	HandleError("no data");
		        }
		        else {
		        	OpenSessionOk(dict, mCommand);
		        }	        	
	        }
	        else if (mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken")) {
	        	SendPushTokenOk(null, mCommand);
	        }
			else if (mCommand.equalsIgnoreCase("GetGlobalApplicationData")) {
				JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryCategoriesListOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationsOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationsByCodesOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode")) {
				JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationDetailsOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryChatsOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("GetUserMolecule")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryMyMoleculeOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("ForgotPIN")) {
				ForgotPINToServerOk(null, null);
			}
		}
	}

    
	/**
	 * Uses the current session id. Both of its reply alerts carry the retry request code, so
	 * dismissing either one reopens the session, and with the PIN still enabled the dialog is
	 * shown again.
	 */
	private void SendForgotPINToServer() {
		JSONObject params = new JSONObject();
        try {
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		
        	String baseUrl = Main.GetServerURL(Splash.this) + "/Users/";		    
            HttpTask task = StartHttpTask(baseUrl, "ForgotPIN", params, false);            
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }		         
        } catch (JSONException eee) {}
	}
	

	private void ForgotPINToServerError(String message) {
		Main.MyLog('e', "dbg: ### Send ForgotPINToServer Error: " + message);
		
		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.retry), APP_REQUEST_RETRY);		
	}
	
	
	private void ForgotPINToServerOk(JSONObject rec, final String cmd) {
		Main.MyLog('e', "dbg: ### Send ForgotPINToServer Ok");
	
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.pin_code_message_was_sent), getString(R.string.done), APP_REQUEST_RETRY);
	}
	
	
	/**
	 * Without a user dictionary, only global data is requested, with hasMoreCalls false, so a
	 * cache hit there navigates by itself. With a user, the push token is sent now or retried in
	 * five seconds, and four queries start together; the last one to finish triggers navigation.
	 */
	private void StartAllQueries() {
		if (MyApplication.mUserDict == null) {
			QueryCategoriesList(false);
		}
		else {
			// The push token goes only once the PIN, if any, is checked: its reply may be the
			// last, which moves on to the next screen.
			if (MyApplication.mSessionId == null || MyApplication.mPushToken == null) {
				Main.MyLog('v', "dbg: ### Push token not ready yet, so try again in 5 sec... ###");
	
				StartSendPushTokenTimer();
			}
			else {
				SendPushToken();
			}
			
			// Passing true stops a cache hit from navigating by itself, because the queries
			// started after it will do so when they finish.
			QueryCategoriesList(true);
			QueryInvitations();
			QueryChats();
			QueryMyMolecule();
		}
	}
	
	
    private void QueryMyMolecule() {
    	// When Utils.ReadArray reports true for the stored molecule, no request is made and the
    	// last saved happiness rating is restored instead.
    	if (Utils.ReadArray(this, MyApplication.mUserMolecule, "mUserMolecule")) {
    		Main.MyLog('e', "dbg: ### read mUserMolecule from cache ###");
    		
    		MyApplication.mHappinessRating = Prefs.getFloatPref(this, "kPref_LastHappinessRating", 0);
    	}
    	else {
	    	JSONObject params = new JSONObject();
	    	// The user code is read from the "Code" member of mUserDict and sent as UserCode.
	    	int UserCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
	        try {
	        	params.put("responseType", "json");
	      		params.put("CurrentSessionId", MyApplication.mSessionId);
	      		params.put("UserCode", UserCode);
	      		
	        	String baseUrl = Main.GetServerURL(this) + "/Users/";		    
	            HttpTask task = StartHttpTask(baseUrl, "GetUserMolecule", params, true);            
	            if (task != null) {
	            	mHttpTasks.add(task);
	                TurnRotatingIndicatorOnOff(true);
	            }
	        }
	        catch (JSONException eee) {}
    	}
    }
    
    
	private void QueryMyMoleculeError(String message) {
		Main.MyLog('e', "dbg: ### Query MyMolecule Error: " + message);
		
		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.retry), APP_REQUEST_RETRY);		
	}

	
	private void QueryMyMoleculeOk(JSONArray arr, final String cmd) {
    	Main.MyLog('e', "dbg: ### Query MyMolecule Ok");
    	
		try {
			// A JSON failure here is only printed; the task bookkeeping still runs and can still
			// trigger navigation.
			Utils.MakeAllUserMuleculeMutable(this, arr);
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}
	
	
	private void QueryChats() {
    	JSONObject params = new JSONObject();
        try {
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		// The flags go as 0 and 1 in the query string.
      		params.put("FullPostDetails", 0);
      		params.put("OnlyMessagesCodes", 1);
      		
        	String baseUrl = Main.GetServerURL(this) + "/Posts/";		    
            HttpTask task = StartHttpTask(baseUrl, "FindMyPosts", params, false);            
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
        } catch (JSONException eee) {}
	}
	

	private void QueryChatsError(String message) {
		Main.MyLog('e', "dbg: ### Query Chats Error: " + message);
		
		// On failure the chat list becomes empty and is saved, so later screens read an empty
		// list, not an older one.
		MyApplication.mArrChats = new ArrayList<>();
		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
	}

	
	private void QueryChatsOk(JSONArray arr, final String cmd) {
    	Main.MyLog('e', "dbg: ### Query Chats Ok");
    	
        UpdateChatsArrayWith(arr);
	}
	

	/**
	 * Rebuilds the chat list from copies of each record and sorts it by last-message date, falling
	 * back to creation date; records with neither go last. The comparison is on the strings,
	 * larger first: with time1 "11" and time2 "10", "10".compareTo("11") is negative, so rec1
	 * comes first. A null source saves an empty list.
	 */
	private void UpdateChatsArrayWith(JSONArray src) {
		MyApplication.mArrChats = new ArrayList<>();
		
		if (src == null) {
			Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
			return;
		}

    	try {
    	    int tot = src.length();
    	    for (int i = 0; i < tot; i++) {
       			// Round-tripping through toString gives each stored record its own object,
       			// separate from the response array.
       			JSONObject rec = new JSONObject(src.getJSONObject(i).toString());
       			MyApplication.mArrChats.add(rec);
    	    }

    	    //sort by date, newest first
			Collections.sort(MyApplication.mArrChats, new Comparator<JSONObject>() {
    			@Override
    			public int compare(JSONObject rec1, JSONObject rec2) {
    				String time1 = Utils.GetStringFromDict(rec1, "Messages_LastMessageDateAsString");
    				if (time1.length() == 0) {
    					time1 = Utils.GetStringFromDict(rec1, "CreatedOnAsString");
        				if (time1.length() == 0) {
        					time1 = null;
        				}
    				}
    				String time2 = Utils.GetStringFromDict(rec2, "Messages_LastMessageDateAsString");
    				if (time2.length() == 0) {
    					time2 = Utils.GetStringFromDict(rec2, "CreatedOnAsString");
        				if (time2.length() == 0) {
        					time2 = null;
        				}
    				}

                	if (time1 == null && time2 == null) {//entries without a date go last
    	               return 0;
                	}
                	if (time1 == null && time2 != null) {
    	               return 1;
                	}
                	if (time1 != null && time2 == null) {
    	               return -1;
                	}
    	               
                	return time2.compareTo(time1);
    	            }
    	        }
    		);
    	} catch (JSONException eee) {
    		eee.printStackTrace();
    	}
    	
		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
	}

	
    private void QueryInvitations() {
    	JSONObject params = new JSONObject();
        try {
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		
        	String baseUrl = Main.GetServerURL(this) + "/Posts/";		    
            HttpTask task = StartHttpTask(baseUrl, "FindRelevantPostsListForMe", params, false);            
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
        } catch (JSONException eee) {}
	}
	

	private void QueryInvitationsError(String message) {
		Main.MyLog('e', "dbg: ### Query Invitations Error: " + message);
		
		// On failure the invitation list becomes empty and is saved.
		MyApplication.mArrInvitations = new ArrayList<>();
		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");	
	}
	
	
	/**
	 * The reply is an array of codes. Each becomes a placeholder {"Code": code} in a fresh list,
	 * which is saved before details are requested. Entries that fail to read are skipped; an empty
	 * result starts no follow-up request.
	 */
	private void QueryInvitationsOk(JSONArray Data, final String cmd) {
		Main.MyLog('e', "dbg: ### Query Invitations OK");
		
		MyApplication.mArrInvitations = new ArrayList<>();

		if (Data != null) {
			int tot = Data.length();
			for (int i = 0; i < tot; i++) {
				try {
					String InvitationCode = Data.getString(i);

					JSONObject newRec = new JSONObject();
					newRec.put("Code", InvitationCode);
					MyApplication.mArrInvitations.add(newRec);
				} catch (JSONException eee) {
					eee.printStackTrace();
				}
			}
			
			Main.MyLog('i', "dbg: ### Invitations1: " + MyApplication.mArrInvitations);
		}
		
		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
		
		if (MyApplication.mArrInvitations.size() > 0) {
			QueryInvitationsByCodes();
		}
	}
	
	
	/**
	 * Joins up to 200 codes with commas; for example, codes 5, 9 and 12 give "5,9,12". i and
	 * counter move together, so the limit is the smaller of the list size and 200. Unlike the
	 * other queries, this request does not turn the spinner on.
	 */
	private void QueryInvitationsByCodes() {
		String szCodes = "";
		int counter = 0;
		int tot = MyApplication.mArrInvitations.size();
		for (int i = 0; i < tot && counter < 200; counter++, i++) {
			String Code = Utils.GetStringFromDict(MyApplication.mArrInvitations.get(i), "Code");
			if (szCodes.length() == 0) {
				szCodes = Code;
			}
			else {
				szCodes += "," + Code;
			}
		}

    	JSONObject params = new JSONObject();
        try {
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		params.put("PostsCodes", szCodes);
      		params.put("FullPostDetails", 0);
      		params.put("OnlyMessagesCodes", 1);
      		
        	String baseUrl = Main.GetServerURL(this) + "/Posts/";		    
            HttpTask task = StartHttpTask(baseUrl, "FindPostsByCodes", params, true);            
            if (task != null) {
            	mHttpTasks.add(task);
            }
        } catch (JSONException eee) {}
	}
	

	private void QueryInvitationsByCodesError(String message) {
		Main.MyLog('e', "dbg: ### Send QueryInvitationsByCodes Error: " + message);
	}
	
	
	/**
	 * The i-th reply record replaces the entry at pos, so reply order is taken as the order of the
	 * codes sent. For example, placeholders [A,B,C] with replies [a valid, b invalid, c valid]
	 * give [a,B,C], then [a,C], then [a,c]. Placeholders beyond the 200 requested stay after the
	 * replaced ones.
	 */
	private void QueryInvitationsByCodesOk(JSONArray msg, final String cmd) {
		Main.MyLog('e', "dbg: ### Send QueryInvitationsByCodes Ok");
		
		if (msg != null) {
			Main.MyLog('i', String.format("dbg: ### QueryInvitationsByCode OK, got %d items ###", msg.length()));
			
			int tot = msg.length();
			// invalid invitations are dropped, so the list position only advances for kept entries
			int pos = 0;
			for (int i = 0; i < tot; i++) {
				try {
					JSONObject newRec = new JSONObject(msg.getJSONObject(i).toString());
					Main.MyLog('i', "dbg: ### Invitations3: " + newRec);
					
					MyApplication.mArrInvitations.remove(pos);
					if (Utils.ValidateInvitation(newRec)) {
						MyApplication.mArrInvitations.add(pos, newRec);
						pos++;
					}
				} catch (JSONException eee) {
					// the placeholder entry stays in place
					pos++;
				}
			}
			
			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
			Main.MyLog('i', "dbg: ### Invitations2: " + MyApplication.mArrInvitations);
		}
	}
	
	
	/**
	 * Requests one post by the integer Code of the given record; QueryInvitationDetailsError uses
	 * it to walk down the list.
	 */
	private void QueryInvitationDetails(JSONObject rec) {
    	JSONObject params = new JSONObject();
        try {
        	int invitationCode = Utils.GetIntFromDict(rec, "Code");
        	
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		params.put("PostCode", invitationCode);
      		params.put("FullPostDetails", 0);
      		params.put("OnlyMessagesCodes", 1);
      		
        	String baseUrl = Main.GetServerURL(this) + "/Posts/";		    
            HttpTask task = StartHttpTask(baseUrl, "FindPostByCode", params, false);            
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
		} catch (JSONException eee) {}
	}
	
	
	private void QueryInvitationDetailsError(String error) {
		Main.MyLog('e', "dbg: ### Query InvitationDetails Error: " + error);
		
	    // Only this exact server message counts as a missing post. The first invitation is then
	    // dropped and saved, and the new first one is requested, repeating until a lookup succeeds
	    // or the list is empty. Any other error is only logged.
	    if (error.equalsIgnoreCase("error on find post: Object reference not set to an instance of an object.")) {
	        if (MyApplication.mArrInvitations.size() > 0) {
	            MyApplication.mArrInvitations.remove(0);

	            Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
	            
	            if (MyApplication.mArrInvitations.size() > 0) {
	                QueryInvitationDetails(MyApplication.mArrInvitations.get(0));
	            }
	        }            	
	    }	
	}
	
	
	private void QueryInvitationDetailsOk(JSONObject rec, final String cmd) {
		Main.MyLog('e', "dbg: ### Query InvitationDetails Ok");
		
		try {
			JSONObject newRec = new JSONObject(rec.toString());
			Main.MyLog('i', "dbg: ### Invitations3: " + newRec);
			
			// Assumes the details belong to the first entry, the one QueryInvitationDetails was
			// called with, and replaces it in place.
			MyApplication.mArrInvitations.remove(0);
			MyApplication.mArrInvitations.add(0, newRec);

			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
			Main.MyLog('i', "dbg: ### Invitations2: " + MyApplication.mArrInvitations);
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}
	
	
	private void QueryCategoriesList(boolean hasMoreCalls) {
		// The cache is used only when all four reads succeed and at least 12 attributes are
		// present. The && stops at the first failed read, so later lists are not read. With 11
		// attributes, the code logs and falls through to a network request.
		if (Utils.ReadArray(this, MyApplication.mArrCategories, "mArrCategories")
				&& Utils.ReadArray(this, MyApplication.mArrAttributes, "mArrAttributes")
				&& Utils.ReadArray(this, MyApplication.mArrMoleculeItems, "mArrMoleculeItems")
				&& Utils.ReadArray(this, MyApplication.mArrCategoriesAvailableProfiles, "mArrCategoriesAvailableProfiles")) {
    		if (MyApplication.mArrAttributes.size() >= 12) {
    			Main.MyLog('e', "dbg: ### read Global params from cache ###");

    			MyApplication.mWorldHappinessRating = Prefs.getFloatPref(this, "kPref_LastWorldHappinessRating", 0);
    			// Only when no other query was started does the cache hit itself hide the spinner
    			// and arm navigation, since no task completion will.
    			if (!hasMoreCalls) {
			        //remove rotating icon
			        TurnRotatingIndicatorOnOff(false);
			        //start timer to go to main screen
			        StartGotoNextScreenTimer();
    			}
		        
				return;
    		}
    		Main.MyLog('e', "dbg: ### need to re-read cache cause profile<12 ###");
		}		
		
    	JSONObject params = new JSONObject();
        try {
        	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		
        	String baseUrl = Main.GetServerURL(this) + "/appglobals/";		    
            HttpTask task = StartHttpTask(baseUrl, "GetGlobalApplicationData", params, false);            
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
        } catch (JSONException eee) {
        }
	}
	
	
	private void QueryCategoriesListError(String message) {
		Main.MyLog('e', "dbg: ### Query CategoriesList Error: " + message);
		
		// Three of the global lists are emptied before the retry alert; the molecule item list is
		// left as it was.
		MyApplication.mArrCategoriesAvailableProfiles = new ArrayList<>();
		MyApplication.mArrAttributes = new ArrayList<>();
		MyApplication.mArrCategories = new ArrayList<>();
		
		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.retry), APP_REQUEST_RETRY);
	}
	
	
	/**
	 * Rebuilds the category, attribute and available-profile lists, updates the profile
	 * preferences, and stores the world rating only when the reply has one. The molecule items are
	 * built from at most the first 10 categories, so 14 categories give 10 entries. All four lists
	 * are then saved for the cache check in QueryCategoriesList.
	 */
	private void QueryCategoriesListOk(JSONObject rec, final String cmd) {
		Main.MyLog('e', "dbg: ### Query CategoriesList OK");
		
		MakeAllCategoriesAvailableMutable(Utils.GetArrayFromDict(rec, "CategoriesAvailableProfiles"));
		MakeAllCategoriesMutable(Utils.GetArrayFromDict(rec, "Categories"));
		MakeAllAttributesMutable(Utils.GetArrayFromDict(rec, "Attributes"));

	    try {
			Utils.UpdateUserProfilePrefs(this);
		} catch (JSONException eee) {
			eee.printStackTrace();
		}

	    if (rec.has("GlobalHapinessRating")) {
		    MyApplication.mWorldHappinessRating = Utils.GetFloatFromDict(rec, "GlobalHapinessRating");
		    Prefs.setFloatPref(this, "kPref_LastWorldHappinessRating", MyApplication.mWorldHappinessRating);
	    }

	    Main.MyLog('i', String.format("dbg: ### OK: cats=%d, attr=%d, rating=%f", MyApplication.mArrCategories.size(), MyApplication.mArrAttributes.size(), MyApplication.mWorldHappinessRating));
		
		MyApplication.mArrMoleculeItems = new ArrayList<>();
		String name, color;
		int code;
		int tot = MyApplication.mArrCategories.size();
		for (int i = 0; i < tot && i < 10; i++) {
			JSONObject item = MyApplication.mArrCategories.get(i);
			name = Utils.GetStringFromDict(item, "Name");
			color = Utils.GetStringFromDict(item, "Color");
			code = Utils.GetIntFromDict(item, "Code");
			AddMoleculeEntryWithName(name, code, color);
		}
		
		Utils.SaveArray(this, MyApplication.mArrCategories, "mArrCategories");
		Utils.SaveArray(this, MyApplication.mArrAttributes, "mArrAttributes");
		Utils.SaveArray(this, MyApplication.mArrMoleculeItems, "mArrMoleculeItems");
		Utils.SaveArray(this, MyApplication.mArrCategoriesAvailableProfiles, "mArrCategoriesAvailableProfiles");
	}
	
	
	/**
	 * Builds one molecule entry with lowercase keys "name", "color" and "code" and appends it to
	 * the shared list.
	 */
	private void AddMoleculeEntryWithName(String name, int code, String color) {
		JSONObject rec = new JSONObject();
		try {
			rec.put("name", name);
	        rec.put("color", color);
	        rec.put("code", code);
			MyApplication.mArrMoleculeItems.add(rec);
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}
	
	
	/**
	 * A null array leaves an empty list; a JSON failure keeps the records copied before it.
	 */
	private void MakeAllCategoriesAvailableMutable(JSONArray arr) {
		try {
			JSONObject rec;
			MyApplication.mArrCategoriesAvailableProfiles = new ArrayList<>();
			
			if (arr != null) {
			    int tot = arr.length();
				for (int i = 0; i < tot; i++) {
					rec = new JSONObject(arr.getJSONObject(i).toString());
					MyApplication.mArrCategoriesAvailableProfiles.add(rec);
				}
			}
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}

	
	/**
	 * Replaces the category list with copies of the reply's records; a JSON failure keeps those
	 * copied before it.
	 */
	private void MakeAllCategoriesMutable(JSONArray arr) {
		try {
			JSONObject rec;
			MyApplication.mArrCategories = new ArrayList<>();
			
			int tot = arr.length();
			for (int i = 0; i < tot; i++) {
				rec = new JSONObject(arr.getJSONObject(i).toString());
				MyApplication.mArrCategories.add(rec);
			}
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}

	
	private void MakeAllAttributesMutable(JSONArray arr) {
		try {
			JSONObject rec;
			MyApplication.mArrAttributes = new ArrayList<>();
			
			int tot = arr.length();
			for (int i = 0; i < tot; i++) {
				rec = new JSONObject(arr.getJSONObject(i).toString());
				MyApplication.mArrAttributes.add(rec);
			}
		} catch (JSONException eee) {
			eee.printStackTrace();
		}
	}

	
	
    /**
     * Returns silently when the session id or the token is missing; nothing here schedules another
     * try.
     */
    private void SendPushToken() {
    	if (MyApplication.mSessionId == null || MyApplication.mPushToken == null) {
			Main.MyLog('v', "dbg: ### Push token not ready yet, so skip this... ###");

    		return;    		
    	}
    	
    	JSONObject params = new JSONObject();
	    try {
	    	params.put("responseType", "json");
      		params.put("CurrentSessionId", MyApplication.mSessionId);
      		params.put("DeviceToken", MyApplication.mPushToken);
      		
    	    String baseUrl = Main.GetServerURL(this) + "/Users/";		    
    	    HttpTask task = StartHttpTask(baseUrl, "UpdatePushNotificationsDeviceToken", params, true);
    	    if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);
            }
	    } catch (JSONException eee) {}
	}
	

	/**
	 * A push-token failure is only logged. Because HandleError already turned the spinner off, and
	 * the task bookkeeping can still arm navigation, it does not block the move on.
	 */
	private void SendPushTokenError(String message) {
		Main.MyLog('e', "dbg: ### Send PushToken Error: " + message);
	}
	
	
	private void SendPushTokenOk(JSONObject rec, final String cmd) {
		Main.MyLog('e', "dbg: ### Send PushToken Ok");
		
		// Records the token that was accepted.
		Prefs.setStringPref(this, "kPref_LastPushToken", MyApplication.mPushToken);
	}
	
	
	private void StartOpenSessionQuery() {
    	JSONObject params = new JSONObject();
        try {
    		// True until OpenSessionOk stores the not-first-time flag, so every session attempt
    		// before the first success reports a first run.
    		boolean IsFirstRunOnDevice = !Prefs.getBooleanPref(this, "kPref_NotFirstTimeOnDevice", false);
        	
    		TimeZone tz = TimeZone.getDefault();
    			    
    		// Current time
    		Date now = new Date();
        	
    		// Offset from UTC in whole hours, including daylight saving
    		int nHoursDiffFromUTC = tz.getOffset(now.getTime()) / 3600000;
        	
        	params.put("responseType", "json");
        	params.put("UDID", Utils.GetDeviceUDID(this));
        	params.put("DeviceType", "Android");
        	params.put("DeviceOS", Build.VERSION.RELEASE);
        	params.put("IsFirstRunOnDevice", IsFirstRunOnDevice ? 1 : 0);
        	// The offset is whole hours, truncated toward zero: UTC+5:30 gives 19800000 / 3600000
        	// = 5, and UTC-3:30 gives -3.
        	params.put("HoursDiffFromUTC", nHoursDiffFromUTC);
            params.put("ApiVersion", 1);
            
            String OpenSessionKey = Utils.CalcOpenSessionKey();            
            if (OpenSessionKey != null && OpenSessionKey.length() > 0) {
            	// Send the key only when a value exists
            	params.put("Key", OpenSessionKey);
            }
            
            String baseUrl = Main.GetServerURL(this) + "/sessions/";		    
            HttpTask task = StartHttpTask(baseUrl, "OpenSession", params, true);
            if (task != null) {
            	mHttpTasks.add(task);
                TurnRotatingIndicatorOnOff(true);

                // The timeout is armed only when a task really started; when offline,
                // StartHttpTask has already shown its alert and no timeout runs.
                StartOpenSessionTimeout();
            }
        } catch (JSONException eee) {
        }
	}
	
	
	private void StopOpenSessionTimeout() {
		if (mOpenSessionTimeoutStartTime != 0) {
			mOpenSessionTimeoutHandler.removeCallbacks(mOpenSessionTimeoutTask);
			mOpenSessionTimeoutStartTime = 0;
		}
	}

	
	private void StartOpenSessionTimeout() {
		if (mOpenSessionTimeoutStartTime == 0) {
			mOpenSessionTimeoutStartTime = System.currentTimeMillis();
			mOpenSessionTimeoutHandler.removeCallbacks(mOpenSessionTimeoutTask);
			// Eight seconds after the request, mOpenSessionTimeoutTask may switch servers.
			mOpenSessionTimeoutHandler.postDelayed(mOpenSessionTimeoutTask, 8000);
		}
	}
	
	
	/**
	 * Main.SelectNewServerRandomly returning -1 means no server is left, and the method returns
	 * false. Otherwise the index is stored and a new OpenSession is started. Called from the UI
	 * thread, runOnUiThread runs it at once, before this method returns true.
	 */
	private boolean SwapServers() {
		int res = Main.SelectNewServerRandomly(this);
		if (res == -1) {
			return false;
		}
		else {
			Prefs.setIntPref(this, "kPref_RandomServerIndex2", res);
		   
			//start new open session
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        StartOpenSessionQuery();
			    }
			});
		}

		return true;
	}

	
	private void OpenSessionError(String message) {
		Main.MyLog('e', "dbg: ### Open Session Error: " + message);
		
		// The old timeout is stopped before SwapServers, so the new attempt can arm its own.
		StopOpenSessionTimeout();
		
        // Only with server index 0 does a failure try another server; with any other index, or
        // with no server left, the user gets a retry alert.
        if (Prefs.GetUseServerIndex(this) == 0) {
        	if (SwapServers()) {
				return;
        	}
        }
        
		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.retry), APP_REQUEST_RETRY);
	}
	
	
	/**
	 * Order matters. The timeout stops first. The session id is stored before the ping and before
	 * any query that sends it. The cache is cleared before StartAllQueries reads it. When the PIN
	 * is enabled, StartAllQueries is deferred to HandleGetPINResult.
	 */
	private void OpenSessionOk(JSONObject rec, final String cmd) {
		// the response carries the session id and the user's PIN, so it is not logged
		Main.MyLog('e', "dbg: ### Open Session Ok");
		
		StopOpenSessionTimeout();
		
		Prefs.setBooleanPref(this, "kPref_NotFirstTimeOnDevice", true);
		
		String SessionId = Utils.GetStringFromDict(rec, "SessionId");
		MyApplication.mSessionId = SessionId;
		Prefs.setStringPref(this, "kPref_LastSessionId", SessionId);
		
		//can send ping now, session id ok!
		MyApplication.getInstance().SendPingToServer();
				
	    // The defaults differ, -2 for the stored version and -1 for a missing one. On the first
	    // run the versions differ, the cache is cleared and -1 is stored; after that, a reply that
	    // still lacks the version matches and nothing is cleared.
	    int oldGlobParamsVer = Prefs.getIntPref(this, "kPref_LastGlobParamsVersion", -2);
	    int newGlobParamsVer = Utils.GetIntFromDictWithDef(rec, "GlobalParametersVersion", -1);
	    Main.MyLog('e', "dbg: ### Global parameters version=" + newGlobParamsVer);
	    
	    if (oldGlobParamsVer != newGlobParamsVer) {
	    	Main.MyLog('e', "dbg: ###");
	    	Main.MyLog('e', "dbg: ### New global parameters version - deleting cache ###");
	    	Main.MyLog('e', "dbg: ###");
			// Runs before StartAllQueries below, so its cache reads happen after the deletion.
			Utils.DeleteCache(this);
			
			Prefs.setIntPref(this, "kPref_LastGlobParamsVersion", newGlobParamsVer);
	    }

	    MyApplication.mAllowStateInExploreAndNewPost = false;
        JSONObject ApplicationSettings = Utils.GetDictFromDict(rec, "ApplicationSettings");
        if (ApplicationSettings != null) {
        	// Reset to false above, so a reply without ApplicationSettings leaves states disabled.
        	MyApplication.mAllowStateInExploreAndNewPost = Utils.GetBooleanFromDict(ApplicationSettings, "EnableStates");
        }
        
	    MyApplication.mWorldHappinessRating = Utils.GetFloatFromDict(rec, "GlobalHapinessRating");
	    Prefs.setFloatPref(this, "kPref_LastWorldHappinessRating", MyApplication.mWorldHappinessRating);

		JSONObject User = Utils.GetDictFromDict(rec, "User");
		MyApplication.UpdateUserDict(this, User);
		
		if (MyApplication.mUserDict != null) {
			String PIN = null;
			try {
				PIN = MyApplication.mUserDict.getString("PIN");
			} catch (JSONException eee) {}
			if (PIN != null) {
				Prefs.setStringPref(this, "kPref_PinCode", PIN);
		    	// An empty PIN turns the PIN preference off, so a user without a PIN is never
		    	// asked, even if the preference had been set.
		    	if (PIN.length() == 0) {
					Prefs.setBooleanPref(this, "kPref_UsePin", false);
		    	}
		    
				if (Prefs.getBooleanPref(this, "kPref_UsePin", false)) {
					//ask for PIN code
					
					ShowPINDialog();
					return;
				}
			}
		}
		
		// Reached when there is no user dictionary, no PIN member, or the PIN is not enabled.
		StartAllQueries();
	}
}
