package com.velnero.calendar;

import android.graphics.Paint;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time shown in separate TextViews (year, month, day, hour, minute, am/pm, weekday)
 * and stepped one field at a time by drags on the touch field. The field to step is picked with
 * setActiveYear/Month/Day/Hour/Min; incValue and decValue then step it and tell the caller what
 * changed. Fields roll on their own: the minute wraps 55 -> 00 without changing the hour and the
 * hour wraps 23 -> 00 without changing the day.
 * An end date has two rows for its time (one-day and two-day layouts); setFlipperTimeOneDay and
 * setFlipperTimeTwoDay pick the row in use.
 */
public class FlipperDate {

	/** incValue/decValue results: nothing stepped, a date field, the minutes, the hour */
	static final int STEP_NONE = -1;
	static final int STEP_DATE = 0;
	static final int STEP_MIN = 5;
	static final int STEP_HOUR = 60;

	private static final int FIELD_NONE = 0;
	private static final int FIELD_YEAR = 1;
	private static final int FIELD_MONTH = 2;
	private static final int FIELD_DAY = 3;
	private static final int FIELD_HOUR = 4;
	private static final int FIELD_MIN = 5;

	private GregorianCalendar date;
	private int activeField;
	private boolean clock24h;

	private TextView tvYear, tvMonth, tvDay, tvDow;
	private TextView tvHour1, tvMin1, tvAmPm1;
	private TextView tvHour2, tvMin2, tvAmPm2;
	// the time row in use, row 1 or row 2
	private TextView tvHour, tvMin, tvAmPm;

	/**
	 * Any view after day may be null; a date without time passes null for all time views. Without
	 * an am/pm view the time is shown on the 24-hour clock.
	 */
	public FlipperDate(TextView year, TextView month, TextView day,
			TextView hour, TextView min, TextView ampm,
			TextView hour2, TextView min2, TextView ampm2,
			TextView dow) {
		tvYear = year;
		tvMonth = month;
		tvDay = day;
		tvHour1 = hour;
		tvMin1 = min;
		tvAmPm1 = ampm;
		tvHour2 = hour2;
		tvMin2 = min2;
		tvAmPm2 = ampm2;
		tvDow = dow;
		tvHour = tvHour1;
		tvMin = tvMin1;
		tvAmPm = tvAmPm1;
		clock24h = (ampm == null && ampm2 == null);
		date = new GregorianCalendar();
		activeField = FIELD_NONE;
	}

	/**
	 * Keeps a copy of the given date, with its time zone.
	 */
	public void setDate(GregorianCalendar date) {
		this.date = (GregorianCalendar) date.clone();
		show();
	}

	/**
	 * Sets the date and keeps the time of day.
	 * @param month Month number, starting at 0
	 */
	public void setDate(int year, int month, int day) {
		date.set(year, month, day);
		show();
	}

	/**
	 * The date itself, not a copy: clone it before changing it.
	 */
	public GregorianCalendar getDate() {
		return date;
	}

	public void setTime(int hour, int min, int sec, int msec) {
		date.set(Calendar.HOUR_OF_DAY, hour);
		date.set(Calendar.MINUTE, min);
		date.set(Calendar.SECOND, sec);
		date.set(Calendar.MILLISECOND, msec);
		show();
	}

	/**
	 * Moves the shown date and time into the given zone unchanged.
	 */
	public void setTimeZone(TimeZone tz) {
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int min = date.get(Calendar.MINUTE);
		int sec = date.get(Calendar.SECOND);
		int msec = date.get(Calendar.MILLISECOND);
		date.setTimeZone(tz);
		date.set(year, month, day, hour, min, sec);
		date.set(Calendar.MILLISECOND, msec);
		show();
	}

	public void setActiveYear() {
		setActive(FIELD_YEAR, tvYear);
	}

	public void setActiveMonth() {
		setActive(FIELD_MONTH, tvMonth);
	}

	public void setActiveDay() {
		setActive(FIELD_DAY, tvDay);
	}

	public void setActiveHour() {
		setActive(FIELD_HOUR, tvHour);
	}

	public void setActiveMin() {
		setActive(FIELD_MIN, tvMin);
	}

	public void setInactive() {
		activeField = FIELD_NONE;
		underline(tvYear, false);
		underline(tvMonth, false);
		underline(tvDay, false);
		underline(tvHour1, false);
		underline(tvMin1, false);
		underline(tvHour2, false);
		underline(tvMin2, false);
	}

	/**
	 * Steps the active field up: a date field by one with carry, the minutes by 5 and the hour by
	 * one, both rolling on their own.
	 * @return STEP_NONE when no field is active, else STEP_DATE, STEP_MIN or STEP_HOUR
	 */
	public int incValue() {
		int result = STEP_DATE;
		switch (activeField) {
		case FIELD_YEAR:
			date.add(Calendar.YEAR, 1);
			break;
		case FIELD_MONTH:
			date.add(Calendar.MONTH, 1);
			break;
		case FIELD_DAY:
			date.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case FIELD_HOUR:
			date.set(Calendar.HOUR_OF_DAY, (date.get(Calendar.HOUR_OF_DAY) + 1) % 24);
			result = STEP_HOUR;
			break;
		case FIELD_MIN:
			date.set(Calendar.MINUTE, (date.get(Calendar.MINUTE) + 5) % 60);
			result = STEP_MIN;
			break;
		default:
			return STEP_NONE;
		}
		show();
		return result;
	}

