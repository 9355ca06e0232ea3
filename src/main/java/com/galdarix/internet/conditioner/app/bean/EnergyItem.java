package com.galdarix.internet.conditioner.app.bean;

/**
 * One bucket of an energy query: its date label, the energy in kWh and the running hours.
 */
public class EnergyItem extends Base {

	public String date;
	public float value;
	public String time;

	public EnergyItem() {
	}

	public EnergyItem(String date, float value, String time) {
		this.date = date;
		this.value = value;
		this.time = time;
	}
}
