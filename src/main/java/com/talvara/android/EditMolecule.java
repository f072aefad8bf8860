/*
 * Lets the user rate a three-level tree of categories, subcategories and pages with one slider per
 * list row, and draws the current level as a ring of ten circular atoms around a happiness value.
 * Which level is shown depends only on _mSelectedCategory and _mSelectedSubCategory (-1 means
 * none), and every screen refresh reads the shared tree in MyApplication.mUserMolecule. Moving a
 * slider edits that tree in place; releasing it posts the rating to the server, and each success
 * is logged in _mChangesArray under a "cat;sub;page" key. Backing out of the root level compares
 * those entries with the snapshot taken in onCreate and sends one summary before the activity
 * finishes. Network calls run through HttpTask, whose results are routed by command name to
 * handler methods, while the drawer animation runs as a chain of phases driven by a counter and a
 * phase name.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMolecule extends MyActivity {
		
	/**
	 * Keyguard and wake locks are created in onCreate and released in onDestroy; the field is set
	 * to null there so release happens once.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Request codes for startActivityForResult. APP_REQUEST_DO_NOTHING (0) is also passed to
	 * setResult and to the alert helpers as a neutral code.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final int APP_REQUEST_ADD_COMPONENT = 1;
	private static final int APP_REQUEST_POPUP_MOLECULE_AND_GO_BACK = 2;

	private FontableTextView _lblTitle = null;
	private RoundedImageView _imgHeart = null;
	private RoundedImageView _imgSuitcase = null;
	private RoundedImageView _imgMoney = null;
	private RoundedImageView _imgFamily = null;
	private RoundedImageView _imgHealth = null;
	private RoundedImageView _imgBrain = null;
	private RoundedImageView _imgLeaf = null;
	private RoundedImageView _imgCoffee = null;
	private RoundedImageView _imgClock = null;
	private RoundedImageView _imgEducation = null;
	private iOSCircleView _iconHeart = null;
	private iOSCircleView _iconSuitcase = null;
	private iOSCircleView _iconMoney = null;
	private iOSCircleView _iconFamily = null;
	private iOSCircleView _iconHealth = null;
	private iOSCircleView _iconBrain = null;
	private iOSCircleView _iconLeaf = null;
	private iOSCircleView _iconCoffee = null;
	private iOSCircleView _iconClock = null;
	private iOSCircleView _iconEducation = null;
	private iOSCircleProgressBar _progressBar = null;
	private ImageView _imgMoleculeBackground = null;
	private FontableTextView _lblYourHappinessTitle = null;
	private FontableTextView _lblYourHappinessValue = null;
	private FontableButton btnAddComponent;
	private RelativeLayout _relMoleculeTop;
	private FontableTextView _lblSmallYourHappinessValue;
	private ImageView _imgSmallMoleculeBackground;
	private iOSCircleView _smallCircleMoleculeBackground;
	private Button btnArrow;
	
	/**
	 * Drawer state, flipped on every arrow press; true means the header is collapsed to the small
	 * molecule.
	 */
	private boolean _mDrawerOpen = false;
	/**
	 * Number of fade animations started for the current drawer phase and not yet ended;
	 * HandleEndOfAimation moves to the next phase when it drops to zero.
	 */
	private int mAnimationCounter = 0;
	/**
	 * Phase whose fades are running; HandleEndOfAimation compares it to choose the next step once
	 * the counter reaches zero.
	 */
	private String mAnimationName = "";

	
	// Help
	private RelativeLayout _mViewHelp = null;
	/**
	 * All three timers below use the same pattern: a start time of 0 means not armed, a nonzero
	 * start time means a delayed task is pending.
	 */
	private Handler mPopupHelpTimerHandler = new Handler();
	private long mPopupHelpTimerStartTime = 0;
	/**
	 * Fires once after StartPopupHelpTimer's delay; clearing the start time first lets the help be
	 * armed again later.
	 */
	private Runnable mPopupHelpTimerTask = new Runnable() {
		public void run() { 
			if (mPopupHelpTimerStartTime != 0) {
				mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
				mPopupHelpTimerStartTime = 0;
				OpenHelpAnimating();
			}
		}
	};

	/**
	 * Drives the temporary orange "updated" title; _mTwoSecondsTitleIsOn is what UpdateTitle
	 * checks.
	 */
	private Handler mTwoSecondsTitleHandler = new Handler();
	private long mTwoSecondsTitleStartTime = 0;
	private boolean _mTwoSecondsTitleIsOn = false;
	/**
	 * Runs when the banner delay ends, turning the flag off and redrawing the normal title for the
	 * current level.
	 */
	private Runnable mTwoSecondsTitleTask = new Runnable() {
		public void run() { 
			if (mTwoSecondsTitleStartTime != 0) {
				mTwoSecondsTitleHandler.removeCallbacks(mTwoSecondsTitleTask);
				mTwoSecondsTitleStartTime = 0;
				_mTwoSecondsTitleIsOn = false;
				UpdateTitle();
			}
		}
	};

	/**
	 * Balloon timer: one second after the last slider move, the list is refreshed, and every row
	 * is rebuilt from its layout.
	 */
	private Handler mBaloonTimerHandler = new Handler();
	private long mBaloonTimerStartTime = 0;
	private Runnable mBaloonTimerTask = new Runnable() {
		public void run() { 
			if (mBaloonTimerStartTime != 0) {
				mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
				mBaloonTimerStartTime = 0;
				UpdateList();
			}
		}
	};
	
	/**
	 * Index into mUserMolecule of the open category, or -1 at the root level.
	 */
	private int _mSelectedCategory = -1;
	/**
	 * Category object taken from mUserMolecule; it is the same instance, so rating writes change
	 * the shared tree.
	 */
	private JSONObject _mParentCategory = null;
	/**
	 * The "SubCategories" array of the open category.
	 */
	private JSONArray _mChildArray = null;
	/**
	 * Index into _mChildArray of the open subcategory; -1 means the category level is showing.
	 */
	private int _mSelectedSubCategory = -1;
	private JSONObject _mChildCategory = null;
	/**
	 * Pages shown at the subcategory level, rebuilt from each server reply by MakeAllPageMutable;
	 * null outside that level.
	 */
	private JSONArray _mPagesArray = null;
	private String _mTitle = null;
	/**
	 * Row to scroll to on the next onResume, then reset to -1.
	 */
	private int _mJumpToLine = -1;	
	/**
	 * When true, unrated pages are also listed; otherwise only pages with a rating above 0 appear.
	 */
	private boolean _mShowUnrated = false;
	/**
	 * Page code to scroll to once the pages reply arrives; getPagesOk resets it to -1.
	 */
	private int _mJumpToPageCode = -1;
	/**
	 * Title shown in place of the computed one until back or a "more" button clears it.
	 */
	private String _mDefaultTitle = null;
	/**
	 * When set, a change is confirmed by a title banner on back navigation and by a molecule popup
	 * before the activity closes.
	 */
	private boolean _mShowMoleculePopup = false;
	
	/**
	 * Ratings confirmed by the server, keyed "cat;sub;page" with the other two codes 0, each value
	 * holding the latest rating as a string.
	 */
	private JSONObject _mChangesArray = null;
	
	/**
	 * First-seen copy of each listed page, keyed by the page code as a string;
	 * ReportChangesInRating uses it as the "before" value for pages.
	 */
	private JSONObject _mOrigPages = null;
	/**
	 * Deep copy of mUserMolecule taken at creation, used as the "before" values for categories and
	 * subcategories.
	 */
	private ArrayList<JSONObject> _mOrigMolecule = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so each visible period of the
		// activity is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_my_molecule);
		MyApplication.getInstance().SetNowInScreen(this, "MyMoleculeScreen");

		// init help
		_mShowHelpAfterUserRated = false;
		
		// see if we got some default rating
		_mSelectedCategory = -1;
		// Every navigation field is reset before the extras are read, so the screen starts at the
		// root level unless the extras choose another.
		_mParentCategory = null;
		_mChildArray = null;
		_mSelectedSubCategory = -1;
		_mChildCategory = null;
		_mPagesArray = null;
		_mJumpToLine = -1;	
		_mShowUnrated = false;
		_mJumpToPageCode = -1;
		_mDefaultTitle = null;
		_mShowMoleculePopup = false;
		// An optional JSON string in the extras picks the level to open; a parse failure leaves
		// the root level set above.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String szRecForDefault = extras.getString("defaultRecForEditMolecule");
			if (szRecForDefault != null && szRecForDefault.length() > 0) {
				try {
					JSONObject recForDefault = new JSONObject(szRecForDefault);
					String TargetHapinessRateItemName = Utils.GetStringFromDict(recForDefault, "TargetHapinessRateItemName");
					// A non-empty item name replaces the title and turns on the update popup and
					// banner.
					if (TargetHapinessRateItemName.length() > 0) {
						this._mDefaultTitle = "Rate your '" + TargetHapinessRateItemName + "'";
						_mShowMoleculePopup = true;
					}
					String TargetHapinessRateType = Utils.GetStringFromDict(recForDefault, "TargetHapinessRateType");
					int CatIndex = Utils.GetIntFromDict(recForDefault, "CatIndex");
					// "Page" opens the subcategory, lists unrated pages too and scrolls to the
					// given page code once the pages load.
					if (TargetHapinessRateType.equalsIgnoreCase("Page")) {
						int SubCatIndex = Utils.GetIntFromDict(recForDefault, "SubCatIndex");
						_mShowUnrated = true;
						UpdateGlobalsForSelectedSubCategory(SubCatIndex, CatIndex);
						_mJumpToPageCode = Utils.GetIntFromDict(recForDefault, "PageCode");
						// Help is shown after a rating only while the stored counter is below 2;
						// OpenHelpAnimating raises it, so at most two showings happen across
						// launches.
						_mShowHelpAfterUserRated = (Prefs.getIntPref(this, "kPref_AlreadyShowedTapBackInMoleculeEdit2", 0) < 2);
					} else if (TargetHapinessRateType.equalsIgnoreCase("SubCategory")) {
						// "SubCategory" opens the category and scrolls to the subcategory's row.
						UpdateGlobalsForSelectedCategory(CatIndex);
						_mJumpToLine = Utils.GetIntFromDict(recForDefault, "SubCatIndex");
						_mShowHelpAfterUserRated = (Prefs.getIntPref(this, "kPref_AlreadyShowedTapBackInMoleculeEdit2", 0) < 2);
					} else {
						// Any other type stays at the root level and scrolls to the category's
						// row.
						_mJumpToLine = CatIndex;
					}
				} catch (JSONException e) {
				}
			}
		}
		
		// save original state
		_mChangesArray = new JSONObject();

		// Filled lazily, as pages are first received from the server.
		_mOrigPages = new JSONObject();
		
		_mOrigMolecule = new ArrayList<JSONObject>();
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {
			try {
				// Round-tripping through toString gives an independent copy, so later in-place
				// rating edits to mUserMolecule do not reach the snapshot.
				JSONObject rec = new JSONObject(MyApplication.mUserMolecule.get(i).toString());
				_mOrigMolecule.add(rec);
			} catch (JSONException e) {
			}
		}
		
		// don't show wizard again
		Prefs.setBooleanPref(this, "kPref_AlreadyShowedTutorial", true);
		
		// disable low level screen dimming
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE); 
		// The screen is kept on and woken, and the keyguard disabled, while the activity is in
		// the foreground; both are undone in onPause and redone in onResume.
		mWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
		mWakeLock.acquire();
		
		// disable the keyguard
		KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard lock is tagged and disabled right away; onDestroy re-enables it.
		mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();
		
		_lblTitle = (FontableTextView) this.findViewById(R.id.lblTitle);
		
		_relMoleculeTop = (RelativeLayout) this.findViewById(R.id.relMoleculeTop);
		
		// The ten icon circles are built in code rather than taken from the layout, and added to
		// the header in category order 0 to 9.
		_iconHeart = new iOSCircleView(this);
		_iconSuitcase = new iOSCircleView(this);
		_iconMoney = new iOSCircleView(this);
		_iconFamily = new iOSCircleView(this);
		_iconHealth = new iOSCircleView(this);
		_iconBrain = new iOSCircleView(this);
		_iconLeaf = new iOSCircleView(this);
		_iconCoffee = new iOSCircleView(this);
		_iconClock = new iOSCircleView(this);
		_iconEducation = new iOSCircleView(this);

		// Arguments: category index, icon, a 35 dp circle, x and y positions in dp, and a 20 dp
		// inner image. For example, y 75 becomes a top margin of 9 dp, because CreateCatIcon
		// subtracts 66.
		CreateCatIcon(_iconHeart,0, R.drawable.molecule_icon_top_01,35, 142, 75, 20);
		_relMoleculeTop.addView(_iconHeart);
		
		CreateCatIcon(_iconSuitcase,1, R.drawable.molecule_icon_top_02,35, 180, 88, 20);
		_relMoleculeTop.addView(_iconSuitcase);
		
		CreateCatIcon(_iconMoney,2, R.drawable.molecule_icon_top_03,35, 209, 122, 20);
		_relMoleculeTop.addView(_iconMoney);

		CreateCatIcon(_iconFamily,3, R.drawable.molecule_icon_top_04,35, 209, 163, 20);
		_relMoleculeTop.addView(_iconFamily);

		CreateCatIcon(_iconHealth,4, R.drawable.molecule_icon_top_05,35, 180, 197, 20);
		_relMoleculeTop.addView(_iconHealth);

		CreateCatIcon(_iconBrain,5, R.drawable.molecule_icon_top_06,35, 142, 207, 20);
		_relMoleculeTop.addView(_iconBrain);

		CreateCatIcon(_iconLeaf,6, R.drawable.molecule_icon_top_07,35, 101, 197, 20);
		_relMoleculeTop.addView(_iconLeaf);

		CreateCatIcon(_iconCoffee,7, R.drawable.molecule_icon_top_08,35, 77, 163, 20);
		_relMoleculeTop.addView(_iconCoffee);

		CreateCatIcon(_iconClock,8, R.drawable.molecule_icon_top_09,35, 77, 122, 20);
		_relMoleculeTop.addView(_iconClock);

		CreateCatIcon(_iconEducation,9, R.drawable.molecule_icon_top_10,35, 101, 88, 20);
		_relMoleculeTop.addView(_iconEducation);
		
		
		// Image overlays at the same positions as the circles; added after them, so they draw on
		// top and can show page images at the page level.
		_imgHeart = new RoundedImageView(this);
		_imgSuitcase = new RoundedImageView(this);
		_imgMoney = new RoundedImageView(this);
		_imgFamily = new RoundedImageView(this);
		_imgHealth = new RoundedImageView(this);
		_imgBrain = new RoundedImageView(this);
		_imgLeaf = new RoundedImageView(this);
		_imgCoffee = new RoundedImageView(this);
		_imgClock = new RoundedImageView(this);
		_imgEducation = new RoundedImageView(this);
		
		CreateCatImage(_imgHeart,0, 35, 142, 75, 20);
		_relMoleculeTop.addView(_imgHeart);
		
		CreateCatImage(_imgSuitcase,1, 35, 180, 88, 20);
		_relMoleculeTop.addView(_imgSuitcase);
		
		CreateCatImage(_imgMoney,2, 35, 209, 122, 20);
		_relMoleculeTop.addView(_imgMoney);

		CreateCatImage(_imgFamily,3, 35, 209, 163, 20);
		_relMoleculeTop.addView(_imgFamily);

		CreateCatImage(_imgHealth,4, 35, 180, 197, 20);
		_relMoleculeTop.addView(_imgHealth);

		CreateCatImage(_imgBrain,5, 35, 142, 207, 20);
		_relMoleculeTop.addView(_imgBrain);

		CreateCatImage(_imgLeaf,6, 35, 101, 197, 20);
		_relMoleculeTop.addView(_imgLeaf);

		CreateCatImage(_imgCoffee,7, 35, 77, 163, 20);
		_relMoleculeTop.addView(_imgCoffee);

		CreateCatImage(_imgClock,8, 35, 77, 122, 20);
		_relMoleculeTop.addView(_imgClock);

		CreateCatImage(_imgEducation,9, 35, 101, 88, 20);
		_relMoleculeTop.addView(_imgEducation);

		
		_progressBar = (iOSCircleProgressBar) this.findViewById(R.id.progressBar);
		// Starting ring value and color; UpdateYourHappiness replaces them on the first
		// UpdateScreen in onResume.
		_progressBar.SetCircleWithValueAndColor(2.0f, Color.BLUE);

		_imgMoleculeBackground = (ImageView) this.findViewById(R.id.imgMoleculeBackground);
		_lblYourHappinessTitle = (FontableTextView) this.findViewById(R.id.lblYourHappinessTitle);
		_lblYourHappinessValue = (FontableTextView) this.findViewById(R.id.lblYourHappinessValue);
		
		_lblSmallYourHappinessValue = (FontableTextView) this.findViewById(R.id.lblSmallYourHappinessValue);
		_imgSmallMoleculeBackground = (ImageView) this.findViewById(R.id.imgSmallMoleculeBackground);
		_smallCircleMoleculeBackground = (iOSCircleView) this.findViewById(R.id.smallCircleMoleculeBackground);
		// The small molecule in the collapsed header stays hidden until DrawerOpenPhaseThree shows
		// it.
		_lblSmallYourHappinessValue.setVisibility(View.GONE);
		_imgSmallMoleculeBackground.setVisibility(View.GONE);
		_smallCircleMoleculeBackground.setVisibility(View.GONE);
		
		btnArrow = (Button) this.findViewById(R.id.btnArrow);
		btnArrow.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				Main.PlayButtonClick(EditMolecule.this);
				// Runs the multi-phase drawer animation in the other direction.
				ToggleDrawer();
			}
		});
		
		btnAddComponent = (FontableButton) this.findViewById(R.id.btnAddComponent);
		btnAddComponent.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				Main.PlayButtonClick(EditMolecule.this);
				// Opens the add-component screen for the current level.
				btnAddComponentPressed();
			}
		});
		
		// Back button in title-bar
		ImageButton ib = (ImageButton) this.findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				Main.PlayButtonClick(EditMolecule.this);
				btnBackPressed();
			}
		});
		
		// Back button in help-screen
		Button btn = (Button) this.findViewById(R.id.btnBackFromHelp);
		btn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				Main.PlayButtonClick(EditMolecule.this);
				// The help is closed without a fade before the normal back step runs, so the next
				// level is not covered by it.
				CloseHelp(false);
				btnBackPressed();
			}
		});
		
		// Tap anywhere in the help to get out
		_mViewHelp = (RelativeLayout) this.findViewById(R.id.viewHelp);
		_mViewHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Main.PlayButtonClick(EditMolecule.this);
				// A tap anywhere on the help fades it out and stops any pending help timer.
				CloseHelp(true);
			}
		});
		
		// Help starts fully transparent and gone; OpenHelp restores alpha and visibility.
		_mViewHelp.setAlpha(0.0f);
		_mViewHelp.setVisibility(View.GONE);
	}
	
	/**
	 * Cancels a pending help popup; does nothing when none is armed.
	 */
	private void StopPopupHelpTimer() {
		if (mPopupHelpTimerStartTime != 0) {
			mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
			mPopupHelpTimerStartTime = 0;
		}
	}
	
	/**
	 * Arms the popup once; a call while already armed keeps the first schedule. The help opens
	 * after 1000 ms.
	 */
	private void StartPopupHelpTimer() {
		if (mPopupHelpTimerStartTime == 0) {
			mPopupHelpTimerStartTime = System.currentTimeMillis();
			mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
			mPopupHelpTimerHandler.postDelayed(mPopupHelpTimerTask, 1 * 1000);
		}
	}
	
	/**
	 * Clears the request flag and adds one to the stored showing count before opening the help
	 * with a fade.
	 */
	private void OpenHelpAnimating() {
		_mShowHelpAfterUserRated = false;
		Prefs.setIntPref(this, "kPref_AlreadyShowedTapBackInMoleculeEdit2", Prefs.getIntPref(this, "kPref_AlreadyShowedTapBackInMoleculeEdit2", 0)+1);
		OpenHelp(true);
	}
	
	@SuppressLint("NewApi")
	private void OpenHelp(boolean animating) {
		// With animation the view is made visible first and then faded in over one second; the
		// view's own alpha is set to 1 because the help starts at 0.
		if (animating) {
			_mViewHelp.setVisibility(View.VISIBLE);

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(1 * 1000);
			_mViewHelp.startAnimation(fadeIn);
			_mViewHelp.setAlpha(1);
		} else {
			// Without animation, alpha is set before visibility so the help never appears
			// half-transparent.
			_mViewHelp.setAlpha(1);
			_mViewHelp.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("NewApi")
	private void CloseHelp(boolean animating) {
		// Stopping the timer first keeps a pending popup from reopening the help just closed.
		StopPopupHelpTimer();
		
		// Does nothing if the help is already gone.
		if (_mViewHelp.getVisibility() != View.GONE) {
			if (animating) {
				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(1 * 1000);
				_mViewHelp.startAnimation(fadeOut);
				_mViewHelp.setVisibility(View.GONE);
			} else {
				_mViewHelp.setAlpha(0);
				_mViewHelp.setVisibility(View.GONE);
			}
		}
	}

	// back button pressed
	private void btnBackPressed() {
		// Only the step from a category up to the root sets a row to scroll back to.
		int jumpToLine = -1;
		_mShowUnrated = false;
		_mDefaultTitle = null;

		// At the root level, back leaves the screen. If ReportChangesInRating started a request,
		// the finish happens later in CompleteActionBeforeUpdateUserChangedRating instead of here.
		if (_mSelectedCategory == -1) 
		{
			// see what has changed
			if (!ReportChangesInRating("Back")) {
				setResult(APP_REQUEST_DO_NOTHING);
				finish();
			}
		} 
		else 
		{
			// From a category, back goes to the root; from a subcategory, it goes to its category.
			if (_mSelectedSubCategory == -1) {
				jumpToLine = _mSelectedCategory;
				UpdateGlobalsForRoot();
			} else {
				UpdateGlobalsForSelectedCategory(_mSelectedCategory);
			}

			UpdateScreen();

			// The confirmation banner is shown at most once, and only after at least one
			// server-confirmed change.
			if (_mShowMoleculePopup && _mChangesArray.length() > 0)
			{
				_mShowMoleculePopup = false;
				StartTwoSecondsTitle();
			}

		}
		if (jumpToLine != -1) {
			// Runs after UpdateScreen, which has already set the adapter that MakeLineVisible
			// reads.
			MakeLineVisible(jumpToLine);
		}
	}

	private void StopTwoSecondsTitle() {
		if (mTwoSecondsTitleStartTime != 0) {
			mTwoSecondsTitleHandler.removeCallbacks(mTwoSecondsTitleTask);
			mTwoSecondsTitleStartTime = 0;
		}
	}

	/**
	 * Stopping first means a second call restarts the banner with a full delay instead of being
	 * ignored.
	 */
	private void StartTwoSecondsTitle() {
		
		StopTwoSecondsTitle();

		if (mTwoSecondsTitleStartTime == 0) {
			mTwoSecondsTitleStartTime = System.currentTimeMillis();
			mTwoSecondsTitleHandler.removeCallbacks(mTwoSecondsTitleTask);
			// The banner stays for 3000 ms, then mTwoSecondsTitleTask restores the title.
			mTwoSecondsTitleHandler.postDelayed(mTwoSecondsTitleTask, 3 * 1000);
			_mTwoSecondsTitleIsOn = true;
			// Draws the banner at once instead of waiting for the next refresh.
			UpdateTitle();
		}
	}
	
	private void UpdateTitle()
	{
		// During the banner, the bar turns orange and the back button is hidden, which also blocks
		// back taps until the title is restored.
		if (_mTwoSecondsTitleIsOn) {
			findViewById(R.id.relTopBar).setBackgroundResource(R.color.solid_orange);
			findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
			_lblTitle.setText(getString(R.string.you_molecule_was_updated));
		} else {
			findViewById(R.id.relTopBar).setBackgroundResource(R.color.solid_top_bar);
			findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
			// Outside the banner, the title depends on the level: the fixed edit title at the
			// root, "Your 'Name'" for a category, and the bare name for a subcategory.
			// _mDefaultTitle overrides each while set.
			if (_mSelectedCategory == -1) {
				_mTitle = getString(R.string.edit_your_molecule);
				if (_mDefaultTitle != null)
					_lblTitle.setText(_mDefaultTitle);
	    		else
	    			_lblTitle.setText(_mTitle);
			} else if (_mSelectedSubCategory == -1) {
				// _mTitle also feeds the happiness label and the list header text, so it must be
				// set before those are drawn.
				_mTitle = Utils.GetStringFromDict(_mParentCategory, "Name");
				if (_mDefaultTitle != null)
					_lblTitle.setText(_mDefaultTitle);
	    		else
	    			_lblTitle.setText("Your '" + _mTitle + "'");
			}
			else
			{
				_mTitle = Utils.GetStringFromDict(_mChildCategory, "Name");
				if (_mDefaultTitle != null)
					_lblTitle.setText(_mDefaultTitle);
	    		else
	    			_lblTitle.setText(_mTitle);
			}
		
		}
	}
	
	
	/**
	 * Redraws the whole screen for the current level: title, icon colors, the add-component area,
	 * the atoms and the list. At the subcategory level it also starts a pages request.
	 */
	private void UpdateScreen()	{
		UpdateTitle();
		
		// update screen
		if (_mSelectedCategory == -1) {
			
			// At the root level each circle gets its own category icon in color and gray variants;
			// SetAtom later picks between them by enabling or disabling the circle.
			_smallCircleMoleculeBackground.SetCircleWithColor(Utils.ColorWithRGB(53,189,218), Utils.ColorWithRGB(53,189,218), 0);
			
			_iconHeart.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_01_color, R.drawable.molecule_icon_topgray_01);
			_iconSuitcase.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_02_color, R.drawable.molecule_icon_topgray_02);
			_iconMoney.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_03_color, R.drawable.molecule_icon_topgray_03);
			_iconFamily.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_04_color, R.drawable.molecule_icon_topgray_04);
			_iconHealth.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_05_color, R.drawable.molecule_icon_topgray_05);
			_iconBrain.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_06_color, R.drawable.molecule_icon_topgray_06);
			_iconLeaf.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_07_color, R.drawable.molecule_icon_topgray_07);
			_iconCoffee.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_08_color, R.drawable.molecule_icon_topgray_08);
			_iconClock.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_09_color, R.drawable.molecule_icon_topgray_09);
			_iconEducation.SetCircleWithColor(Color.WHITE, Color.WHITE, R.drawable.compindex_icon_10_color, R.drawable.molecule_icon_topgray_10);

			findViewById(R.id.relAddComponent).setVisibility(View.GONE);
			findViewById(R.id.lblDefineYourCatMolecule).setVisibility(View.GONE);
			
		} else {
			
			// At the category level, every circle is a plain ring in the category's color,
			// standing for a subcategory.
			_smallCircleMoleculeBackground.SetCircleWithColor(Utils.ColorForCategory(_mSelectedCategory), Utils.ColorForCategory(_mSelectedCategory), 0);

			if (_mSelectedSubCategory == -1) {
				_iconHeart.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconSuitcase.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconMoney.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconFamily.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconHealth.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconBrain.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconLeaf.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconCoffee.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconClock.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);
				_iconEducation.SetCircleWithColor(Color.WHITE, Utils.ColorForCategory(_mSelectedCategory), 0);

				findViewById(R.id.relAddComponent).setVisibility(View.GONE);
				findViewById(R.id.lblDefineYourCatMolecule).setVisibility(View.GONE);
			} else {
				// At the page level, the circles are plain white and the image overlays carry the
				// page pictures.
				_iconHeart.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconSuitcase.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconMoney.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconFamily.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconHealth.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconBrain.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconLeaf.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconCoffee.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconClock.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);
				_iconEducation.SetCircleWithColor(Color.WHITE, Color.WHITE, 0);

				// QueryPages also puts in an empty page array, which UpdateMolecule below reads,
				// so the request must be made before that call.
				int Code = Utils.GetIntFromDict(_mChildCategory, "Code");
				// Get pages from server
				QueryPages(Code);

				findViewById(R.id.relAddComponent).setVisibility(View.VISIBLE);
				
				// The header text names the subcategory using the _mTitle just set by UpdateTitle.
				String txt = String.format(getString(R.string.define_your_cat_molecule_fmt), _mTitle);
				((FontableTextView)findViewById(R.id.lblDefineYourCatMolecule)).setText(txt);
				findViewById(R.id.lblDefineYourCatMolecule).setVisibility(View.VISIBLE);
			}
		}

		// Atoms go before the list so both show the same ratings.
		UpdateMolecule();
		UpdateList();
	}
	

	
	/**
	 * Back to the root level: no category, subcategory or pages selected.
	 */
	private void UpdateGlobalsForRoot() {
		_mSelectedCategory = -1;
		_mParentCategory = null;
		_mChildArray = null;
		_mSelectedSubCategory = -1;
		_mChildCategory = null;
		_mPagesArray = null;
	}

	/**
	 * parentIndex must be a valid index into mUserMolecule, or get throws. Clears any subcategory
	 * and its pages.
	 */
	private void UpdateGlobalsForSelectedCategory(int parentIndex) {
		_mSelectedCategory = parentIndex;
		_mParentCategory = MyApplication.mUserMolecule.get(_mSelectedCategory);

		_mChildArray = Utils.GetArrayFromDict(_mParentCategory, "SubCategories");
		_mSelectedSubCategory = -1;
		_mChildCategory = null;
		_mPagesArray = null;
	}

	/**
	 * Selects both levels; _mPagesArray is left as it is until QueryPages replaces it on the next
	 * UpdateScreen.
	 */
	private void UpdateGlobalsForSelectedSubCategory(int childInex, int parentIndex) {
		
		_mSelectedCategory = parentIndex;
		_mParentCategory = MyApplication.mUserMolecule.get(_mSelectedCategory);

		_mChildArray = Utils.GetArrayFromDict(_mParentCategory, "SubCategories");
		_mSelectedSubCategory = childInex;

		// If the index is outside the array, _mChildCategory keeps its old value.
		try {
			_mChildCategory = _mChildArray.getJSONObject(_mSelectedSubCategory);
		} catch (JSONException e) {
		}
	}

	private void btnAddComponentPressed() {
		
		// open another page to continue		
		Intent myIntent = new Intent(EditMolecule.this, AddComponent.class);
		// The current level goes as two indexes (-1 for none); the reply arrives in
		// onActivityResult with Parent, Child and Page extras.
		myIntent.putExtra("aux1", _mSelectedCategory);
		myIntent.putExtra("aux2", _mSelectedSubCategory);
		startActivityForResult(myIntent, APP_REQUEST_ADD_COMPONENT);
	}

	
	
	private void ToggleDrawer() {
		Main.MyLog('e', "dbg: ### TOGGLE ###");

		// The state flips before the animation starts, so a second press during an animation
		// starts the other direction and resets the counter.
		_mDrawerOpen = ! _mDrawerOpen;
		
		if (_mDrawerOpen) {
			AnimateDrawerOpen(true);
		} else {
			AnimateDrawerClose(true);
		}
	}
	
	/**
	 * Each created fade adds one to mAnimationCounter; its end callback takes one off through
	 * HandleEndOfAimation.
	 */
	private Animation CreateFadeOutAnimation() {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(300);
		
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				HandleEndOfAimation();
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		mAnimationCounter++;
		return fadeOut;
	}

	private Animation CreateFadeInAnimation() {
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(300);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				HandleEndOfAimation();
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			// The views hidden in phase two are made visible at the start of the fade, so they
			// appear in their new positions as the header fades back in.
			public void onAnimationStart(Animation arg0) {
				_iconHeart.setVisibility(View.VISIBLE);
				_iconSuitcase.setVisibility(View.VISIBLE);
				_iconMoney.setVisibility(View.VISIBLE);
				_iconFamily.setVisibility(View.VISIBLE);
				_iconHealth.setVisibility(View.VISIBLE);
				_iconBrain.setVisibility(View.VISIBLE);
				_iconLeaf.setVisibility(View.VISIBLE);
				_iconCoffee.setVisibility(View.VISIBLE);
				_iconClock.setVisibility(View.VISIBLE);
				_iconEducation.setVisibility(View.VISIBLE);
				
				_imgHeart.setVisibility(View.VISIBLE);
				_imgSuitcase.setVisibility(View.VISIBLE);
				_imgMoney.setVisibility(View.VISIBLE);
				_imgFamily.setVisibility(View.VISIBLE);
				_imgHealth.setVisibility(View.VISIBLE);
				_imgBrain.setVisibility(View.VISIBLE);
				_imgLeaf.setVisibility(View.VISIBLE);
				_imgCoffee.setVisibility(View.VISIBLE);
				_imgClock.setVisibility(View.VISIBLE);
				_imgEducation.setVisibility(View.VISIBLE);
				
				_lblYourHappinessValue.setVisibility(View.VISIBLE);
			}
		});
		mAnimationCounter++;
		return fadeIn;
	}
	
	/**
	 * Does nothing once the counter is 0. The phase named in mAnimationName moves on only when the
	 * last pending fade ends: one-to-two, three-to-final for opening, and the same pair for
	 * closing.
	 */
	private void HandleEndOfAimation() {
		if (mAnimationCounter > 0) {
			mAnimationCounter--;
			if (mAnimationCounter == 0) {
				// end of cycle 1
				if (mAnimationName.equalsIgnoreCase("DrawerOpenPhaseOne")) {
					// continue to part 2
					DrawerOpenPhaseTwo();
				}
				
				// end of cycle 3
				if (mAnimationName.equalsIgnoreCase("DrawerOpenPhaseThree")) {
					// continue to part 4
					DrawerOpenPhaseFinal();
				}
				
				// end of cycle 1
				if (mAnimationName.equalsIgnoreCase("DrawerClosePhaseOne")) {
					// continue to part 2
					DrawerClosePhaseTwo();
				}
				
				// end of cycle 3
				if (mAnimationName.equalsIgnoreCase("DrawerClosePhaseThree")) {
					// continue to part 4
					DrawerClosePhaseFinal();
				}
			}
		}
	}
	

    /**
     * Phase one of opening: fades the whole header out over 300 ms; its end leads to
     * DrawerOpenPhaseTwo.
     */
    private void AnimateDrawerOpen(boolean animate) {
		
    	mAnimationCounter = 0;
    	mAnimationName = "DrawerOpenPhaseOne";
		
    	Animation fadeOut = CreateFadeOutAnimation();
		_relMoleculeTop.startAnimation(fadeOut);
	}

    /**
     * Phase two: hides every header view, then shrinks the header from 189 dp to 77 dp over 300
     * ms.
     */
    private void DrawerOpenPhaseTwo()
    {
    	// change size, make icons and progress-bar invisible

    	_iconHeart.setVisibility(View.GONE);
    	_iconSuitcase.setVisibility(View.GONE);
    	_iconMoney.setVisibility(View.GONE);
    	_iconFamily.setVisibility(View.GONE);
    	_iconHealth.setVisibility(View.GONE);
    	_iconBrain.setVisibility(View.GONE);
    	_iconLeaf.setVisibility(View.GONE);
    	_iconCoffee.setVisibility(View.GONE);
    	_iconClock.setVisibility(View.GONE);
    	_iconEducation.setVisibility(View.GONE);
    	
    	_imgHeart.setVisibility(View.GONE);
    	_imgSuitcase.setVisibility(View.GONE);
    	_imgMoney.setVisibility(View.GONE);
    	_imgFamily.setVisibility(View.GONE);
    	_imgHealth.setVisibility(View.GONE);
    	_imgBrain.setVisibility(View.GONE);
    	_imgLeaf.setVisibility(View.GONE);
    	_imgCoffee.setVisibility(View.GONE);
    	_imgClock.setVisibility(View.GONE);
    	_imgEducation.setVisibility(View.GONE);
    	
		_progressBar.setVisibility(View.GONE);
		_lblYourHappinessTitle.setVisibility(View.GONE);
		_lblYourHappinessValue.setVisibility(View.GONE);
		_imgMoleculeBackground.setVisibility(View.GONE);

		_imgSmallMoleculeBackground.setVisibility(View.GONE);
		_smallCircleMoleculeBackground.setVisibility(View.GONE);
		_lblSmallYourHappinessValue.setVisibility(View.GONE);

    	// Heights are converted from dp to pixels once, before the animation.
    	final int trgHeight = Splash.CalcDPIToReal(this, 77);
    	final int srcHeight = Splash.CalcDPIToReal(this, 189);
    	
		Animation heightAnim = new Animation(){
	        protected void applyTransformation(float interpolatedTime, Transformation t) {  
	        	// Linear interpolation. At density factor 1 and t = 0.5, h = 189 - (int)(112 *
	        	// 0.5) = 133 px.
	        	int h = srcHeight - (int)((srcHeight - trgHeight) * interpolatedTime);
	        	// The last frame sets the exact target, so cast truncation cannot leave the height
	        	// one pixel off.
	        	if (interpolatedTime == 1) {
	        		_relMoleculeTop.getLayoutParams().height = trgHeight;
	        		_relMoleculeTop.requestLayout();;
	        	} else{
	        		_relMoleculeTop.getLayoutParams().height = h;
	        		_relMoleculeTop.requestLayout();;
	        	}
				
				// Phase three starts from the frame where interpolatedTime is exactly 1, not from
				// an end listener.
				if (interpolatedTime == 1) {
					// continue to animation part 3
					DrawerOpenPhaseThree();
				}
	        } 

	        // Tells the animation system that the view's size changes on every frame.
	        public boolean willChangeBounds() {  
	        	return true;  
	        }  
		};
		
		heightAnim.setDuration(300);
		
		_relMoleculeTop.startAnimation(heightAnim);
    }

    /**
     * Phase three of opening: moves the circles and overlays into the small ring, shows the small
     * molecule, flips the arrow and fades the header back in.
     */
    private void DrawerOpenPhaseThree()
    {
    	// spread L|R icons to lines
    	
    	MoveCatIcon(_iconHeart, 12.916666f, 153.35715f, 73.63095f, 7.3809524f);
    	MoveCatIcon(_iconSuitcase, 12.916666f, 167.38095f, 78.42857f, 7.3809524f);
    	MoveCatIcon(_iconMoney, 12.916666f, 178.08333f, 90.97619f, 7.3809524f);
    	MoveCatIcon(_iconFamily, 12.916666f, 178.08333f, 106.10714f, 7.3809524f);
    	MoveCatIcon(_iconHealth, 12.916666f, 167.38095f, 118.65476f, 7.3809524f);
    	MoveCatIcon(_iconBrain, 12.916666f, 153.35715f, 122.34524f, 7.3809524f);
    	MoveCatIcon(_iconLeaf, 12.916666f, 138.2262f, 118.65476f, 7.3809524f);
    	MoveCatIcon(_iconCoffee, 12.916666f, 129.36905f, 106.10714f, 7.3809524f);
    	MoveCatIcon(_iconClock, 12.916666f, 129.36905f, 90.97619f, 7.3809524f);
    	MoveCatIcon(_iconEducation, 12.916666f, 138.2262f, 78.42857f, 7.3809524f);
    	
    	MoveCatImage(_imgHeart, 12.916666f, 153.35715f, 73.63095f, 7.3809524f);
    	MoveCatImage(_imgSuitcase, 12.916666f, 167.38095f, 78.42857f, 7.3809524f);
    	MoveCatImage(_imgMoney, 12.916666f, 178.08333f, 90.97619f, 7.3809524f);
    	MoveCatImage(_imgFamily, 12.916666f, 178.08333f, 106.10714f, 7.3809524f);
    	MoveCatImage(_imgHealth, 12.916666f, 167.38095f, 118.65476f, 7.3809524f);
    	MoveCatImage(_imgBrain, 12.916666f, 153.35715f, 122.34524f, 7.3809524f);
    	MoveCatImage(_imgLeaf, 12.916666f, 138.2262f, 118.65476f, 7.3809524f);
    	MoveCatImage(_imgCoffee, 12.916666f, 129.36905f, 106.10714f, 7.3809524f);
    	MoveCatImage(_imgClock, 12.916666f, 129.36905f, 90.97619f, 7.3809524f);
    	MoveCatImage(_imgEducation, 12.916666f, 138.2262f, 78.42857f, 7.3809524f);
    	
    	_imgSmallMoleculeBackground.setVisibility(View.VISIBLE);
    	_smallCircleMoleculeBackground.setVisibility(View.VISIBLE);
    	_lblSmallYourHappinessValue.setVisibility(View.VISIBLE);

    	
    	// invert D|U arrow
		ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);
		imgArrow.setBackgroundResource(R.drawable.molecule_drawer_arrow_down);
    	
		// phase 4 follows
    	mAnimationCounter = 0;
    	// The name is set after the counter reset and before the fade is created, so the fade's
    	// end is read as the end of phase three.
    	mAnimationName = "DrawerOpenPhaseThree";
		
    	Animation fadeIn = CreateFadeInAnimation();
		_relMoleculeTop.startAnimation(fadeIn);
    }
    
    /**
     * Last step of opening: nothing is restored, so the large-molecule labels stay hidden while
     * the drawer is open.
     */
    private void DrawerOpenPhaseFinal()
    {
    	// finish
    	Main.MyLog('e', "dbg: ### phase 4 ###");
    }
    
    
    
    
    /**
     * Phase one of closing: the same 300 ms fade-out, leading to DrawerClosePhaseTwo.
     */
    private void AnimateDrawerClose(boolean animate) {
		
    	mAnimationCounter = 0;
    	mAnimationName = "DrawerClosePhaseOne";
		
    	Animation fadeOut = CreateFadeOutAnimation();
		_relMoleculeTop.startAnimation(fadeOut);
	}

    /**
     * Phase two of closing: hides the header views, including the small molecule, then grows the
     * header from 77 dp back to 189 dp.
     */
    private void DrawerClosePhaseTwo()
    {
    	// change size, make icons and progress-bar invisible

    	_iconHeart.setVisibility(View.GONE);
    	_iconSuitcase.setVisibility(View.GONE);
    	_iconMoney.setVisibility(View.GONE);
    	_iconFamily.setVisibility(View.GONE);
    	_iconHealth.setVisibility(View.GONE);
    	_iconBrain.setVisibility(View.GONE);
    	_iconLeaf.setVisibility(View.GONE);
    	_iconCoffee.setVisibility(View.GONE);
    	_iconClock.setVisibility(View.GONE);
    	_iconEducation.setVisibility(View.GONE);
    	
    	_imgHeart.setVisibility(View.GONE);
    	_imgSuitcase.setVisibility(View.GONE);
    	_imgMoney.setVisibility(View.GONE);
    	_imgFamily.setVisibility(View.GONE);
    	_imgHealth.setVisibility(View.GONE);
    	_imgBrain.setVisibility(View.GONE);
    	_imgLeaf.setVisibility(View.GONE);
    	_imgCoffee.setVisibility(View.GONE);
    	_imgClock.setVisibility(View.GONE);
    	_imgEducation.setVisibility(View.GONE);
    	
		_progressBar.setVisibility(View.GONE);
		_lblYourHappinessTitle.setVisibility(View.GONE);
		_lblYourHappinessValue.setVisibility(View.GONE);
		_imgMoleculeBackground.setVisibility(View.GONE);

    	_lblSmallYourHappinessValue.setVisibility(View.GONE);
    	_imgSmallMoleculeBackground.setVisibility(View.GONE);
    	_smallCircleMoleculeBackground.setVisibility(View.GONE);

    	// Source and target are the reverse of opening; the same formula gives 77 + 56 = 133 px at
    	// t = 0.5 and density factor 1.
    	final int trgHeight = Splash.CalcDPIToReal(this, 189);
    	final int srcHeight = Splash.CalcDPIToReal(this, 77);
    	
		Animation heightAnim = new Animation(){
	        protected void applyTransformation(float interpolatedTime, Transformation t) {  
	        	int h = srcHeight - (int)((srcHeight - trgHeight) * interpolatedTime);
	        	if (interpolatedTime == 1) {
	        		_relMoleculeTop.getLayoutParams().height = trgHeight;
	        		_relMoleculeTop.requestLayout();;
	        	} else{
	        		_relMoleculeTop.getLayoutParams().height = h;
	        		_relMoleculeTop.requestLayout();;
	        	}
				
				if (interpolatedTime == 1) {
					// continue to animation part 3
					DrawerClosePhaseThree();
				}
	        } 

	        public boolean willChangeBounds() {  
	        	return true;  
	        }  
		};
		
		heightAnim.setDuration(300);
		
		_relMoleculeTop.startAnimation(heightAnim);
    }

    /**
     * Phase three of closing: moves every circle and overlay back to the positions used in
     * onCreate and fades the header in.
     */
    private void DrawerClosePhaseThree()
    {
    	// move icons back to the molecule positions
    	    	
    	MoveCatIcon(_iconHeart, 35.0f, 142.0f, 75.0f, 20.0f);
    	MoveCatIcon(_iconSuitcase, 35.0f, 180.0f, 88.0f, 20.0f);
    	MoveCatIcon(_iconMoney, 35.0f, 209.0f, 122.0f, 20.0f);
    	MoveCatIcon(_iconFamily, 35.0f, 209.0f, 163.0f, 20.0f);
    	MoveCatIcon(_iconHealth, 35.0f, 180.0f, 197.0f, 20.0f);
    	MoveCatIcon(_iconBrain, 35.0f, 142.0f, 207.0f, 20.0f);
    	MoveCatIcon(_iconLeaf, 35.0f, 101.0f, 197.0f, 20.0f);
    	MoveCatIcon(_iconCoffee, 35.0f, 77.0f, 163.0f, 20.0f);
    	MoveCatIcon(_iconClock, 35.0f, 77.0f, 122.0f, 20.0f);
    	MoveCatIcon(_iconEducation, 35.0f, 101.0f, 88.0f, 20.0f);
    	
    	MoveCatImage(_imgHeart, 35.0f, 142.0f, 75.0f, 20.0f);
    	MoveCatImage(_imgSuitcase, 35.0f, 180.0f, 88.0f, 20.0f);
    	MoveCatImage(_imgMoney, 35.0f, 209.0f, 122.0f, 20.0f);
    	MoveCatImage(_imgFamily, 35.0f, 209.0f, 163.0f, 20.0f);
    	MoveCatImage(_imgHealth, 35.0f, 180.0f, 197.0f, 20.0f);
    	MoveCatImage(_imgBrain, 35.0f, 142.0f, 207.0f, 20.0f);
    	MoveCatImage(_imgLeaf, 35.0f, 101.0f, 197.0f, 20.0f);
    	MoveCatImage(_imgCoffee, 35.0f, 77.0f, 163.0f, 20.0f);
    	MoveCatImage(_imgClock, 35.0f, 77.0f, 122.0f, 20.0f);
    	MoveCatImage(_imgEducation, 35.0f, 101.0f, 88.0f, 20.0f);
    	
    	
    	// invert D|U arrow
		ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);
		imgArrow.setBackgroundResource(R.drawable.molecule_drawer_arrow_up);
    	
		// phase 4 follows
    	mAnimationCounter = 0;
    	// Names the running phase so the end of this fade calls DrawerClosePhaseFinal.
    	mAnimationName = "DrawerClosePhaseThree";
		
    	Animation fadeIn = CreateFadeInAnimation();
		_relMoleculeTop.startAnimation(fadeIn);
    }
    
    /**
     * Last step of closing: the fade-in start only restored the circles, the overlays and the
     * value label, so the ring, title and background are shown here.
     */
    private void DrawerClosePhaseFinal()
    {
    	// finish
    	Main.MyLog('e', "dbg: ### phase 4 ###");
		
		_progressBar.setVisibility(View.VISIBLE);
		_lblYourHappinessTitle.setVisibility(View.VISIBLE);
		_lblYourHappinessValue.setVisibility(View.VISIBLE);
		_imgMoleculeBackground.setVisibility(View.VISIBLE);
    }
    
    
    
    /**
     * Runs through runOnUiThread, so it may be called from timers and network callbacks. The first
     * call installs the adapter; later calls ask it to redraw.
     */
    private void UpdateList() {
    	runOnUiThread(new Runnable() {
			public void run() {
				ListView lv = (ListView) findViewById(R.id.lstMolecule);
		    	if (lv != null) {
		    		MoleculeAdapter adapter = (MoleculeAdapter) lv.getAdapter();
		    		if (adapter == null) {
		    			lv.setAdapter(new MoleculeAdapter(EditMolecule.this));
		    		} else {
		    			adapter.UpdateData();
		    			adapter.notifyDataSetChanged();
		    		}
		    	}
			}
    	});
	}
    

    
    
    
    
	/**
	 * Sets the look of atom index 0 to 9; other indexes match no case and change nothing. pageCode
	 * is used only at the page level.
	 */
	private void SetAtom(int index, boolean enabled, int pageCode) {

		// At the root and category levels, the circle's enabled state marks whether the item has a
		// rating.
		if (_mSelectedSubCategory == -1) {
			switch (index) {
			case 0:
				_iconHeart.SetEnabled(enabled); break;
			case 1:
				_iconSuitcase.SetEnabled(enabled); break;
			case 2:
				_iconMoney.SetEnabled(enabled); break;
			case 3:
				_iconFamily.SetEnabled(enabled); break;
			case 4:
				_iconHealth.SetEnabled(enabled); break;
			case 5:
				_iconBrain.SetEnabled(enabled); break;
			case 6:
				_iconLeaf.SetEnabled(enabled);; break;
			case 7:
				_iconCoffee.SetEnabled(enabled); break;
			case 8:
				_iconClock.SetEnabled(enabled); break;
			case 9:
				_iconEducation.SetEnabled(enabled); break;
			}
		}
		
		// At the page level, a rated page loads its picture into the overlay, 96 by 96, with a
		// generic logo as fallback; a load error is ignored.
		if (_mSelectedSubCategory != -1 && enabled) {
			String imgPath = "http://content.example/images/pages/page_" + pageCode + ".png";
			
			switch (index) {
			case 0:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgHeart, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 1:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgSuitcase, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 2:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgMoney, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 3:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgFamily, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 4:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgHealth, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 5:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgBrain, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 6:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgLeaf, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 7:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgCoffee, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 8:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgClock, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			case 9:
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgEducation, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
				break;
			}			
		}
		else {
			// Otherwise the overlay is emptied and disabled, which is the case at every non-page
			// level and for unrated pages.
			switch (index) {
			case 0:
				_imgHeart.setImageBitmap(null);
				_imgHeart.setEnabled(false);
				break;
			case 1:
				_imgSuitcase.setImageBitmap(null);
				_imgSuitcase.setEnabled(false);
				break;
			case 2:
				_imgMoney.setImageBitmap(null);
				_imgMoney.setEnabled(false);
				break;
			case 3:
				_imgFamily.setImageBitmap(null);
				_imgFamily.setEnabled(false);
				break;
			case 4:
				_imgHealth.setImageBitmap(null);
				_imgHealth.setEnabled(false);
				break;
			case 5:
				_imgBrain.setImageBitmap(null);
				_imgBrain.setEnabled(false);
				break;
			case 6:
				_imgLeaf.setImageBitmap(null);
				_imgLeaf.setEnabled(false);
				break;
			case 7:
				_imgCoffee.setImageBitmap(null);
				_imgCoffee.setEnabled(false);
				break;
			case 8:
				_imgClock.setImageBitmap(null);
				_imgClock.setEnabled(false);
				break;
			case 9:
				_imgEducation.setImageBitmap(null);
				_imgEducation.setEnabled(false);
				break;
			}
			
		}
	}
	
	/**
	 * Sets each of the ten atoms from the current level's ratings (nonzero means rated), then
	 * updates the happiness ring.
	 */
	private void UpdateMolecule() {

		if (_mSelectedCategory == -1) {
			int tot = MyApplication.mUserMolecule.size();
			int i=0;
			for (i = 0 ; i < tot ; i++) {							
				int val = GetMoleculeValueForParent(i, -1, -1);
				SetAtom(i, val != 0, 0);
			}	
			// Atoms past the item count are turned off, so a level with 6 subcategories leaves
			// atoms 6 to 9 disabled.
			for (; i<10 ; i++) {
				SetAtom(i, false, 0);
			}
		}
		else if (_mSelectedSubCategory == -1) {
			int tot = _mChildArray.length();
			int i=0;
			for (i = 0 ; i < tot ; i++) {
				int val = GetMoleculeValueForParent(_mSelectedCategory, i, -1);
				SetAtom(i, val != 0, 0);
			}	
			for (; i<10 ; i++) {
				SetAtom(i, false, 0);
			}
		}
		else
		{
			// Relies on _mPagesArray being non-null here; QueryPages sets it before this runs.
			int tot = _mPagesArray.length();
			int i=0;
			for (i = 0 ; i < tot ; i++) {
				int val = GetMoleculeValueForParent(_mSelectedCategory,_mSelectedSubCategory, i);
				int PageCode = 0;
				try {
					JSONObject Page = _mPagesArray.getJSONObject(i);
					if (Page != null)
					{
						// A page that cannot be read keeps code 0.
						PageCode = Utils.GetIntFromDict(Page, "Code");
					}

				} catch (JSONException e) {
				}

				SetAtom(i, val != 0, PageCode);
			}	
			for (; i<10 ; i++) {
				SetAtom(i, false, 0);
			}
		}
		
		// A category's own rating is used when it is 0 or more; a negative one falls back to the
		// overall rating, as at the root level.
		if (_mParentCategory != null)
		{
			float CategoryRate = Utils.GetFloatFromDict(_mParentCategory, "CategoryRate");
			if (CategoryRate >= 0)
			{
				UpdateYourHappiness(CategoryRate);
			}
			else
			{
				UpdateYourHappiness(MyApplication.mHappinessRating);
			}
		}
		else
		{
			UpdateYourHappiness(MyApplication.mHappinessRating);
		}
	}
	
	@SuppressLint("NewApi")
	private void UpdateAddComponentButton(boolean bEnabled)
    {
		btnAddComponent.setEnabled(bEnabled);
		// A disabled button is dimmed to 80% opacity instead of being hidden.
		btnAddComponent.setAlpha(bEnabled ? 1F : 0.8F);
    }
	
	
    
	/**
	 * Writes the value into both happiness labels and the ring, and places the title label, 74 by
	 * 30 dp, at 122,64 dp.
	 */
	private void UpdateYourHappiness(float val) {
    	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 74), Splash.CalcDPIToReal(this, 30));
    	lp.setMargins(Splash.CalcDPIToReal(this, 122), Splash.CalcDPIToReal(this, 64), 0, 0);
    	
		// Values of 10 or more show "10"; the ring gets the raw value.
		if (val >= 10)
		{
			_lblYourHappinessValue.setText("10");
			_lblSmallYourHappinessValue.setText("10");
		}
		else if (val <= 0)
		{
			// A value of 0 or less shows no number, and the title moves down to 76 dp to take the
			// number's place.
			_lblYourHappinessValue.setText("");
			_lblSmallYourHappinessValue.setText("");
	    	lp.setMargins(Splash.CalcDPIToReal(this, 122), Splash.CalcDPIToReal(this, 76), 0, 0);
		}
		else
		{
			// One decimal place, so 6.48 shows as "6.5".
			_lblYourHappinessValue.setText(String.format("%.01f", val));
			_lblSmallYourHappinessValue.setText(String.format("%.01f", val));
		}
		
		_lblYourHappinessTitle.setLayoutParams(lp);

		
		// The root ring uses its default color; inside a category, the ring and title use the
		// category's color and name.
		if (_mSelectedCategory == -1) {
			_progressBar.SetCircleWithValue(val);
			_lblYourHappinessTitle.setText("Your\nHappiness");
		} else {
			_progressBar.SetCircleWithValueAndColor(val, Utils.ColorForCategory(_mSelectedCategory));
			_lblYourHappinessTitle.setText(String.format("Your\n%s" , _mTitle));
		}
	}

	/**
	 * Places a circle of totWidth dp at x, y - 66 dp inside the header, with the category color
	 * and icon. For example, x 142 and y 75 give margins 142 dp and 9 dp.
	 */
	private void CreateCatIcon(iOSCircleView v, int index, int img, int totWidth, int x, int y, int imageWidth) {	
    	
    	v.SetCircleWithColor(Utils.ColorForCategory(index), Utils.ColorForCategory(index), img);
    	
    	v.setImageWidth(Splash.CalcDPIToReal(this, imageWidth));

    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, totWidth), Splash.CalcDPIToReal(this, totWidth));
    	lp.setMargins(Splash.CalcDPIToReal(this, x), Splash.CalcDPIToReal(this, y - 66), 0, 0);
    	
    	v.setLayoutParams(lp);
	}
	
	/**
	 * Like CreateCatIcon but keeps colors and icon; the float arguments are truncated to whole dp
	 * before conversion, and the image width is set without a redraw.
	 */
	private void MoveCatIcon(iOSCircleView v, float totWidth, float x, float y, float imageWidth) {	
    	v.setImageWidthNoRedraw(Splash.CalcDPIToReal(this, (int)imageWidth));
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, (int)totWidth), Splash.CalcDPIToReal(this, (int)totWidth));
    	
    	lp.setMargins(Splash.CalcDPIToReal(this, (int)x), Splash.CalcDPIToReal(this, (int)(y - 66)), 0, 0);
		
    	v.setLayoutParams(lp);
	}
	
	

	/**
	 * Gives an overlay the same size and position as the circle with the same arguments; index is
	 * not used for layout.
	 */
	private void CreateCatImage(RoundedImageView v, int index, int totWidth, int x, int y, int imageWidth) {	
    	
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, totWidth), Splash.CalcDPIToReal(this, totWidth));
    	lp.setMargins(Splash.CalcDPIToReal(this, x), Splash.CalcDPIToReal(this, y - 66), 0, 0);
    	
    	v.setLayoutParams(lp);
	}
	
	/**
	 * Moves an overlay exactly like MoveCatIcon moves its circle, so each pair stays aligned.
	 */
	private void MoveCatImage(RoundedImageView v, float totWidth, float x, float y, float imageWidth) {	

    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, (int)totWidth), Splash.CalcDPIToReal(this, (int)totWidth));
    	
    	lp.setMargins(Splash.CalcDPIToReal(this, (int)x), Splash.CalcDPIToReal(this, (int)(y - 66)), 0, 0);
		
    	v.setLayoutParams(lp);
	}
	
	
	
	
	
	
	
	/**
	 * Undoes onCreate's locking: the keyguard is re-enabled and a held wake lock is released
	 * before the base class is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) mWakeLock.release();
			mWakeLock = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Turns the screen locks back on after onPause turned them off.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
		
		// stop title/animation
		_mTwoSecondsTitleIsOn = false;
		
		// Rebuilds the screen on every resume, including the return from AddComponent, whose
		// result is applied just before this.
		UpdateScreen();
		// A pending scroll is run once and then cleared.
		if (_mJumpToLine != -1) {
			MakeLineVisible(_mJumpToLine);
			_mJumpToLine = -1;
		}
		
	}

	@Override
	protected void onPause() {
		// A help popup still pending when the screen pauses is dropped.
		StopPopupHelpTimer();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
		
		super.onPause();
	}
	
	
	/**
	 * Writes newVal into the shared tree at one level: category rate when childIndex is -1,
	 * subcategory rate when grandsonIndex is -1, and otherwise the rate of the page in
	 * _mPagesArray. Only one of the three codes is left nonzero, naming the rated item.
	 */
	private void SetMoleculeValueForParent(int parentIndex, int childIndex, int grandsonIndex, int newVal, boolean updateServer) throws JSONException {

		int catCode = 0;
		int subCatCode = 0;
		int pageCode = 0;
		
		JSONObject parent = MyApplication.mUserMolecule.get(parentIndex);
		if (parent != null) {
			catCode = Utils.GetIntFromDict(parent, "Code");
			if (childIndex == -1) {
				parent.put("CategoryRate", newVal);
			} else {
				JSONArray SubCategories = Utils.GetArrayFromDict(parent, "SubCategories");
				if (SubCategories != null) {
					JSONObject child = SubCategories.getJSONObject(childIndex);
					if (child != null) {
						// Going one level deeper clears the upper code. Rating page 2 under
						// subcategory 1 sends 0, 0 and that page's code.
						catCode = 0;
						subCatCode = Utils.GetIntFromDict(child, "Code");
						
						if (grandsonIndex == -1) {
							child.put("SubCategoryRate", newVal);
						} else {
							// Page indexes refer to the pages list on screen, not to the child's
							// own "Pages" array.
							JSONObject Page = _mPagesArray.getJSONObject(grandsonIndex);
							if (Page != null) {
								catCode = 0;
								subCatCode = 0;
								pageCode = Utils.GetIntFromDict(Page, "Code");
								Page.put("PageRate", newVal);
							}
						}
					}
				}
			}
		}
		
		// The slider sends false during a drag and true on release, so the server sees only the
		// final value.
		if (updateServer)
		{
			// update the actual change in the server
			UpdateUserWithNewPageWithCategoryCode(catCode, subCatCode, pageCode, newVal);
		}
	}
	
	/**
	 * Reads the rating at the chosen level with the same index rules as the setter. A negative
	 * rating, a missing item or a read error gives 0.
	 */
	private int GetMoleculeValueForParent(int parentIndex, int childIndex, int grandsonIndex) {
		JSONObject parent = MyApplication.mUserMolecule.get(parentIndex);
		if (parent != null) {
			if (childIndex == -1) {
				int SubCategoryRate = Utils.GetIntFromDict(parent, "CategoryRate");
				if (SubCategoryRate >= 0)
					return SubCategoryRate;
			} else {
				JSONArray SubCategories = Utils.GetArrayFromDict(parent, "SubCategories");
				if (SubCategories != null) {
					try {
						JSONObject child = SubCategories.getJSONObject(childIndex);
						if (child != null) {
							if (grandsonIndex == -1) {
								int SubCategoryRate = Utils.GetIntFromDict(child, "SubCategoryRate");
								if (SubCategoryRate >= 0)
								{
									return SubCategoryRate;
								}
							} else {
								JSONObject Page = _mPagesArray.getJSONObject(grandsonIndex);
								if (Page != null)
								{
									int PageRate = Utils.GetIntFromDict(Page, "PageRate");
									if (PageRate >= 0)
									{
										return PageRate;
									}
								}
							}
						}

					} catch (JSONException e) {
					}
				}
			}		
		}
		return 0;
	}
	
	/**
	 * Applies the AddComponent result. With bDiggDeep the chosen subcategory is opened and
	 * scrolled to pageCode once loaded; otherwise the level above the item is shown and its row
	 * becomes the pending scroll.
	 */
	private void restoreMyMoleculeScreenWithParent(int parentIndex, int childIndex, int pageCode, boolean bDiggDeep, boolean bShowUnrated)
	{
		_mJumpToLine = -1;	
		_mShowUnrated = bShowUnrated;
		_mJumpToPageCode = -1;
		
		if (bDiggDeep)
		{
			if (parentIndex == -1)
			{
				UpdateGlobalsForRoot();
			}
			else if (childIndex == -1)
			{
				UpdateGlobalsForSelectedCategory(parentIndex);
			}
			else
			{
				_mJumpToPageCode = pageCode;
				UpdateGlobalsForSelectedSubCategory(childIndex, parentIndex);
			}
		}
		else
		{
			if (parentIndex == -1)
			{
				UpdateGlobalsForRoot();
			}
			else if (childIndex == -1)
			{
				// A category result shows the root with that category's row as the scroll target.
				UpdateGlobalsForRoot();
				_mJumpToLine = parentIndex;
			}
			else
			{
				// A subcategory result opens its category and scrolls to its row.
				UpdateGlobalsForSelectedCategory(parentIndex);
				_mJumpToLine = childIndex;
			}
		}
		
	}
    
    /**
     * Scrolls the list to a row. It is skipped when the list is empty, and the selection is posted
     * so it runs after the list has been laid out with the new data.
     */
    private void MakeLineVisible(final int line) {
    	final ListView lv = (ListView) findViewById(R.id.lstMolecule);

    	int cnt = lv.getAdapter().getCount();
    	if (cnt != 0) {
        	lv.post(new Runnable() {
    			public void run() {
    				lv.setSelection(line);
    			}
        	});
    	}
	}
    

	
		
	/**
	 * Cancels a pending balloon refresh.
	 */
	private void StopBaloonTimer() {
		if (mBaloonTimerStartTime != 0) {
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			mBaloonTimerStartTime = 0;
		}
	}
	
	/**
	 * Restarting on each slider move keeps the balloon up until one second after the last move.
	 */
	private void StartBaloonTimer() {
		StopBaloonTimer();
		
		if (mBaloonTimerStartTime == 0) {
			mBaloonTimerStartTime = System.currentTimeMillis();
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			mBaloonTimerHandler.postDelayed(mBaloonTimerTask, 1 * 1000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as handled; back and menu never reach the base class.
		boolean done = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick(this);
			btnBackPressed();
		}
		// the menu key is swallowed
        else if (keyCode != KeyEvent.KEYCODE_MENU) {
			
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}
    
	
    /**
     * Opens the item under a row's "more" button: from the root a category, scrolled to its first
     * row, and from a category a subcategory.
     */
    private void btnMorePressed(int index) {
		_mDefaultTitle = null;
		
        // The level is told by _mParentCategory rather than the indexes; both are null only at the
        // root.
        if (_mParentCategory == null) {
			UpdateGlobalsForSelectedCategory(index);
			UpdateScreen();
			MakeLineVisible(0);
		} else {
			UpdateGlobalsForSelectedSubCategory(index, _mSelectedCategory);
			UpdateScreen();
		}
	}
	    
    /**
     * Views of one list row plus its data index, stored as the tag of the row, the slider and the
     * "more" button so listeners can find the row.
     */
    static class MoleculeCellViewHolder {
		RelativeLayout relIcon;
		iOSCircleView imgIcon;
		ImageView imgPageIcon;
		ImageView imgPageMask;
		RelativeLayout relMore;
		ImageButton btnMore;
		View lblSep;
		FontableTextView lblName;
		FontableTextView lblValue;
		SeekBar slider;
		int index;
		RelativeLayout relPopup;
		FontableTextView lblPopup;
	}
    

    
	/**
	 * Builds the rows of the current level from the shared tree; most logic reads the activity's
	 * navigation fields directly.
	 */
	private class MoleculeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mCtx;
		
		public MoleculeAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mCtx = context;
			UpdateData();
		}

		public void UpdateData() {
		}

		/**
		 * The root level always has 10 rows. The category level adds a header row while some
		 * subcategory is unrated, so 5 subcategories with one unrated give 6 rows; the page level
		 * shows only the loaded pages.
		 */
		public int getCount() {
			if (_mSelectedCategory == -1)
				return 10;
			else if (_mSelectedSubCategory == -1)
				return AllSubCategoryRated() ? _mChildArray.length() : _mChildArray.length()+1;
			else
				return _mPagesArray == null ? 0 : _mPagesArray.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int in_position, View convertView, ViewGroup parent) {
			int position = in_position;
			View convertView1;
			
			// When a header row is shown, row 0 is the header and the rest move down one, so list
			// row 3 shows subcategory 2.
			if (_mSelectedCategory != -1 && _mSelectedSubCategory == -1 && !AllSubCategoryRated()) {
				if (in_position == 0) {
					convertView1 = mInflater.inflate(R.layout.list_item_sub_cat_title, null);
					String txt = String.format(getString(R.string.rate_only_what_affects), _mTitle);
					((FontableTextView)convertView1.findViewById(R.id.lblName)).setText(txt);
					return convertView1;
				}
				position = in_position - 1;
			}
			
			// A fresh row is inflated on each call, so each row gets new listeners bound to its
			// own holder.
			convertView1 = mInflater.inflate(R.layout.list_item_molecule, null);
			MoleculeCellViewHolder holder = new MoleculeCellViewHolder();
			holder.relIcon = (RelativeLayout) convertView1.findViewById(R.id.relIcon);
			holder.imgIcon = (iOSCircleView) convertView1.findViewById(R.id.imgIcon);
			holder.imgPageIcon = (ImageView) convertView1.findViewById(R.id.imgPageIcon);
			holder.imgPageMask = (ImageView) convertView1.findViewById(R.id.imgPageMask);
			holder.relMore = (RelativeLayout) convertView1.findViewById(R.id.relMore);
			holder.btnMore = (ImageButton) convertView1.findViewById(R.id.btnMore);
			holder.lblSep = convertView1.findViewById(R.id.lblSep);
			holder.lblName = (FontableTextView) convertView1.findViewById(R.id.lblName);
			holder.lblValue = (FontableTextView) convertView1.findViewById(R.id.lblValue);
			holder.slider = (SeekBar) convertView1.findViewById(R.id.slider);
			holder.relPopup = (RelativeLayout) convertView1.findViewById(R.id.relPopup);
			holder.lblPopup = (FontableTextView) convertView1.findViewById(R.id.lblPopup);
			
			holder.index = position;
			
			convertView1.setTag(holder);

			// While a request is running, sliders and "more" buttons are disabled;
			// TurnRotatingIndicatorOnOff rebuilds the list when this changes.
			holder.slider.setEnabled(! bActIndIsOn);
			holder.btnMore.setEnabled(! bActIndIsOn);
			
			if (_mSelectedCategory == -1) {
				// Rows past the number of molecule items are left at their layout defaults.
				if (position < MyApplication.mArrMoleculeItems.size()) {
					int newImageId = Utils.ResIdFromInex(position);
					String name = Utils.GetStringFromDict(MyApplication.mArrMoleculeItems.get(position), "name");

					int val = GetMoleculeValueForParent(position, -1, -1);

					// Root rows pass a category icon, so the first icon mode is used and the
					// "more" button is shown.
					InitMoleculeCellWithColor(holder, position, newImageId, 0, 0, name, val, true);
				}
			} else if (_mSelectedSubCategory == -1) {
				if (position < _mChildArray.length()) {
					JSONObject rec = Utils.GetDictFromArray(_mChildArray, position);
					String name = Utils.GetStringFromDict(rec, "Name");
					
					int val = GetMoleculeValueForParent(_mSelectedCategory, position, -1);
					// Subcategory rows pass only the category color, so the second icon mode is
					// used.
					InitMoleculeCellWithColor(holder, position, 0, Utils.ColorForCategory(_mSelectedCategory), 0, name, val, true);
				}
			} else {
				if (position < _mPagesArray.length()) {
					JSONObject rec = Utils.GetDictFromArray(_mPagesArray, position);
					String name = Utils.GetStringFromDict(rec, "Name");					
					// Page rows pass neither icon nor color, so the page picture mode is used;
					// they have no "more" button.
					int pageCode = Utils.GetIntFromDictWithDef(rec, "Code", -1);

					int val = GetMoleculeValueForParent(_mSelectedCategory, _mSelectedSubCategory, position);

					InitMoleculeCellWithColor(holder, position, 0, 0, pageCode, name, val, false);
				}
			}
			return convertView1;
		}

		/**
		 * Picks the icon mode in order: an icon resource first, then a color, else a page picture
		 * by code. It fills in the name and value and wires the slider and the "more" button.
		 */
		private void InitMoleculeCellWithColor(MoleculeCellViewHolder holder, int index, int newImageId, int newColor, int newPageCode, String name, int val, boolean bHasMore) {
			if (newImageId != 0) {
				holder.relIcon.setVisibility(View.VISIBLE);
				holder.imgPageIcon.setVisibility(View.GONE);
				holder.imgPageMask.setVisibility(View.GONE);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.imgIcon.SetCircleWithColor(Utils.ColorForCategory(index), Utils.ColorForCategory(index), newImageId);
				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
			} else if (newColor != 0) {
				holder.relIcon.setVisibility(View.VISIBLE);
				holder.imgPageIcon.setVisibility(View.GONE);
				holder.imgPageMask.setVisibility(View.GONE);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.imgIcon.SetCircleWithColor(newColor, Color.WHITE, 0);
				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
			} else {
				holder.relIcon.setVisibility(View.VISIBLE);

				holder.imgPageIcon.setVisibility(View.VISIBLE);
				holder.imgPageMask.setVisibility(View.VISIBLE);
				String imgPath = "http://content.example/images/pages/page_" + newPageCode + ".png";
	            try {
					ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) { }
			}
			
			// The "more" button reads its holder from its tag at click time, so it acts on the
			// row's data index.
			if (bHasMore) {
				holder.relMore.setVisibility(View.VISIBLE);

				holder.btnMore.setTag(holder);
				holder.btnMore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MoleculeCellViewHolder myHolder = (MoleculeCellViewHolder) v.getTag();
						Main.MyLog('v', "dbg: ### MORE on " + myHolder.index);
						btnMorePressed(myHolder.index);
					}
				});
			} else {
				holder.relMore.setVisibility(View.GONE);
			}
			
			// update content
			holder.lblName.setText(name);
			// The slider's progress is the rating itself.
			holder.slider.setProgress(val);
			UpdateDisplay(holder, val);
			
			// install handlers
			holder.slider.setTag(holder);
			holder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// On release, the final value is written to the tree and sent to the server, then
				// the atoms and list are redrawn.
				public void onStopTrackingTouch(SeekBar seekBar) {
					MoleculeCellViewHolder holder = (MoleculeCellViewHolder) seekBar.getTag();
					int newVal = seekBar.getProgress();
					Main.MyLog('v', "dbg: ### stop track slider " + holder.index + ", val=" + newVal);

					
					try {
						
						if (_mSelectedCategory == -1) {
							SetMoleculeValueForParent(holder.index, -1, -1, newVal, true);
						} else if (_mSelectedSubCategory == -1) {
							SetMoleculeValueForParent(_mSelectedCategory, holder.index, -1, newVal, true);
						} else {
							SetMoleculeValueForParent(_mSelectedCategory, _mSelectedSubCategory, holder.index, newVal, true);
						}

						UpdateMolecule();
						UpdateList();
						
					} catch (JSONException e) {
					}
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					MoleculeCellViewHolder holder = (MoleculeCellViewHolder) seekBar.getTag();
					HideSliderPopup(holder);
				}
				
				// Only user drags count; progress set from code is ignored here.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						MoleculeCellViewHolder holder = (MoleculeCellViewHolder) seekBar.getTag();
						Main.MyLog('v', "dbg: ### progress slider " + holder.index + ", val=" + progress);
						
						// update settings
						int oldVal;
						if (_mSelectedCategory == -1) {
							oldVal = GetMoleculeValueForParent(holder.index, -1, -1);
						} else if (_mSelectedSubCategory == -1) {
							oldVal = GetMoleculeValueForParent(_mSelectedCategory, holder.index, -1);
						} else {
							oldVal = GetMoleculeValueForParent(_mSelectedCategory, _mSelectedSubCategory, holder.index);
						}
						
						int newVal = progress;
						
						// The tree is written only when the value changes, without a server call,
						// so the atoms follow the finger.
						if (oldVal != newVal) {
							try {								
								if (_mSelectedCategory == -1) {
									SetMoleculeValueForParent(holder.index, -1, -1, newVal, false);
								} else if (_mSelectedSubCategory == -1) {
									SetMoleculeValueForParent(_mSelectedCategory, holder.index, -1, newVal, false);
								} else {
									SetMoleculeValueForParent(_mSelectedCategory, _mSelectedSubCategory, holder.index, newVal, false);
								}

								UpdateMolecule();
							} catch (JSONException e) {
							}
						}

						// update immedately, without waiting for PUT
						UpdateDisplay(holder, progress);

						// show popup label
						TriggerSliderPopup(holder, true);
					}
				}
			});
		}

		/**
		 * True only when every subcategory has a rating above 0. An empty or missing array gives
		 * false, and a row that cannot be read is skipped.
		 */
		private boolean AllSubCategoryRated() {
			if (_mChildArray != null && _mChildArray.length() != 0) {
				int tot = _mChildArray.length();
				for (int i=0 ; i<tot ; i++) {
					try {
						JSONObject rec = _mChildArray.getJSONObject(i);
						if (rec != null) {
							int SubCategoryRate = Utils.GetIntFromDictWithDef(rec, "SubCategoryRate", -1);
							if (SubCategoryRate <= 0)
								return false;
						}
					} catch (JSONException e) {
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Shows an empty label and a gray thumb for 0, or the number and a blue thumb for 1 to 10.
		 * It also stores the value under the item's preference key and redraws the atoms.
		 */
		private void UpdateDisplay(MoleculeCellViewHolder holder, int val) {
			holder.lblValue.setText(val <= 0 ? "" : String.valueOf(val));
			Drawable thumb;
			if (val <= 0)
			{
				thumb = new BitmapDrawable(mCtx.getResources(),BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.thumb_gray));
			}
			else
			{
				thumb = new BitmapDrawable(mCtx.getResources(),BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.thumb_blue));
			}
			holder.slider.setThumb(thumb);
			holder.slider.setProgress(val);
			
			Prefs.setIntPref(mCtx, GetMoleculePrefKey(holder.index), val);
			((EditMolecule)mCtx).UpdateMolecule();
		}

		/**
		 * The key is the name of the molecule item at the same index in mArrMoleculeItems,
		 * whatever level the list shows.
		 */
		private String GetMoleculePrefKey(int index) {
			return (MyApplication.mArrMoleculeItems != null && MyApplication.mArrMoleculeItems.size() > index) ? Utils.GetStringFromDict(MyApplication.mArrMoleculeItems.get(index), "name") : "";
		}
		
		/**
		 * Shows a label bubble above the thumb for values 1 to 10 and hides it for 0. With bTimed,
		 * the balloon timer is restarted.
		 */
		private void TriggerSliderPopup(MoleculeCellViewHolder holder, boolean bTimed) {
			int value = holder.slider.getProgress();
			if (value == 0) {
				HideSliderPopup(holder);	
			} else {
		        // The track is split into ten steps. At density factor 1, width 324 px and value
		        // 4: step 30 px, x = -9 + 120 = 111, plus 60 when the row icon is visible, giving
		        // 171.
		        float dxPix = (holder.slider.getWidth() - Splash.CalcDPIToReal(mCtx, 24)) / 10.0f;
		        float offsetPix = dxPix * value;
		        float x = Splash.CalcDPIToReal(mCtx, -9) + offsetPix;
		        if (holder.relIcon.getVisibility() != View.GONE) {
		        	x += Splash.CalcDPIToReal(mCtx, 60);
		        }

		        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(mCtx, 82), Splash.CalcDPIToReal(mCtx, 28));
		        // At 10, the bubble moves 20 dp left and uses the right-pointing background so it
		        // stays inside the row.
		        if (value == 10) {
		        	lp.setMargins(((int) x) - Splash.CalcDPIToReal(mCtx, 20), Splash.CalcDPIToReal(mCtx, 8), 0, 0);
		        	holder.relPopup.setBackgroundResource(R.drawable.molecule_slider_bubble_right);
		        } else {
		        	lp.setMargins(((int) x), Splash.CalcDPIToReal(mCtx, 8), 0, 0);
		        	holder.relPopup.setBackgroundResource(R.drawable.molecule_slider_bubble);
		        }
	        	
	        	holder.relPopup.setLayoutParams(lp);

	        	holder.lblPopup.setText(Utils.GetHappyDescriptor(value));
	        	holder.relPopup.setVisibility(View.VISIBLE);
	        	
	        	if (bTimed)
	        	{
	        		((EditMolecule)mCtx).StartBaloonTimer();
	        	}
			}
		}
		
		/**
		 * Stops the balloon timer too, so a pending refresh does not come after a new drag begins.
		 */
		private void HideSliderPopup(MoleculeCellViewHolder holder) {
			((EditMolecule)mCtx).StopBaloonTimer();	
			holder.relPopup.setVisibility(View.GONE);
		}
	}



	/**
	 * Both outcomes of the summary request go the same way; only the log differs.
	 */
	private void competeActionBackOk() {
		Main.MyLog('i', "dbg: ### UpdateUserChangedRating OK ###"); 
		
		CompleteActionBeforeUpdateUserChangedRating();
	}

	private void competeActionBackErr(String error) {
		Main.MyLog('i', "dbg: ### UpdateUserChangedRating Error: " + error);

		CompleteActionBeforeUpdateUserChangedRating();
	}

	/**
	 * After the summary request, the molecule popup is shown when enabled, and its result comes
	 * back through onActivityResult to AfterPopupMolecule; otherwise the activity finishes at
	 * once.
	 */
	private void CompleteActionBeforeUpdateUserChangedRating() {
		TurnRotatingIndicatorOnOff(false); 

		if (_mShowMoleculePopup) {
			Utils.ShowMolecule(EditMolecule.this, getString(R.string.you_molecule_was_updated), APP_REQUEST_POPUP_MOLECULE_AND_GO_BACK);
		} else {
			AfterPopupMolecule(APP_REQUEST_POPUP_MOLECULE_AND_GO_BACK);
		}
	}

	/**
	 * Ends the screen with the neutral result; requestCode is not read.
	 */
	private void AfterPopupMolecule(int requestCode) {
		setResult(APP_REQUEST_DO_NOTHING);
		finish();
	}

	/**
	 * Codes and rating of the most recent rating request, read by UpdateUserWithNewPageOk; a newer
	 * request overwrites them.
	 */
	private int _mTmpCatCode;
	private int _mTmpSubCatCode;
	private int _mTmpPageCode;
	private int _mTmpRating;
	
	//================= Server API ===================================
	private void UpdateUserWithNewPageWithCategoryCode(int catCode, int subCatCode, int pageCode, int rating)
	{
		// Sends one rating with the three codes from SetMoleculeValueForParent. Because the
		// command starts with "UpdateUser", StartHttpTask uses POST.
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
    		params.put("CurrentSessionId", MyApplication.mSessionId);

    		params.put("CategoryCode", catCode);
    		params.put("SubCategoryCode", subCatCode);
    		params.put("PageCode", pageCode);
    		params.put("HappinessRate", rating);
    		
    		_mTmpCatCode = catCode;
    		_mTmpSubCatCode = subCatCode;
    		_mTmpPageCode = pageCode;
    		_mTmpRating = rating;

    		String baseUrl = Main.GetServerURL(this) + "/Users/";
    		
    		// A null task means there was no connection; the alert is already shown, and no task,
    		// indicator or button change follows.
    		HttpTask task = StartHttpTask(baseUrl, "UpdateUserHappinessRating", params, false);
    		if (task != null) {
    			// update array
    			mHttpTasks.add(task);

    			TurnRotatingIndicatorOnOff(true);
				// Back is disabled until the reply, so the screen cannot close while a rating is
				// still being sent.
				ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
				ib.setEnabled(false);
			}
		} catch (JSONException e) {
		}
	}
	
	private void UpdateUserWithNewPageOk(JSONArray msg) {
		Main.MyLog('d', "dbg: ### UpdateUserWithNewPage OK");
		TurnRotatingIndicatorOnOff(false); 
		
		ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
		ib.setEnabled(true);

		// Only a server-confirmed rating enters _mChangesArray, so ReportChangesInRating reports
		// nothing that failed.
		UpdateChangeOfCatCode(_mTmpCatCode, _mTmpSubCatCode, _mTmpPageCode, _mTmpRating);
		
		try {
			MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
		} catch (JSONException e) {
		}
		
		try {
			// The reply replaces the shared tree; errors while copying it are ignored.
			Utils.MakeAllUserMuleculeMutable(this, msg);
		} catch (JSONException e) {
		}

		// The cached category and subcategory are read again from mUserMolecule so they match the
		// tree just loaded.
		if (_mSelectedCategory != -1) {
			_mParentCategory = MyApplication.mUserMolecule.get(_mSelectedCategory);
			_mChildArray = Utils.GetArrayFromDict(_mParentCategory, "SubCategories");
			if (_mSelectedSubCategory != -1) {
				_mChildCategory = Utils.GetDictFromArray(_mChildArray, _mSelectedSubCategory);
			}
		}
		
		UpdateMolecule();
		
		// show help ?
		if (_mShowHelpAfterUserRated) {
			// The first confirmed rating after a help request arms the one-second help popup.
			StartPopupHelpTimer();
		}
	}

	/**
	 * On failure the rating stays in the local tree but is not logged as a change; the indicator
	 * and back button are restored.
	 */
	private void UpdateUserWithNewPageError(String message) {
		Main.MyLog('e', "dbg: ### UpdateUserWithNewPage Error: " + message);
		
		TurnRotatingIndicatorOnOff(false); 
		ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
		ib.setEnabled(true);
	}

	/**
	 * Asks the server for the pages of subcategory Code. The list is emptied at once, so old pages
	 * do not show while the request runs.
	 */
	private void QueryPages(int Code) {

		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);

			params.put("SubCategoryCode", Code);
			
			String baseUrl = Main.GetServerURL(this) + "/Pages/";
			
			HttpTask task = StartHttpTask(baseUrl, "FindPagesBySubCategory", params, false);
			if (task != null) {
				// update array
				mHttpTasks.add(task);
				
				TurnRotatingIndicatorOnOff(true); 
			}
		} catch (JSONException e) {
		}
		_mPagesArray = new JSONArray();
		
		UpdateList();
	}
	
	/**
	 * Builds the page list from the reply, redraws, then scrolls to _mJumpToPageCode if that page
	 * is listed, otherwise to the first row.
	 */
	private void getPagesOk(JSONArray msg) {
		Main.MyLog('d', "dbg: ### get Pages OK ###");
		TurnRotatingIndicatorOnOff(false); 
		
		if (msg != null) {
			Main.MyLog('d', "dbg: ### get Pages OK " + msg.length());
			try {
				MakeAllPageMutable(msg);
			} catch (JSONException e) {
			}
		}
		UpdateMolecule();
		
		UpdateList();
		
		if (_mJumpToPageCode != -1)
		{
			// A linear search by page code. The first match is scrolled to and the target cleared;
			// with no match the code below scrolls to row 0.
			int tot = _mPagesArray.length();
			for (int i = 0 ; i < tot ; i++) {							

				try {
					int Code = Utils.GetIntFromDict(_mPagesArray.getJSONObject(i), "Code");
					if (Code == _mJumpToPageCode)
					{
						_mJumpToPageCode = -1;
						MakeLineVisible(i);
						return;
					}
				} catch (JSONException e) {
				}
			}
		}
		_mJumpToPageCode = -1;
		MakeLineVisible(0);
	}

	/**
	 * On failure the empty page list set by QueryPages stays, and the screen is redrawn.
	 */
	private void getPagesError(String error) {
		Main.MyLog('d', "dbg: ### getPages Error:" + error);

		TurnRotatingIndicatorOnOff(false);
		UpdateMolecule();
		UpdateList();
	}
	

	/**
	 * Copies each server page and takes its PageRate from the child's "Pages" entry with the same
	 * Code. It keeps only rated pages unless _mShowUnrated is set. With no "Pages" array the
	 * result is empty.
	 */
	private void MakeAllPageMutable(JSONArray src) throws JSONException {

		_mPagesArray = new JSONArray();
		
		JSONArray Pages = Utils.GetArrayFromDict(_mChildCategory, "Pages");
		if (Pages != null) {
			int joj = Pages.length();

			int tot = src.length();
			for (int i = 0 ; i < tot ; i++) {							

				JSONObject oldCat = src.getJSONObject(i);
				// Server objects are copied, so later rating writes change only the list copy.
				JSONObject newCat = new JSONObject(oldCat.toString());

				boolean bPageIsRated = false;

				int newCode = Utils.GetIntFromDict(newCat, "Code");
				
				for (int j = 0 ; j < joj ; j++) {

					JSONObject rec = Pages.getJSONObject(j); 

					int recCode = Utils.GetIntFromDict(rec, "Code"); 
					if (recCode == newCode) {
						int PageRate = Utils.GetIntFromDict(rec, "PageRate");
						newCat.put("PageRate", PageRate);
						// Only a rating above 0 counts as rated; a page with no matching entry
						// keeps the flag false.
						if (PageRate > 0)
							bPageIsRated = true;
						else
							bPageIsRated = false;
						break;
					}
				}

				if (bPageIsRated || _mShowUnrated)
				{
					// add page to list (for display)
					_mPagesArray.put(newCat);
					
					// save original state (for chenges detection)
					JSONObject oldPage = Utils.GetDictFromDict(_mOrigPages, String.valueOf(newCode));
					// The first copy of a page is kept across reloads, so it still holds the
					// rating from before any edit this session.
					if (oldPage == null)
					{
						oldPage = new JSONObject(newCat.toString());
						_mOrigPages.put(String.valueOf(newCode), oldPage);
					}
				}
			}
		}
	}
	
	
	/**
	 * The actual HTTP call is wrapped in an AsyncTask which will
	 * make the actual HTTP call. It also provides hook methods (like onPostExecute() )
	 * to get the data back into the "UI thread" so that the UI can be updated with
	 * data from the HTTP response.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set by StartHttpTask before execute. mTaskID is unique per activity and lets
		 * onPostExecute remove this task from mHttpTasks; bCanceled makes onPostExecute return at
		 * once.
		 */
		public String mCommand;
		public Context mCtx;
		public String mBaseUrl;
		public String mParams;
		public boolean bUsePostHttp;
		public int mTaskID;
		public boolean bCanceled;

		/**
		 * Runs off the UI thread. A failure is returned as a string with the "** Error ** " prefix
		 * instead of being thrown, so onPostExecute gets every outcome.
		 */
		@Override
		protected String doInBackground(String... params) {
			String message;
			
			try {
				String cmd = mCommand;
				
				String url;
				// The query string is added only when there are parameters.
				if (mParams.length() > 0) {
					url = mBaseUrl + cmd + "?" + mParams;
				} else {
					url = mBaseUrl + cmd;
				}
				Main.MyLog('d', "dbg: ***>>> " + url.substring(Main.GetServerURL(mCtx).length()+1) + "...");
				
				if (bUsePostHttp) {
					// Execute HTTP Post Request
					message = HttpHelper.httpPost(url, mCommand);
				} else {
					message = HttpHelper.httpGet(url, mCommand);
				}
			} catch(Exception e) {
		        message = "** Error ** " + e.getLocalizedMessage();
                Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
			}
			return message;
		}

		/**
		 * Back on the UI thread: a failure prefix goes to HandleError; otherwise the reply is
		 * parsed as JSON with an "Error" object or data. The task is then removed from the pending
		 * list, whatever the outcome, unless it was canceled.
		 */
		@Override
		protected void onPostExecute(String httpResult) {
			if (bCanceled) {return;}

			if (httpResult != null) {
				// The prefix "** Error ** " is 12 characters, so substring(12) leaves only the
				// message.
				if (httpResult.startsWith("** Error ** ")) {
					HandleError(httpResult.substring(12));
				} else {
					try {
						JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
						
						if (myDict != null) {
							JSONObject error = Utils.GetDictFromDict(myDict, "Error");
							// An "Error" object with an empty message is dropped: neither the
							// error nor the success handler runs.
							if (error != null) {
								String message = Utils.GetStringFromDict(error, "ErrorMessage");
								if (message.length() > 0) {
									int code = Utils.GetIntFromDict(error, "ErrorCode");
									Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
									HandleError(message);
								}
							} else {
								// Any "HapinessRating" item updates the rating before the result
								// handlers run, so their redraws show the new value.
								JSONArray ExtraResponseItems =  Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
								if (ExtraResponseItems != null && ExtraResponseItems.length() > 0)
								{
									int tot = ExtraResponseItems.length();
									for (int i = 0 ; i < tot ; i++)
									{
										JSONObject rec = ExtraResponseItems.getJSONObject(i);
										if (Utils.GetStringFromDict(rec, "Key").equalsIgnoreCase("HapinessRating"))
										{
											// A simulation result goes to its own field and leaves
											// the user's rating and saved dictionary unchanged.
											if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
												MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
											} else {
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
						HandleError(e.getLocalizedMessage());
					}
				}
			}
			
			// remove item from array
			int tott = mHttpTasks.size();
			// Removes the entry with this task's id; when the list becomes empty, the busy
			// indicator is switched off.
			for (int ii = 0 ; ii < tott ; ii++) {
				if (mHttpTasks.get(ii).mTaskID == mTaskID) {
					HttpTask ttt = mHttpTasks.remove(ii);
					if (ttt != null && mHttpTasks.size() == 0) {
						Main.MyLog('i', "dbg: no more tasks !");
						TurnRotatingIndicatorOnOff(false);
					}
					break;
				}
			}
        }
		
		
		/**
		 * Sends failures to the handler that matches the command; unknown commands show an alert.
		 */
		private void HandleError(String message) {
			TurnRotatingIndicatorOnOff(false);

			if (mCommand.equalsIgnoreCase("FindPagesBySubCategory")) {
				getPagesError(message);
			} else if (mCommand.equalsIgnoreCase("UpdateUserHappinessRating")) {
				UpdateUserWithNewPageError(message);
			} else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate")) {
				competeActionBackErr(message);
			} else {
				ShowAlert(message);
			}
		}

		/**
		 * Routes a successful reply by command. The two data-bearing commands treat a missing
		 * "Data" array as an error.
		 */
		private void HandleGoodResult(JSONObject myDict) {
			if (mCommand.equalsIgnoreCase("FindPagesBySubCategory")) {
	    		JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
	    		if (dict == null) {
					HandleError("no data");
	    		} else {
		    		getPagesOk(dict);
	    		}
			} else if (mCommand.equalsIgnoreCase("UpdateUserHappinessRating")) {
	    		JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
	    		if (dict == null) {
					HandleError("no data");
	    		} else {
		    		UpdateUserWithNewPageOk(dict);
	    		}
			} else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate")) {
	    		competeActionBackOk();
			}
		}
	}
	
	/**
	 * True while a request is shown as running; rows read it to disable their controls.
	 */
	private boolean bActIndIsOn = false;
    private void TurnRotatingIndicatorOnOff(boolean bOn) {
		// Acts only on a change of state, so repeated calls with the same value cost nothing.
		if (bOn != bActIndIsOn) {
			bActIndIsOn = bOn;
			UpdateAddComponentButton(! bOn);

			ListView lv = (ListView) findViewById(R.id.lstMolecule);
			// The whole list is disabled, and the add button too, until the indicator is turned
			// off.
			lv.setEnabled(! bOn);
			
			// Rows are rebuilt so sliders and "more" buttons pick up the new bActIndIsOn.
			UpdateList();
			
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
    
    private void ShowAlert(String text) {
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
    /**
     * Requests still running. Entries are added by the callers after StartHttpTask and removed in
     * onPostExecute or CancelAllHttpTasks.
     */
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();


	/**
	 * Applies an AddComponent result only when the result code is not the neutral one and extras
	 * are present; the popup request always ends the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case APP_REQUEST_ADD_COMPONENT:
			if (resultCode != APP_REQUEST_DO_NOTHING && data != null) {
	    		int Parent = data.getIntExtra("Parent", -1);
	    		int Child = data.getIntExtra("Child", -1);
	    		int Page = data.getIntExtra("Page", -1);
	    		
	    		// A result with a page opens its subcategory and lists unrated pages so the new
	    		// page is visible; other results point to the parent level.
	    		restoreMyMoleculeScreenWithParent(Parent, Child, Page, (Page != -1), Page != -1);
			}
			break;
			
		case APP_REQUEST_POPUP_MOLECULE_AND_GO_BACK:
			AfterPopupMolecule(requestCode);
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Source of task ids; starts at 1 and grows by one per task.
	 */
	public int mTasksCounter = 1;
	
	/**
	 * Marks each pending task as canceled before cancel, so a late onPostExecute returns at once,
	 * and empties the list from the front.
	 */
	public void CancelAllHttpTasks()
	{
		if (mHttpTasks != null) {
			while (mHttpTasks.size() > 0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}	
		}
	}
	
	/**
	 * Returns null and shows an alert when there is no connection. Otherwise it builds the query
	 * string, chooses the method and starts the task, which the caller must add to mHttpTasks.
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		HttpTask tsk = null;
		if (!Utils.IsInternetConnected(this)) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
		} else {
			tsk = new HttpTask();
			if (tsk != null) {
				String params = "";
				// Parameters are joined as name=value pairs with "&" in the order names() returns;
				// values are not encoded here, which is why the summary is encoded by its caller.
				if (jsonParams != null && jsonParams.length() > 0) {
					int tot = jsonParams.length();
					JSONArray names = jsonParams.names();
					for (int i=0 ; i < tot; i++) {
						try {
							String name = names.getString(i);
							String text = Utils.GetStringFromDict(jsonParams, name);
							if (i == 0) {
								params += String.format("%s=%s", name, text);
							} else {
								params += String.format("&%s=%s", name, text);
							}
						} catch (JSONException e) {
						}
					}
				}
				
				tsk.bCanceled = false;
				// Commands whose name starts with "UpdateUser" are sent by POST; all others use
				// GET.
				if (cmd.startsWith("UpdateUser")) {
					tsk.bUsePostHttp = true;
				} else {
					tsk.bUsePostHttp = false;
				}
				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
				tsk.mCtx = this;
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;

				tsk.execute(cmd);
			}
		}
		return tsk;
	}	
	
	//==============================   NotifyUserHappinessRatingUpdate ===============================
	private void SendUserChangedRatingToServer(String szChanges, String calledFrom)
	{
		// Sends the change summary. The back button stays disabled until the reply, which finishes
		// the activity through competeActionBackOk or competeActionBackErr.
		JSONObject params = new JSONObject();
		try {
    		params.put("responseType", "json");
    		params.put("CurrentSessionId", MyApplication.mSessionId);

    		// The summary holds ";" and "|" characters, so it is encoded before going into the
    		// query string.
    		params.put("HappinessRatingUpdates", Utils.urlEncodeParam(szChanges));

    		String baseUrl = Main.GetServerURL(this) + "/Users/";
    		
    		HttpTask task = StartHttpTask(baseUrl, "NotifyUserHappinessRatingUpdate", params, false);
    		if (task != null) {
    			// update array
    			mHttpTasks.add(task);
    			
    			TurnRotatingIndicatorOnOff(true); 
				ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
				ib.setEnabled(false);
			}
		} catch (JSONException e) {
		}
	}
	
	
	/**
	 * Compares each confirmed rating in _mChangesArray with its saved value and joins the
	 * differences with "||". Example: category 3 from 0 to 7 and subcategory 12 from 5 to 8 give
	 * "Category;3;0;7||SubCategory;12;5;8". Returns true only if the summary request actually
	 * started.
	 */
	private boolean ReportChangesInRating(String calledFrom)
	{
		String szChanges = "";
		int tot = _mOrigMolecule.size();
		for (int i = 0 ; i < tot ; i++) {
			JSONObject cat = _mOrigMolecule.get(i);
			
			int recRating;
			int changedRating;
			int catCode = Utils.GetIntFromDictWithDef(cat, "Code", -1);
			recRating = Utils.GetIntFromDictWithDef(cat, "CategoryRate", -1);
			// A missing rating reads as -1 and counts as 0, so a first rating of an unrated item
			// is reported from 0.
			if (recRating == -1) recRating = 0;
			
			if (catCode != -1 && recRating != -1)
			{
				// The key matches UpdateChangeOfCatCode's format for a category rating, where the
				// sub and page codes are 0.
				String key = String.format("%s;0;0", catCode);
				
				changedRating = Utils.GetIntFromDictWithDef(_mChangesArray, key, -1);
				// A rating changed and then set back to its saved value produces no entry.
				if (changedRating != -1 && recRating != changedRating) {
					
					if (szChanges.length() == 0)
					{
						szChanges = String.format("Category;%d;%d;%d", catCode, recRating, changedRating);
					}
					else
					{
						szChanges += String.format("||Category;%d;%d;%d", catCode, recRating, changedRating);
					}
					// Reported keys are removed, so a second call sends only changes made since.
					_mChangesArray.remove(key);
				}
				
				JSONArray subCategories = Utils.GetArrayFromDict(cat, "SubCategories");
				if (subCategories != null)
				{
					int joj = subCategories.length();
					for (int j = 0 ; j < joj ; j++) {
						try {
							JSONObject subCat = subCategories.getJSONObject(j);
							
							int subCatCode = Utils.GetIntFromDictWithDef(subCat, "Code", -1);
							recRating = Utils.GetIntFromDictWithDef(subCat, "SubCategoryRate", -1);
							if (recRating == -1) recRating = 0;
							
							if (subCatCode != -1 && recRating != -1)
							{
								String key1 = String.format("0;%s;0", subCatCode);
								changedRating = Utils.GetIntFromDictWithDef(_mChangesArray, key1, -1);
								if (changedRating != -1 && recRating != changedRating) {
									
									if (szChanges.length() == 0)
									{
										szChanges = String.format("SubCategory;%d;%d;%d", subCatCode, recRating, changedRating);
									}
									else
									{
										szChanges += String.format("||SubCategory;%d;%d;%d", subCatCode, recRating, changedRating);
									}
									_mChangesArray.remove(key1);
								}
							}
						} catch (JSONException e) {
						}
					}
				}
				
			}
		}		
		
		// Pages are compared with the first copies stored by MakeAllPageMutable, so only pages
		// shown on this screen can be reported.
		JSONArray pages = _mOrigPages.names();
		if (pages != null)
		{
			tot = pages.length();
			for (int i = 0 ; i < tot ; i++) {
				try {
					String pageCode = pages.getString(i);
					JSONObject page = Utils.GetDictFromDict(_mOrigPages, pageCode);
					if (page != null)
					{
						int recRating = Utils.GetIntFromDictWithDef(page, "PageRate", -1);
						if (recRating == -1) recRating = 0;
						if (recRating != -1)
						{
							String key = String.format("0;0;%s", pageCode);
							int changedRating = Utils.GetIntFromDictWithDef(_mChangesArray, key, -1);
							if (changedRating != -1 && recRating != changedRating) {
								
								if (szChanges.length() == 0)
								{
									szChanges = String.format("Page;%s;%d;%d", pageCode, recRating, changedRating);
								}
								else
								{
									szChanges += String.format("||Page;%s;%d;%d", pageCode, recRating, changedRating);
								}
								_mChangesArray.remove(key);
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}

		if (szChanges != null && szChanges.length() > 0)
		{
			Main.MyLog('i', "dbg: ### Changes = " + szChanges);
			int tasksBefore = mHttpTasks.size();
			SendUserChangedRatingToServer(szChanges, calledFrom);
			// Success is judged by the task list growing, since StartHttpTask returns null without
			// a connection.
			return mHttpTasks.size() > tasksBefore;
		}
		return false;
	}
	
	/**
	 * Records the latest confirmed rating for one item; a later rating of the same item replaces
	 * the earlier one.
	 */
	private void UpdateChangeOfCatCode(int catCode, int subCatCode, int pageCode, int newVal)
	{
		// For example, page 57 rated 6 gives key "0;0;57" with value "6".
		String key = String.format("%d;%d;%d", catCode, subCatCode, pageCode);

		try {
			_mChangesArray.put(key, String.valueOf(newVal));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Set in onCreate when help should follow a rating, and cleared by OpenHelpAnimating.
	 */
	private boolean _mShowHelpAfterUserRated = false;
}
