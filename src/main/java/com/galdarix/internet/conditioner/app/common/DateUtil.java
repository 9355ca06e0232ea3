package com.galdarix.internet.conditioner.app.common;

import java.util.Calendar;

public class DateUtil {

	/** Days in the month; month runs from 1 to 12. */
	public static int getMaxDayOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
