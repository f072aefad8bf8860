/*
 * Serves two popups chosen by the calledFor extra: "RateUs", in any letter case, inflates the rate
 * layout with two extra buttons, and anything else inflates the share layout. Both layouts must
 * hold btnCloseShare and btnOk, since those are looked up after the branch on either path. Callers
 * tell outcomes apart by result code: close, later and back give RESULT_CANCELED, OK gives
 * RESULT_OK and need-to-improve gives 1. Screen locks are created in onCreate, toggled in onResume
 * and onPause, and dropped in onDestroy.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

public class PopupShare extends MyActivity {
	// Create the Lock for the keyguard manager which is used in locking and
	// unlocking
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	// Create the wakelock
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Holds the calledFor extra; it becomes null when extras exist but lack that key.
	 */
	private String mCalledFor = "";
    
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

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCalledFor = "";
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null) {
    		mCalledFor = extras.getString("calledFor");
    	}
    	// Calling equalsIgnoreCase on the literal keeps a null mCalledFor from throwing; null
    	// falls to the share layout.
    	if (!"RateUs".equalsIgnoreCase(mCalledFor)) {
	        setContentView(R.layout.popup_share);
    	}
    	else {
    		setContentView(R.layout.popup_rate);
    		// btnLater and btnNeedToImprove exist only in the rate layout, so they are wired only
    		// on this branch.
    		FontableButton fbtn = (FontableButton)findViewById(R.id.btnLater);
    		fbtn.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    	           	Main.PlayButtonClick(PopupShare.this);
    				setResult(RESULT_CANCELED);
    				finish();
    		    }
    		});
    		fbtn = (FontableButton)findViewById(R.id.btnNeedToImprove);
    	    fbtn.setOnClickListener(new View.OnClickListener() {
    	    	public void onClick(View v) {
    	           	Main.PlayButtonClick(PopupShare.this);
    				// 1 equals RESULT_FIRST_USER, distinct from both RESULT_OK (-1) and
    				// RESULT_CANCELED (0).
    				setResult(1);
    				finish();
    	    	}
    	    });
    	}
    	// Present in both layouts; closing gives the same RESULT_CANCELED as later and back.
    	Button btn = (Button)findViewById(R.id.btnCloseShare);
    	btn.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
            	Main.PlayButtonClick(PopupShare.this);
    			setResult(RESULT_CANCELED);
    			finish();
    	    }
    	});
    	FontableButton fbtn = (FontableButton)findViewById(R.id.btnOk);
    	fbtn.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
       	    	Main.PlayButtonClick(PopupShare.this);
    			// RESULT_OK is the only code that marks the confirming button, separating it from
    			// every closing path.
    			setResult(RESULT_OK);
    			finish();
    	    }
    	}
    	);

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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back gives the same RESULT_CANCELED as the close button.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Main.PlayButtonClick(this);
			setResult(RESULT_CANCELED);
			finish();
	    }
	    if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
 }
