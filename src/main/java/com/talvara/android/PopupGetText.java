/*
 * Shows a popup that asks for one line of text. Intent extras set the title, prompt, hint, default
 * value, keyboard type, maximum length and numeric bounds, and auxInt selects which check HandleOK
 * applies. OK runs HandleOK: a failed check shows an alert and hides relFrame, which
 * onActivityResult shows again, while a passed check returns the text and auxInt with
 * RESULT_FIRST_USER. Back, the title row or, in splash PIN mode, the forgot-PIN button cancel
 * instead. The soft keyboard is raised at the end of onCreate and lowered before each finish, and
 * the wake and keyguard locks follow the create, pause, resume and destroy cycle.
 */
package com.talvara.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class PopupGetText extends MyActivity
{
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
    /**
     * Callers pass one of these as the auxInt extra; HandleOK compares mAuxInt against them, and
     * any other value skips all checks and returns the text as typed.
     */
    public static final int GET_TEXT_FOR_NICKNAME = 9893;
    public static final int GET_TEXT_FOR_LOGIN_PASSWORD = 9894;
    public static final int GET_TEXT_FOR_PIN_CODE_IN_SPLASH = 9897;
    public static final int GET_TEXT_FOR_PIN_CODE_IN_SETTINGS = 9898;
    public static final int GET_TEXT_FOR_NUMERIC_PARAMETER = 9899;

	/**
	 * Request code handed to Utils.ShowAlert1 for every validation alert; onActivityResult handles
	 * every request code the same way.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;

    private int		mAuxInt = 0;
    /**
     * These -1 defaults hold only when the intent has no extras at all; with extras present, any
     * missing key reads as 0 through getInt.
     */
    private int		mMaxLength = -1;
    private int		mMinValue = -1;
    private int		mMaxValue = -1;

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
        setContentView(R.layout.popup_get_text);

        String 	title = null;
        String 	text = null;
        String 	placeholder = null;
        String 	defVal = null;
        int		kbdType = InputType.TYPE_CLASS_TEXT;
        Bundle 	data = this.getIntent().getExtras();
        
        if (data != null) 
        {
        	title = data.getString("title");
        	text = data.getString("text");
        	placeholder = data.getString("placeholder");
        	defVal = data.getString("defVal");
        	mMaxLength = data.getInt("maxLength");
        	mMinValue = data.getInt("minVal");
        	mMaxValue = data.getInt("maxVal");
        	kbdType = data.getInt("kbdType");
        	mAuxInt = data.getInt("auxInt");
        }

        TextView lbl = (TextView) this.findViewById(R.id.lblTitle);
        lbl.setText(title);

        lbl = (TextView) this.findViewById(R.id.lblText);
        lbl.setText(text);

        EditText et = (EditText) this.findViewById(R.id.txtEnteredText);
    	et.setHint(placeholder);
    	et.setText(defVal);
    	et.setInputType(kbdType);

		// Each inserted chunk is judged whole: if it is non-empty and Utils.StringHasHebrew
		// reports true for it, returning "" drops the entire chunk; otherwise it is kept as typed.
		InputFilter filter = new InputFilter()
		{
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	        {
	            if (! source.equals("") && Utils.StringHasHebrew(PopupGetText.this, source.toString()))
	            {
	                return "";
	            }
	            return source;
	        }
	    };
	    // Filters run in array order, so the character check is applied before the length cap of
	    // mMaxLength.
	    et.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(mMaxLength)});    

        // In splash PIN mode the close image is hidden and the title row gets no listener, so only
        // the forgot-PIN button and Back can cancel; in every other mode the title row cancels and
        // the forgot-PIN button is gone.
        if (mAuxInt == GET_TEXT_FOR_PIN_CODE_IN_SPLASH)
        {
        	View img = (View) this.findViewById(R.id.imgX);
        	img.setVisibility(View.GONE);
        	
        	Button btn = (Button) this.findViewById(R.id.btnForgotPIN);
            btn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	Main.PlayButtonClick(PopupGetText.this);
                	takeKeyboardDown();
                	setResult(RESULT_CANCELED);
                	finish();
                }
            });
        }
        else          
        {
        	View btn = (View) this.findViewById(R.id.btnForgotPIN);
        	btn.setVisibility(View.GONE);
            
            RelativeLayout rel = (RelativeLayout) this.findViewById(R.id.relTitle);
            rel.setOnClickListener(new View.OnClickListener() 
          {
              public void onClick(View arg0) 
              {
              	Main.PlayButtonClick(PopupGetText.this);
              	takeKeyboardDown();
              	setResult(RESULT_CANCELED);
              	finish();
              }
          });
        }
                
        FontableButton fbtn = (FontableButton) this.findViewById(R.id.btnOk);            
        fbtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Main.PlayButtonClick(PopupGetText.this);
            	HandleOK();
            }
        });

    	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
    	mWakeLock.acquire();

    	KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);        
        mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
        mKeyguardLock.disableKeyguard();
        
        // Runs after setContentView, because it looks up txtEnteredText to decide which field the
        // keyboard is shown for.
        takeKeyboardUp();
	}
	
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
    protected void onActivityResult(int req, int res, Intent data) 
    {
		// Makes relFrame visible again after HandleOK hid it before showing an alert, whatever
		// request code comes back.
		findViewById(R.id.relFrame).setVisibility(View.VISIBLE);
		
	    switch (req) 
	    {
	    	default:	    	
	    		break;
	    }
	}

	/**
	 * Reads the field and applies the check chosen by mAuxInt; the three checks test distinct
	 * constants, so at most one runs. A failure shows an alert, hides relFrame and returns,
	 * leaving the popup open for another try.
	 */
	private void HandleOK()
	{
		EditText et = (EditText) this.findViewById(R.id.txtEnteredText);
		String strEnteredText = et.getText().toString();

		if (mAuxInt == GET_TEXT_FOR_NUMERIC_PARAMETER)
		{
			boolean bNoGood = false;			
			// Empty text fails, as does text Integer.valueOf cannot parse, such as "12a" or
			// "3000000000", which is beyond int range. Values outside the inclusive bounds also
			// fail: with min 1 and max 10, "10" passes and "11" fails.
			if (strEnteredText.length() == 0) bNoGood = true;
			else
			{
				try
				{
					final int newVal = Integer.valueOf(strEnteredText);
					if (mMinValue > newVal || mMaxValue < newVal) bNoGood = true;
				}
				catch (NumberFormatException e)
				{
					bNoGood = true;
				}
			}
			if (bNoGood)
			{
				Utils.ShowAlert1(this, getString(R.string.app_name), getString(R.string.enter_valid_value), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				this.findViewById(R.id.relFrame).setVisibility(View.INVISIBLE);
				return;
			}
		}
			
		if (mAuxInt == GET_TEXT_FOR_NICKNAME)		
		{
			if (! Utils.validateNickname(strEnteredText))
			{
				Utils.ShowAlert1(this, getString(R.string.app_name), getString(R.string.please_enter_valid_nickname), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				this.findViewById(R.id.relFrame).setVisibility(View.INVISIBLE);
				return;				
			}
		}

		if (mAuxInt == GET_TEXT_FOR_PIN_CODE_IN_SPLASH || mAuxInt == GET_TEXT_FOR_PIN_CODE_IN_SETTINGS)
		{
			boolean bNoGood = false;
			
			// Only the length is checked here: exactly four characters pass, while "123" and
			// "12345" fail.
			if (strEnteredText.length() != 4) bNoGood = true;			
			if (bNoGood)
			{
				Utils.ShowAlert1(this, getString(R.string.app_name), getString(R.string.please_enter_valid_pin), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				this.findViewById(R.id.relFrame).setVisibility(View.INVISIBLE);
				return;				
			}
			else
			{
				// Reached only once the length check passes, so
				// MyApplication.CheckIfWeCanDoAnotherPINCodeRequest is called only for
				// four-character entries; when it returns false, the too-many-tries alert is shown
				// instead.
				if (! MyApplication.CheckIfWeCanDoAnotherPINCodeRequest(this))
				{
					Utils.ShowAlert1(this, getString(R.string.app_name), getString(R.string.too_many_tries), getString(R.string.done), APP_REQUEST_DO_NOTHING);
					this.findViewById(R.id.relFrame).setVisibility(View.INVISIBLE);
					return;				
				}
			}			
		}
		
		takeKeyboardDown();
		// On success the raw text goes back under "value" and auxInt is echoed, so one
		// onActivityResult in the caller can route several kinds of request.
		Intent data = new Intent();
		data.putExtra("value", strEnteredText);	
		data.putExtra("auxInt", mAuxInt);	
		
		setResult(Activity.RESULT_FIRST_USER, data);
		finish();		
	}
	
    public void takeKeyboardUp() 
    { 
        final InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The null check skips the request if the service lookup fails; flags 0 ask for the
        // keyboard with no extra options.
        if (imm != null) 
        {
        	EditText et = (EditText) this.findViewById(R.id.txtEnteredText);
            imm.showSoftInput(et,0);            
        }		
	}

    public void takeKeyboardDown() 
    { 
        final InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) 
        {
        	EditText et = (EditText) this.findViewById(R.id.txtEnteredText);
            // hideSoftInputFromWindow needs a window token, taken here from the text field.
            imm.hideSoftInputFromWindow(et.getWindowToken(),0);
        }		
	}
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// Back finishes with RESULT_CANCELED and still falls through to super.onKeyDown; Menu is
		// swallowed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
        	Main.PlayButtonClick(PopupGetText.this);
        	takeKeyboardDown();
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
