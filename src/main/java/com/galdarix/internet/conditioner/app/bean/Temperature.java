package com.galdarix.internet.conditioner.app.bean;

/**
 * One point of a sleep curve: "HH:mm" and the set temperature; 0 means no set point.
 */
public class Temperature extends Base {

	public String time;
	public int temperature;

	public Temperature(String time, int temperature) {
		this.time = time;
		this.temperature = temperature;
	}
}
