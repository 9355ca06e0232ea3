/*
 * Caches a search row's date, energy and hours text views.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.widget.TextView;

class EnergySearchInfo {
	TextView energy_used;
	TextView energy_date;
	TextView energy_usetime;
}
