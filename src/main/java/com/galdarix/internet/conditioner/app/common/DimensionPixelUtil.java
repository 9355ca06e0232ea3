package com.galdarix.internet.conditioner.app.common;

import android.content.Context;
import android.util.TypedValue;

public class DimensionPixelUtil {

	/** The value in the given TypedValue unit (COMPLEX_UNIT_DIP, ...) as pixels of this screen. */
	public static float getDimensionPixelSize(int unit, float value, Context ctx) {
		return TypedValue.applyDimension(unit, value, ctx.getResources().getDisplayMetrics());
	}
}
