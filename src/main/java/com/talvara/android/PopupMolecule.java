/*
 * Reads shared state held on MyApplication, the per-category molecule entries and the happiness
 * rating, and turns it into a read-only screen. That screen has ten round category icons in a ring
 * inside relMoleculeTop, a rating label and a circular progress bar. onCreate builds all views in
 * one pass, and CreateCatIcon sizes and places each icon and asks IsMoleculeItemOn whether it is
 * lit. The wake lock and keyguard lock are made in onCreate, passed to TurnScreenLocksOnOff on
 * each resume and pause, and dropped in onDestroy, while a FlurryAgent session spans onStart to
 * onStop.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

/**
 * Full-screen popup showing which of the ten category icons are on, plus the happiness rating. It
 * keeps the screen awake and the keyguard disabled while it is in the foreground. It always
 * finishes with RESULT_CANCELED, whether closed by OK or by back.
 */
public class PopupMolecule extends MyActivity {
	// Create the Lock for the keyguard manager which is used in locking and
	// unlocking
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	// Create the wakelock
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Container that receives the ten icons; each icon's margins are measured from its top-left
	 * corner.
	 */
	private RelativeLayout _relMoleculeTop;

	private ImageView _imgMoleculeBackground;

	private FontableTextView _lblYourHappinessTitle;
	private FontableTextView _lblYourHappinessValue;
	private iOSCircleProgressBar _progressBar;

	/**
	 * One view per category, created in onCreate in category order 0 to 9; CreateCatIcon ties each
	 * view to its index.
	 */
	private iOSCircleView _iconHeart;
	private iOSCircleView _iconSuitcase;
	private iOSCircleView _iconMoney;
	private iOSCircleView _iconFamily;
	private iOSCircleView _iconHealth;
	private iOSCircleView _iconBrain;
	private iOSCircleView _iconLeaf;
	private iOSCircleView _iconCoffee;
	private iOSCircleView _iconClock;
	private iOSCircleView _iconEducation;
	/**
	 * Opens an analytics session each time the activity becomes visible; onStop closes it, so the
	 * two calls stay paired.
	 */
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
	/**
	 * A category is on when the molecule holds a non-null entry at that index whose CategoryRate
	 * is zero or more. So -1 gives false while 0.0 gives true, and every outcome is also logged.
	 */
	private boolean IsMoleculeItemOn(int categoryId) {
		// Checked before get, so a molecule with fewer than ten entries reads as off for the
		// categories it lacks.
		if (categoryId >= MyApplication.mUserMolecule.size()) {
			Main.MyLog ('e',String.format("dbg: ### item %d=false ###", categoryId));
			return false;
		}
		JSONObject DictionaryType = MyApplication.mUserMolecule.get(categoryId);
		if (DictionaryType != null) {
			float CategoryRate = Utils.GetFloatFromDict(DictionaryType, "CategoryRate");
			if (CategoryRate >= 0.0f) {
				Main.MyLog ('e',String.format("dbg: ### item %d=%f ###", categoryId, CategoryRate));
				return true;
			}
		}
		Main.MyLog ('e',String.format("dbg: ### item %d=false ###", categoryId));
		return false;
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_molecule);
        
