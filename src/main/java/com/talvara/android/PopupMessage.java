package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Alert with a title, a text and one button. The button and back both finish with
 * RESULT_CANCELED, so the caller always gets its request code back. With the extra onTop (an
 * alert over another popup) the screen behind is not dimmed again. The screen stays awake and the
 * keyguard disabled while it is in the foreground (undone in onPause, redone in onResume).
 */
public class PopupMessage extends MyActivity {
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
        setContentView(R.layout.popup_message);
        
    	String title = null;	
    	String text = null;	
    	String buttonText = null;	
    	boolean onTop = false;
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null)
    	{
    		title = extras.getString("title");
    		text = extras.getString("text");
    		buttonText = extras.getString("buttonText");
    		onTop = extras.getBoolean("onTop");
    	}
    	if (onTop)
    		findViewById(R.id.relAllScreen).setBackgroundColor(Color.TRANSPARENT);

    	TextView titleLabel = (TextView)findViewById(R.id.lblTitle);
    	titleLabel.setText(title);

    	TextView textLabel = (TextView)findViewById(R.id.lblText);
    	textLabel.setText(text);

    	// a missing button text falls back to done
    	if (buttonText == null || buttonText.length() == 0)
    		buttonText = getString(R.string.done);

        FontableButton btn = (FontableButton)findViewById(R.id.btnOk);
        btn.setText(buttonText);
		btn.setOnClickListener(new View.OnClickListener() {
		    
	        @Override
	        public void onClick(View v) {
	        	Main.PlayButtonClick(PopupMessage.this);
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
	    	Main.PlayButtonClick(this);
	    	setResult(RESULT_CANCELED);
			finish();
			return true;
	    }
	    if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
 }
