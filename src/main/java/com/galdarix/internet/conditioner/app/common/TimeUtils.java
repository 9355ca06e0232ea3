package com.galdarix.internet.conditioner.app.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** The current time as "yyyyMMddHHmmss" (the voice request's tty_dt). */
	public static String getDateFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
