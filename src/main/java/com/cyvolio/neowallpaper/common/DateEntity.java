/*
 * Formats the device's current local date, optionally shifted by whole days, with a
 * SimpleDateFormat pattern the caller gives; getCurDate is getDate with a shift of 0.
 */
package com.cyvolio.neowallpaper.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Today's date, or a day counted from it, in a given pattern such as yyyyMMdd.
 */
public class DateEntity {

	public static String getCurDate(String pattern) {
		return getDate(0, pattern);
	}

	public static String getDate(int daysFromToday, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add carries over into the month and the year, so on the first of a month -1
		// gives the last day of the month before.
		calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}
}
