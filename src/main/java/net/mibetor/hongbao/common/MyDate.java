/*
 * Formats today's date in the default time zone as yyyy-MM-dd, with US digits so it compares as a
 * plain string.
 */
package net.mibetor.hongbao.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyDate {
	/** Today as yyyy-MM-dd. */
	public static String getDateCurrEn() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
