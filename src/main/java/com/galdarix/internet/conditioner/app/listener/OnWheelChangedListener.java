package com.galdarix.internet.conditioner.app.listener;

import com.galdarix.internet.conditioner.app.widget.WheelView;

/**
 *         Wheel changed listener interface.
 *         <p>
 *         The onChanged() method is called whenever current wheel positions is
 *         changed:
 *         </p>
 *         Wheel view
 *         </p>
 *         oldValue
 *         </p>
 *         newValue
 */
public interface OnWheelChangedListener {
	/**
	 * Both old and new positions are passed, so listeners need not track the previous position
	 * themselves.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
