package com.velnero.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Static helpers for formatting GregorianCalendar values. Month numbers follow Calendar's 0-based
 * numbering (JANUARY is 0) throughout.
 */
public class DateHelper {
	
	/**
	 * Adds one leading zero below 10, so 7 becomes "07" and 12 stays "12". Negative values are not
	 * padded, so -3 stays "-3".
	 */
	private static String twoDigits (int x)
	{
		return (x<10) ? "0"+x : ""+x;
	}
	
	/**
	 * Produces "dd.MM.yyyy,HH:mm". MONTH is 0-based, so the +1 turns index 2 into "03". The year
	 * is not padded.
	 */
	public static String getStrDateTime(GregorianCalendar date)
	{
		return 
			twoDigits(date.get(Calendar.DAY_OF_MONTH)) + "." + 
			twoDigits(date.get(Calendar.MONTH) + 1) + "." + 
			date.get(Calendar.YEAR) + "," + 
			twoDigits(date.get(Calendar.HOUR_OF_DAY)) + ":" + 
			twoDigits(date.get(Calendar.MINUTE));
	}
	
	public static String getStrDate(GregorianCalendar date)
	{
		return 
			twoDigits(date.get(Calendar.DAY_OF_MONTH)) + "." + 
			twoDigits(date.get(Calendar.MONTH) + 1) + "." + 
			date.get(Calendar.YEAR);
	}
	
	public static String getStrTime(GregorianCalendar date)
	{
		return 
			twoDigits(date.get(Calendar.HOUR_OF_DAY)) + ":" + 
			twoDigits(date.get(Calendar.MINUTE));

	}
	
	/**
	 * The system path cuts the locale's medium name to at most 3 characters. A null ctx forces the
	 * system path, because the resource path needs a Context. An unknown day yields the Monday
	 * string.
	 */
	public static String dowShort (Context ctx, int day_of_week, boolean from_system)
	{
		String res = "";
		if (from_system || ctx == null) {
			res = DateUtils.getDayOfWeekString(day_of_week, DateUtils.LENGTH_MEDIUM);
			if (res.length() > 3)
				res = res.substring(0, 3);
		}
		else {
			switch (day_of_week)
			{
				case GregorianCalendar.MONDAY: res = ctx.getString(R.string.dow_short_monday); break;
				case GregorianCalendar.TUESDAY: res = ctx.getString(R.string.dow_short_tuesday); break;
				case GregorianCalendar.WEDNESDAY: res = ctx.getString(R.string.dow_short_wednesday); break;
				case GregorianCalendar.THURSDAY: res = ctx.getString(R.string.dow_short_thursday); break;
				case GregorianCalendar.FRIDAY: res = ctx.getString(R.string.dow_short_friday); break;
				case GregorianCalendar.SATURDAY: res = ctx.getString(R.string.dow_short_saturday); break;
				case GregorianCalendar.SUNDAY: res = ctx.getString(R.string.dow_short_sunday); break;
				default: res = ctx.getString(R.string.dow_short_monday);
			}
		}
		return res;
	}
	
	/**
	 * With from_system false, the names are fixed English strings whatever the device locale. An
	 * unknown value gives "Monday".
	 */
	public static String dowLong (int day_of_week, boolean from_system)
	{
		String res = "";
		if (from_system) 
			res = DateUtils.getDayOfWeekString(day_of_week, DateUtils.LENGTH_LONG);
		else {
			switch (day_of_week)
			{
				case GregorianCalendar.MONDAY: res = "Monday"; break;
				case GregorianCalendar.TUESDAY: res = "Tuesday"; break;
				case GregorianCalendar.WEDNESDAY: res = "Wednesday"; break;
				case GregorianCalendar.THURSDAY: res = "Thursday"; break;
				case GregorianCalendar.FRIDAY: res = "Friday"; break;
				case GregorianCalendar.SATURDAY: res = "Saturday"; break;
				case GregorianCalendar.SUNDAY: res = "Sunday"; break;
				default: res = "Monday";
			}
		}
		
		return res;
	}
	
	/**
	 * month is 0..11. The system name is cut to 3 characters. On the fixed English path, a value
	 * outside the range gives "Jan".
	 */
	public static String monShort (int month, boolean from_system)
	{
		String res = "";
		if (from_system) {
			res = DateUtils.getMonthString(month, DateUtils.LENGTH_MEDIUM);
			if (res.length() > 3)
				res = res.substring(0, 3);
		}
		else {
			switch (month)
			{
				case GregorianCalendar.JANUARY: res = "Jan"; break;
				case GregorianCalendar.FEBRUARY: res = "Feb"; break;
				case GregorianCalendar.MARCH: res = "Mar"; break;
				case GregorianCalendar.APRIL: res = "Apr"; break;
				case GregorianCalendar.MAY: res = "May"; break;
				case GregorianCalendar.JUNE: res = "Jun"; break;
				case GregorianCalendar.JULY: res = "Jul"; break;
				case GregorianCalendar.AUGUST: res = "Aug"; break;
				case GregorianCalendar.SEPTEMBER: res = "Sep"; break;
				case GregorianCalendar.OCTOBER: res = "Oct"; break;
				case GregorianCalendar.NOVEMBER: res = "Nov"; break;
				case GregorianCalendar.DECEMBER: res = "Dec"; break;
				default: res = "Jan";
			}
		}
		return res;
	}
	
