// Stand-in for the Facebook SDK 4 exception type handed to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
