// Part of the old Pushwoosh stand-in: remembers the Activity that started push registration. A
// receiver registered on an Activity gets that Activity as its context on a device; when a dispatcher
// hands over a plain context instead, RegisterBroadcastReceiver passes this Activity on.
package com.arellomobile.android.push.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class StartingActivity {
	private static WeakReference<Context> sActivity;

	private StartingActivity() {
	}

	public static synchronized void remember(Context activity) {
		sActivity = new WeakReference<Context>(activity);
	}

	public static synchronized Context get() {
		return sActivity == null ? null : sActivity.get();
	}
}
