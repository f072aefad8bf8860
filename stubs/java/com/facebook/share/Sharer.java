// Stand-in for the Facebook SDK 4 Sharer: its Result is what a successful share hands to the callback.
package com.facebook.share;

public interface Sharer {
	final class Result {
		private final String mPostId;

		public Result(String postId) {
			mPostId = postId;
		}

		@Override
		public String toString() {
			return "Sharer.Result{postId=" + mPostId + "}";
		}
	}
}
