/*
 * Lets the user rate ten list rows with sliders and shows the average as a score inside a ring of
 * category icons at the top. Each rating is stored as an int preference keyed by the row's name
 * from MyApplication.mArrMoleculeItems. UpdateMolecule rereads all ratings after every change,
 * greys unrated icons, recomputes the score and records the lowest-rated row in MyApplication. The
 * arrow runs a chained fade/resize sequence that collapses or restores the top panel. Next sends
 * the ratings to the server on an AsyncTask, saves any returned crowd ratings and then opens
 * CompareIndex, whether the request succeeds or fails.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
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

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMolecule extends MyActivity {
	/**
	 * Request code passed to every alert shown here; onActivityResult returns at once for it.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	private RelativeLayout			_relAll;
	private View					_mViewHelp;
	private RelativeLayout			_relMoleculeTop;
	private iOSCircleView			_iconHeart;
	private iOSCircleView			_iconSuitcase;
	private iOSCircleView			_iconMoney;
	private iOSCircleView			_iconFamily;
	private iOSCircleView			_iconHealth;
	private iOSCircleView			_iconBrain;
	private iOSCircleView			_iconLeaf;
	private iOSCircleView			_iconCoffee;
	private iOSCircleView			_iconClock;
	private iOSCircleView			_iconEducation;
	private iOSCircleProgressBar	_progressBar;
	private FontableTextView		_lblYourHappinessTitle;
	private FontableTextView		_lblYourHappinessValue;
	private FontableTextView		_lblSmallYourHappinessValue;
	private ImageView				_imgMoleculeBackground;
	private ImageView				_imgSmallMoleculeBackground;
	private iOSCircleView			_smallCircleMoleculeBackground;

	private Button					btnArrow;
	private FontableButton			btnNext;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * True while the top panel is collapsed; ToggleDrawer flips it before starting the matching
	 * animation sequence.
	 */
	private boolean _mDrawerOpen = false;
	/**
	 * Average of all nonzero ratings, or 0 when none are rated; it is handed to MyApplication when
	 * leaving for CompareIndex.
	 */
	private float	_mMyScore;
	/**
	 * Count of nonzero ratings, set at the end of UpdateMolecule and read by btnNextPressed.
	 */
	private int		_mNumberOfRatedItems;
	/**
	 * Number of fade animations of the current phase that have not yet ended; each one created
	 * increments it and each end decrements it.
	 */
	private int		mAnimationCounter = 0;
	/**
	 * Phase whose fades are running; when mAnimationCounter reaches 0, HandleEndOfAimation uses it
	 * to choose the next phase.
	 */
	private String	mAnimationName = "";

	private Handler mPopupHelpTimerHandler = new Handler();
	/**
	 * Nonzero while a help popup is pending; 0 means no timer is armed, so Start and Stop check it
	 * before acting.
	 */
	private long    mPopupHelpTimerStartTime = 0;
	private Runnable mPopupHelpTimerTask = new Runnable() {
		public void run() {
			// The start time is cleared before the overlay opens, so a later StopPopupHelpTimer
			// does nothing and a later StartPopupHelpTimer can arm the timer again.
			if (mPopupHelpTimerStartTime != 0) {
				mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
				mPopupHelpTimerStartTime = 0;
				OpenHelpAnimating();
			}
		}
	};

	private Handler mBaloonTimerHandler = new Handler();
	/**
	 * Nonzero while the slider bubble timer is armed; the task resets it to 0 before refreshing
	 * the list.
	 */
	private long    mBaloonTimerStartTime = 0;
	private Runnable mBaloonTimerTask = new Runnable() {
		public void run() {
			if (mBaloonTimerStartTime != 0) {
				mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
				mBaloonTimerStartTime = 0;
				// Rebinding the rows runs HideSliderPopup for each one, so this hides the value
				// bubble one second after the last slider move.
				UpdateList();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
 
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_molecule);
		MyApplication.getInstance().SetNowInScreen(this, "CreateMolecule");
		
		// Reaching this screen marks the tutorial as already shown.
		Prefs.setBooleanPref(this, "kPref_AlreadyShowedTutorial", true);
		
		// The wake lock turns the screen on and keeps it on, and the keyguard is disabled, while
		// this activity is in the foreground. Both are undone in onPause and redone in onResume.
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");			
		mWakeLock.acquire();
		KeyguardManager km =(KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);  
		mKeyguardLock = km.newKeyguardLock("TAG");  
		mKeyguardLock.disableKeyguard();

		_relAll = (RelativeLayout) findViewById(R.id.relAll);
		_relMoleculeTop = (RelativeLayout) findViewById(R.id.relMoleculeTop);
		_iconHeart = new iOSCircleView(this);
		_iconSuitcase = new iOSCircleView(this);
		_iconMoney =  new iOSCircleView(this);
		_iconFamily =  new iOSCircleView(this);
		_iconHealth =  new iOSCircleView(this);
		_iconBrain =  new iOSCircleView(this);
		_iconLeaf =  new iOSCircleView(this);
		_iconCoffee =  new iOSCircleView(this);
		_iconClock =  new iOSCircleView(this);
		_iconEducation =  new iOSCircleView(this);
		// Places each icon as a 35dp square with a 20dp image, colored by its index; for example
		// the heart gets a left margin of 142dp and a top margin of 75 - 66 = 9dp.
		CreateCatIcon(_iconHeart, 0, R.drawable.molecule_icon_top_01, 35, 142, 75, 20);
		_relMoleculeTop.addView(_iconHeart);
		CreateCatIcon(_iconSuitcase, 1, R.drawable.molecule_icon_top_02, 35, 180, 88, 20);
		_relMoleculeTop.addView(_iconSuitcase);
		CreateCatIcon(_iconMoney, 2, R.drawable.molecule_icon_top_03, 35, 209, 122, 20);
		_relMoleculeTop.addView(_iconMoney);
		CreateCatIcon(_iconFamily, 3, R.drawable.molecule_icon_top_04, 35, 209, 163, 20);
		_relMoleculeTop.addView(_iconFamily);
		CreateCatIcon(_iconHealth, 4, R.drawable.molecule_icon_top_05, 35, 180, 197, 20);
		_relMoleculeTop.addView(_iconHealth);
		CreateCatIcon(_iconBrain, 5, R.drawable.molecule_icon_top_06, 35, 142, 207, 20);
		_relMoleculeTop.addView(_iconBrain);
		CreateCatIcon(_iconLeaf, 6, R.drawable.molecule_icon_top_07, 35, 101, 197, 20);
		_relMoleculeTop.addView(_iconLeaf);
		CreateCatIcon(_iconCoffee, 7, R.drawable.molecule_icon_top_08, 35, 77, 163, 20);
		_relMoleculeTop.addView(_iconCoffee);
		CreateCatIcon(_iconClock, 8, R.drawable.molecule_icon_top_09, 35, 77, 122, 20);
		_relMoleculeTop.addView(_iconClock);
		CreateCatIcon(_iconEducation, 9, R.drawable.molecule_icon_top_10, 35, 101, 88, 20);
		_relMoleculeTop.addView(_iconEducation);
		// These calls come after CreateCatIcon, so their white colors and image pairs are the last
		// settings applied to each icon.
		_iconHeart.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_01_color, R.drawable.molecule_icon_topgray_01);
		_iconSuitcase.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_02_color, R.drawable.molecule_icon_topgray_02);
		_iconMoney.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_03_color, R.drawable.molecule_icon_topgray_03);
		_iconFamily.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_04_color, R.drawable.molecule_icon_topgray_04);
		_iconHealth.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_05_color, R.drawable.molecule_icon_topgray_05);
		_iconBrain.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_06_color, R.drawable.molecule_icon_topgray_06);
		_iconLeaf.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_07_color, R.drawable.molecule_icon_topgray_07);
		_iconCoffee.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_08_color, R.drawable.molecule_icon_topgray_08);
		_iconClock.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_09_color, R.drawable.molecule_icon_topgray_09);
		_iconEducation.SetCircleWithColor(0xffffffff, 0xffffffff, R.drawable.compindex_icon_10_color, R.drawable.molecule_icon_topgray_10);
		_progressBar = (iOSCircleProgressBar) findViewById(R.id.progressBar);
		// This starting value is replaced once list rows are bound, because each row's
		// UpdateDisplay calls UpdateMolecule, which sets the bar to the average.
		_progressBar.SetCircleWithValueAndColor(2.0f, 0xff0000ff);
		_imgMoleculeBackground = (ImageView) findViewById(R.id.imgMoleculeBackground);
		_lblYourHappinessTitle = (FontableTextView) findViewById(R.id.lblYourHappinessTitle);
		_lblYourHappinessValue = (FontableTextView) findViewById(R.id.lblYourHappinessValue);
		_lblSmallYourHappinessValue = (FontableTextView) findViewById(R.id.lblSmallYourHappinessValue);
		_imgSmallMoleculeBackground = (ImageView) findViewById(R.id.imgSmallMoleculeBackground);
		_smallCircleMoleculeBackground = (iOSCircleView) findViewById(R.id.smallCircleMoleculeBackground);
		// The small score views stay hidden until DrawerOpenPhaseThree shows them in the collapsed
		// panel.
		_lblSmallYourHappinessValue.setVisibility(View.GONE);
		_imgSmallMoleculeBackground.setVisibility(View.GONE);
		_smallCircleMoleculeBackground.setVisibility(View.GONE);
		_mViewHelp = findViewById(R.id.viewHelp);
		_mViewHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.PlayButtonClick(CreateMolecule.this);
				CloseHelp(true);
			}
		});
		// The help overlay starts transparent and gone; OpenHelp is the only code here that shows
		// it.
		_mViewHelp.setAlpha(0.0f);
		_mViewHelp.setVisibility(View.GONE);
		btnArrow = (Button) findViewById(R.id.btnArrow);
		btnArrow.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Main.PlayButtonClick(CreateMolecule.this);
				 // Help is dismissed without animation before the panel toggles, so the two
				 // animations never overlap.
				 CloseHelp(false);
				 ToggleDrawer();
			 }
		});
		btnNext = (FontableButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Main.PlayButtonClick(CreateMolecule.this);
				 CloseHelp(false);
				 btnNextPressed();
			 }
		});
		
		ListView lv = (ListView) findViewById(R.id.lstMolecule);
		if (lv != null) {
			// The first call installs the adapter; later calls only refresh its rows.
			UpdateList();
		}
	}
	
	private void btnNextPressed() {
		// With exactly one rated row, the first press shows a one-time alert and sends nothing;
		// the preference is set first, so a second press goes on to send.
		if (_mNumberOfRatedItems == 1) {
			if (Prefs.getBooleanPref(CreateMolecule.this, "kPref_ShowedRateMoreThanOne1", false) == false) {
				Prefs.setBooleanPref(CreateMolecule.this, "kPref_ShowedRateMoreThanOne1", true);
				Utils.ShowAlert(CreateMolecule.this, getString(R.string.app_name), getString(R.string.rate_more_than_one), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				return;
			}
		}
		SendCompareCategoriesRatings();
	}
	
    /**
     * A tap flips the state at once and starts a four-phase sequence: fade out, resize, fade in,
     * then the final step.
     */
    private void ToggleDrawer() {
    	Main.MyLog('e', "dbg: ### TOGGLE ###");
    	_mDrawerOpen = !_mDrawerOpen;
    	if (_mDrawerOpen) {
    		AnimateDrawerOpen(true);
    	} else {
    		AnimateDrawerClose(true);
    	}
    }
    
    /**
     * Fade that drives phase one of either direction. Callers set mAnimationCounter to 0 before
     * calling, so with one fade the counter is 1 and its end triggers the next phase.
     */
    private Animation CreateFadeOutAnimation() {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(300);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			@Override
			public void onAnimationEnd(Animation anim) {
				HandleEndOfAimation();
			}
		});
		mAnimationCounter++;
		return fadeOut;
	}
	
    /**
     * Icons are made visible again when the fade starts, because phase two set them to GONE; the
     * large progress bar and title are left hidden until DrawerClosePhaseFinal.
     */
    private Animation CreateFadeInAnimation() {
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(300);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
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
		    	_lblYourHappinessValue.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			@Override
			public void onAnimationEnd(Animation anim) {
				HandleEndOfAimation();
			}
		});
		mAnimationCounter++;
		return fadeIn;
	}
	
    private void HandleEndOfAimation() {
		// The greater-than-zero guard keeps the counter from going negative. Only the end of the
		// last outstanding fade advances the sequence, and only phase one and phase three names
		// have a next step.
		if (mAnimationCounter > 0) {
			mAnimationCounter--;
			if (mAnimationCounter == 0) {
				if (mAnimationName.equalsIgnoreCase("DrawerOpenPhaseOne")) {
					DrawerOpenPhaseTwo();
				}
				if (mAnimationName.equalsIgnoreCase("DrawerOpenPhaseThree")) {
					DrawerOpenPhaseFinal();
				}
				if (mAnimationName.equalsIgnoreCase("DrawerClosePhaseOne")) {
					DrawerClosePhaseTwo();
				}
				if (mAnimationName.equalsIgnoreCase("DrawerClosePhaseThree")) {
					DrawerClosePhaseFinal();
				}
			}
		}
	}

	/**
	 * Phase one of collapsing: the whole top panel fades out over 300ms, and its end leads to
	 * DrawerOpenPhaseTwo.
	 */
	private void AnimateDrawerOpen(boolean animate) {
    	mAnimationCounter = 0;
    	mAnimationName = "DrawerOpenPhaseOne";
		Animation fadeOut = CreateFadeOutAnimation();
		_relMoleculeTop.startAnimation(fadeOut);
     }

    /**
     * Hides every top view, then animates the panel height from 189dp down to 77dp over 300ms.
     */
    private void DrawerOpenPhaseTwo() {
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
    	_progressBar.setVisibility(View.GONE);
    	_lblYourHappinessTitle.setVisibility(View.GONE);
    	_lblYourHappinessValue.setVisibility(View.GONE);
    	_imgMoleculeBackground.setVisibility(View.GONE);
    	_imgSmallMoleculeBackground.setVisibility(View.GONE);
    	_smallCircleMoleculeBackground.setVisibility(View.GONE);
    	_lblSmallYourHappinessValue.setVisibility(View.GONE);
    	final int trgHeight = Splash.CalcDPIToReal(this, 77);
    	final int srcHeight = Splash.CalcDPIToReal(this, 189);
    	// shrink the top panel, then continue with phase three
    	Animation a = new Animation() {
    		@Override
    		protected void applyTransformation(float interpolatedTime, Transformation t) {
    			// The height is interpolated in pixels; at density 1 and time 0.5, h = 189 -
    			// (int)(112 * 0.5) = 133. At time 1.0 the exact target is written instead, so
    			// truncation cannot leave the panel a pixel off.
    			int h = srcHeight - (int) ((srcHeight - trgHeight) * interpolatedTime);
    			if (interpolatedTime == 1.0f) {
    				_relMoleculeTop.getLayoutParams().height = trgHeight;
    				_relMoleculeTop.requestLayout();
    			} else {
    				_relMoleculeTop.getLayoutParams().height = h;
    				_relMoleculeTop.requestLayout();
    			}
    			// Phase three starts from inside the resize's own last frame, not from an
    			// animation listener.
    			if (interpolatedTime == 1.0f) {
    				DrawerOpenPhaseThree();
    			}
    		}

    		@Override
    		public boolean willChangeBounds() {
    			return true;
    		}
    	};
    	a.setDuration(300);
    	_relMoleculeTop.startAnimation(a);
    }
    
	/**
	 * Moves the icons into the small ring; the float sizes are truncated to whole dp, so the heart
	 * becomes 12dp wide at x 153dp, top (int)(73.63 - 66) = 7dp, with a 7dp image.
	 */
	private void DrawerOpenPhaseThree() {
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
		_imgSmallMoleculeBackground.setVisibility(View.VISIBLE);
		_smallCircleMoleculeBackground.setVisibility(View.VISIBLE);
		_lblSmallYourHappinessValue.setVisibility(View.VISIBLE);
		final ImageView imgArrow = (ImageView)findViewById(R.id.imgArrow);
		imgArrow.setBackgroundResource(R.drawable.molecule_drawer_arrow_down);
		// The counter is reset and the phase renamed before the fade-in is created, so its end
		// calls DrawerOpenPhaseFinal rather than repeating phase two.
		mAnimationCounter = 0;
		mAnimationName = "DrawerOpenPhaseThree";
		Animation fadeIn = CreateFadeInAnimation();
		_relMoleculeTop.startAnimation(fadeIn);
	}
    
    /**
     * Last step of collapsing; it only logs, because the small score views were already shown in
     * phase three.
     */
    private void DrawerOpenPhaseFinal() {
    	Main.MyLog('e', "dbg: ### phase 4 ###");
    }
    
    /**
     * Phase one of restoring: the same 300ms fade-out, tagged so that its end leads to
     * DrawerClosePhaseTwo.
     */
    private void AnimateDrawerClose(boolean animate) {
    	mAnimationCounter = 0;
    	mAnimationName = "DrawerClosePhaseOne";
		Animation fadeOut = CreateFadeOutAnimation();
		_relMoleculeTop.startAnimation(fadeOut);
     }

	/**
	 * Hides every top view, including the small score views, then grows the panel from 77dp back
	 * to 189dp.
	 */
	private void DrawerClosePhaseTwo() {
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
    	_progressBar.setVisibility(View.GONE);
    	_lblYourHappinessTitle.setVisibility(View.GONE);
    	_lblYourHappinessValue.setVisibility(View.GONE);
    	_imgMoleculeBackground.setVisibility(View.GONE);
    	_lblSmallYourHappinessValue.setVisibility(View.GONE);
    	_imgSmallMoleculeBackground.setVisibility(View.GONE);
    	_smallCircleMoleculeBackground.setVisibility(View.GONE);
    	final int trgHeight = Splash.CalcDPIToReal(this, 189);
    	final int srcHeight = Splash.CalcDPIToReal(this, 77);
    	// grow the top panel back, then continue with phase three
    	Animation a = new Animation() {
    		@Override
    		protected void applyTransformation(float interpolatedTime, Transformation t) {
    			// Here src is below trg, so the subtracted term is negative; at density 1 and time
    			// 0.5, h = 77 - (int)(-112 * 0.5) = 133.
    			int h = srcHeight - (int) ((srcHeight - trgHeight) * interpolatedTime);
    			if (interpolatedTime == 1.0f) {
    				_relMoleculeTop.getLayoutParams().height = trgHeight;
    				_relMoleculeTop.requestLayout();
    			} else {
    				_relMoleculeTop.getLayoutParams().height = h;
    				_relMoleculeTop.requestLayout();
    			}
    			if (interpolatedTime == 1.0f) {
    				DrawerClosePhaseThree();
    			}
    		}

    		@Override
    		public boolean willChangeBounds() {
    			return true;
    		}
    	};
    	a.setDuration(300);
    	_relMoleculeTop.startAnimation(a);
	}
    
	/**
	 * Puts the icons back at the same sizes and positions that onCreate gave them through
	 * CreateCatIcon.
	 */
	private void DrawerClosePhaseThree() {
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
		final ImageView imgArrow = (ImageView)findViewById(R.id.imgArrow);
		imgArrow.setBackgroundResource(R.drawable.molecule_drawer_arrow_up);
		mAnimationCounter = 0;
		mAnimationName = "DrawerClosePhaseThree";
		Animation fadeIn = CreateFadeInAnimation();
		_relMoleculeTop.startAnimation(fadeIn);
	}
    
    /**
     * Shows the large score views again after the fade-in ends, since the fade-in's start handler
     * restores only the icons and the score label.
     */
    private void DrawerClosePhaseFinal() {
    	Main.MyLog('e', "dbg: ### phase 4 ###");
    	_progressBar.setVisibility(View.VISIBLE);
    	_lblYourHappinessTitle.setVisibility(View.VISIBLE);
    	_lblYourHappinessValue.setVisibility(View.VISIBLE);
    	_imgMoleculeBackground.setVisibility(View.VISIBLE);
    }

	/**
	 * Entry point used by the popup help timer, which always opens the overlay with its fade.
	 */
	private void OpenHelpAnimating() {
	    OpenHelp(true);
	}
	
	@SuppressLint("NewApi")
	private void OpenHelp(boolean animating) {
	    if (animating) {
	    	_mViewHelp.setVisibility(View.VISIBLE);
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(1000);
			_mViewHelp.startAnimation(fadeIn);
			_mViewHelp.setAlpha(1.0f);
	    } else {
			_mViewHelp.setAlpha(1.0f);
	    	_mViewHelp.setVisibility(View.VISIBLE);
	    }
	}

	@SuppressLint("NewApi")
	final void CloseHelp(boolean animating) {
		StopPopupHelpTimer();
	    if (_mViewHelp.getVisibility() != View.GONE) {
		    if (animating) {
    			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(1000);
				_mViewHelp.startAnimation(fadeOut);
		    	_mViewHelp.setVisibility(View.GONE);
    		} else {
    			_mViewHelp.setAlpha(0.0f);
		    	_mViewHelp.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * Posted through runOnUiThread, so it can be called from any thread. The adapter rebuilds each
	 * row from the stored preferences.
	 */
	private void UpdateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView lv = (ListView) findViewById(R.id.lstMolecule);
				if (lv != null) {
					MoleculeAdapter adapter = (MoleculeAdapter) lv.getAdapter();
					if (adapter == null) {
						lv.setAdapter(new MoleculeAdapter(CreateMolecule.this));
					} else {
						adapter.UpdateData();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Maps a row index to its icon in ring order, with 0 as the heart and 9 as education; any
	 * index outside 0..9 is ignored.
	 */
	private void SetAtom(int index, boolean enabled) {
		switch (index) {
		case 0:
			_iconHeart.SetEnabled(enabled);
			break;
		case 1:
			_iconSuitcase.SetEnabled(enabled);
			break;
		case 2:
			_iconMoney.SetEnabled(enabled);
			break;
		case 3:
			_iconFamily.SetEnabled(enabled);
			break;
		case 4:
			_iconHealth.SetEnabled(enabled);
			break;
		case 5:
			_iconBrain.SetEnabled(enabled);
			break;
		case 6:
			_iconLeaf.SetEnabled(enabled);
			break;
		case 7:
			_iconCoffee.SetEnabled(enabled);
			break;
		case 8:
			_iconClock.SetEnabled(enabled);
			break;
		case 9:
			_iconEducation.SetEnabled(enabled);
			break;
		}
	}
	
	/**
	 * Example with four rows rated 7, 0, 3 and 9: row 1's icon is disabled, the total is 19 over 3
	 * rows, giving a score of 6.33, and row 2 becomes the minimum. The comparison is strict, so of
	 * two equal lowest ratings the earlier row is kept. With nothing rated, the min fields stay 0
	 * and "".
	 */
	private void UpdateMolecule() {
		float totVal = 0;
		float totItems = 0;
		int minValue = 999;
		MyApplication._mCodeOfMinRated = 0;
		MyApplication._mNameOfMinRated = "";
		int tot = MyApplication.mArrMoleculeItems.size();
		for (int i=0; i<tot; i++) {
			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
			String name = Utils.GetStringFromDict(rec, "name");
			int val = Prefs.getIntPref(this, name, 0);
			if (val == 0) {
				SetAtom(i, false);
			} else {
				SetAtom(i, true);
				totVal += (float)val;
				totItems += 1.0f;
				if (val < minValue) {
					minValue = val;
					MyApplication._mCodeOfMinRated = Utils.GetIntFromDict(rec, "code");
					MyApplication._mNameOfMinRated = name;
				}
			}
		}
		if (totItems == 0f) {
			_mMyScore = 0f;
		} else {
			_mMyScore = totVal / totItems;
		}
		UpdateYourHappiness(_mMyScore);
		// Next stays off while a compare request is being sent, so a slider move can't send twice.
		UpdateNextButton((totItems >= 1 && !bActIndIsOn) ? true : false);
		// The count is stored after Next is updated, so btnNextPressed always sees the value from
		// the latest recompute.
		_mNumberOfRatedItems = (int)totItems;
	}
	
	@SuppressLint("NewApi")
	private void UpdateNextButton(boolean bEnabled) {
		btnNext.setEnabled(bEnabled);
		// A disabled Next is shown at 80% opacity rather than hidden.
		btnNext.setAlpha(bEnabled ? 1.0f : 0.8f);
	}
	
	/**
	 * Values of 10 or more show "10"; values of 0 or less show blank and move the title 12dp
	 * lower, from 64dp to 76dp. Anything else shows one decimal, so 6.333 becomes "6.3". The bar
	 * always gets the raw value.
	 */
	private void UpdateYourHappiness(float val) {
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(CreateMolecule.this, 74), Splash.CalcDPIToReal(CreateMolecule.this, 30));
		lp.setMargins(Splash.CalcDPIToReal(CreateMolecule.this, 122), Splash.CalcDPIToReal(CreateMolecule.this, 64), 0, 0);
		if (val >= 10.0) {
			_lblYourHappinessValue.setText("10");
			_lblSmallYourHappinessValue.setText("10");
		} else if (val <= 0.0) {
			_lblYourHappinessValue.setText("");
			_lblSmallYourHappinessValue.setText("");
			lp.setMargins(Splash.CalcDPIToReal(CreateMolecule.this, 122), Splash.CalcDPIToReal(CreateMolecule.this, 76), 0, 0); 
		} else {
			_lblYourHappinessValue.setText(String.format("%.01f", val));
			_lblSmallYourHappinessValue.setText(String.format("%.01f", val));
		}
		_lblYourHappinessTitle.setLayoutParams(lp);
		_progressBar.SetCircleWithValue(val);
	}
	
	private void CreateCatIcon(iOSCircleView v, int index, int img, int totWidth, int x, int y, int imageWidth) {
        // The index selects the category color used for both color arguments.
        v.SetCircleWithColor(Utils.ColorForCategory(index), Utils.ColorForCategory(index), img);
        v.setImageWidth(Splash.CalcDPIToReal(this, imageWidth));
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, totWidth), Splash.CalcDPIToReal(this, totWidth));
        // Positions are given 66dp lower than the margin they produce; for example y = 163 becomes
        // a top margin of 97dp.
        lp.setMargins(Splash.CalcDPIToReal(this, x), Splash.CalcDPIToReal(this, y - 66), 0, 0); 
        v.setLayoutParams(lp);
	}

	/**
	 * Float arguments are cast to whole dp before conversion, so fractional positions are
	 * truncated, not rounded. The image width is set without a redraw because the panel is hidden
	 * or fading while this runs.
	 */
	private void MoveCatIcon(iOSCircleView v, float totWidth, float x, float y, float imageWidth) {
        v.setImageWidthNoRedraw(Splash.CalcDPIToReal(this, (int)imageWidth));
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, (int)totWidth), Splash.CalcDPIToReal(this, (int)totWidth));
        lp.setMargins(Splash.CalcDPIToReal(this, (int)x), Splash.CalcDPIToReal(this, (int)(y - 66.0f)), 0, 0); 
        v.setLayoutParams(lp);
	}

	/**
	 * Rows read their names from MyApplication.mArrMoleculeItems and their values from
	 * preferences. The context is cast to CreateMolecule for callbacks, so the adapter works only
	 * with that activity.
	 */
	static class MoleculeAdapter extends BaseAdapter {
		private LayoutInflater	mInflater;
		Context mCtx;
		
		public MoleculeAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mCtx = context;
			UpdateData();
		}
		
		public void UpdateData() {
		}

		@Override
		public int getCount() {
			// The row count is fixed at 10, and each row indexes mArrMoleculeItems by position, so
			// that list needs at least ten entries.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int inPosition, View convertView, ViewGroup parent) {
			final int position = inPosition;
			View v = null;
			v = mInflater.inflate(R.layout.list_item_molecule, null);
			MoleculeCellViewHolder holder = new MoleculeCellViewHolder();
			holder.relIcon = (RelativeLayout) v.findViewById(R.id.relIcon);
			holder.imgIcon = (iOSCircleView) v.findViewById(R.id.imgIcon);
			holder.relMore = (RelativeLayout) v.findViewById(R.id.relMore);
			holder.btnMore = (ImageButton) v.findViewById(R.id.btnMore);
			holder.lblSep = v.findViewById(R.id.lblSep);
			holder.lblName = (FontableTextView) v.findViewById(R.id.lblName);
			holder.lblValue = (FontableTextView) v.findViewById(R.id.lblValue);
			holder.slider = (SeekBar) v.findViewById(R.id.slider);
			holder.relPopup = (RelativeLayout) v.findViewById(R.id.relPopup);
			holder.lblPopup = (FontableTextView) v.findViewById(R.id.lblPopup);
			holder.index = position;
			v.setTag(holder);
			InitMoleculeCellWithColor(holder, position);
			return v;
		}
		
		private void InitMoleculeCellWithColor(MoleculeCellViewHolder holder, int index) {
			final int newImageId = Utils.ResIdFromInex(index);
			// A zero resource id hides the icon area. TriggerSliderPopup then drops its 60dp
			// shift, so the bubble stays aligned with the slider.
			if (newImageId == 0) {
				holder.relIcon.setVisibility(View.GONE);
			} else {
				holder.relIcon.setVisibility(View.VISIBLE);
				holder.imgIcon.SetCircleWithColor(Utils.ColorForCategory(index), Utils.ColorForCategory(index), newImageId);
		        holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
			}
			holder.relMore.setVisibility(View.GONE);
			String name = Utils.GetStringFromDict(MyApplication.mArrMoleculeItems.get(index), "name");
			holder.lblName.setText(name);
			int val = Prefs.getIntPref(mCtx, GetMoleculePrefKey(index), 0);
			holder.slider.setProgress(val);
			// Binding writes the stored value back and recomputes the top score, so each list
			// refresh also updates the panel.
			UpdateDisplay(holder, val);
			HideSliderPopup(holder);
			// The slider carries its row's holder, so the shared listener code can find the right
			// row and index.
			holder.slider.setTag(holder);
			holder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					((CreateMolecule)mCtx).CloseHelp(false);
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled; the setProgress inside UpdateDisplay reports
					// fromUser as false, so it cannot re-enter this handler.
					if (fromUser) {
						((CreateMolecule)mCtx).CloseHelp(false);
						MoleculeCellViewHolder holder = (MoleculeCellViewHolder) seekBar.getTag();
						UpdateDisplay(holder, progress);		
						TriggerSliderPopup(holder, true);
					}
				}
			});
		}

	    /**
	     * A value of 0 or less means unrated: the label is blank and the thumb is gray. The value
	     * is saved under the row's name, and the activity recomputes the score and Next state.
	     */
	    final void UpdateDisplay(final MoleculeCellViewHolder holder, int val) {
			holder.lblValue.setText(val <= 0 ? "" : String.valueOf(val));
			Drawable thumb;
			if (val <= 0) {
				thumb = new BitmapDrawable(mCtx.getResources(), BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.thumb_gray));
			} else {
				thumb = new BitmapDrawable(mCtx.getResources(), BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.thumb_blue));
			}
			holder.slider.setThumb(thumb);
			holder.slider.setProgress(val);
			Prefs.setIntPref(mCtx, GetMoleculePrefKey(holder.index), val);
			((CreateMolecule)mCtx).UpdateMolecule();
		}
		
	    private String GetMoleculePrefKey(int index) {
			// Returns an empty string instead of throwing when the list is null or shorter than
			// the index.
			if (MyApplication.mArrMoleculeItems == null || MyApplication.mArrMoleculeItems.size() <= index) {
				return "";
			}
			String name = Utils.GetStringFromDict(MyApplication.mArrMoleculeItems.get(index), "name");
			return name;
		}
	    
	    /**
	     * Worked example at density 1: a 324px slider gives (324 - 24) / 10 = 30px per step, so
	     * value 4 gives x = -9 + 120 = 111, or 171 with the icon shown. At value 10 the bubble
	     * moves 20dp left and points right, so it stays near the track end.
	     */
	    final void TriggerSliderPopup(MoleculeCellViewHolder holder, boolean bTimed) {
			int value = holder.slider.getProgress();
			if (value == 0) {
				HideSliderPopup(holder);
			} else {
				float dxPix = (float)(holder.slider.getWidth() - Splash.CalcDPIToReal(mCtx, 24)) / (float)10.0;
				float offsetPix = dxPix * (float)value;
				float x = (float)(Splash.CalcDPIToReal(mCtx, -9)) + offsetPix;
				if (holder.relIcon.getVisibility() != View.GONE) {
					x += (float)Splash.CalcDPIToReal(mCtx, 60);
				}
			    android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(mCtx, 82), Splash.CalcDPIToReal(mCtx, 28));
				if (value == 10) {
					lp.setMargins((int)x - Splash.CalcDPIToReal(mCtx, 20), Splash.CalcDPIToReal(mCtx, 8), 0, 0);
					holder.relPopup.setBackgroundResource(R.drawable.molecule_slider_bubble_right);
				} else {
					lp.setMargins((int)x, Splash.CalcDPIToReal(mCtx, 8), 0, 0);
					holder.relPopup.setBackgroundResource(R.drawable.molecule_slider_bubble);
				}
				holder.relPopup.setLayoutParams(lp);
				
				holder.lblPopup.setText(Utils.GetHappyDescriptor(value));
				holder.relPopup.setVisibility(View.VISIBLE);
				// A timed bubble arms the one-second balloon timer, and each new move restarts it,
				// so the bubble disappears one second after the last move.
				if (bTimed) {
					((CreateMolecule)mCtx).StartBaloonTimer();
				}
			}
		}

		private void HideSliderPopup(MoleculeCellViewHolder holder) {
			((CreateMolecule)mCtx).StopBaloonTimer();
			holder.relPopup.setVisibility(View.GONE);
		}
	}

	static class MoleculeCellViewHolder {
		RelativeLayout	relIcon;
		iOSCircleView	imgIcon;
		RelativeLayout	relMore;
		ImageButton	    btnMore;
		View 			lblSep;
		FontableTextView lblName;
		FontableTextView lblValue;
		SeekBar      	slider;
		RelativeLayout	relPopup;
		FontableTextView lblPopup;
		/**
		 * Row position, used to find the preference key when the slider changes.
		 */
		int				index;
	}
	
	private void StopPopupHelpTimer() {
		if (mPopupHelpTimerStartTime != 0) {
			mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
			mPopupHelpTimerStartTime = 0;
		}
	}

	private void StopBaloonTimer() {
		if (mBaloonTimerStartTime != 0) {
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			mBaloonTimerStartTime = 0;
		}
	}

	private void StartPopupHelpTimer() {
		// Arms the timer only when none is pending, so repeated calls do not push back the 1500ms
		// delay.
		if (mPopupHelpTimerStartTime == 0) {
			mPopupHelpTimerStartTime = System.currentTimeMillis();
			mPopupHelpTimerHandler.removeCallbacks(mPopupHelpTimerTask);
			// The real task will be executed after 1500 mill-second if the UI thread doesn't remove it.
			mPopupHelpTimerHandler.postDelayed(mPopupHelpTimerTask, 1500);
		}
	}

	private void StartBaloonTimer() {
		// Stopping first clears the start time, so the check below always passes and each call
		// restarts the one-second countdown.
		StopBaloonTimer();
		if (mBaloonTimerStartTime == 0) {
			mBaloonTimerStartTime = System.currentTimeMillis();
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			// The real task will be executed after 1 second if the UI thread doesn't remove it.
			mBaloonTimerHandler.postDelayed(mBaloonTimerTask, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the locks taken in onCreate; the wake lock is released only while it is held.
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
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
		// The flag lives on MyApplication, so the delayed help is armed only on the first resume
		// that finds it false, not on every resume of this screen.
		if (MyApplication.mCreateMoleculeTipShowed == false) {
			MyApplication.mCreateMoleculeTipShowed = true;
			StartPopupHelpTimer();
		}
	}
	
	@Override
	protected void onPause() {
		// A pending help popup is cancelled so it cannot open while the screen is paused.
		StopPopupHelpTimer();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back plays the click, reports a canceled result and finishes; Menu is consumed so the
		// default handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick(this);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU ) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case APP_REQUEST_DO_NOTHING:
			return;
		}
	}

	/**
	 * True while a compare request is running; UpdateMolecule reads it to keep Next disabled.
	 */
	private boolean bActIndIsOn = false;

	private void TurnRotatingIndicatorOnOff(boolean bOn) {
	    // Repeating the current state is a no-op, so Next and the animation are not reset twice.
	    if (bOn == bActIndIsOn) {
	    	return;
	    }
	    bActIndIsOn = bOn;
	    UpdateNextButton(bActIndIsOn ? false : true);
	    ImageView actInd = (ImageView)findViewById(R.id.actInd);
	    if (bActIndIsOn) {
	    	actInd.setImageResource(R.anim.xml_rotate_white);
	    	actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
	    } else {
	    	actInd.clearAnimation();
	    	actInd.setImageResource(0);
	    }
	}
	
	private void ShowAlert(String text) {
		Utils.ShowAlert(CreateMolecule.this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
		
	/**
	 * Requests still running; each finished task removes itself by mTaskID, and the spinner stops
	 * when the list becomes empty.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	/**
	 * Next id to hand out; it starts at 1 and increases with each task, so ids within one activity
	 * do not repeat.
	 */
	public int mTasksCounter = 1;
	
    /**
     * Flags and cancels every tracked task and empties the list one entry at a time from the
     * front.
     */
    public void CancelAllHttpTasks() {
    	if (mHttpTasks == null) return;
    	while (mHttpTasks.size() > 0) {
    		mHttpTasks.get(0).bCanceled = true;
    		mHttpTasks.get(0).cancel(true);
    		mHttpTasks.remove(0);
    	}
    }

    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
        // When offline, an alert is shown and null is returned, so callers must check for null
        // before tracking the task.
        if (!Utils.IsInternetConnected(this)) {
        	Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
        	return null;
        }
		HttpTask tsk = new HttpTask();
		if (tsk != null) {
    		String params = "";
			// Builds name=value pairs joined by "&" in the order names() returns, e.g.
			// "responseType=json&CurrentSessionId=..."; values are inserted as given, so callers
			// encode them first.
			if (jsonParams != null && jsonParams.length() > 0) {
    			int tot = jsonParams.length();
    			JSONArray names = jsonParams.names();
        		for (int i=0; i<tot; i++) {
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
			// Only commands whose name starts with "UpdateUser" use POST; all others use GET.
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
		return tsk;
    }

	/**
	 * Inner, non-static class, so its callbacks can reach the activity's task list, spinner and
	 * result handlers.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> {
    	public int mTaskID;
    	public String mCommand;
    	public String mBaseUrl;
    	public String mParams;
    	public boolean bCanceled;
    	public Context mCtx;
    	public boolean bUsePostHttp;
	    
	    @Override
	    protected String doInBackground(String... params) {
	    	String message;
	    	try {
	        	final String cmd = mCommand;
	        	String url;
	        	// The request URL is the base, then the command, then "?" and the params, e.g.
	        	// server + "/Users/" + "CompareCategoriesRatings?...".
	        	if (mParams.length() > 0) {
	        		url = mBaseUrl + cmd + "?" + mParams;
	        	} else {
	        		url = mBaseUrl + cmd;
	        	}
	        	// The log line drops the server URL and the following slash, keeping only the path
	        	// and query.
	        	Main.MyLog('d', "dbg: ***>>> " + url.substring(Main.GetServerURL(mCtx).length()+1) + "...");
        		if (bUsePostHttp) {
        			message = HttpHelper.httpPost(url, mCommand);
        		} else {
        			message = HttpHelper.httpGet(url, mCommand);
        		}	        	
	        } catch (Exception e) {
    	        // Failures are returned as text with a 12-character prefix, which onPostExecute
    	        // recognizes and strips with substring(12).
    	        message = "** Error ** " + e.getLocalizedMessage();
    	        Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
	        }
	        return message;
	    }
	    
	    @Override
	    protected void onPostExecute(String httpResult) {
    		// A canceled task returns before the list cleanup, because CancelAllHttpTasks has
    		// already removed it.
    		if (bCanceled) {
    			return;
    		}
	    	if (httpResult != null) {
				if (httpResult.startsWith("** Error ** ")) {
					String text = httpResult.substring(12);
		    		HandleError(text);
		    	} else {
					try {
						// An "Error" object with a non-empty message goes to HandleError; one with
						// an empty message leads to neither handler, and only the task cleanup
						// below runs.
						JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
						if (myDict != null) {
				    		JSONObject error = Utils.GetDictFromDict(myDict, "Error");
				    		if (error != null) {
				    			String message = Utils.GetStringFromDict(error, "ErrorMessage");
				    			if (message.length() > 0) {
				    				int code = Utils.GetIntFromDict(error, "ErrorCode");
				    				Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
						    		HandleError(message);
				    			}
				    		} else {
					    		// anyway, check if extra stuff
					    		JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
					    		if (ExtraResponseItems != null && ExtraResponseItems.length() > 0) {
					    			int tot = ExtraResponseItems.length();
					    			for (int i=0; i<tot; i++) {
					    				JSONObject rec = ExtraResponseItems.getJSONObject(i);
					    	    		// A rating from "SimulateUserMolecule" is stored apart;
					    	    		// any other command updates the user's rating and saves
					    	    		// the user dictionary.
					    	    		if (Utils.GetStringFromDict(rec, "Key").equalsIgnoreCase("HapinessRating")) {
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
	        // The task is found by id and removed; removing the last task turns the spinner off
	        // and re-enables Next.
	        int tott = mHttpTasks.size();
	        for (int ii=0; ii<tott; ii++) {
	        	if (mHttpTasks.get(ii).mTaskID == mTaskID) {
	        		if (mHttpTasks.remove(ii) != null) {
	        			if (mHttpTasks.size() == 0) {
	        				Main.MyLog('i', "dbg: no more tasks !");
							TurnRotatingIndicatorOnOff(false);
	        			}
	        		}
	        		break;
	        	}
	        }
	    }

		private void HandleError(String message) {
			// The spinner is stopped first; a compare error skips the alert and still moves on to
			// CompareIndex.
			TurnRotatingIndicatorOnOff(false);
			if (mCommand.equalsIgnoreCase("CompareCategoriesRatings")) {
			    CompareCategoriesRatingsError(message);
			} else {
	    		ShowAlert(message);
			}
		}

    	private void HandleGoodResult(JSONObject myDict) {
    		// Only the compare command has a success handler; a reply without a "Data" array is
    		// treated as an error.
    		if (mCommand.equalsIgnoreCase("CompareCategoriesRatings")) {
       			JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
       			if (dict == null) {
        			HandleError("no data");
        		} else {
        			CompareCategoriesRatingsOk(dict, mCommand);
        		}
    		}
    	}
	}

	private void SendCompareCategoriesRatings() {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			// The crowd list is reset before sending, so CompareCategoriesRatingsOk fills it only
			// with this reply's records.
			MyApplication.mArrMoleculeCrowdRatings = new ArrayList<JSONObject>();
			params.put("CategoriesRating", Utils.urlEncodeParam(CompileMolecule()));
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "CompareCategoriesRatings", params, false);
			// A null task (offline) is not tracked and the spinner stays off, so Next remains
			// usable. A JSONException while building the params silently skips the send.
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e1) {
		}		
	}

	/**
	 * Example: codes 11, 12 and 13 rated 7, 0 and 3 give "11 = 7 || 13 = 3"; rows rated 0 are left
	 * out, and with none rated the result is empty.
	 */
	private String CompileMolecule() {
		String res = "";
		int tot = MyApplication.mArrMoleculeItems.size();
		for (int i=0; i<tot; i++) {
			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
			String name = Utils.GetStringFromDict(rec, "name");
			int val = Prefs.getIntPref(this, name, 0);
			int code = Utils.GetIntFromDict(rec, "code");
			if (val != 0) {
				if (res.length() > 0) {
					res += " || ";
				}
				res += String.format("%d = %d", code, val);
			}
		}
		Main.MyLog('v', "dbg: ### Molecule=" + res);
		return res;
	}

	private void CompareCategoriesRatingsError(String message) {
    	Main.MyLog('e', "dbg: ### Send CompareCategoriesRatings Error: " + message);
    	// Even a failed comparison leads on to the compare screen, which then finds no new crowd
    	// ratings in the list.
    	GotoCompareIndexScreen();
	}
		
	private void CompareCategoriesRatingsOk(JSONArray arr, String cmd) {
		Main.MyLog('e', "dbg: ### Send CompareCategoriesRatings Ok");
		if (arr != null) {
			int tot = arr.length();
			for (int i=0; i<tot; i++) {
				JSONObject rec;
				try {
					rec = arr.getJSONObject(i);
					if (rec != null) {
						// Each record is copied by reparsing its text before being added; records
						// that fail to parse are skipped, and the whole list is then saved.
						JSONObject newRec = new JSONObject(rec.toString());
						MyApplication.mArrMoleculeCrowdRatings.add(newRec);
					}
				} catch (JSONException e) {
				}
			}
			Utils.SaveArray(CreateMolecule.this, MyApplication.mArrMoleculeCrowdRatings, "mArrMoleculeCrowdRatings");
		}
		GotoCompareIndexScreen();
	}

	private void GotoCompareIndexScreen() {
    	Main.MyLog('e', "dbg: ############################");		
    	Main.MyLog('e', "dbg: ### GOTO COMPARE INDEX   ###");
    	Main.MyLog('e', "dbg: ############################");
		Intent myIntent = new Intent(this, CompareIndex.class);
		// The score is stored before starting CompareIndex. This screen finishes, so Back from
		// there does not return here.
		MyApplication.mMyHappinessRating = _mMyScore;
		startActivity(myIntent);
		finish();
    }

}
