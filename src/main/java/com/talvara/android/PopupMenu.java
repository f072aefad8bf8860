/*
 * Shows a title and up to eleven option rows taken from the "options" string-list extra, each
 * wired to return its one-based position as the result code. Rows with no matching entry are
 * hidden, and entries past the eleventh get no row. Tapping the title row or pressing Back returns
 * RESULT_CANCELED. A wake lock and a keyguard lock are made in onCreate, passed to
 * TurnScreenLocksOnOff in onPause and onResume, and released in onDestroy, while onStart and
 * onStop bracket an analytics session.
 */
package com.talvara.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class PopupMenu extends MyActivity
{
	/**
	 * Both are non-null from the end of onCreate until onDestroy clears them; onPause and onResume
	 * pass them to TurnScreenLocksOnOff.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	@Override
	protected void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_menu);       
                
        String   title = null;
        ArrayList<String> 	options = null;
        Bundle 	data = this.getIntent().getExtras();
        
        if (data != null) 
        {
        	title = data.getString("title");
        	// A missing "options" key leaves options null, which the blocks below treat as zero
        	// rows.
        	options = data.getStringArrayList("options");
        }
        
        TextView lbl = (TextView) this.findViewById(R.id.lblTitle);
        lbl.setText(title);

        RelativeLayout rel = (RelativeLayout) this.findViewById(R.id.relTitle);
        rel.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View arg0) 
                {
                	Main.PlayButtonClick(PopupMenu.this);
                	setResult(RESULT_CANCELED);
                	finish();
                }
            });

        // j is the zero-based list index shared by the eleven blocks below, and it grows by one
        // after each block whether or not that row is shown; cnt stays 0 when options is null.
        int j = 0, cnt = 0;        
        if (options != null) cnt = options.size();
        
        // Each block fills row j+1 only when the list has more than j entries: with three options
        // cnt is 3, so rows 1 to 3 get text and listeners and rows 4 to 11 are hidden.
        if (cnt > j)
        {
        	// The tag is copied into a final local because the anonymous listener must capture a
        	// fixed value while j keeps changing. Tags start at 1, so no option result equals
        	// RESULT_CANCELED, which is 0.
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle1);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	// The relBtn view is set to GONE rather than just left empty, so it takes up no space
        	// in the layout.
        	this.findViewById(R.id.relBtn1).setVisibility(View.GONE);
        }
        j++;

        // This block repeats the pattern with index 1 and tag 2; the later blocks differ only in
        // index, tag and view ids.
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle2);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn2).setVisibility(View.GONE);
        }
        j++;
        
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle3);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn3).setVisibility(View.GONE);
        }
        j++;
        
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle4);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn4).setVisibility(View.GONE);
        }
        j++;

        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle5);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn5).setVisibility(View.GONE);
        }
        j++;

        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle6);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn6).setVisibility(View.GONE);
        }
        j++;

        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle7);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn7).setVisibility(View.GONE);
        }
        j++;

        // With exactly eight options this is the last row filled, and the blocks after it hide
        // relBtn9 to relBtn11.
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle8);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{ 
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn8).setVisibility(View.GONE);
        }
        j++;

        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle9);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn9).setVisibility(View.GONE);
        }
        j++;
   
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle10);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn10).setVisibility(View.GONE);
        }
        j++;
        
        if (cnt > j)
        {
        	final int tag = j + 1;
            lbl = (FontableTextView) this.findViewById(R.id.lblTitle11);
            lbl.setText(options.get(j));
    		lbl.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) {
    				HandleOptionClick(tag);
    			}
    		});        	            
        }
        else
        {
        	this.findViewById(R.id.relBtn11).setVisibility(View.GONE);
        }
        j++;

    	// The screen is woken and kept bright, and the keyguard disabled, so the menu shows above
    	// the lock screen. Both are undone in onPause and redone in onResume.
    	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
    	mWakeLock.acquire();

    	KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);        
        mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
        mKeyguardLock.disableKeyguard();
	}

	/**
	 * Shared by every option row: it calls Main.PlayButtonClick, then finishes with the row's tag
	 * as the result code, so the second row yields 2.
	 */
	private void HandleOptionClick(int tag)
	{
    	Main.PlayButtonClick(PopupMenu.this);
    	setResult(tag);
    	finish();
	}
	
	/**
	 * Unlike onPause, this releases for good: the keyguard is re-enabled, the wake lock is
	 * released only while isHeld reports it held, and both fields are nulled.
	 */
	@Override
	protected void onDestroy() 
	{
		if (mKeyguardLock != null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}

    @Override
    protected void onResume() 
    {
        super.onResume();
        // Passes true after super.onResume, the counterpart of the false call that follows
        // super.onPause.
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// Back finishes with RESULT_CANCELED but does not return, so super.onKeyDown still sees
		// the event; Menu is consumed so nothing else handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
        	Main.PlayButtonClick(PopupMenu.this);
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
