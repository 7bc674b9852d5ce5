/*
 * Wraps the calendar provider's alerts table, giving column names, state values and URIs for the
 * running SDK level, and reschedules alarms. rescheduleMissedAlarms queries alerts that are still
 * scheduled, whose alarm time falls within the past day and whose event end has not yet passed,
 * sorted by alarm time. It then calls scheduleAlarm once for each distinct time. scheduleAlarm
 * registers a wake-up wall-clock alarm that broadcasts a fixed custom action. The selection and
 * sort strings are built once at class load from the same field getters.
 */
package com.velnero.calendar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;

public class HCalendarAlerts {

/* ----------------------------------------------------------------------------------------------*\
 * Query projection items
\* ----------------------------------------------------------------------------------------------*/
	public static final String[] getCalendarAlertsFields() {
		// One projection mixes alert, event and reminder columns. Its order must match the
		// ALERT_INDEX_* constants, and the pre-14 literal names follow the same order.
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return new String[]{
						"_id", 
						"event_id", 
						"state",
						"title", 
						"description", 
						"selfAttendeeStatus", 
						"allDay",
						"alarmTime", 
						"minutes",
						"begin", 
						"end",
						"eventLocation", 
						"rrule",
						"hasAlarm",
						"calendar_id"
				};
		else // Android >=4.0
			return new String[]{
						CalendarAlerts._ID,					// Id			[0]
						CalendarAlerts.EVENT_ID, 			// Event_Id 	[1]
						CalendarAlerts.STATE,				// State		[2]
						Events.TITLE, 						// Title 
						Events.DESCRIPTION, 				// Description 
						Events.SELF_ATTENDEE_STATUS, 		// Self_Attendee_Status 
						Events.ALL_DAY,						// All_Day 		[6]
						CalendarAlerts.ALARM_TIME, 			// Alarm_Time 	[7]
						Reminders.MINUTES,					// Minutes		[8]
						CalendarAlerts.BEGIN,				// Dtstart 		[9]
						CalendarAlerts.END,					// Dtend		[10]
						Events.EVENT_LOCATION,				// Event_Location [11]
						Events.RRULE,						// rrule 		[12]
						Events.HAS_ALARM,					// has_alarm 	[13]
						Events.CALENDAR_ID					//				[14]
				};
	}
    /**
     * The constants are not listed in numeric order, but each value equals its column's position
     * in getCalendarAlertsFields; for example, ALERT_INDEX_EVENT_ID is 1.
     */
    public static final int ALERT_INDEX_ID         		= 0;
	public static final int ALERT_INDEX_STATE        	= 2;
	public static final int ALERT_INDEX_TITLE          	= 3;
	public static final int ALERT_INDEX_EVENT_DESCRIPTION = 4;
	public static final int ALERT_INDEX_SELF_ATTENDEE_STATUS = 5;
    public static final int ALERT_INDEX_EVENT_ID       	= 1;
    public static final int ALERT_INDEX_ALL_DAY       	= 6;
    public static final int ALERT_INDEX_ALARM_TIME      = 7;
    public static final int ALERT_INDEX_MINUTES         = 8;
    public static final int ALERT_INDEX_BEGIN      		= 9;
    public static final int ALERT_INDEX_END      		= 10;
    public static final int ALERT_INDEX_EVENT_LOCATION 	= 11;
    public static final int ALERT_INDEX_RRULE 			= 12;
    public static final int ALERT_HAS_ALARM 			= 13;
    public static final int ALERT_CALENDAR_ID			= 14;

	
/* ----------------------------------------------------------------------------------------------*\
 * Provider Uri definition
\* ----------------------------------------------------------------------------------------------*/
	@TargetApi(14)
	public static final Uri getUri() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return Uri.parse(HCalendars.getUriString("content://%s/calendar_alerts"));
	    } else { // Android >=4.0
	    	return CalendarAlerts.CONTENT_URI;
	    }
	}

	public static final String getField_ID(){
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "_id";
	    } else { // Android >=4.0
	    	return CalendarAlerts._ID;
	    }
	}
	
	private final static String TAG = "Gemini_CalendarAlerts";
	
	
	// Parameters used at whereParams[]
	private static final String WHERE_RESCHEDULE_MISSED_ALARMS = getField_State() + "=" 
			+ HCalendarAlerts.getValue_Scheduled() + " AND " + HCalendarAlerts.getField_AlarmTime() + "<? AND "
            + HCalendarAlerts.getField_AlarmTime() + ">? AND " + HCalendarAlerts.getField_End() + ">=?";
	/**
	 * Ascending order places equal alarm times next to each other, which the duplicate check in
	 * rescheduleMissedAlarms relies on.
	 */
	private static final String SORT_ORDER_ALARMTIME_ASC = HCalendarAlerts.getField_AlarmTime() + " ASC";
	
 

