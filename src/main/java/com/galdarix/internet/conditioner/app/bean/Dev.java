/*
 * Bean for one device with name, type, group, location and mac; toString joins most of these.
 */
package com.galdarix.internet.conditioner.app.bean;

/**
 * 代表空调设备的类
 */
public class Dev extends Entity {

	public String name;
	public String type;
	public String groupName;
	public String groupId;
	public String mname;
	public String province;
	public String city;
	public String mac;

	@Override
	public String toString() {
		// mac is left out, and each label follows the previous value with no separator, e.g.
		// "name: Atype:B".
		return "name: " + name + "type:" + type + "mname:" + mname
				+ "province:" + province + "city:" + city + "groupName:"
				+ groupName + "groupId: " + groupId;
	}
}
