// Stand-in for the old Pushwoosh push message receiver: the push message broadcast
// (<package>.action.PUSH_MESSAGE_RECEIVE with extra pw_data_json_string) is handed to onMessageReceive.
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		onMessageReceive(intent);
	}

	protected abstract void onMessageReceive(Intent intent);
}
