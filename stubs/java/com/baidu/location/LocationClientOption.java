/*
 * Stand-in for Baidu's location SDK (com.baidu.location, outside code): request options. Only the
 * GPS switch and the scan span change what LocationClient does; the rest name Baidu service
 * details that Android's location service has no use for.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** Repeat the report every scanSpan ms while started; below 1000 means report once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setAddrType(String addrType) {
	}

	public void disableCache(boolean disable) {
	}
}
