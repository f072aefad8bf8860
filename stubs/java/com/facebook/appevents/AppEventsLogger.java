// Stand-in for the Facebook SDK 4 app events logger: app activations and events go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private final String mSource;

	private AppEventsLogger(Context context) {
		mSource = context.getClass().getSimpleName();
	}

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getClass().getSimpleName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getClass().getSimpleName());
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName + " (from " + mSource + ")");
	}
}
