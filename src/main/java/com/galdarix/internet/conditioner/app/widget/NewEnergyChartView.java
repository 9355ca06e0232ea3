package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search result's chart; it draws as EnergyChartView does.
 */
public class NewEnergyChartView extends EnergyChartView {

	public NewEnergyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
