/*
 * A what-if comparison screen over profile attributes. Index 0 is gender, set by two buttons, and
 * indices 1 to 9 are tappable rows. Each attribute has a stored real value under "profileValN" and
 * an alternative under "profileCompareValN". onCreate copies every real value into its compare
 * slot. Rows open ProfileList for a result, and the gender buttons write their compare value
 * directly. After each change, the affected row and the Show Me button are redrawn from the stored
 * prefs. Once three or more attributes differ, only changes that keep the count from growing are
 * accepted. Show Me opens WhatIfResultsPage; a non-cancelled return from it closes this screen
 * too.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

public class WhatIfSelectionPage extends MyActivity {
	private Button _btnMale;
	private Button _btnFemale;
	private FontableButton _btnShowMe;
	
	/**
	 * These constants serve both as request codes for startActivityForResult and as result codes
	 * passed to setResult when this screen closes.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final int APP_REQUEST_PROFILE_LIST = 1;
	private static final int APP_REQUEST_NEXT = 2;
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // for flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // for flurry
        FlurryAgent.onEndSession(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_what_if_selection);
		
		// remember that we are in this screen
		MyApplication.getInstance().SetNowInScreen(this, "WhatIfSelectionScreen");
		
        _btnShowMe = (FontableButton)findViewById(R.id.btnShowMe);
        FontableButton btn = (FontableButton)findViewById(R.id.btnShowMe);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Main.PlayButtonClick(WhatIfSelectionPage.this);
                // The results screen is started for a result, and its outcome is handled in the
                // APP_REQUEST_NEXT branch of onActivityResult.
                GotoNextScreen();
            }
        });
		
        ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
        ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Main.PlayButtonClick(WhatIfSelectionPage.this);
				// The back arrow closes with result 0 and leaves the compare prefs as they are;
				// they are only overwritten the next time this activity is created.
				setResult(APP_REQUEST_DO_NOTHING);
				finish();
			}
        });
		
        ImageButton ib1 = (ImageButton) findViewById(R.id.btnX);
        ib1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Main.PlayButtonClick(WhatIfSelectionPage.this);
				// The X button closes with result code 1, the same code used when the results
				// screen returns without cancelling.
				setResult(APP_REQUEST_PROFILE_LIST);
				finish();
			}
        });
       
        _btnMale = (Button)findViewById(R.id.btnMale);
        _btnMale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
            	Main.PlayButtonClick(WhatIfSelectionPage.this);
				// Unlike the rows, the gender buttons open no list: a press writes the compare
				// value directly, subject to the limit checked in btnMalePressed.
				btnMalePressed();
			}
		});
		
        _btnFemale = (Button)findViewById(R.id.btnFemale);
        _btnFemale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
            	Main.PlayButtonClick(WhatIfSelectionPage.this);
				btnFemalePressed();
			}
		});
		
        RelativeLayout rel;
        rel = (RelativeLayout)findViewById(R.id.relAge);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Row numbers 1 to 9 are the N in the pref keys and must match the numbers paired
				// with the same view ids in onResume and SetSelection; a new row needs the same
				// number in all three places.
				HandleItemPressed(1);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relCountry);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(2);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relProfession);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(3);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relMaritalStatus);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(4);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relChildren);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(5);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relNetIncome);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(6);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relSex);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(7);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relSport);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(8);
			}
		});
        
        rel = (RelativeLayout)findViewById(R.id.relWeight);
        rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HandleItemPressed(9);
			}
		});
        
        // prevent from going to sleep mode
		mWakeLock = ((PowerManager)getApplicationContext().getSystemService(
				Context.POWER_SERVICE)).newWakeLock(
						PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// The wake lock and keyguard lock are held while this screen is in the foreground: taken
		// in onResume and given back in onPause.
        mKeyguardLock = ((KeyguardManager)getApplicationContext().getSystemService(
        		Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
        
        // fill the controls
        InitWhatIfSelectionScreen();
		 
	}
	
	/**
	 * Both locks are created in onCreate, switched on and off by TurnScreenLocksOnOff, and dropped
	 * in onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	@Override
	protected void onDestroy() {
		// The keyguard is re-enabled, and the wake lock is released only if still held, because
		// onPause normally gives it back first.
		if( mKeyguardLock != null )
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if( mWakeLock != null )
		{
			if( mWakeLock.isHeld() )
				mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every row is redrawn from prefs on each resume, so values written while another screen
		// was on top show up here.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);

		UpdateGenderProperty();
		UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.relAge, R.id.lblAge, R.id.imgAgeStar);
		UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.relCountry, R.id.lblCountry, R.id.imgCountryStar);
		UpdateProperty(3, R.id.imgProfessionBk, R.id.imgProfessionIcon, R.id.relProfession, R.id.lblProfession, R.id.imgProfessionStar);
		UpdateProperty(4, R.id.imgMaritalStatusBk, R.id.imgMaritalStatusIcon, R.id.relMaritalStatus, R.id.lblMaritalStatus, R.id.imgMaritalStatusStar);
		UpdateProperty(5, R.id.imgChildrenBk, R.id.imgChildrenIcon, R.id.relChildren, R.id.lblChildren, R.id.imgChildrenStar);
		UpdateProperty(6, R.id.imgNetIncomeBk, R.id.imgNetIncomeIcon, R.id.relNetIncome, R.id.lblNetIncome, R.id.imgNetIncomeStar);
		UpdateProperty(7, R.id.imgSexBk, R.id.imgSexIcon, R.id.relSex, R.id.lblSex, R.id.imgSexStar);
		UpdateProperty(8, R.id.imgSportBk, R.id.imgSportIcon, R.id.relSport, R.id.lblSport, R.id.imgSportStar);
		UpdateProperty(9, R.id.imgWeightBk, R.id.imgWeightIcon, R.id.relWeight, R.id.lblWeight, R.id.imgWeightStar);
		 
		 // Each Update call above already refreshes the button; this last call leaves it in its
		 // final state.
		 UpdateShowMeButton();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}
	
	/**
	 * Worked example of the limit: with three attributes already changed, a real value of 1 and a
	 * stored compare of 1, nv is 1, which is not 0, so the press is ignored. With a real value of
	 * 0 the press goes through, restoring male. If no compare value is stored, the press is always
	 * accepted.
	 */
	private void btnMalePressed() {
		int changes = CountChanges();
		if( changes >= 3 ) {
			int prev = Prefs.getIntPref(this, "profileCompareVal0", -1);
			if( prev != -1 ) {
				int nv = Prefs.getIntPref(this, "profileVal0", -1);
				if( nv != 0 )
					return;
			}
		}
		Prefs.setIntPref(this, "profileCompareVal0", 0);
		UpdateGenderProperty();
	}
	
	/**
	 * This mirrors btnMalePressed with value 1: at three or more changes, the press is accepted
	 * only when the real value is already female.
	 */
	private void btnFemalePressed() {
		int changes = CountChanges();
		if( changes >= 3 ) {
			int prev = Prefs.getIntPref(this, "profileCompareVal0", -1);
			if( prev != -1 ) {
				int nv = Prefs.getIntPref(this, "profileVal0", -1);
				if( nv != 1 )
					return;
			}
		}
		Prefs.setIntPref(this, "profileCompareVal0", 1);
		UpdateGenderProperty();
	}
	
	/**
	 * Opens the value list for row index. Once three attributes differ, only rows that are already
	 * changed can be reopened, so editing them never raises the count above three.
	 */
	private void HandleItemPressed(int index) {
		Main.PlayButtonClick(this);
		
		// if 3 items were already changed and now these are not the one -
		// do nothing
		int changes = CountChanges();
		if( changes >= 3 ) {
			String prefKey = String.format("profileVal%d", index);
			String prefCmpKey = String.format("profileCompareVal%d", index);
			int val = Prefs.getIntPref(this, prefKey, -1);
			int valCmp = Prefs.getIntPref(this, prefCmpKey, -1);
			// Example: with changes at 3, a row whose real and compare values are both 4 is
			// unchanged, so the tap does nothing.
			if( val == valCmp )
				return;
		}
		
		Intent myIntent = new Intent(this, ProfileList.class);
        myIntent.putExtra("calledFrom", "WhatIfSelection");
        
        myIntent.putExtra("title", Utils.GetAttrName(index));
        myIntent.putExtra("array", Utils.GetAttrValues(index).toString());
        myIntent.putExtra("defVal", "");
        // The index travels out as an extra and is read back from the result in onActivityResult
        // to find which row to update.
        myIntent.putExtra("index", index);
        
        startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
	    	case APP_REQUEST_PROFILE_LIST: {				// return from profile list
	    		// Missing extras fall back to 0. An index of 0 matches no row in SetSelection, so
	    		// only the Show Me button is refreshed.
	    		if (resultCode != RESULT_CANCELED && data != null ) {
	    			int index = data.getIntExtra("index", 0);
	    			int selection = data.getIntExtra("selection", 0);
	    			SetSelection(selection, index);
	    		}
	    		break;
	    	}
	    	case APP_REQUEST_NEXT: {
	    		if (resultCode != RESULT_CANCELED) {
	    			// A non-cancelled return from the results screen also closes this one, passing
	    			// result code 1.
	    			setResult(APP_REQUEST_PROFILE_LIST);
	    			finish();
	    		}
	    		break;
	    	}
	    	default:
	    		break;
    	}
    }
    
    /**
     * Only the compare slot is written; the real profile value is never touched here. Only the row
     * for this index is redrawn, and indices outside 1 to 9 fall through the switch.
     */
    private void SetSelection(int selection, int index) {
		Main.MyLog('i', String.format("dbg: ### selected %d for item %d ###", selection, index) );
		
    	String prefKey = String.format("profileVal%d", index);
    	String prefCmpKey = String.format("profileCompareVal%d", index);
    	
    	Prefs.setIntPref(this, prefCmpKey, selection);
    	
    	switch(index) {
    		case 1:
    			UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.relAge, R.id.lblAge, R.id.imgAgeStar);
    			break;
    		case 2:
    			UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.relCountry, R.id.lblCountry, R.id.imgCountryStar);
    			break;
    		case 5:
    			UpdateProperty(5, R.id.imgChildrenBk, R.id.imgChildrenIcon, R.id.relChildren, R.id.lblChildren, R.id.imgChildrenStar);
    			break;
    		case 7:
    			UpdateProperty(7, R.id.imgSexBk, R.id.imgSexIcon, R.id.relSex, R.id.lblSex, R.id.imgSexStar);
    			break;
    		case 3:
    			UpdateProperty(3, R.id.imgProfessionBk, R.id.imgProfessionIcon, R.id.relProfession, R.id.lblProfession, R.id.imgProfessionStar);
    			break;
    		case 4:
    			UpdateProperty(4, R.id.imgMaritalStatusBk, R.id.imgMaritalStatusIcon, R.id.relMaritalStatus, R.id.lblMaritalStatus, R.id.imgMaritalStatusStar);
    			break;
    		case 6:
    			UpdateProperty(6, R.id.imgNetIncomeBk, R.id.imgNetIncomeIcon, R.id.relNetIncome, R.id.lblNetIncome, R.id.imgNetIncomeStar);
    			break;
    		case 8:
    			UpdateProperty(8, R.id.imgSportBk, R.id.imgSportIcon, R.id.relSport, R.id.lblSport, R.id.imgSportStar);
    			break;
    		case 9:
    			UpdateProperty(9, R.id.imgWeightBk, R.id.imgWeightIcon, R.id.relWeight, R.id.lblWeight, R.id.imgWeightStar);
    			break;
    	}
    	
    	UpdateShowMeButton();
    }
    
    @SuppressLint("NewApi")
	private void UpdateProperty(int index, int imgBackId, int imgForeId, int relId, int lblId, int imgStarId) {
    	String prefKey = String.format("profileVal%d", index);
    	String prefCmpKey = String.format("profileCompareVal%d", index);
    	    	
    	int prefVal = Prefs.getIntPref(this, prefKey, -1);
    	int prefCmpVal = Prefs.getIntPref(this, prefCmpKey, -1);
    	
    	// right titling
    	String name;
    	if( prefCmpVal == -1 ||
    			prefCmpVal == prefVal ) {
	    	if( prefVal == -1 )
	    		name = Utils.GetAttrName(index);
	    	else
	    		name = Utils.GetAttrValueName(index, prefVal);
    	} else {
    		name = Utils.GetAttrValueName(index, prefCmpVal);
    	}
    	
    	// right icon
    	int iconId = Utils.GetAttrIcon(index, prefVal != -1);
    	
    	// right state
    	boolean isOn = prefVal != -1;
    	
    	// right comparison bitmap
    	boolean isCompared = prefCmpVal != -1;
    	// The star and highlight mean the compare value exists and differs from the real value.
    	if( isCompared )
    		isCompared = prefCmpVal != prefVal;
    	
    	// UI updating
    	// Label
    	FontableTextView _lbl = (FontableTextView)findViewById(lblId);
    	Typeface myTypeface;
    	if( isCompared ) {
    		myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-m.ttf");
    		_lbl.setTextColor(Utils.ColorWithRGB(0, 111, 138));
    	} else {
    		myTypeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu-l.ttf");
    		_lbl.setTextColor(Utils.ColorWithRGB(88, 88, 88));
    	}
    	_lbl.setTypeface(myTypeface);
    	
    	_lbl.setText(name);
		// An alpha of 0.2 dims attributes that have no real value.
		_lbl.setAlpha(isOn ? 1.0f : 0.2f);
		
		
    	// icon
    	ImageView iv = (ImageView) findViewById(imgBackId);
    	iv.setBackgroundResource(isOn ? R.drawable.profile_icon_circle_blue : R.drawable.profile_icon_circle_gray);
    	iv.setAlpha(isOn ? 1.0f : 0.2f);
    	
    	iv = (ImageView) findViewById(imgForeId);
    	iv.setBackgroundResource(iconId);
    	iv.setAlpha(isOn ? 1.0f : 0.2f);
    	
    	iv = (ImageView) findViewById(imgStarId);
    	iv.setVisibility(isCompared ? View.VISIBLE : View.GONE);
    	
    	// enabled state
        RelativeLayout rel = (RelativeLayout)findViewById(relId);
        // The row is tappable only if it has a real value or a differing compare. After the
        // initial copy, an unset attribute has -1 in both slots, so its row stays disabled.
        rel.setEnabled(isOn || isCompared);
        
        UpdateShowMeButton();
    }
    
    private void UpdateGenderProperty() {
    	// UI updating
      	int prefVal = Prefs.getIntPref(this, "profileVal0", -1);
      	int prefCmpVal = Prefs.getIntPref(this, "profileCompareVal0", -1);
       		
       	// The button backgrounds follow the real gender value. Any value other than 0 or 1,
       	// including -1, greys out both buttons.
       	switch(prefVal) {
       		case 0:
       		{
       			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_blue_iphone5);
       			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
       			break;
       		}
       		case 1:
       		{
       			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
       			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_blue_iphone5);
       			break;
       		}
       		default:
       		{
       			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
       			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
       			break;
       		}
       	}
       		
       	// handle stars
       	if( prefCmpVal != -1 &&
       			prefCmpVal != prefVal ) {
       		findViewById(R.id.imgMaleStar).setVisibility(
       				prefCmpVal != 0 ? View.GONE : View.VISIBLE);
       		findViewById(R.id.imgFemaleStar).setVisibility(
       				prefCmpVal != 1 ? View.GONE : View.VISIBLE);
       	} else {
       		findViewById(R.id.imgMaleStar).setVisibility(View.GONE);
       		findViewById(R.id.imgFemaleStar).setVisibility(View.GONE);
       	}
       	
       	UpdateShowMeButton();
    }
    
    /**
     * Counts the attributes whose compare value is set and differs from the real value, scanning
     * indices 0 to 11. Example: pairs (2,2), (2,5) and (-1,3) give a count of 2.
     */
    private int CountChanges() {
    	int res = 0;
    	for( int i = 0; i < 12; i++ ) {
        	String prefKey = String.format("profileVal%d", i);
        	String prefCmpKey = String.format("profileCompareVal%d", i);
        	
        	int prefVal = Prefs.getIntPref(this, prefKey, -1);
        	int prefCmpVal = Prefs.getIntPref(this, prefCmpKey, -1);
        	
        	if( prefCmpVal == -1 ||
        			prefCmpVal == prefVal ) 
        		continue;
    		
    		res++;
    	}
    
    	return res;
    }
    
    /**
     * Show Me is enabled and fully opaque only when at least one attribute differs; otherwise it
     * is disabled and dimmed to 0.2.
     */
    @SuppressLint("NewApi")
	private void UpdateShowMeButton() {
    	// do we have changes
    	int changes = CountChanges();
  	  	
    	if( changes > 0 ) {
    		  _btnShowMe.setEnabled(true);
    		  _btnShowMe.setAlpha(1.0f);
    	} else {
    		_btnShowMe.setEnabled(false);
    		_btnShowMe.setAlpha(0.2f);
    	}
    }
    
    /**
     * This runs only from onCreate. Each new instance of the screen therefore starts with every
     * compare equal to its real value and the change count at zero.
     */
    private void InitWhatIfSelectionScreen() {
     
    	for( int i = 0; i < 12; i++ ) {
        

    	String prefKey = String.format("profileVal%d", i);
    	String prefCmpKey = String.format("profileCompareVal%d", i);
			
    	// copy values
    	int val = Prefs.getIntPref(this, prefKey, -1);
    	// A real value of -1 is copied as well, which clears any compare value left over from an
    	// earlier visit.
    	Prefs.setIntPref(this, prefCmpKey, val);

		}
    }
    
    private void GotoNextScreen() {
        Intent myIntent = new Intent(this, WhatIfResultsPage.class);
        startActivityForResult(myIntent, APP_REQUEST_NEXT);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	// The menu key is consumed. Back plays the click sound and closes with result 0, the same
    	// as the on-screen back arrow.
    	switch( keyCode ){
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_BACK:
				Main.PlayButtonClick(this);
				setResult(0);
				finish();
				break;
    	}
		return super.onKeyDown(keyCode, msg);    	
    }
}
