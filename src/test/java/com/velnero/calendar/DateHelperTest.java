/*
 * Checks DateHelper's time text: in 12-hour mode hours 0 and 12 both print as 12, with am/pm in
 * the long form and a/p in the short form, while 24-hour mode prints midnight as 00.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class DateHelperTest {

	@Test
	public void theTwelveHourClockShowsMidnightAndNoonAsTwelve() {
		GregorianCalendar midnight = new GregorianCalendar(2026, 0, 1, 0, 5);
		GregorianCalendar noon = new GregorianCalendar(2026, 0, 1, 12, 5);
		assertEquals("12:05am", DateHelper.getTimeFormatted(midnight, false));
		assertEquals("12:05a", DateHelper.getTimeFormattedShort(midnight, false));
		assertEquals("12:05pm", DateHelper.getTimeFormatted(noon, false));
		assertEquals("12:05p", DateHelper.getTimeFormattedShort(noon, false));
		assertEquals("00:05", DateHelper.getTimeFormatted(midnight, true));
	}
}
