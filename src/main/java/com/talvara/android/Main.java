package com.talvara.android;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity hosting the invitations, chats, new post, explore and compare tabs plus the
 * side menu. The GotoTab calls below use tab 0 for invitations, 1 for chats, 2 for explore and 3
 * for compare.
 */
public class Main extends MyActivity {
	public static final boolean mWithFacebookShareInRegistration = false;

	public static final String UDID_TO_EMULATE = "";

	public static final String MY_NO_DNS_URL = "http://api-server-1.cloudhost.example";
    public static final String MY_WEB_SERVER_A_URL = "http://api.appserver.example";
	public static final String MY_WEB_SERVER_B_URL = "http://api.appserver.example";
	public static final String MY_WEB_SERVER_C_URL = "http://api.appserver.example";
	
	public static final String MY_TEST_SERVER_URL = "http://api.testserver.example";
    public static final String MY_OLD_SERVER_URL = "http://api.oldserver.example";

	public static final String MY_IMAGES_URL_PREFIX = "http://content.appserver.example/images/pages/page_";

	public static final String PUSHWOOSH_SCREEN_NAME_MAIN = "Main";
	public static final String PUSHWOOSH_SCREEN_NAME_NOT_VISIBLE = "Push";
	public static final String PUSHWOOSH_SCREEN_NAME_CHAT_SCREEN = "ChatScreen";

	public static final String APP_TITLE_TO_SHARE = "New post on Joyscope\u2122";
	public static final String APP_PREFIX_TEXT_TO_SHARE = "Look at what I found on Joyscope\u2122:";
	public static final String APP_COMPARE_TITLE_TO_SHARE = "Joyscope\u2122 shows you the truth about people's lives. So I filtered through their profiling system and found this cool fact:";
	public static final String APP_SHARE_LANDING_PAGE = "http://api.appserver.example/content/store.aspx";
	public static final String APP_SHARE_US_TITLE = "Check out this great app - Joyscope\u2122";
	public static final String APP_SHARE_US_PREFIX = "Check out this great app:";
	public static final String APP_SHARE_US_TEXT = "You can discuss issues and find out stuff...";

	public static final String APP_SHARE_URL_ANDROID = "http://share.example/android";
	public static final String APP_SHARE_URL_IPHONE = "http://share.example/iphone";

	public static final String MYTAG = "*** HAPPY ***";
	public static final String TALVARA_LOG_TMP_FILENAME = "/TALVARA_log2_tmp.html";
	public static final String TALVARA_LOG_SENT_FILENAME = "/TALVARA_log.html";

	public static final int MAX_COMPANIONS = 5;

	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

	private FontableTextView _lblComponent;
	private FontableTextView _lblProfile;
	iOSCircleView _imgIconExplore;

	/**
	 * Target of the long-press menu and its follow-up actions. Kept apart from mSelectedRecord.
	 */
	private JSONObject mSelectedRec;

	ImageView _imgPageIconExplore;

	private ImageView _imgExploreShadow;

	private JSONObject mSelectedRecord;

	private String mStr31Prefix;
	private String mStr31Suffix;

	/**
	 * The product 1000 * 60 * 60 * 24 * 2 is computed in int and only then widened to long. That
	 * gives 172,800,000 ms, which fits below the int maximum of 2,147,483,647. A period of 25 days
	 * or more would overflow before widening unless one factor were made long.
	 */
	public static final long ADMIN_TEASER_PERIOD = (1000 * 60 * 60 * 24 * 2); // 48 hours
	public static final int ADMIN_TEASER_TYPE_NONE = 0;
	public static final int ADMIN_TEASER_TYPE_NO_MESSAGES = 9999;

	public static final long MAIN_SCREEN_POLLING_PERIOD_IN_SCREEN = 60000L;

	private ListView _lstChats;

	public static final int MIN_ALLOWED_PARTICIPANTS = 4;
	public static final int MAX_ALLOWED_PARTICIPANTS = 10;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// ---------------------------------  Generate custom teasers  ---------------------------------
	///////////////////////////////////////////////////////////////////////////////////////////////////

	// Returns the list index at which the next teaser is inserted, or -1 if no teaser fits.
	private int NextTeaserIndexStartingFrom(int offsetInList, int randomStart, int randomEnd) {
		int res = -1;

		int tot = MyApplication.mArrExploreResults.size();
		// When fewer than randomStart rows remain after offsetInList, the teaser goes at the very
		// end (index tot, which is still valid for add) only while mArrExploreCodes is empty.
		// Otherwise this returns -1 and the caller stops adding teasers. For example, tot=6,
		// offset=4, start=3 gives 6 <= 7, so the result is 6 or -1.
		if (tot <= (offsetInList + randomStart) && MyApplication.mArrExploreCodes.size() == 0) {
			// No more explore codes: insert at the end of the list
			res = tot;
			MyLog('i', String.format("dbg: ### offset=%d, rand(%d-%d), tot=%d ==> %d ###", offsetInList, randomStart, randomEnd, tot, res));
		}
		else if (tot <= (offsetInList + randomStart)) {
			// No more "legal" teasers to insert
			MyLog('i', String.format("dbg: ### offset=%d, rand(%d-%d), tot=%d ==> -1 ###", offsetInList, randomStart, randomEnd, tot));
		}
		else {
			// Randomly select a teaser
			if (tot <= (offsetInList + randomEnd)) {
				// Clamp so that offsetInList + randomEnd is at most tot - 1, the last existing
				// index. For example, tot=8, offset=4, range 3-5 makes randomEnd 3, so n=3 and the
				// teaser goes at index 7.
				randomEnd = tot - offsetInList - 1;
			}
			// The span randomEnd - randomStart + 1 is at least 1 here, because tot > offsetInList
			// + randomStart and any clamped randomEnd equals tot - offsetInList - 1.
			int n = randomStart + Utils.arc4random_uniform(randomEnd - randomStart + 1);
			MyLog('i', String.format("dbg: ### offset=%d, rand(%d-%d)=%d, tot=%d ==> %d ###", offsetInList, randomStart, randomEnd, n, tot, offsetInList + n));
			res = offsetInList + n;
		}

		return res;
	}

	// If the record at index is a teaser of the given type, records it and returns the offset after it.
	private int CheckTeaser(String cmpWith, int index, int currentOffset, ArrayList<String> teasersFound) {
		int res = currentOffset;

		String Type = Utils.GetStringFromDict(MyApplication.mArrExploreResults.get(index), "Type");

		if (Type.equalsIgnoreCase(cmpWith)) {
			MyLog('i', String.format("dbg: ### Already has %s ###", cmpWith));
			teasersFound.add(cmpWith);
			// Moving to index + 1 leaves offsetInList just past the last existing teaser of any of
			// the eight types once the scan ends. New teasers are then spaced from there, never
			// among earlier rows. With no existing teasers it stays 0.
			res = index + 1;
		}

		return res;
	}