	/**
	 * Steps the active field down, like incValue. A date field is not stepped below the floor:
	 * then nothing changes and STEP_NONE is returned.
	 * @param floor The earliest date allowed, or null
	 */
	public int decValue(GregorianCalendar floor) {
		int result = STEP_DATE;
		GregorianCalendar before = (GregorianCalendar) date.clone();
		switch (activeField) {
		case FIELD_YEAR:
			date.add(Calendar.YEAR, -1);
			break;
		case FIELD_MONTH:
			date.add(Calendar.MONTH, -1);
			break;
		case FIELD_DAY:
			date.add(Calendar.DAY_OF_MONTH, -1);
			break;
		case FIELD_HOUR:
			date.set(Calendar.HOUR_OF_DAY, (date.get(Calendar.HOUR_OF_DAY) + 23) % 24);
			result = STEP_HOUR;
			break;
		case FIELD_MIN:
			date.set(Calendar.MINUTE, (date.get(Calendar.MINUTE) + 55) % 60);
			result = STEP_MIN;
			break;
		default:
			return STEP_NONE;
		}
		if (result == STEP_DATE && floor != null && date.before(floor)) {
			date = before;
			return STEP_NONE;
		}
		show();
		return result;
	}

	/**
	 * The end of a one-day event follows its start, which has just stepped its minutes up to
	 * startMin: 5 minutes later, or 55 minutes earlier when the start wrapped past 55.
	 */
	public void rollTimeBy5MinPlus(int startMin) {
		date.add(Calendar.MINUTE, (startMin < 5) ? -55 : 5);
		show();
	}

	/**
	 * The end of a one-day event follows its start 5 minutes back.
	 */
	public void rollTimeBy5MinMinus() {
		date.add(Calendar.MINUTE, -5);
		show();
	}

	/**
	 * The end of a one-day event follows its start, which has just stepped its hour up to
	 * startHour: one hour later, or 23 hours earlier when the start wrapped to 0.
	 */
	public void rollTimeByHourPlus(int startHour) {
		date.add(Calendar.HOUR_OF_DAY, (startHour == 0) ? -23 : 1);
		show();
	}

	/**
	 * As rollTimeByHourPlus, downwards: 23 hours later when the start wrapped to 23.
	 */
	public void rollTimeByHourMinus(int startHour) {
		date.add(Calendar.HOUR_OF_DAY, (startHour == 23) ? 23 : -1);
		show();
	}

	/**
	 * Used on the start when the end's minutes wrapped to 00.
	 */
	public void zeroMin() {
		date.set(Calendar.MINUTE, 0);
		show();
	}

	/**
	 * Used on the start when the end's hour wrapped to 0.
	 */
	public void zeroHour() {
		date.set(Calendar.HOUR_OF_DAY, 0);
		show();
	}

	/**
	 * Used on the start of a one-day event: a time after the end's is set back to the end's.
	 */
	public void setTimeMax(GregorianCalendar max) {
		if (date.after(max)) {
			date.set(Calendar.HOUR_OF_DAY, max.get(Calendar.HOUR_OF_DAY));
			date.set(Calendar.MINUTE, max.get(Calendar.MINUTE));
			date.set(Calendar.SECOND, max.get(Calendar.SECOND));
			date.set(Calendar.MILLISECOND, max.get(Calendar.MILLISECOND));
			show();
		}
	}

	public void setFlipperTimeOneDay() {
		tvHour = tvHour1;
		tvMin = tvMin1;
		tvAmPm = tvAmPm1;
		show();
	}

	public void setFlipperTimeTwoDay() {
		tvHour = tvHour2;
		tvMin = tvMin2;
		tvAmPm = tvAmPm2;
		show();
	}

	private void setActive(int field, TextView tv) {
		setInactive();
		activeField = field;
		underline(tv, true);
	}

	// The field being stepped is underlined
	private static void underline(TextView tv, boolean on) {
		if (tv == null) return;
		if (on) {
			tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	private static String twoDigits(int x) {
		return (x < 10) ? "0" + x : "" + x;
	}

	private void show() {
		if (tvYear != null) tvYear.setText(Integer.toString(date.get(Calendar.YEAR)));
		if (tvMonth != null) tvMonth.setText(twoDigits(date.get(Calendar.MONTH) + 1));
		if (tvDay != null) tvDay.setText(twoDigits(date.get(Calendar.DAY_OF_MONTH)));
		if (tvDow != null) {
			tvDow.setText(DateHelper.dowShort(tvDow.getContext(), date.get(Calendar.DAY_OF_WEEK),
					Preferences.getLocalesFromSystem()));
		}
		if (tvHour != null) {
			int hour = date.get(Calendar.HOUR_OF_DAY);
			if (clock24h) {
				tvHour.setText(twoDigits(hour));
			} else {
				// 12-hour clock: 0 and 12 show as 12
				tvHour.setText(Integer.toString((hour % 12 == 0) ? 12 : hour % 12));
			}
		}
		if (tvMin != null) tvMin.setText(twoDigits(date.get(Calendar.MINUTE)));
		if (tvAmPm != null) tvAmPm.setText((date.get(Calendar.AM_PM) == Calendar.AM) ? "am" : "pm");
	}
}
