/*
 * When the three-day alarm broadcast arrives, logs it and turns the status bar icon on, using the
 * notification text from the string resources.
 */
package com.talvara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmAfterThreeDaysReceiver extends BroadcastReceiver
{
	final public static String ONE_TIME = "onetime";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Main.MyLog('v', "dbg: ### Got 3 days alarm.");

        MyApplication.TurnStatusLineIconOnOrOff(context, true, context.getString(R.string.poland_notif_text), "");
	}
}
