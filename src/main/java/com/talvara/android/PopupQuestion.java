package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Yes/no dialog: btnYes finishes with 1 and btnNo with RESULT_CANCELED. Back and menu are both
 * swallowed, so a button is the only way out. The screen stays awake and the keyguard disabled
 * while it is in the foreground (undone in onPause, redone in onResume).
 */
public class PopupQuestion extends MyActivity {
	// Create the Lock for the keyguard manager which is used in locking and
	// unlocking
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	// Create the wakelock
	private PowerManager.WakeLock mWakeLock = null;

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
        setContentView(R.layout.popup_question);
        
    	String title = null;	
    	String text = null;	
    	int auxInt = 0;
    	
    	Bundle extras = getIntent().getExtras();
    	
    	if(extras !=null)
    	{
    		title = extras.getString("title");
    		text = extras.getString("text");
    		// getInt gives 0 when the key is absent, so the no/yes labels apply.
    		auxInt = extras.getInt("auxInt");
    	}
    	TextView titleLabel = (TextView)findViewById(R.id.lblTitle);
    	titleLabel.setText(title);

    	TextView textLabel = (TextView)findViewById(R.id.lblText);
    	textLabel.setText(text);

    	// 9999 asks for the create/cancel labels instead of no/yes
    	if (auxInt == 9999) {
			FontableButton btnNo = (FontableButton)findViewById(R.id.btnNo);
			btnNo.setText(getString(R.string.create));
			FontableButton btnYes = (FontableButton)findViewById(R.id.btnYes);
			btnYes.setText(getString(R.string.cancel));
    	}
    	else {
			FontableButton btnNo = (FontableButton)findViewById(R.id.btnNo);
			btnNo.setText(getString(R.string.no));
			FontableButton btnYes = (FontableButton)findViewById(R.id.btnYes);
			btnYes.setText(getString(R.string.yes));
    	}

    	// Listeners follow the view id, not the label. In the 9999 case btnNo reads "create" yet
    	// still returns RESULT_CANCELED, and btnYes reads "cancel" yet returns 1.
    	FontableButton btn = (FontableButton)findViewById(R.id.btnNo);
		btn.setOnClickListener(new View.OnClickListener() {
		    
	        @Override
	        public void onClick(View v) {
	        	Main.PlayButtonClick(PopupQuestion.this);
				setResult(RESULT_CANCELED);
				finish();
	        }
	    });

    	FontableButton btn1 = (FontableButton)findViewById(R.id.btnYes);
		btn1.setOnClickListener(new View.OnClickListener() {
		    
	        @Override
	        public void onClick(View v) {
	        	Main.PlayButtonClick(PopupQuestion.this);
				// 1 equals Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1) and
				// RESULT_CANCELED (0).
				setResult(1);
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
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	       return true;
	    }
	    if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
 }
