// Stand-in for the Facebook SDK 4 LoginManager: logInWithReadPermissions starts the stand-in
// FacebookActivity for a result; the RESULT_OK that comes back through the caller's CallbackManager
// signs in the stand-in account and hands a LoginResult to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.StandInAccount;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoginManager {
	private static final String TAG = "LoginManager";

	private static LoginManager sInstance;

	private final SecureRandom mRandom = new SecureRandom();
	private List<String> mRequestedPermissions = Collections.emptyList();
	private AccessToken mCurrentAccessToken;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logOut() {
		Log.i(TAG, "logOut");
		// Only this manager's token is dropped, unlike the Facebook SDK, whose logOut also clears
		// the current AccessToken and Profile.
		mCurrentAccessToken = null;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		if (!(callbackManager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
				new CallbackManagerImpl.ResultHandler() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						return onLoginResult(resultCode, callback);
					}
				});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		mRequestedPermissions = new ArrayList<String>(permissions);
		Log.i(TAG, "logInWithReadPermissions " + mRequestedPermissions);
		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.setAction("com.facebook.login.LOGIN");
		activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
	}

	private boolean onLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
		if (resultCode != Activity.RESULT_OK) {
			Log.i(TAG, "login canceled");
			if (callback != null) {
				callback.onCancel();
			}
			return true;
		}
		StandInAccount account;
		try {
			account = StandInAccount.load();
		} catch (FacebookException e) {
			Log.e(TAG, "login failed: " + e.getMessage());
			if (callback != null) {
				callback.onError(e);
			}
			return true;
		}
		// The token stays in this manager, unlike the SDK, which also makes it AccessToken's
		// current token; its permissions are simply the requested ones.
		mCurrentAccessToken = new AccessToken(newTokenString(), account.id, mRequestedPermissions);
		Log.i(TAG, "logged in " + mCurrentAccessToken);
		if (callback != null) {
			callback.onSuccess(new LoginResult(mCurrentAccessToken));
		}
		return true;
	}

	private String newTokenString() {
		StringBuilder sb = new StringBuilder("EAAStandIn");
		for (int i = 0; i < 24; i++) {
			sb.append(Integer.toHexString(mRandom.nextInt(16)));
		}
		return sb.toString();
	}
}
