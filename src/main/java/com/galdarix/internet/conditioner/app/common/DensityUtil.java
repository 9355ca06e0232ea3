/*
 * Converts dp to whole pixels, rounding to nearest: 10.3 dp at density 1.5 gives 15.
 */
package com.galdarix.internet.conditioner.app.common;

import android.content.Context;

public class DensityUtil {

	public static int dip2px(Context ctx, float dpValue) {
		return (int) (dpValue * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
