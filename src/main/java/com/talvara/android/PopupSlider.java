/*
 * Lets the user pick a value on a SeekBar and keeps it in the SliderVal preference rather than in
 * the result intent. UpdateDisplay writes the value on every user change, and the OK button reads
 * it back. onCreate fills the optional labels from extras, restores the saved value, and wires the
 * slider so a drag updates the number, the thumb and a speech bubble. TriggerSliderPopup places
 * the bubble above the thumb, and a one-shot Handler timer hides it one second after the last
 * change. OK finishes with 1 only once the value is non-zero, while a tap on the title area or
 * back finishes with RESULT_CANCELED.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class PopupSlider extends MyActivity {
	// Create the Lock for the keyguard manager which is used in locking and
	// unlocking
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	// Create the wakelock
	private PowerManager.WakeLock mWakeLock = null;

	private SeekBar mSlider;
	private FontableTextView mValue;
	private int mAuxInt;
	
	/**
	 * Bubble container and its label, shown over the thumb while the value is changing and hidden
	 * otherwise.
	 */
	private RelativeLayout mRelPopup;
	private FontableTextView mLblPopup;
	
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_slider);
        
    	String title = null;	
    	String text = null;	
    	String text11 = null;	
        String buttonText = null;
        String catName  = null;	
    	
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null)
    	{
    		title = extras.getString("title");
    		text = extras.getString("text");
    		text11 = extras.getString("text11");
    		buttonText = extras.getString("buttonText");
    		catName = extras.getString("catName");
    		mAuxInt = extras.getInt("auxInt");
    	}
    	
    	TextView titleLabel = (TextView)findViewById(R.id.lblTitle);
    	titleLabel.setText(title);

    	TextView catNameLabel = (TextView)findViewById(R.id.lblName);
    	catNameLabel.setText(catName);

    	// A missing or empty text hides its view with GONE so it takes no space; lblText11 and
    	// btnOk follow the same rule below.
    	if ((text == null) || (text.length() == 0))
    		findViewById(R.id.lblText).setVisibility(View.GONE);
    	else {
        	TextView textLabel = (TextView)findViewById(R.id.lblText);
        	textLabel.setText(text);
    	}

    	if ((text11 == null) || (text11.length() == 0))
    		findViewById(R.id.lblText11).setVisibility(View.GONE);
    	else {
        	TextView textLabel = (TextView)findViewById(R.id.lblText11);
        	textLabel.setText(text11);
    	}

    	// With no buttonText the OK button is hidden, leaving the title tap and back as the only
    	// ways to close.
    	if ((buttonText == null) || (buttonText.length() == 0))
    		findViewById(R.id.btnOk).setVisibility(View.GONE);
    	else {
    		FontableButton btn = (FontableButton)findViewById(R.id.btnOk);
    		btn.setText(buttonText);
    	}

    	RelativeLayout rel = (RelativeLayout)findViewById(R.id.relTitle);
    	// Tapping the title area cancels, whatever value the slider holds.
    	rel.setOnClickListener(new View.OnClickListener() {
    	    
    	    @Override
    	    public void onClick(View arg0) {
    	    	Main.PlayButtonClick(PopupSlider.this);
    	    	setResult(RESULT_CANCELED);
    			finish();
    	    }
    	});

		FontableButton btn = (FontableButton)findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
		    
	        @Override
	        public void onClick(View v) {
	           	Main.PlayButtonClick(PopupSlider.this);
	           	// Reads the stored value instead of the SeekBar, which matches it because
	           	// UpdateDisplay saves each change. At 0 the tap only plays the click and the popup
	           	// stays open.
	           	int val = Prefs.getIntPref(PopupSlider.this, "SliderVal", 0);
	           	if (val != 0) {
					setResult(1);
					finish();
	           	}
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

        mLblPopup = (FontableTextView)findViewById(R.id.lblPopup);
        mRelPopup = (RelativeLayout)findViewById(R.id.relPopup);
        mValue = (FontableTextView)findViewById(R.id.lblValue);
        mSlider = (SeekBar)findViewById(R.id.slider);
        // Restores the last value; UpdateDisplay writes it back unchanged and sets the thumb
        // color, and HideSliderPopup makes the bubble start hidden.
        int val = Prefs.getIntPref(this, "SliderVal", 0);
        mSlider.setProgress(val);
        UpdateDisplay(val);
        HideSliderPopup();
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                 // UpdateDisplay calls setProgress itself, which fires this listener again with
                 // fromUser false. The check stops that from looping and keeps the restore in
                 // onCreate from showing the bubble.
                 if (fromUser == true) {
             		CreateMolecule.MoleculeCellViewHolder holder = (CreateMolecule.MoleculeCellViewHolder) seekBar.getTag(); 
            		UpdateDisplay(progress);
            		TriggerSliderPopup(true);
                }
            }
        });
    }
    
    /**
     * A value of 0 or less shows a blank label and a gray thumb. For example, 7 shows "7" with a
     * blue thumb and stores SliderVal = 7. A new bitmap is decoded on every call.
     */
    private void UpdateDisplay(int val) {
		mValue.setText(val <= 0 ? "" : String.valueOf(val));
		Drawable thumb;
		if (val <= 0)
			thumb = new BitmapDrawable (getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.thumb_gray));
		else
			thumb = new BitmapDrawable (getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.thumb_blue));
		mSlider.setThumb(thumb);
		mSlider.setProgress(val);
        Prefs.setIntPref(this, "SliderVal", val);
    }

    /**
     * At 0 the bubble is hidden. Otherwise the slider width less 24dp is cut into ten steps, and
     * the bubble's left margin is value steps less 9dp. For example, at one pixel per dp, width
     * 324 gives steps of 30, and value 4 gives 4 × 30 − 9 = 111.
     */
    private void TriggerSliderPopup(boolean bTimed) {
		int value = mSlider.getProgress();
		if (value == 0) {
			HideSliderPopup();			
		}
		else {
			// getWidth is 0 before layout; the only caller is a user drag, by which point the
			// slider has been measured.
			float dx = (float) (mSlider.getWidth() - Splash.CalcDPIToReal(this, 24)) / 10;
			
			float x = dx * value + Splash.CalcDPIToReal(this, -9);
			
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 82), Splash.CalcDPIToReal(this, 28));
			// At the top value of 10 the bubble shifts 20dp further left and switches to the
			// right-hand bubble background.
			if (value == 10) { 
				params.setMargins((int) x - Splash.CalcDPIToReal(this, 20), 0, 0, 0);
				mRelPopup.setBackgroundResource(R.drawable.molecule_slider_bubble_right);
			}
			else {
				params.setMargins((int) x, 0, 0, 0);
				mRelPopup.setBackgroundResource(R.drawable.molecule_slider_bubble);
			}
			mRelPopup.setLayoutParams(params);
			
			mLblPopup.setText(Utils.GetHappyDescriptor(value));
			mRelPopup.setVisibility(View.VISIBLE);
			if (bTimed) {
				StartBaloonTimer();
			}
		}
    }
    
    private void HideSliderPopup() {
		StopBaloonTimer();
		mRelPopup.setVisibility(View.GONE);
    }
    
    /**
     * The no-argument Handler binds to the thread building the activity, the main thread, so the
     * hide task may touch views.
     */
    private final Handler mBaloonTimerHandler = new Handler();
    /**
     * 0 means no hide is pending, and any other value marks a posted task; the time itself is
     * never read.
     */
    private long mBaloonTimerStartTime = 0;
    private Runnable mBaloonTimerTask = new Runnable() {
	    public void run() {
	    	// Clearing the flag before HideSliderPopup makes that method's StopBaloonTimer call do
	    	// nothing.
	    	if (mBaloonTimerStartTime != 0) {
	    		mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
				mBaloonTimerStartTime = 0;
				HideSliderPopup();
			    return;
	    	}
	    }
	};

    private void StopBaloonTimer() {
		if (mBaloonTimerStartTime != 0) {
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			mBaloonTimerStartTime = 0;
		}
    }

    /**
     * Cancels any pending hide and posts a fresh one 1000 ms out, so steady dragging keeps pushing
     * the hide back and the bubble goes one second after the last change.
     */
    private void StartBaloonTimer() {
		StopBaloonTimer();
		if (mBaloonTimerStartTime == 0) {
			mBaloonTimerStartTime = System.currentTimeMillis();
			mBaloonTimerHandler.removeCallbacks(mBaloonTimerTask);
			mBaloonTimerHandler.postDelayed(mBaloonTimerTask, 1000L);
		}
    }

    @Override
    protected void onDestroy() {
        // CRUCIAL: Re-enable the keyguard
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
        // Release the wakelock
        if (mWakeLock != null) {
            // A reference-counted wake lock throws when released while not held, hence the isHeld
            // check.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }

        super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back plays the click and cancels, the same result as tapping the title area.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick(this);
			setResult(RESULT_CANCELED);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
 }
