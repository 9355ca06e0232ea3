package com.galdarix.internet.conditioner.app.adapter;

import android.widget.TextView;

/**
 * Row view cache; energy_usetime is filled only for STEP_DAY.
 */
class EnergyHolder {
	TextView energy_used;
	TextView energy_day;
	TextView energy_usetime;

}
