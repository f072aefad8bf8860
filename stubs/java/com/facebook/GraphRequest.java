// Stand-in for the Facebook SDK 4 Graph requests: /me answers the stand-in account's fields that the
// "fields" parameter names (id and name when none is set, as Graph API v2.4 and later do); /me/friends answers {"summary":{"total_count":N}}. Callbacks arrive on the
// main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.StandInAccount;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
	private static final String TAG = "GraphRequest";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(response.getJSONObject(), response);
				}
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Unlike the SDK, which sends the request from a background task and returns that task, this
	 * stub builds the answer at once on the calling thread; only the callback is posted to the
	 * main looper.
	 */
	public void executeAsync() {
		final GraphResponse response = execute();
		Log.i(TAG, "GET /" + normalizedPath() + " -> " + response);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onCompleted(response);
				}
			}
		});
	}

	private String normalizedPath() {
		String path = mGraphPath == null ? "" : mGraphPath.trim();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * No network request is made: a token whose user id differs from the stored account's gets
	 * error 190, as the Graph API gives for a bad token.
	 */
	private GraphResponse execute() {
		if (mAccessToken == null) {
			return new GraphResponse(null, new FacebookRequestError(104, "An access token is required to request this resource."));
		}
		StandInAccount account;
		try {
			account = StandInAccount.load();
		} catch (FacebookException e) {
			return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
		}
		if (!account.id.equals(mAccessToken.getUserId())) {
			return new GraphResponse(null, new FacebookRequestError(190, "The access token does not belong to the signed-in account."));
		}
		String path = normalizedPath();
		try {
			if (path.equals("me")) {
				JSONObject all = new JSONObject();
				all.put("id", account.id);
				all.put("email", account.email);
				all.put("first_name", account.firstName);
				all.put("last_name", account.lastName);
				all.put("name", account.firstName + " " + account.lastName);
				JSONObject me = new JSONObject();
				for (String field : mParameters.getString("fields", "id,name").split(",")) {
					me.putOpt(field.trim(), all.opt(field.trim()));
				}
				return new GraphResponse(me, null);
			}
			if (path.equals("me/friends")) {
				JSONObject summary = new JSONObject();
				summary.put("total_count", account.friendsTotalCount);
				JSONObject friends = new JSONObject();
				friends.put("summary", summary);
				return new GraphResponse(friends, null);
			}
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
		}
		return new GraphResponse(null, new FacebookRequestError(2500, "Unknown path components: /" + path));
	}
}
