package com.talvara.android;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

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
			TriggerChatsAndInvitationsQuery(100);
		}
	};

	private BroadcastReceiver myRefreshChatsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// make query on chats and invitation:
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

	private JSONObject mChatsListTeaser = null;

	private String _CompareYourselfText = "";
	private String _CompareSeeHowAgeText = "";
	private int _CompareSeeHowAgeImageName = 0;

	///////////////////////////////////////////////////////////////////////////////////////////////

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

}
