/*
 * Plain holder of a device's ip and mac, not derived from Entity.
 */
package com.galdarix.internet.conditioner.app.bean;

public class DevFlag {
	public String ip;
	public String mac;

	public DevFlag() {
	};
	
	@Override
	public String toString() {
		return "ip: " + ip + "mac: " + mac;
	}
}
