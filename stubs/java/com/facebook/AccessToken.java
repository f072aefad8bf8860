// Stand-in for the Facebook SDK 4 access token issued to the stand-in account at login.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
	private final String mToken;
	private final String mUserId;
	private final Set<String> mPermissions;

	public AccessToken(String token, String userId, Collection<String> permissions) {
		mToken = token;
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
	}

	String getUserId() {
		return mUserId;
	}

	@Override
	public String toString() {
		return "AccessToken{token=" + mToken + ", userId=" + mUserId + ", permissions=" + mPermissions + "}";
	}
}
