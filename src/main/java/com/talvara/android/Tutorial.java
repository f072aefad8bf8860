/*
 * Runs a three-page swipeable tutorial with dot indicators and a bottom button that reads Next
 * until the last page has been reached, and Start after that, when a login button also appears.
 * Swipes report through the pager's scroll listener and Next taps move the pager directly; both
 * paths call UpdateDots and UpdateButtons with the new page index. Start saves a preference and
 * replaces this screen with CreateMolecule, while Login opens PinOrEmailScreen for a result and
 * closes the tutorial if that result is nonzero. A wake lock and a keyguard lock are created in
 * onCreate and released in onDestroy.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class Tutorial extends MyActivity {
	/**
	 * Holds the three inflated tutorial pages; it is set in InitPages, which onCreate runs before
	 * any button handler can read it.
	 */
	private HorizontalPager g_pagesContainer = null;

	/**
	 * Both locks are created in onCreate, passed to TurnScreenLocksOnOff on every resume and
	 * pause, and set back to null in onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Page count; index nTotPages-1, that is 2, is the last page. UpdateDots tests only the
	 * indices 0 to 2, whatever this value holds.
	 */
	private static int nTotPages = 3;
	/**
	 * Sticky flag: it is set once page 2 is reached and never cleared, so swiping back from page 2
	 * to page 0 still leaves Start and Login showing.
	 */
	private boolean mLastPageShown = false;
	
	// ==============================
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop, so it is open only while the activity is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	// ==============================
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// ================================================================================================================================================================
	private void UpdateButtons(int page) {
		// For example, page 1 leaves the flag unchanged and the button reads Next; page 2 sets it,
		// and from then on every call shows Login and Start whatever page is passed.
		if(page==nTotPages-1)
			mLastPageShown = true;
		
		findViewById(R.id.btnLogin).setVisibility( mLastPageShown ? View.VISIBLE : View.INVISIBLE );
		FontableButton btnStart = (FontableButton) findViewById(R.id.btnStart);
		btnStart.setText(getString( mLastPageShown ? R.string.start : R.string.next ));
	}

	// ================================================================================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial );

		MyApplication.getInstance().SetNowInScreen(this, "TutorialScreen");
		
		InitPages();
		
		FontableButton btn = (FontableButton) findViewById(R.id.btnStart);
		btn.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  Main.PlayButtonClick( Tutorial.this );
		  		// Once the last page has been shown, the same button completes the tutorial;
		  		// before that it advances one page.
		  		if( mLastPageShown ) {
		  			// Two completion events are sent, with different flag patterns, before leaving
		  			// the screen.
		  			MyApplication.getInstance().SendAnalyticsEvent(Tutorial.this, "fb_mobile_tutorial_completion", true, false, false, false);
					MyApplication.getInstance().SendAnalyticsEvent(Tutorial.this, "af_tutorial_completion", false, true, false, false);				    			

					GotoCreateMoleculeScreen();
		  		}
		  		else {
		  			// The pager is moved by code here, and the dots and buttons are updated at
		  			// once with the target page instead of waiting on the scroll listener. From
		  			// page 1 this goes to page 2, which makes UpdateButtons set mLastPageShown.
		  			int page = g_pagesContainer.getCurrentPage();
		  			page++;
		  			g_pagesContainer.setCurrentPageAnimated(page);
		  			
					UpdateDots( page );
					UpdateButtons( page );
		  		}
		    }
		});

		FontableButton btn1 = (FontableButton) findViewById(R.id.btnLogin);
		btn1.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  Main.PlayButtonClick( Tutorial.this );
		  		// Login keeps the tutorial on the back stack; onActivityResult decides whether it
		  		// closes afterwards.
		  		GotoLoginScreen();
		    }
		});
		
  		// The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on, and
  		// the keyguard stays dismissed, while this activity is in the foreground. Both are undone
  		// in onPause and redone in onResume.
  		mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		mWakeLock.acquire();
  		mKeyguardLock = ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();

		// Starts on page 0 with Login hidden and the button reading Next; InitPages has already
		// lit the dot for page 0.
		UpdateButtons(0);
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
 		    // The pause path may already have released the lock, and releasing an unheld
 		    // reference-counted wake lock throws a RuntimeException, so isHeld is checked first.
 		    if (mWakeLock.isHeld())
 		    	mWakeLock.release();
		    mWakeLock = null;
        }
		super.onDestroy();
	}

	// ================================================================================================================================================================
	@Override
	protected void onResume() {
		super.onResume();
		// True asks TurnScreenLocksOnOff to apply the same lock objects again after a pause.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}
	
	// ================================================================================================================================================================
	@Override
	protected void onPause() {
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}
	
	// ================================================================================================================================================================
	private void InitPages() {
		// Pages are added in order, so each child index matches the page index that UpdateDots and
		// UpdateButtons test: tutorial_page_1 is page 0 and tutorial_page_3 is page 2.
		g_pagesContainer = (HorizontalPager) findViewById(R.id.pagesContainer);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View myView = layoutInflater.inflate(R.layout.tutorial_page_1, null);
        g_pagesContainer.addView(myView);

        myView = layoutInflater.inflate(R.layout.tutorial_page_2, null);
        g_pagesContainer.addView(myView);

        myView = layoutInflater.inflate(R.layout.tutorial_page_3, null);
        g_pagesContainer.addView(myView);

		// Only a finished swipe matters; intermediate scroll offsets are ignored.
		g_pagesContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {
			@Override
			public void onScroll(int scrollX) {
			}

			@Override
			public void onViewScrollFinished(int currentPage) {
				UpdateDots( currentPage );
				UpdateButtons( currentPage );
			}
		});

		// Pager and dots are reset to page 0 here; the buttons are set separately at the end of
		// onCreate.
		g_pagesContainer.setCurrentPage( 0 );
		UpdateDots( 0 );
	}

	// ================================================================================================================================================================
	private void UpdateDots(int page) {
		// Each dot lights only when its fixed index matches, so a page outside 0 to 2 leaves all
		// three off.
		ImageView iv = (ImageView)findViewById( R.id.imgDot1 );
		iv.setBackgroundResource( (page==0) ? R.drawable.dot_on : R.drawable.dot_off );

		iv = (ImageView)findViewById( R.id.imgDot2 );
		iv.setBackgroundResource( (page==1) ? R.drawable.dot_on : R.drawable.dot_off );

		iv = (ImageView)findViewById( R.id.imgDot3 );
		iv.setBackgroundResource( (page==2) ? R.drawable.dot_on : R.drawable.dot_off );
	}

	// ================================================================================================================================================================
	private void GotoCreateMoleculeScreen() {
		Main.MyLog('e', "dbg: ############################");
		Main.MyLog('e', "dbg: ### GOTO CREATE MOLECULE ###");
		Main.MyLog('e', "dbg: ############################");
		// the tutorial has been seen, no need to show it next time
	    Prefs.setBooleanPref(this, "kPref_AlreadyShowedTutorial", true);

		// Calling finish after startActivity removes the tutorial from the back stack, so Back in
		// CreateMolecule does not return here.
		Intent myIntent = new Intent(this, CreateMolecule.class );
		startActivity(myIntent);
		finish();
	}
	

	/**
	 * APP_REQUEST_DO_NOTHING is used as a result code and equals Activity.RESULT_CANCELED (0),
	 * which a child returns when it is closed without setting a result; APP_REQUEST_LOGIN is the
	 * request code for the login screen.
	 */
	private static final int APP_REQUEST_DO_NOTHING 	= 0;
	private static final int APP_REQUEST_LOGIN 			= 1;
	// ================================================================================================================================================================
	private void GotoLoginScreen() {
		Intent myIntent = new Intent(this, PinOrEmailScreen.class );
		myIntent.putExtra( "calledFor", "Login");
		startActivityForResult( myIntent, APP_REQUEST_LOGIN); 
	}


	// ================================================================================================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch( requestCode ) {
			case APP_REQUEST_LOGIN:
				// Any nonzero result, including RESULT_OK (-1), closes the tutorial; a cancelled
				// login (0) leaves the user on it.
				if( resultCode != APP_REQUEST_DO_NOTHING ) {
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
		// Back plays the click sound and hands result 0 to the caller before finishing; Menu is
		// consumed, so no options menu opens.
		if( keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick( this );
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
			}
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);    
	}
}
