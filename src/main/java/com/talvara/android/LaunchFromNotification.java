/*
 * Has no screen of its own and is started from a notification. It takes the payload from the
 * "RaiseFlagJson" extra, or from "PUSH_RECEIVE_EVENT" when the first is empty. It passes a
 * non-empty payload to MyApplication.HandleTopNotification and then finishes at once.
 */
package com.talvara.android;

import android.content.Intent;
import android.os.Bundle;

public class LaunchFromNotification extends MyActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);    	  
		
		Main.MyLog('e', "@#@#@#@#@#@#@#@#@#@#@#@#@#@#");

		String szPayload="";    		
	    Intent myIntent = getIntent();
	    if (myIntent != null)
	    {
			Bundle data = myIntent.getExtras();
			if (data != null)
			{
			   szPayload=data.getString("RaiseFlagJson");

  				if(szPayload==null || szPayload.length()==0)
  				{
  					if(myIntent.hasExtra("PUSH_RECEIVE_EVENT"))
            {
  				     szPayload=data.getString("PUSH_RECEIVE_EVENT");
            }
  				}

  				if(szPayload!=null && szPayload.length()>0)
  				{
  					MyApplication.HandleTopNotification(LaunchFromNotification.this,  szPayload);
  				}
			}
	    }
	    
	    // It finishes even when no payload was found.
	    finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();    	  
	}


}
