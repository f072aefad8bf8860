package com.talvara.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Shows its children side by side as pages, each measured to the pager's own size. Unless
 * dragging is turned off the user can swipe between pages; on release the pager settles on the
 * next page in the swipe's direction when the swipe was fast, otherwise on the page most in view.
 * getCurrentPage returns the page being settled on as soon as a move starts. Listeners get
 * onScroll for every change of the scroll offset and onViewScrollFinished once a swipe or
 * setCurrentPageAnimated has settled; setCurrentPage jumps without that call.
 */
public class HorizontalPager extends ViewGroup
{
	public interface OnScrollListener
	{
		public void onScroll(int scrollX);
		public void onViewScrollFinished(int currentPage);
	}

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_HORIZONTAL = 1;
	private static final int TOUCH_STATE_VERTICAL = 2;

	// a release faster than this (dp per second) moves on to the next page in its direction
	private static final int SNAP_VELOCITY_DIP = 600;
	// a settle over a full page width takes this long (ms)
	private static final int PAGE_SNAP_DURATION = 500;
	private static final int FRAME_DELAY = 16;
	// the release velocity is measured over the last moves within this time (ms)
	private static final int VELOCITY_WINDOW = 100;
	private static final int TRACK_SIZE = 16;

	private Scroller mScroller;
	private float[] mTrackX = new float[TRACK_SIZE];
	private long[] mTrackTime = new long[TRACK_SIZE];
	private int mTrackCount = 0;
	private ArrayList<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();

	private int mCurrentPage = 0;
	private boolean mSettling = false;
	private boolean mAllowDragging = true;
	private int mTouchState = TOUCH_STATE_REST;
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;
	private int mTouchSlop;
	private int mSnapVelocity;
	private int mMaximumVelocity;
	private int mLastLayoutWidth = -1;

	private final Runnable mScrollStep = new Runnable()
	{
		@Override
		public void run()
		{
			StepScroll();
		}
	};

