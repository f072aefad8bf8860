// Stand-in for the Facebook SDK 4 ShareDialog: link content can always be shown; show starts the
// stand-in FacebookActivity for a result, and the RESULT_OK that comes back through the caller's
// CallbackManager reports a successful share to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
	private static final String TAG = "ShareDialog";

	private final Activity mActivity;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		// Only ShareLinkContent passes here; the Facebook SDK's canShow can also accept other
		// share content types.
		return contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		if (!(callbackManager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
				new CallbackManagerImpl.ResultHandler() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						if (callback == null) {
							return true;
						}
						if (resultCode == Activity.RESULT_OK) {
							// The post id is the current time here; the SDK reads it from the
							// returned Intent, which this handler ignores.
							Sharer.Result result = new Sharer.Result(String.valueOf(System.currentTimeMillis()));
							Log.i(TAG, "shared " + result);
							callback.onSuccess(result);
						} else {
							Log.i(TAG, "share canceled");
							callback.onCancel();
						}
						return true;
					}
				});
	}

	public void show(ShareLinkContent content) {
		Log.i(TAG, "show " + content);
		Intent intent = new Intent(mActivity, FacebookActivity.class);
		intent.setAction("com.facebook.share.SHARE");
		mActivity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
	}
}
