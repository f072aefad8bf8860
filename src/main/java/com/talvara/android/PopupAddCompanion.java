/*
 * Shows a popup asking whether to add a user as a companion, filled from intent extras. catType
 * picks one of two icon views, userName and catName fill three labels and the Add button, and each
 * exit sets a result code before finishing: Add returns RESULT_OK, Help returns 99, and Close,
 * Cancel and Back return RESULT_CANCELED. A wake lock and a keyguard lock are made in onCreate,
 * passed to TurnScreenLocksOnOff in onPause and onResume, and released in onDestroy. onStart and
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
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class PopupAddCompanion extends MyActivity
{
	/**
	 * Created in onCreate and set back to null in onDestroy; onPause and onResume hand both to
	 * TurnScreenLocksOnOff, which is safe because onCreate always runs before the first onResume.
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
        setContentView(R.layout.popup_add_companion);        
        
        // Empty defaults keep the type checks below working when the intent has no extras or no
        // catType, and catCode stays 0.
        String userName = "", catName = "", catType = "";
        int		catCode = 0;
        Bundle 	data = this.getIntent().getExtras();
        if (data != null) 
        {
        	userName = data.getString("userName"); 
        	catName = data.getString("catName");
        	// The "" default keeps catType non-null when extras exist without that key; the other
        	// keys have no default, so a missing string reads as null and a missing catCode as 0.
        	catType = data.getString("catType", "");
        	catCode = data.getInt("catCode");
        }
        
        ImageView image = (ImageView) this.findViewById(R.id.imgPageIcon);
        iOSCircleView 	icon = (iOSCircleView) findViewById(R.id.imgIcon);
		// Matching ignores case, so "page" or "PAGE" also selects the remote image; any other
		// value, including "", falls to the circle icon.
		if (catType.equalsIgnoreCase("Page"))
		{
			image.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
			
			// catCode is appended in decimal, so code 12 gives an image named page_12.png.
			String imgPath = "http://content.example/images/pages/page_" + catCode + ".png";

			try 
			{
				// The target view, a 96 by 96 size and generic_logo_88 are passed on; an
				// IOException is swallowed, so the labels and buttons below are still set up.
				ShShBitmapUtils.readImageFromUrl(this, imgPath, image, 96, 96, R.drawable.generic_logo_88);
			} 
			catch (IOException e) 
			{
			}			
		}
		else
		{
			image.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			
			// Only a case-insensitive "SubCategory" uses the subcategory lookups; every other
			// type, the empty default included, uses the category color and icon for the same
			// catCode.
			if (catType.equalsIgnoreCase("SubCategory"))
			{
				  int circleColor = Utils.ColorForSubCategoryByCode(catCode);
				  int imageId = Utils.ResIdFromSubCatCode(catCode);
				  // The same color is passed twice to SetCircleWithColor, and the icon width is 19
				  // converted by Splash.CalcDPIToReal for this screen.
				  icon.SetCircleWithColor(circleColor, circleColor, imageId);
				  icon.setImageWidth(Splash.CalcDPIToReal(this, 19));			
			}
			else
			{
				  int circleColor = Utils.ColorForCategoryByCode(catCode);
				  int imageId = Utils.ResIdFromCatCode(catCode);
				  icon.SetCircleWithColor(circleColor, circleColor, imageId);
				  icon.setImageWidth(Splash.CalcDPIToReal(this, 19));			
			}
		}
        
		String txt = String.format(getString(R.string.add_x_as_companion_fmt), userName);
        FontableTextView ftv = (FontableTextView) this.findViewById(R.id.lbl1);
        ftv.setText(txt);

		txt = String.format(getString(R.string.x_companion_fmt), catName);
        ftv = (FontableTextView) this.findViewById(R.id.lbl2);
        ftv.setText(txt);

		// The format gets the literal 5 as its first argument and catName as its second, so the
		// resource's placeholders must follow that order.
		txt = String.format(getString(R.string.not_add_companions_fmt), 5, catName);
        ftv = (FontableTextView) this.findViewById(R.id.lbl3);
        ftv.setText(txt);
	
        Button btn = (Button) this.findViewById(R.id.btnCloseShare);            
        btn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Main.PlayButtonClick(PopupAddCompanion.this);
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
	
        btn = (Button) this.findViewById(R.id.btnHelp);            
        btn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Main.PlayButtonClick(PopupAddCompanion.this);
            	// 99 is a custom result code, distinct from RESULT_OK and RESULT_CANCELED, so the
            	// caller's onActivityResult can tell Help apart from Add and Cancel.
            	setResult(99);
            	finish();
            }
        });
	
        FontableButton fbtn = (FontableButton) this.findViewById(R.id.btnCancel);            
        fbtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Main.PlayButtonClick(PopupAddCompanion.this);
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });

        txt = String.format(getString(R.string.add_x_fmt), userName);
        fbtn = (FontableButton) this.findViewById(R.id.btnAdd);            
        fbtn.setText(txt);
        fbtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Main.PlayButtonClick(PopupAddCompanion.this);
            	setResult(RESULT_OK);
            	finish();
            }
        });

    	// ACQUIRE_CAUSES_WAKEUP turns the screen on when the popup opens, and the lock keeps it
    	// bright. Disabling the keyguard lets the popup show above the lock screen. Both stay held
    	// in the foreground only: undone in onPause, redone in onResume.
    	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
    	mWakeLock.acquire();

    	KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);        
        mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
        mKeyguardLock.disableKeyguard();
	}
	
	/**
	 * Unlike onPause, this releases for good: the keyguard is re-enabled, the wake lock is
	 * released only if still held, and both fields are nulled.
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
		// Back finishes with RESULT_CANCELED but does not return, so the event still goes on to
		// super.onKeyDown; Menu is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
        	Main.PlayButtonClick(PopupAddCompanion.this);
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
