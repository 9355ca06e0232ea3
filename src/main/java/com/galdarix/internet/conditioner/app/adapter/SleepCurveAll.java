package com.galdarix.internet.conditioner.app.adapter;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.conditioner.app.widget.SleepShopLine;

/**
 * Row holder for the all-curves list, whose package-private fields SleepCurveAllLineAdapter fills
 * directly; toggle runs or stops the curve.
 */
class SleepCurveAll {
	TextView name;
	TextView time;
	TextView date;
	SleepShopLine image;
	ToggleButton toggle;
}
