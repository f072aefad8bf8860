// Stand-in for the Facebook SDK 4 deferred app link lookup: there is never a deferred link, so the
// handler gets null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AppLinkData {
	private static final String TAG = "AppLinkData";

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Uri mTargetUri;

	private AppLinkData(Uri targetUri) {
		mTargetUri = targetUri;
	}

	public static void fetchDeferredAppLinkData(Context context, String applicationId, CompletionHandler completionHandler) {
		Log.i(TAG, "fetchDeferredAppLinkData: no deferred app link");
		if (completionHandler != null) {
			completionHandler.onDeferredAppLinkDataFetched(null);
		}
	}

	public Uri getTargetUri() {
		return mTargetUri;
	}
}
