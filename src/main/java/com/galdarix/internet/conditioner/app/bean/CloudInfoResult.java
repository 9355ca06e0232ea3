/*
 * Result subclass whose public string fields carry a weather report for one city, keyed by cityid.
 */
package com.galdarix.internet.conditioner.app.bean;

public class CloudInfoResult extends Result {
	public String time;
	public String wd;
	public String sd;
	public String ws;
	public String weather, city;
	public String temp;
	public String cityid;
	public String wse;
	public String radar;
}