/* ----------------------------------------------------------------------------------------------*\
 * FIELD names for CalendarAlerts content columns
\* ----------------------------------------------------------------------------------------------*/
	public static final String getField_State() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "state";
	    } else { // Android >=4.0
	    	return CalendarAlerts.STATE;
	    }
	}
		
	@TargetApi(14)
	public static final Uri getUri(long alertId) {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			// ContentUris.withAppendedId adds the id as the last path segment; for example, id 42
			// gives .../calendar_alerts/42.
			return ContentUris.withAppendedId(
						Uri.parse(HCalendars.getUriString("content://%s/calendar_alerts")),
						alertId);
	    } else { // Android >=4.0
	    	return ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId);
	    }
	}
		
	public final static String getField_AlarmTime() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "alarmTime";
	    } else { // Android >=4.0
	    	return CalendarAlerts.ALARM_TIME;
	    }
	}
	
	public final static String getField_ReceivedTime() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "receivedTime";
	    } else { // Android >=4.0
	    	return CalendarAlerts.RECEIVED_TIME;
	    }
	}

	public final static String getField_NotifyTime() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "notifyTime";
	    } else { // Android >=4.0
	    	return CalendarAlerts.NOTIFY_TIME;
	    }
	}
	
	public final static String getField_CreationTime() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "creationTime";
	    } else { // Android >=4.0
	    	return CalendarAlerts.CREATION_TIME;
	    }
	}
	
	public final static String getField_Minutes() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "minutes";
	    } else { // Android >=4.0
	    	// From SDK 14 this name is taken from the Reminders contract rather than
	    	// CalendarAlerts.
	    	return Reminders.MINUTES;
	    }
	}
	
	public final static String getField_End() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return "end";
	    } else { // Android >=4.0
	    	return CalendarAlerts.END;
	    }
	}
	
	
/* ----------------------------------------------------------------------------------------------*\
 * FIELD values for CalendarAlerts STATE column
\* ----------------------------------------------------------------------------------------------*/
	public final static int getValue_Scheduled() {	
		// Before SDK 14 the scheduled, fired and dismissed states are returned as literal numbers.
		// The scheduled value is placed directly into WHERE_RESCHEDULE_MISSED_ALARMS, not bound as
		// a parameter.
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return 0;
	    } else { // Android >=4.0
	    	return CalendarAlerts.STATE_SCHEDULED;
	    }
	}
	public final static int getValue_Fired() {	
	if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return 1;
	    } else { // Android >=4.0
	    	return CalendarAlerts.STATE_FIRED;
	    }
	}
	public final static int getValue_Dismissed() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return 2;
	    } else { // Android >=4.0
	    	return CalendarAlerts.STATE_DISMISSED;
	    }
	}

	
	// Query the CalendarAlerts table.
    private static final Cursor query(ContentResolver cr,
    	String[] projection, String selection, String[] selectionArgs, 
    	String sortOrder) {
    		// Always targets getUri() and may return null, which rescheduleMissedAlarms checks
    		// for.
    		return cr.query(HCalendarAlerts.getUri(), projection, 
    			selection, selectionArgs, sortOrder);
    	}

    // Look for alarms that might have been missed because they did not occur
    // when the device (or the Calendar app) was not running.  If any are found
    // then reschedule the alarms.
	public static final void rescheduleMissedAlarms(ContentResolver cr,
			Context context, AlarmManager manager) {
        // Get all the alarms that have been scheduled but have not fired
        // and should have fired by now and are not too old.
        long now = System.currentTimeMillis();
        // The lower bound is one day back. For now = 1,000,000,000 ms, ancient = 913,600,000, so
        // only alarm times strictly between the two qualify.
        long ancient = now -  DateUtils.DAY_IN_MILLIS;
        String[] PROJECTION = new String[] {
        		HCalendarAlerts.getField_AlarmTime(),
                };
        // The three arguments bind in order to alarmTime < now, alarmTime > ancient and end >=
        // now.
        Cursor cursor = query(cr, PROJECTION, 
					HCalendarAlerts.WHERE_RESCHEDULE_MISSED_ALARMS,
					new String[] 
						{Long.toString(now), Long.toString(ancient), Long.toString(now)},
					HCalendarAlerts.SORT_ORDER_ALARMTIME_ASC);
        // A null cursor ends the method with nothing scheduled.
        if (cursor == null) {
            return;
        }
        try {
			// -1 acts as a "nothing seen yet" value. Because rows arrive sorted, only consecutive
			// duplicates are skipped; for example, times 100, 100, 250 lead to two scheduleAlarm
			// calls.
			long alarmTime = -1;
			while (cursor.moveToNext()) {
			    long newAlarmTime = cursor.getLong(0);
			    if (alarmTime != newAlarmTime) {
					HCalendarAlerts.scheduleAlarm(context, manager, newAlarmTime);
					alarmTime = newAlarmTime;
				}
			}
        } finally {
            // The cursor is closed even if scheduleAlarm throws.
            cursor.close();
        }
	}
	
    public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
    	
        // A null manager is looked up from the context, so callers may pass null.
        if (manager == null) 
        	manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.velnero.calendar.action.EVENT_REMINDER");
            // Every call builds an equal intent with request code 0. AlarmManager.set therefore
            // replaces any alarm already registered for that PendingIntent, so only the most
            // recent call's time stays scheduled. A time already in the past fires at once.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }
}
