/*
 * Pages horizontally over its children by scrolling this view, not by moving the children.
 * onMeasure gives each child the full size and keeps the scroll on mCurScreen, and onLayout sets
 * the children side by side. Touch moves follow the finger directly; on lift, snapToScreen picks a
 * page from the fling speed or the nearest page and animates there with the Scroller, driven by
 * computeScroll. mSnapDuration links snapToScreen and computeScroll so that onViewChangeEnd fires
 * once, after the animation.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.galdarix.internet.conditioner.app.listener.OnViewChangeListener;

/**
 * Horizontal pager over its XML children: each child is one full-width page, and a swipe or fling
 * snaps to the neighbouring page. The listener hears the new page index, then the start and end of
 * the snap animation.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling speed in pixels per second that turns a page even on a short swipe.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnViewChangeListener mListener;
	private int mCurScreen;
	private float mLastMotionX;
	private boolean mDragging;
	/**
	 * -1 while no snap awaits its end report.
	 */
	private long mSnapDuration = -1;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		// Keeps the current page in view after a size change.
		scrollTo(mCurScreen * getMeasuredWidth(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
				left += child.getMeasuredWidth();
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mSnapDuration >= 0) {
			long duration = mSnapDuration;
			mSnapDuration = -1;
			if (mListener != null) {
				mListener.onViewChangeEnd(duration);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch landing during a snap animation is taken at once, so the page can be caught
			// mid-flight.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal movement past the slop is taken; vertical moves stay with the
			// children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		default:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// mSnapDuration stays set, so the next computeScroll still reports the end of the
			// cut-short snap.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// deltaX is positive when the finger moves left, scrolling toward later pages; the
			// target is clamped between the first and last page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int target = Math.max(0, Math.min(max, getScrollX() + deltaX));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity is a rightward fling, which goes back one page; 800 px/s on page 2
			// snaps to page 1.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				int width = Math.max(1, getWidth());
				// Nearest page: with a width of 1000 and scrollX 1600, (1600 + 500) / 1000 = 2.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// 2 ms per pixel of travel, so a 500 px snap takes 1000 ms.
		int duration = Math.abs(delta) * 2;
		mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		mSnapDuration = duration;
		if (mListener != null) {
			mListener.onViewChangeStart(duration, whichScreen);
		}
		// onViewChangeStart fires on every snap, but OnViewChange only when the page index
		// changes.
		if (whichScreen != mCurScreen) {
			boolean toRight = whichScreen > mCurScreen;
			mCurScreen = whichScreen;
			if (mListener != null) {
				mListener.OnViewChange(whichScreen, toRight);
			}
		}
		invalidate();
	}
}