    	String text = null;	
    	// Without extras the title stays null and onTop stays false, so the layout keeps its own
    	// background.
    	boolean onTop = false;
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null)
    	{
    		text = extras.getString("title");
    		onTop = extras.getBoolean("onTop");
    	}
    	// onTop clears the full-screen background so whatever lies beneath shows through around
    	// the popup.
    	if (onTop)
    		findViewById(R.id.relAllScreen).setBackgroundColor(Color.TRANSPARENT);
    	
		TextView titleLabel = (TextView)findViewById(R.id.lblTitle);
		titleLabel.setText(text);

        FontableButton btn = (FontableButton)findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
		    
	        @Override
	        public void onClick(View v) {
	        	Main.PlayButtonClick(PopupMolecule.this);
		    	setResult(RESULT_CANCELED);
				finish();
	        }
	    });

        // Get an instance of the PowerManager
        PowerManager mPowerManager = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
        // Create a bright wake lock
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Acquire the lock
        mWakeLock.acquire();

        // Get an instance of the KeyguardManager
        KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext()
                 .getSystemService(Context.KEYGUARD_SERVICE);

        // Create a lock to disable the keyguard
        mKeyguardLock = mKeyguardManager.newKeyguardLock("TAG");

        // Disable the keygaurd
        mKeyguardLock.disableKeyguard();
        
        // Must be found before any CreateCatIcon call, since each icon is added straight into it.
        _relMoleculeTop = (RelativeLayout)findViewById(R.id.relMoleculeTop);
        
		// Views are made in code rather than inflated; their place comes only from the layout
		// params CreateCatIcon sets before addView uses them.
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

        // Every icon is 35dp square with a 24dp image. The (x, y) pairs below, in dp, go clockwise
        // round a ring from the top: (105, 75) at the top, (172, 122) far right, (105, 207) at the
        // bottom and (40, 122) far left.
        int sizeCat = 35;
        CreateCatIcon(_iconHeart, 0, R.drawable.molecule_icon_top_01, sizeCat, 105, 75, 24);
		_relMoleculeTop.addView(_iconHeart);
        CreateCatIcon(_iconSuitcase, 1, R.drawable.molecule_icon_top_02, sizeCat, 143, 88, 24);
		_relMoleculeTop.addView(_iconSuitcase);
        CreateCatIcon(_iconMoney, 2, R.drawable.molecule_icon_top_03, sizeCat, 172, 122, 24);
		_relMoleculeTop.addView(_iconMoney);
        CreateCatIcon(_iconFamily, 3, R.drawable.molecule_icon_top_04, sizeCat, 172, 163, 24);
		_relMoleculeTop.addView(_iconFamily);
        CreateCatIcon(_iconHealth, 4, R.drawable.molecule_icon_top_05, sizeCat, 143, 197, 24);
		_relMoleculeTop.addView(_iconHealth);
        CreateCatIcon(_iconBrain, 5, R.drawable.molecule_icon_top_06, sizeCat, 105, 207, 24);
		_relMoleculeTop.addView(_iconBrain);
        CreateCatIcon(_iconLeaf, 6, R.drawable.molecule_icon_top_07, sizeCat, 64, 197, 24);
		_relMoleculeTop.addView(_iconLeaf);
        CreateCatIcon(_iconCoffee, 7, R.drawable.molecule_icon_top_08, sizeCat, 40, 163, 24);
		_relMoleculeTop.addView(_iconCoffee);
        CreateCatIcon(_iconClock, 8, R.drawable.molecule_icon_top_09, sizeCat, 40, 122, 24);
		_relMoleculeTop.addView(_iconClock);
        CreateCatIcon(_iconEducation, 9, R.drawable.molecule_icon_top_10, sizeCat, 64, 88, 24);
		_relMoleculeTop.addView(_iconEducation);
		
		_lblYourHappinessValue = (FontableTextView)findViewById(R.id.lblYourHappinessValue);
		// Rating shows as "10" at or above 10, blank at or below 0, and otherwise with one decimal
		// in the default locale, e.g. 6.48 becomes "6.5". The progress bar below gets the raw,
		// unclamped value.
		if (MyApplication.mHappinessRating >= 10.0)
			_lblYourHappinessValue.setText("10");
		else if (MyApplication.mHappinessRating <= 0.0)
			_lblYourHappinessValue.setText("");
		else
			_lblYourHappinessValue.setText(String.format("%.01f", MyApplication.mHappinessRating));
		
		_progressBar = (iOSCircleProgressBar)findViewById(R.id.progressBar);
		_progressBar.SetCircleWithValue(MyApplication.mHappinessRating);
		
	}
    
    /**
     * Both locks are held only in the foreground; onPause and this give them back. Clearing the
     * fields makes a repeated call do nothing.
     */
    @Override
    protected void onDestroy() {
        // CRUCIAL: Re-enable the keyguard
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
        // Release the wakelock
        if (mWakeLock != null) {
            // Releasing a reference-counted wake lock that is not held throws, so release runs
            // only when isHeld says so.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }

        super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// onResume always follows onCreate, so both locks exist here; the same two objects go to
		// TurnScreenLocksOnOff with true on every resume.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Counterpart of onResume: the same locks are passed with false each time the activity
		// leaves the foreground.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	/**
	 * Uses the category's color for both circle colors, converts every dp size through
	 * Splash.CalcDPIToReal, and enables the view from IsMoleculeItemOn. The view is sizeCat square
	 * and is placed by left and top margins alone. For example, rx 105 and ry 75 give margins of
	 * 105dp left and 75 − 66 = 9dp top before conversion.
	 */
	private void CreateCatIcon(iOSCircleView aView, int catId, int resId, int sizeCat, int rx, int ry, int imageWidth) {
		aView.SetCircleWithColor(Utils.ColorForCategory(catId), Utils.ColorForCategory(catId), resId);
		aView.setImageWidth(Splash.CalcDPIToReal(this, imageWidth));
		aView.SetEnabled(IsMoleculeItemOn(catId));
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, sizeCat), Splash.CalcDPIToReal(this, sizeCat));
		// positions are given relative to the full molecule, shifted up to fit this popup
		int topShift = 66;
		// Right and bottom margins stay 0, so placement relies on RelativeLayout putting
		// unanchored children at its top-left.
		params.setMargins(Splash.CalcDPIToReal(this, rx), Splash.CalcDPIToReal(this, ry - topShift), 0, 0);
		aView.setLayoutParams(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back plays the click, sets RESULT_CANCELED and finishes, exactly as OK does.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Main.PlayButtonClick(this);
	    	setResult(RESULT_CANCELED);
			finish();
	    }
	    // Menu is consumed so it does nothing here; every other key goes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
 }
