// Stand-in for the old Pushwoosh PushManager: registration gives this device a token (made once and
// kept in SharedPreferences) and announces it with the broadcast
// <package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION carrying REGISTER_EVENT = token.
package com.arellomobile.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.arellomobile.android.push.utils.StartingActivity;

import java.security.SecureRandom;

public class PushManager {
	private static final String TAG = "PushManager";
	private static final String PREFS_NAME = "com.arellomobile.android.push.standin";
	private static final String PREF_PUSH_TOKEN = "push_token";
	private static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
	private static final String REGISTER_EVENT = "REGISTER_EVENT";

	private static PushManager sInstance;

	private final Context mContext;

	private PushManager(Context context) {
		mContext = context;
	}

	public static synchronized PushManager getInstance(Context context) {
		if (context instanceof Activity) {
			StartingActivity.remember(context);
		}
		if (sInstance == null) {
			Context app = context.getApplicationContext();
			sInstance = new PushManager(app != null ? app : context);
		}
		return sInstance;
	}

	public void onStartup(Context context) {
		if (context instanceof Activity) {
			StartingActivity.remember(context);
		}
		Log.i(TAG, "onStartup " + context.getClass().getSimpleName());
	}

	public void registerForPushNotifications() {
		String token = obtainToken(mContext);
		Log.i(TAG, "registered, token=" + token);
		String packageName = mContext.getPackageName();
		Intent intent = new Intent(packageName + "." + REGISTER_BROAD_CAST_ACTION);
		intent.setPackage(packageName);
		intent.putExtra(REGISTER_EVENT, token);
		mContext.sendBroadcast(intent);
	}

	public static String getPushToken(Context context) {
		return prefs(context).getString(PREF_PUSH_TOKEN, null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Unlike Pushwoosh, which gets the token from the platform's push service, this stub makes a
	 * random 64-hex-digit token on the device and keeps it in its own preferences.
	 */
	private static synchronized String obtainToken(Context context) {
		SharedPreferences prefs = prefs(context);
		String token = prefs.getString(PREF_PUSH_TOKEN, null);
		if (token == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 64; i++) {
				sb.append(Integer.toHexString(random.nextInt(16)));
			}
			token = sb.toString();
			prefs.edit().putString(PREF_PUSH_TOKEN, token).commit();
		}
		return token;
	}
}
