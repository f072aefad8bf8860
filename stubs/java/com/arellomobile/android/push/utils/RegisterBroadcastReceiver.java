// Stand-in for the old Pushwoosh registration receiver: the registration broadcast is handed to
// onRegisterActionReceive together with the Activity it was registered on.
package com.arellomobile.android.push.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RegisterBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Context target = context;
		if (!(target instanceof Activity)) {
			Context activity = StartingActivity.get();
			if (activity != null) {
				target = activity;
			}
		}
		onRegisterActionReceive(target, intent);
	}

	public abstract void onRegisterActionReceive(Context context, Intent intent);
}
