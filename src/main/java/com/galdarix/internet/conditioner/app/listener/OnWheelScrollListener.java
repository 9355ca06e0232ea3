package com.galdarix.internet.conditioner.app.listener;

import com.galdarix.internet.conditioner.app.widget.WheelView;

/**
 *         Wheel scrolled listener interface.
 *         <p>
 *         The onScrollingStarted() method is called when the wheel view start
 *         scroll.
 *         </p>
 *         The onScrollingFinished() method is called when the wheel view stop
 *         scroll.
 *         </p>
 *         Wheel view
 */
public interface OnWheelScrollListener {
	/**
	 * The wheel is passed to both calls, so one listener can serve several wheels.
	 */
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
