/*
 * Groups devices under one groupName; addDev appends in call order and keeps duplicates.
 */
package com.galdarix.internet.conditioner.app.bean;

import java.util.ArrayList;

/**
 * 代表与设备绑定的类, 一个绑定包含多个设备
 */
public class DevBind extends Entity {

	public String groupName;
	public ArrayList<Dev> devs = new ArrayList<Dev>();

	public void addDev(Dev dev) {
		devs.add(dev);
	}
}
