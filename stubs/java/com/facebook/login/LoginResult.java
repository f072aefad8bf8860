// Stand-in for the Facebook SDK 4 login result handed to FacebookCallback<LoginResult>.onSuccess.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken mAccessToken;

	LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
