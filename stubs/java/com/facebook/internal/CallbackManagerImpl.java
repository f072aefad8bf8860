// Stand-in for the Facebook SDK 4 callback manager behind CallbackManager.Factory.create(): keeps one
// result handler per request code (login, share).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 0xface;
	public static final int SHARE_REQUEST_CODE = 0xface + 1;

	public interface ResultHandler {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	public void registerCallback(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler handler = mHandlers.get(requestCode);
		// An unregistered request code gives false here; the Facebook SDK then tries its static
		// callbacks.
		if (handler == null) {
			return false;
		}
		return handler.onActivityResult(resultCode, data);
	}
}
