/*
 * Stand-in for Baidu's location SDK (com.baidu.location, outside code): the listener that
 * LocationClient calls on the main looper.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	/** Kept for the SDK's interface; this stand-in has no POI search and never calls it. */
	void onReceivePoi(BDLocation poiLocation);
}
