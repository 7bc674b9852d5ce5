package com.velnero.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class HReminders {
	static final long serialVersionUID = 12588124L;
	
/**
 * A single reminder of an event: minutes before the start and the alarm method.
 */
  private class ReminderItem
  {
    int minutes;
    int method;
    
    ReminderItem(int min, int met)
    {
    	minutes = min;
    	method = met;
    }
  }
  private ArrayList<ReminderItem> remindersList = new ArrayList<ReminderItem>();
  
  public void addReminder(int minutes) 
  { 
	  if( remindersList == null) remindersList = new ArrayList<ReminderItem>(); //If the list is null create one
	  remindersList.add( new ReminderItem( minutes, REMINDER_METHOD_ALERT) ); //Adding default to REMINDER_METHOD_ALERT
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static final Uri getUri()
  {
	     int sdk = android.os.Build.VERSION.SDK_INT;
	        if (sdk < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	               {return Uri.parse(HCalendars.getUriString("content://%s/reminders"));}
	        else
	               {return CalendarContract.Reminders.CONTENT_URI;}
  }
  
  private static final String[] getFields() 
  /**
   * The projection of Reminder columns to pass to a content provider query.
   */
  {
	  int sdkNumber = android.os.Build.VERSION.SDK_INT;
	  if (sdkNumber < 11)
		  return new String[] {
		  "minutes",// Integer      /* The number of minutes before the start of the event that the alarm should go off.*/
	         "method"	// Integer      /* One of METHOD_DEFAULT, METHOD_ALERT, METHOD_EMAIL, or METHOD_SMS */
	  };
	  else if (sdkNumber < 14)
		  return new String[] {
			  "minutes",// Integer      /* The number of minutes before the start of the event that the alarm should go off.*/
		         "method"	// Integer      /* One of METHOD_DEFAULT, METHOD_ALERT, METHOD_EMAIL, or METHOD_SMS */
		  };
	  else
	  return new String[] {
	   CalendarContract.Reminders.MINUTES,// Integer      /* The number of minutes before the start of the event that the alarm should go off.*/
         CalendarContract.Reminders.METHOD	// Integer      /* One of METHOD_DEFAULT, METHOD_ALERT, METHOD_EMAIL, or METHOD_SMS */
  };
  }
  
  
  public final @SuppressLint("InlinedApi")
  static String getField_EventID() /* getting the colname of the EventID */
	  /**
	   * The ID of the event this reminder is for.
	   */
  {
	  int sdkNumber=android.os.Build.VERSION.SDK_INT;
	  if (sdkNumber < 11)  
		  return "event_id";
	  else if (sdkNumber < 14)
		  return "event_id";
	  else
	  return CalendarContract.Reminders.EVENT_ID;
  }
    
  private final static @SuppressLint("InlinedApi")
  String getField_Minutes()
	  /**
	   * The number of minutes before the start of the event that the alarm should go off.
	   */
  {
	  int sdkNumber = android.os.Build.VERSION.SDK_INT;
	  if (sdkNumber < 11)
		  return "minutes";
	  else if (sdkNumber < 14)
		return "minutes";   
	  else
		  return CalendarContract.Reminders.MINUTES;

  }

  
  private final static @SuppressLint("InlinedApi")
  String getField_Method()
	  /**
	   * The method that should be used by the alarm.
	   */
  {
	  int sdkNumber = android.os.Build.VERSION.SDK_INT;
	  if (sdkNumber < 11)
		  return "method";
	  else if (sdkNumber < 14)
		  return "method";
	  else
    return CalendarContract.Reminders.METHOD;
  }

  
  
  public int loadReminderData(Context ctx,HEvents ev)
  {
    int recordsFound=0;
    ContentResolver cr = ctx.getContentResolver();
    
    if (ev.hasAlarms()==false) {
      return 0;
    }
    Cursor cur = cr.query(
      getUri(),
      getFields(), 
      getField_EventID() + "=" + ev.getEventId(), 
      null, 
      null);
    if (cur==null) {
      return 0;
    }
    remindersList = new ArrayList<ReminderItem>();
    while (cur.moveToNext()) {
      int min = cur.getInt(0);
      int met = cur.getInt(1);
      remindersList.add(new ReminderItem(min,met));
      ++recordsFound;
    }
    cur.close();
    return recordsFound;
  }

  public final static int REMINDER_BEFORE_NONE = -1;       // no reminder
  public final static int REMINDER_BEFORE_ONTIME = 1;      // at event time
  public final static int REMINDER_BEFORE_5MIN = 5;        // 5 mins
  public final static int REMINDER_BEFORE_10MIN = 10;      // 10 mins
  public final static int REMINDER_BEFORE_15MIN = 15;      // 15 mins
  public final static int REMINDER_BEFORE_20MIN = 20;      // 20 mins
  public final static int REMINDER_BEFORE_25MIN = 25;      // 25 mins
  public final static int REMINDER_BEFORE_30MIN = 30;      // 30 mins
  public final static int REMINDER_BEFORE_45MIN = 45;      // 45 mins
  public final static int REMINDER_BEFORE_1HOUR = 60;      // 1 hour
  public final static int REMINDER_BEFORE_1_5HOUR = 90;    // 1 hours 30 mins
  public final static int REMINDER_BEFORE_2HOUR = 120;     // 2 hours
  public final static int REMINDER_BEFORE_3HOUR = 180;     // 3 hours
  public final static int REMINDER_BEFORE_12HOUR = 720;    // 12 hours
  public final static int REMINDER_BEFORE_1DAY = 1440;     // 1 day
  public final static int REMINDER_BEFORE_2DAY = 2880;     // 2 days
  public final static int REMINDER_BEFORE_3DAY = 4320;     // 3 days
  public final static int REMINDER_BEFORE_7DAY = 10080;    // 1 week
  public final static int REMINDER_BEFORE_14DAY = 20160;   // 2 weeks
  public final static int REMINDER_BEFORE_21DAY = 30240;   // 3 weeks
  
  public final static int REMINDER_METHOD_DEFAULT = 0;     // default
  public final static int REMINDER_METHOD_ALERT = 1;       // alert
  public final static int REMINDER_METHOD_EMAIL = 2;       // email
  public final static int REMINDER_METHOD_SMS = 3;         // sms
  
  private String minutesToString(Context ctx,int min)
  {
	  Resources res = ctx.getResources(); 
	  String[] remindermin = res.getStringArray(R.array.reminder_array);
	  String rc;
    switch (min) {
    case REMINDER_BEFORE_NONE: rc = " "; break;
    case REMINDER_BEFORE_ONTIME: rc = remindermin[1]; break;
    case REMINDER_BEFORE_5MIN: rc = remindermin[2]; break;
    case REMINDER_BEFORE_10MIN: rc = remindermin[3]; break;
    case REMINDER_BEFORE_15MIN: rc = remindermin[4]; break;
    case REMINDER_BEFORE_20MIN: rc = remindermin[5]; break;
    case REMINDER_BEFORE_25MIN: rc = remindermin[6]; break;
    case REMINDER_BEFORE_30MIN: rc = remindermin[7]; break;
    case REMINDER_BEFORE_45MIN: rc = remindermin[8]; break;
    case REMINDER_BEFORE_1HOUR: rc = remindermin[9]; break;
    case REMINDER_BEFORE_1_5HOUR: rc = remindermin[10]; break;
    case REMINDER_BEFORE_2HOUR: rc = remindermin[11]; break;
    case REMINDER_BEFORE_3HOUR: rc = remindermin[12]; break;
    case REMINDER_BEFORE_12HOUR: rc = remindermin[13]; break;
    case REMINDER_BEFORE_1DAY: rc = remindermin[14]; break;
    case REMINDER_BEFORE_2DAY: rc = remindermin[15]; break;
    case REMINDER_BEFORE_3DAY: rc = remindermin[16]; break;
    case REMINDER_BEFORE_7DAY: rc = remindermin[17]; break;
    case REMINDER_BEFORE_14DAY: rc = remindermin[18]; break;
    case REMINDER_BEFORE_21DAY: rc = remindermin[19]; break;
    default:
      rc = String.valueOf(min) + " " + ctx.getString(R.string.minutes_before); break;
    }
    return rc;
  }
  
  public String getMinutesStr(Context ctx,int idx) 
  { 
	  if( remindersList == null ) return "";
	  if( idx < 0 || idx >= remindersList.size() ) return "";
	  return minutesToString( ctx, remindersList.get(idx).minutes ); 
  }
  
  public int getMinutes(int idx) 
  { 
	  if( remindersList == null ) return 0;
	  return remindersList.get(idx).minutes;
  }
  
  public int getRemindersCount()
  {
	  if( remindersList == null ) return 0;
	  return remindersList.size();
  }
  
  private String methodToString(int met)
  {
	  String rc;
	  switch (met) {
	    case REMINDER_METHOD_DEFAULT: rc = "default"; break;
	    case REMINDER_METHOD_ALERT: rc = "alert"; break;
	    case REMINDER_METHOD_EMAIL: rc = "email"; break;
	    case REMINDER_METHOD_SMS: rc = "sms"; break;
	    default: rc = "default"; break;
	    }
	    return rc;    
  }
  
  public String getMethodStr(int idx)
  { 
	  if( remindersList == null ) return "";
	  if( idx < 0 || idx >= remindersList.size() ) return "";
	  return methodToString( remindersList.get(idx).method ); 
  }

  public int getMethod(int idx) 
  { 
	  if( remindersList == null ) return 0;
	  return remindersList.get(idx).method; 
  }

  private GregorianCalendar time;
  
  public void clone(HReminders orig)
  { 
	  if( orig.remindersList != null )
	  {
		  remindersList = new ArrayList<ReminderItem>();
		  for( int i = 0; i < orig.remindersList.size(); ++i  ) 
		  {
			  remindersList.add( orig.remindersList.get(i) );
		  }
	  }
	  else remindersList = null;
	  time = orig.time == null ? null : (GregorianCalendar) orig.time.clone();
  }
  
  public ContentValues buildReminderContent(long eventid, int idx)
  { 
	  ContentValues rc = new ContentValues();
	  int min = getMinutes(idx);
	  int method = getMethod(idx);
	  if( min < 0 || method < 0 ) rc = null;
	  else
	  {
		  rc.put(getField_EventID(), Long.valueOf(eventid) );
		  rc.put(getField_Minutes(), min );
		  rc.put(getField_Method(), method );  
	  }
	  return rc;
  }
  
  public ContentValues buildReminderContent( int idx)
  { 
	  ContentValues rc = new ContentValues();
	  int min = getMinutes(idx);
	  int method = getMethod(idx);
	  if( min < 0 || method < 0 ) rc = null;
	  else
	  {
		  rc.put(getField_Minutes(), min );
		  rc.put(getField_Method(), method );  
	  }
	  return rc;
  }

}
