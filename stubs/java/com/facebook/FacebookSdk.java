// Stand-in for the Facebook SDK 4 entry point: records that the SDK was initialised.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static final String TAG = "FacebookSdk";

	private static volatile Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		boolean first = sApplicationContext == null;
		Context app = context.getApplicationContext();
		sApplicationContext = app != null ? app : context;
		Log.i(TAG, (first ? "sdkInitialize" : "sdkInitialize (again)") + " from " + context.getClass().getName());
	}
}
