package com.velnero.calendar;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.CalendarContract;

public class HInstances {

	/**
	 * Column indices for instances queries
	 */
	public static final int COLUMN_IDX_ALL_DAY = 0;
	public static final int COLUMN_IDX_BEGIN = 1;
	public static final int COLUMN_IDX_END = 2;
	public static final int COLUMN_IDX_EVENT_ID = 3;
	public static final int COLUMN_IDX_DURATION = 4;

	public static final @SuppressLint("NewApi")
	Uri getUri_When()
			/**
			 * The content:// style URL for querying instances in a time range.
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return Uri.parse(HCalendars.getUriString("content://%s/instances/when"));
		else
			return CalendarContract.Instances.CONTENT_URI;

	}

	public static final @SuppressLint("NewApi")
	Uri getUri_WhenByDay()
			/**
			 * The content:// style URL for querying instances in a range of days.
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return Uri.parse(HCalendars.getUriString("content://%s/instances/whenbyday"));
		else
			return CalendarContract.Instances.CONTENT_BY_DAY_URI;

	}

	public static final @SuppressLint("NewApi")
	Uri  getUri_Search()
			/**
			 * The content:// style URL for searching instances in a time range.
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return Uri.parse(HCalendars.getUriString("content://%s/instances/search"));
		else
			return CalendarContract.Instances.CONTENT_SEARCH_URI;

	}

	public static final @SuppressLint("NewApi")
	Uri  getUri_SearchByDay()
			/**
			 * The content:// style URL for searching instances in a range of days.
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return Uri.parse(HCalendars.getUriString("content://%s/instances/searchbyday"));
		else
			return CalendarContract.Instances.CONTENT_SEARCH_BY_DAY_URI;

	}

	public static @SuppressLint("InlinedApi")
	String getField_CalendarID() /* getting the colname of the CalendarID remember to add the table name to the queries */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return "Calendars._id";
		else
			return CalendarContract.Instances.CALENDAR_ID;
	}

	public static @SuppressLint("InlinedApi")
	String getField_EventID() /* getting the colname of the event ID */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return "event_id";
		else
			return CalendarContract.Instances.EVENT_ID;
	}


	public static @SuppressLint("InlinedApi")
	String getField_Begin()
			/**
			 * The begin time of the instance, in UTC milliseconds
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return "begin";
		else
			return CalendarContract.Instances.BEGIN;
	}

	@SuppressLint("NewApi")
	public static String getField_End()
			/**
			 * The end time of the instance, in UTC milliseconds
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return "end";
		else
			return CalendarContract.Instances.END;
	}



	public static final @SuppressLint("NewApi")
	String getDefaultSort()
			/**
			 * The default sort order for this table
			 */
	{
		return "startDay ASC, startMinute ASC";
	}
	
	public static final @SuppressLint("NewApi")
	String[] getFields_Event()
			/**
			 * The projection of Events columns to pass to the instances table.
			 */
	{
		int sdkNumber=android.os.Build.VERSION.SDK_INT;
		if (sdkNumber < 14)
			return new String[] {
		CalendarContract.Instances.ALL_DAY,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.DURATION,
		/* The following are from the Events table */
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.HAS_ALARM,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.STATUS,
		CalendarContract.Instances._ID
		};		
		else
			return new String[] {
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.DURATION,
		/* The following are from the Events table */
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.HAS_ALARM,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.STATUS,
		CalendarContract.Instances._ID
		};
	}
}
