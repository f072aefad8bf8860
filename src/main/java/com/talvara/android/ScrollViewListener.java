/*
 * Callback receiving a ScrollViewExt's new and previous scroll offsets.
 */
package com.talvara.android;

public interface ScrollViewListener {

	   void onScrollChanged(ScrollViewExt scrollView,
	         int x, int y, int oldx, int oldy);

	}