	/**
	 * Inserts each missing teaser type, in this fixed order, a random distance after the previous
	 * insertion. Each position depends on the insertions before it, so reordering the blocks
	 * changes the layout. Once one type has no legal slot the method returns, so every later type
	 * is skipped for this call too.
	 */
	private void AddTeasersToExploreList() throws JSONException {
		int offsetInList = 0;

		// This flag records emptiness before anything is inserted and stays true afterwards. On an
		// empty list every teaser therefore goes directly after the previous one, back to back
		// from index 0.
		boolean bEmptyResults = false;
		if (MyApplication.mArrExploreResults.size() == 0) {
			bEmptyResults = true;
		}

		ArrayList<String> teasersFound = new ArrayList<String>();

		int tot = MyApplication.mArrExploreResults.size();
		// tot is taken before the loop, which is valid because nothing is inserted during the
		// scan.
		for (int i = 0; i < tot; i++) {
			offsetInList = CheckTeaser("Teaser72Cell", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserJoinNowCell", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("Teaser50LinesCell", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserFacebookCell", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserDidYouKnowCell", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserBlueCell1", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserBlueCell2", i, offsetInList, teasersFound);
			offsetInList = CheckTeaser("TeaserBlueCell3", i, offsetInList, teasersFound);
		}

		MyLog('i', String.format("dbg: ### Adding teasers from offset %d: ###", offsetInList));

		if (!teasersFound.contains("Teaser72Cell")) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			// Override for an empty list, where NextTeaserIndexStartingFrom would return -1
			// whenever explore codes remain.
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject Teaser72 = new JSONObject();
				Teaser72.put("PostText", "Bla Bla Bla");
				Teaser72.put("PostType", "Teaser72Cell");
				// Type is the key CheckTeaser reads, so on the next call this teaser is detected
				// and not inserted again.
				Teaser72.put("Type", "Teaser72Cell");
				Teaser72.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, Teaser72);
				// The insert shifts later rows right. Stepping past the new teaser makes the next
				// gap count from it.
				offsetInList++;
			}
			else {
				return;
			}
		}

		// Once kPref_Join_New_Teaser_Used is true this teaser takes no slot, and the next type is
		// spaced from the same offset.
		if (!teasersFound.contains("TeaserJoinNowCell") && !Prefs.getBooleanPref(this, "kPref_Join_New_Teaser_Used", false)) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject TeaserJoinNow = new JSONObject();
				TeaserJoinNow.put("PostText", "Join discussions that fit your profile");
				TeaserJoinNow.put("PostType", "TeaserJoinNowCell");
				TeaserJoinNow.put("Type", "TeaserJoinNowCell");
				TeaserJoinNow.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, TeaserJoinNow);
				offsetInList++;
			}
			else {
				return;
			}
		}

		if (!teasersFound.contains("Teaser50LinesCell")) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				// Rotates through mArr50Lines. A stored index past the end wraps to 0, and index +
				// 1 is saved so the next call shows the following tip. For example, with 10 tips
				// and a stored 10, tip 0 is shown and 1 is saved. mArr50Lines must not be empty,
				// since get(0) on an empty ArrayList throws.
				int tmpIndex = Prefs.getIntPref(this, "kPref_50_Lines_Tip_Index", 0);
				int tot50Lines = MyApplication.mArr50Lines.size();
				if (tmpIndex >= tot50Lines) { tmpIndex = 0; }
				String tmpText = MyApplication.mArr50Lines.get(tmpIndex);
				Prefs.setIntPref(this, "kPref_50_Lines_Tip_Index", tmpIndex + 1);

				// Next tip in turn
				JSONObject Teaser50Lines = new JSONObject();
				Teaser50Lines.put("PostText", tmpText);
				Teaser50Lines.put("PostType", "Teaser50LinesCell");
				Teaser50Lines.put("Type", "Teaser50LinesCell");
				Teaser50Lines.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, Teaser50Lines);
				offsetInList++;
			}
			else {
				return;
			}
		}


		if (!teasersFound.contains("TeaserFacebookCell") && !Prefs.getBooleanPref(this, "kPref_User_Shared_On_FacebookA", false)) {
			// The minimum gap is 2 here rather than 3, so this teaser may sit one row closer to
			// the previous one. It is skipped entirely once kPref_User_Shared_On_FacebookA is
			// true.
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 2, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject TeaserJoinNow = new JSONObject();
				TeaserJoinNow.put("PostText", "See how happy are your Facebook friends...");
				TeaserJoinNow.put("PostType", "TeaserFacebookCell");
				TeaserJoinNow.put("Type", "TeaserFacebookCell");
				TeaserJoinNow.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, TeaserJoinNow);
				offsetInList++;
			}
			else {
				return;
			}
		}


		if (!teasersFound.contains("TeaserDidYouKnowCell")) {

			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				// Random tip
				JSONObject TeaserDidYouKnow = new JSONObject();
				TeaserDidYouKnow.put("PostText", "Did you know?");
				TeaserDidYouKnow.put("PostType", "TeaserDidYouKnowCell");
				TeaserDidYouKnow.put("Type", "TeaserDidYouKnowCell");
				TeaserDidYouKnow.put("Code", -1);
				// Picked once at insertion and stored in the record, so it stays fixed while the
				// record remains in the list.
				int n = Utils.arc4random_uniform(5);
				TeaserDidYouKnow.put("Random", n);

				MyApplication.mArrExploreResults.add(offsetInList, TeaserDidYouKnow);
				offsetInList++;
			}
			else {
				return;
			}
		}


		if (!teasersFound.contains("TeaserBlueCell1")) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject TeaserBlueCell1 = new JSONObject();
				TeaserBlueCell1.put("PostText", "Blue 1");
				TeaserBlueCell1.put("PostType", "TeaserBlueCell1");
				TeaserBlueCell1.put("Type", "TeaserBlueCell1");
				TeaserBlueCell1.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, TeaserBlueCell1);
				offsetInList++;
			}
			else {
				return;
			}
		}

		if (!teasersFound.contains("TeaserBlueCell2")) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject TeaserBlueCell2 = new JSONObject();
				TeaserBlueCell2.put("PostText", "Blue 2");
				TeaserBlueCell2.put("PostType", "TeaserBlueCell2");
				TeaserBlueCell2.put("Type", "TeaserBlueCell2");
				TeaserBlueCell2.put("Code", -1);

				MyApplication.mArrExploreResults.add(offsetInList, TeaserBlueCell2);
				offsetInList++;
			}
			else {
				return;
			}
		}

		if (!teasersFound.contains("TeaserBlueCell3")) {
			int nextIndex = NextTeaserIndexStartingFrom(offsetInList, 3, 5);
			if (bEmptyResults) nextIndex = offsetInList;
			if (nextIndex >= 0) {

				offsetInList = nextIndex;

				JSONObject TeaserBlueCell3 = new JSONObject();
				TeaserBlueCell3.put("PostText", "Blue 3");
				TeaserBlueCell3.put("PostType", "TeaserBlueCell3");
				TeaserBlueCell3.put("Type", "TeaserBlueCell3");
				TeaserBlueCell3.put("Code", -1);

				// This is the last type, so when no slot is found there is nothing further to
				// skip.
				MyApplication.mArrExploreResults.add(offsetInList, TeaserBlueCell3);
				offsetInList++;
			}
		}
	}



	/////////////////////////////////////////////////////////////////////////

	/**
	 * Copies of the last rating request, read back by its Ok handler. A second request before the
	 * reply overwrites them.
	 */
	private int _mTmpPageCode;
	private int _mTmpCatCode;
	private int _mTmpSubCatCode;

    private JSONObject _mSelectedChatDict;

	private String mPushType;
	private String mPushObjId;

	public static final int EXPLORE_POSTS_PAGE_SIZE = 20;
	public static final int INVITATIONS_POSTS_PAGE_SIZE = 200;

	/////////////////////////////////////////////////////////////////////////

	private static final int APP_REQUEST_DO_NOTHING = 0,
			                APP_REQUEST_NICKNAME = 1,
			                APP_REQUEST_SLIDER = 2,
			                APP_REQUEST_SELECT_PROFILES_EXPLORE = 3,
			                APP_REQUEST_RATE_MOLECULE_ITEM = 4,
			                APP_REQUEST_POPUP_MOLECULE_FOR_EXPLORE = 5,
			                APP_REQUEST_HAPPINESS_COMPONENT_FOR_EXPLORE = 6,
			                APP_REQUEST_CREATE_NEW_POST = 8,
			                APP_REQUEST_GOTO_CHAT_PAGE = 9,
			                APP_REQUEST_EDIT_PROFILE = 10,
			                APP_REQUEST_SETTINGS = 11,
			                APP_REQUEST_EDIT_MOLECULE = 12,
			                APP_REQUEST_MENU = 13,
			                APP_REQUEST_REPORT_GROUP = 14,
			                APP_REQUEST_LEAVE_GROUP = 15,
			                APP_REQUEST_POPUP_MOLECULE_FOR_ACCEPT = 16,
			                APP_REQUEST_SELECT_PROFILES_COMPARE_DREAM = 17,
			                APP_REQUEST_PROFILE_LIST = 18,
			                APP_REQUEST_WHAT_IF_FIRST_PAGE = 19,
			                APP_REQUEST_EDIT_MOLECULE_FROM_COMPARE = 20,
			                APP_REQUEST_MY_COMPANIONS = 21,
			                APP_REQUEST_SIGN_UP = 22;

	/////////////////////////////////////////////////////////////////////////

	public static final String BROADCAST_REFRESH_INVITATIONS = "com.talvara.android.refreshInvitations";
	public static final String BROADCAST_REFRESH_CHAT = "com.talvara.android.refreshChat";
	public static final String BROADCAST_REFRESH_GROUPS = "com.talvara.android.refreshGroups";
	public static final String BROADCAST_BACK_PRESSED_IN_EDIT_TEXT = "com.talvara.android.backPressedInEditText";

	/////////////////////////////////////////////////////////////////////////

	private FontableTextView _lblNoChats;
	private FontableTextView _lblNoExplore;

	private int _mSelectedTab = 0;

	private ListView _lstExplore;

	public int mTasksCounter = 1;

	/**
	 * Holds every started request. CancelAllHttpTasks cancels them and empties the list.
	 * Holds every running HttpTask. onPostExecute removes each one by mTaskID.
	 */
	public ArrayList<Main.HttpTask> mHttpTasks = new ArrayList<Main.HttpTask>();

	private HorizontalPager mScrollPagesContainer;

	private HorizontalPager mTabScreensContainer;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Handle touch:
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch before child views do. When it consumes an event,
		// the children never receive it. The field has no initializer, so it is null until
		// assigned.
		if ((gestureDetector != null) && (gestureDetector.onTouchEvent(ev))) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Gesture detection
	///////////////////////////////////////////////////////////////////////////////////////////////

	private GestureDetector gestureDetector;

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private HorizontalPager mComparePagesContainer;

    private int _mCompareDrawersState;

	// List of drawers:
	public static final int COMPARE_STATE_DRAWERS_CLOSED = 0;
	public static final int COMPARE_STATE_LEFT_DRAWER_OPEN = 1;
	public static final int COMPARE_STATE_RIGHT_DRAWER_OPEN = 2;

	private RelativeLayout _relDrawer;

	private boolean _mDrawerOpen = false;
	private boolean _mDrawerAnimating = false;

	/**
	 * Drawer margin in dp, recalculated from the selector height on each explore page update.
	 * With the default of 184, an upward fling opens the drawer only if it starts above 230 (184 +
	 * 46).
	 */
	private int mExploreDrawerBigMargin = 184;

	private boolean _mShowExploreTopTip = false;

	private JSONObject _mRightRatingDict;

	private float _mLeftRating;
	private float _mRightRating;
	private int _mUsersHappierThanMePercent;

    private String _mSeeHowXAffects;

	public static final boolean mIsPilot = false;

    public static final int MOLECULE_UNDEFINED_VAL = 0;

	public static final int TAB_INVITATIONS = 0;
	public static final int TAB_CHATS = 1;
	public static final int TAB_EXPLORE = 2;
	public static final int TAB_COMPARE = 3;

	private FontableButton _btnComponent;

	private FontableButton _btnProfileCriteria1;
	private FontableButton _btnProfileCriteria2;
	private FontableButton _btnProfileCriteria3;

	private boolean _mImInContributorStatus = false;

	private boolean _mOneOnOneChat = false;

	///////////////////////////////////////////////////////////////////////////////

	// Compare cards: String -> String
	/**
	 * Parallel lists, read by the same index when copied into the explore criteria.
	 */
	private ArrayList<String> _mCompareYourselfTo_Keys = new ArrayList<String>();
	private ArrayList<String> _mCompareYourselfTo_Vals = new ArrayList<String>();

	public static final int COMPANION_STATUS_NO       = 0;
	public static final int COMPANION_STATUS_PENDING  = 1;
	public static final int COMPANION_STATUS_ACCEPTED = 2;
	public static final int COMPANION_STATUS_REJECTED = 3;

	private boolean mMenuOpen = false;
	private int _mTmpRating;

	public static final boolean mWithCompanions = false;
    public static final boolean mLeftGroupIsMe = true;

	private ChatsListAdapter mChatsListAdapter = null;
	private ChatsListAdapter mExploreListAdapter = null;

	private int _mLikingCode = 0;

	// Counter of pending Compare and Explore HTTP tasks
	private int _mPendingCompareAndExploreHttpTasks = 0;

	private Handler mWelcomeTimerHandler = new Handler();
	/**
	 * 0 means no welcome callback is pending. Any other value is the time it was scheduled.
	 */
	private long mWelcomeTimerStartTime = 0;
	private Runnable mWelcomeTimerTask = new Runnable() {
		@Override
		public void run() {
			// A nonzero start time marks the timer as armed. Resetting it to 0 makes any stale
			// post a no-op, and removeCallbacks drops other pending posts of this runnable.
			if (mWelcomeTimerStartTime != 0) {
				mWelcomeTimerHandler.removeCallbacks(mWelcomeTimerTask);
				mWelcomeTimerStartTime = 0;

				// The pref is set before the tab is checked, so the welcome counts as shown even
				// when another tab is selected and nothing is displayed.
				Prefs.setBooleanPref(Main.this, "kPref_ShowedWelcome", true);

				// Also check if we need to show "Welcome" page...
				if (_mSelectedTab == TAB_INVITATIONS) {
					Utils.ShowWelcome(Main.this, "", 0);
				}
			}
		}
	};

	private boolean mDoNotShutdownPushwoosh = false;

	private boolean bActIndIsOn = false;

	///////////////////////////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver myRefreshInvitationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent myIntent) {
			// make query on chats and invitation:
			// a pending poll would swallow the trigger, so the push replaces it
			StopChatsAndInvitationsQueryTimer();
			TriggerChatsAndInvitationsQuery(100);
		}
	};

	private BroadcastReceiver myRefreshChatsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// make query on chats and invitation:
			// a pending poll would swallow the trigger, so the push replaces it
			StopChatsAndInvitationsQueryTimer();
			TriggerChatsAndInvitationsQuery(100);
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////////

	private Handler mChatsAndInvitationsQueryTimerHandler = new Handler();
	private long mChatsAndInvitationsQueryTimerStartTime = 0;
	private Runnable mChatsAndInvitationsQueryTimerTask = new Runnable() {
		@Override
		public void run() {
			// Same armed-flag pattern as the welcome timer: a run fires the query at most once per
			// arming.
			if (mChatsAndInvitationsQueryTimerStartTime != 0) {
				mChatsAndInvitationsQueryTimerHandler.removeCallbacks(mChatsAndInvitationsQueryTimerTask);
				mChatsAndInvitationsQueryTimerStartTime = 0;

				StartChatsAndInvitationsQuery();
			}
		}
	};

	private Handler mExploreQueryTimerHandler = new Handler();
	private long mExploreQueryTimerStartTime = 0;
	private Runnable mExploreQueryTimerTask = new Runnable() {
		@Override
		public void run() {
			// Same armed-flag pattern: a run fires StartExploreQuery at most once per arming.
			if (mExploreQueryTimerStartTime != 0) {
				mExploreQueryTimerHandler.removeCallbacks(mExploreQueryTimerTask);
				mExploreQueryTimerStartTime = 0;

				StartExploreQuery();
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////////

	private boolean _mNeedExploreQueryOnResume = true;

	private long _mTimeToNextPolling = 0L;

	private String mStr31Percent;

	/**
	 * The one teaser merged into the chats list; null means none is shown.
	 */
	private JSONObject mChatsListTeaser = null;

	private String _CompareYourselfText = "";
	private String _CompareSeeHowAgeText = "";
	private int _CompareSeeHowAgeImageName = 0;

	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * -1 means no percentage is available, and the share text then falls back to mStr31Percent.
	 * Set from the last "Did you know" cell that was drawn; -1 until one is drawn.
	 */
	private int _mPercent31 = -1;

	private boolean mNeedToQueryCompares = true;

	private boolean _mScrollingAffectsDrawer = true;

	private ArrayList<JSONObject> mRandomRatedOptionsList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> mRandomUnratedOptionsList = new ArrayList<JSONObject>();

	private FontableButton _btnAddComponent;
	private FontableButton _btnAddProfileCriteria0;
	private FontableButton _btnAddProfileCriteria1;

	///////////////////////////////////////////////////////////////////////////////////////////////

	public static final boolean mAlternateColors = true;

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
			if (fileWriter1 != null) try { fileWriter1.close(); } catch (IOException e2) {}
			
		}
	}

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
		TurnRotatingIndicatorOnOff(false);
		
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

	/**
	 * Builds the whole main screen. Intent extras are read only on a fresh start; after a recreate
	 * they are ignored and RestoreSavedInstanceData supplies the state instead.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_screen);
	   
		MyLog('i', "dbg: ###");
		MyLog('i', "dbg: ####### Main onCreate #######");
	    MyLog('i', "dbg: ###");	
		
	    gestureDetector = new GestureDetector(new SwipeDetector());
	    
		// **********************************************************
	    // Restore SavedInstance
	    // **********************************************************
	
	    RestoreSavedInstanceData(savedInstanceState);
	    // **********************************************************
	
	    MyApplication.getInstance().SetNowInScreen(this, "InvitationScreen");
	
	    // Set on every creation, including recreation after a configuration change.
	    Prefs.setBooleanPref(this,"kPref_InMain", true);
	
	    mPushType = "";
	    mPushObjId = "";
	    boolean bFromSplash = false;
	    boolean bFromRegistration = false;
	    int initTab = -1;
	    
	    // On recreation the flags stay false and initTab stays -1, so neither branch below writes
	    // kPref_LastTab from them.
	    if (savedInstanceState == null)  {
	        // new creation
	        // see where we came from
	    	
	        // try to get the values that was passed to us
		    Bundle extras = getIntent().getExtras();
		    if (extras != null) {
		        bFromSplash = extras.getBoolean("fromSplash");
		        bFromRegistration = extras.getBoolean("fromRegistration");
		        initTab = extras.getInt("initTab", -1);

		        // getString returns null when the key is absent, so both values may be null from
		        // here on. The checks below test for null before calling length().
		        mPushType = extras.getString("jumpToType");
		        mPushObjId = extras.getString("jumpToObjectId");

		        if ((mPushType != null) && (mPushType.length() > 0) && (mPushObjId != null) && (mPushObjId.length() > 0))  {
		        	MyLog('e',"dbg: $$$$$$$$$$$$$$$ Main...1 $$$$$$$$$$$$$");
		        }
		    }
	    }

	    // The explore top tip is shown only when this screen was opened straight from
	    // registration.
	    _mShowExploreTopTip = bFromRegistration;
	    
	    // Filters and compare state are reset only on arrival from splash. Any other launch keeps
	    // the values set before this point by RestoreSavedInstanceData.
	    if (bFromSplash) {
	        // load filters
	        Utils.LoadExploreFilters(this);
	        Utils.LoadCompareFilters(this);
	        Utils.LoadNewPostFilters(this);
	        Prefs.setIntPref(this, "kPref_LastTab", 2);
	        
	        _mCompareDrawersState = 0;
	        
	        _mLeftRating = -2.0f;
	        _mRightRatingDict = null;
	        _mRightRating = -2.0f;
	        
	    } else if (initTab != -1)  {
	        Prefs.setIntPref(this, "kPref_LastTab", initTab);
	    }
	
	    // This runs after the splash and initTab branches, so a push target overrides both. For
	    // example, fromSplash with jumpToType "comment" ends with kPref_LastTab set to 1. Any push
	    // type other than Invitation or Comment leaves the tab as already set.
	    if ((mPushType != null) && (mPushType.length() > 0) && (mPushObjId != null) && (mPushObjId.length() > 0))  {
	        if (mPushType.equalsIgnoreCase("Invitation")) {  
	            Prefs.setIntPref(this, "kPref_LastTab", 0);
	        }
		        
	        if (mPushType.equalsIgnoreCase("Comment"))  {
	            Prefs.setIntPref(this, "kPref_LastTab", 1);
	        }
	    }
		
	    
	    SetMenuOffset(0);
	
		// disable scrolling with finger on screen
		final HorizontalScrollView myScroll = (HorizontalScrollView) findViewById(R.id.scrollScreen); 
		// Returning true consumes every touch, so the user can never drag this horizontal
		// scroller. It does not move in response to a swipe.
		myScroll.setOnTouchListener(new View.OnTouchListener()  {
			
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				// this is just to make sure we capture the events and they don't go through to the scrolling view
	            return true;
	        }
	    });
		

	    InitComparePages();
	
	    InitTabScreens();

	    // ChatsPage
	    //*****************
	    
	    InitChatsPage();
	
	    // InvitationsPage
	    //*****************
	    RelativeLayout rel = (RelativeLayout)findViewById(R.id.relInvitations);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	btnInvitationsPressed(true);
        	}	        
	    });
	    
	    rel = (RelativeLayout)findViewById(R.id.relChats);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(1, false, true, true);
        	}
	    });	        
	    
	    // NewPostPage
	    //*****************
	    rel = (RelativeLayout)findViewById(R.id.relNewPost);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	btnNewPostPressed();
		
        	}	        
	    });	        

	    
	    // Explore Page
	    //*******************
	    rel = (RelativeLayout)findViewById(R.id.relExplore);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);

	        	RemoveTopAndOrBottomTip();
	        	GotoTab(2, false, true, true);
	        }	        
	    });	        
	    
	    // Compare Page
	    //****************
	    rel = (RelativeLayout)findViewById(R.id.relCompare);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(3, false, true, true);
	        } 
	    });
	
	
	    // Menu Screen
	    //*************
	
	    Button btn = (Button)findViewById(R.id.btnCloseMenu);
	    btn.setVisibility(View.GONE);
	    
	    btn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	CloseMenu(true);
	        }
	    });   
	    
	    ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
	    ib.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(true);
	        }
	    });
	    
	    FontableButton fbtn = (FontableButton)findViewById(R.id.btnDone);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(true);
	        }
	    });
	    
	    ib = (ImageButton)findViewById(R.id.btnMenu);
	    ib.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	btnMenuPressed();
	        }
	    });
	
	    btn = (Button)findViewById(R.id.menuMyMolecule);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	CloseMenu(false);
	        	GotoMyMolecule();
	        }
	    });
	    
	    findViewById(R.id.relMyCompanions).setVisibility(View.GONE);
	    findViewById(R.id.menuMyCompanions).setVisibility(View.GONE);
	    
	    btn = (Button)findViewById(R.id.menuMyGroups);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(true);
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(1, false, true, true);
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuMyProfile);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoMyProfile();
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuBlog);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoBlog();
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuSignUp);
	    btn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		PlayButtonClick(Main.this);
  
	    		CloseMenu(false);
	    		GotoSignUp();
	    	}
	    });
	    
	    btn = (Button)findViewById(R.id.menuSettings);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoSettings();
	        }
	    });
	
	    btn = (Button)findViewById(R.id.menuFeedback);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoFeedback();
	        }
	    });
	
	    
	    // Tutorial
	    //*************
	    
	    // go to explore
	    fbtn = (FontableButton)findViewById(R.id.btnGotoExplore);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	// reset explore filters
	        	MyApplication.mExplore_ProfileCriteriaKeys.clear();
	    	    MyApplication.mExplore_ProfileCriteriaVals.clear();
	    	    MyApplication.mExplore_ComponentDict = null;

	    	    // save filters
		        Utils.SaveExploreFilters(Main.this);

		        // refresh explore
		        RefreshExploreList();
		        
		        // got to explore tab
		        GotoTab(2, false, true, true);
	        }
	    });
	    
	    // go to my profile
	    fbtn = (FontableButton)findViewById(R.id.btnGotoEditProfile);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	GotoMyProfile();
	        }
	    });
	    
	    // Invitations Page
	    //******************
	   
	    // btnReject..
	    btn = (Button)findViewById(R.id.btnReject1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	btnRejectPressed();
	        }
	    });
	    
	    // btnAccept..
	    btn = (Button)findViewById(R.id.btnAccept1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAcceptPressed(true);
	        }
	    });
	    
	    // btnInvitationLeft1
	    btn = (Button)findViewById(R.id.btnInvitationLeft1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnSwipeLeftPressed();
	        }
	    });
	    
	    // btnInvitationRight1
	    btn = (Button)findViewById(R.id.btnInvitationRight1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnSwipeRightPressed();
	        }
	    });
	

	    // Join Group Mask
	    fbtn = (FontableButton)findViewById(R.id.btnJoinGroup);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	// With no invitations, Join Group falls back to explore with cleared filters.
	        	// Otherwise it opens the invitations tab.
	        	if (MyApplication.mArrInvitations.size() == 0) {
	        		// no invititions. 
	        		// reset explore filters
		        	MyApplication.mExplore_ProfileCriteriaKeys.clear();
		    	    MyApplication.mExplore_ProfileCriteriaVals.clear();
		    	    MyApplication.mExplore_ComponentDict = null;

		    	    // save filters
			        Utils.SaveExploreFilters(Main.this);

			        // refresh explore
			        RefreshExploreList();
		        	
	        		GotoTab(2, false, true, true);
	        	} else  {
	        		GotoTab(0, false, true, true);
	        	}
	        }
	    });
	    
	    
	    // ChatsPage implementation and control
	    
	    final Main thisPage = this;
	    _lstChats = (ListView)findViewById(R.id.lstChats);
	
	    
	    // Tracks pulls past the top or bottom edge of the chats list. Returning false below leaves
	    // normal list scrolling untouched.
	    _lstChats.setOnTouchListener(new View.OnTouchListener() {
	    	// Measured in raw pixels, not dp, so the pull distance needed differs between screen
	    	// densities.
	    	private static final float OVERSCROLL_THRESHOLD_IN_PIXELS = 100f;
	        private float downY;
	        private boolean bTriggerTop = false;
	        private boolean bTriggerBottom = false;
	        
	        @Override   
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	            
		        int firstVisibleItem = thisPage._lstChats.getFirstVisiblePosition();
		        int totalItemCount = thisPage._lstChats.getCount();
		        int visibleItemCount = thisPage._lstChats.getChildCount();
		
		        boolean onTop;
		        // The null check covers an empty list. The top counts as reached only when the
		        // first row sits exactly at y = 0, not when it is partly scrolled off.
		        if ((firstVisibleItem == 0) && (thisPage._lstChats.getChildAt(0) != null) && (thisPage._lstChats.getChildAt(0).getTop() == 0)) {
		            onTop = true;
		        } else {
		            onTop = false;
		        }
		        
		        boolean onBottom;
		        // visibleItemCount > 0 guards getChildAt(visibleItemCount - 1) against index -1 on
		        // an empty list.
		        if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount) && (thisPage._lstChats.getChildAt(visibleItemCount - 1).getBottom() == thisPage._lstChats.getHeight())) {
		            onBottom = true;
		        } else {
		            onBottom = false;
		        }
		        
		        // downY is refreshed only if the list is already at an edge when the finger goes
		        // down.
		        if (onTop || onBottom)  {		
			        switch (event.getAction())  {
				        case MotionEvent.ACTION_DOWN:
				            downY = event.getY();
				            
				            bTriggerTop = false;
				            bTriggerBottom = false;
				            break;
				            
				        case MotionEvent.ACTION_MOVE:
				        	// Example: the finger goes down at y = 50 and moves to y = 170. deltaY
				        	// is 120, which is over 100, so a top pull is flagged.
				        	float deltaY = event.getY() - downY;
				        	
				            if (onTop)  {
				                if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
				                    bTriggerTop = true;
				                }
				            }
				            
				            
				            if (onBottom)  {
				            	// At the bottom the pull is upward, so the sign is flipped. A move
				            	// from y = 300 to y = 180 gives -120, which becomes 120.
				            	deltaY = -deltaY;
				                if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
				                    bTriggerBottom = true;
				                }
				            } 
				            
				            break;
				            
				        case MotionEvent.ACTION_UP:
				        	
				            bTriggerTop = false;
				            bTriggerBottom = false;
				            
				            break;
				        default:
				        	break;
			        }
		        }

		        return false;
	        }
	    });
	    
	    //ExplorePage
	    //*******************
	    
	    _relDrawer = (RelativeLayout)findViewById(R.id.relDrawer);  
	
	    btn = (Button)findViewById(R.id.btnArrow);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnArrowPressed();
	        }
	    });
	    
	    rel = (RelativeLayout)findViewById(R.id.relSelectedLabels);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Tapping the selected labels only toggles the drawer while it is open.
	        	if (thisPage._mDrawerOpen) {
		        	PlayButtonClick(Main.this);
		        	btnArrowPressed();
	        	}
	        }
	    });
	    
	    
	    _lstExplore = (ListView)findViewById(R.id.lstExplore);
	    _imgExploreShadow = (ImageView)findViewById(R.id.imgExploreShadow);
	
	    
	    // Same edge detection as the chats list. Here, a top pull released with the drawer closed
	    // refreshes the explore list.
	    _lstExplore.setOnTouchListener(new View.OnTouchListener() {
	        private static final float OVERSCROLL_THRESHOLD_IN_PIXELS = 100f;
	        private float downY;
	        private boolean bTriggerTop = false;
	        private boolean bTriggerBottom = false;
	        
	        @Override   
	        public boolean onTouch(View v, MotionEvent event) {
	            
	                int firstVisibleItem = thisPage._lstExplore.getFirstVisiblePosition();
	                int totalItemCount = thisPage._lstExplore.getCount();
	                int visibleItemCount = thisPage._lstExplore.getChildCount();
	
	                boolean onTop;
	                if ((firstVisibleItem == 0) && (thisPage._lstExplore.getChildAt(0) != null) && (thisPage._lstExplore.getChildAt(0).getTop() == 0)) {
	                    onTop = true;
	                } else {
	                    onTop = false;
	                }
	                
	                boolean onBottom;
	                if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount) && (thisPage._lstExplore.getChildAt(visibleItemCount - 1).getBottom() == thisPage._lstExplore.getHeight())) {
	                    onBottom = true;
	                } else {
	                    onBottom = false;
	                }
	                
	                if (onTop || onBottom)  {
		                switch (event.getAction())  {
			                case MotionEvent.ACTION_DOWN:
			                    downY = event.getY();
			                    
			                    bTriggerTop = false;
			                    bTriggerBottom = false;
			                    break;
			                    
			                case MotionEvent.ACTION_MOVE:
			                	float deltaY = event.getY() - downY;
			                	
			                    if (onTop)  {
			                        if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
			                            bTriggerTop = true;
			                        }
			                    }
			                    
			                    if (onBottom) {
			                    	deltaY = -deltaY;
			                        if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
			                            bTriggerBottom = true;
			                        }
			                    }
			                    
			                    break;
			                    
			                case MotionEvent.ACTION_UP:
			                    // A refresh is skipped while the drawer is open, so a pull meant
			                    // to close the drawer does not also reload the list.
			                    if (bTriggerTop)  {
			                    	if (thisPage._mDrawerOpen == false)  {
			                            thisPage.RefreshExploreList();
			                    	}
			                    }
			                    
			                    bTriggerTop = false;
			                    bTriggerBottom = false;
			                    break;
			                default:
			                	break;
		                }
	                }
	
	            return false;
	        }
	    });
	    
	    // Opens the filter drawer when the list scrolls down and closes it when the list returns
	    // to the first row. The check runs only on scroll state changes, not on every onScroll.
	    _lstExplore.setOnScrollListener(new AbsListView.OnScrollListener() {
	        // Starts below any real position. The first state change at row 0 therefore counts as
	        // moving down (0 > -1) and opens a closed drawer.
	        private int mLastFirstVisibleItem = -1;
	
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            int currentFirstVisibleItem = thisPage._lstExplore.getFirstVisiblePosition();
	
	            // While the drawer is animating, no open or close is started. The position is
	            // still recorded below, so movement during the animation is not acted on
	            // afterwards.
	            if (thisPage._mDrawerAnimating == false) {
		            if (currentFirstVisibleItem > mLastFirstVisibleItem)  {
		            	if ((thisPage._mScrollingAffectsDrawer == true) && (thisPage._mDrawerOpen == false))  {
		            		// The flag is set before the animation call, so scroll events arriving
		            		// meanwhile already see the new state.
		            		thisPage._mDrawerOpen = true;
		                	
		            		thisPage.AnimateDrawerOpen(true);
		            	}
		            }
		            
		            if (currentFirstVisibleItem == 0) {
		            	// Closes only on a real return to the top from a later row, not when the
		            	// list was already at row 0.
		            	if (mLastFirstVisibleItem > 0)  {
		            		if ((thisPage._mScrollingAffectsDrawer == true) && (thisPage._mDrawerOpen == true))  {
		            			thisPage._mDrawerOpen = false;
		            			
		            			thisPage.AnimateDrawerClose(true);
		            		}
		            	}
		            }
	            }
	
	            mLastFirstVisibleItem = currentFirstVisibleItem;
	        }
	    });
	    
	    // Both rating bars start at 0. The left bar is drawn with true and the right with false.
	    UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, 0, true);
	    UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, 0, false);
	
	    _btnAddProfileCriteria0 = (FontableButton)findViewById(R.id.btnAddProfileCriteria);
	    _btnAddProfileCriteria0.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	
	    // Both add-criteria buttons share one handler.
	    _btnAddProfileCriteria1 = (FontableButton)findViewById(R.id.btnAddProfileCriteria1);
	    _btnAddProfileCriteria1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    _btnProfileCriteria1 = (FontableButton)findViewById(R.id.btnProfileCriteria1);
	    _btnProfileCriteria1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria1DeletePressed();
	        }
	    });
	    
	    _btnProfileCriteria2 = (FontableButton)findViewById(R.id.btnProfileCriteria2);
	    _btnProfileCriteria2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria2DeletePressed();
	        }
	    });
	    
	    _btnProfileCriteria3 = (FontableButton)findViewById(R.id.btnProfileCriteria3);
	    _btnProfileCriteria3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria3DeletePressed();
	        }
	    });
	    
	    _btnAddComponent = (FontableButton)findViewById(R.id.btnAddComponent);
	    _btnAddComponent.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddComponentPressed();
	        }
	    });
	    
	    _imgPageIconExplore = (ImageView)findViewById(R.id.imgPageIconExplore);
	    _imgIconExplore = (iOSCircleView)findViewById(R.id.imgIconExplore);
	    
	    _btnComponent = (FontableButton)findViewById(R.id.btnComponent);
	    _btnComponent.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnComponentDeletePressed();
	        }
	    });
	        
	    // Choose Others and the right compare group reuse the add-criteria handler too.
	    fbtn = (FontableButton)findViewById(R.id.btnChooseOthers);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    // ComparePage implementation and control
	    //********************************************
	
	    btn = (Button)findViewById(R.id.btnLeftGroup);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnRateMoleculeItemPressed();
	        }
	    });
	        
	    btn = (Button)findViewById(R.id.btnRightGroup);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    _lblNoChats = (FontableTextView)findViewById(R.id.lblNoChats);
	    _lblNoExplore = (FontableTextView)findViewById(R.id.lblNoExplore);
	        
	    _lblComponent = (FontableTextView)findViewById(R.id.lblComponent);
	    _lblProfile = (FontableTextView)findViewById(R.id.lblProfile);
	      
	        
	    // ****************************
	    _mDrawerOpen = false;
	    _mScrollingAffectsDrawer = true;
	
	    // drawer starts closed
	    AnimateDrawerClose(false);
	    // ****************************

	    fbtn = (FontableButton)findViewById(R.id.btnWhatIf);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	            Intent myIntent = new Intent(Main.this, WhatIfSelectionPage.class);
	            // Request code 0 identifies the What If selection result.
	            startActivityForResult(myIntent, 0);
	        }
	    });

	    // get the version
		String   versionNo = getVersionNumber(this);
		FontableTextView tv = (FontableTextView)findViewById(R.id.lblVersion);
	    
	    tv.setText(String.format(getString(R.string.help_version_fmt_normal), versionNo));

	    
	    UpdateMenuAndBackButtonsWithMenuOn(true);
	    
	    if (savedInstanceState != null) {
	        UpdateComparePage(true, true);
	    } else  {
	        UpdateComparePage(true, true);
	    }
		

	    // Chats, invitations and explore are loaded with the same delay argument.
	    TriggerChatsAndInvitationsQuery(100);
	    TriggerExploreQuery(100, "onCreate");

	    
	    // welcome screen
	    //*****************
	    if (!Prefs.getBooleanPref(this, "kPref_ShowedWelcome", false)) {  
			// The welcome screen is scheduled with a longer delay than the queries and only until
			// kPref_ShowedWelcome is set.
			TriggerWelcome(1100);
	    }
	    
	    // network calls
	    //***************
	    if (Utils.ReadArray(this, MyApplication.mArrMoleculeCrowdRatings,"mArrMoleculeCrowdRatings") == false) {
	    	SendCompareCategoriesRatings();
	    }
	
	} 

	/////////////////////////////////////////////////////////////////
	// Explore stuff
	/////////////////////////////////////////////////////////////////
   
    private String CompileMolecule() {
        // Builds the rating string from each molecule item's stored preference, as "code = value"
        // pairs joined by " || ". Items whose stored value is 0 (the default when unset) are left
        // out. Codes 5 and 9 with values 3 and 0 give "5 = 3". If nothing is rated, the result is
        // an empty string.
        String res = "";
        int tot = MyApplication.mArrMoleculeItems.size();
        for (int i = 0 ; i < tot; i++) {
            JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
            String name = Utils.GetStringFromDict(rec, "name");
            int val = Prefs.getIntPref(this, name, 0);
            int code = Utils.GetIntFromDict(rec, "code");
            if (val != 0) {
                if (res.length() > 0) {
                    res += " || ";
                }
                String smt = String.format("%d = %d", code, val);
                res += smt;
            }
        }
        MyLog('v', "dbg: ### Molecule="+res);
        return res;
    }
    
    private void SendCompareCategoriesRatings() {
        JSONObject params = new JSONObject();
        try {
            params.put("responseType", "json");
            params.put("CurrentSessionId", MyApplication.mSessionId);

            // The crowd ratings list is replaced before the request is sent, and the Ok handler
            // appends into this new list. If the request fails or returns null, the list stays
            // empty in memory and is not saved.
            MyApplication.mArrMoleculeCrowdRatings = new ArrayList<JSONObject>();

            params.put("CategoriesRating", Utils.urlEncodeParam(CompileMolecule()));
            String baseUrl = GetServerURL(this) + "/Users/";
            HttpTask task = StartHttpTask(baseUrl, "CompareCategoriesRatings", params, false);
            // StartHttpTask may return null; only real tasks are tracked in mHttpTasks.
            if (task != null)
                mHttpTasks.add(task);
        } catch (JSONException e) {
        }
        
    }
    
    private void CompareCategoriesRatingsError(String message) {
        MyLog('e', "dbg: ### Send CompareCategoriesRatings Error: " + message);
    }
    
    private void CompareCategoriesRatingsOk(JSONArray arr, String cmd) {
        MyLog('e', "dbg: ### Send CompareCategoriesRatings Ok");
        // A null array leaves the list as it is and skips the save.
        if (arr != null) {
            int tot = arr.length();
            for (int i = 0; i < tot; i++) {
                try {
                    JSONObject rec = arr.getJSONObject(i);
                    if (rec != null) {
                        // Each record is copied through its JSON text, so the stored object does
                        // not share structure with the response array. An entry that fails to
                        // parse is skipped alone, and the rest are still added.
                        JSONObject newRec = new JSONObject(rec.toString());
                        MyApplication.mArrMoleculeCrowdRatings.add(newRec);
                    }
                } catch (JSONException e) {
                }
            }
            Utils.SaveArray(this, MyApplication.mArrMoleculeCrowdRatings, "mArrMoleculeCrowdRatings");
        }
    }
    
    
	/////////////////////////////////////////////////////////////////
	// Welcome shortcut
	/////////////////////////////////////////////////////////////////
    
    private void StopWelcomeTimer() {
        if (mWelcomeTimerStartTime != 0) {
            mWelcomeTimerHandler.removeCallbacks(mWelcomeTimerTask);
            mWelcomeTimerStartTime = 0;
        }
        // The welcome is marked as shown even when no timer was pending.
        Prefs.setBooleanPref(this, "kPref_ShowedWelcome", true);
    }

    private void TriggerWelcome(long delay) {
        // Only schedules when none is pending, so repeated calls do not push the delay back.
        if (mWelcomeTimerStartTime == 0) {
            mWelcomeTimerStartTime = System.currentTimeMillis();
            mWelcomeTimerHandler.removeCallbacks(mWelcomeTimerTask);
            mWelcomeTimerHandler.postDelayed(mWelcomeTimerTask, delay);
        }
    }

	private void RefreshChatsList() {
		// A fresh list is assigned rather than cleared, and it is saved empty before the chat page
		// redraws and the new query is triggered.
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		UpdateChatPage(false);					
		TriggerChatsAndInvitationsQuery(10);
	}

	private void RefreshExploreList() {
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
		Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");		
		UpdateExplorePage(true);
		// Dropping the adapter makes the next list update build a new one for the new results.
		mExploreListAdapter = null;
		TriggerExploreQuery(10, "Refresh-ExploreList");
	}

    /////////////////////////////////////////////////////////////////
    // Teaser join now
    /////////////////////////////////////////////////////////////////
    
    private void btnJoinNowPressed() {
    	// mark join as pressed
        Prefs.setBooleanPref(this, "kPref_Join_New_Teaser_Used", true);
        
        // remove teaser
        int tot = MyApplication.mArrExploreResults.size();
        // tot is the size before removal. This is only correct because the loop breaks right after
        // the remove, so only the first teaser cell is removed.
        for (int i = 0; i < tot; i++) {
            JSONObject rec = MyApplication.mArrExploreResults.get(i);	
            String _Type = Utils.GetStringFromDict(rec, "Type");
            if (_Type.equalsIgnoreCase("TeaserJoinNowCell")) {
                // remove it
                MyApplication.mArrExploreResults.remove(i);
                UpdateExploreList();
                break;
            }
        }
        
        // go to invitations
        btnInvitationsPressed(false);
    }

    
    /////////////////////////////////////////////////////////////////
    // Facebook button
    /////////////////////////////////////////////////////////////////
    
    private void btnFacebookPressed() {
        Utils.ShowFacebookSharePopup(this, 0, true);
    }
    

	/////////////////////////////////////////////////////////////////
	// btn 72 share button
	/////////////////////////////////////////////////////////////////
    
    private void btn72SharePressed() {

        if (MyApplication.mExplore_ComponentDict != null) {
            String ItemName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
            String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
            int ItemCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
            int ParentCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "ParentCode", -1);
            
            // An unrated component opens the rating editor (request 20) instead of a post. A
            // JSONException from building its default record returns without opening either
            // screen.
            if (!DidIRateMoleculeItem(ItemType, ItemCode)) {
                // handle molecule post (rating post)
                
                try {
                Intent myIntent = new Intent(Main.this, EditMolecule.class);
                
                
                String defRecString = DefRecForMoleculeItem(ItemType, ItemCode, ParentCode, ItemName);
                if (defRecString != null)
                    myIntent.putExtra("defaultRecForEditMolecule", defRecString);
                MyStartActivityForResult(myIntent, 20);
                return;
                
                } catch (JSONException e) {
                    return;
                }
            }
        }
        
        // handle regular post
        
        JSONObject trg = new JSONObject();
        String TargetAttributes = "";
        // Target attributes are only built when group B is not the world. The keys and vals lists
        // are read by the same index, so they must stay the same length. Keys Age, Sex with vals
        // 30, M give "Age = 30 || Sex = M".
        if (!GroupBIsWorld()) {
            int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
            for (int i = 0 ; i < tot; i++) {
                String key = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
                String val = MyApplication.mExplore_ProfileCriteriaVals.get(i);
                if (TargetAttributes.length() > 0) {
                    TargetAttributes += " || ";
                }
                TargetAttributes += key + " = " + val;
            }
        }
        try {
            trg.put("TargetAttributes", TargetAttributes);
            if (MyApplication.mExplore_ComponentDict != null) {
                String Name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");			        		
                int Code = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);			        		
                String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
                // Drops the 7-character "Entity-" prefix, so "Entity-Page" is sent as "Page".
                if (Type.startsWith("Entity-"))
                    Type = Type.substring(7);
                trg.put("TargetHapinessRateItemName", Name);
                trg.put("TargetHapinessRateItemCode", Code);
                trg.put("TargetHapinessRateType", Type);
            }
            
            // go post screen
            Intent myIntent = new Intent(Main.this, NewPostScreen.class);	    
            myIntent.putExtra("defaultRecForNewPost", trg.toString());	    
            MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);

            } catch (JSONException e) {
            }
    }
    
    
	/////////////////////////////////////////////////////////////////
	// 31 share button
	/////////////////////////////////////////////////////////////////

    private void btn31SharePressed() {
        int val = -1;
		if (_mPercent31 != -1)
			val = _mPercent31;
       
		String txt;
		if (val != -1) {
			// 85 gives prefix + "85%" + suffix; 120 is shown as "100%".
			if (val >100) { // cap at 100%
	        	txt = mStr31Prefix + "100%" + mStr31Suffix;			        		
			} else {
	        	txt = mStr31Prefix + val + "%" + mStr31Suffix;
			}
		} else {
			txt = mStr31Percent;
		}
        final String fixed0 = "Talvara\u2122 shows you the truth about people's lives. So I filtered through their profiling system and found this cool fact:"; 
        final String fixed2 = "Download Happybilty\u2122 to compare your life to people like you.";
        Utils.HandleSharePrefixAndTwoTexts(this, fixed0, txt, fixed2);
    }    
    
    
	/////////////////////////////////////////////////////////////////
	// compare page 
    //    back to inv or explore 
	/////////////////////////////////////////////////////////////////


    private void LeaveComparePage(boolean bAnimated) {
        // Page 1 is the page to return to. It only moves if it is not already there, but the menu
        // and back buttons are always reset.
        if (mComparePagesContainer.getCurrentPage() != 1) {
			if (bAnimated)
				mComparePagesContainer.setCurrentPageAnimated(1);
			else
				mComparePagesContainer.setCurrentPage(1);
        }
        UpdateMenuAndBackButtonsWithMenuOn(true);
    }
    
    
	/////////////////////////////////////////////////////////////////
	// delete or add selection buttons
	/////////////////////////////////////////////////////////////////


    private void btnProfileCriteria1DeletePressed() {
        btnAddProfileCriteriaPressed();

    }

    
    private void btnProfileCriteria2DeletePressed() {
        btnAddProfileCriteriaPressed();
    }

    
    private void btnProfileCriteria3DeletePressed() {
        btnAddProfileCriteriaPressed();
    }

    
    private void btnAddProfileCriteriaPressed() {
        // Ignored while the activity indicator is on.
        if (bActIndIsOn == false) {
            Intent myIntent = new Intent(Main.this, SelectProfilesScreen.class);	    
            myIntent.putExtra("calledFrom", "Explore");
            
            MyStartActivityForResult(myIntent, APP_REQUEST_SELECT_PROFILES_EXPLORE);
        }
    }
    

	/////////////////////////////////////////////////////////////////
	// 83 rate button
	/////////////////////////////////////////////////////////////////


    private void btnRateMoleculeItemPressed() {
        if (bActIndIsOn == false) {
            if (MyApplication.mExplore_ComponentDict == null) {
            	// nothing to rate
            } else {
                // The slider only opens while _mLeftRating is negative.
                if (_mLeftRating < 0) {
                    String Name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");	        
                    String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");	        
                    int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
                    
                    // set categories according to Type
                    
                    if (Type.endsWith("Page")) {
                		MyApplication.mRatingCatCode = 0;
                		MyApplication.mRatingSubCatCode = 0;
                		MyApplication.mRatingPageCode = Code;
                    } else if (Type.endsWith("SubCategory")) {
                		MyApplication.mRatingCatCode = 0;
                		MyApplication.mRatingSubCatCode = Code;
                		MyApplication.mRatingPageCode = 0;
                    } else {
                		MyApplication.mRatingCatCode = Code;
                		MyApplication.mRatingSubCatCode = 0;
                		MyApplication.mRatingPageCode = 0;
                    }
                    // The slider value is reset to 0 before the slider is shown.
                    Prefs.setIntPref(this, "SliderVal", 0);
                	String msg = String.format(getString(R.string.popup_slider_title11_fmt), Name);
                	Utils.ShowSlider(this, Name, null, msg, getString(R.string.done), Name, Code, APP_REQUEST_RATE_MOLECULE_ITEM);
                }
            }
        }	    
    }

	
	/////////////////////////////////////////////////////////////////
	// Profiling
	/////////////////////////////////////////////////////////////////
        
    private void HandleSelectedProfiles(int resultCode, Intent data) {
        // Result 98 switches to the invitations tab instead of refreshing. Result 0 (cancelled) or
        // missing data changes nothing.
        if (resultCode == 98) { 
            btnInvitationsPressed(false);
        } else {
            if (resultCode != 0) {
                if (data != null) {
                    MyApplication.mArrExploreResults.clear();
                	MyApplication.mArrExploreCodes.clear();
                    Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
            		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
                    UpdateExplorePage(true);
                    mExploreListAdapter = null; 
                    TriggerExploreQuery(100, "Handle SelectedProfiles"); 
                }
            }
        }
    }

 
    private void btnInvitationsPressed(boolean bAnimate) {
        // The compare page is left without animation before the tab switch, so only the tab change
        // can animate.
        LeaveComparePage(false); // Leave compare page if there is one
        PlayButtonClick(this);
        RemoveTopAndOrBottomTip();
    	GotoTab(0, false, true, bAnimate);
    }

    
    /////////////////////////////////////////////////////////////////
    // advanced dream 
    /////////////////////////////////////////////////////////////////
    
	private void btnCompareSeeHowHappyPressed() {
        Intent myIntent = new Intent(Main.this, SelectProfilesScreen.class);	    
        myIntent.putExtra("calledFrom", "Compare-Dream");	
        
        MyStartActivityForResult(myIntent, APP_REQUEST_SELECT_PROFILES_COMPARE_DREAM);
	}

	private void HandleSelectedProfilesCompareDream(int resultCode, Intent data) {
        if (resultCode != 0) { 
            if (data != null) {
        		Utils.LoadCompareFilters(this);
    			LeaveComparePage(false);	// back to inv screen regardless of selection
            }
        }
	}
	
	
	/////////////////////////////////////////////////////////////////
	// spinner affects profile drop lists
	/////////////////////////////////////////////////////////////////
    
    private void btnCompareSeeHowAgePressed() {
        int index = Utils.GetAttrIndexFromName(_mSeeHowXAffects);
        Intent myIntent = new Intent(Main.this, ProfileList.class);
        myIntent.putExtra("calledFrom", "InvitationsScreen");
        myIntent.putExtra("title", Utils.GetAttrName(index));
        myIntent.putExtra("array", Utils.GetAttrValues(index).toString());
        myIntent.putExtra("defVal", "");
        myIntent.putExtra("index", index);
        // This launch uses plain startActivityForResult, so mDoNotShutdownPushwoosh is not set
        // here, unlike launches through MyStartActivityForResult.
        startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
    }

    private void HandleSelectedProfilesList(int resultCode, Intent data) {
        if (resultCode != 0) { 
            if (data != null) {
            	// Missing extras default to 0.
            	int index = data.getIntExtra("index", 0);
            	int selection = data.getIntExtra("selection", 0);
            	String value = data.getStringExtra("value");
            	SetSelectionSeeHowAge(selection, value, index);
            }
        }
    }

    
    /////////////////////////////////////////////
    // 72 2nd compare your self button
    
    private void btnCompareCompareYourselfPressed() {
        // reset left side to Me
        MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();					
        // The left side is reset to the single "Me" placeholder, which a later criterion selection
        // removes.
        MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
        MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
        MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");

        // set others array
        MyApplication.mExplore_ProfileCriteriaKeys.clear();					
        MyApplication.mExplore_ProfileCriteriaVals.clear();
        int tot = _mCompareYourselfTo_Keys.size();
        for (int i = 0; i < tot; i++) {
            String key = _mCompareYourselfTo_Keys.get(i);
            String val = _mCompareYourselfTo_Vals.get(i);
            MyApplication.mExplore_ProfileCriteriaKeys.add(key);
            MyApplication.mExplore_ProfileCriteriaVals.add(val);
        }
        Utils.SaveCompareFilters(this);
        Utils.SaveExploreFilters(this);
        
        StartExploreQuery();
    }
    


    /////////////////////////////////////////////////////////////////
    // 31 next & prev buttons - scroll pages
    /////////////////////////////////////////////////////////////////
    
    private void btnGotoPrevPressed() {
        if (mScrollPagesContainer != null) {
            int curr = mScrollPagesContainer.getCurrentPage();
            if (curr > 0) {
                mScrollPagesContainer.setCurrentPageAnimated(curr - 1);
            } else {
                // From the first page, wraps to the last child.
                int curr1 = mScrollPagesContainer.getChildCount();
                mScrollPagesContainer.setCurrentPageAnimated(curr1 - 1);
            }
        }
    }

    private void btnGotoNextPressed() {
        if (mScrollPagesContainer != null) {
            int curr = mScrollPagesContainer.getCurrentPage();
            int tot = mScrollPagesContainer.getChildCount();
            if (curr < tot - 1) {
                mScrollPagesContainer.setCurrentPageAnimated(curr + 1);
            } else {
                // From the last page, wraps to the first.
                mScrollPagesContainer.setCurrentPageAnimated(0);
            }
        }
    }
    

    /**
     * A selection of -1 leaves both filter sets untouched. Otherwise the key is applied to the
     * left compare criteria and then to the explore criteria by the same rules. An existing key
     * (case-insensitive) has its value replaced in place. A list holding exactly 3 has slot 0
     * overwritten. Otherwise the pair is appended, and a lone default "Me" (left) or "Crowd"
     * (explore) entry is removed first. Left ["Me"] plus Age=30 becomes ["Age"] with ["30"].
     */
    private void SetSelectionSeeHowAge(int selection, String value, int index) {
        if (selection != -1) {
            boolean bDidIt = false;
            String ourKey = Utils.GetAttrKey(index);
            int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
            for (int i = 0; i < tot; i++) {
                String recKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i);
                if (recKey.equalsIgnoreCase(ourKey)) {
                    // found same key... replace it
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(i);
                    // Remove then add at the same index keeps the criterion's position. Keys and
                    // vals are paired by index and must be changed together.
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(i, ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.remove(i);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(i, value);
                    bDidIt = true;
                    break;
                }
            }
            if (!bDidIt) {
                // make room
                if (tot == 3) {
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(0);
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(0, ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.remove(0);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(0, value);
                } else {
                    if ((tot == 1) && (MyApplication.mCompareLeft_ProfileCriteriaKeys.get(0).equalsIgnoreCase("Me"))) {
                        // remove default Me
                        MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(0);
                        MyApplication.mCompareLeft_ProfileCriteriaVals.remove(0);
                    }
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(value);
                }
            }
            
            // The flag is reset so the explore pass is not skipped when the left pass found the
            // key.
            bDidIt = false;
            tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
            for (int i = 0; i < tot; i++) {
                String recKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
                if (recKey.equalsIgnoreCase(ourKey)) {
                    // found same key... replace it
                    MyApplication.mExplore_ProfileCriteriaKeys.remove(i);
                    MyApplication.mExplore_ProfileCriteriaKeys.add(i, ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.remove(i);
                    MyApplication.mExplore_ProfileCriteriaVals.add(i, value);
                    bDidIt = true;
                    break;
                }
            }
            if (!bDidIt) {
                // make room
                if (tot == 3) {
                    MyApplication.mExplore_ProfileCriteriaKeys.remove(0);
                    MyApplication.mExplore_ProfileCriteriaKeys.add(0, ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.remove(0);
                    MyApplication.mExplore_ProfileCriteriaVals.add(0, value);
                } else {
                    if ((tot == 1) && (MyApplication.mExplore_ProfileCriteriaKeys.get(0).equalsIgnoreCase("Crowd"))) {
                        // remove default Crowd
                        MyApplication.mExplore_ProfileCriteriaKeys.remove(0);
                        MyApplication.mExplore_ProfileCriteriaVals.remove(0);
                    }
                    MyApplication.mExplore_ProfileCriteriaKeys.add(ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.add(value);
                }
            }


            // Both filter sets are saved before the query starts.
            Utils.SaveCompareFilters(this);
            Utils.SaveExploreFilters(this);
            StartExploreQuery();
        }
    }

    
	private void MyStartActivityForResult(Intent myIntent, int requestCode) {
        // The flag is set before the launch, so it is already true when this activity is left for
        // the child screen.
        mDoNotShutdownPushwoosh = true;
        startActivityForResult(myIntent, requestCode);
	}
    
	
	/////////////////////////////////////////////////////////////////
	// talvara component high level menu
	/////////////////////////////////////////////////////////////////

	private void btnComponentDeletePressed() {
        if (bActIndIsOn == false) {
            // The component is cleared and the filters saved before results are wiped and
            // requeried.
            MyApplication.mExplore_ComponentDict = null;
            Utils.SaveExploreFilters(this);
            MyApplication.mArrExploreResults.clear();
        	MyApplication.mArrExploreCodes.clear();
            Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
            UpdateExplorePage(true);
            mExploreListAdapter = null; 
            TriggerExploreQuery(100, "btn ComponentDeletePressed"); 
        }
	}

	
	private void btnAddComponentPressed() {
        if (bActIndIsOn == false) {
            Intent myIntent = new Intent(Main.this, HappinessComponent.class);	    
       		myIntent.putExtra("calledFrom", "Explore");
       		// The current component is passed as JSON text, or as an empty string when there is
       		// none.
       		myIntent.putExtra("defVal", MyApplication.mExplore_ComponentDict == null ? "" : MyApplication.mExplore_ComponentDict.toString());
            MyStartActivityForResult(myIntent, APP_REQUEST_HAPPINESS_COMPONENT_FOR_EXPLORE);
        }
	}

	
	private void HandleHappinessComponent(int resultCode, Intent data) {
        // Any non-zero result refreshes, even without data, unlike the other result handlers.
        if (resultCode != 0) { 
            MyApplication.mArrExploreResults.clear();
        	MyApplication.mArrExploreCodes.clear();
            Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
            UpdateExplorePage(true);
            mExploreListAdapter = null; 
            TriggerExploreQuery(100, "Handle HappinessComponent"); 
        }
	}


	/////////////////////////////////////////////////////////////////
	// on scroll stuff
	/////////////////////////////////////////////////////////////////
    
    private void SetMenuOffset(float mult) {
        // mult scales how far the screens slide right: 0 leaves them in place, and 1 shifts them
        // by the screen width minus 46 dp. On a 1080 px wide screen where 46 dp converts to 138
        // px, mult 1 gives dx = 942. The 8 dp shadow is placed so it ends exactly at dx, just left
        // of the screens.
        int nWidth = getResources().getDisplayMetrics().widthPixels;
        int nHeight = getResources().getDisplayMetrics().heightPixels;
        float dx = (nWidth - Splash.CalcDPIToReal(this, 46)) * mult;
        ImageView imgSidebarShadow = (ImageView)this.findViewById(R.id.imgSidebarShadow);	
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 8), nHeight);	
        lp.setMargins((int) dx - Splash.CalcDPIToReal(this, 8), 0, 0, 0);
        imgSidebarShadow.setLayoutParams(lp);

        RelativeLayout rel = (RelativeLayout)this.findViewById(R.id.relScreens);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(nWidth, nHeight);
        lp1.setMargins((int) dx, 0, 0, 0);
        rel.setLayoutParams(lp1);
    }

    
	/////////////////////////////////////////////////////////////////
	// arrow - open/close drawer
	/////////////////////////////////////////////////////////////////
    
    private void btnArrowPressed() {
        // Presses during an animation are ignored so open and close cannot interleave. While the
        // drawer is opened by this button, scrolling does not move it; closing it hands control
        // back to scrolling.
        if (!_mDrawerAnimating)	{
            _mDrawerOpen = !_mDrawerOpen;
            if (_mDrawerOpen) {
            	_mScrollingAffectsDrawer = false;
                AnimateDrawerOpen(true);
            } else {
            	_mScrollingAffectsDrawer = true;
                AnimateDrawerClose(true);
            }
        }    
    }


    /**
     * 200 ms fade from opaque to transparent. When it ends, the name (case-insensitive) picks the
     * phase-two step for opening or closing the drawer. Any other name only fades.
     */
    private Animation CreateFadeOutAnimation(final String name) {
        Animation fadeOut1 = new AlphaAnimation(1, 0);
        fadeOut1.setInterpolator(new AccelerateInterpolator()); 
        fadeOut1.setDuration(200); 
        fadeOut1.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationEnd(Animation arg0) {
                if (name.equalsIgnoreCase("DrawerOpenPhaseOne"))
                    DrawerOpenPhaseTwo();
                if (name.equalsIgnoreCase("DrawerClosePhaseOne"))
                	DrawerClosePhaseTwo();
            }
            @Override public void onAnimationRepeat(Animation arg0) {}
            @Override public void onAnimationStart(Animation arg0) {}

        });        
        return fadeOut1;       
    }

	private Animation CreateFadeInAnimation(final String name) {
		Animation anim = new AlphaAnimation((float)0.0, (float)1.0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Only the two phase-three names, compared case-insensitively, trigger a follow-up
				// step. Any other name ends silently.
				if (name.equalsIgnoreCase("DrawerClosePhaseThree"))
					DrawerClosePhaseFinal();
				if (name.equalsIgnoreCase("DrawerOpenPhaseThree"))
					DrawerOpenPhaseFinal();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {}

		});
		return anim;
	}

	private void AnimateDrawerOpen(boolean bFromButton) {

		// Only DrawerOpenPhaseFinal and DrawerClosePhaseFinal clear this flag, at the end of the
		// last fade-in.
		_mDrawerAnimating = true;
		RemoveTopAndOrBottomTip();
		Animation anim = CreateFadeOutAnimation("DrawerOpenPhaseOne");
		findViewById(R.id.relSelectors).startAnimation(anim);

	}

	private void DrawerOpenPhaseTwo() {

		findViewById(R.id.relSelectors).setVisibility(View.GONE);

		final int trgHeight = Splash.CalcDPIToReal(this, 90);
		final int srcHeight = Splash.CalcDPIToReal(this, mExploreDrawerBigMargin);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// Worked example: with srcHeight 368 and trgHeight 180 px, t = 0.5 gives 368 -
				// (int)(188 * 0.5) = 274.
				int h = srcHeight - (int)((srcHeight-trgHeight)*interpolatedTime);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The last frame sets the exact target so the int cast cannot leave the margin a
				// pixel off.
				if (interpolatedTime == 1.0)
					llp.setMargins(0, trgHeight, 0, 0);
				else
					llp.setMargins(0, h, 0, 0);
				_relDrawer.setLayoutParams(llp);
	
				// The next phase starts from the final frame, since no listener is set on this
				// animation.
				if (interpolatedTime == 1.0)
					DrawerOpenPhaseThree();

			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		_relDrawer.startAnimation(a);

	}

	private void DrawerOpenPhaseThree() {

		((ImageView)findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.molecule_drawer_arrow_down);

		findViewById(R.id.relSelectedLabels).setVisibility(View.VISIBLE);

		Animation anim = CreateFadeInAnimation("DrawerOpenPhaseThree");
		findViewById(R.id.relSelectedLabels).startAnimation(anim);

	}

	private void DrawerOpenPhaseFinal() {

		MyLog('e', "dbg: ### phase 4 open ###");
		_mDrawerAnimating = false;

	}

	@SuppressLint("NewApi")
	private void AnimateDrawerClose(boolean bFromButton) {

		// Without the button the labels are hidden at once. The drawer margin, the arrow and
		// _mDrawerAnimating are left as they are.
		if (!bFromButton) {
			findViewById(R.id.relSelectedLabels).setVisibility(View.GONE);
		} else {
			_mDrawerAnimating = true;
			Animation anim = CreateFadeOutAnimation("DrawerClosePhaseOne");
			findViewById(R.id.relSelectedLabels).startAnimation(anim);
		}

	}

	private void DrawerClosePhaseTwo() {

		findViewById(R.id.relSelectedLabels).setVisibility(View.GONE);

		final int srcHeight = Splash.CalcDPIToReal(this, 90);
		final int trgHeight = Splash.CalcDPIToReal(this, mExploreDrawerBigMargin);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				
				// Here srcHeight is below trgHeight, so the product is negative and the margin
				// grows from 90 dp toward mExploreDrawerBigMargin. The cast truncates toward zero.
				int h = srcHeight - (int)((srcHeight-trgHeight)*interpolatedTime);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// At the end the drawer is anchored below relSelectors with a 12 dp gap instead of
				// a fixed top margin, so its top follows the selectors' height.
				if (interpolatedTime == 1.0)
				{
					llp.addRule(RelativeLayout.BELOW, R.id.relSelectors);
					llp.setMargins(0, Splash.CalcDPIToReal(Main.this, 12), 0, 0);
				} else
				{
					llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					llp.setMargins(0, h, 0, 0);
				}
				_relDrawer.setLayoutParams(llp);
								
				if (interpolatedTime == 1.0)
					DrawerClosePhaseThree();
				
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		_relDrawer.startAnimation(a);

	}

	private void DrawerClosePhaseThree() {

		((ImageView)findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.molecule_drawer_arrow_up);

		findViewById(R.id.relSelectors).setVisibility(View.VISIBLE);

		Animation anim = CreateFadeInAnimation("DrawerClosePhaseThree");
		findViewById(R.id.relSelectors).startAnimation(anim);

	}

	private void DrawerClosePhaseFinal() {

		MyLog('e', "dbg: ### phase 4 close ###");
		_mDrawerAnimating = false;

	}

	private void btnRejectPressed() {
		// Only the first pending invitation is rejected. An empty list does nothing.
		if (MyApplication.mArrInvitations.size() > 0)
		{
			MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedRejectInvitation", false, false, true, false);
			ServerRejectInvitation(MyApplication.mArrInvitations.get(0));
		}
	}
	
	/**
	 * Returns "NoNickName" when the user has no usable nickname, "NotRated" when the target item
	 * is not found or has no rate above zero, and null when joining may go ahead. On a match it
	 * also stores the item's code in exactly one of MyApplication.mRatingCatCode,
	 * mRatingSubCatCode and mRatingPageCode and zeroes the other two. HandleGetSliderResult later
	 * reads these.
	 */
	public static String CanJoinGroup(JSONObject rec) {

		String NickName = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
		if (NickName == null || NickName.length() == 0 || NickName.equalsIgnoreCase("."))
			return "NoNickName";
			
		int TargetHapinessRateItemCode = Utils.GetIntFromDict(rec, "TargetHapinessRateItemCode");
		// A target code of 0 means the invitation asks for no rating, so only the nickname check
		// applies.
		if (TargetHapinessRateItemCode == 0)
			return null;
		
		boolean mbRated = false;
		JSONObject Page;
		String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++)
		{
			
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (TargetHapinessRateType.equalsIgnoreCase("Category"))
			{
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == TargetHapinessRateItemCode)
				{
					MyApplication.mRatingCatCode = Code;
					MyApplication.mRatingSubCatCode = 0;
					MyApplication.mRatingPageCode = 0;
					float Rate = Utils.GetFloatFromDict(category, "CategoryRate");
					if (Rate > 0)
						mbRated = true;
					// Each break leaves only the loop of its own level. The outer loops keep
					// scanning the remaining categories.
					break;
				}
			}
			else
			{
				JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++)
				{
					try
					{
						JSONObject SubCat = SubCategories.getJSONObject(j);
						if (TargetHapinessRateType.equalsIgnoreCase("SubCategory"))
						{
							int Code = Utils.GetIntFromDict(SubCat, "Code");
							if (Code == TargetHapinessRateItemCode)
							{
								MyApplication.mRatingCatCode = 0;
								MyApplication.mRatingSubCatCode = Code;
								MyApplication.mRatingPageCode = 0;
								float Rate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
								if (Rate > 0)
									mbRated = true;
								break;
							}
						}
						else
						{
							JSONArray Pages = Utils.GetArrayFromDict(SubCat, "Pages");
							int pageCount = Pages.length();
							for (int k = 0; k < pageCount; k++)
							{
								Page = Pages.getJSONObject(k);
								if (TargetHapinessRateType.equalsIgnoreCase("Page"))
								{
									int Code = Utils.GetIntFromDict(Page, "Code");
									if (Code == TargetHapinessRateItemCode)
									{
										MyApplication.mRatingCatCode = 0;
										MyApplication.mRatingSubCatCode = 0;
										MyApplication.mRatingPageCode = Code;
										float Rate = Utils.GetFloatFromDict(Page, "PageRate");
										if (Rate > 0)
											mbRated = true;
										break;
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}

		// Also reached when the target type is none of "Category", "SubCategory" or "Page", since
		// nothing can match then.
		if (!mbRated)
			return "NotRated";

		return null;

	}

	/**
	 * Reports whether the user gave the item a rate above zero, and an ItemCode of -1 counts as
	 * rated. The type is matched by substring with "Page" tested first, so a type containing both
	 * words is treated as a page. Any other type falls back to a main category.
	 */
	public static boolean DidIRateMoleculeItem(String in_ItemType, int ItemCode)
	{
			
		if (ItemCode == -1)
			return true;
		
		String ItemType;
		if (in_ItemType.contains("Page"))
			ItemType = "Page";
		else if (in_ItemType.contains("SubCategory"))
			ItemType = "SubCategory";
		else
			ItemType = "MainCategory";
		
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {

			JSONArray Pages, SubCategories;
			JSONObject SubCat, Page;
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (ItemType.contains("MainCategory")) {
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == ItemCode)
				{
					float Rate = Utils.GetFloatFromDict(category, "CategoryRate");
					return (Rate > 0);
				}
			} else {

				SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					try {

						SubCat = SubCategories.getJSONObject(j);
						if (ItemType.contains("SubCategory"))
						{
							int Code = Utils.GetIntFromDict(SubCat, "Code");
							if (Code == ItemCode)
							{
								float Rate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
								if (Rate > 0)
									return true;
								break;
							}
						} else
						{

							Pages = Utils.GetArrayFromDict(SubCat, "Pages");
							int pageCount = Pages.length();
							for (int k = 0; k < pageCount; k++) {

								Page = Pages.getJSONObject(k);
								if (ItemType.contains("Page"))
								{
									int Code = Utils.GetIntFromDict(Page, "Code");
									if (Code == ItemCode)
									{
										float Rate = Utils.GetFloatFromDict(Page, "PageRate");
										if (Rate > 0)
											return true;
										break;
									}
								}

							}

						}

					} catch (JSONException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds a JSON string pointing at the item's position in MyApplication.mUserMolecule, e.g.
	 * {"TargetHapinessRateItemName":"...","TargetHapinessRateType":"SubCategory","CatIndex":2,"SubCatIndex":0}.
	 * Returns null for ItemCode -1 or when nothing matches.
	 */
	public static String DefRecForMoleculeItem(String in_ItemType, int ItemCode, int ParentCode, String in_name)
			throws JSONException {
			
		if (ItemCode == -1)
			return null;
		
		JSONObject trg = new JSONObject();
		String ItemType;
		if (in_ItemType.contains("Page"))
			ItemType = "Page";
		else if (in_ItemType.contains("SubCategory"))
			ItemType = "SubCategory";
		else
			ItemType = "MainCategory";
		
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {

			String Name;
			JSONArray SubCategories;
			JSONObject SubCat;
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (ItemType.contains("MainCategory")) {
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == ItemCode)
				{
					Name = Utils.GetStringFromDict(category, "Name");
					trg.put("TargetHapinessRateItemName", Name);
					trg.put("TargetHapinessRateType", "Category");
					trg.put("CatIndex", i);
					return trg.toString();
				}
			} else {
				
				SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					try {

						SubCat = SubCategories.getJSONObject(j);
						int Code = Utils.GetIntFromDict(SubCat, "Code");
						if (ItemType.contains("SubCategory"))
						{
							if (Code == ItemCode) {
								Name = Utils.GetStringFromDict(SubCat, "Name");
								trg.put("TargetHapinessRateItemName", Name);
								trg.put("TargetHapinessRateType", "SubCategory");
								trg.put("CatIndex", i);
								trg.put("SubCatIndex", j);
								return trg.toString();
							}
						} else
						{
							// For a page the pages themselves are not searched. ParentCode is
							// matched against sub-category codes, and the page is recorded by
							// in_name and by its code under PageCode.
							if (Code == ParentCode)
							{
								trg.put("TargetHapinessRateItemName", in_name);
								trg.put("TargetHapinessRateType", "Page");
								trg.put("CatIndex", i);
								trg.put("SubCatIndex", j);
								trg.put("PageCode", ItemCode);
								return trg.toString();
							}
						}

					} catch (JSONException e) {
					}
				}
			}
		}

		return null;
	}

	private void ShowEnterNicknameDialog() {
		// ask the user for an alias (max. 30 characters)
		Utils.ShowGetText(this, getString(R.string.name_your_alias), getString(R.string.please_enter_alias),
				getString(R.string.enter_name_here), "", 30, 97, PopupGetText.GET_TEXT_FOR_NICKNAME, APP_REQUEST_NICKNAME);
	}

	private void HandleGetNickNameResult(int resultCode, Intent data) {
		// Cancelled dialogs, missing data and nicknames that fail validateNickname are dropped
		// without feedback.
		if (resultCode != RESULT_CANCELED && data != null) {
			String strEnteredText = data.getStringExtra("value");
			if (Utils.validateNickname(strEnteredText)) {
				ServerUpdateUserNickName(strEnteredText);
			}
		}
	}

	private void btnAcceptPressed(boolean bFromButton)
	{
		
		if (bFromButton) {
			if (MyApplication.mArrInvitations.size() > 0) {
				try {
					// Copies the first invitation through its string form so that later changes to
					// mSelectedRecord do not alter the entry in mArrInvitations. With no
					// invitations the previous mSelectedRecord is kept, and the analytics event is
					// still sent.
					mSelectedRecord = new JSONObject(MyApplication.mArrInvitations.get(0).toString());
				} catch (JSONException e) {
					return;
				}
			}
			MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedAcceptInvitation", false, false, true,
					false);
		}
		
		// Must run before the slider is shown, because it sets the rating codes that
		// HandleGetSliderResult passes on.
		String szCanJoinGroup = CanJoinGroup(mSelectedRecord);
		
		if (szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NoNickName")) {
			ShowEnterNicknameDialog();
		} else if (szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NotRated")) {

			String TargetHapinessRateItemName = Utils.GetStringFromDict(mSelectedRecord, "TargetHapinessRateItemName");
			String TargetHapinessRateType = Utils.GetStringFromDict(mSelectedRecord, "TargetHapinessRateType");
			int TargetHapinessRateItemCode = Utils.GetIntFromDict(mSelectedRecord, "TargetHapinessRateItemCode");
			// Reset so that a slider closed without a choice reads back 0 and no rating is sent.
			Prefs.setIntPref(this, "SliderVal", 0);

			// determine name of manager
			String NickName = "";
			JSONObject GroupManager = Utils.GetDictFromDict(mSelectedRecord, "GroupManager");
			if (GroupManager != null)
				NickName = Utils.GetStringFromDict(GroupManager, "NickName");

			// A page target replaces the codes set by CanJoinGroup with the page code alone.
			if (TargetHapinessRateType.equalsIgnoreCase("Page")) {
				MyApplication.mRatingCatCode = 0;
				MyApplication.mRatingSubCatCode = 0;
				MyApplication.mRatingPageCode = TargetHapinessRateItemCode;
			}

			Utils.ShowSlider(this, getString(R.string.popup_slider_title),
					String.format(getString(R.string.popup_slider_title1_fmt), NickName, TargetHapinessRateItemName),
					String.format(getString(R.string.popup_slider_title11_fmt), TargetHapinessRateItemName),
					getString(R.string.done), TargetHapinessRateItemName, TargetHapinessRateItemCode,
					APP_REQUEST_SLIDER);

		} else {

			ServerAcceptInvitation(mSelectedRecord);

		}

	}

	private void HandleGetSliderResult(int resultCode, Intent data, boolean bForAccept) {
		if (resultCode != RESULT_CANCELED) {
			int rating = Prefs.getIntPref(this, "SliderVal", 0);
			// A rating of 0 means no value was chosen on the slider, so nothing is updated.
			if (rating > 0) {
				UpdateUserWithNewPageWithCategoryCode(MyApplication.mRatingCatCode, MyApplication.mRatingSubCatCode,
						MyApplication.mRatingPageCode, rating, bForAccept);
			}
		}
	}

	private void btnMenuPressed() {
		if (mMenuOpen)
			CloseMenu(true);
		else
			OpenMenu();
	}

	/**
	 * The close button is hidden at once, but mMenuOpen stays true until the last frame. If the
	 * menu is already closed, nothing else happens.
	 */
	private void CloseMenu(boolean bAnimating) {
		findViewById(R.id.btnCloseMenu).setVisibility(View.GONE);
		if (mMenuOpen) {
			if (bAnimating) {
				final RelativeLayout rel = (RelativeLayout) findViewById(R.id.relScreens);
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						if (interpolatedTime == 1.0) {
							mMenuOpen = false;
							SetMenuOffset(0);
						} else
							SetMenuOffset(1 - interpolatedTime);
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};

				a.setDuration(200);
				rel.startAnimation(a);
			} else {
				mMenuOpen = false;
				SetMenuOffset(0);
			}
		}
	}

	private void OpenMenu() {
		final RelativeLayout rel = (RelativeLayout) findViewById(R.id.relScreens);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// mMenuOpen and the close button change only on the last frame, so a press during
				// the opening animation calls OpenMenu again.
				if (interpolatedTime == 1.0) {
					SetMenuOffset((float) 1);
					mMenuOpen = true;
					findViewById(R.id.btnCloseMenu).setVisibility(View.VISIBLE);
				} else
					SetMenuOffset(interpolatedTime);
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		rel.startAnimation(a);
	}
	
	private boolean ValidForTeaser(String name) {
		// Names are compared case-insensitively. These four are never offered in the teaser.
		return !name.equalsIgnoreCase("Fun") && !name.equalsIgnoreCase("Enjoyment") && !name.equalsIgnoreCase("Conditions") && !name.equalsIgnoreCase("Peaceful");
	}

	private void FillRandomOptionsList(String calledFrom) throws JSONException {
		JSONArray SubCategories;
		JSONObject SubCategory;
		int Code;
		// Both lists are rebuilt from scratch on every call.
		mRandomRatedOptionsList.clear();
		mRandomUnratedOptionsList.clear();

		// build the lists of rated and unrated categories/sub-categories
		// that were not yet shown in the teaser
		MyLog('e', "dbg: ### RANDOM: called from " + calledFrom);
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {
			JSONObject category = MyApplication.mUserMolecule.get(i);
			// A missing rate defaults to -1, so the item goes to the unrated list.
			int Rate = Utils.GetIntFromDictWithDef(category, "CategoryRate", -1);
			String Name = Utils.GetStringFromDict(category, "Name");
			String Type = Utils.GetStringFromDict(category, "Type");
			Code = Utils.GetIntFromDictWithDef(category, "Code", -1);
			String szTargetAttributes = GetAttributesForTeaserAtCategoryIndex(i);
			MyLog('e', "dbg: ### RANDOM: szTargetAttributes " + szTargetAttributes);
			//add the category if it can be shown in the teaser
			if (ValidForTeaser(Name))
			{ 
				JSONObject newRec = new JSONObject();
				newRec.put("TargetHapinessRateItemName", Name);
				newRec.put("TargetHapinessRateItemCode", Code);
				// Drops the first seven characters of Type. A Type shorter than seven characters
				// throws StringIndexOutOfBoundsException and aborts the fill.
				newRec.put("TargetHapinessRateType", Type.substring(7));
				newRec.put("TargetAttributes", szTargetAttributes);
				newRec.put("Rate", Rate);
				newRec.put("CatIndex", i);
				if (Rate > 0) {
					// category rated...
					String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
					if (!Prefs.getBooleanPref(this, prefKey, false))
					{
						// category is valid for display in teaser
						newRec.put("PrefKey", prefKey);
						mRandomRatedOptionsList.add(newRec);
					}
				} else {
					// category not rated...
					String prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
					if (!Prefs.getBooleanPref(this, prefKey, false))
					{
						// category is valid for display in teaser
						newRec.put("PrefKey", prefKey);
						mRandomUnratedOptionsList.add(newRec);
					}
				}
			}

			// add the sub-categories of this category
			SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
			// A category without a SubCategories array contributes only itself.
			if (SubCategories != null) {
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					SubCategory = SubCategories.getJSONObject(j);
					Rate = Utils.GetIntFromDictWithDef(SubCategory, "SubCategoryRate", -1);
					Name = Utils.GetStringFromDict(SubCategory, "Name");
					Type = Utils.GetStringFromDict(SubCategory, "Type");
					Code = Utils.GetIntFromDictWithDef(SubCategory, "Code", -1);
					//add the sub-category if it can be shown in the teaser
					if (ValidForTeaser(Name))
					{
						JSONObject newRec = new JSONObject();
						newRec.put("TargetHapinessRateItemName", Name);
						newRec.put("TargetHapinessRateItemCode", Code);
						newRec.put("TargetHapinessRateType", Type.substring(7));
						// Sub-categories carry their parent category's attributes.
						newRec.put("TargetAttributes", szTargetAttributes);
						newRec.put("Rate", Rate);
						newRec.put("CatIndex", i);
						newRec.put("SubCatIndex", j);
						if (Rate > 0)
						{
							// sub-category rated...
							String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
							if (!Prefs.getBooleanPref(this, prefKey, false))
							{
								// sub-category is valid for display in teaser
								newRec.put("PrefKey", prefKey);
								mRandomRatedOptionsList.add(newRec);
							}
						} else {
							// sub-category is valid for display in teaser
							String prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
							if (!Prefs.getBooleanPref(this, prefKey, false))
							{
								newRec.put("PrefKey", prefKey);
								mRandomUnratedOptionsList.add(newRec);
							}
						}
					}
				}
			}
		}
	}

    /////////////////////////////////////////////////////////////
    private String GetAttributesForTeaserAtCategoryIndex(int index) {
        // Builds "KeyA = valA || KeyB = valB" from the saved profile values listed for each
        // category. Unset values are skipped, and an index outside 0..9 returns "".
        String result = "";
        switch (index) {
            case 0:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 4);
                if (CalcRandom("Relationship", 4)) { // 25%
                    result += CompileProfileLine(result, 7);
                }
                break;
            case 1:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 6);
                if (CalcRandom("Career", 2)) { //50%
                    result += CompileProfileLine(result, 2);
                } else {
                    result += CompileProfileLine(result, 3);
                }
                break;
            case 2:
                result = CompileProfileLine(result, 6);
                result += CompileProfileLine(result, 1);
                if (CalcRandom("Money", 2)) { //50%
                    result += CompileProfileLine(result, 2);
                } else {
                    result += CompileProfileLine(result, 3);
                }
                break;
            case 3:
                result = CompileProfileLine(result, 4);
                result += CompileProfileLine(result, 5);
                break;
            case 4:
                result = CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 9);
                if (CalcRandom("Health", 4)) { //25%
                    result += CompileProfileLine(result, 8);
                }
                break;
            case 5:
                result = CompileProfileLine(result, 1);
                if (CalcRandom("Personality", 4)) { // 25%
                    result += CompileProfileLine(result, 0);
                }
                break;
            case 6:
                result = CompileProfileLine(result, 2);
                break;
            case 7:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 4);
                break;
            case 8:
                result = CompileProfileLine(result, 0);
                result += CompileProfileLine(result, 1);
                result += CompileProfileLine(result, 4);
                break;
            case 9:
                result = CompileProfileLine(result, 1);
                if (CalcRandom("Education", 4)) { // 25%
                    result += CompileProfileLine(result, 3);
                }
                break;
        }

        return result;
    }
    /////////////////////////////////////////////////////////////
    private boolean CalcRandom(String forItem, int nRandom) {
        // True only when the draw is 0, so nRandom 4 gives the 25% noted at the call sites.
        int sel = Utils.arc4random_uniform(nRandom);
        return (sel == 0);
    }
    /////////////////////////////////////////////////////////////
    private String CompileProfileLine(String src, int index) {
        // Returns "" when the profile value is unset (-1), or when any lookup throws. No partial
        // text is kept, because the separator is appended only after all lookups succeed.
        String trg = "";
        String prefKey = String.format("profileVal%d", index);
        int val = Prefs.getIntPref(this, prefKey, -1);
        if (val != -1) {
            JSONObject object = MyApplication.mArrAttributes.get(index);
            try {
                JSONArray arr = object.getJSONArray("Values");
                JSONObject value = arr.getJSONObject(val);
                String szVal = value.getString("FilterValue");
                // org.json getString throws on a missing key, so the Value fallback only applies
                // when FilterValue is present but empty. A missing FilterValue drops the whole
                // line.
                if ((szVal == null) || (szVal.length() == 0)) {
                    szVal = value.getString("Value");
                }

                String szKey = value.getString("AttributeKey");

                // src is the text built so far. The separator is added only when something
                // precedes, so skipped unset values leave no stray " || ".
                if (src.length() > 0) {
                    trg += " || ";
                }

                trg += String.format("%s = %s", szKey, szVal);
            }
            catch (JSONException ex) {

            }

        }
        return trg;
    }
    /////////////////////////////////////////////////////////////
    private void ResetRandomOptionsList() throws JSONException {
        int tot = MyApplication.mUserMolecule.size();
        for (int i = 0; i < tot; i++) {
            JSONObject category = MyApplication.mUserMolecule.get(i);

            String Name = Utils.GetStringFromDict(category, "Name");
            String Type = Utils.GetStringFromDict(category, "Type");
            int Code = Utils.GetIntFromDictWithDef(category, "Code", -1);
            // Key shape is rated_<Type>_<Name>_<Code> plus the per-user suffix. A missing Code
            // appears as -1. The format must match the keys whose flags are set when a teaser is
            // shown.
            String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
            Prefs.setBooleanPref(this, prefKey, false);

            prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
            Prefs.setBooleanPref(this, prefKey, false);
            JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");

            if (SubCategories != null) {
                int subCategoryCount = SubCategories.length();
                for (int j = 0; j < subCategoryCount; j++) {
                    // A JSONException here stops the reset partway, leaving earlier flags already
                    // cleared.
                    JSONObject SubCategory = SubCategories.getJSONObject(j);

                    Name = Utils.GetStringFromDict(SubCategory, "Name");
                    Type = Utils.GetStringFromDict(SubCategory, "Type");
                    Code = Utils.GetIntFromDictWithDef(SubCategory, "Code", -1);
                    prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
                    Prefs.setBooleanPref(this, prefKey, false);

                    prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
                    Prefs.setBooleanPref(this, prefKey, false);
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////
    private void HandleChatsListTeaser(String calledFrom, boolean bIsRetry) {
        // Check how many teasers we showed
        int counter = Prefs.getIntPref(this, "kPref_TeasersCounter", 0) + 1;
        Prefs.setIntPref(this, "kPref_TeasersCounter", counter);
        int counterDiv = counter % 3;
        if (0 != counterDiv) {
            if (mChatsListTeaser != null) {
                mChatsListTeaser = null;
                MergeChatsArrayWithTeasers();
                UpdateChatPage(true);
            }
        }
        else {
            // If has unread messages then don't show a teaser
            if (CoundUnreadChatMessages() > 0) {
                if (mChatsListTeaser != null) {
                    mChatsListTeaser = null;
                    MergeChatsArrayWithTeasers();
                    UpdateChatPage(true);
                }
                return;
            }

            // Starts as an empty object, not null. If no option is picked or JSON parsing fails,
            // its length stays 0 and it is turned into null below.
            mChatsListTeaser = new JSONObject();
            try {
                boolean bFoundTeaser = false;

                // First - refill mRandomUnratedOptionsList with options
                FillRandomOptionsList(calledFrom);

                // Select between rate category and start group type of action
                boolean bLastTeaserWasStartConversation = Prefs.getBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                int sel;
                if (bLastTeaserWasStartConversation) {
                    if (mRandomUnratedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomUnratedOptionsList.size());
                        // Round-trips through a string so the puts below change a new object
                        // rather than the entry held in the options list.
                        mChatsListTeaser = new JSONObject(mRandomUnratedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        String Text1 = String.format("Rate your %s and\nsee how it affects your life", Name);

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("PostType", "TeaserRateCategory");

                        // Sets the flag stored under this option's PrefKey to true.
                        // ResetRandomOptionsList sets the rated_/unrated_ flags back to false.
                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;
                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", false);
                    }
                    else if (mRandomRatedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomRatedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomRatedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        int Rate = Utils.GetIntFromDictWithDef(mChatsListTeaser, "Rate", -1);
                        String Desc = Utils.GetHappyDescriptor(Rate);

                        String Text1 = String.format("You've rated your %s as %s", Name, Desc);
                        String Text2 = "Talk with others and learn from their life experience how to handle it";
                        // A missing Rate reads as -1 and gets the "talk with others" text. Only
                        // ratings above 6 get the inspire text.
                        if (Rate > 6) {
                            Text2 = "Inspire others, tell them how you do it";
                        }

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("Text2", Text2);
                        mChatsListTeaser.put("PostType", "TeaserStartGroup");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;

                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                    }
                }
                else {
                    if (mRandomRatedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomRatedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomRatedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        int Rate = Utils.GetIntFromDictWithDef(mChatsListTeaser, "Rate", -1);
                        String Desc = Utils.GetHappyDescriptor(Rate);

                        String Text1 = String.format("You've rated your %s as %s", Name, Desc);
                        String Text2 = "Talk with others and learn from their life experience how to handle it";
                        if (Rate > 6) {
                            Text2 = "Inspire others, tell them how you do it";
                        }

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("Text2", Text2);
                        mChatsListTeaser.put("PostType", "TeaserStartGroup");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;

                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", true);
                    }
                    else if (mRandomUnratedOptionsList.size() > 0) {
                        sel = Utils.arc4random_uniform(mRandomUnratedOptionsList.size());
                        mChatsListTeaser = new JSONObject(mRandomUnratedOptionsList.get(sel).toString());

                        String Name = Utils.GetStringFromDict(mChatsListTeaser, "TargetHapinessRateItemName");
                        String prefKey = Utils.GetStringFromDict(mChatsListTeaser, "PrefKey");

                        String Text1 = String.format("Rate your %s and\nsee how it affects your life", Name);

                        mChatsListTeaser.put("Text1", Text1);
                        mChatsListTeaser.put("PostType", "TeaserRateCategory");

                        Prefs.setBooleanPref(this, prefKey, true);
                        bFoundTeaser = true;
                        Prefs.setBooleanPref(this, "kPref_LastTeaserWasStartConversation", false);
                    }
                }

                // If no teaser was found (e.g. all options were already shown),
                // reset the shown flags and call HandleChatsListTeaser again once
                if (!bFoundTeaser  && !bIsRetry) {
                    ResetRandomOptionsList();
                    HandleChatsListTeaser("Recursing", true);
                    return;
                }
            }
            catch (JSONException ex) {
            }

            if (mChatsListTeaser.length() == 0) {
                mChatsListTeaser = null;
            }

            MergeChatsArrayWithTeasers();
            UpdateChatPage(true);
        }
    }
    ///////////////////////////////////////////////////////////////
    private void MergeChatsArrayWithTeasers() {
        // Keeps at most one teaser in the chat list, at index 1, or at index 0 when it would be
        // the only item. Only the slot a teaser is inserted at is checked for an old one. A null
        // mChatsListTeaser only removes.
        int origTot = MyApplication.mArrChats.size();
        int removeFromIndex = -1;
        int addAtIndex = -1;
        if (origTot == 0) {
            if (mChatsListTeaser != null) {
                addAtIndex = 0;
            }
        }
        else if (origTot == 1) {
            // Check if on the only item in array - need to remove it .. or after the only item
            String PostType = Utils.GetStringFromDict(MyApplication.mArrChats.get(0), "PostType");
            if (PostType.startsWith("Teaser")) {
                removeFromIndex = 0;
                if (mChatsListTeaser != null) {
                    addAtIndex = 0;
                }
            }
            else {
                // leave as is and add if needed
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
        }
        else {
            // Check if there's a teaser at position 1 - remove it or add after post 1
            String PostType = Utils.GetStringFromDict(MyApplication.mArrChats.get(1), "PostType");
            if (PostType.startsWith("Teaser")) {
                removeFromIndex = 1;
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
            else {
                // leave as is and add if needed
                if (mChatsListTeaser != null) {
                    addAtIndex = 1;
                }
            }
        }

        if (removeFromIndex != -1) {
            // Removing before inserting keeps index 1 valid: [A, T_old, B] becomes [A, B], then
            // [A, T_new, B]. With a single non-teaser item, index 1 is the end of the list, so the
            // teaser is appended.
            MyApplication.mArrChats.remove(removeFromIndex);
        }

        if ((addAtIndex != -1) && (mChatsListTeaser != null)) {
            MyApplication.mArrChats.add(addAtIndex, mChatsListTeaser);
        }

        // The list, including any teaser object, is written to storage on every call, even when
        // nothing changed.
        Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
    }
    ///////////////////////////////////////////////////////////////
    private int CoundUnreadChatMessages() {
        // Sums the unread count over every item, teasers included. A null list counts as 0.
        int res = 0;
        if (MyApplication.mArrChats != null) {
            int tot = MyApplication.mArrChats.size();
            for (int i = 0; i < tot; i++) {
                int Messages_UnreadMessagesNumber = Utils.GetIntFromDict(MyApplication.mArrChats.get(i), "Messages_UnreadMessagesNumber");
                res += Messages_UnreadMessagesNumber;
            }
            return res;
        }
        return res;
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateChatPage(boolean bShowNoChatsView) {
        // The same count drives both badges, the one on the page and the one in the menu.
        int unreadCount = CoundUnreadChatMessages();
        if (unreadCount > 0) {
            findViewById(R.id.badgeChats).setVisibility(View.VISIBLE);
            findViewById(R.id.lblBadgeChats).setVisibility(View.VISIBLE);
            ((FontableTextView)findViewById(R.id.lblBadgeChats)).setText(String.valueOf(unreadCount));

            findViewById(R.id.badgeChatsInMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.lblBadgeChatsInMenu).setVisibility(View.VISIBLE);
            ((FontableTextView)findViewById(R.id.lblBadgeChatsInMenu)).setText(String.valueOf(unreadCount));
        }
        else {
            findViewById(R.id.badgeChats).setVisibility(View.GONE);
            findViewById(R.id.lblBadgeChats).setVisibility(View.GONE);

            findViewById(R.id.badgeChatsInMenu).setVisibility(View.GONE);
            findViewById(R.id.lblBadgeChatsInMenu).setVisibility(View.GONE);
        }

        if ((MyApplication.mArrChats == null) || (MyApplication.mArrChats.size() <= 0)) {
            // Update List Items Array
            UpdateChatsList();

            // Show "Message" or "You have no chats yet"
            findViewById(R.id.lstChats).setVisibility(View.GONE);
            // With no chats, bShowNoChatsView chooses between the relNoChats panel and the plain
            // lblNoChats label.
            if (bShowNoChatsView) {
                findViewById(R.id.lblNoChats).setVisibility(View.GONE);
                findViewById(R.id.relNoChats).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.relNoChats).setVisibility(View.GONE);
                findViewById(R.id.lblNoChats).setVisibility(View.VISIBLE);
            }
        }
        else {
            findViewById(R.id.relNoChats).setVisibility(View.GONE);
            findViewById(R.id.lblNoChats).setVisibility(View.GONE);

            findViewById(R.id.lstChats).setVisibility(View.VISIBLE);

            // Update List Items Array
            UpdateChatsList();
        }
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateChatsList() {
        // Does nothing until _lstChats is set. Creation and refresh both run inside the posted
        // Runnable, so they happen in order on the UI thread.
        if (_lstChats != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mChatsListAdapter == null) {
                        mChatsListAdapter = new ChatsListAdapter(Main.this, false);
                        _lstChats.setAdapter(Main.this.mChatsListAdapter);
                    } else {
                        mChatsListAdapter.UpdateData();
                        mChatsListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    ///////////////////////////////////////////////////////////////
    private int GetTextWidth(TextView tv, String txt) {
        // getTextBounds measures the tight bounds of the drawn glyphs with the view's current
        // Paint. This can differ from the advance width returned by measureText.
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds(txt, 0, txt.length(), bounds);

        return bounds.width();
    }
    ///////////////////////////////////////////////////////////////
    private void UpdateExploreProfileCriteria() {
        int CriteriaCount = 0;
        // Shows up to three criteria buttons. Keys must hold at least as many entries as values,
        // since each shown value reads the key at the same index.
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 0) {
            String firstKey = MyApplication.mExplore_ProfileCriteriaKeys.get(0);
            String firstVal = MyApplication.mExplore_ProfileCriteriaVals.get(0);
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(0), MyApplication.mExplore_ProfileCriteriaKeys.get(0));
            _btnProfileCriteria1.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria1).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria1).setVisibility(View.GONE);
        }
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 1) {
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(1), MyApplication.mExplore_ProfileCriteriaKeys.get(1));
            _btnProfileCriteria2.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria2).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria2).setVisibility(View.GONE);
        }
        if (MyApplication.mExplore_ProfileCriteriaVals.size() > 2) {
            String txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mExplore_ProfileCriteriaVals.get(2), MyApplication.mExplore_ProfileCriteriaKeys.get(2));
            _btnProfileCriteria3.setText(txt);
            CriteriaCount++;
            findViewById(R.id.relProfileCriteria3).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileCriteria3).setVisibility(View.GONE);
        }

        // The add button appears only when no criteria are set, and the row of criteria buttons
        // only when at least one is.
        if (CriteriaCount > 0) {
            _btnAddProfileCriteria0.setVisibility(View.GONE);
            findViewById(R.id.relProfileButtons).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.relProfileButtons).setVisibility(View.GONE);
            _btnAddProfileCriteria0.setVisibility(View.VISIBLE);
        }

        boolean bCenteredPromptMode = false;

        UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, _mLeftRating, true);
        UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, _mRightRating, false);

        // Without a component dict the titles are ME/CROWD, or ME/THEM once criteria are set. With
        // one they are MINE/CROWD, or MINE/THEIRS.
        if (MyApplication.mExplore_ComponentDict == null) {
            if (MyApplication.mExplore_ProfileCriteriaKeys.size() == 0) {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("ME");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("CROWD");
            }
            else {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("ME");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("THEM");
            }
        }
        else {
            if (MyApplication.mExplore_ProfileCriteriaKeys.size() == 0) {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("MINE");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("CROWD");
            }
            else {
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("MINE");
                ((FontableTextView) findViewById(R.id.lblRightTitle)).setText("THEIRS");
            }

            // A negative left rating means not yet rated. The prompt mode is reachable only when a
            // component dict exists.
            if (_mLeftRating < 0) { // this will help set title to be centered
                ((FontableTextView) findViewById(R.id.lblLeftTitle)).setText("Tap here\nto rate");
                bCenteredPromptMode = true;
            }
        }

        RelativeLayout.LayoutParams lp;
        // The two-line prompt gets an 80x80 box with no top margin. Normal titles get 80x32 with a
        // 7 top margin, all passed through Splash.CalcDPIToReal.
        if (bCenteredPromptMode) {
            lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 80), Splash.CalcDPIToReal(this, 80));
            lp.setMargins(Splash.CalcDPIToReal(this, 17), 0, 0, 0);
        }
        else {
            lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 80), Splash.CalcDPIToReal(this, 32));
            lp.setMargins(Splash.CalcDPIToReal(this, 17), Splash.CalcDPIToReal(this, 7), 0, 0);
        }
        // New LayoutParams replace the ones from the layout, including their rules, so left
        // alignment must be added again here.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        findViewById(R.id.lblLeftTitle).setLayoutParams(lp);
    }

    private void UpdateExploreComponent()
    {
    	if (MyApplication.mExplore_ComponentDict != null)
    	{
    		String name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
    		_btnComponent.setText(name);
    		
    		int ItemCode = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
    		String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
    		// "Entity-Page" shows a page image fetched by code. Any other type uses the coloured
    		// circle icon, and a type other than "Entity-SubCategory" is treated as a category.
    		if (ItemType.equalsIgnoreCase("Entity-Page"))
    		{
    			_imgPageIconExplore.setVisibility(View.VISIBLE);
    			_imgIconExplore.setVisibility(View.GONE);

    			String imgPath = "http://images.app.example/images/pages/page_" + ItemCode + ".png";
    			
        		try
				{
	    			// Loads into a 96x96 view, with generic_logo_88 as the fallback drawable.
	    			ShShBitmapUtils.readImageFromUrl(Main.this, imgPath, _imgPageIconExplore, 96, 96, R.drawable.generic_logo_88);
				}
				catch (IOException e)
				{
				}
    		}
    		else
    		{
    			_imgPageIconExplore.setVisibility(View.GONE);
    			_imgIconExplore.setVisibility(View.VISIBLE);
    			
    			if (ItemType.equalsIgnoreCase("Entity-SubCategory"))
    			{
    				// A missing Code becomes -1 before the colour and icon lookups.
    				int SubCatCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    				int color = Utils.ColorForSubCategoryByCode(SubCatCode);

    				int newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
    				_imgIconExplore.SetCircleWithColor(color, color, newImageId);
    	            _imgIconExplore.setImageWidth(Splash.CalcDPIToReal(this, 19));
    			}
    			else
    			{
    				int CategoryCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    				int color = Utils.ColorForCategoryByCode(CategoryCode);

    				int newImageId = Utils.ResIdFromCatCode(CategoryCode);
    	            _imgIconExplore.SetCircleWithColor(color, color, newImageId);
    	            _imgIconExplore.setImageWidth(Splash.CalcDPIToReal(this, 19));
    			}
    		}

    		// The add panel and the component panel are always toggled as a pair, so exactly one
    		// is visible.
    		findViewById(R.id.relAddComponent).setVisibility(View.GONE);
    		findViewById(R.id.relComponent).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		findViewById(R.id.relAddComponent).setVisibility(View.VISIBLE);
    		findViewById(R.id.relComponent).setVisibility(View.GONE);
    	}
    }

    /**
     * Redraws only when a tip was actually dismissed. It passes the current activity-indicator
     * state so the empty label keeps its reading or no-results text.
     */
    private void RemoveTopAndOrBottomTip()
    {
    	boolean bNeedRedraw = false;
    	
    	if (_mShowExploreTopTip)
    	{
    		bNeedRedraw = true;
    		_mShowExploreTopTip = false;
    	}

    	if (MyApplication.mShowExploreBottomTip != null)
    	{
    		bNeedRedraw = true;
    		MyApplication.mShowExploreBottomTip = null;
    	}

    	if (bNeedRedraw)
    		UpdateExplorePage(bActIndIsOn);
    }
    
    private void UpdateExplorePage(boolean nowQuerying)
    {
    	// Sets the empty-list text even when results exist, so the label is already correct if the
    	// list later empties.
    	_lblNoExplore.setText(nowQuerying ? "Reading..." : "No results");
		if (MyApplication.mArrExploreResults.size() > 0)
		{
			_lblNoExplore.setVisibility(View.GONE);
			_lstExplore.setVisibility(View.VISIBLE);
			_imgExploreShadow.setVisibility(View.VISIBLE);
			UpdateExploreList();
		}
		else
		{
			_lstExplore.setVisibility(View.GONE);
			_imgExploreShadow.setVisibility(View.GONE);
			_lblNoExplore.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.lblPeopleLikeYou1).setVisibility(View.GONE);
		findViewById(R.id.lblPeopleLikeYou2).setVisibility(View.GONE);
		findViewById(R.id.btnChooseOthers).setVisibility(View.GONE);

		findViewById(R.id.linTopDrawerControls).setVisibility(View.VISIBLE);
		findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.GONE);
		// Any criteria or component hides the top tip and clears its flag. Once cleared, the tip
		// shows again only if the flag is set elsewhere.
		if (MyApplication.mExplore_ProfileCriteriaVals.size() > 0 || MyApplication.mExplore_ComponentDict != null || !_mShowExploreTopTip)
		{
			_mShowExploreTopTip = false;
			findViewById(R.id._viewExploreNewTopTitle).setVisibility(View.GONE);
			findViewById(R.id.viewSpacerTop).setVisibility(View.VISIBLE);
		}
		else
		{	
			findViewById(R.id._viewExploreNewTopTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.viewSpacerTop).setVisibility(View.GONE);
		}
		
		UpdateExploreComponent();
		UpdateExploreProfileCriteria();

		String txtProfile = "";
		int tot = MyApplication.mExplore_ProfileCriteriaVals.size();
		// Only the first three criteria values go into the summary, e.g. four values A, B, C, D
		// give "A, B, C".
		for (int i = 0; i < tot && i < 3; i++)
		{
			String s = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			String AttributeVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
			if (txtProfile.length() == 0)
				txtProfile = AttributeVal;
			else
				txtProfile += ", " + AttributeVal;
		}

		String txtComponent = "";
		if (MyApplication.mExplore_ComponentDict != null)
			txtComponent = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
		
		// The component name takes the main label. Profile text uses the main label only when
		// there is no component, and the second label only when both exist.
		if (txtProfile.length() == 0 && txtComponent.length() == 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(getString(R.string.all_groups));
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else if (txtProfile.length() > 0 && txtComponent.length() == 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtProfile);
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else if (txtProfile.length() == 0 && txtComponent.length() > 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtComponent);
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtComponent);

			_lblProfile.setVisibility(View.VISIBLE);
			_lblProfile.setText(txtProfile);
		}

		// The bottom tip needs both a pending tip text and at least one active filter.
		if ((MyApplication.mExplore_ProfileCriteriaVals.size() > 0 || MyApplication.mExplore_ComponentDict != null) && MyApplication.mShowExploreBottomTip != null)
		{
			((FontableTextView)findViewById(R.id._lblExploreNewBottomTitle)).setText(MyApplication.mShowExploreBottomTip);
			findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.VISIBLE);
		}
		else
		{
			if (MyApplication.mExplore_ProfileCriteriaVals.size() == 0 && MyApplication.mExplore_ComponentDict == null && findViewById(R.id._viewExploreNewBottomTitle).getVisibility() != View.GONE)
				MyApplication.mShowExploreBottomTip = null;
			
			findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.GONE);
		}
		
		// relSelectors reports its height in pixels. It is converted to dp and 12 is added, e.g.
		// 172 dp gives 184, the same as the initial value. Before layout the height is 0, so the
		// margin becomes 12.
		int h = findViewById(R.id.relSelectors).getHeight();
		h = Splash.CalcRealToDPI(this, h);
		mExploreDrawerBigMargin = (h + 12);
    }

    private void UpdateExploreList()
    {
    	if (_lstExplore != null)
    	{
    		// Posted to the UI thread because the adapter and the list may only be touched there.
    		runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
	            	// The adapter is created on the first call with results; later calls reload
	            	// its data and notify the list.
	            	if (mExploreListAdapter == null)
	            	{
		            	mExploreListAdapter = new ChatsListAdapter(Main.this, true);
						_lstExplore.setAdapter(mExploreListAdapter);
	            	}
	            	else
	            	{
	            		mExploreListAdapter.UpdateData();
	            		mExploreListAdapter.notifyDataSetChanged();
	            	}
    			}
    		});
    	}
    }
    
    /**
     * Returns the user's own rate for the group's target item, or -1 when the item code is not
     * positive or no match is found. The type picks the level searched: "Category" checks
     * categories, "SubCategory" checks subcategories, and "Page" checks pages.
     */
    private float GetMyMatchingRating(JSONObject groupRec)
    {
    	float TargetHapinessRateItemCode = Utils.GetFloatFromDict(groupRec, "TargetHapinessRateItemCode");
    	if (TargetHapinessRateItemCode > 0)
    	{
            String TargetHapinessRateType = Utils.GetStringFromDict(groupRec, "TargetHapinessRateType");
            float SubCategoryRate;
            int tot = MyApplication.mUserMolecule.size();
            for (int i = 0; i < tot; i++)
            {
                JSONObject category = MyApplication.mUserMolecule.get(i);
                
                if (!TargetHapinessRateType.equalsIgnoreCase("Category"))
                {
                    JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
                    int joj = SubCategories.length();
                    for (int j = 0; j < joj; j++)
                    {
                    	// The try sits inside the subcategory loop, so a malformed entry skips
                    	// only that subcategory; a bad page stops the rest of that subcategory's
                    	// pages.
                    	try
                		{
                        	JSONObject SubCat = SubCategories.getJSONObject(j);
                        	if (!TargetHapinessRateType.equalsIgnoreCase("SubCategory"))
                            {
                                JSONArray Pages = Utils.GetArrayFromDict(SubCat, "Pages");
                                int kok = Pages.length();
                                for (int k = 0; k < kok; k++)
                                {
                                	JSONObject Page = Pages.getJSONObject(k);
                                    if (TargetHapinessRateType.equalsIgnoreCase("Page"))
                                    {
                                        int Code = Utils.GetIntFromDict(Page, "Code");
                                        // The code is read as a float and truncated before
                                        // comparing, so a stored 12.0 matches page 12.
                                        if (Code == (int)TargetHapinessRateItemCode)
                                        {
                                            float PageRate = Utils.GetFloatFromDict(Page, "PageRate");
                                            return PageRate;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                int Code = Utils.GetIntFromDict(SubCat, "Code");
                                if (Code == (int)TargetHapinessRateItemCode)
                                {
                                    SubCategoryRate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
                                    return SubCategoryRate;
                                }
                            }
                		}
                		catch (JSONException e)
                		{
                		}
                    }
                }
                else
                {
                    int Code = Utils.GetIntFromDict(category, "Code");
                    if (Code == (int)TargetHapinessRateItemCode)
                    {
                        SubCategoryRate = Utils.GetFloatFromDict(category, "CategoryRate");
                        return SubCategoryRate;
                    }
                }
            }
    	}
    	
    	return -1;
    }
    
    /**
     * Builds the manager-versus-user happiness phrase. It returns "" when the group has no
     * GroupManager.
     */
    private String CalcHappierThanString(JSONObject groupRec, boolean bGenderAllowed)
    {
        JSONObject GroupManager = Utils.GetDictFromDict(groupRec, "GroupManager");
        
        if (GroupManager != null)
        {
            // Default to "his"
            boolean bIsFemale = false;
            JSONArray UserAttributes = Utils.GetArrayFromDict(GroupManager, "UserAttributes");
            int tot = UserAttributes.length();
            // If several Gender attributes appear, the last one decides. With none, the text uses
            // "his".
            for (int i = 0; i < tot; i++)
            {
            	try
        		{
	            	JSONObject attr = UserAttributes.getJSONObject(i);
	                String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
	                String attrVal = Utils.GetStringFromDict(attr, "AttributeValue");
	                if (attrKey.equalsIgnoreCase("Gender"))
	                {
	                    bIsFemale = attrVal.equalsIgnoreCase("Female") || attrVal.equalsIgnoreCase("female");
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
            
            String HisOrHer;
            if (bIsFemale)
                HisOrHer = "her";
            else
                HisOrHer = "his";
            
            float myRating, managerRating;

            float HappinessRateForCurrentPostCategory = Utils.GetFloatFromDict(GroupManager, "HappinessRateForCurrentPostCategory");

            // A positive category rate compares the manager with the user's rate for the same
            // item. Otherwise both overall rates are used, and a missing rate becomes -1.
            if (HappinessRateForCurrentPostCategory > 0)
            {
                myRating = GetMyMatchingRating(groupRec);
                managerRating = HappinessRateForCurrentPostCategory;
            }
            else
            {
                // Overall rating:
                managerRating = Utils.GetFloatFromDict(GroupManager, "HappinessRate");
                // With the -1 floor, two missing ratings compare equal and produce the "as you
                // are" wording rather than a false ordering.
                if (managerRating <= 0)
                	managerRating = -1;
                myRating = Utils.GetFloatFromDict(MyApplication.mUserDict, "HappinessRate");
                if (myRating <= 0)
                	myRating = -1;
            }
            
            String TargetHapinessRateItemName = Utils.GetStringFromDict(groupRec, "TargetHapinessRateItemName");
            String HappierThanString;
            if (TargetHapinessRateItemName == null || TargetHapinessRateItemName.length() == 0)
            {
                // No specific component; example:   "Happier than you"
                if (bGenderAllowed)
                    HappierThanString = (managerRating > myRating ? "Happier than you" : (managerRating < myRating ? "Less happy than you" : "Happier as you are"));
                else
                    HappierThanString = (managerRating > myRating ? "Happier than you" : (managerRating < myRating ? "Less happy than you" : "Happier as you are"));
            }
            else
            {
                // There is a specific component; example:  "Less happy than you with his"
                    if (bGenderAllowed)
                        HappierThanString = managerRating > myRating ? String.format("Happier than you with %s", HisOrHer) : (managerRating < myRating ? String.format("Less happy than you with %s", HisOrHer) : String.format("Happy as you are with %s", HisOrHer));
                    else
                        HappierThanString = managerRating > myRating ? "Happier than you with" : (managerRating < myRating ? "Less happy than you with" : "Happy as you are with");
            }
            
            return HappierThanString;
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Lists the manager's attributes whose keys appear in the group's TargetAttributes, in the
     * manager's order, separated by ", ".
     */
    public static String CalcDisplayProfileForManagerOfGroup(JSONObject groupRec, boolean bOnlyIfNotLikeGroup, boolean bAddFromToCountry)
    {
        String trg = "";

        boolean bManagerAttributesDifferentThanGroup = false;
        
        ArrayList<String> targetKeys = new ArrayList<String>();
        ArrayList<String> targetVals = new ArrayList<String>();

        String TargetAttributes = Utils.GetStringFromDict(groupRec, "TargetAttributes");
        // TargetAttributes has the form "Key = Val || Key = Val". A part that does not split into
        // exactly two segments is ignored.
        ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
        int tot = parts.size();
        for (int i = 0; i < tot; i++)
        {
        	String part = parts.get(i);
        	ArrayList<String> segs = Utils.MySplit(part, " = ");
        	if (segs.size() == 2)
        	{
        		targetKeys.add(segs.get(0));
        		targetVals.add(segs.get(1));
        	}
        }

        JSONObject GroupManager = Utils.GetDictFromDict(groupRec, "GroupManager");
        if (GroupManager != null)
        {

            JSONArray UserAttributes = Utils.GetArrayFromDict(GroupManager, "UserAttributes");
            int tot1 = UserAttributes.length();
            for (int i = 0; i < tot1; i++)
            {
            	try
        		{
	                JSONObject attr = UserAttributes.getJSONObject(i);
	                String managerAttrKey = Utils.GetStringFromDict(attr,"AttributeKey");
	                String managerAttrVal = Utils.GetStringFromDict(attr,"AttributeValue");
	                
	                // Does this attribute match Group?
	                int joj = targetKeys.size();
	                for (int j = 0; j < joj; j++)
	                {
	                	String groupProfileKey = targetKeys.get(j);
	                	
		                if (groupProfileKey.equalsIgnoreCase(managerAttrKey))
		                {
		                	if (trg.length() > 0)
		                		trg += ", ";
		                	
		                	String add = Utils.GetShortNameExceptForCountryFor(managerAttrVal, managerAttrKey);
		                	if (bAddFromToCountry && managerAttrKey.equalsIgnoreCase("Country"))
		                		add = "from " + add;
		                	trg += add;
		                		
		                	if (bOnlyIfNotLikeGroup)
		                	{
		                		String groupProfileVal = targetVals.get(j);
		                		
		                		if (!doesUserAttributeValMatchProfileForKey(managerAttrVal, groupProfileVal, groupProfileKey))
		                		{
		                			bManagerAttributesDifferentThanGroup = true;
		                		}
		                	}
		                	
		                	// Stops at the first matching key, so a key repeated in the target
		                	// list is added only once per manager attribute.
		                	break;
		                }
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
        }

        // In this mode the text is either empty or complete. If any matched attribute differs from
        // the group, every matched attribute is listed, including the ones that agree.
        if (bOnlyIfNotLikeGroup && !bManagerAttributesDifferentThanGroup)
        	trg = "";
        
        return trg;
    }

    /**
     * True only when some value entry has a filter equal to the group value (case-insensitive) and
     * a Value equal to the manager's value. Several values can share one filter, so one group
     * value can cover more than one manager value.
     */
    public static boolean doesUserAttributeValMatchProfileForKey(String managerAttrVal, String groupProfileVal, String groupProfileKey)
    {
    	int index = Utils.GetAttrIndex(groupProfileKey);
    	JSONArray Values = Utils.GetAttrValues(index);
    	if (Values != null)
    	{
            int tot = Values.length();
            for (int i = 0; i < tot; i++)
            {
            	try
        		{
	                JSONObject rec = Values.getJSONObject(i);
	                String Value = Utils.GetStringFromDict(rec, "Value");
	                String FilterValue = Utils.GetStringFromDict(rec, "FilterValue");
	                // An entry with an empty FilterValue filters on its own Value.
	                if (FilterValue.length() == 0)
	                	FilterValue = Utils.GetStringFromDict(rec, "Value"); 
	                if (FilterValue.equalsIgnoreCase(groupProfileVal))
	                {
	                	if (Value.equalsIgnoreCase(managerAttrVal))
	                		return true;
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
    	}
    	
    	return false;
    }

	/**
	 * Shows the invitation at the given index. Errors are found in this order: no list, index past
	 * the end, null record, then a blank nickname. The first one found is logged.
	 */
	private void UpdateInvitationPage(int index) {
		String szErrorInData = null;
		JSONObject rec = null;
		String ManagerName = "";	
		if ((MyApplication.mArrInvitations == null) || (MyApplication.mArrInvitations.size() == 0))
			szErrorInData = "No invitations";
		else
		if (MyApplication.mArrInvitations.size() <= index)
			szErrorInData = "size<index";
		else {
			rec = MyApplication.mArrInvitations.get(index);
				if (rec == null)
					szErrorInData = "rec==null";
			else {
				ManagerName = Utils.TrimText(Utils.GetStringFromDict(rec,"UserNickName"));
				if (ManagerName.length() == 0)
					szErrorInData = "NickName==null";
			}
		}

		// Any data error hides the badge and both invitation pages and shows the no-invitations
		// view. The complete-profile or explore button is then chosen for that view.
		if (szErrorInData != null) {
			MyLog('e', "dbg: ### ERROR - "+szErrorInData+" ####");
			findViewById(R.id.badgeInvitations).setVisibility(View.GONE);
			findViewById(R.id.lblBadgeInvitations).setVisibility(View.GONE);	
			findViewById(R.id.relInvitationPage1).setVisibility(View.GONE);
			findViewById(R.id.relInvitationPage2).setVisibility(View.GONE);							
			findViewById(R.id.relNoInvitations).setVisibility(View.VISIBLE);	
			UpdateCompleteProfileButtonVisibility();
		}
		else {
			int nBadgeCount = MyApplication.mArrInvitations.size();
			if (nBadgeCount == 0) {
				findViewById(R.id.badgeInvitations).setVisibility(View.GONE);
				findViewById(R.id.lblBadgeInvitations).setVisibility(View.GONE);			
			}
			else {
				findViewById(R.id.badgeInvitations).setVisibility(View.VISIBLE);
				findViewById(R.id.lblBadgeInvitations).setVisibility(View.VISIBLE);
				// Counts above 30 keep the badge visible but leave its label blank.
				if (nBadgeCount > 30)
					((FontableTextView)findViewById(R.id.lblBadgeInvitations)).setText("");
				else
					((FontableTextView)findViewById(R.id.lblBadgeInvitations)).setText(""+nBadgeCount);						
			}
			
			// When validation fails, only the badge is updated. Both pages and the no-invitations
			// view keep whatever visibility they had before.
			if (Utils.ValidateInvitation(rec)) {
				findViewById(R.id.relInvitationPage1).setVisibility(View.VISIBLE);
				findViewById(R.id.relInvitationPage2).setVisibility(View.VISIBLE);
				findViewById(R.id.relNoInvitations).setVisibility(View.GONE);
				
				String GroupProfile = "";
				
				String ManagerProfile = CalcDisplayProfileForManagerOfGroup(rec,true,true);
				boolean bDifferentProfiles;
				// Any non-empty manager profile switches the page to the manager layout. In that
				// layout the nickname gets " is", the manager profile label shows, the subject
				// turns blue and medium weight, and the sender prefix is dropped.
				bDifferentProfiles = (ManagerProfile.length() > 0);
				if ((ManagerProfile.indexOf("Male") != -1) || (ManagerProfile.indexOf("Female") != -1)) {
				}
				boolean bAllowGender = false;
				String happierThen = CalcHappierThanString(rec,bAllowGender);
				String Subject = Utils.GetStringFromDict(rec,"TargetHapinessRateItemName");
				// The group profile is only computed when there is no manager profile. So
				// GroupProfile is always empty whenever bDifferentProfiles is true.
				if (!bDifferentProfiles)
					GroupProfile = Utils.CalcDisplayProfileForGroup(rec);
				
				String PostText = Utils.GetStringFromDict(rec,"PostText");
				
				String SpotsLeft;
				int SpotsLeftColor;
				SpotsLeftColor = Color.rgb(0x58,0x58,0x58);
				// A missing count reads as -1. With a maximum the text is like "3 (of 10) spots
				// left!", without one it is "3 spots left!". Exactly one available spot is shown
				// in red with singular wording.
				int AvailableMembersNumber = Utils.GetIntFromDictWithDef(rec,"AvailableMembersNumber",-1);
				int MaxMembersNumber = Utils.GetIntFromDictWithDef(rec,"MaxMembersNumber",-1);
				if (MaxMembersNumber != (-1)) {
					if (AvailableMembersNumber == 1) {
						SpotsLeft = String.format("1 (of %d) spot left!",MaxMembersNumber);
						SpotsLeftColor = Color.RED;
					}
					else
						SpotsLeft = String.format("%d (of %d) spots left!",AvailableMembersNumber,MaxMembersNumber);			
				}
				else
				{
					if (AvailableMembersNumber == 1) {
						SpotsLeft = "1 spot left!";
						SpotsLeftColor = Color.RED;
					}
					else	
						SpotsLeft = String.format("%d spots left!",AvailableMembersNumber);
				}
				
				// Index 0 fills the page-1 views and any other index fills the page-2 views. The
				// two branches mirror each other, so a change to one must also be made in the
				// other.
				if (index == 0) {
					if (bDifferentProfiles)
						((FontableTextView)findViewById(R.id.lblInvitationNickName1)).setText(ManagerName+" is");
					else
						((FontableTextView)findViewById(R.id.lblInvitationNickName1)).setText(ManagerName);			
					if (!bDifferentProfiles)
						findViewById(R.id.lblInvitationManagerProfile1).setVisibility(View.GONE);
					else {
						findViewById(R.id.lblInvitationManagerProfile1).setVisibility(View.VISIBLE);
						((FontableTextView)findViewById(R.id.lblInvitationManagerProfile1)).setText(ManagerProfile);
					}
					((FontableTextView)findViewById(R.id.lblInvitationHappierThanYouPrefix1)).setText(happierThen);
					FontableTextView ftv;
					ftv = (FontableTextView)findViewById(R.id.lblInvitationHappierThanYouSubject1);
					if (bDifferentProfiles) {
						ftv.setTextColor(Color.rgb(0x35,0xbd,0xda));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf"));
					}
					else
					{
						ftv.setTextColor(Color.rgb(0x58, 0x58, 0x58));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf"));
					}
					ftv.setText(Subject);
					// Dark grey is the default, so the "about" label stays dark when no group
					// profile is shown.
					int colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
					if (GroupProfile.length() == 0) {
						findViewById(R.id.lblWantsToTalkTo1).setVisibility(View.GONE);
						findViewById(R.id.lblGroupProfile1).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.lblWantsToTalkTo1).setVisibility(View.VISIBLE);
						findViewById(R.id.lblGroupProfile1).setVisibility(View.VISIBLE);

						String szWantsToTalkTo;
						// The first two times page 1 shows a group profile, the dark "talk to"
						// text is used. After that the lighter variant is used. colorOfAbout
						// carries this choice down to the "about" label below.
						if (MyApplication.mShowedGroupProfileCount < 2) {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_1);
							colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
						}
						else {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_2);
							colorOfAbout = Color.rgb(0xb5, 0xb5, 0xb5);
						}
						FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkTo1);
						ftv2.setTextColor(colorOfAbout);
						// The counter advances only when page 1 shows a group profile.
						if (index == 0)
							MyApplication.mShowedGroupProfileCount++;
						ftv2.setText(szWantsToTalkTo);


						ftv = (FontableTextView) findViewById(R.id.lblGroupProfile1);
						ftv.setText(GroupProfile);
					}
					ftv = (FontableTextView)findViewById(R.id.lblWantsToTalkAbout1);
					FontableTextView ftv2 = (FontableTextView)findViewById(R.id.lblWantsToTalkSubject1);
					if (bDifferentProfiles) {
						findViewById(R.id.viewSepAbove1).setVisibility(View.VISIBLE);
						findViewById(R.id.viewSepBelow1).setVisibility(View.GONE);
						ftv.setTextColor(Color.rgb(0xb5,0xb5,0xb5));
						ftv.setText(getString(R.string.no_invitations_text5));
						ftv2.setText("");
					}
					else {
						findViewById(R.id.viewSepAbove1).setVisibility(View.GONE);
						findViewById(R.id.viewSepBelow1).setVisibility(View.VISIBLE);
						String szWantsToTalkAbout;
						if (GroupProfile.length() == 0)
						{
							szWantsToTalkAbout = getString(R.string.no_invitations_text5);
							ftv2.setText("");
						}
						else
						{
							szWantsToTalkAbout = getString(R.string.wants_to_talk_to_3);
							ftv2.setText(Subject);
						}
						ftv.setTextColor(colorOfAbout);
						ftv.setText(szWantsToTalkAbout);
					}		
					// In the manager layout the nickname already heads the page, so no "Name: "
					// prefix is added. The body becomes "<name>:  [b]<post>[/b]", or "
					// [b]<post>[/b]" without the prefix.
					String senderName = ManagerName+": ";
					if (bDifferentProfiles)
						senderName = "";
					String theText = senderName+" [b]"+PostText+"[/b]";
					Utils.SetTextWithUbuntu((FontableTextView)findViewById(R.id.lblInvitationBody1), theText);
					FontableTextView fte = (FontableTextView)findViewById(R.id.lblInvitationSpotsLeft1);
					fte.setText(SpotsLeft);
					fte.setTextColor(SpotsLeftColor);
				}
				else {
					// content for the second invitation page
					if (bDifferentProfiles)
						((FontableTextView)findViewById(R.id.lblInvitationNickName2)).setText(ManagerName+" is");
					else
						((FontableTextView)findViewById(R.id.lblInvitationNickName2)).setText(ManagerName);			
					if (!bDifferentProfiles)
						findViewById(R.id.lblInvitationManagerProfile2).setVisibility(View.GONE);
					else {
						findViewById(R.id.lblInvitationManagerProfile2).setVisibility(View.VISIBLE);
						((FontableTextView)findViewById(R.id.lblInvitationManagerProfile2)).setText(ManagerProfile);
					}
					((FontableTextView)findViewById(R.id.lblInvitationHappierThanYouPrefix2)).setText(happierThen);
					FontableTextView ftv;
					ftv = (FontableTextView)findViewById(R.id.lblInvitationHappierThanYouSubject2);
					if (bDifferentProfiles) {
						ftv.setTextColor(Color.rgb(0x35,0xbd,0xda));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf"));
					}
					else
					{
						ftv.setTextColor(Color.rgb(0x58, 0x58, 0x58));
						ftv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf"));
					}
					ftv.setText(Subject);
					int colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
					if (GroupProfile.length() == 0) {
						findViewById(R.id.lblWantsToTalkTo2).setVisibility(View.GONE);
						findViewById(R.id.lblGroupProfile2).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.lblWantsToTalkTo2).setVisibility(View.VISIBLE);
						findViewById(R.id.lblGroupProfile2).setVisibility(View.VISIBLE);

						String szWantsToTalkTo;
						if (MyApplication.mShowedGroupProfileCount < 2) {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_1);
							colorOfAbout = Color.rgb(0x58, 0x58, 0x58);
						}
						else {
							szWantsToTalkTo = getString(R.string.wants_to_talk_to_2);
							colorOfAbout = Color.rgb(0xb5, 0xb5, 0xb5);
						}
						FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkTo2);
						ftv2.setTextColor(colorOfAbout);
						if (index == 0)
							MyApplication.mShowedGroupProfileCount++;
						ftv2.setText(szWantsToTalkTo);

						ftv = (FontableTextView) findViewById(R.id.lblGroupProfile2);
						ftv.setText(GroupProfile);
					}
					ftv = (FontableTextView)findViewById(R.id.lblWantsToTalkAbout2);
					FontableTextView ftv2 = (FontableTextView) findViewById(R.id.lblWantsToTalkSubject2);

					if (bDifferentProfiles) {
						findViewById(R.id.viewSepAbove2).setVisibility(View.VISIBLE);
						findViewById(R.id.viewSepBelow2).setVisibility(View.GONE);
						ftv.setTextColor(Color.rgb(0xb5,0xb5,0xb5));
						ftv.setText(getString(R.string.no_invitations_text5));
						ftv2.setText("");
					}
					else {
						findViewById(R.id.viewSepAbove2).setVisibility(View.GONE);
						findViewById(R.id.viewSepBelow2).setVisibility(View.VISIBLE);
						String szWantsToTalkAbout;
						if (GroupProfile.length() == 0)
						{
							szWantsToTalkAbout = getString(R.string.no_invitations_text5);
							ftv2.setText("");
						}
						else
						{
							szWantsToTalkAbout = getString(R.string.wants_to_talk_to_3);
							ftv2.setText(Subject);
						}
						ftv.setTextColor(colorOfAbout);
						ftv.setText(szWantsToTalkAbout);
					}		
					String senderName = ManagerName+": ";
					if (bDifferentProfiles)
						senderName = "";
					String theText = senderName+" [b]"+PostText+"[/b]";
					Utils.SetTextWithUbuntu((FontableTextView)findViewById(R.id.lblInvitationBody2), theText);
					FontableTextView fte = (FontableTextView)findViewById(R.id.lblInvitationSpotsLeft2);
					fte.setText(SpotsLeft);
					fte.setTextColor(SpotsLeftColor);
				}
				
				// After page 1 is drawn, the second and the last record are checked. A record with
				// at most one key counts as not yet loaded and gets a details query. With two
				// records only the second is checked, because the last one is the same record.
				if (index == 0) {

					// query the details of the 2nd and last records in the invitations array
					// if they are not filled in yet
					boolean bSentQueries = false;
					int tot = MyApplication.mArrInvitations.size();
					if (tot > 1) {
						JSONObject recSecond = MyApplication.mArrInvitations.get(1);
						if (recSecond.length() <= 1) {
							bSentQueries = true;
							QuerySecondInvitationDetails(recSecond);
						}
					}
					if (tot > 2) {
						JSONObject recLast = MyApplication.mArrInvitations.get(tot - 1);
						if (recLast.length() <= 1) {
							bSentQueries = true;
							QueryLastInvitationDetails(recLast);
						}
					}
					// Accept and reject are unblocked here only when no query went out. If any
					// query was sent they stay as they are.
					if (!bSentQueries)
						BlockAcceptAndReject(false);
				}
			}
		}
	}

    /**
     * Users whose Country attribute is "UNITED STATES" (any case) need exactly 12 attributes to
     * count as full. Everyone else needs at least 10. If the Country entry cannot be read as a
     * JSON object, the rule of at least 10 is used.
     */
    private boolean IsMyProfileFull() {
        boolean res = false;
        if (MyApplication.mUserDict != null) {
            JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
            if (UserAttributes != null) {
                // The Country entry is looked up by the position GetAttrIndex gives, not by name.
                // The order of UserAttributes must match that index.
                int index = MyApplication.GetAttrIndex("Country");
                try {
                    if (Utils.GetStringFromDict(UserAttributes.getJSONObject(index), "AttributeValue").equalsIgnoreCase("UNITED STATES")) {
                        if (UserAttributes.length() == 12) {
                            res = true;
                        } else
                            res = false;
                    } else {
                        if (UserAttributes.length() >= 10)
                            res = true;
                        else
                            res = false;
                    }
                } catch (JSONException e) {
                    res = (UserAttributes.length() >= 10);
                }
            }
        }
        return res;
    }

    /**
     * Returns the login only when both login and password are non-empty. Otherwise it returns
     * null.
     */
    private String IsUserSignedUp() {
        String mSignUpEmail = null;
        if (MyApplication.mUserDict != null) {
            String UserLogin = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
            String UserPassword = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
            if ((UserLogin != null) && (UserLogin.length() > 0) && (UserPassword != null) && (UserPassword.length() > 0))
                mSignUpEmail = UserLogin;
        }
        return mSignUpEmail;
    }

    /**
     * A full profile points the user to explore. Otherwise the user is sent to edit the profile,
     * with the matching no-invitations text.
     */
    private void UpdateCompleteProfileButtonVisibility() {
        if (IsMyProfileFull()) {
            ((FontableTextView)findViewById(R.id.lblNoInvitationsText2)).setText(getString(R.string.no_invitations_text2_profile_full));
            findViewById(R.id.relGotoEditProfile).setVisibility(View.GONE);
            findViewById(R.id.relGotoExplore).setVisibility(View.VISIBLE);
        }
        else {
            ((FontableTextView)findViewById(R.id.lblNoInvitationsText2)).setText(getString(R.string.no_invitations_text2));
            findViewById(R.id.relGotoEditProfile).setVisibility(View.VISIBLE);
            findViewById(R.id.relGotoExplore).setVisibility(View.GONE);
        }
    }

    /**
     * The criteria keys and values are parallel lists read by the same index. The count comes from
     * the values list, so the keys list must be at least as long. Names are joined with ", ", and
     * an empty list gives "".
     */
    private String GetLeftGroupDisplayName() {
        String res = "";
        int tot = MyApplication.mCompareLeft_ProfileCriteriaVals.size();
        for (int i = 0; i < tot; i++) {
            String szKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i);
            String szVal = MyApplication.mCompareLeft_ProfileCriteriaVals.get(i);
            if (res.length() > 0)
                res += ", ";
            res += Utils.GetShortNameExceptForCountryAndAgeFor(szVal, szKey);
        }
        return  res;
    }

    private String GetRightGroupDisplayName() {
        String res = "";
        int tot = MyApplication.mExplore_ProfileCriteriaVals.size();
        for (int i = 0; i < tot; i++) {
            String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
            String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
            if (res.length() > 0)
                res += ", ";
            res += Utils.GetShortNameExceptForCountryAndAgeFor(szVal, szKey);
        }
        // A lone "Crowd" group, in any case, is shown as "the crowd".
        if (res.equalsIgnoreCase("Crowd"))
            res = "the "+res.toLowerCase();
        return  res;
    }

    private String GetGroupTextForIndex(int index, boolean forRight) {
        String key, val;
        if (forRight) {
            key = MyApplication.mExplore_ProfileCriteriaKeys.get(index);
            val = MyApplication.mExplore_ProfileCriteriaVals.get(index);
        }
        else {
            key = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(index);
            val = MyApplication.mCompareLeft_ProfileCriteriaVals.get(index);
        }
        // Marital Status values are shown exactly as stored. All other values are shortened.
        if (!key.equalsIgnoreCase("Marital Status"))
            val = Utils.GetShortNameExceptForCountryAndAgeFor(val, key);
        return val;
    }
	
	private void UpdateComparePage(boolean bResetPosition, boolean doRandoms) {
		UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, _mLeftRating,true);		
		UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, _mRightRating,false);

		int tot = MyApplication.mCompareLeft_ProfileCriteriaVals.size();
		String szLeftGroup0 = "";
		if (tot > 0)
			szLeftGroup0 = GetGroupTextForIndex(0, false);		
        // -99 in either rating skips the random sections. They are refreshed only when both
        // ratings are set and doRandoms is true.
        if ((_mLeftRating != -99) && (_mRightRating != -99)) {
            if (doRandoms) {
                UpdateSeeHowYourAgeStuff();
                // The flag tells whether the first left criterion is "Me", in any case.
                UpdateCompareYourselfStuff(szLeftGroup0.equalsIgnoreCase("Me"));
            }
        }
	}
	
	/**
	 * "Me" always gets the user icon. Otherwise the delta-based icons are tried first, then each
	 * criterion in this fixed order. The first non-zero result wins, and 0 means no icon was
	 * found.
	 */
	private int GetImageForGroupA() {
		int res = 0;
		if (GroupAIsMe()) {
			res = R.drawable.user_icon_01;
		}
		else {
			// The order matters: when a group has several criteria, the earlier key in this list
			// decides the icon.
			res = GetSingleDeltaBetweenGroups(true);
			if (res == 0)
				res = GetTwoDeltasBetweenGroups(true);
			if (res == 0)
				res = TestImageForGroupA("gender");
			if (res == 0)
				res = TestImageForGroupA("age");
			if (res == 0)
				res = TestImageForGroupA("marital status");
			if (res == 0)
				res = TestImageForGroupA("children");
			if (res == 0)
				res = TestImageForGroupA("profession");
			if (res == 0)
				res = TestImageForGroupA("weight");
			if (res == 0)
				res = TestImageForGroupA("sport");
			if (res == 0)
				res = TestImageForGroupA("sex");
			if (res == 0)
				res = TestImageForGroupA("net income");
			if (res == 0)
				res = TestImageForGroupA("country");
			if (res == 0)
				res = TestImageForGroupA("Political Party");
			if (res == 0)
				res = TestImageForGroupA("state");
		}
		return res;
	}

	private int GetImageForGroupB() {
		int res = 0;
		// The world group always gets the crowd icon. Otherwise the same lookup order as group A
		// is used, but against the explore criteria.
		if (GroupBIsWorld()) {
			res = R.drawable.crowd_rating_icon;
		}
		else {
			res = GetSingleDeltaBetweenGroups(false);
			if (res == 0)
				res = GetTwoDeltasBetweenGroups(false);
			if (res == 0)
				res = TestImageForGroupB("gender");
			if (res == 0)
				res = TestImageForGroupB("age");
			if (res == 0)
				res = TestImageForGroupB("marital status");
			if (res == 0)
				res = TestImageForGroupB("children");
			if (res == 0)
				res = TestImageForGroupB("profession");
			if (res == 0)
				res = TestImageForGroupB("weight");
			if (res == 0)
				res = TestImageForGroupB("sport");
			if (res == 0)
				res = TestImageForGroupB("sex");
			if (res == 0)
				res = TestImageForGroupB("net income");
			if (res == 0)
				res = TestImageForGroupB("country");
			if (res == 0)
				res = TestImageForGroupB("Political Party");
			if (res == 0)
				res = TestImageForGroupB("state");
		}
		return res;
	}

	
	/**
	 * Keys are matched ignoring case, and only the first match is used. Returns 0 when the key is
	 * absent.
	 */
	private int TestImageForGroupA(String in_key) {
		int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
		for (int k=0;k<tot;k++) {
			String key = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(k);
			if (key.equalsIgnoreCase(in_key)) {
				String val = MyApplication.mCompareLeft_ProfileCriteriaVals.get(k);
				return Utils.GetIconForKeyAndVal(key, val);
			}
		}
		return 0;
	}

	/**
	 * Same as group A, but reads the explore criteria lists.
	 */
	private int TestImageForGroupB(String in_key) {
		int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int k=0;k<tot;k++) {
			String key = MyApplication.mExplore_ProfileCriteriaKeys.get(k);
			if (key.equalsIgnoreCase(in_key)) {
				String val = MyApplication.mExplore_ProfileCriteriaVals.get(k);
				return Utils.GetIconForKeyAndVal(key, val);
			}
		}
		return 0;
	}

	/**
	 * Scans the left-group criteria in order against the explore criteria and returns the icon for
	 * the first key present in both with a different value (case ignored). isLeft picks whose
	 * value supplies the icon. Returns 0 when no key is shared with a differing value, including
	 * when either list is empty. Keys and values are read by the same index, so each pair of lists
	 * must stay the same length.
	 */
	private int GetSingleDeltaBetweenGroups(boolean isLeft) {
		
		int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size(), cnt = 0, totB = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int i=0; i<tot; i++) {
			
			String leftKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i).toLowerCase();
			String leftVal = MyApplication.mCompareLeft_ProfileCriteriaVals.get(i).toLowerCase();
			
			if (leftKey != null) {
				
				for (int j=0; j<totB; j++) {
					
					String rightKey = MyApplication.mExplore_ProfileCriteriaKeys.get(j).toLowerCase();
					String rightVal = MyApplication.mExplore_ProfileCriteriaVals.get(j).toLowerCase();
					
					if (rightKey == null) {
						continue;
					}
					
					// The first criterion with the same key but a different value decides the icon
					if (leftKey.equalsIgnoreCase(rightKey) && !leftVal.equalsIgnoreCase(rightVal)) {
						cnt++;
						if (isLeft) {
							return Utils.GetIconForKeyAndVal(leftKey, leftVal);
						}
						return Utils.GetIconForKeyAndVal(rightKey, rightVal);
					}
				}
			}
		}
		
		return 0;
	}
	
	private int GetTwoDeltasBetweenGroups(boolean isLeft) {
		int progressDice = 0;
		progressDice = GetSingleDeltaBetweenGroups(isLeft);
		return progressDice;
	}
	
	/**
	 * Returns UsersPercentForLevel from the entry at iIndex. A missing field, an out-of-range
	 * index or a non-object entry all give 0, so 0 also means no data and -1 is never returned.
	 */
	private int GetHappyPercentFrom(JSONArray Data, int iIndex) {
	
		try {
			JSONObject Obj = Data.getJSONObject(iIndex);
			
			int i = Utils.GetIntFromDictWithDef(Obj, "UsersPercentForLevel", -1);
			if (i != -1) {
				return i;
			}
		} catch (JSONException e) {
		}
		return 0;
	}
	
	/**
	 * True only for exactly one value equal to "Me" (case ignored). Keys are not checked.
	 */
	private boolean GroupAIsMe() {
		
		if (MyApplication.mCompareLeft_ProfileCriteriaVals.size() == 1) {
			
			if (MyApplication.mCompareLeft_ProfileCriteriaVals.get(0).equalsIgnoreCase("Me")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty explore value list is treated as the whole world.
	 */
	private boolean GroupBIsWorld() {

		if (MyApplication.mExplore_ProfileCriteriaVals.size() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a phrase to append to a sentence, or "" when there is no component or its Name is
	 * empty. A Type containing "Page" drops "their", for example Name "Work" gives " with 'Work'".
	 */
	private String CalcWithTheir() {
		
		String res = "";
		if (MyApplication.mExplore_ComponentDict != null) {
		
			String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
			String szRelationship = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
			if (szRelationship.length() > 0) {
				
				if (Type.contains("Page")) {
					res = " with '" + szRelationship + "'";
				}
				else {
					res = " with their '" + szRelationship + "'";
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Replaces both comparison lists with new ones on every call and sets _CompareYourselfText.
	 * Keys and values are appended in pairs, so the lists stay the same length.
	 */
	private void UpdateCompareYourselfStuff(boolean bLeftGroupIsMe) {
		
		String szRelationship = null, Type = "";
		if (MyApplication.mExplore_ComponentDict != null) {
			
			Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
			szRelationship = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
		}
		
		_mCompareYourselfTo_Keys = new ArrayList<String>();
		_mCompareYourselfTo_Vals = new ArrayList<String>();
		
		if (!bLeftGroupIsMe) {
			
			// Randomly compare against either the left group or the explore group
			int sel = Utils.arc4random_uniform(2);
			if (sel == 0) {
				int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
				for (int i=0; i<tot; i++) {
					_mCompareYourselfTo_Keys.add(MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i));
					_mCompareYourselfTo_Vals.add(MyApplication.mCompareLeft_ProfileCriteriaVals.get(i));
				}
			}
			else {
				int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
				for (int i=0; i<tot; i++) {
					_mCompareYourselfTo_Keys.add(MyApplication.mExplore_ProfileCriteriaKeys.get(i));
					_mCompareYourselfTo_Vals.add(MyApplication.mExplore_ProfileCriteriaVals.get(i));
				}
			}
			
			// Joins the short names with ", " in list order, for example "Compare yourself to A,
			// B". Marital Status values are shown unshortened.
			String trg = "";
			int tot = _mCompareYourselfTo_Vals.size();
			for (int i=0; i<tot; i++) {
				String key = _mCompareYourselfTo_Keys.get(i);
				String val = _mCompareYourselfTo_Vals.get(i);
				
				String t = "";
				if (key.equalsIgnoreCase("Marital Status")) {
					t = val;
				}
				else {
					t = Utils.GetShortNameExceptForCountryAndAgeFor(val, key);
				}

				if (trg.length() > 0) {
					t = trg + ", " + t;
					trg = t;
				}
				else {
					trg = t;
				}
			}
			_CompareYourselfText = "Compare yourself to " + trg;
			return;
		}
	
		// In "me" mode the lists start empty and collect only the user's Gender, Country and next
		// age group.
		if (MyApplication.mExplore_ComponentDict != null) {
			
			if (Type.contains("Page")) {
				_CompareYourselfText = String.format("See how happy you will be with '%s' in the next 5 years...", szRelationship);
			}
			else {
				_CompareYourselfText = String.format("See how happy you will be with your '%s' in the next 5 years...", szRelationship);
			}
		}
		else {
			_CompareYourselfText = "See how happy you will be in the next 5 years...";
		}
		
		JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
		if (UserAttributes != null) {
			
			int tot = UserAttributes.length();
			for (int i=0; i<tot; i++) {
				try {
					JSONObject rec = UserAttributes.getJSONObject(i);
					
					String AttributeKey = Utils.GetStringFromDict(rec, "AttributeKey");
					String AttributeVal = Utils.GetStringFromDict(rec, "AttributeValue");
					
					if (AttributeKey.equalsIgnoreCase("Gender") || AttributeKey.equalsIgnoreCase("Country")) {
						
						_mCompareYourselfTo_Keys.add(AttributeKey);
						_mCompareYourselfTo_Vals.add(AttributeVal);
					}
					
					if (AttributeKey.equalsIgnoreCase("Age")) {
						
						// "80+" has no older bucket, so that age is left out. Any other value must
						// parse as an integer, and a NumberFormatException is not caught by the
						// JSONException handler below.
						if (!AttributeVal.equalsIgnoreCase("80+")) {
							int age = Integer.valueOf(AttributeVal);
							_mCompareYourselfTo_Keys.add(AttributeKey);
							// The age is shifted forward five years to match the "next 5 years"
							// text. For example, a stored "30" looks up the bucket whose Value is
							// 35. If no bucket matches, an empty string is added.
							_mCompareYourselfTo_Vals.add(CalcNextAgeGroup(AttributeKey, age + 5));
						}
					}
					
				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * Only the first attribute whose Key matches is searched, and an empty string is returned once
	 * it is done. Values must equal newAge exactly, so an age between bucket values finds nothing.
	 * "80+" is skipped because it is not numeric.
	 */
	private String CalcNextAgeGroup(String key, int newAge) {
		
		int tot = MyApplication.mArrAttributes.size();
		for (int i=0; i<tot; i++) {
			
			JSONObject rec = MyApplication.mArrAttributes.get(i);
			String thisKey = Utils.GetStringFromDict(rec, "Key");
			if (!thisKey.equalsIgnoreCase(key)) {
				continue;
			}
			
			JSONArray Values = Utils.GetArrayFromDict(rec, "Values");
			if (Values == null) {
				break;
			}
			
			int joj = Values.length();
			for (int j=0; j<joj; j++) {
				try {
					JSONObject val = Values.getJSONObject(j);
					String Value = Utils.GetStringFromDict(val, "Value");
					if (Value.equalsIgnoreCase("80+")) {
						continue;
					}
					
					int age = Integer.valueOf(Value);
					if (age == newAge) {
						return Utils.GetStringFromDict(val, "FilterValue");
					}
				} catch (JSONException e) {
				}
			}
			return "";
		}
		
		return "";
	}
	
	/**
	 * Chooses the attribute named in "See how X affects". It first uses the comma-separated Value
	 * of the category record whose integer Key equals key, without Gender, Country and Profession.
	 * It returns "" when neither source yields a name.
	 */
	private String RandomSelectAgeOrOthers(int key) {
		
		if (MyApplication.mArrCategoriesAvailableProfiles != null && key != -1) {
			
			int tot = MyApplication.mArrCategoriesAvailableProfiles.size();
			for (int i=0; i<tot; i++) {
				
				JSONObject rec = MyApplication.mArrCategoriesAvailableProfiles.get(i);
				
				int recKey = Utils.GetIntFromDictWithDef(rec, "Key", -1);
				if (recKey != -1 && recKey == key) {
			
					String Value = Utils.GetStringFromDict(rec, "Value");
					if (Value.length() > 0) {
						
						MyLog('i', "dbg: ### CategoriesAvailableProfiles: " + Value);
						ArrayList<String> parts = Utils.MySplit(Value, ",");
						ArrayList<String> filteredParts = new ArrayList<String>();
						
						int joj = parts.size();
						for (int j=0; j<joj; j++) {
							String tmp = parts.get(j);
							
							if (tmp.equalsIgnoreCase("Gender") || tmp.equalsIgnoreCase("Country") || tmp.equalsIgnoreCase("Profession")) {
								continue;
							}
							
							filteredParts.add(tmp);
						}
						
						// With exactly one entry left it is returned as is. With none left, the
						// search moves on to later records and then to the fallback.
						if (filteredParts.size() > 1) {
							
							int sel = Utils.arc4random_uniform(filteredParts.size());
							return filteredParts.get(sel);
						}
						else if (filteredParts.size() == 1) {
							
							return filteredParts.get(0);
						}
					}
				}
			}
		}
		
		// Also reached when key is -1, or when no category record gives a usable entry. Every
		// attribute Name except Gender, Country and Profession is a candidate, and one is picked
		// at random.
		if (MyApplication.mArrAttributes != null && MyApplication.mArrAttributes.size() > 0) {
			
			ArrayList<String> filteredParts = new ArrayList<String>();
			
			int joj = MyApplication.mArrAttributes.size();
			for (int j=0; j<joj; j++) {
				String tmp = Utils.GetStringFromDict(MyApplication.mArrAttributes.get(j), "Name");
				
				if (tmp.equalsIgnoreCase("Gender") || tmp.equalsIgnoreCase("Country") || tmp.equalsIgnoreCase("Profession")) {
					continue;
				}
				
				filteredParts.add(tmp);
			}
			
			int sel = Utils.arc4random_uniform(filteredParts.size());
			return filteredParts.get(sel);
		}
		
		return "";
	}
	
	/**
	 * Builds a sentence such as "See how Age affects 'Work'". Without a component it reads "...
	 * affects happiness" without quotes. The icon follows the chosen attribute name.
	 */
	private void UpdateSeeHowYourAgeStuff() {
		
		String szRelationship = "happiness", szAge;
		
		if (MyApplication.mExplore_ComponentDict != null) {
			szRelationship = "'" + Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name") + "'";
			
			int key = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);

			_mSeeHowXAffects = RandomSelectAgeOrOthers(key);
			
			szAge = _mSeeHowXAffects;
		}
		else {
			_mSeeHowXAffects = RandomSelectAgeOrOthers(-1);
			
			szAge = _mSeeHowXAffects;
		}
		
		_CompareSeeHowAgeText = String.format("See how %s affects %s", szAge, szRelationship);
		
		int attrIndex = Utils.GetAttrIndexFromName(_mSeeHowXAffects);
		_CompareSeeHowAgeImageName = Utils.GetAttrIcon(attrIndex, true);
	}
	
	/**
	 * Values of -2 or less are drawn and labelled as 0. A lbl2Id of 0 means there is no second
	 * label. The blue style uses one colour for both bar and fill with white text. Otherwise the
	 * bar is dark teal on a light grey fill with teal text.
	 */
	private void UpdateProgressBar(int barId, int lbl1Id, int lbl2Id, float in_val, boolean asBlue) {
		
		iOSCircleProgressBar bar1 = (iOSCircleProgressBar)findViewById(barId);
		FontableTextView lbl1 = (FontableTextView)findViewById(lbl1Id);

		float val = in_val;
		
		if (val <= -2) {
			val = 0;
		}

		if (asBlue) {
			bar1.SetCircleWithValueAndBarColorAndFillColor(val, Utils.ColorWithRGB(53, 189, 218), Utils.ColorWithRGB(53, 189, 218));

			lbl1.setTextColor(Color.WHITE);
			if (lbl2Id != 0) {
				FontableTextView lbl2 = (FontableTextView)findViewById(lbl2Id);
				lbl2.setTextColor(Color.WHITE);
			}
		}
		else {
			bar1.SetCircleWithValueAndBarColorAndFillColor(val, Utils.ColorWithRGB(29, 111, 123), Utils.ColorWithRGB(238, 238, 238));

			lbl1.setTextColor(Utils.ColorWithRGB(29, 111, 123));
			if (lbl2Id != 0) {
				FontableTextView lbl2 = (FontableTextView)findViewById(lbl2Id);
				lbl2.setTextColor(Utils.ColorWithRGB(29, 111, 123));
			}
		}
		lbl1.setText(NumToText(val));
	}
	
	private void ResetComparePageVisibility(boolean bFromRestoreInstance) {
		
		// Puts _mPercent31 back to -1, its starting value.
		_mPercent31 = -1;
	}
	
	/**
	 * Category i gets icon i+1, with the same colour for both circle arguments and an image width
	 * of 24 dp converted to pixels.
	 */
	private void InitChatsPage() {
		
		iOSCircleView imgIcon1 = (iOSCircleView) findViewById(R.id.imgIcon1);
		imgIcon1.SetCircleWithColor(Utils.ColorForCategory(0), Utils.ColorForCategory(0), R.drawable.molecule_icon_01);
		imgIcon1.setImageWidth(Splash.CalcDPIToReal(this, 24));
		
		iOSCircleView imgIcon2 = (iOSCircleView)findViewById(R.id.imgIcon2);
		imgIcon2.SetCircleWithColor(Utils.ColorForCategory(1), Utils.ColorForCategory(1), R.drawable.molecule_icon_02);
		imgIcon2.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon3 = (iOSCircleView)findViewById(R.id.imgIcon3);
		imgIcon3.SetCircleWithColor(Utils.ColorForCategory(2), Utils.ColorForCategory(2), R.drawable.molecule_icon_03);
		imgIcon3.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon4 = (iOSCircleView)findViewById(R.id.imgIcon4);
		imgIcon4.SetCircleWithColor(Utils.ColorForCategory(3), Utils.ColorForCategory(3), R.drawable.molecule_icon_04);
		imgIcon4.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon5 = (iOSCircleView)findViewById(R.id.imgIcon5);
		imgIcon5.SetCircleWithColor(Utils.ColorForCategory(4), Utils.ColorForCategory(4), R.drawable.molecule_icon_05);
		imgIcon5.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon6 = (iOSCircleView)findViewById(R.id.imgIcon6);
		imgIcon6.SetCircleWithColor(Utils.ColorForCategory(5), Utils.ColorForCategory(5), R.drawable.molecule_icon_06);
		imgIcon6.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon7 = (iOSCircleView)findViewById(R.id.imgIcon7);
		imgIcon7.SetCircleWithColor(Utils.ColorForCategory(6), Utils.ColorForCategory(6), R.drawable.molecule_icon_07);
		imgIcon7.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon8 = (iOSCircleView)findViewById(R.id.imgIcon8);
		imgIcon8.SetCircleWithColor(Utils.ColorForCategory(7), Utils.ColorForCategory(7), R.drawable.molecule_icon_08);
		imgIcon8.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon9 = (iOSCircleView)findViewById(R.id.imgIcon9);
		imgIcon9.SetCircleWithColor(Utils.ColorForCategory(8), Utils.ColorForCategory(8), R.drawable.molecule_icon_09);
		imgIcon9.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon10 = (iOSCircleView)findViewById(R.id.imgIcon10);
		imgIcon10.SetCircleWithColor(Utils.ColorForCategory(9), Utils.ColorForCategory(9), R.drawable.molecule_icon_10);
		imgIcon10.setImageWidth(Splash.CalcDPIToReal(this, 24));
	}
	
	/**
	 * Dragging is off, so the page changes only from code. Pages are added left, middle, right as
	 * indices 0, 1, 2, and the pager starts on the middle page.
	 */
	private void InitComparePages() {
		
		mComparePagesContainer = (HorizontalPager)findViewById(R.id.comparePagesContainer);
		mComparePagesContainer.setAllowDragging(false);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View myView = inflater.inflate(R.layout.compare_page_left, null);
		mComparePagesContainer.addView(myView);

		myView = inflater.inflate(R.layout.compare_page_middle, null);
		mComparePagesContainer.addView(myView);

		myView = inflater.inflate(R.layout.compare_page_right, null);
		mComparePagesContainer.addView(myView);
		
		mComparePagesContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
            }

            @Override
            public void onViewScrollFinished(int currentPage) {
            }
		});
		mComparePagesContainer.setCurrentPage(1);
	}
	
	/**
	 * The order in which pages are added fixes the tab indices used by GotoTab and UpdateTabs: 0
	 * invitations, 1 chats, 2 explore, 3 compare. The last tab is restored from kPref_LastTab
	 * (default 0) without animation.
	 */
	private void InitTabScreens() {
		
		mTabScreensContainer = (HorizontalPager)findViewById(R.id.tabScreensContainer);
		mTabScreensContainer.setAllowDragging(true);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View myView = inflater.inflate(R.layout.main_page_invitations, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_chats, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_explore, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_compare, null);
		mTabScreensContainer.addView(myView);
		
		mTabScreensContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
            }

            @Override
            public void onViewScrollFinished(int currentPage) {
            }
		});

		int tab = Prefs.getIntPref(this, "kPref_LastTab", 0);
		GotoTab(tab, true, false, false);
	}
	
	/**
	 * A tab outside 0..3 sends no event and sets no tab name, but the pager still moves and the
	 * page is still stored. Both lists are refreshed before the page changes.
	 */
	private void GotoTab(int tab, boolean bFromOnCreate, boolean bIncreaseShareCounter, boolean bAnimate) {
		
		switch (tab) {
			
			case 0:

				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedInvitationsTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "InvitationsTab");
				break;
			case 1:
				
				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedChatsTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "ChatsTab");
				break;
			case 2:

				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedExploreTab", false, false, true, true);

				MyApplication.getInstance().SetNowInTab(this, "ExploreTab");
				break;
			case 3:
				
				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedCompareTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "CompareTab");
				break;
			
			default:
				break;
		}

		ResetSlidedCells(true);
		ResetSlidedCells(false);
		
		MyApplication.UpdatePushwooshWithTab(tab);
		
		if (bAnimate) {
			mTabScreensContainer.setCurrentPageAnimated(tab);
		}
		else {
			mTabScreensContainer.setCurrentPage(tab);
		}
		
		UpdateTabs(tab, bFromOnCreate);
		
		if (bIncreaseShareCounter) {
			Utils.IncreaseActionsCounterForFacebookShare(this, 0);
		}
	}
	
	private void ResetSlidedCells(boolean bMyChats) {
		
		if (bMyChats) {
			UpdateChatsList();
		}
		else {
			UpdateExploreList();
		}
	}
	
	/**
	 * When the menu is on, Done and Back are hidden and Menu is shown; otherwise the reverse.
	 */
	private void UpdateMenuAndBackButtonsWithMenuOn(boolean bMenuOn) {
		
		findViewById(R.id.btnDone).setVisibility( bMenuOn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnBack).setVisibility( bMenuOn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnMenu).setVisibility( bMenuOn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Stores the page every time so the next launch reopens it. The chats teaser runs only on a
	 * real switch into chats outside creation, so the comparison must come before _mSelectedTab is
	 * updated.
	 */
	private void UpdateTabs(int page, boolean bFromOnCreate) {
		
		FontableTextView btn = (FontableTextView)findViewById(R.id.lblTitle);

		Prefs.setIntPref(this, "kPref_LastTab", page);
		
		if (_mSelectedTab != page) {
			
			if (page == 1 && !bFromOnCreate) {
				
				HandleChatsListTeaser("UpdateTabs", false);
			}
		}
		_mSelectedTab = page;
		
		switch (page) {
			
			case 0:
				btn.setText(getString(R.string.title_invitations));
				break;
				
			case 1:
				btn.setText(getString(R.string.title_chats));
				break;
				
			case 2:
				btn.setText(getString(R.string.title_explore));
				break;

			case 3:
				btn.setText(getString(R.string.title_compare));
				break;

			default:
				break;
		}
		
		ImageView btn1 = (ImageView)findViewById(R.id.btnInvitations);
		// The current tab's button is disabled, so tapping it again does nothing.
		btn1.setBackgroundResource( page == 0 ? R.drawable.bottonbar_icon_01_blue : R.drawable.bottonbar_icon_01_gray );
		RelativeLayout btn1Rel = (RelativeLayout)findViewById(R.id.relInvitations);
		btn1Rel.setEnabled( page == 0 ? false : true);
		
		ImageView btn2 = (ImageView)findViewById(R.id.btnChats);
		btn2.setBackgroundResource( page == 1 ? R.drawable.bottonbar_icon_02_blue : R.drawable.bottonbar_icon_02_gray );
		RelativeLayout btn2Rel = (RelativeLayout)findViewById(R.id.relChats);
		btn2Rel.setEnabled( page == 1 ? false : true);

		ImageView btn3 = (ImageView)findViewById(R.id.btnExplore);
		btn3.setBackgroundResource( page == 2 ? R.drawable.bottonbar_icon_03_blue : R.drawable.bottonbar_icon_03_gray );
		RelativeLayout btn3Rel = (RelativeLayout)findViewById(R.id.relExplore);
		btn3Rel.setEnabled( page == 2 ? false : true);

		ImageView btn4 = (ImageView)findViewById(R.id.btnCompare);
		btn4.setBackgroundResource( page == 3 ? R.drawable.bottonbar_icon_06_blue : R.drawable.bottonbar_icon_06_gray );
		RelativeLayout btn4Rel = (RelativeLayout)findViewById(R.id.relCompare);
		btn4Rel.setEnabled( page == 3 ? false : true);
	}

	// While the indicator spins, the menu, new post and invitation buttons are blocked
	private void TurnRotatingIndicatorOnOff(boolean bOn) {
		// Acts only on a change of state, so repeated calls neither restart the animation nor
		// re-run the button updates.
		if (bOn != bActIndIsOn) {
			bActIndIsOn = bOn;
			((ImageButton) findViewById(R.id.btnMenu)).setEnabled(!bOn);
			((RelativeLayout) findViewById(R.id.relNewPost)).setEnabled(!bOn);
			BlockAcceptAndReject(bOn);
			ImageView actInd = (ImageView) findViewById(R.id.actInd);
			if (bOn) {
				actInd.setImageResource(R.anim.xml_rotate_white);
				actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
			} else {
				actInd.clearAnimation();
				actInd.setImageResource(0);
			}
		}
	}

	private void BlockAcceptAndReject(boolean bForceBlock) {
		boolean bCanReject;
		// Reject counts as possible with exactly one invitation, or when the invitation at index 1
		// validates. Both Accept and both Reject buttons are enabled together when either reject
		// or accept is possible.
		if (MyApplication.mArrInvitations.size() != 1 && !Utils.ValidateInvitationAtIndex(1)) {
			bCanReject = false;
		} else {
			bCanReject = true;
		}
		boolean bCanAccept;
		if (MyApplication.mArrInvitations.size() > 0 && Utils.ValidateInvitationAtIndex(0)) {
			bCanAccept = true;
		} else {
			bCanAccept = false;
		}
		boolean bCanSwipe;
		if (MyApplication.mArrInvitations.size() > 1) {
			bCanSwipe = true;
		} else {
			bCanSwipe = false;
		}
		// A forced block overrides every computed permission, so nothing can be pressed while a
		// request runs.
		if (bForceBlock) {
			bCanReject = false;
			bCanAccept = false;
			bCanSwipe = false;
		}
		((Button) findViewById(R.id.btnAccept1)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnReject1)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnAccept2)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnReject2)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnInvitationLeft1)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationLeft2)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationRight1)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationRight2)).setEnabled(bCanSwipe);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returned result clears the compare flag; only codes 17, 18 and 20 set it back to
		// true. Codes not listed, such as 7 and 19, do nothing else.
		mNeedToQueryCompares = false;
		switch (requestCode) {
			case APP_REQUEST_NICKNAME:
				HandleGetNickNameResult(resultCode, data);
				break;
			case APP_REQUEST_SLIDER:
				HandleGetSliderResult(resultCode, data, true);
				break;
			case APP_REQUEST_SELECT_PROFILES_EXPLORE:
				HandleSelectedProfiles(resultCode, data);
				break;
			case APP_REQUEST_RATE_MOLECULE_ITEM:
				HandleGetSliderResult(resultCode, data, false);
				break;
			case APP_REQUEST_POPUP_MOLECULE_FOR_EXPLORE:
				btnAfterShowMoleculeDialog(false);
				break;
			case APP_REQUEST_HAPPINESS_COMPONENT_FOR_EXPLORE:
				HandleHappinessComponent(resultCode, data);
				break;
			case APP_REQUEST_CREATE_NEW_POST:
				HandleCreateNewsPost(resultCode, data);
				break;
			case APP_REQUEST_GOTO_CHAT_PAGE:
				HandleReturnedFromChatPage(resultCode, data);
				break;
			case APP_REQUEST_EDIT_PROFILE:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case APP_REQUEST_SETTINGS:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case APP_REQUEST_EDIT_MOLECULE:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case APP_REQUEST_MENU:
				btnPopupMenuOptionSelected(resultCode);
				break;
			case APP_REQUEST_REPORT_GROUP:
				btnOkOnReportGroupPressed(resultCode, data);
				break;
			case APP_REQUEST_LEAVE_GROUP:
				LeaveGroup(resultCode);
				break;
			case APP_REQUEST_POPUP_MOLECULE_FOR_ACCEPT:
				btnAfterShowMoleculeDialog(true);
				break;
			case APP_REQUEST_SELECT_PROFILES_COMPARE_DREAM:
				mNeedToQueryCompares = true;
				HandleSelectedProfilesCompareDream(resultCode, data);
				break;
			case APP_REQUEST_PROFILE_LIST:
				mNeedToQueryCompares = true;
				HandleSelectedProfilesList(resultCode, data);
				break;
			case 20:
				mNeedToQueryCompares = true;
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case APP_REQUEST_MY_COMPANIONS:
				HandleMyCompanions(resultCode, data);
				break;
			case APP_REQUEST_SIGN_UP:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			default:
				break;
		}
	}

	private void ShowAlert(String text) {
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	public void CancelAllHttpTasks() {
		if (mHttpTasks != null) {
			// Always takes the head of the list until it is empty. bCanceled is set before
			// cancel(true) so the task can see it was dropped.
			while (mHttpTasks.size() > 0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}
		// a canceled FindPostsByCodes reaches neither of its handlers, which clear this flag
		MyApplication.mNowQueryingByCode = false;
	}

	// Builds the query string from jsonParams and starts the request; returns null when offline
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		HttpTask tsk;
		if (!Utils.IsInternetConnected(this)) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			// When offline the alert is shown and null is returned. Callers register the task and
			// start the indicator only for a non-null result.
			tsk = null;
		} else {
			tsk = new HttpTask();
			if (tsk != null) {
				// Values are joined unencoded in the order of names(). Callers encode free text
				// with urlEncodeParam first. For example {"responseType":"json","PostCode":5}
				// becomes "responseType=json&PostCode=5".
				String params = "";
				if (jsonParams != null && jsonParams.length() > 0) {
					int tot = jsonParams.length();
					JSONArray names = jsonParams.names();
					for (int i = 0; i < tot; i++) {
						try {
							String name = names.getString(i);
							String text = Utils.GetStringFromDict(jsonParams, name);
							if (i == 0) {
								params = params + String.format("%s=%s", name, text);
							} else {
								params = params + String.format("&%s=%s", name, text);
							}
						} catch (JSONException e) {
						}
					}
				}
				tsk.bCanceled = false;
				// Only commands starting with "UpdateUser" use POST; all others use GET.
				if (cmd.startsWith("UpdateUser")) {
					tsk.bUsePostHttp = true;
				} else {
					tsk.bUsePostHttp = false;
				}
				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
				tsk.mCtx = this;
				// Each started task gets the next id from a counter that starts at 1.
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;
				// From API 11 the thread-pool executor lets several requests run at once, instead
				// of one after another.
				if (Build.VERSION.SDK_INT >= 11) {
					tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cmd});
				} else {
					tsk.execute(new String[]{cmd});
				}
			}
		}
		return tsk;
	}

	private void SendUserChangedRatingToServer(String szChanges) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("HappinessRatingUpdates", Utils.urlEncodeParam(szChanges));
			String baseUrl = GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "NotifyUserHappinessRatingUpdate", params, false);
			if (task != null) {
				// Not in mHttpTasks: the molecule popup shown next pauses Main, and onPause cancels
				// those, which would drop this reply and leave Back disabled.
				TurnRotatingIndicatorOnOff(true);
				((ImageButton) findViewById(R.id.btnBack)).setEnabled(false);
			}
		} catch (JSONException e) {
		}
	}

	private void completeOk() {
		MyLog('i', "dbg: ### UpdateUserChangedRating OK ###");
		TurnRotatingIndicatorOnOff(false);
		((ImageButton) findViewById(R.id.btnBack)).setEnabled(true);
	}

	private void completeErr(String error) {
		MyLog('i', "dbg: ### UpdateUserChangedRating Error: " + error);
		((ImageButton) findViewById(R.id.btnBack)).setEnabled(true);
	}

	// Adjusts the likes counter of the explore record with the given code
	public static void UpdateExploreRecord(int postCode, boolean wasLiked) {
		int tot = MyApplication.mArrExploreResults.size();
		int i = 0;
		while (i < tot) {
			JSONObject rec = MyApplication.mArrExploreResults.get(i);
			// Records without a Code (read as -1) never match. Only the first matching record is
			// changed.
			int Code = Utils.GetIntFromDictWithDef(rec, "Code", -1);
			if (Code == -1 || Code != postCode) {
				i++;
				continue;
			}
			int newVal = 0;
			// A missing LikesNumber counts as 0, and an unlike never goes below 0. For example, a
			// missing count liked becomes 1, and 0 unliked stays 0.
			int LikesNumber = Utils.GetIntFromDictWithDef(rec, "LikesNumber", -1);
			if (LikesNumber != -1) {
				newVal = LikesNumber;
			}
			if (wasLiked) {
				newVal++;
			} else if (newVal > 0) {
				newVal--;
			}
			try {
				rec.put("LikesNumber", newVal);
			} catch (JSONException e) {
			}
			break;
		}
	}

	private void ServerUnlikeGroup(int postCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);
			// The like state and counter change before the request is sent. Only one pending code
			// is kept, and the error handler reverses whichever code was stored last.
			_mLikingCode = postCode;
			Utils.MarkGroup(this, _mLikingCode, false);
			UpdateExploreRecord(_mLikingCode, false);
			UpdateExploreList();
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "PostUnlike", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void PostUnlikeError(String message) {
		MyLog('e', "dbg: ### Send ServerUnlikeGroup Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		// Reverses the unlike that ServerUnlikeGroup applied before sending.
		Utils.MarkGroup(this, _mLikingCode, true);
		UpdateExploreRecord(_mLikingCode, true);
		UpdateExploreList();
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	private void PostUnlikeOk() {
		MyLog('e', "dbg: ### Send ServerUnlikeGroup Ok");
		TurnRotatingIndicatorOnOff(false);
	}

	private void ServerLikeGroup(int postCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);
			_mLikingCode = postCode;
			Utils.MarkGroup(this, _mLikingCode, true);
			UpdateExploreRecord(_mLikingCode, true);
			UpdateExploreList();
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "PostLike", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void PostLikeError(String message) {
		MyLog('e', "dbg: ### Send ServerLikeGroup Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		// Reverses the like that ServerLikeGroup applied before sending.
		Utils.MarkGroup(this, _mLikingCode, false);
		UpdateExploreRecord(_mLikingCode, false);
		UpdateExploreList();
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	private void PostLikeOk() {
		MyLog('e', "dbg: ### Send ServerLikeGroup Ok");
		TurnRotatingIndicatorOnOff(false);
	}

	private void ServerLeaveGroup(int discussionCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", discussionCode);
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "UnregisterPostMember", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void UnregisterPostMemberError(String message) {
		MyLog('e', "dbg: ### Send UnregisterPostMembe Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	private void UnregisterPostMemberOk() {
		MyLog('e', "dbg: ### Send UnregisterPostMembe Ok");
		TurnRotatingIndicatorOnOff(false);
		// CalcGroupFlags runs before the flags below choose the message. A one-on-one chat takes
		// precedence over contributor status.
		CalcGroupFlags(mSelectedRec);
		if (_mOneOnOneChat) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_chat),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
		} else if (_mImInContributorStatus) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_group),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
		} else {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_stopped_following),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
		}
		TriggerChatsAndInvitationsQuery(100L);
	}

	private void ServerReportDiscussion(int discussionCode, String details) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("ReportType", "Post");
			params.put("ItemCode", discussionCode);
			params.put("Details", Utils.urlEncodeParam(details));
			String baseUrl = GetServerURL(this) + "/appglobals/";
			HttpTask task = StartHttpTask(baseUrl, "ReportOnSystem", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void ReportOnSystemError(String message) {
		MyLog('e', "dbg: ### Send ReportOnSystem Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	private void ReportOnSystemOk() {
		MyLog('e', "dbg: ### Send ReportOnSystem Ok");
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.report_sent), getString(R.string.done),
				APP_REQUEST_DO_NOTHING);
	}

	private void QueryCompareRatings() {
		// -99 marks all ratings as unknown, and the page is redrawn with them before the new query
		// starts.
		_mLeftRating = -99.0F;
		_mRightRatingDict = null;
		_mRightRating = -99.0F;
		UpdateComparePage(true, true);
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			String AttributesList = GetRightAttributes();
			// UserAttributes is always sent, even when there are no criteria.
			if (AttributesList.length() > 0) {
				params.put("UserAttributes", Utils.urlEncodeParam(AttributesList));
			} else {
				params.put("UserAttributes", Utils.urlEncodeParam(""));
			}
			// The selected component narrows the query to a page, sub category or category
			if (MyApplication.mExplore_ComponentDict != null) {
				String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
				int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
				// Test order matters: "SubCategory" also contains "Category", so Page and
				// SubCategory must be checked before Category. At most one of the three codes is
				// non-zero; an unmatched type sends all three as 0.
				if (Type.contains("Page")) {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", Code);
				} else if (Type.contains("SubCategory")) {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", Code);
					params.put("PageCode", 0);
				} else if (Type.contains("Category")) {
					params.put("CategoryCode", Code);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", 0);
				} else {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", 0);
				}
			} else {
				params.put("CategoryCode", 0);
				params.put("SubCategoryCode", 0);
				params.put("PageCode", 0);
			}
			String baseUrl = GetServerURL(this) + "/Users/";
			// The copy is made through toString, so the session id is removed only from the logged
			// copy and is still sent.
			JSONObject loggedParams = new JSONObject(params.toString());
			loggedParams.remove("CurrentSessionId");
			MyLog('e', "dbg: ### Query RIGHT: " + loggedParams.toString());
			HttpTask task = StartHttpTask(baseUrl, "CalculateDetailedUsersHappinessRatingRight", params, false);
			if (task != null) {
				// This query registers its task but does not start the rotating indicator.
				mHttpTasks.add(task);
			}
		} catch (JSONException e) {
		}
	}

	// Joins the explore profile criteria as "key = value || key = value ..."
	private String GetRightAttributes() {
		String res = "";
		// Keys and values are parallel lists, so the value list must be at least as long as the
		// key list. For example, keys [Age, Gender] with values [30, F] give "Age = 30 || Gender =
		// F".
		int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int i = 0; i < tot; i++) {
			String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
			if (res.length() > 0) {
				res = res + " || ";
			}
			res = res + szKey + " = " + szVal;
		}
		return res;
	}

	private float GetMyRatingForComponent(JSONObject componentDict) {
		float rating = 0.0F;
		if (MyApplication.mUserDict != null) {
			if (componentDict == null) {
				// With no component selected, the overall HappinessRate is used. When there is no
				// user dictionary, the result stays 0.
				rating = Float.valueOf(Utils.GetStringFromDict(MyApplication.mUserDict, "HappinessRate"));
			} else {
				String Type = Utils.GetStringFromDict(componentDict, "Type");
				int Code = Utils.GetIntFromDict(componentDict, "Code");
				JSONObject group = new JSONObject();
				try {
					// Drops the first seven characters of Type, so a type shorter than seven
					// characters throws StringIndexOutOfBoundsException.
					group.put("TargetHapinessRateType", Type.substring(7));
					group.put("TargetHapinessRateItemCode", Code);
					rating = GetMyMatchingRating(group);
				} catch (JSONException e) {
				}
			}
		}
		return rating;
	}

	private void QueryLeftGroupRating() {
		_mLeftRating = GetMyRatingForComponent(MyApplication.mExplore_ComponentDict);
	}

	private void QueryRightGroupRatingError(String message, String cmd) {
		MyLog('e', "dbg: ### Send " + cmd + " Error: " + message);
		_mLeftRating = -99.0F;
		_mRightRatingDict = null;
		_mRightRating = -99.0F;
		UpdateComparePage(true, true);
		// Both the failure and the success paths end here, so completion is checked either way.
		MaybeCompareAndExploreDone();
	}

	// The reply is either a JSON dictionary or a bare rating number
	private void QueryRightGroupRatingOk(String msg, String cmd) {
		MyLog('e', "dbg: ### Send " + cmd + " Ok");
		MyLog('e', "dbg: ### Group: " + msg);
		// The left rating is computed locally when the right reply arrives, so both sides reflect
		// the same moment.
		QueryLeftGroupRating();
		_mRightRatingDict = null;
		// -2 marks a reply with no usable rating, and -99 marks a cleared or failed query. A
		// HapinessRating of -1 is treated as absent and leaves -2.
		_mRightRating = -2.0F;
		if (msg != null && msg.length() > 0) {
			try {
				_mRightRatingDict = new JSONObject(msg);
				float val = Utils.GetFloatFromDict(_mRightRatingDict, "HapinessRating");
				if (val != -1.0F) {
					_mRightRating = val;
				}
				_mUsersHappierThanMePercent = Utils.GetIntFromDict(_mRightRatingDict, "UsersHappierThanMe_Percent");
				MyLog('v', "dbg: Users happier than me=" + _mUsersHappierThanMePercent);
			} catch (JSONException e) {
				_mRightRatingDict = null;
				// A bare number reply builds a one-key dictionary only when it is 0 or more. A
				// negative value keeps the rating but leaves the dictionary null.
				_mRightRating = Float.valueOf(msg);
				if (_mRightRating >= 0.0) {
					_mRightRatingDict = new JSONObject();
					try {
						_mRightRatingDict.put("HapinessRating", _mRightRating);
					} catch (JSONException e1) {
						_mRightRatingDict = null;
					}
				}
			}
		}
		UpdateComparePage(true, true);
		UpdateExplorePage(true);
		MaybeCompareAndExploreDone();
	}

	// Queries at most 20 of the explore codes
	private void QueryPostsByCodes() {
		// Skipped while mNowQueryingByCode is set. Both the Ok and the Error handlers clear it.
		if (!MyApplication.mNowQueryingByCode) {
			MyApplication.mNowQueryingByCode = true;
			String szCodes = "";
			int tot = MyApplication.mArrExploreCodes.size();
			int i = 0;
			// Sends at most the first 20 codes as a comma list. For example [12, 7, 40] gives
			// "12,7,40".
			for (int counter = 0; i < tot && counter < 20; counter++, i++) {
				Integer Code = MyApplication.mArrExploreCodes.get(i);
				if (szCodes.length() == 0) {
					szCodes = Code.toString();
				} else {
					szCodes = szCodes + "," + Code.toString();
				}
			}
			JSONObject params = new JSONObject();
			try {
				params.put("responseType", "json");
				params.put("CurrentSessionId", MyApplication.mSessionId);
				params.put("PostsCodes", szCodes);
				params.put("FullPostDetails", 0);
				params.put("OnlyMessagesCodes", 1);
				String baseUrl = GetServerURL(this) + "/Posts/";
				HttpTask task = StartHttpTask(baseUrl, "FindPostsByCodes", params, true);
				if (task != null) {
					mHttpTasks.add(task);
				}
			} catch (JSONException e) {
			}
		}
	}

	private void QueryPostsByCodesError(String message) {
		MyLog('e', "dbg: ### Send QueryPostsByCodes Error: " + message);
		UpdateExplorePage(false);
		MyApplication.mNowQueryingByCode = false;
		MaybeCompareAndExploreDone();
	}

	private void QueryPostsByCodesOk(JSONArray msg, String cmd) {
		MyLog('e', "dbg: ### Send QueryPostsByCodes Ok");
		// A null array leaves the explore data unchanged, but the flag is still cleared and
		// completion is still checked.
		if (msg != null) {
			MyLog('i', String.format("dbg: ### QueryPostsByCode OK, got %d items ###", Integer.valueOf(msg.length())));
			UpdateExploreArrayWithGroups(msg);
			try {
				AddTeasersToExploreList();
			} catch (JSONException e) {
			}
			UpdateExplorePage(false);
		}
		MyApplication.mNowQueryingByCode = false;
		MaybeCompareAndExploreDone();
	}

	/**
	 * Appends every record in src to the explore results and drops each record's code from
	 * mArrExploreCodes. A null src clears and saves both lists instead.
	 */
	private void UpdateExploreArrayWithGroups(JSONArray src)
	{
		if(src != null)
		{
			// Create a copy of the array
			ArrayList<JSONObject> arrToCheck = new ArrayList<JSONObject>();
			int tot = src.length();
			for(int i = 0; i < tot; i++)
			{
				try {
					// The toString round trip gives an independent copy, so src is not shared. The
					// same copy goes into both lists. Elements that are not objects are skipped.
					JSONObject rec = new JSONObject(src.getJSONObject(i).toString());
					MyApplication.mArrExploreResults.add(rec);
					arrToCheck.add(rec);
				} catch (JSONException e) {
				}
			}
			
			// Now remove all get posts by code that are not needed
			while( arrToCheck.size() > 0 )
			{
				// Each pass removes one matched record from arrToCheck and its code from
				// mArrExploreCodes, then rescans from the start because removal shifts indices.
				// Example: codes [5,7,9] and records with Code 7 and 5 leave codes [9], the codes
				// that still have no fetched record.
				tot = MyApplication.mArrExploreCodes.size();
				int i;
				for(i = 0; i < tot; i++)
				{
					Integer oldCode = MyApplication.mArrExploreCodes.get(i);
					// Check if this one exists in the new array
					int joj = arrToCheck.size();
					int j;
					for(j = 0; j < joj; j++)
					{
						int newCode = Utils.GetIntFromDict(arrToCheck.get(j), "Code");
						// oldCode is unboxed here, so this is a numeric comparison, not a
						// reference one.
						if( newCode == oldCode )
						{
							// We have a match. Remove this one from the new array
							arrToCheck.remove(j);
							break;
						}
					}
					// j < joj only when the inner loop broke on a match.
					if( j < joj )
					{
						// We found a match. Remove code from the main code array
						MyApplication.mArrExploreCodes.remove(i);
						break;
					}
				}
				// No remaining code matches any remaining record. Leaving here stops the while
				// loop from repeating forever, and those records still stay in mArrExploreResults.
				if( i >= tot )
				{
					// Bad - the arrToCheck has some unrelated items, jump out
					break;
				}
			}
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
		else
		{
			MyApplication.mArrExploreResults.clear();
			MyApplication.mArrExploreCodes.clear();
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
	}

    private void ServerExplorePeopleLikeMe()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);

	    	// Set current group, sub group or page
	    	if( MyApplication.mExplore_ComponentDict != null )
	    	{
	    		String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
	    		int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
	    		// The order of these tests matters. "SubCategory" also contains "Category", so the
	    		// SubCategory test must come before the Category test, or sub-categories would go
	    		// out as CategoryCode. Exactly one code carries Code and the others are 0. An
	    		// unknown type or a missing component sends all three as 0.
	    		if( Type.contains("Page") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", Code);
	    		}
	    		else if( Type.contains("SubCategory") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", Code);
	    	    	params.put("PageCode", 0);
	    		}
	    		else if( Type.contains("Category") )
	    		{
	    	    	params.put("CategoryCode", Code);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    		else
	    		{
	    			// Undefined
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    	}
	    	else
	    	{
	    		// Undefined
    	    	params.put("CategoryCode", 0);
    	    	params.put("SubCategoryCode", 0);
    	    	params.put("PageCode", 0);
	    	}
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "FindPostsListForPeopleLikeMe", params, true);
	    	if( task != null )
	    		mHttpTasks.add(task);
    	} catch (JSONException e) {
		}
    }
    
    private void ExplorePeopleLikeMeError(String message)
    {
    	MyLog('e', "dbg: ### Send ExplorePeopleLikeMe Error: "+message);
    	// Something is wrong with the query
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    private void ExplorePeopleLikeMeOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send ExplorePeopleLikeMe Ok");
        if(msg != null)
        {
        	MyLog('i', String.format("dbg: ### ExplorePeopleLikeMe OK, got %d items ###", msg.length()));
    		if( msg.length() > 0)
    		{
    			// The codes replace both explore lists and posts are then fetched by code.
    			// Returning here skips MaybeCompareAndExploreDone, so the pending count is not
    			// decreased on this path.
    			UpdateExploreArrayWithCodesOnly(msg);
    			QueryPostsByCodes();
    			return;
    		}
        }
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    /**
     * Builds "key = value" pairs joined by " || ". Example: two attributes give "a = 1 || b = 2".
     * Elements that are not objects are skipped, and no attributes give an empty string.
     */
    private String CalcMyAttributes()
    {
    	String res = "";
    	JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
    	if(UserAttributes != null)
    	{
    		int joj = UserAttributes.length();
    		for(int j = 0; j < joj; j++)
    		{
    			try 
    			{
					JSONObject attr = UserAttributes.getJSONObject(j);
					String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
					String attrVal = Utils.GetStringFromDict(attr, "AttributeValue");
					if(res.length() > 0)
					{
						res += " || ";
					}
					res += String.format("%s = %s", attrKey, attrVal);
				} catch (JSONException e) {
				}
    		}
    	}
		return res;
    }
    
    /**
     * Same "key = value || ..." format as CalcMyAttributes, built from the profile criteria lists.
     */
    private String GetTargetAttributes()
    {
    	String res = "";
    	int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
    	for(int i = 0; i < tot; i++)
    	{
			String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			// Vals is read at the same index as Keys, so both lists must stay the same length and
			// aligned.
			String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
    		
			if(res.length() > 0)
			{
				// Add "||" separator
				res += " || ";
			}
			res += String.format("%s = %s", szKey, szVal);
    	}
		return res;
    }
    
    private void MaybeCompareAndExploreDone()
    {
    	// The count is only decremented while positive, so extra calls never drive it below zero.
    	// The indicator is turned off only by the call that reaches zero.
    	if( _mPendingCompareAndExploreHttpTasks > 0 )
    	{
    		_mPendingCompareAndExploreHttpTasks--;
    		if( _mPendingCompareAndExploreHttpTasks == 0 )
    		{
    			// Stop rotating indicator
    			TurnRotatingIndicatorOnOff(false);
    		}
    	}
    }
    
    private void ServerExplorePosts()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
			String AttributesList = "";
			AttributesList = GetTargetAttributes();
			// The parameter is sent only when the list is non-empty. Only the value put into
			// params is URL-encoded; the logged string is not.
			MyLog('d', "dbg: ### attr list: "+AttributesList);
	    	// Set profile criteria
			if(AttributesList.length() > 0)
			{
				// URL-encode the list before sending
				params.put("AttributesList", Utils.urlEncodeParam(AttributesList));
			}

			MyLog('d', "dbg: ### attr list: "+AttributesList);
	
	    	// Set current group, sub group or page
	    	if( MyApplication.mExplore_ComponentDict != null )
	    	{
	    		String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
	    		int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
	    		// Same test order as in ServerExplorePeopleLikeMe, because "SubCategory" contains
	    		// "Category".
	    		if( Type.contains("Page") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", Code);
	    		}
	    		else if( Type.contains("SubCategory") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", Code);
	    	    	params.put("PageCode", 0);
	    		}
	    		else if( Type.contains("Category") )
	    		{
	    	    	params.put("CategoryCode", Code);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    		else
	    		{
	    			// Undefined
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    	}
	    	else
	    	{
	    		// Undefined
    	    	params.put("CategoryCode", 0);
    	    	params.put("SubCategoryCode", 0);
    	    	params.put("PageCode", 0);
	    	}
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "ExplorePosts", params, true);
	    	if( task != null )
	    		mHttpTasks.add(task);
    	} catch (JSONException e) {
		}
    }
    
    private void ExplorePostsError(String message)
    {
    	MyLog('e', "dbg: ### Send ExplorePosts Error: "+message);
    	// Something is wrong with the query
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    private void ExplorePostsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send ExplorePosts Ok");
        if(msg != null)
        {
        	MyLog('i', String.format("dbg: ### ExplorePosts OK, got %d items ###", msg.length()));
    		if( msg.length() > 0)
    		{
    			// Same as ExplorePeopleLikeMeOk: returning skips the pending-count decrement.
    			UpdateExploreArrayWithCodesOnly(msg);
    			QueryPostsByCodes();
    			return;
    		}
        }
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
        // Add teasers
    	try {
			// Unlike ExplorePeopleLikeMeOk, an empty or null result here still gets teasers added
			// to the cleared list before the page refreshes.
			AddTeasersToExploreList();
		} catch (JSONException e) {
		}
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
	/**
	 * Replaces both explore lists. Results start empty and codes hold the ids from src, so every
	 * code is still to be fetched. Both lists are saved whether or not src is null.
	 */
	private void UpdateExploreArrayWithCodesOnly(JSONArray src)
	{
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
		if(src != null)
		{
			int tot = src.length();
			for(int i = 0; i < tot; i++)
			{
				// Each element is read as a string and parsed as an Integer. Only JSONException is
				// caught, so a non-numeric entry throws NumberFormatException out of this method.
				try {
					// Extract the ID
					String Code = src.getString(i);
					// Create a new record
					Integer newRec = new Integer(Code);
					// Add the ID to the codes array
					MyApplication.mArrExploreCodes.add(newRec);
				} catch (JSONException e) {
				}
			}
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
		else
		{
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
	}
	
    private void QueryFirstInvitationDetails(JSONObject rec)
    {
    	JSONObject params = new JSONObject();
    	try {
    		int invitationCode = Utils.GetIntFromDict(rec, "Code");
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("PostCode", invitationCode);
	    	params.put("FullPostDetails", 0);
	    	params.put("OnlyMessagesCodes", 1);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "FindPostByCode1st", params, false);
	    	if( task != null )
	    		mHttpTasks.add(task);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryFirstInvitationDetailsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryFirstInvitationDetails Error: "+message);
    }
    
    private void QueryFirstInvitationDetailsOk(JSONObject msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryFirstInvitationDetails Ok");
        if(msg != null)
        {
        	try {
    			// A copy of the detailed record replaces slot 0, or becomes slot 0 when the list
    			// is empty. The rest of the list is untouched.
    			JSONObject newRec = new JSONObject(msg.toString());
    			if( MyApplication.mArrInvitations.size() > 0 )
    				MyApplication.mArrInvitations.remove(0);
    			MyApplication.mArrInvitations.add(0, newRec);
				Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				// Display the new invitation
				UpdateInvitationPage(0);
			} catch (JSONException e) {
			}
        }
    }
    
    private void QueryInvitations()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "FindRelevantPostsListForMe", params, false);
	    	if( task != null )
	    		mHttpTasks.add(task);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryInvitationsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryInvitations Error: "+message);
    }
    
    private void QueryInvitationsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryInvitations Ok");
        {
        	// Compare current array to new array
        	ArrayList<JSONObject> tmpArr = new ArrayList<JSONObject>();
        	int i;
        	if(msg != null)
        	{
        		int tot = msg.length();
	        	for(i = 0; i < tot; i++)
	        	{
	        		try {
	        			// Each code becomes a record holding only "Code". Elements that can't be
	        			// read are skipped.
	        			String InvitationCode = msg.getString(i);
	        			// Create a new record
	        			JSONObject newRec = new JSONObject();
	        			// Add the ID field to the new record
	        			newRec.put("Code", InvitationCode);
	        			tmpArr.add(newRec);
					} catch (JSONException e) {
					}
	        	}
        	}
	    	// See if current invitations array has the same content
        	try {
				// The list is replaced only when the set of codes changed, so an unchanged reply
				// keeps the detailed record already loaded into slot 0. A null msg gives an empty
				// tmpArr, which clears a non-empty list.
				if(!CompareInvitationArray(MyApplication.mArrInvitations, tmpArr))
				{
		    		// no match - replace array
		    		MyApplication.mArrInvitations = new ArrayList<JSONObject>();
		    		int tot = tmpArr.size();
		    		for(i = 0; i < tot; i++)
		    		{
		    			JSONObject newRec = new JSONObject(tmpArr.get(i).toString());
		    			MyApplication.mArrInvitations.add(newRec);
		    		}
		    		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");

	            	// Invitations changed - update the display
		    		if(MyApplication.mArrInvitations.size() > 0)
		    		{
		    			// Only the first invitation's details are fetched; the rest keep code-only
		    			// records.
		    			QueryFirstInvitationDetails(MyApplication.mArrInvitations.get(0));
		    		}
				}
			} catch (JSONException e) {
			}
        }
    	
    }
    
	/**
	 * True when both lists have the same size and every Code in arr1 appears somewhere in arr2.
	 * Order is ignored and duplicates are not counted, so codes [1,1] and [1,2] compare equal.
	 */
	private boolean CompareInvitationArray(ArrayList<JSONObject> arr1, ArrayList<JSONObject> arr2) throws JSONException
	{
    	if( arr1.size() == arr2.size() )
    	{
			int tot = arr1.size();
			int joj = arr2.size();
			for(int i = 0; i < tot; i++)
			{
				JSONObject rec1 = arr1.get(i);
				int Code1 = Utils.GetNumberWithName("Code", rec1);
				
				// Find matching record in array2
				boolean bFoundMatch = false;
				for(int j = 0; j < joj; j++)
				{
					JSONObject rec2 = arr2.get(j);
					int Code2 = Utils.GetNumberWithName("Code", rec2);
					if(Code1 == Code2)
					{
						// We have a match, break
						bFoundMatch = true;
						break;
					}
				}
				if(!bFoundMatch)
				{
					// One of the items was not found, so the arrays are not identical
					return(false);
				}
			}
			// All items were found
			return(true);
    	}
    	else
    	{
    		// List has different count - also means not identical
    		return(false);
    	}
	}

	//============================= Task Functions ================
	
    private void QueryChats()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("FullPostDetails", 0);
	    	params.put("OnlyMessagesCodes", 1);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "FindMyPosts", params, false);
	    	if( task != null )
	    		mHttpTasks.add(task);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryChatsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryChats Error: "+message);
    }
    
    private void QueryChatsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryChats Ok");
        if(msg != null)
        {
        	UpdateChatsArrayWith(msg);
            UpdateChatPage(true);
        }
    }
    
    /**
     * Rebuilds mArrChats from src, sorts it, merges teasers, then saves it. A null src saves an
     * empty list.
     */
    private void UpdateChatsArrayWith(JSONArray src)
    {
		// Reset the messages array
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		if(src == null)
		{
    		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		}
		else {
			// Create new and updated messages array
			try {
				// A JSONException partway through leaves the records added so far, unsorted and
				// unmerged, and they are still saved below.
				int tot = src.length();
				for(int i = 0; i < tot; i++)
				{
					// Extract the record
					JSONObject rec = new JSONObject(src.getJSONObject(i).toString());
					// Add message to messages array
					MyApplication.mArrChats.add(rec);
				}
				
				// Finally, sort the messages array by messages time, most recent (largest) value first
				Collections.sort(MyApplication.mArrChats, new Comparator<JSONObject>() {
					 
				    // Uses the last-message date and falls back to the creation date; records with
				    // neither sort to the end. Strings are compared lexically with newest first,
				    // which matches time order only if the date strings sort that way.
				    @Override
				    public int compare(JSONObject rec1, JSONObject rec2) {
				        String time1 = Utils.GetStringFromDict(rec1, "Messages_LastMessageDateAsString");
				        if( time1.length() == 0 )
				        {
				        	time1 = Utils.GetStringFromDict(rec1, "CreatedOnAsString");
				        	if( time1.length() == 0 )
				        		time1 = null;
				        }
				        String time2 = Utils.GetStringFromDict(rec2, "Messages_LastMessageDateAsString");
				        if( time2.length() == 0 )
				        {
				        	time2 = Utils.GetStringFromDict(rec2, "CreatedOnAsString");
				        	if( time2.length() == 0 )
				        		time2 = null;
				        }
				        if( time1 == null && time2 == null )
				        	return(0);
				        if( time1 == null && time2 != null )
				        	return(1);
				        if( time1 != null && time2 == null )
				        	return(-1);
				    	// Sort by time in reverse order by swapping the compared strings
				        String szTime1 = time1;
				        String szTime2 = time2;
				        return(szTime2.compareTo(szTime1));
				    }
				});
				
				// Now merge with teasers
				MergeChatsArrayWithTeasers();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
    		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		}
    }

    private void ServerRejectInvitation(JSONObject invitationRec)
    {
    	JSONObject params = new JSONObject();
    	try {
    		int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("PostCode", invitationCode);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask task = StartHttpTask(baseUrl, "DeclinePost", params, false);
	    	// The indicator is turned on only when the task started. Both RejectInvitationError
	    	// and RejectInvitationOk turn it off.
	    	if( task != null )
	    	{
	    		mHttpTasks.add(task);
	            // Start rotation indicator
	    		TurnRotatingIndicatorOnOff(true);
	    	}
    	} catch (JSONException e) {
		}
    }
    
    /**
     * An error still counts as an action, the same as success.
     */
    private void RejectInvitationError(String message)
    {
    	MyLog('e', "dbg: ### Send RejectInvitation Error: "+message);
		// Stop rotating indicator
		TurnRotatingIndicatorOnOff(false);
		// Increase number of actions counter
		Utils.IncreaseActionsCounterForFacebookShare(this, 0);
    }
    
    private void RejectInvitationOk(JSONArray arr, String cmd)
    {
    	MyLog('e', "dbg: ### Send RejectInvitation Ok");
		// Stop rotating indicator
		TurnRotatingIndicatorOnOff(false);
    	MyApplication.getInstance().SendAnalyticsEvent(this, "userRejectedInvitation", false, false, true, false);

    	// Update the display
		if( MyApplication.mArrInvitations.size() > 1 )
		{
			// Index 1 is shown because index 0 is the rejected one. StartSwipeAnimation removes it
			// when the animation ends, after which index 0 shows the same record.
			UpdateInvitationPage(1);
		}
		else
		{
			// This was the only / last invitation
			findViewById(R.id.relInvitationPage2).setVisibility(View.GONE);
			findViewById(R.id.relNoInvitations).setVisibility(View.VISIBLE);
			UpdateCompleteProfileButtonVisibility();
		}
		
		// Let's start the swipe animation
		StartSwipeAnimation();
		
		// Check if new explore results are needed
		TriggerExploreQuery(10, "Reject InvitationOk");

		// Increase number of actions counter
		Utils.IncreaseActionsCounterForFacebookShare(this, 0);
    }

    private void StartSwipeAnimation() {
    	// Pivot type 0 is Animation.ABSOLUTE, so the card swings -77 degrees about a point 434 px
    	// left of and 900 px below the view's top-left corner.
    	Animation animation1 = new RotateAnimation(0.0f, -77.0f, 0, -434, 0, 900);
    	RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage1);
    	animation1.setDuration(700);
    	rel.startAnimation(animation1);
    	
    	// This was forward swipe, so we can remove the first element
    	animation1.setAnimationListener(new Animation.AnimationListener() {
    	    public void onAnimationEnd(Animation animation) {
    	    	// Remove first invitation from the array
    	    	if( MyApplication.mArrInvitations.size() > 0)
    	    	{
    	    		// Removal waits until the animation ends, so the rejected card stays drawn
    	    		// until the swipe finishes.
    	    		MyApplication.mArrInvitations.remove(0);
    	    		Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
    	    	}
    	    	// Update invitations page
    	    	UpdateInvitationPage(0);
    	    	TriggerChatsAndInvitationsQuery(200);
    	    }
    	    public void onAnimationRepeat(Animation animation) {
    	    }
    	    public void onAnimationStart(Animation animation) {
    	    }
    	});
    }
    /**
     * Rotates the list right by one, moving the last invitation to the front. Example: [A,B,C]
     * becomes [C,A,B]. Does nothing with fewer than two invitations or while the left button is
     * disabled.
     */
    private void btnSwipeLeftPressed() {
    	// Check if we have 2 or more invitations
    	if( MyApplication.mArrInvitations.size() >= 2 )
    	{
    		// We have more then 1 invitation - check if buttons are not blocked
    		if( !((Button)findViewById(R.id.btnInvitationLeft1)).isEnabled() )
    			return;
    		// Buttons are not blocked!
    		
    		// Flip the current invitation counter
        	final int tot = MyApplication.mArrInvitations.size();
    		// Move next invitation to top
    		UpdateInvitationPage(tot-1);
    		// Block accept and reject buttons
    		BlockAcceptAndReject(true);
    		// Update texts and images to be based on current invitation
    		UpdateInvitationPage(tot-1);
    		
    		//-------------------------- Start Animation 1 -------------------------------------
        	Animation animation1 = new RotateAnimation(0.0f, -77.0f, 0, -434, 0, 900);
        	// Hide and show page 2
    		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage2);
    		rel.setVisibility(View.GONE);
    		rel.setVisibility(View.VISIBLE);
    		// Start animating page 1
    		rel = (RelativeLayout) findViewById(R.id.relInvitationPage1);
        	animation1.setDuration(700);
        	rel.startAnimation(animation1);
        	
        	// This was a left swipe, so we need to move an element to start of array
        	animation1.setAnimationListener(new Animation.AnimationListener() {
        	    public void onAnimationEnd(Animation animation) {
        	    	try {
        	    		// Copy last record from the array
    					JSONObject oldRec = MyApplication.mArrInvitations.get(tot-1);
    					// tot was captured when the swipe began. The last record is copied,
    					// removed, and reinserted at index 0.
    					JSONObject newRec = new JSONObject(oldRec.toString());
    					// Remove last record
    					MyApplication.mArrInvitations.remove(tot-1);
    					// Add to start of array
    					MyApplication.mArrInvitations.add(0, newRec);
        	    		// Save invitations
        	    		Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
        	    		// Update page content
        	    		UpdateInvitationPage(0);
    				} catch (JSONException e) {
    				}
        	    	// The follow-up query and the action count run even if the move threw.
        	    	TriggerChatsAndInvitationsQuery(200);
	        	    // Increase number of actions counter
	        		Utils.IncreaseActionsCounterForFacebookShare(Main.this, 0);
        	    }
        	    public void onAnimationRepeat(Animation animation) {
        	    }
        	    public void onAnimationStart(Animation animation) {
        	    }
        	});
    		//-------------------------- End Animation 1 ---------------------------------------
    	}
    }

	private void btnSwipeRightPressed() {
		Button btnInvitationRight1 = (Button)findViewById(R.id.btnInvitationRight1);
		// Needs at least two invitations to swipe to, and the button must be enabled.
		if (MyApplication.mArrInvitations.size() < 2 || btnInvitationRight1.isEnabled() == false) {
			return;
		}
		
		// Page index 1 is drawn before the rotation; after it ends, the list is rotated and index
		// 0 is drawn.
		UpdateInvitationPage(1);
		// Not re-enabled here. In this class, only the invitation-detail and accept handlers call
		// BlockAcceptAndReject(false).
		BlockAcceptAndReject(true);

		int nWidth = getResources().getDisplayMetrics().widthPixels;

		// Pivot sits right of and below the page, so the page swings aside. Example: with a 1080
		// px wide screen, x = 1080 - 466 + 900 = 1514 (434 px past the right edge) and y = 900.
		Animation animation1 = 
			new RotateAnimation(0, 77, 
					Animation.ABSOLUTE, 
					nWidth - 466.0f + 900.0f, 
					Animation.ABSOLUTE, 
					900.0f);

		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage2);
		// Going through GONE to VISIBLE leaves page 2 visible whatever its prior state.
		rel.setVisibility(View.GONE);
		rel.setVisibility(View.VISIBLE);
		
		RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.relInvitationPage1);

		animation1.setDuration(700);
		rel1.startAnimation(animation1);
    	// The listener is set after startAnimation. This still takes effect because the animation
    	// only runs on later frames drawn on this thread.
    	animation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				JSONObject tmpRec = null;

				try {
					// Rotates the list. The first invitation is re-parsed into a fresh copy and
					// appended. Example: [A, B, C] becomes [B, C, A].
					JSONObject rec = MyApplication.mArrInvitations.get(0);
					tmpRec = new JSONObject(rec.toString());		// intermediate store
					
					MyApplication.mArrInvitations.remove(0);
					MyApplication.mArrInvitations.add(tmpRec);

					Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
					
					UpdateInvitationPage(0);
				} catch (JSONException e) {
				}

				// Runs even if the rotation above failed with a JSONException, which leaves the
				// list unchanged.
				TriggerChatsAndInvitationsQuery(200);
				Utils.IncreaseActionsCounterForFacebookShare(Main.this, 0);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});

	}
	
	
	
	private void QuerySecondInvitationDetails(JSONObject invitationRec) {
		QueryInvitationDetails(invitationRec, false);
	}
	
	private void QueryLastInvitationDetails(JSONObject invitationRec) {
		QueryInvitationDetails(invitationRec, true);
	}

	private void QueryInvitationDetails(JSONObject invitationRec, boolean forLastRecord) {
		// A record with more than three keys counts as already holding its details. It goes
		// straight to the matching Ok handler with no server call.
		if (invitationRec.length() > 3) {
			if (forLastRecord) {
				QueryLastInvitationDetailsOk(invitationRec);
			}
			else {
				QuerySecondInvitationDetailsOk(invitationRec);
			}
			return;
		}
		
		JSONObject params = new JSONObject();
		try {
			int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", invitationCode);
			params.put("FullPostDetails", 0);
			params.put("OnlyMessagesCodes", 1);
			String baseUrl = GetServerURL(this) + "/Posts/";
			// The command name is the only thing in the request that tells second-record and
			// last-record queries apart.
			HttpTask task = StartHttpTask(baseUrl, forLastRecord ? "FindPostByCodeLast" : "FindPostByCode2nd", params, false);
			// A null task is neither tracked nor followed by any UI change.
			if (task != null) {
				mHttpTasks.add(task);
			}
		} catch (JSONException e) {
		}
		
	}
    
	private void QueryInvitationDetailsError(String msg) {
		Main.MyLog('e', "dbg: ### Send QueryInvitationDetails Error: " + msg);
    	BlockAcceptAndReject(false);
	}

    private void QuerySecondInvitationDetailsOk(JSONObject msg) {
		Main.MyLog('e', "dbg: ### Send QuerySecondInvitationDetails Ok");

		if (msg != null) {
			try {
				JSONObject newRec = new JSONObject(msg.toString());
				// Replaces index 1 only when it exists; otherwise the response is dropped.
				// Accept/reject is unblocked either way.
				if (MyApplication.mArrInvitations.size() > 1) {
					MyApplication.mArrInvitations.remove(1);
					MyApplication.mArrInvitations.add(1, newRec);

					Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				}
			} catch (JSONException e) {
			}
		}
		
    	BlockAcceptAndReject(false);
    }

    private void QueryLastInvitationDetailsOk(JSONObject msg) {
		Main.MyLog('e', "dbg: ### Send QueryLastInvitationDetails Ok");

		if (msg != null) {
			try {
				JSONObject newRec = new JSONObject(msg.toString());
				int tot = MyApplication.mArrInvitations.size();
				// Replaces the last entry. On an empty list the response is dropped.
				if (tot > 0) {
					MyApplication.mArrInvitations.remove(tot - 1);
					MyApplication.mArrInvitations.add(newRec);

					Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				}
			} catch (JSONException e) {
			}
		}
		
    	BlockAcceptAndReject(false);
    }

    
    
    
    
    
    private void ServerUpdateUserNickName(String NickName) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			// The nickname is URL-encoded before it goes into the parameters.
			params.put("NickName", Utils.urlEncodeParam(NickName));
			String baseUrl = GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
		
	}
    
	private void UpdateUserNickNameError(String msg) {
		Main.MyLog('e', "dbg: ### Send UpdateUserNickName Error: " + msg);
		
		TurnRotatingIndicatorOnOff(false);
		
		ShowAlert(msg);
	}

    private void UpdateUserNickNameOk(JSONObject msg, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserNickName Ok");
		
		TurnRotatingIndicatorOnOff(false);
		
		if (msg != null) {
			JSONObject User = Utils.GetDictFromDict(msg, "User");
			if (User != null) {
				Utils.UpdateUserDict(this, User);
				btnAcceptPressed(false);
			}
		}
	}
    
    
    
    
    
    
    private void UpdateUserWithNewPageWithCategoryCode(int RatingCatCode, int RatingSubCatCode, int RatingPageCode, int rating, boolean bForAccept) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("CategoryCode", RatingCatCode);
			params.put("SubCategoryCode", RatingSubCatCode);
			params.put("PageCode", RatingPageCode);
			params.put("HappinessRate", rating);
			String baseUrl = GetServerURL(this) + "/Users/";

			_mTmpCatCode = RatingCatCode;
			_mTmpSubCatCode = RatingSubCatCode;
			_mTmpPageCode = RatingPageCode;
			_mTmpRating = rating;
			
			HttpTask task = StartHttpTask(baseUrl, bForAccept ? "UpdateUserHappinessRatingForAccept" : "UpdateUserHappinessRatingForRate", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void UpdateUserWithNewPageWithCategoryCodeError(String msg) {
		Main.MyLog('e', "dbg: ### Send UpdateUserWithNewPageWithCategoryCode Error: " + msg);
		
		TurnRotatingIndicatorOnOff(false);
	}

	private void UpdateUserWithNewPageWithCategoryCodeOk(JSONArray msg, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserWithNewPageWithCategoryCode Ok");
		
		TurnRotatingIndicatorOnOff(false);
		
		if (msg == null) {
			return;
		}

		String szChanges = null;
		
		// Only the first non-zero code is reported, in the order category, subcategory, page.
		// Example: codes 0, 12, 40 with rating 7 give "SubCategory;12;0;7". If all are zero,
		// nothing is sent.
		if (_mTmpCatCode != 0) {
			szChanges =  String.format("Category;%d;0;%d", _mTmpCatCode, _mTmpRating);
		}
		else
		if (_mTmpSubCatCode != 0) {
			szChanges =  String.format("SubCategory;%d;0;%d", _mTmpSubCatCode, _mTmpRating);
		}
		else
		if (_mTmpPageCode != 0) {
			szChanges =  String.format("Page;%d;0;%d", _mTmpPageCode, _mTmpRating);
		}
		
		// The change is sent before the molecule update below, so a JSONException there does not
		// undo it.
		if (szChanges != null) {
			SendUserChangedRatingToServer(szChanges);
		}
		
		try {
			Utils.MakeAllUserMuleculeMutable(this, msg);

			if (cmd.endsWith("ForAccept")) {
				Utils.ShowMolecule(this, getString(R.string.you_molecule_was_updated), APP_REQUEST_POPUP_MOLECULE_FOR_ACCEPT);
			}
			else {
				Utils.ShowMolecule(this, getString(R.string.you_molecule_was_updated), APP_REQUEST_POPUP_MOLECULE_FOR_EXPLORE);
			}
		} catch (JSONException e) {
		}
	}
    
	private void btnAfterShowMoleculeDialog(boolean bForAccept) {
		if (bForAccept) {
			// Resumes with mSelectedRecord, the record of the last opened chat page. This is a
			// different field from mSelectedRec, which the long-press menu uses.
			ServerAcceptInvitation(mSelectedRecord);	// continue with "accept invitation" process again
		}
		else {
			mNeedToQueryCompares = true;
		}
	}
	
	private void ServerAcceptInvitation(JSONObject invitationRec) {
		JSONObject params = new JSONObject();
		try {
			int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", invitationCode);
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "MarkPostAsViewed", params, true);
			if (task != null) {
				mHttpTasks.add(task);
				BlockAcceptAndReject(true);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
	
	private void AcceptInvitationError(String msg) {
		Main.MyLog('e', "dbg: ### Send MarkPostAsViewed Error: " + msg);
    	BlockAcceptAndReject(false);
		TurnRotatingIndicatorOnOff(false);
	}

    private void AcceptInvitationOk(String cmd) {
		Main.MyLog('e', "dbg: ### Send MarkPostAsViewed Ok");
		TurnRotatingIndicatorOnOff(false);
		BlockAcceptAndReject(false);

		try {
			// The invitation that was marked, not card 1: a list that answered meanwhile may have
			// moved it or left it out. Only JSONException is caught.
			_mSelectedChatDict = new JSONObject(mSelectedRecord.toString());
			if (_mSelectedChatDict != null) {
				DeleteFromInvitationIfNeedTo(_mSelectedChatDict);
				TriggerChatsAndInvitationsQuery(200);
				// The invitation is removed and saved before switching to tab 1 and opening its
				// chat page.
				GotoTab(1, false, false, false);
				GotoChatPage(_mSelectedChatDict, false);
			}
		} catch (JSONException e) {
		}
    }

    
    

    
	private void StopChatsAndInvitationsQueryTimer() {
		if (mChatsAndInvitationsQueryTimerStartTime != 0) {
			mChatsAndInvitationsQueryTimerHandler.removeCallbacks(mChatsAndInvitationsQueryTimerTask);
			mChatsAndInvitationsQueryTimerStartTime = 0;
		}
	}

	private void TriggerChatsAndInvitationsQuery(long delay) {
		// A start time of 0 means no query is pending. While it is non-zero, further triggers are
		// ignored and the first delay wins. Example: Trigger(200), then Trigger(100) 50 ms later,
		// still fires at 200 ms.
		if (mChatsAndInvitationsQueryTimerStartTime == 0) {
			mChatsAndInvitationsQueryTimerStartTime = System.currentTimeMillis();
			// Clears any queued run so at most one stays posted.
			mChatsAndInvitationsQueryTimerHandler.removeCallbacks(mChatsAndInvitationsQueryTimerTask);
			mChatsAndInvitationsQueryTimerHandler.postDelayed(mChatsAndInvitationsQueryTimerTask, delay);
		}
	}

	private void StartChatsAndInvitationsQuery() {
		QueryChats();
		QueryInvitations();
	}

    
    
    
    
    
    
	private void StopExploreQueryTimer() {
		if (mExploreQueryTimerStartTime != 0) {
			mExploreQueryTimerHandler.removeCallbacks(mExploreQueryTimerTask);
			mExploreQueryTimerStartTime = 0;
		}
	}

	/**
	 * Same single-pending rule as TriggerChatsAndInvitationsQuery, keyed on
	 * mExploreQueryTimerStartTime.
	 */
	private void TriggerExploreQuery(long delay, String calledFrom) {
		Main.MyLog('e', "mytodo: ### TRIGGER from " + calledFrom);
		if (mExploreQueryTimerStartTime == 0) {
			mExploreQueryTimerStartTime = System.currentTimeMillis();
			mExploreQueryTimerHandler.removeCallbacks(mExploreQueryTimerTask);
			mExploreQueryTimerHandler.postDelayed(mExploreQueryTimerTask, delay);
		}
	}

	private void StartExploreQuery() {
		// Results are cleared and the page redrawn before the new queries start.
		MyApplication.mArrExploreCodes.clear();	// start from empty lists
		MyApplication.mArrExploreResults.clear();
		UpdateExplorePage(true);

		TurnRotatingIndicatorOnOff(true);

		QueryCompareRatings();
		ServerExplorePosts();
		// No request could start (e.g. offline), so nothing will turn the indicator off later.
		if (mHttpTasks.size() == 0)
			TurnRotatingIndicatorOnOff(false);
	}
	
	
	
	
	
	
	private void HandleCreateNewsPost(int resultCode, Intent data) {
		// Any non-zero result goes to tab 1 and schedules a chats and invitations refresh.
		if (resultCode != 0) {
			GotoTab(1, false, false, false);
			TriggerChatsAndInvitationsQuery(200);
		}
	}
	
    private void btnNewPostPressed() {
		MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedNewPost", false, false, true, true);

		Intent myIntent = new Intent(this, NewPostScreen.class);
		MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);
    }
    
    private void HandleReturnedFromChatPage(int resultCode, Intent data) {
    	// Code 3 does both: it refreshes chats, refreshes explore and removes the chat from
    	// invitations.
    	if (resultCode == 1 || resultCode == 3) {
    		TriggerChatsAndInvitationsQuery(100);
    	}
    	
    	if (resultCode == 2 || resultCode == 3) {
    		TriggerExploreQuery(100, "Handle ReturnedFromChatPage");
    		DeleteFromInvitationIfNeedTo(mSelectedRecord);
			if (_mSelectedTab != 1) {
				GotoTab(1, false, false, false);
			}
    	}
    }
    

    
    private void DeleteFromInvitationIfNeedTo(JSONObject rec) {
    	if (rec == null) {
    		return;
    	}
    	
    	// Remove the record with the same code from the "Invitations" list, in case
    	// it is there.
    	int chatId = Utils.GetIntFromDictWithDef(rec, "Code", -1);
    	int tot = MyApplication.mArrInvitations.size();
    	// tot is cached, so the loop must break right after a removal; continuing would read past
    	// the shortened list. Only the first matching code is removed.
    	for (int i = 0; i < tot; i++) {
    		int tmpChatId = Utils.GetIntFromDictWithDef(MyApplication.mArrInvitations.get(i), "Code", -1);
    		if (chatId == tmpChatId) {
    			MyApplication.mArrInvitations.remove(i);
    			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
    			UpdateInvitationPage(0);
    			break;
    		}
    	}
    }
    
    private void GotoChatPageByGroupId(String szGroupId) {
    	// Throws NumberFormatException on a non-numeric id. An id with no matching chat opens
    	// nothing.
    	int groupId = Integer.valueOf(szGroupId);
    	int tot = MyApplication.mArrChats.size();
    	for (int i = 0; i < tot; i++) {
    		JSONObject rec = MyApplication.mArrChats.get(i);
    		int postId = Utils.GetIntFromDictWithDef(rec, "Code", -1);
    		if (postId == groupId) {
    			GotoChatPage(rec, false);
    			break;
    		}
    	}
    }
    
    private void GotoChatPage(JSONObject rec, boolean bStartOnTop) {
		try {
			// A separate copy is kept for when the chat page returns. If the copy fails, it is
			// null and DeleteFromInvitationIfNeedTo does nothing.
			mSelectedRecord = new JSONObject(rec.toString());
		} catch (JSONException e) {
			mSelectedRecord = null;
		}
    	Intent myIntent = new Intent(this, ChatScreen.class);
    	myIntent.putExtra("rec", rec.toString());
    	myIntent.putExtra("bStartOnTop", bStartOnTop);
		MyStartActivityForResult(myIntent, APP_REQUEST_GOTO_CHAT_PAGE);
		Utils.IncreaseActionsCounterForFacebookShare(this, -1);
    }

    private void GotoMyMolecule() {
		Intent myIntent = new Intent(this, EditMolecule.class);
		MyStartActivityForResult(myIntent, APP_REQUEST_EDIT_MOLECULE);
    }

	private void GotoMyCompanions() {
		Intent myIntent = new Intent(this, CompanionsScreen.class);
		myIntent.putExtra("title", getString(R.string.choose_my_companions));
		myIntent.putExtra("calledFrom", "Main");
		startActivityForResult(myIntent, APP_REQUEST_MY_COMPANIONS);
	}

    private void GotoMyProfile() {
		Intent myIntent = new Intent(this, EditProfile.class);
		MyStartActivityForResult(myIntent, APP_REQUEST_EDIT_PROFILE);
    }
    
    private void GotoWhatIf() {
		Intent myIntent = new Intent(this, WhatIfFirstPage.class);
		MyStartActivityForResult(myIntent, APP_REQUEST_WHAT_IF_FIRST_PAGE);
    }
    
    private void GotoSettings() {
		Intent myIntent = new Intent(this, SettingsScreen.class);
		MyStartActivityForResult(myIntent, APP_REQUEST_SETTINGS);
    }
    
    private void GotoSignUp() {
    	Intent myIntent = new Intent(this, PinOrEmailScreen.class);
    	myIntent.putExtra("calledFor", "Menu_SignUp");
		startActivityForResult(myIntent, APP_REQUEST_SIGN_UP);
    }

    private void GotoBlog() {
    	Intent myIntent = new Intent(this, webScreen.class);
    	myIntent.putExtra("url", "http://www.blog.example");
    	myIntent.putExtra("title", getString(R.string.amazing_facts));
		startActivityForResult(myIntent, APP_REQUEST_DO_NOTHING);
    }

	private void GotoFeedback() {
		StartEmail(this, "info@feedback.example", String.format("%s - Help us to improve", getString(R.string.app_name)), getString(R.string.feedback_email_body));
	}
	
	public static void StartEmail(Context ctx,String email, String subject, String body) {
		Intent myIntent = new Intent(ctx, SendDeviceLogByEmail.class);
		myIntent.putExtra("calledFor", "Send email");
		// Null arguments are left out of the intent instead of being passed as null extras.
		if (email != null) {
			myIntent.putExtra("withEmail", email);
		}
		if (subject != null) {
			myIntent.putExtra("withSubject", subject);
		}
		if (body != null) {
			myIntent.putExtra("withBody", body);
		}
		ctx.startActivity(myIntent);
	}
    
    private void HandleMyCompanions(int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					String catType = data.getStringExtra("catType");
					String catName = data.getStringExtra("catName");
					int catCode = data.getIntExtra("catCode", 0);

					// catType must not be null. Strips the 7-character "Entity-" prefix:
					// "Entity-X" becomes "X".
					if (catType.startsWith("Entity-")) {
						catType = catType.substring(7);
					}
					
					JSONObject trg = new JSONObject();
					try {
						trg.put("TargetAttributes", "Companions = Companions");
						trg.put("TargetHapinessRateItemName", catName);
						trg.put("TargetHapinessRateItemCode", catCode);
						trg.put("TargetHapinessRateType", catType);

						Intent myIntent = new Intent(this, NewPostScreen.class);

						myIntent.putExtra("defaultRecForNewPost", trg.toString());
						
						MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);
						
					} catch (JSONException e) {
					}
				}
				break;

			case 99:	// a group with the selected companions already exists
				if (data != null) {
					int ExistingGroupCode = data.getIntExtra("groupCode", 0);
					if (MyApplication.mArrChats != null) {
						int tot = MyApplication.mArrChats.size();
						for (int i = 0; i < tot; i++) {
							JSONObject rec = MyApplication.mArrChats.get(i);
							if (rec != null) {
								int code = Utils.GetIntFromDict(rec, "Code");
								if (code == ExistingGroupCode) {
					    	    	// jump to chat screen
					    			if (_mSelectedTab != 1) {
					    				GotoTab(1, false, false, false);
					    			}

					    			GotoChatPage(rec, false);
					    			// Leaves only the loop, so only the first chat with that code
					    			// is opened.
					    			break;
								}
							}
						}
					}
				}
				break;
		}
	}
    
	private void CalcGroupFlags(JSONObject groupRec) {
		_mImInContributorStatus = false;
		// Both flags are reset first so values from a previously pressed group do not carry over.
		_mOneOnOneChat = false;
		// The member type must be present here; unlike PostType, it is not null-checked.
		if (Utils.GetStringFromDict(groupRec, "CurrentUser_MemberType").equalsIgnoreCase("Member")) {
			_mImInContributorStatus = true;
		}

		String PostType = Utils.GetStringFromDict(groupRec, "PostType");
		if (PostType != null && PostType.length() > 0) {
			_mOneOnOneChat = PostType.equalsIgnoreCase("Chat");
		}    	
	}
    
    
    
    

	private void longPressOnGroup(JSONObject rec, boolean bIsExplore) {
    	ArrayList<String> optArray = new ArrayList<String>();

    	try {
			mSelectedRec = new JSONObject(rec.toString());

			CalcGroupFlags(mSelectedRec);
			
			// Item order must match the cases in btnPopupMenuOptionSelected: Share is 1, Report is
			// 2, and the leave or stop entry is 3. The explore menu has no third item.
			if (bIsExplore == false) {
				optArray.add("Share");
				optArray.add("Report");
				if (_mOneOnOneChat) {
					optArray.add("Leave chat");
				}
				else
				if (_mImInContributorStatus) {
					optArray.add("Leave group");
				}
				else {
					optArray.add("Stop following");
				}
			}
			else {
				optArray.add("Share");
				optArray.add("Report");
			}
			
			Utils.ShowMenu(this, getString(R.string.app_name), optArray, APP_REQUEST_MENU);
		} catch (JSONException e) {
		}
    }
	
	private void btnPopupMenuOptionSelected(int resultCode) {
		switch (resultCode) {
		case 1:
			ShareGroup(mSelectedRec);
			break;
			
		case 2:
			Utils.ShowGetText(this, getString(R.string.report_group), 
					getString(R.string.why_do_you_want_to_report_group), getString(R.string.enter_details), "", 100, 65, 0, APP_REQUEST_REPORT_GROUP);
			break;
			
		case 3:
	    	if (_mOneOnOneChat) {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_leave_group), APP_REQUEST_LEAVE_GROUP);
	    	}
	    	else if (_mImInContributorStatus) {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_leave_group), APP_REQUEST_LEAVE_GROUP);
	    	}
	    	else {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_stop_following_group), APP_REQUEST_LEAVE_GROUP);
	    	}
			break;
		}
	}
	
    
    private void LikeOrUnlikeGroup(JSONObject rec) {
    	final int Code = Utils.GetIntFromDict(rec, "Code");

    	// If already liked this group, it means that user wants to unlike it.
    	// If did not yet like it, it means that user wants to like it
    	if (Utils.AlreadyLikedThisPost(Code)) {
    		ServerUnlikeGroup(Code);
    	}
    	else {
    		ServerLikeGroup(Code);
    	}
    }
    
    private void LeaveGroup(int resultCode) {
		// Zero means the question was declined; anything else leaves the group.
		if (resultCode != 0) {
			int discussionCode = Utils.GetIntFromDict(mSelectedRec, "Code");
			ServerLeaveGroup(discussionCode);
		}
    }
    

    private void btnOkOnReportGroupPressed(int resultCode, Intent data) {
		if (resultCode != 0 && data != null) {
			String value = data.getStringExtra("value");
			data.getIntExtra("auxInt", 0);

			// -1 marks a record without "Code"; no report is sent for it.
			int discussionCode = Utils.GetIntFromDictWithDef(mSelectedRec, "Code", -1);
			if (discussionCode != -1) {
				ServerReportDiscussion(discussionCode, value);
			}
		}
     }

	/**
	 * Holds one chat or group row's views. Fields that a layout lacks stay null, so later null
	 * checks skip that part of the wiring.
	 */
	static class ChatsGroupCellHolder {
		iOSCircleView imgIcon = null;
		ImageView imgPageIcon, imgNewPosts, imgBlueLike;
		FontableTextView lblPoster, lblPost, lblTime, lblNewPosts, lblLikes, lblComments, lblCategory, lblAttributes, lblTalkingAbout;
		View lblSep, viewSepTop;
		RelativeLayout relDetails, relOrangeShare, relBlueLike;
		int index;
	}

	/**
	 * Adapter used both for the chats list and for the explore list, chosen by mIsExploreList.
	 */
	private class ChatsListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private Main mCtx;
	    private boolean mIsExploreList = false;
	    
	    public ChatsListAdapter(Context context, boolean bIsExploreList) {
	        mInflater = LayoutInflater.from(context);
	        // The context must be a Main: its methods are called from row click handlers.
	        mCtx = (Main)context;
	        mIsExploreList = bIsExploreList;
	        
	        UpdateData();
	    }
	    
	    public void UpdateData() {
	    }
	    
	    @Override
	    public int getCount() {
	    	if (mIsExploreList) {
				// When explore codes are still pending, one extra row past the results is counted.
				// It becomes the loading spinner row in getView.
				return (MyApplication.mArrExploreCodes.size() > 0) ? (MyApplication.mArrExploreResults.size() + 1) : MyApplication.mArrExploreResults.size();
			}
	    	
	        return MyApplication.mArrChats.size();
	    }

	    @Override
		public Object getItem(int position) {
	        // Returns the position itself; callers get no record from this.
	        return position;
	    }

	    @Override
		public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
		public View getView(int inPosition, View convertView, ViewGroup parent) {
	    	
	    	int position = inPosition;
	        ChatsGroupCellHolder holder;
	        JSONObject rec = null; 
	        
	        if (mIsExploreList) {
				// rec stays null for a chats position past mArrChats. No click handlers or
				// InitChatsListCell run for such a row.
				if (position < MyApplication.mArrExploreResults.size()) {
					rec = MyApplication.mArrExploreResults.get(position);
				}
				else if (MyApplication.mArrExploreCodes.size() > 0) {
					convertView = mInflater.inflate(R.layout.list_item_act_ind, null);
		    		ActIndCellHolder holder2 = new ActIndCellHolder();
		    		holder2.actInd =(ImageView) convertView.findViewById(R.id.actInd);
		    		convertView.setTag(holder2);
		    		
		    		holder2.actInd.setImageResource(R.anim.xml_rotate_white);
		    		holder2.actInd.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.xml_rotate_white));

		    		QueryPostsByCodes();
					
		    		return convertView;
				}
			}
			else if (position < MyApplication.mArrChats.size())
				rec = MyApplication.mArrChats.get(position);
	        
	        String PostType = Utils.GetStringFromDict(rec, "PostType");
	        
	        holder = new ChatsGroupCellHolder();
	        
	        if (PostType.equalsIgnoreCase("TeaserRateCategory")) {
	    		convertView = mInflater.inflate(R.layout.list_item_rate_molecule_teaser, null);
	    		RateItemTeaserCellHolder holder1 = new RateItemTeaserCellHolder();
	    		HandleTeaserRateCategory(convertView, holder1);
	    		convertView.setTag(holder1);
	    	}
	        else if (PostType.equalsIgnoreCase("TeaserStartGroup")) {
	    		convertView = mInflater.inflate(R.layout.list_item_start_conversation_teaser, null);
	    		StartGroupTeaserCellHolder holder1 = new StartGroupTeaserCellHolder();
	    		HandleTeaserStartGroup(convertView, holder1);
	    		convertView.setTag(holder1);
	    	}
	        else if (PostType.equalsIgnoreCase("Teaser72Cell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_72, null);
	    		HandleTeaser72Cell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserJoinNowCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		HandleTeaserJoinNowCell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("Teaser50LinesCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		String text = Utils.GetStringFromDict(rec, "PostText"); 
	    		HandleTeaser50LinesCell(convertView, text);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserFacebookCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		HandleTeaserFacebookCell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserDidYouKnowCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_did_you_know, null);
	    		HandleTeaserDidYouKnowCell(convertView, rec);
	    	}
	        else if (PostType.startsWith("TeaserBlueCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_blue, null);
	     		HandleTeaserBlueCell(convertView, PostType);
	     	}
	        else {
	        		        	
				if (PostType.equalsIgnoreCase("Chat"))
					convertView = mInflater.inflate(R.layout.list_item_chats_one_on_one, null);
				else {
					if (mIsExploreList) {
						convertView = mInflater.inflate(R.layout.list_item_chats_group_in_explore, null);
						holder.viewSepTop = (View)convertView.findViewById(R.id.sepExploreTop);
					}
					else
						convertView = mInflater.inflate(R.layout.list_item_chats_group, null);

					holder.lblAttributes = (FontableTextView)convertView.findViewById(R.id.lblAttributes);
					holder.lblCategory = (FontableTextView)convertView.findViewById(R.id.lblCategory);
					holder.lblTalkingAbout = (FontableTextView)convertView.findViewById(R.id.lblTalkingAbout);
				}

				holder.relDetails = (RelativeLayout)convertView.findViewById(R.id.relDetails);
				// Cleared first so the null checks below wire share and like only for explore
				// rows.
				holder.relOrangeShare = null;
				holder.relBlueLike = null;
				holder.imgBlueLike = null;
				holder.lblLikes = null;
				holder.lblComments = null;
				
				if (mIsExploreList) {
					holder.relOrangeShare = (RelativeLayout)convertView.findViewById(R.id.relOrangeShare);
					holder.relBlueLike = (RelativeLayout)convertView.findViewById(R.id.relBlueLike);
					holder.imgBlueLike = (ImageView)convertView.findViewById(R.id.imgBlueLike);
					
					holder.lblLikes = (FontableTextView)convertView.findViewById(R.id.lblLikes);
					holder.lblComments = (FontableTextView)convertView.findViewById(R.id.lblComments);
					
					int LikesNumber = Utils.GetIntFromDict(rec, "LikesNumber");
					holder.lblLikes.setText(String.format("%d likes", LikesNumber));
					
					int CommentsNumber = Utils.GetIntFromDict(rec, "Messages_TotalMessagesNumber");
					holder.lblComments.setText(String.format("%d comments", CommentsNumber));
					
					// -1 when the record has no Code.
					int Code = Utils.GetIntFromDictWithDef(rec, "Code", -1); 
					boolean I_Liked = Utils.AlreadyLikedThisPost(Code);
					
					holder.imgBlueLike.setBackgroundResource(I_Liked ? R.drawable.icon_like_on : R.drawable.icon_like_off);
				}
				
				if (!mIsExploreList) {
					holder.imgIcon =(iOSCircleView)convertView.findViewById(R.id.imgIcon);
					holder.imgPageIcon =(ImageView)convertView.findViewById(R.id.imgPageIcon);
				}

				holder.imgNewPosts = (ImageView)convertView.findViewById(R.id.imgNewPosts);
				holder.lblNewPosts = (FontableTextView)convertView.findViewById(R.id.lblNewPosts);
	
				holder.lblPoster = (FontableTextView)convertView.findViewById(R.id.lblPoster);
				holder.lblPost = (FontableTextView)convertView.findViewById(R.id.lblPost);

				holder.lblTime = (FontableTextView)convertView.findViewById(R.id.lblTime);
				holder.lblSep = (View)convertView.findViewById(R.id.lblSep);
				
				// Only the explore group layout has this separator. It shows only above the first
				// row.
				if (holder.viewSepTop != null)
					holder.viewSepTop.setVisibility((inPosition == 0) ? View.VISIBLE : View.GONE);
				
				holder.index = position;
				
				convertView.setTag(holder);
				
				if (rec != null) {
					// The record goes in the view tag, so each handler reads the record of the
					// view it was called on.
					holder.relDetails.setTag(rec);
					
					holder.relDetails.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyLog('e', "dbg: ### TAP ###");
							JSONObject myRec = (JSONObject)v.getTag();
							
							PlayButtonClick(mCtx);
							MyApplication.getInstance().SendAnalyticsEvent(Main.this, "userPressedChat", false, false, true, false);
							mCtx.GotoChatPage(myRec, mIsExploreList);
						}
					});
					
					holder.relDetails.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							MyLog('e', "dbg: ### LONG TAP ###");
							JSONObject myRec = (JSONObject)v.getTag();
							PlayButtonClick(mCtx);
							
							longPressOnGroup(myRec, mIsExploreList);
							
							return true;
						}
					});
					
					if (holder.relOrangeShare != null) {
						holder.relOrangeShare.setTag(rec);
						
						holder.relOrangeShare.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MyLog('e', "dbg: ### TAP on SHARE ###");
								JSONObject myRec = (JSONObject)v.getTag();
								
								PlayButtonClick(mCtx);
								mCtx.ShareGroup(myRec);
							}
						});
					}
					
					if (holder.relBlueLike != null) {
						holder.relBlueLike.setTag(rec);
						
						holder.relBlueLike.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MyLog('e', "dbg: ### TAP on LIKE ###");
								JSONObject myRec = (JSONObject)v.getTag();
								
								PlayButtonClick(mCtx);
								mCtx.LikeOrUnlikeGroup(myRec);
							}
						});
					}
				}
	        
				if (rec != null) {
					InitChatsListCell(holder, rec, mIsExploreList, position, mCtx.GroupIsOneOnOne(rec), mCtx.UserIsFollower(rec));
				}
	        }
				
			return convertView;
	    }
	    
	    private void ScrollExploreListToTop() {
	    	// Scrolls after a 10 ms delay on the current thread's looper. Any exception from the
	    	// scroll is discarded.
	    	Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						final int POSITION_TO_SET = 0;
						_lstExplore.smoothScrollToPosition(POSITION_TO_SET); 
					}
					catch (Exception e) {}
				}
			}, 10);
		}
	    
	    private void HandleTeaserBlueCell(View convertView, String PostType) {
	    	ImageView _imgBlue = (ImageView)convertView.findViewById(R.id.imgBlue);
	    	FontableButton _lblBlue = (FontableButton)convertView.findViewById(R.id.lblBlue);
	    	
			// A digit other than 1, 2 or 3 leaves the layout's default image, text and click
			// behaviour.
			if (PostType.endsWith("1")) {
				_imgBlue.setBackgroundResource(R.drawable.btn_02_icon);
				_lblBlue.setText(_CompareYourselfText);
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareCompareYourselfPressed();
					}
				});
			}
			
			if (PostType.endsWith("2")) {
				_imgBlue.setBackgroundResource(_CompareSeeHowAgeImageName);
				_lblBlue.setText(_CompareSeeHowAgeText);
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareSeeHowAgePressed();
					}
				});
			}
			
			if (PostType.endsWith("3")) {
				_imgBlue.setBackgroundResource(R.drawable.btn_03_icon);
				_lblBlue.setText("Compare yourself to people you wish to be. See if they are happier...");
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareSeeHowHappyPressed();
					}
				});
			}
		}
	    
		/**
		 * Builds the percentage sentence. As a side effect it stores the percent and sentence
		 * parts in activity fields, so the last cell drawn sets them.
		 */
		private void HandleTeaserDidYouKnowCell(View convertView, JSONObject rec) {

	    	ImageView _img31Percent = (ImageView)convertView.findViewById(R.id.img31Percent);
			FontableButton _btn31Share = (FontableButton)convertView.findViewById(R.id.btn31Share);
			FontableTextView _lbl31Percent = (FontableTextView)convertView.findViewById(R.id.lbl31Percent);

			_btn31Share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					
					btn31SharePressed();
				}
			});
		
			// With no rating dict or an empty level array, the cell is blanked and its share
			// button hidden.
			if (_mRightRatingDict != null) {
				
				JSONArray UsersHappinessLevels = Utils.GetArrayFromDict(_mRightRatingDict, "UsersHappinessLevels");
				if (UsersHappinessLevels != null && UsersHappinessLevels.length() > 0) {
					String szHappyLevel = "", szGroup = "";
					
					int nPercent = 0;
					
					szGroup = GetRightGroupDisplayName();
					
					_img31Percent.setImageResource(0);
	
					// "Random" 0..4 picks adjacent level pairs (2k, 2k+1) with descriptor 2k+1.
					// For example, 2 sums levels 4 and 5 and uses descriptor 5. Any other value
					// leaves the level text empty and the percent 0.
					int sel = Utils.GetIntFromDict(rec, "Random");
					
					switch (sel) {
						case 0: szHappyLevel = Utils.GetHappyDescriptor(1); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 0) + GetHappyPercentFrom(UsersHappinessLevels, 1); break;
						case 1: szHappyLevel = Utils.GetHappyDescriptor(3); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 2) + GetHappyPercentFrom(UsersHappinessLevels, 3); break;
						case 2: szHappyLevel = Utils.GetHappyDescriptor(5); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 4) + GetHappyPercentFrom(UsersHappinessLevels, 5); break;
						case 3: szHappyLevel = Utils.GetHappyDescriptor(7); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 6) + GetHappyPercentFrom(UsersHappinessLevels, 7); break;
						case 4: szHappyLevel = Utils.GetHappyDescriptor(9); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 8) + GetHappyPercentFrom(UsersHappinessLevels, 9); break;
					}
					
					_mPercent31 = nPercent;
					
					_img31Percent.setImageResource(GetImageForGroupB());
					
					// 1..19 gets "Only ", above 50 gets "Wow! ". Exactly 0 and 20..50 get no
					// prefix.
					if (nPercent < 20 && nPercent > 0)
						mStr31Prefix = "Only ";
					else if (nPercent > 50)
						mStr31Prefix = "Wow! ";
					else
						mStr31Prefix = "";
	
					if (GroupBIsWorld())
						mStr31Suffix = String.format(" of the people are %s%s", szHappyLevel, CalcWithTheir());
					else
						mStr31Suffix = String.format(" of people profiled as: '%s' are %s%s", szGroup, szHappyLevel, CalcWithTheir());
	
					// A summed value of 100 or more is shown as 100. "%%" prints a literal percent
					// sign. For example, 12 gives "Only 12% of the people are …".
					if (nPercent >= 100) {
						mStr31Percent = String.format("%s100%%%s", mStr31Prefix, mStr31Suffix);
					}
					else {
						mStr31Percent = String.format("%s%d%%%s", mStr31Prefix, nPercent, mStr31Suffix);
					}
					
					MyLog('v', "mytodo: ### txt=" + mStr31Percent);
	
					_lbl31Percent.setText(mStr31Percent);
										
					return;
				}
			}
			
			_img31Percent.setImageResource(0);
			_lbl31Percent.setText(" ");
			_btn31Share.setVisibility(View.GONE);
	    }

    	private void HandleTeaserJoinNowCell(View convertView) {
    		HandleRealTeaser50LinesCell(convertView, "Join discussions that fit your profile", "Join now...", R.drawable.bottonbar_icon_02_blue, 43, "JoinNow");
    	}	

    	private void HandleTeaser50LinesCell(View convertView, String text) {
    		HandleRealTeaser50LinesCell(convertView, text, "Try it", R.drawable.logo, 30, "50Lines");
    	}	

    	private void HandleTeaserFacebookCell(View convertView) {
    		HandleRealTeaser50LinesCell(convertView, "See how happy are your\nFacebook friends...", "    See your friends' happiness", R.drawable.facebook_logo, 36, "Facebook");
    	}	

    	/**
    	 * Shared builder for the three promo cells. calledFor must match "JoinNow", "50Lines" or
    	 * "Facebook", ignoring case. Otherwise the button click only plays the sound.
    	 */
    	private void HandleRealTeaser50LinesCell(View convertView, String lblText, String btnText, int imgResId, int imgWidth, final String calledFor) {
    		FontableTextView _lbl50Lines = (FontableTextView) convertView.findViewById(R.id.lbl50Lines);
    		FontableButton _btn50Lines = (FontableButton) convertView.findViewById(R.id.btn50Lines);
    		ImageView _img50 = (ImageView) convertView.findViewById(R.id.img50);
    		
    		_img50.setBackgroundResource(imgResId);

    		// Image width is given in dp per teaser and converted to pixels. Height is always
    		// 35dp.
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(Main.this, imgWidth), Splash.CalcDPIToReal(Main.this, 35));
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		_img50.setLayoutParams(lp);
    		
    		_lbl50Lines.setText(lblText);
    		_btn50Lines.setText(btnText);
    		
    		if (calledFor.equalsIgnoreCase("JoinNow")) {
    			_lbl50Lines.setGravity(Gravity.CENTER);
    		}

    		// The Facebook teaser also gets a fixed 252x33dp button with its own background.
    		if (calledFor.equalsIgnoreCase("Facebook")) {
    			_lbl50Lines.setGravity(Gravity.CENTER);
    			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(Main.this, 252), Splash.CalcDPIToReal(Main.this, 33));
        		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			_btn50Lines.setLayoutParams(lp1);
    			_btn50Lines.setBackgroundResource(R.drawable.btn_facebook_252);
    		}

    		_btn50Lines.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					
					if (calledFor.equalsIgnoreCase("JoinNow")) {
						btnJoinNowPressed();
					}
					if (calledFor.equalsIgnoreCase("50Lines")) {
						btnAddProfileCriteriaPressed();
					}
					if (calledFor.equalsIgnoreCase("Facebook")) {
						btnFacebookPressed();
					}
					
				}
    		});
    	}	

    	private void HandleTeaser72Cell(View convertView) {
    		FontableTextView _lbl72Percent = (FontableTextView) convertView.findViewById(R.id.lbl72Percent);
    		FontableTextView _lbl72Subtitle = (FontableTextView) convertView.findViewById(R.id.lbl72Subtitle);
    		FontableTextView _lbl72Subtitle2 = (FontableTextView) convertView.findViewById(R.id.lbl72Subtitle2);
    		FontableButton _btn72Share = (FontableButton) convertView.findViewById(R.id.btn72Share);
    		int nPercent = -1;
    		
    		_btn72Share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					btn72SharePressed();
				}
    		});
    		
    		if (MyApplication.mExplore_ComponentDict != null) {
    			String ItemName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
    			String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
    			int ItemCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    			// An unrated explore item turns the cell into a "Rate it" prompt. The early return
    			// skips all percentage text.
    			if (!Main.DidIRateMoleculeItem(ItemType, ItemCode)) {
    				_lbl72Percent.setVisibility(View.GONE);
    				String parentName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "ParentName");
    				// An item with no parent name is described as part of the user's life.
    				if (parentName.length() == 0) {
    					parentName = "life";
    				}
    				_lbl72Subtitle.setText(String.format("You have not rated %s yet.", ItemName));
    				_lbl72Subtitle2.setText(String.format("Is it part of your %s?", parentName));
    				_btn72Share.setText("Rate it");
    				return;
    			}
    		}
    		
    		
    		_lbl72Percent.setVisibility(View.VISIBLE);
			_lbl72Subtitle2.setText("Talk with them and learn why");
			_btn72Share.setText("Start conversation");
    	
    		if (Main.this._mRightRatingDict != null) {
    			// A precomputed percent from the server wins. Only when it is -1 (absent) is the
    			// percent rebuilt from the per-level array.
    			int UsersHappierThanMe_Percent = Utils.GetIntFromDictWithDef(_mRightRatingDict, "UsersHappierThanMe_Percent", -1);
    			if (UsersHappierThanMe_Percent != -1) {
    				nPercent = UsersHappierThanMe_Percent;
    			}
    			else {
	    			JSONArray UsersHappinessLevels = Utils.GetArrayFromDict(_mRightRatingDict, "UsersHappinessLevels");
	    			// With no level data the method returns early. The percent label and first
	    			// subtitle keep whatever text they already had.
	    			if (UsersHappinessLevels == null || UsersHappinessLevels.length() <= 0) {
	    				return;
	    			}
	    			
	    			int HappinessRate = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "HappinessRate", -1);
	    			if (HappinessRate != -1) {
	    				nPercent = 0;
	    				int myLevel = HappinessRate;
	    				// Sums the share of users at the user's own level and every level above
	    				// it, up to level 9. For example, HappinessRate 7 with level percents 5, 3
	    				// and 2 gives 10%. An index past the end of the array throws
	    				// JSONException, which is caught, so that level adds nothing.
	    				for (int i = myLevel; i < 10; i++) {
	    					try {
	    						JSONObject rec = UsersHappinessLevels.getJSONObject(i);
	    						int recPercent = Utils.GetIntFromDictWithDef(rec, "UsersPercentForLevel", -1);
	    						if (recPercent != -1) {
	    							nPercent += recPercent;
	    						}
	    					}
	    					catch (JSONException e) {
	    						
	    					}
	    				}
	    			}
    			}
				// A user with no HappinessRate leaves nPercent at -1, so the label shows 0%.
				if (nPercent < 0)
					nPercent = 0;

				if (nPercent >= 0) {
	    		
					String szText;
	    			if (GroupBIsWorld()) {
	    				szText = "of the people are happier than you" + CalcWithTheir();
	    			}
	    			else {
	    				szText = String.format("of %s are happier than you%s", GetRightGroupDisplayName(), CalcWithTheir());
	    			}

		    		// Summed per-level percents can come out above 100, so the label is capped at
		    		// "100%".
		    		if (nPercent >= 100)
		    			_lbl72Percent.setText("100%");
		    		else
		    			_lbl72Percent.setText(String.format("%d%%", nPercent));
		    		_lbl72Subtitle.setText(szText);
	    		}
    		}
    		
    	}
    	private void HandleTeaserStartGroup(View convertView, final StartGroupTeaserCellHolder holder1) {
    		holder1.relAll = (RelativeLayout) convertView.findViewById(R.id.relAll);
    		holder1.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
    		holder1.lbl1 = (FontableTextView) convertView.findViewById(R.id.lbl1);
    		holder1.lbl2 = (FontableTextView) convertView.findViewById(R.id.lbl2);
    		holder1.btnClose = (Button) convertView.findViewById(R.id.btnClose);
    		holder1.btnStartConversation = (FontableButton) convertView.findViewById(R.id.btnStartConversation);
    		
    		String Text1 = Utils.GetStringFromDict(mChatsListTeaser, "Text1");
    		String Text2 = Utils.GetStringFromDict(mChatsListTeaser, "Text2");
    		holder1.lbl1.setText(Text1);
    		holder1.lbl2.setText(Text2);

    		int CatIndex = Utils.GetIntFromDict(mChatsListTeaser, "CatIndex");
    		holder1.relAll.setBackgroundColor(Utils.ColorForCategory(CatIndex));
    		holder1.imgIcon.setBackgroundResource(Utils.ResIdFromInex(CatIndex));
    		holder1.btnStartConversation.setTextColor(Utils.ColorForCategory(CatIndex));
    		
    		// Closing drops the single teaser, rebuilds the merged list and refreshes the page so
    		// the row disappears.
    		holder1.btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PlayButtonClick(mCtx);
					//remove
					mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
				}
    		});
    		
        	// The start button only gets a listener when a teaser record exists.
        	if (mChatsListTeaser != null) {
        		// The teaser record travels in the button tag as a string because mChatsListTeaser
        		// is set to null before the new screen starts.
        		holder1.btnStartConversation.setTag(mChatsListTeaser.toString());
	    		holder1.btnStartConversation.setOnClickListener(new OnClickListener() {
	
	    			@Override
	    			public void onClick(View v) {
	    				PlayButtonClick(mCtx);
						Intent myIntent = new Intent(mCtx, NewPostScreen.class);
						myIntent.putExtra("defaultRecForNewPost", (String) v.getTag());
		        		//remove
		        		mChatsListTeaser = null;
		        		MergeChatsArrayWithTeasers();
		        		UpdateChatPage(true);
						MyStartActivityForResult(myIntent, APP_REQUEST_CREATE_NEW_POST);
	    			}
	    		});
        	}
    	}

    	private void HandleTeaserRateCategory(View convertView, final RateItemTeaserCellHolder holder1) {
    		holder1.lbl1 = (FontableTextView) convertView.findViewById(R.id.lbl1);
    		holder1.btnClose = (Button) convertView.findViewById(R.id.btnClose);
    		holder1.btnRateItNow = (FontableButton) convertView.findViewById(R.id.btnRateItNow);
    		
    		String Text1 = Utils.GetStringFromDict(mChatsListTeaser, "Text1");

    		int CatIndex = Utils.GetIntFromDict(mChatsListTeaser, "CatIndex");
    		holder1.lbl1.setText(Text1);
    		holder1.lbl1.setTextColor(Utils.ColorForCategory(CatIndex));
    		holder1.btnRateItNow.setBackgroundColor(Utils.ColorForCategory(CatIndex));
    		
    		holder1.btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
	        		PlayButtonClick(mCtx);
					//remove
					mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
				}
    		});
    		
    		holder1.btnRateItNow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
	        		PlayButtonClick(mCtx);

	        		// The teaser may already have been dismissed. The record is serialized into
	        		// the intent before the field is nulled, and that order must be kept.
	        		if (mChatsListTeaser != null) {

	    			Intent myIntent = new Intent(mCtx, EditMolecule.class);
	    			myIntent.putExtra("defaultRecForEditMolecule", mChatsListTeaser.toString());

	        		//remove
	        		mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
					
					MyStartActivityForResult(myIntent, APP_REQUEST_EDIT_MOLECULE);
					
	        		}
				}
    		});
    		
		} 

    	private void InitChatsListCell(ChatsGroupCellHolder holder, JSONObject rec, boolean isExploreList, int index, boolean isOneOnOne, boolean isFollower) {
			/////TalkingAbout
			if (!isOneOnOne) {
				
				if (!isExploreList) {
					String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
					if (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0) {
						int newImageId;
						if (TargetHapinessRateType.equalsIgnoreCase("Category")) {
							// The page bitmap is cleared so a recycled row does not keep a
							// previous page image behind the circle.
							holder.imgPageIcon.setImageBitmap(null);
							int CatCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		    				int color = Utils.ColorForCategoryByCode(CatCode);
		    				newImageId = Utils.ResIdFromCatCode(CatCode);
		    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
		    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
						}
		    			if (TargetHapinessRateType.equalsIgnoreCase("SubCategory")) {
		    				holder.imgPageIcon.setImageBitmap(null);
							int SubCatCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		    				int color = Utils.ColorForSubCategoryByCode(SubCatCode);
		    				newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
		    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
		    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
						}
		    			if (TargetHapinessRateType.equalsIgnoreCase("Page")) {
		    				holder.imgPageIcon.setImageBitmap(null);
		    				int SubCatCode = Utils.GetIntFromDictWithDef(rec, "TargetSubCategoryCode", -1);
		    				// A Page with a subcategory code is drawn as that subcategory's
		    				// circle. Otherwise the page image is fetched by its code into
		    				// imgPageIcon, and load failures are ignored.
		    				if (SubCatCode != -1) {
		    					int color = Utils.ColorForSubCategoryByCode(SubCatCode);
			    				newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
			    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
			    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
		    				}
		    				else {
		        				int PageCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		        				String imgPath = "http://content.pages-host.example/images/pages/page_" + PageCode + ".png";
		        				try {
									ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_colored_88);
								} catch (IOException e) {
								}
		    				}
		    			}
					}
					else {
						// Groups with no target type show the generic logo and hide the circle
						// icon.
						holder.imgPageIcon.setImageResource(R.drawable.generic_logo_colored_88);
						holder.imgIcon.setVisibility(View.GONE);
					}
				}
				
				
				holder.lblTalkingAbout.setVisibility(View.VISIBLE);
				String TargetHapinessRateItemName = Utils.GetStringFromDict(rec, "TargetHapinessRateItemName");
				if (TargetHapinessRateItemName == null || TargetHapinessRateItemName.length() <= 0) {
					//default
					holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about_their));
					holder.lblCategory.setText(getString(R.string.general_discussion));
				}
				else {
					String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
					// Outside the explore list the label always reads "talking about". In the
					// explore list only Page targets do; the rest read "talking about their".
					if (!isExploreList || (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))) {
						holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about));
					}	
					else {
						holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about_their));
					}
					
					holder.lblCategory.setText(TargetHapinessRateItemName);
				}

				
				String trg = "";
				String TargetAttributes = Utils.GetStringFromDict(rec, "TargetAttributes");

				// TargetAttributes has the form "key = value || key = value". Each value's short
				// name is joined with ", ". For example, two pairs give "A, B". Parts that do not
				// split into exactly two pieces are skipped.
				ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
				
				int tot = parts.size();
				for (int i = 0; i < tot; i++) {
					String part = parts.get(i);
					ArrayList<String> segs = Utils.MySplit(part, " = ");
					if (segs.size() == 2) {
						String attrKey = segs.get(0);
						String attrVal = segs.get(1);
						if (trg.length() > 0)
							trg += ", ";
						trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
					}
				}	
				
				
				// In the chats list a group's own Name, when non-empty, replaces the attribute
				// summary.
				if (!isExploreList && !isOneOnOne) {
					String Name = Utils.GetStringFromDict(rec, "Name");
					if (Name.length() > 0)
						trg = Name;
				}
				
				holder.lblAttributes.setText(trg);
				
				
			}
			else {
				if (!isExploreList) {
					holder.imgPageIcon.setImageResource(R.drawable.generic_logo_88);
					holder.imgIcon.setVisibility(View.GONE);
				}
			}
			
			String PostText = Utils.GetStringFromDict(rec, "Messages_LastMessageText");
			String SenderName;
			String PostTime;
			
			// Chat rows with a last message show that message's sender, time and text. Explore
			// rows and empty chats fall back to the original post's fields.
			if (!isExploreList && PostText.length() > 0) {
				SenderName = Utils.TrimNickname(Utils.GetStringFromDict(rec, "Messages_LastMessageSender"));
				PostTime = Utils.GetStringFromDict(rec, "Messages_LastMessageDateAsString");
				Utils.GetIntFromDict(rec, "Messages_LastMessageType");
				PostText = Utils.FixMessageText(rec, "Messages_LastMessageText", "Messages_LastMessageType", "Messages_LastMessageSender"); // in case of friend joined, image...
			}
			else {
				PostText = Utils.GetStringFromDict(rec, "PostText");
				SenderName = Utils.TrimNickname(Utils.GetStringFromDict(rec, "UserNickName"));
				PostTime = Utils.GetStringFromDict(rec, "CreatedOnAsString");
			}
			
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			int Messages_LastMessageSenderCode = Utils.GetIntFromDict(rec, "Messages_LastMessageSenderCode");
			// A last-message sender code of zero or below means no such sender, so the post
			// author's UserCode is used instead.
			int UserCode = Messages_LastMessageSenderCode <= 0 ? Utils.GetIntFromDict(rec, "UserCode") : Messages_LastMessageSenderCode;

			
			if (!isExploreList) {
				String dateCreatedOn = Utils.textFromDateString(PostTime, true, true);
				holder.lblTime.setText(dateCreatedOn);
			}
			String PosterText;
			if (UserCode == myCode) {
				PosterText = "Me:";
			}
			else if (SenderName.length() == 0 || SenderName.equalsIgnoreCase(".")) {
				PosterText = "Anonymous:";
			}
			else {
				PosterText = SenderName + ":";
			}

			
			if (isOneOnOne) {
				String Name = Utils.GetStringFromDict(rec, "Name");
				holder.lblPoster.setText(Name);
				// A one-on-one chat whose post text equals its name is treated as having no
				// messages.
				if (Name.equalsIgnoreCase(PostText))
					holder.lblPost.setText("(no messages yet)");
				else
					holder.lblPost.setText(PosterText + " " + PostText);
			}
			else {
				if (isExploreList) {
					// [b] tags mark the post text for bold styling by SetTextWithUbuntu.
					String theText = PosterText + " [b]" + PostText + "[/b]";
					Utils.SetTextWithUbuntu(holder.lblPost, theText);
				}
				else {
					holder.lblPoster.setText(PosterText);
					holder.lblPost.setText(PostText);
				}
			}

			int Messages_UnreadMessagesNumber = Utils.GetIntFromDict(rec, "Messages_UnreadMessagesNumber");
			
			// a pending admin teaser counts as one more unread message
			if (!isExploreList && !isOneOnOne) {
				int adminTeaserType = CalcAdminTeaserType(mCtx, rec, true);
				if (adminTeaserType != 0) {
					Messages_UnreadMessagesNumber++;
				}
			}
			
			
			// A count of zero or below hides both the badge number and its image.
			if (Messages_UnreadMessagesNumber <= 0) {
				holder.lblNewPosts.setVisibility(View.GONE);
				holder.imgNewPosts.setVisibility(View.GONE);
			}
			else {
				holder.lblNewPosts.setText(String.valueOf(Messages_UnreadMessagesNumber));   
				holder.lblNewPosts.setVisibility(View.VISIBLE);
				holder.imgNewPosts.setVisibility(View.VISIBLE);
			}

		} 
	}
	
	static class RateItemTeaserCellHolder {
		FontableTextView lbl1;
		Button btnClose;
		FontableButton btnRateItNow;
	}
	
	static class StartGroupTeaserCellHolder {
		Button btnClose;
		FontableButton btnStartConversation;
		ImageView imgIcon;
		FontableTextView lbl1, lbl2;
		RelativeLayout relAll;
	}
	
	/**
	 * Shares the post text, or the last message text if the post text is empty. Nothing is shared
	 * when both are empty.
	 */
	private void ShareGroup(JSONObject rec) {

		String MessageText = "";
		
		MessageText = Utils.GetStringFromDict(rec, "PostText");
		if (MessageText.length() == 0)
			MessageText = Utils.FixMessageText(rec, "Messages_LastMessageText", "Messages_LastMessageType", "Messages_LastMessageSender");
		
		if (MessageText.length() > 0) {
			Utils.HandleShareTwoTexts(this, CalcShareLineOne(rec), MessageText);
		}
	}

	/**
	 * Builds the first share line from "key = value" pairs joined by " || ". For example, "A = x
	 * || B = y" gives the two short names joined by ", ". It always ends with ":".
	 */
	private String CalcShareLineOne(JSONObject rec) {
		String trg = "";

		// TargetAttributes
		ArrayList<String> parts = Utils.MySplit(Utils.GetStringFromDict(rec, "TargetAttributes"), " || ");
		int tot = parts.size();

		for (int i = 0; i < tot; i++) {
			ArrayList<String> segs = Utils.MySplit(parts.get(i), " = ");
			// A part that does not split into exactly two segments is skipped.
			if (segs.size() == 2) {
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);

				if (trg.length() > 0)
					trg += ", ";
				
				trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
			}
		}

		String TargetHapinessRateItemName = Utils.GetStringFromDict(rec, "TargetHapinessRateItemName");
		if (TargetHapinessRateItemName != null && TargetHapinessRateItemName.length() > 0) {
			String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
			if (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))
				trg += " talking about " + TargetHapinessRateItemName;
			else
				trg += " talking about their " + TargetHapinessRateItemName;
		}
		else
			trg += " talking about " + TargetHapinessRateItemName;

		trg += ":";

		return trg;
	}
	
	static class ActIndCellHolder {
		ImageView actInd = null;
	}
	
	/**
	 * Returns 9999 when the current user manages the group, no admin popup was recorded for it,
	 * and the last message is at least two days old. Otherwise it returns 0.
	 */
	public static int CalcAdminTeaserType(Context ctx, JSONObject groupRec, boolean bFromMainScreen) {
		int res = 0;
		
		long now = System.currentTimeMillis();

		boolean bIsAdmin = false;
		JSONObject admin = Utils.GetDictFromDict(groupRec, "GroupManager");
		// Without a GroupManager entry the user is never treated as admin.
		if (admin != null) {
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			int adminCode = Utils.GetIntFromDict(admin, "Code");
			
			if (myCode == adminCode)
				bIsAdmin = true;
			else
				bIsAdmin = false;
		}
		
		if (!bIsAdmin) {
			res = 0;
		}
		else {
			int Code = Utils.GetIntFromDictWithDef(groupRec, "Code", -1);
			if (MyApplication.mArrAdminPopupShownForGroup.contains(Code))
				res = 0;
			else {
				JSONArray GroupMembers = Utils.GetArrayFromDict(groupRec, "GroupMembers");
				// Checks the member count only when no member list is present. A missing count
				// defaults to -1, so it returns 0.
				if (GroupMembers == null || GroupMembers.length() == 0) {
					int CurrentMembersNumber = Utils.GetIntFromDictWithDef(groupRec, "CurrentMembersNumber", -1);
					if (CurrentMembersNumber < 2)
						return 0;
				}
				
				// If there is no last message, the creation time is used. If that is missing too,
				// it is 0, so the age check passes.
				long lDateCreated = Utils.GetLongDateFrom(groupRec, "CreatedOnAsString", 0L);
				
				long timeToCheckAgainst = Utils.GetLongDateFrom(groupRec, "Messages_LastMessageDateAsString", lDateCreated);
				// two days in milliseconds without a message
				if (now - timeToCheckAgainst >= 172800000L) {
					MyLog('e', "dbg: ### Need admin teaser - no messages for more than 2 days ###");
					res = 9999;
				}
				
				// Only calls not made from the main screen record the group as shown and persist
				// the list, so main-screen checks can repeat.
				if (res != 0 && !bFromMainScreen) {
					MyApplication.mArrAdminPopupShownForGroup.add(Integer.valueOf(Code));
					Utils.SaveIntegerArray(ctx, MyApplication.mArrAdminPopupShownForGroup, "mArrAdminPopupShownForGroup");
				}
			}
		}
		
		return res;
	}
	
	/**
	 * False for a null record or an empty PostType. Otherwise true only for "Chat",
	 * case-insensitive.
	 */
	private boolean GroupIsOneOnOne(JSONObject groupRec) {
	
		if (groupRec != null) {
			String PostType = Utils.GetStringFromDict(groupRec, "PostType");
			if (PostType != null && PostType.length() > 0) {
				return PostType.equalsIgnoreCase("Chat");
			}
		}

		return false;
	}

	/**
	 * False for a null record or an empty member type. Otherwise true only for "Follower",
	 * case-insensitive.
	 */
	private boolean UserIsFollower(JSONObject groupRec) {
	
		if (groupRec != null) {
			String CurrentUser_MemberType = Utils.GetStringFromDict(groupRec, "CurrentUser_MemberType");
			if (CurrentUser_MemberType != null && CurrentUser_MemberType.length() > 0) {
				return CurrentUser_MemberType.equalsIgnoreCase("Follower");
			}
		}

		return false;
	}

	/**
	 * Runs one server command in the background, then routes the response by mCommand to the
	 * matching ...Ok or ...Error method of Main.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String>
	{
		public int 	mTaskID;
		public Context mCtx;
		public boolean bCanceled;

		public String mBaseUrl;
		public String mCommand;
		public String mParams;

		public boolean bUsePostHttp;

		protected String doInBackground(String... whichHttp)
		{
			String httpResult = null;
			try
			{
				// Callers may append a suffix to the command name, such as "FindPostByCode1st" or
				// "CalculateDetailedUsersHappinessRatingRight". Only the base name goes into the
				// URL; mCommand keeps the full name so the result handlers can tell the calls
				// apart.
				String cmd = mCommand;
				if (mCommand.startsWith("FindPostByCode"))
					cmd = "FindPostByCode";

				if (mCommand.startsWith("FindPostsByCodes"))
					cmd = "FindPostsByCodes";

				if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
					cmd = "CalculateDetailedUsersHappinessRating";

				if (mCommand.startsWith("UpdateUserHappinessRating"))
					cmd = "UpdateUserHappinessRating";

				String url;
				if (mParams.length() > 0)
					url = mBaseUrl + cmd + "?" + mParams;
				else
					url = mBaseUrl + cmd;

				// The log line drops the server URL and the one character after it. The URL must
				// therefore start with GetServerURL(mCtx), or substring throws and the request
				// fails into the catch below.
				MyLog('d', "dbg: ***>>> " + url.substring(GetServerURL(mCtx).length() + 1) + "...");
				if (bUsePostHttp)
					httpResult = HttpHelper.httpPost(url, mCommand);
				else
					httpResult = HttpHelper.httpGet(url, mCommand);
			}
			catch (Exception e)
			{
				// The "** Error ** " prefix is 12 characters long, and onPostExecute strips
				// exactly 12 with substring(12). Change both together.
				httpResult = "** Error ** " + e.getLocalizedMessage();
				MyLog('e', "dbg: >>>*** Failed1: " + httpResult);
			}
		    return httpResult;
		}

		protected void onPostExecute(String httpResult)
		{
			// A canceled task returns here, so neither a result handler nor the list removal below
			// runs.
			if (bCanceled)
				return;

			if (httpResult != null)
			{
				if (httpResult.startsWith("** Error ** "))
				{
					HandleError(httpResult.substring(12));   //  ** Error ** 
				}
				else
				{
					// If the response cannot be parsed, the JSONException goes to HandleError
					// like an error reply. The task is still removed from mHttpTasks below.
					try
					{
						JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
						if (myDict != null)
						{
							int ServerInfo_ProcessTimeInMs = Utils.GetIntFromDict(myDict, "ServerInfo_ProcessTimeInMs");
							MyLog('e', String.format("dbg: ### ServerInfo_ProcessTimeInMs=%d", ServerInfo_ProcessTimeInMs));

							JSONObject err = Utils.GetDictFromDict(myDict, "Error");							
							// If an Error object is present but its ErrorMessage is empty, neither
							// HandleError nor HandleGoodResult is called.
							if (err != null)
							{
								String errMsg = Utils.GetStringFromDict(err, "ErrorMessage");
								if (errMsg.length() > 0)
								{
									int errCode = Utils.GetIntFromDict(err, "ErrorCode");
									MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", errMsg, errCode));

									if (errCode == 1049 && mCommand.endsWith("Right"))
									{
										// error 1049 on a "Right" query: fall back to the world happiness rating
										QueryRightGroupRatingOk(NumToText(MyApplication.mWorldHappinessRating).replace(',', '.'), "CalculateDetailedUsersHappinessRatingRight");
									}
									else 
									{
										HandleError(errMsg);
									}	
								}
							}
							else
							{
								// extract 		"Key": "HapinessRating", 		float Value
								JSONArray myArr = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
								if (myArr != null && myArr.length() > 0)
								{
									int tot = myArr.length();
									for (int ii = 0; ii < tot; ii++)
									{
										JSONObject item = myArr.getJSONObject(ii);
										if (Utils.GetStringFromDict(item, "Key").equalsIgnoreCase("HapinessRating"))
										{
											// A simulated molecule only sets
											// mSimulatedHappinessRating. Any other command
											// replaces the real rating and also saves it into the
											// stored user dict.
											if (mCommand.equalsIgnoreCase("SimulateUserMolecule"))
											{
												MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(item, "Value");												
											}
											else
											{
												MyApplication.mHappinessRating = Utils.GetFloatFromDict(item, "Value");
												if (MyApplication.mUserDict != null)
												{
													MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
													
													Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
												}
											}
										}
									}
								}

								// This runs after the rating update above, so handlers already see
								// the new MyApplication values.
								HandleGoodResult(myDict);
							}
						}
					}
					catch (JSONException e)
					{
						HandleError(e.getLocalizedMessage());
					}
				}
			}

			// remove task from global tasks list
			int tot = mHttpTasks.size();
			// The task is found by mTaskID and the loop breaks right after remove(ii), so the
			// index shift from removing never skips an element.
			for (int ii = 0; ii < tot; ii++)
			{
				if (mHttpTasks.get(ii).mTaskID == mTaskID)
				{
					if (mHttpTasks.remove(ii) != null)
					{
						// The busy indicator is turned off only when the last running task
						// finishes. The chats and invitations query is retriggered only when that
						// last task was one of the three listed commands.
						if (mHttpTasks.size() == 0)
						{
							// no other tasks
							MyLog('i', "dbg: no more tasks !");

							if (mCommand.equalsIgnoreCase("FindMyPosts") || mCommand.equalsIgnoreCase("FindRelevantPostsListForMe") || mCommand.equalsIgnoreCase("FindPostByCode1st"))
							{
								TurnRotatingIndicatorOnOff(false);
								
								TriggerChatsAndInvitationsQuery(60000);
							}
							else
							{
								TurnRotatingIndicatorOnOff(false);
							}
						}
					}
					break;
				}
			}

		}

	    /**
	     * Exact names are compared ignoring case. Suffixed families such as
	     * UpdateUserHappinessRating, CalculateDetailedUsersHappinessRating, UnregisterPostMember
	     * and ReportOnSystem are matched by prefix. Any other command falls through to a plain
	     * alert.
	     */
	    private void HandleError(String err)
		{
			TurnRotatingIndicatorOnOff(false);
			if (mCommand.equalsIgnoreCase("CompareCategoriesRatings"))
			{
				CompareCategoriesRatingsError(err);
			}
			else if (mCommand.equalsIgnoreCase("DeclinePost"))
			{
				RejectInvitationError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCodeLast"))
			{
				QueryInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode2nd"))
			{
				QueryInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode1st"))
			{
				QueryFirstInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				UpdateUserNickNameError(err);
			}
			else if (mCommand.equalsIgnoreCase("MarkPostAsViewed"))
			{
				AcceptInvitationError(err);
			}
			else if (mCommand.startsWith("UpdateUserHappinessRating"))
			{
				UpdateUserWithNewPageWithCategoryCodeError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts"))
			{
				QueryChatsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe"))
			{
				QueryInvitationsError(err);
			}
			else if (mCommand.equalsIgnoreCase("ExplorePosts"))
			{
				ExplorePostsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsListForPeopleLikeMe"))
			{
				ExplorePeopleLikeMeError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes"))
			{
				QueryPostsByCodesError(err);
			}
			else if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
			{
				QueryRightGroupRatingError(err, mCommand);
			}
			else if (mCommand.startsWith("UnregisterPostMember"))
			{
				UnregisterPostMemberError(err);
			}
			else if (mCommand.equalsIgnoreCase("PostUnlike"))
			{
				PostUnlikeError(err);
			}
			else if (mCommand.equalsIgnoreCase("PostLike"))
			{
				PostLikeError(err);
			}
			else if (mCommand.startsWith("ReportOnSystem"))
			{
				ReportOnSystemError(err);
			}
			else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
			{
				completeErr(err);
			}
			else
			{
				ShowAlert(err);
			}

		}

	    /**
	     * A command with no branch here gets no success callback. A missing "Data" entry is routed
	     * to HandleError as "no data".
	     */
	    private void HandleGoodResult(JSONObject myDict)
		{
			if (mCommand.equalsIgnoreCase("CompareCategoriesRatings"))
			{
				Object arr = null;
			
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					CompareCategoriesRatingsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("DeclinePost"))
			{
				// there is no data in this answer, just extra response keys. 
				RejectInvitationOk(null, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCodeLast"))
			{
				Object obj = null;
			
				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QueryLastInvitationDetailsOk((JSONObject)obj);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode2nd"))
			{
				Object obj = null;
			
				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QuerySecondInvitationDetailsOk((JSONObject)obj);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode1st"))
			{
				Object obj = null;

				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QueryFirstInvitationDetailsOk((JSONObject)obj, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				Object obj = null;

				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					UpdateUserNickNameOk((JSONObject)obj, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("MarkPostAsViewed"))
			{
				// there is no data in this answer, just extra response keys. 
				AcceptInvitationOk(mCommand);
			}
			else if (mCommand.equalsIgnoreCase("PostUnlike"))
			{
				// there is no data in this answer, just extra response keys. 
				PostUnlikeOk();
			}
			else if (mCommand.equalsIgnoreCase("PostLike"))
			{
				// there is no data in this answer, just extra response keys. 
				PostLikeOk();
			}
			else if (mCommand.startsWith("UpdateUserHappinessRating"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					UpdateUserWithNewPageWithCategoryCodeOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryChatsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryInvitationsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("ExplorePosts"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					ExplorePostsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsListForPeopleLikeMe"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					ExplorePeopleLikeMeOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryPostsByCodesOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
			{
				Object str = null;
	
				str = Utils.GetStringFromDict(myDict, "Data");
				if (str == null)
					HandleError("no data");
				else
					QueryRightGroupRatingOk((String)str, mCommand);
			}
			else if (mCommand.startsWith("UnregisterPostMember"))
			{
				UnregisterPostMemberOk();
			}
			else if (mCommand.startsWith("ReportOnSystem"))
			{
				ReportOnSystemOk();
			}
			else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
			{
				completeOk();
			}

		}

	}


	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener 
	{		
	    /**
	     * Returns false unless a swipe is recognised, so unmatched flings are not consumed.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	    {
	    	boolean bred = false;
	    	
	    	// On tab 0, a horizontal swipe needs at most 250 vertical drift, more than 120
	    	// horizontal travel and a horizontal speed above 200.
	    	if ((Math.abs(e1.getY()-e2.getY()) <=  250) && (_mSelectedTab==0))
	        {
		        if (((e1.getX() - e2.getX()) > 120) && (Math.abs(velocityX) > 200))   
	        	{
		        	btnSwipeLeftPressed();
	        		return true;
	            }
		        else 
		        	if (((e2.getX() - e1.getX()) > 120) && (Math.abs(velocityX) > 200))
		            {
			        	btnSwipeRightPressed();
		        		return true;
			        } 
	        }		        		        
	
	        // On tab 2, vertical flings open or close the explore drawer. Flings are ignored while
	        // the drawer is animating.
	        if ((Math.abs(e1.getX()-e2.getX()) <=  250) && (_mSelectedTab==2) && !_mDrawerAnimating)
	        {
		        if ( (!_mDrawerOpen) && ((e1.getY() - e2.getY()) > 120) && (Math.abs(velocityY) > 200) && 
		        	(Splash.CalcRealToDPI(Main.this, (int) e1.getY()) < mExploreDrawerBigMargin + 46))   
	        	{
		        	btnArrowPressed();
	        		return true;
	            }
		        else 
		        	if ( (_mDrawerOpen) && ((e2.getY() - e1.getY()) > 120) && (Math.abs(velocityY) > 200) && 
		        		(Splash.CalcRealToDPI(Main.this, (int) e1.getY()) < 136))
		            {
			        	btnArrowPressed();
		        		return true;
			        } 
	        }		        

	        return bred;
	    }		
	}

}
