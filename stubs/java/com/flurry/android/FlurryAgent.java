// Stand-in for the old Flurry analytics agent: sessions and events go to the log instead of Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static boolean sLogEnabled = true;
	private static String sApiKey;
	private static int sActiveContexts;

	private FlurryAgent() {
	}

	/**
	 * Here this only hides the verbose session-continues lines; Flurry's setLogEnabled turns the
	 * agent's own logging on or off.
	 */
	public static synchronized void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static synchronized void init(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.i(TAG, "init apiKey=" + apiKey);
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		if (sApiKey == null) {
			sApiKey = apiKey;
		}
		sActiveContexts++;
		if (sActiveContexts == 1) {
			Log.i(TAG, "session start (" + context.getClass().getSimpleName() + ", apiKey=" + apiKey + ")");
		} else if (sLogEnabled) {
			Log.v(TAG, "session continues in " + context.getClass().getSimpleName() + " (" + sActiveContexts + " open)");
		}
	}

	public static synchronized void onEndSession(Context context) {
		if (sActiveContexts > 0) {
			sActiveContexts--;
		}
		if (sActiveContexts == 0) {
			Log.i(TAG, "session end (" + context.getClass().getSimpleName() + ")");
		} else if (sLogEnabled) {
			Log.v(TAG, "session continues after " + context.getClass().getSimpleName() + " (" + sActiveContexts + " open)");
		}
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}
}
