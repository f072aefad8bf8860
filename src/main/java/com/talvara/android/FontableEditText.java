package com.talvara.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that applies a custom font from its XML attributes. The one-argument constructor sets
 * no custom font.
 */
public class FontableEditText extends EditText
{
    private Context     mContext=null;
    private boolean     mHandleBackButton=false;

    public FontableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableEditText, 0);
        this.mContext=context;

    }

    public FontableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableEditText, 0);
        this.mContext=context;

    }


    public FontableEditText(Context context)
    {
        super(context);
        this.mContext=context;
    }

    public void SetHandleBackButton(boolean newVal)
    {
    	mHandleBackButton=newVal;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    	// When enabled and a context exists, Back hides the keyboard and broadcasts
    	// "com.talvara.android.backPressedInEditText". It is then consumed before the keyboard
    	// sees it; returning false keeps the normal behaviour.
    	if(mHandleBackButton)
    	{
    		// Key down is consumed silently; the keyboard is hidden and the broadcast sent once,
    		// on key up.
    		if(keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			if(mContext!=null)
    			{
	    	        if(event.getAction() != KeyEvent.ACTION_UP) return true;
	    	        InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	        mgr.hideSoftInputFromWindow(getWindowToken(), 0);

	    	        
	 	    		Intent msgIntent = new Intent();
	 	    		msgIntent.setAction("com.talvara.android.backPressedInEditText");
	 	   		    mContext.sendBroadcast(msgIntent);
	                return true;
    			}
    		}
    	} 
    	return false;
    }
}
