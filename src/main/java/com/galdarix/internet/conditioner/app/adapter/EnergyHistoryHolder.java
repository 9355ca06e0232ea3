/*
 * Caches a row's date, energy and optional hours text views.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.widget.TextView;

class EnergyHistoryHolder {
	TextView date;
	TextView energy;
	TextView time;
}
