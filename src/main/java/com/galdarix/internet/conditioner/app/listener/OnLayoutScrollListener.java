/*
 * Declares a single no-argument callback, onScrolling, for implementers to be told of scrolling.
 */
package com.galdarix.internet.conditioner.app.listener;

public interface OnLayoutScrollListener {
	public void onScrolling();
}
