/*
 * Shows the first page of a what-if flow, with a button that opens WhatIfSelectionPage for a
 * result and two image buttons that close this screen. The back image button and the hardware Back
 * key return result 0, while the X button returns 1. When the selection page returns any nonzero
 * result, this screen passes 1 to its own caller and finishes, so a close on a later page unwinds
 * the whole chain. A wake lock and a keyguard lock are taken in onCreate, let go in onStop, taken
 * again in onRestart and released for good in onDestroy.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

public class WhatIfFirstPage extends MyActivity {
	/**
	 * Created once in onCreate and set to null in onDestroy; between those, TurnScreenLocksOnOff
	 * receives them on every stop and restart.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

    /**
     * These serve as both request and result codes: 0 matches Activity.RESULT_CANCELED, and
     * APP_REQUEST_NEXT (1) is the request code for the selection page and also the result sent
     * upward to close the flow.
     */
    private static final int APP_REQUEST_DO_NOTHING 	= 0;
    private static final int APP_REQUEST_NEXT 			= 1;

	// ==============================
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	// ==============================
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// The locks are handed off when the screen stops being visible rather than on pause, so a
		// dialog drawn over this screen leaves them in place.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	// ==============================
	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs only on a return from the stopped state, never on first launch, so the
		// first visible stretch relies on the acquire in onCreate.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}

	// ================================================================================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_what_if_first_page );
		MyApplication.getInstance().SetNowInScreen(this, "WhatIfFirstPage");

		FontableButton btn = (FontableButton) findViewById(R.id.btnWhatIf);
		btn.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  Main.PlayButtonClick( WhatIfFirstPage.this );
		    	  
		    	  GotoNextScreen();
		    }
		});
		
		ImageButton ib =(ImageButton) findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		  		Main.PlayButtonClick( WhatIfFirstPage.this );
   		    	// Result 0 marks a plain step back; the X button below sends 1 instead.
   		    	setResult( APP_REQUEST_DO_NOTHING );
		  		finish();
		    }
		});

		ib =(ImageButton) findViewById( R.id.btnX );
		ib.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		  		Main.PlayButtonClick( WhatIfFirstPage.this );
	   		    setResult( APP_REQUEST_NEXT );
		  		finish();
		    }
		});

		
		// The screen is kept on and the keyguard dismissed while this activity is visible. Both are
		// released in onStop and onDestroy, and taken again in onRestart.
		mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		mWakeLock.acquire();
  		mKeyguardLock = ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();
	}

	// ================================================================================================================================================================
	@Override
	protected void onDestroy() {
        if (mKeyguardLock != null)
        {
    		mKeyguardLock.reenableKeyguard(); // reenable only if was disabled
        	mKeyguardLock = null;
        }

        if (mWakeLock != null)	{
 		    // onStop may already have let the lock go, so release is guarded by isHeld.
 		    if (mWakeLock.isHeld()) mWakeLock.release();
		    mWakeLock = null;
        }
		super.onDestroy();
	}

	// ================================================================================================================================================================
	@Override
	protected void onResume() {
		// Unlike Tutorial, resume and pause leave the locks alone; stop and restart handle them.
		super.onResume();
	}

	// ================================================================================================================================================================
	@Override
	protected void onPause() {
		super.onPause();
	}
		
	// ================================================================================================================================================================
	private void GotoNextScreen() {
		Intent myIntent = new Intent(this, WhatIfSelectionPage.class );
		// onActivityResult below matches on this same request code, APP_REQUEST_NEXT.
		startActivityForResult( myIntent, APP_REQUEST_NEXT );
	}

	// ================================================================================================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch( requestCode ) {
			case APP_REQUEST_NEXT:
				// For example, a result of 1 from the selection page makes this page return 1 too
				// and finish, while 0 or a cancel keeps it open.
				if( resultCode != APP_REQUEST_DO_NOTHING ) {
					setResult( APP_REQUEST_NEXT );
					finish();
				}
				break;

			default:
				break;
		}
	}
	
	// ================================================================================================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends with result 0, like the back image button, and Menu is swallowed.
		if( keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick( this );
			setResult( APP_REQUEST_DO_NOTHING );
			finish();
			}
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);    
	}
}