	public HorizontalPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
		mSnapVelocity = (int) (SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getCurrentPage()
	{
		return mCurrentPage;
	}

	public void setAllowDragging(boolean allow)
	{
		mAllowDragging = allow;
	}

	public void addOnScrollListener(OnScrollListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * Jumps to the page without animation. Pages outside 0..childCount-1 are clamped.
	 */
	public void setCurrentPage(int page)
	{
		mScroller.abortAnimation();
		removeCallbacks(mScrollStep);
		mSettling = false;
		mCurrentPage = ClampPage(page);
		scrollTo(mCurrentPage * getWidth(), 0);
	}

	/**
	 * Scrolls smoothly to the page. Pages outside 0..childCount-1 are clamped.
	 */
	public void setCurrentPageAnimated(int page)
	{
		SnapToPage(ClampPage(page));
	}

	private int ClampPage(int page)
	{
		int last = getChildCount() - 1;
		if (page > last)
			page = last;
		if (page < 0)
			page = 0;
		return page;
	}

	private void SnapToPage(int page)
	{
		mScroller.abortAnimation();
		removeCallbacks(mScrollStep);

		mCurrentPage = page;
		int width = getWidth();
		int startX = getScrollX();
		int delta = page * width - startX;
		int duration = 0;
		if (width > 0)
			duration = PAGE_SNAP_DURATION * Math.min(Math.abs(delta), width) / width;

		mScroller.startScroll(startX, 0, delta, 0, duration);
		mSettling = true;
		post(mScrollStep);
	}

	private void StepScroll()
	{
		if (!mSettling)
			return;

		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), 0);
			postDelayed(mScrollStep, FRAME_DELAY);
		}
		else
		{
			mSettling = false;
			ArrayList<OnScrollListener> listeners = new ArrayList<OnScrollListener>(mListeners);
			for (OnScrollListener listener : listeners)
			{
				listener.onViewScrollFinished(mCurrentPage);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		ArrayList<OnScrollListener> listeners = new ArrayList<OnScrollListener>(mListeners);
		for (OnScrollListener listener : listeners)
		{
			listener.onScroll(l);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				child.measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				child.layout(i * width, 0, (i + 1) * width, height);
		}

		// a new width moves the pages, so the current one is put back in view; a running settle
		// ends there and still reports it
		if (width != mLastLayoutWidth)
		{
			mLastLayoutWidth = width;
			if (mTouchState != TOUCH_STATE_HORIZONTAL)
			{
				mScroller.abortAnimation();
				scrollTo(mCurrentPage * width, 0);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!mAllowDragging || getChildCount() == 0)
			return false;

		AddMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			StartTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST)
				CheckStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState != TOUCH_STATE_HORIZONTAL)
			{
				mTouchState = TOUCH_STATE_REST;
				ClearTracking();
			}
			break;
		}
		return mTouchState == TOUCH_STATE_HORIZONTAL;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mAllowDragging || getChildCount() == 0)
			return false;

		AddMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			StartTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST)
				CheckStartDrag(ev);
			if (mTouchState == TOUCH_STATE_HORIZONTAL)
			{
				int dx = (int) (mLastMotionX - ev.getX());
				mLastMotionX -= dx;
				int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
				int newX = Math.max(0, Math.min(maxX, getScrollX() + dx));
				scrollTo(newX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_HORIZONTAL)
			{
				SnapAfterDrag(GetXVelocity());
			}
			mTouchState = TOUCH_STATE_REST;
			ClearTracking();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_HORIZONTAL)
				SnapAfterDrag(0);
			mTouchState = TOUCH_STATE_REST;
			ClearTracking();
			break;
		}
		return true;
	}

	/**
	 * A touch during a settle stops it where it is and takes over as a drag.
	 */
	private void StartTouch(MotionEvent ev)
	{
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastMotionX = mDownX;
		if (mSettling)
		{
			mScroller.abortAnimation();
			removeCallbacks(mScrollStep);
			mSettling = false;
			mTouchState = TOUCH_STATE_HORIZONTAL;
		}
		else if (mTouchState != TOUCH_STATE_HORIZONTAL)
		{
			mTouchState = TOUCH_STATE_REST;
		}
	}

	/**
	 * A move past the touch slop that is more horizontal than vertical starts a drag; a vertical
	 * one leaves the rest of the gesture to the children.
	 */
	private void CheckStartDrag(MotionEvent ev)
	{
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy))
		{
			mTouchState = TOUCH_STATE_HORIZONTAL;
			mLastMotionX = (dx > 0) ? mDownX + mTouchSlop : mDownX - mTouchSlop;
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
		else if (Math.abs(dy) > mTouchSlop)
		{
			mTouchState = TOUCH_STATE_VERTICAL;
		}
	}

	/**
	 * A fast release goes to the next page edge in its direction (a positive velocity moves
	 * right, towards the previous page); a slow one goes to the page most in view.
	 */
	private void SnapAfterDrag(int velocityX)
	{
		int width = getWidth();
		if (width <= 0)
		{
			SnapToPage(mCurrentPage);
			return;
		}

		int scrollX = getScrollX();
		int page;
		if (velocityX > mSnapVelocity)
			page = scrollX / width;
		else if (velocityX < -mSnapVelocity)
			page = (scrollX + width - 1) / width;
		else
			page = (scrollX + width / 2) / width;
		SnapToPage(ClampPage(page));
	}

	/**
	 * Keeps the last TRACK_SIZE positions of the gesture; a down starts a new one.
	 */
	private void AddMovement(MotionEvent ev)
	{
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			mTrackCount = 0;
		int i = mTrackCount % TRACK_SIZE;
		mTrackX[i] = ev.getX();
		mTrackTime[i] = ev.getEventTime();
		mTrackCount++;
	}

	private void ClearTracking()
	{
		mTrackCount = 0;
	}

	/**
	 * Pixels per second, positive to the right, from the first to the last tracked position within
	 * VELOCITY_WINDOW of the last one. A finger that rested longer than that before release gives 0.
	 */
	private int GetXVelocity()
	{
		if (mTrackCount < 2)
			return 0;

		int last = (mTrackCount - 1) % TRACK_SIZE;
		int oldest = last;
		int n = Math.min(mTrackCount, TRACK_SIZE);
		for (int k = 1; k < n; k++)
		{
			int idx = (last - k + TRACK_SIZE) % TRACK_SIZE;
			if (mTrackTime[last] - mTrackTime[idx] > VELOCITY_WINDOW)
				break;
			oldest = idx;
		}

		long dt = mTrackTime[last] - mTrackTime[oldest];
		if (dt <= 0)
			return 0;
		float v = (mTrackX[last] - mTrackX[oldest]) * 1000.0f / dt;
		return (int) Math.max(-mMaximumVelocity, Math.min(mMaximumVelocity, v));
	}
}
