/*
 * Holds one shop row's views so SleepCurveShopAdapter can reuse them through the view tag.
 */
package com.galdarix.internet.conditioner.app.adapter;

import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.conditioner.app.widget.SleepShopLine;

class SleepShop {
	TextView name;
	TextView time;
	TextView date;
	Button down;
	SleepShopLine image;
}