	public static String monShort (GregorianCalendar date, boolean from_system)
	{
		return monShort(date.get(Calendar.MONTH), from_system);
	}
	
	public static String monLong (int month, boolean from_system)
	{
		String res = "";
		if (from_system)
			res = DateUtils.getMonthString(month, DateUtils.LENGTH_LONG);
		else {
			switch (month)
			{
				case GregorianCalendar.JANUARY: res = "January"; break;
				case GregorianCalendar.FEBRUARY: res = "February"; break;
				case GregorianCalendar.MARCH: res = "March"; break;
				case GregorianCalendar.APRIL: res = "April"; break;
				case GregorianCalendar.MAY: res = "May"; break;
				case GregorianCalendar.JUNE: res = "June"; break;
				case GregorianCalendar.JULY: res = "July"; break;
				case GregorianCalendar.AUGUST: res = "August"; break;
				case GregorianCalendar.SEPTEMBER: res = "September"; break;
				case GregorianCalendar.OCTOBER: res = "October"; break;
				case GregorianCalendar.NOVEMBER: res = "November"; break;
				case GregorianCalendar.DECEMBER: res = "December"; break;
				default: res = "January";
			}
		}
		return res;
	}
	
	/**
	 * mon_num uses Calendar numbering, 0 to 11. Any other value yields the January string. ctx
	 * must not be null.
	 */
	public static String monLong2 (int mon_num, Context ctx)
	{
		String res = "";
		
		switch (mon_num)
		{
			case GregorianCalendar.JANUARY: res = ctx.getString(R.string.mon_january); break;
			case GregorianCalendar.FEBRUARY: res = ctx.getString(R.string.mon_february); break;
			case GregorianCalendar.MARCH: res = ctx.getString(R.string.mon_march); break;
			case GregorianCalendar.APRIL: res = ctx.getString(R.string.mon_april); break;
			case GregorianCalendar.MAY: res = ctx.getString(R.string.mon_may); break;
			case GregorianCalendar.JUNE: res = ctx.getString(R.string.mon_june); break;
			case GregorianCalendar.JULY: res = ctx.getString(R.string.mon_july); break;
			case GregorianCalendar.AUGUST: res = ctx.getString(R.string.mon_august); break;
			case GregorianCalendar.SEPTEMBER: res = ctx.getString(R.string.mon_september); break;
			case GregorianCalendar.OCTOBER: res = ctx.getString(R.string.mon_october); break;
			case GregorianCalendar.NOVEMBER: res = ctx.getString(R.string.mon_november); break;
			case GregorianCalendar.DECEMBER: res = ctx.getString(R.string.mon_december); break;
			default: res = ctx.getString(R.string.mon_january);
		}
		
		return res;
	}
	
	public static String monLong (GregorianCalendar date, boolean from_system)
	{
		return monLong(date.get(Calendar.MONTH), from_system);
	}
	
	/**
	 * Tells which occurrence of its weekday the date is within its month by stepping back one week
	 * until the month changes. For example, the 15th steps to the 8th and the 1st, then leaves the
	 * month, giving 3; the 1st to 7th give 1. The clone leaves the caller's date untouched.
	 */
	public static int countDOW(GregorianCalendar date)
	{
		GregorianCalendar date_tmp = (GregorianCalendar) date.clone();
		int res = 0;
		while (date_tmp.get(Calendar.MONTH) == date.get(Calendar.MONTH))
		{
			date_tmp.add(Calendar.DAY_OF_MONTH, -7);
			res++;
		}
		return res;
	}
	
