/*
 * Stand-in for Baidu's location SDK (com.baidu.location, outside code): one position report,
 * carrying the city name Android's Geocoder gave for it.
 */
package com.baidu.location;

public class BDLocation {

	private final String mCity;

	BDLocation(String city) {
		mCity = city;
	}

	/** Full city name such as "北京市"; null when unknown. */
	public String getCity() {
		return mCity;
	}
}
