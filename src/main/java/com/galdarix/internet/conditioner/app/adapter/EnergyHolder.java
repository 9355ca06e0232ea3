package com.galdarix.internet.conditioner.app.adapter;

import android.widget.TextView;

/**
 * Row view cache; energy_usetime is filled only for STEP_DAY. step is the step the row was built for.
 */
class EnergyHolder {
	TextView energy_used;
	TextView energy_day;
	TextView energy_usetime;
	String step;

}