	/**
	 * Return gregorian date object formatted as string: HH:MM (long version) in 24h or 12h format
	 * @param date Gregorian date/time
	 * @param clock24h If true 24h format is used, otherwise 12h format with am/pm
	 * @return hours:minutes / hours:minutes am/pm string
	 */
	static String getTimeFormatted(GregorianCalendar date, boolean clock24h)
	{
		String res = "";
		if (clock24h)
			res = twoDigits(date.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(date.get(Calendar.MINUTE));
		else {
			// 12-hour conversion: hours 13..23 become 1..11, 12 stays 12 and 0 becomes 12. The suffix comes from
			// the AM_PM field, and the hour is not padded, so 14:05 gives "2:05pm".
			int curr_hour24 = date.get(Calendar.HOUR_OF_DAY);
			if (curr_hour24 > 12)
				curr_hour24 -= 12;
			else if (curr_hour24 == 0)
				curr_hour24 = 12;
			res = curr_hour24 + ":" + twoDigits(date.get(Calendar.MINUTE)) + (date.get(Calendar.AM_PM) == GregorianCalendar.AM ? "am" : "pm");
		}
		return res;
	}
	
	/**
	 * Return gregorian date object formatted as string: HH:MM (short version, with 'a' or 'p' at the end) in 24h or 12h format
	 * @param date Gregorian date/time
	 * @param clock24h If true 24h format is used, otherwise 12h format with a/p
	 * @return hours:minutes / hours:minutes a/p string
	 */
	public static String getTimeFormattedShort(GregorianCalendar date, boolean clock24h)
	{
		String res = "";
		if (clock24h)
			res = twoDigits(date.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(date.get(Calendar.MINUTE));
		else {
			// Same conversion as getTimeFormatted, but with a one-letter suffix: 14:05 gives
			// "2:05p".
			int curr_hour24 = date.get(Calendar.HOUR_OF_DAY);
			if (curr_hour24 > 12)
				curr_hour24 -= 12;
			else if (curr_hour24 == 0)
				curr_hour24 = 12;
			res = curr_hour24 + ":" + twoDigits(date.get(Calendar.MINUTE)) + (date.get(Calendar.AM_PM) == GregorianCalendar.AM ? "a" : "p");
		}
		return res;
	}
	
	/**
	 * Return gregorian date/time object formatted as string: dd-MM-yyyy (or mm-dd-yyyy)
	 * @param date Gregorian date/time
	 * @param dayFirst If set to true dd comes first, if false mm comes first
	 * @param spacer Spacer
	 * @return DD-MM-YYYY / MM-DD-YYYY string
	 */
	static String getDateFormatted(GregorianCalendar date, boolean dayFirst, String spacer)
	{
		// The year is not padded, and spacer goes between all three parts. For example, day 7 of
		// month index 0 with dayFirst and "-" gives "07-01-" followed by the year.
		String res = "";
		if (dayFirst) 
			res = twoDigits(date.get(Calendar.DAY_OF_MONTH)) + spacer + twoDigits(date.get(Calendar.MONTH) + 1) + spacer + date.get(Calendar.YEAR) + "";
		else
			res = twoDigits(date.get(Calendar.MONTH) + 1) + spacer + twoDigits(date.get(Calendar.DAY_OF_MONTH)) + spacer + date.get(Calendar.YEAR) + "";
		return res;
	}
	
	/**
	 * Return event start date formatted as string in the long locale date format
	 * @param ctx Context of caller
	 * @param event The event from which start time date string is taken
	 * @return e.g. MonthName dd, YYYY
	 */
	static String getDateStartFormattedNice(Context ctx, HEvents event)
	{
		String res = "";
		
		// LONG style in the device's default locale. For all-day events the format uses UTC, so a
		// date held as UTC midnight is not shifted to a neighbouring day in the device time zone.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		if (event.getAllDay()) {
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		res = df.format(event.getStartTime().getTime());
		return res;
	}
	
	/**
	 * Return event end date formatted as string in the long locale date format
	 * @param ctx Context of caller
	 * @param event The event from which end time date string is taken
	 * @return e.g. MonthName dd, YYYY
	 */
	static String getDateEndFormattedNice(Context ctx, HEvents event)
	{
		String res = "";
		
		// Same time-zone rule as the start date, so the start and end of an all-day event are read
		// the same way.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		if (event.getAllDay()) {
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		res = df.format(event.getEndTime().getTime());
		return res;
	}
	
	/**
	 * Check if this month/year is current month/year
	 * @param year The year
	 * @param month The month
	 * @return true if this month is current month
	 */
	static boolean isThisCurrnentMonth(int year, int month) {
		// Compared with the current time in the default time zone. month must be 0-based to match.
		GregorianCalendar today = new GregorianCalendar();
		return year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH);
	}
	
	// Returns the gap as HH:MM; whole days are not included
	static String getGapBetweenEvents(GregorianCalendar date_first, GregorianCalendar date_second)
	{
		String res = "";
		
		// A negative or zero gap gives "00:00". Whole days are dropped and seconds are cut off.
		// For example, 93,900,000 ms is 1 day, 2 h and 5 min, which gives "02:05".
		long diff = date_second.getTimeInMillis() - date_first.getTimeInMillis();
		if (diff <= 0)
			res = "00:00";
		else {
			// 24*60*60*1000 = 86,400,000, which fits in an int before being combined with the long
			// diff.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			long diffHours = (diff - (diffDays * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			long diffMinutes = (diff - (diffDays * 24 * 60 * 60 * 1000) - (diffHours * 60 * 60 * 1000)) / (60 * 1000);
			String hoursStr = "";
			if (diffHours < 10)
				hoursStr = "0" + diffHours;
			else
				hoursStr = Long.toString(diffHours);
			String minsStr = "";
			if (diffMinutes < 10)
				minsStr = "0" + diffMinutes;
			else
				minsStr = Long.toString(diffMinutes);
			res = hoursStr + ":" + minsStr;
		}
		
		return res;
	}
}
