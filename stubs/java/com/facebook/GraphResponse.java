// Stand-in for the Facebook SDK 4 Graph response: the JSON answer or the error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
	private final JSONObject mJson;
	private final FacebookRequestError mError;

	GraphResponse(JSONObject json, FacebookRequestError error) {
		mJson = json;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public JSONObject getJSONObject() {
		return mJson;
	}

	@Override
	public String toString() {
		return "GraphResponse{json=" + mJson + ", error=" + mError + "}";
	}
}
