/*
 * HorizontalScrollView whose scrolling can be turned off; while off it neither intercepts nor
 * handles touches, so the whole gesture stays with the child.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Holds the sleep curve. MoveLine switches scrolling off while a point is dragged.
 */
public class HorizontalScrollViewCustom extends HorizontalScrollView {
	/**
	 * Starts true, so the view scrolls normally until it is told otherwise.
	 */
	private boolean canMove = true;

	public HorizontalScrollViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When false, && never reaches super, so the scroll view sees none of the touch events.
		return canMove && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canMove && super.onTouchEvent(ev);
	}
}
