// Stand-in for the Facebook SDK 4 Graph request error (GraphResponse.getError).
package com.facebook;

/**
 * Holds only a code and a message, unlike the SDK's error, which also has a type, a subcode and an
 * HTTP status.
 */
public final class FacebookRequestError {
	private final int mErrorCode;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError{errorCode=" + mErrorCode + ", errorMessage=" + mErrorMessage + "}";
	}
}
