package com.galdarix.internet.conditioner.app.bean;

import java.util.List;

/**
 * A sleep temperature curve. data is "HH:mm,temp,HH:mm,temp,...", week a comma list of days
 * "1".."7" (1 = Monday), time the point the curve is running at.
 */
public class SleepLine extends Entity {

	public boolean isExecute;
	/**
	 * System curves are read-only.
	 */
	public boolean isSystemSleepLine;

	private String name;
	private String data;
	private String week;
	private String time;
	private List<Temperature> temperatures;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<Temperature> getTemperatures() {
		return temperatures;
	}

	public void setTemperatures(List<Temperature> temperatures) {
		this.temperatures = temperatures;
	}
}
