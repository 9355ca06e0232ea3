package com.galdarix.internet.conditioner.app.bean;

/**
 * Reply to AppUpdateService/getApp: the newest version code, whether updating is required
 * ("1" required, "2" optional) and where the package is downloaded.
 */
public class Update extends Entity {
	public int appversion;
	public String ismust;
	public String apppath;
}
