/*
 * Groups two text views and two image views that belong to one row.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class WiFiViewHolder {  
	
	TextView wifi_name;
	TextView wifisSignal;
	ImageView boundWifiButton;
	ImageView boundWifiSelect;
}
