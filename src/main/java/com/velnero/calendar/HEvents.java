/*
 * Models one calendar event for the Android Calendar provider and carries it both ways:
 * constructors fill it from an Intent's event Uri, from an instances Cursor plus its HCalendars,
 * from another HEvents, or from start and end calendars, and buildEventContent turns it back into
 * ContentValues. begin and end hold display times, in UTC for all-day events and the default zone
 * otherwise, while dtstart and dtend hold the milliseconds written to the provider, with an
 * exclusive end for all-day events. Setters and time changes raise flch_ flags that decide whether
 * buildEventContent returns anything. Static helpers give column names, projections matching the
 * COLUMN_IDX constants, and event URIs chosen by API level 14.
 */
package com.velnero.calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Serializable, so an event with its begin and end calendars and its calendar field can be passed
 * as one object; serialization succeeds only if the HCalendars it holds is serializable too.
 */
public class HEvents implements Serializable {
  static final long serialVersionUID = 11587L;
  // Event_id in AndroidDB, original event id for copy or back on/off
  private String event_id;
  /**
   * Set non-null only by the copy constructor, to the source's event_id; isCopy tests it and
   * getEventIdOrig hands it out once and clears it.
   */
  private String event_id_orig;
  /**
   * Package-private; setDefaultFields puts a fresh HCalendars here, and no constructor stores a
   * caller's instance directly, while setCalendar copies into the held one.
   */
  HCalendars calendar;
  private String title;
  private String desc;
  private String location;
  private String rrule;
  private String eventTimezone;
  private boolean recurrent;
  /**
   * Display start: for all-day events a UTC calendar at 00:00:00.000 of the first day, otherwise a
   * default-zone calendar.
   */
  private GregorianCalendar begin;
  /**
   * Display end: for all-day events 23:59:59.999 UTC of the last day, one millisecond before
   * dtend, which is why getDurationString adds that millisecond back.
   */
  private GregorianCalendar end;
  /**
   * Can differ from begin: the cursor constructors read it from its own column, and initTimes with
   * dtHourMinOnly keeps its date while taking begin's time of day.
   */
  private long dtstart;    // in Unix mills
  /**
   * For all-day events the exclusive next midnight; contentAddTimeParameters writes it only for
   * non-recurring events and otherwise turns it into a duration.
   */
  private long dtend;      // in Unix mills
  private int eventStatus;
  /**
   * Decides what setAllFlagsChanged sets every flag to, and for timed events whether
   * contentAddTimeParameters may keep the stored eventTimezone.
   */
  private boolean newEvent;
  private boolean hasAlarms = false;
  private boolean hasAttendees = false;
  private boolean allday = false;
  // one day event or not
  private boolean oneday = false;
  /**
   * Change flags, one per group of columns; buildEventContent reads every one except
   * flch_attendees to decide whether to return values.
   */
  private boolean flch_title = false;
  private boolean flch_desc = false;
  private boolean flch_location = false;
  private boolean flch_recurrence = false;
  private boolean flch_times = false;
  private boolean flch_reminders = false;
  private boolean flch_attendees = false;
  /**
   * Number of calendar days counted by setOneDayFlag; 1 for a one-day event.
   */
  private int days;
  // Event status values
  public static final int STATUS_TENTATIVE = 0;
  public static final int STATUS_CONFIRMED = 1;
  public static final int STATUS_CANCELED = 2;
  //  Intent extra keys for start, end and all day flag
  public static final String EVENT_BEGIN_TIME = "beginTime";
  public static final String EVENT_END_TIME = "endTime";
  public static final String EVENT_ALL_DAY = "allDay";
  /**
   * Detach data filled by distractRecurrent; once originalSyncID is non-null, buildEventContent
   * writes the original columns and treats the event as changed.
   */
  private String originalSyncID;
  private boolean originalAllDay;
  private String originalID;
  private long originalInstanceTime;
  public static final int ALARM_STATE_SCHEDULED = 0;
  public static final int ALARM_STATE_FIRED = 1;
  public static final int ALARM_STATE_DISMISSED = 2;
  private static final String TAG = "Events";
  //  Column indices of the getFields_Event() projection

  public static final int COLUMN_IDX_ID = 0;
  public static final int COLUMN_IDX_ALL_DAY = 1;
  public static final int COLUMN_IDX_DURATION = 2;
  public static final int COLUMN_IDX_DTSTART = 3;
  public static final int COLUMN_IDX_DTEND = 4;
  public static final int COLUMN_IDX_TITLE = 5;
  public static final int COLUMN_IDX_DESCRIPTION = 6;
  public static final int COLUMN_IDX_EVENT_LOCATION = 7;
  public static final int COLUMN_IDX_HAS_ALARM = 8;
  public static final int COLUMN_IDX_RRULE = 9;
  public static final int COLUMN_IDX_EVENT_TIMEZONE = 10;
  public static final int COLUMN_IDX_STATUS = 11;
  public static final int COLUMN_IDX_COLOR = 12;

  //  Column indices of the getFields_EventIntent() projection
  public static final int COLUMN_IDX_INTENT_ID = 0;
  public static final int COLUMN_IDX_INTENT_ALL_DAY = 1;

  public static final int COLUMN_IDX_INTENT_CALENDAR_ID = 2;
  public static final int COLUMN_IDX_INTENT_SYNC_ID = 3;

  public static final int COLUMN_IDX_INTENT_ACCESS_LEVEL = 4;
  public static final int COLUMN_IDX_INTENT_EVENT_COLOR = 5;
  /**
   * Index 6 starts the run fillEventFromCursor reads, which ends at eventStatus at 15, so dtstart
   * and dtend sit at 7 and 8.
   */
  public static final int COLUMN_IDX_INTENT_DURATION = 6;

  /**
   * Gives a new event on today with default hours from setDefaultHours and every change flag
   * raised.
   */
  public HEvents() {
    allDefaults();
  }

  /**
   * Opens an event as passed in an Intent: with a data Uri the row it points to is loaded as an
   * existing event, without one a new event is made from the extras. The beginTime and endTime
   * extras, when non-zero, take precedence over the row's dtstart and dtend.
   */
  public HEvents(Activity act, Intent intent) {
    String calendarContentStr = HCalendars.getCalendarContentString();
    Uri intentUri = intent.getData();
    Cursor mEventCursor = null;
    long mStartMillis = 0L;
    long mEndMillis = 0L;
    mStartMillis = intent.getLongExtra(HEvents.EVENT_BEGIN_TIME, 0L);
    mEndMillis = intent.getLongExtra(HEvents.EVENT_END_TIME, 0L);
    // An end before the start is raised to the start; with beginTime set and endTime absent both
    // become equal, so fillEventFromCursor derives the end from the row's duration or, for all-day
    // rows, one day.
    if (mEndMillis < mStartMillis) { 
      mEndMillis = mStartMillis;
    }

    // Defaults first, so both branches start from empty text, STATUS_CONFIRMED and a plain
    // HCalendars that the calendar lookup may replace.
    setDefaultFields();

    // Cursors from managedQuery are managed by the Activity, so neither cursor in this constructor
    // is closed here.
    if(intentUri != null) {
      //  Get Cursor of events, which is already opened from Intent
      mEventCursor = act.managedQuery(intentUri, getFields_EventIntent(), null, null, null);

      // A Uri that matches no row yields a default new event from allDefaults, and the return
      // skips the calendar lookup.
      if (mEventCursor == null || mEventCursor.getCount() == 0) {
        //  Exit from function if something wrong
        allDefaults();

        return;
      }
    }

    if (mEventCursor != null) {
      //  Exist event -> all flags should be set on false
      newEvent = false;

      mEventCursor.moveToFirst();
      // The allDay column is read as text and anything but "0" counts as all day; it has to be set
      // before fillEventFromCursor, which uses it to pick UTC and trim the end.
      allday = !mEventCursor.getString(COLUMN_IDX_INTENT_ALL_DAY).equals("0");
      //  Old event_id from DB or null in case of new event
      event_id = mEventCursor.getString(COLUMN_IDX_INTENT_ID);
      //  dtstart and dtend columns of the intent projection
      if (mStartMillis == 0) {
        mStartMillis = mEventCursor.getLong(7);
      }
      if (mEndMillis == 0) {
        mEndMillis = mEventCursor.getLong(8);
      }

      //  These methods will set begin end, allday rrule and so on.
      fillEventFromCursor(mStartMillis, mEndMillis, mEventCursor, COLUMN_IDX_INTENT_DURATION);

      Uri mUri = Uri.parse("content://" + calendarContentStr + "/calendars");
      // The id comes from getLong and is formatted with %d, so the selection holds a bare number.
      String where = String.format("_id=%d", mEventCursor.getLong(HEvents.COLUMN_IDX_INTENT_CALENDAR_ID));
      String[] calendarProjection = HCalendars.getCalendarFields();

      Cursor mCalendarsCursor = act.managedQuery(mUri, calendarProjection, where, null, null);
      // Without the calendar's row the event keeps the default calendar of setDefaultFields.
      if (mCalendarsCursor != null && mCalendarsCursor.moveToFirst()) {
        calendar = new HCalendars(mEventCursor.getString(HEvents.COLUMN_IDX_INTENT_CALENDAR_ID),
                                  mCalendarsCursor.getString(HCalendars.COLUMN_IDX_DISPLAY_NAME),
                                  mCalendarsCursor.getInt(HCalendars.COLUMN_IDX_COLOR),
                                  mCalendarsCursor.getInt(HCalendars.COLUMN_IDX_ACCESS_LEVEL),
                                  true,
                                  0);
      }
      // fillEventFromCursor's setRecurrence raised flch_recurrence; with newEvent false this
      // clears every flag, so a freshly loaded event counts as unchanged.
      setAllFlagsChanged(false);
    } else {
      //  No exist event -> all flags should be set on true
      newEvent = true;
      // Start and end come from the extras, 0 when absent; initTimes then clamps all-day times to
      // whole UTC days or only drops seconds for timed ones.
      allday = intent.getBooleanExtra(HEvents.EVENT_ALL_DAY, false);

      GregorianCalendar ev_start = new GregorianCalendar();
      GregorianCalendar ev_end = new GregorianCalendar();
      ev_start.setTimeInMillis(mStartMillis);
      ev_end.setTimeInMillis(mEndMillis);

      initTimes(ev_start,
                ev_end,
                allday,
                false,
                false);

      // Repeated after initTimes, which leaves these fields alone; with newEvent true,
      // setAllFlagsChanged raises every flag so buildEventContent returns values.
      setDefaultFields();
      setAllFlagsChanged(true);
      // Initialize field of event basing value from Intent
      initFromIntent(intent);
    }
  }

  // Constructor for Event from result of execution query 
  // on Calendars via ContentProvider.
  // Cursor columns: allDay, begin, end, event id, then the event fields
  public HEvents(Cursor cursor, HCalendars cal) {
    newEvent = false;

    setDefaultFields();
    // allday is set before fillEventFromCursor for the same reason as in the Intent constructor:
    // it picks UTC and trims the end.
    allday = !cursor.getString(HInstances.COLUMN_IDX_ALL_DAY)
                          .equals("0");
    long begin_in_ms = cursor.getLong(HInstances.COLUMN_IDX_BEGIN);
    long end_in_ms = cursor.getLong(HInstances.COLUMN_IDX_END);

    event_id = cursor.getString(HInstances.COLUMN_IDX_EVENT_ID);
    //  Fill fields of event
    fillEventFromCursor(begin_in_ms,
                        end_in_ms,
                        cursor,
                        HInstances.COLUMN_IDX_DURATION);

    // The event gets its own HCalendars filled from cal instead of keeping a reference to cal.
    calendar = new HCalendars();
    calendar.clone(cal);
    setAllFlagsChanged(false);
  }

  //  Constructor for Clone making
  public HEvents(HEvents orig) {
    //  Calling clone
    event_id = orig.event_id;
    // The source's id goes to event_id_orig, which makes isCopy true until getEventIdOrig is read.
    event_id_orig = orig.event_id;
    title = orig.title;
    allday = orig.allday;
    newEvent = orig.newEvent;
    desc = orig.desc;
    location = orig.location;
    rrule = orig.rrule;
    recurrent = orig.recurrent;
    eventTimezone = orig.eventTimezone;
    // Cloned so moving the copy's times leaves the source's calendars untouched.
    begin = (GregorianCalendar)orig.begin.clone();
    end = (GregorianCalendar)orig.end.clone();
    eventStatus = orig.eventStatus;
    dtstart = orig.dtstart;
    dtend = orig.dtend;
    oneday = orig.oneday;
    days = orig.days;
    calendar = new HCalendars();
    calendar.clone(orig.calendar);
    hasAlarms = orig.hasAlarms;
    hasAttendees = orig.hasAttendees;

    //  Status of changed fields
    flch_title = orig.flch_title;
    flch_desc = orig.flch_desc;
    flch_location = orig.flch_location;
    flch_recurrence = orig.flch_recurrence;
    flch_times = orig.flch_times;
    flch_reminders = orig.flch_reminders;
    flch_attendees = orig.flch_attendees;

    originalSyncID = orig.originalSyncID;
    originalAllDay = orig.originalAllDay;
    originalID = orig.originalID;
    originalInstanceTime = orig.originalInstanceTime;
  }

  /**
   * New event from two calendars: for timed events defaultHours makes setDefaultHours replace the
   * times of day, otherwise only seconds are dropped.
   */
  public HEvents(GregorianCalendar ev_start, GregorianCalendar ev_end, boolean allDay, boolean defaultHours) {
    // New event. Special initialization
    newEvent = true;
    if (allDay) {
      //  initTimes copies instants, so the days that the caller's calendars show go in as UTC dates
      GregorianCalendar s = new GregorianCalendar(TimeZone.getTimeZone("UTC")), e = (GregorianCalendar) s.clone();
      // clear() wipes the time fields so only the date set next remains; e.g. 00:30 on day D in a
      // zone ahead of UTC becomes D 00:00 UTC, where copying the instant would give D-1.
      s.clear();
      s.set(ev_start.get(GregorianCalendar.YEAR), ev_start.get(GregorianCalendar.MONTH), ev_start.get(GregorianCalendar.DAY_OF_MONTH));
      e.clear();
      e.set(ev_end.get(GregorianCalendar.YEAR), ev_end.get(GregorianCalendar.MONTH), ev_end.get(GregorianCalendar.DAY_OF_MONTH));
      ev_start = s;
      ev_end = e;
    }
    initTimes(ev_start,
              ev_end,
              allDay,
              defaultHours,
              false);
    setDefaultFields();
    setAllFlagsChanged(true);
  }

  /**
   * Counts the calendar days begin and end touch, each read in its own zone.
   */
  private void setOneDayFlag() {
    //  Set one day event or not
    //  One event comprising from only one day the value is "true"
    oneday = false;
    if (begin.get(GregorianCalendar.YEAR) == end.get(GregorianCalendar.YEAR) &&
        begin.get(GregorianCalendar.MONTH) == end.get(GregorianCalendar.MONTH) &&
        begin.get(GregorianCalendar.DAY_OF_MONTH) == end.get(GregorianCalendar.DAY_OF_MONTH)) {
      oneday = true;
      days = 1;
    } else {
      //  Counting days of event
      days = 0;
      GregorianCalendar day_tmp = (GregorianCalendar)begin.clone();
      // Steps a copy of begin by 24 hours while it is before end; e.g. begin D 10:00 and end D+2
      // 09:00 give 2 days, while an all-day D 00:00 to D+2 23:59:59.999 gives 3.
      while (day_tmp.before(end)) {
        days++;
        day_tmp.add(GregorianCalendar.HOUR_OF_DAY, 24);
      }
    }
  }

  /**
   * Resets content fields, ids, the original sync and event ids and the calendar, but not begin,
   * end, dtstart, dtend, allday, newEvent or the flags, so it can run before or after initTimes.
   */
  private void setDefaultFields() {
    title = "";
    desc = "";
    location = "";
    rrule = "";
    event_id = null;
    event_id_orig = null;
    recurrent = false;
    eventStatus = HEvents.STATUS_CONFIRMED;
    hasAlarms = false;
    hasAttendees = false;
    calendar = new HCalendars();

    originalSyncID = null;
    originalID = null;
  }

  /**
   * Read-once: the first call returns the source id and clears it, so later calls return null and
   * isCopy becomes false.
   */
  public String getEventIdOrig() {
    String res = event_id_orig;
    //  One operation should be done by this command
    event_id_orig = null;
    return res;
  }
  
  /**
   * Rebuilds begin, end, eventTimezone, oneday, dtstart and dtend from two instants and raises
   * flch_times. With dtHourMinOnly, dtstart and dtend keep their current dates and take only
   * begin's and end's times of day.
   */
  public void initTimes(GregorianCalendar ev_start,
                        GregorianCalendar ev_end,
                        boolean allDay,
                        boolean defaultHours,
                        boolean dtHourMinOnly) {
    if (allDay) {
      begin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      end = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      eventTimezone = "UTC";
    } else {
      begin = new GregorianCalendar();
      end = new GregorianCalendar();
      eventTimezone = TimeZone.getDefault().getID();
    }
    // Only instants are copied, so a timed event keeps its moment in the default zone, while an
    // all-day event lands on the UTC date of that instant.
    begin.setTimeInMillis(ev_start.getTimeInMillis());
    end.setTimeInMillis(ev_end.getTimeInMillis());
    
    if (allDay) {
      setAllday();
    } else {
      allday = false;
      if (defaultHours) {
        setDefaultHours();
      } else {
        zeroSeconds();
      }
    }
    setOneDayFlag();
    //  Only hours and minutes is
    //  important for dtstart and dtend for recurrence or allday events
    if (dtHourMinOnly) {
      // All-day dtend is exclusive, so 1 ms is taken off before its date is kept and initDTimes
      // adds it back: dtend D+1 00:00 becomes D 23:59:59.999, takes end's 23:59:59.999 and returns
      // as D+1 00:00; without the step it would end at D+2.
      if (allDay) {
        this.initDTimes(this.dtimeHoursMinutes(begin, dtstart, allDay),
                        this.dtimeHoursMinutes(end, dtend-1, allDay),
                        allday);
      } else {
        this.initDTimes(this.dtimeHoursMinutes(begin, dtstart, allDay),
                        this.dtimeHoursMinutes(end, dtend, allDay),
                        allday);
      }
    } else {
      this.initDTimes(begin.getTimeInMillis(), end.getTimeInMillis(), allDay);
    }
    flch_times = true;
  }

  /**
   * Keeps the date of value, read in UTC for all-day events and the default zone otherwise, and
   * copies date's hour, minute, second and millisecond; e.g. value D 08:00 and date E 14:30 give D
   * 14:30.
   */
  private long dtimeHoursMinutes(GregorianCalendar date, long value, boolean allday) {
    GregorianCalendar dateTMP;
    if (allday) {
      dateTMP = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    } else {
      dateTMP = new GregorianCalendar();
    }
    dateTMP.setTimeInMillis(value);
    dateTMP.set(GregorianCalendar.HOUR_OF_DAY, date.get(GregorianCalendar.HOUR_OF_DAY));
    dateTMP.set(GregorianCalendar.MINUTE, date.get(GregorianCalendar.MINUTE));
    dateTMP.set(GregorianCalendar.SECOND, date.get(GregorianCalendar.SECOND));
    dateTMP.set(GregorianCalendar.MILLISECOND, date.get(GregorianCalendar.MILLISECOND));
    return dateTMP.getTimeInMillis();
  }

  /**
   * end is the last millisecond for all-day events, so dtend becomes the exclusive next midnight:
   * 23:59:59.999 plus 1.
   */
  private void initDTimes(long start, long end, boolean allDay) {
    dtstart = start;
    if (allDay) {
      dtend = end + 1;
    } else {
      dtend = end;
    }
  }
  
  /**
   * Extras are keyed by the provider's column names; an absent extra keeps the default, and a rule
   * goes through setRecurrence so recurrent follows it.
   */
  private void initFromIntent(Intent intent) {
    String mTitle = intent.getStringExtra(HEvents.getField_Title());
    if (mTitle != null){
      title = mTitle;
    }

    String mLocation = intent.getStringExtra(HEvents.getField_EventLocation());
    if (mLocation != null){
      location = mLocation;
    }
    
    String mDescription = intent.getStringExtra(HEvents.getField_Description());
    if (mDescription != null) {
      desc = mDescription;
    }

    String mRrule = intent.getStringExtra(HEvents.getField_Rrule());
    if (mRrule != null) {
      setRecurrence(mRrule);
    }
  }
  
  /**
   * Used whenever there is nothing to load: today with default hours, empty fields, newEvent true
   * and all flags raised.
   */
  private void allDefaults() {
    GregorianCalendar ev_start = new GregorianCalendar();
    GregorianCalendar ev_end = new GregorianCalendar();

    newEvent = true;
    initTimes(ev_start,
              ev_end,
              false,
              true,
              false);

    setDefaultFields();
    setAllFlagsChanged(true);
  }
  
  /**
   * Turns the instance held in begin and end into a row of its own: the rule is dropped, the
   * event's id, the given sync id, allday and begin's instant go to the original fields, and
   * dtstart and dtend are reset to this instance's own times.
   */
  public void distractRecurrent(String osync_id) {
    //  Disable all recurrent rules
    setRecurrence("");

    originalID = event_id;
    originalSyncID = osync_id;
    originalAllDay = allday;
    originalInstanceTime = begin.getTimeInMillis();

    //  Set value of dtstart and dtend
    initDTimes(begin.getTimeInMillis(), end.getTimeInMillis(), allday);
  }
  
  /**
   * Accepts only "P<number>S" and "P<number>D"; e.g. "P3600S" gives 3,600,000 and "P2D" gives
   * 172,800,000. Empty text, fewer than three characters, another last letter, or a non-numeric
   * middle such as in "PT3600S" give 0.
   */
  private long durationToMillis(String duration) {
    long result = 0;
    if (!TextUtils.isEmpty(duration)) {
      int durStrLen = duration.length();
      if (durStrLen < 3 || duration.charAt(0) != 'P'
          || (duration.charAt(durStrLen - 1) != 'S'
              && duration.charAt(durStrLen - 1) != 'D')) {
        return result;
      }

      String tmpStr = duration.substring(1, durStrLen - 1);

      int parseInt;
      try {
          parseInt = Integer.parseInt(tmpStr);
      } catch (NumberFormatException e) {
          return result;
      }
      result = parseInt;
      if (duration.endsWith("S")) {
          result *= 1000; // seconds
      } else if (duration.endsWith("M")) {
          result *= 1000 * 60; // minutes
      } else if (duration.endsWith("H")) {
          result *= 1000 * 60 * 60; // hours
      } else if (duration.endsWith("D")) {
          result *= 1000 * 60 * 60 * 24; // days
      }
    }
    return result;
  }
  
  /**
   * Reads columns in this fixed order from firstIdx: duration, dtstart, dtend, title, description,
   * eventLocation, hasAlarm, rrule, eventTimezone, eventStatus. That order holds from index 6 of
   * the intent projection and from index 2 of getFields_Event(). allday must already be set,
   * because it picks the time zone and the end adjustment.
   */
  private void fillEventFromCursor(long beginInMillis,
                                   long endInMillis,
                                   Cursor cursor,
                                   int firstIdx) {
    int idx = firstIdx;
    String duration = cursor.getString(idx++);
    // The end is derived when missing or equal to begin: begin plus the parsed duration, or one
    // day for an all-day row without a duration; e.g. P3600S gives begin plus 3,600,000.
    if (endInMillis <= 0 || beginInMillis == endInMillis) {
      if (!TextUtils.isEmpty(duration)) {
          endInMillis = beginInMillis + durationToMillis(duration);
      } else if (allday) {
          endInMillis = beginInMillis + android.text.format.DateUtils.DAY_IN_MILLIS;
      }
    }
    
    if (allday) {
      begin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      end = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      // All-day ends arrive as exclusive midnights; taking 1 ms off puts end on the last day, so D
      // 00:00 to D+1 00:00 UTC becomes D 23:59:59.999 and oneday comes out true.
      endInMillis -= 1;
    } else {
      begin = new GregorianCalendar();
      end = new GregorianCalendar();
    }

    begin.setTimeInMillis(beginInMillis);
    end.setTimeInMillis(endInMillis);
    
    if (allday) {
      setAllday();
    }

    setOneDayFlag();

    dtstart = cursor.getLong(idx++);
    dtend = cursor.getLong(idx++);
    // Same fallback for the stored values, using only the duration: a dtend of 0 or below, or
    // equal to dtstart, becomes dtstart plus the parsed duration.
    if (dtend <= 0 || dtstart == dtend) {
      dtend = dtstart + durationToMillis(duration);
    }

    //  Take event data from cursor
    title = cursor.getString(idx++);
    desc = cursor.getString(idx++);
    location = cursor.getString(idx++);
    // hasAlarm is compared as text, so any value other than "0" counts as set.
    hasAlarms = !cursor.getString(idx++).equals("0");
    setRecurrence(cursor.getString(idx++));
    eventTimezone = cursor.getString(idx++);
    eventStatus = cursor.getInt(idx++);
  }

  /**
   * All seven flags follow newEvent, so newEvent must already hold its final value, as the
   * constructors and resetEventToNew arrange.
   */
  private void setAllFlagsChanged(boolean newEv) {
    if (newEvent) {
      flch_title = true;
      flch_desc = true;
      flch_location = true;
      flch_recurrence = true;
      flch_times = true;
      flch_reminders = true;
      flch_attendees = true;
    } else {
      flch_title = false;
      flch_desc = false;
      flch_location = false;
      flch_recurrence = false;
      flch_times = false;
      flch_reminders = false;
      flch_attendees = false;
    }
  }

  public boolean isReadOnly() {
    return calendar.isCalendarRO();
  }

  /**
   * An empty title is stored as "???" without raising flch_title, so it alone does not make
   * buildEventContent return values; getTitle then returns "???".
   */
  public void setTitle(String title) {
    if (TextUtils.isEmpty(title)) {
      this.title = "???";
    } else {
      this.title = title;
      flch_title = true;
    }
  }

  public String getTitle() {
    if (TextUtils.isEmpty(title)) {
      return "";
    } else {
      return this.title;
    }
  }

  /**
   * Null or empty is stored as "", and flch_desc is raised either way.
   */
  public void setDescription(String desc) {
    if (TextUtils.isEmpty(desc)) {
      this.desc = "";
    } else {
      this.desc = desc;
    }
    flch_desc = true;
  }
  
  public String getDesc() {
    if (TextUtils.isEmpty(desc)) {
      return "";
    } else {
      return desc;
    }
  }

  public boolean hasDesc() {
    if (TextUtils.isEmpty(desc)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Same rule as setDescription: null or empty becomes "", and the flag is raised either way.
   */
  public void setLocation(String where) {
    if (where != null && where.length()>0) {
      location = where;
    } else {
      location = "";
    }
    flch_location = true;
  }

  public String getLocation() {
    if (TextUtils.isEmpty(location)) {
      return "";
    } else {
      return location;
    }
  }
  
  public boolean hasLocation() {
    if (TextUtils.isEmpty(location)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * recurrent follows the rule text, so any non-empty string marks the event recurring; every
   * call, loading included, raises flch_recurrence.
   */
  public void setRecurrence(String rec) {
    if (!TextUtils.isEmpty(rec)) {
      rrule = rec;
      recurrent = true;
    } else {
      rrule = "";
      recurrent = false;
    }
    flch_recurrence = true;
  }

  public String getRecurrence() {
    if (TextUtils.isEmpty(rrule)) {
      return "";
    } else {
      return rrule;
    }
  }

  public boolean isRecurrent() {
    return recurrent;
  }

  /**
   * Raises flch_reminders even when the value is unchanged; buildEventContent writes the flag as
   * "1" or "0".
   */
  public void setHasAlarms(boolean value) {
    hasAlarms = value;
    flch_reminders = true;
  }

  public void setHasAttendees(boolean value) {
    hasAttendees = value;
    flch_attendees = true;
  }
  
  /**
   * Works in the calendars' own zones, which callers in this class make UTC first, so the day
   * bounds are UTC midnights.
   */
  private void setAllday() {
    //  Initialize begin and end to make possible using by event
    //  Start at 00:00:00.000 and end at 23:59:59.999
    allday = true;
    begin.set(GregorianCalendar.HOUR_OF_DAY, 0);
    begin.set(GregorianCalendar.MINUTE, 0);
    begin.set(GregorianCalendar.SECOND, 0);
    begin.set(GregorianCalendar.MILLISECOND, 0);
    end.set(GregorianCalendar.HOUR_OF_DAY, 23);
    end.set(GregorianCalendar.MINUTE, 59);
    end.set(GregorianCalendar.SECOND, 59);
    end.set(GregorianCalendar.MILLISECOND, 999);
  }
  
  /**
   * Leaves hours and minutes, so a timed event keeps its minute and loses only seconds and
   * milliseconds.
   */
  private void zeroSeconds() {
    begin.set(GregorianCalendar.SECOND, 0);
    begin.set(GregorianCalendar.MILLISECOND, 0);
    end.set(GregorianCalendar.SECOND, 0);
    end.set(GregorianCalendar.MILLISECOND, 0);
  }

  public boolean getAllDay() {
    return allday;
  }
  
  public boolean showInMonthView() {
    return calendar.showInMonthView();
  }

  public boolean getOneDay() {
    return oneday;
  }
  
  /**
   * Today, by DateUtils.isToday in the default zone, starts at the next whole hour, any other day
   * at 12:00, and end gets the same hour on its own date plus the preferred length in minutes.
   * E.g. now 14:37 with 60 gives 15:00 to 16:00; at 23:20 both roll into the next day.
   */
  private void setDefaultHours() {
    //  Set default hours for event
    int evLenInMinutes = Preferences.getPrefDefaultEventLen();
    GregorianCalendar today = new GregorianCalendar();

    if (DateUtils.isToday(begin.getTimeInMillis())) {
      begin.set(GregorianCalendar.MINUTE, 0);
      begin.set(GregorianCalendar.HOUR_OF_DAY, today.get(GregorianCalendar.HOUR_OF_DAY));
      begin.add(GregorianCalendar.HOUR_OF_DAY,
                1);
      end.set(GregorianCalendar.MINUTE, 0);
      end.set(GregorianCalendar.HOUR_OF_DAY, today.get(GregorianCalendar.HOUR_OF_DAY));
      end.add(GregorianCalendar.HOUR_OF_DAY,
              1);
    } else {
      begin.set(GregorianCalendar.HOUR_OF_DAY, 12);
      begin.set(GregorianCalendar.MINUTE, 0);
      end.set(GregorianCalendar.HOUR_OF_DAY, 12);
      end.set(GregorianCalendar.MINUTE, 0);
    }
    begin.set(GregorianCalendar.SECOND, 0);
    begin.set(GregorianCalendar.MILLISECOND, 0);
    end.set(GregorianCalendar.SECOND, 0);
    end.set(GregorianCalendar.MILLISECOND, 0);
    end.add(GregorianCalendar.MINUTE, evLenInMinutes);
  }

  /**
   * Compares year, month and day, each read in its calendar's own zone, so the same instant can
   * differ across zones.
   */
  public static boolean isDaysTheSame(GregorianCalendar day1, GregorianCalendar day2) {
    return day1.get(GregorianCalendar.YEAR) == day2.get(GregorianCalendar.YEAR) &&
           day1.get(GregorianCalendar.MONTH) == day2.get(GregorianCalendar.MONTH) &&
           day1.get(GregorianCalendar.DAY_OF_MONTH) == day2.get(GregorianCalendar.DAY_OF_MONTH);
  }

  /**
   * True when day's date falls between begin's date and end's date inclusive: day's year, month
   * and day go into a copy of begin at 00:00:01, the lower bound is one second before begin's day
   * starts, the upper one second after end's day ends. E.g. an event D 10:00 to D+1 09:00 gives
   * true for D and D+1 only.
   */
  public boolean isEventOnDay(GregorianCalendar day) {
    boolean result = false;
    //  The day's date in the event's zone (UTC for all-day events)
    GregorianCalendar day_tmp = (GregorianCalendar)begin.clone();
    day_tmp.set(day.get(GregorianCalendar.YEAR), day.get(GregorianCalendar.MONTH), day.get(GregorianCalendar.DAY_OF_MONTH));
    GregorianCalendar start_tmp = (GregorianCalendar)begin.clone();
    GregorianCalendar end_tmp = (GregorianCalendar)end.clone();

    day_tmp.set(GregorianCalendar.HOUR_OF_DAY, 0);
    day_tmp.set(GregorianCalendar.MINUTE, 0);
    day_tmp.set(GregorianCalendar.SECOND, 1);

    start_tmp.set(GregorianCalendar.HOUR_OF_DAY, 0);
    start_tmp.set(GregorianCalendar.MINUTE, 0);
    start_tmp.set(GregorianCalendar.SECOND, 0);
    start_tmp.add(GregorianCalendar.SECOND, -1);

    end_tmp.set(GregorianCalendar.HOUR_OF_DAY, 23);
    end_tmp.set(GregorianCalendar.MINUTE, 59);
    end_tmp.set(GregorianCalendar.SECOND, 59);
    end_tmp.add(GregorianCalendar.SECOND, 1);

    if (day_tmp.after(start_tmp) && day_tmp.before(end_tmp)) {
      result = true;
    }

    return result;
  }

  /**
   * Returns a copy, so changes by the caller don't reach begin; getEndTime does the same for end.
   */
  public GregorianCalendar getStartTime() {
    return (GregorianCalendar)begin.clone();
  }

  public GregorianCalendar getEndTime() {
    return (GregorianCalendar)end.clone();
  }

  public String getEventId() {
    return event_id;
  }

  public boolean isNewEvent() {
    return newEvent;
  }

  public boolean isCopy() {
    return (event_id_orig != null);
  }

  public String getStartDateString() {
    return (begin == null) ? "??.??.????" : DateHelper.getStrDate(begin);
  }
  
  /**
   * Shows only begin's seconds and milliseconds, e.g. "s:0 ms:0" after zeroSeconds, setAllday or
   * setDefaultHours.
   */
  public String getStartSpecial() {
    return "s:"+begin.get(GregorianCalendar.SECOND)+
           " ms:"+begin.get(GregorianCalendar.MILLISECOND);
  }

  public String getEndSpecial() {
    return "s:"+end.get(GregorianCalendar.SECOND)+
           " ms:"+end.get(GregorianCalendar.MILLISECOND);
  }

  public String getStartTimeString() {
    return (begin == null) ? "??:??" : DateHelper.getStrTime(begin);
  }

  public String getEndDateString() {
    return (end == null) ? "??.??.????" : DateHelper.getStrDate(end);
  }

  public String getEndTimeString() {
    return (end == null) ? "??:??" : DateHelper.getStrTime(end);
  }

  @Override
  public String toString() {
    return "T:"+title+" D:"+desc+" S:"+DateHelper.getStrDateTime(begin)+" E:"+DateHelper.getStrDateTime(end);
  }

  public int getDaysCount() {
    return days;
  }

  public String getDurationString() {
    // An all-day end is one millisecond short of the day, so 1 is added back; e.g. one all-day day
    // gives 86,400,000 and "1,00:00", a 90-minute event "01:30", 1000 days or more "...", and a
    // zero or negative span "00:00".
    long diff=end.getTimeInMillis()-begin.getTimeInMillis() + (allday?1:0);
    String s = "";
    
    if(diff<=0){
      s = "00:00";
    } else {
      long days=diff/(1000*60*60*24);
      long hours=(diff-days*(1000*60*60*24))/(1000*60*60);
      long mins=(diff-days*(1000*60*60*24)-hours*(1000*60*60))/(1000*60);
      String hoursStr = "";
      String minsStr = "";

      if (hours < 10) {
        hoursStr = "0"+hours;
      } else {
        hoursStr = Long.toString(hours);
      }

      if (mins < 10) {
        minsStr = "0"+mins;
      } else {
        minsStr = Long.toString(mins);
      }
      if(days<=0){
        if(hours<10){
          if(mins<10){
            s = hoursStr+":"+minsStr;
          } else {
            s = hoursStr+":"+minsStr;
          }
        } else {
          if(mins<10){
            s = hoursStr+":"+minsStr;
          } else {
            s = hoursStr+":"+minsStr;
          }
        }
      } else if(days<1000){
          s = days+","+hoursStr+":"+minsStr;
      } else {
          s = "...";
      }
    }
    return s;
  }

  public String getDurationStringHM() {
    // Same split as getDurationString but days are dropped, so 26 hours show as "02:00".
    long diff=end.getTimeInMillis()-begin.getTimeInMillis() + (allday?1:0);
    String s = "";
    
    if(diff<=0){
      s = "00:00";
    } else {
      long days=diff/(1000*60*60*24);
      long hours=(diff-days*(1000*60*60*24))/(1000*60*60);
      long mins=(diff-days*(1000*60*60*24)-hours*(1000*60*60))/(1000*60);
      String hoursStr = "";
      String minsStr = "";

      if (hours < 10) {
        hoursStr = "0"+hours;
      } else {
        hoursStr = Long.toString(hours);
      }

      if (mins < 10) {
        minsStr = "0"+mins;
      } else {
        minsStr = Long.toString(mins);
      }

      s = hoursStr+":"+minsStr;
    }

    return s;
  }
  
  /**
   * Picks the ended, happening-now or future text by where now falls against begin and end, then
   * formats the gap with days, hours and minutes in that order; e.g. a start 1 day 2 hours 5
   * minutes ahead passes 1, 2, 5.
   */
  public String getRelativeTime(Context ctx) {
    String txt_format = "";
    long diff = 0;
    GregorianCalendar today;

    if (allday) {
      today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    } else {
      today = new GregorianCalendar();
    }

    long today_ms = today.getTimeInMillis();
    long begin_ms = begin.getTimeInMillis();
    long end_ms = end.getTimeInMillis();
    //  Event ended
    if (today_ms > end_ms) {
      txt_format = ctx.getString(R.string.event_ended_x_ago);
      diff = today_ms - end_ms;
    }
    //  Event is happening now
    if (today_ms >= begin_ms && today_ms <= end_ms) {
      txt_format = ctx.getString(R.string.event_is_happening_now_and_will_end_in_x);
      diff = end_ms - today_ms;
    }
    //  Event will start in future
    if (today_ms < begin_ms) {
      txt_format = ctx.getString(R.string.event_will_start_in_x);
      diff = begin_ms - today_ms;
    }
    String s = "";
    
    // At now equal to end the happening branch leaves diff 0, giving "00:00" instead of the
    // formatted text.
    if (diff <= 0) {
      s = "00:00";
    } else {
      long days = diff/(1000*60*60*24);
      long hours = (diff-days*(1000*60*60*24))/(1000*60*60);
      long mins = (diff-days*(1000*60*60*24)-hours*(1000*60*60))/(1000*60);
      s = String.format(txt_format, days, hours, mins);
      
    }
    return s;
  }

  /**
   * Day where the event's bar starts in date's month: begin's day when begin's year and month are
   * each at least date's, else 1 for an event running in from earlier.
   */
  public int getFirstEventDayInMonth(GregorianCalendar date) {
    if (begin.get(GregorianCalendar.YEAR) >= date.get(GregorianCalendar.YEAR) &&
        begin.get(GregorianCalendar.MONTH) >= date.get(GregorianCalendar.MONTH)) {
      return begin.get(GregorianCalendar.DAY_OF_MONTH);
    } else {
      return 1;
    }
  }
  
  public int getFirstEventDayInWeek(GregorianCalendar date, boolean MondayFirst) {
    //  Get Monday before selected date
    GregorianCalendar monday = (GregorianCalendar)date.clone();
    // Which Monday depends on the calendar's first day of week; with Sunday first, a Sunday date
    // gets the following Monday, at date's time of day.
    monday.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);

    // An event starting before that Monday runs in from an earlier week, so its row starts at
    // position 1.
    if (begin.before(monday)) {
      return 1;
    } else {
      if (!MondayFirst) {
        //  Return day of week according Sunday 1 and Saturday 7
        return begin.get(GregorianCalendar.DAY_OF_WEEK);
      } else {
        // With Monday first, positions run Monday 1 to Sunday 7; the other branch returns the
        // Calendar constant, Sunday 1 to Saturday 7.
        switch (begin.get(GregorianCalendar.DAY_OF_WEEK)) {
        case GregorianCalendar.SUNDAY:
          return 7;
        case GregorianCalendar.MONDAY:
          return 1;
        case GregorianCalendar.TUESDAY:
          return 2;
        case GregorianCalendar.WEDNESDAY:
          return 3;
        case GregorianCalendar.THURSDAY:
          return 4;
        case GregorianCalendar.FRIDAY:
          return 5;
        case GregorianCalendar.SATURDAY:
          return 6;
        }
      }
    }
    return 1;
  }

  /**
   * Last day of the event's bar in date's month: the month's last day, e.g. 30 in a 30-day month,
   * when end's year or month is greater, else end's day.
   */
  public int getLastEventDayInMonth(GregorianCalendar date) {
    if (end.get(GregorianCalendar.YEAR) > date.get(GregorianCalendar.YEAR)) {
      return date.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    } else if (end.get(GregorianCalendar.MONTH) > date.get(GregorianCalendar.MONTH)) {
      return date.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    } else {
      return end.get(GregorianCalendar.DAY_OF_MONTH);
    }
  }

  public int getLastEventDayInWeek(GregorianCalendar date, boolean MondayFirst) {
    //  Get Sunday after selected date
    GregorianCalendar sunday = (GregorianCalendar)date.clone();
    // With weeks from Monday, the Sunday within date's week is the Sunday after it, whatever the
    // calendar's own first day of week.
    sunday.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    sunday.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SUNDAY);
    // An end after this Sunday runs into a later week, so the bar reaches position 7; otherwise
    // end's weekday is mapped as in getFirstEventDayInWeek.
    if (sunday.before(end)) {
      return 7;
    } else {
      if (!MondayFirst) {
        //  Return day of week according Sunday 1 and Saturday 7
        return end.get(GregorianCalendar.DAY_OF_WEEK);
      } else {
        switch (end.get(GregorianCalendar.DAY_OF_WEEK)) {
        case GregorianCalendar.SUNDAY:
          return 7;
        case GregorianCalendar.MONDAY:
          return 1;
        case GregorianCalendar.TUESDAY:
          return 2;
        case GregorianCalendar.WEDNESDAY:
          return 3;
        case GregorianCalendar.THURSDAY:
          return 4;
        case GregorianCalendar.FRIDAY:
          return 5;
        case GregorianCalendar.SATURDAY:
          return 6;
        }
      }
    }
    return 7;
  }

  /**
   * Inclusive span of the two positions: an event from the 10th to the 12th gives 3, one covering
   * a whole 30-day month gives 30.
   */
  public int getLenEventInMonth(GregorianCalendar date) {
    return getLastEventDayInMonth(date) - getFirstEventDayInMonth(date)+1;
  }

  /**
   * Copies into the held instance rather than replacing it and raises no flag, while
   * buildEventContent writes calendar_id every time.
   */
  public void setCalendar(HCalendars cal) {
    calendar.clone(cal);
  }

  public HCalendars getCalendar() {
    return calendar;
  }

  //  Get color for current event
  public int getCalendarColor(boolean colorWWW) {
    return calendar.getCalendarColor(colorWWW);
  }

  public int getCalendarIdx() {
    return calendar.getIdx();
  }

  /**
   * Returns "???" when the calendar has no id; buildEventContent reads calendar.getId() directly,
   * not this.
   */
  public String getCalendarId() {
    return TextUtils.isEmpty(calendar.getId()) ? "???" : calendar.getId();
  }

  public String getCalendarName() {
    return TextUtils.isEmpty(calendar.getName()) ? "???" : calendar.getName();
  }

  /**
   * Bubble passes repeat until one makes no swap. A pair swaps when a timed event precedes an
   * all-day one, or when both are timed and the second starts earlier; so all-day events come
   * first in their incoming order, then timed ones by start. E.g. [timed 10:00, all-day, timed
   * 09:00] ends as [all-day, 09:00, 10:00].
   */
  public static void sortEvents(ArrayList<HEvents> list) {
    int len = list.size();
    boolean moved;

    do {
      moved = false;
      for (int i = 0; i < len; i++) {
        if (i < (len - 1)) {
          boolean allDay1 = list.get(i).getAllDay();
          boolean allDay2 = list.get(i+1).getAllDay();
          if (!((allDay1) && (allDay2))) {
            if (!((allDay1) && (!allDay2))) {
              if ((!((allDay2) && (allDay1))) && (allDay2)) {
                HEvents eventTmp = list.get(i);
                list.set(i, list.get(i+1));
                list.set(i+1, eventTmp);
                moved = true;
              } else {
                GregorianCalendar startTime1 = list.get(i).getStartTime();
                GregorianCalendar startTime2 = list.get(i+1).getStartTime();
                if (startTime2.before(startTime1)) {
                  HEvents eventTmp = list.get(i);
                  list.set(i, list.get(i+1));
                  list.set(i+1, eventTmp);
                  moved = true;
                }
              }
            }
          }
        }
      }
    } while (moved);
  }
  
  /**
   * Orders by start alone, ignoring allday: each pass walks from the tail, carrying the earliest
   * remaining start to index i, and a pass with no swap ends the loop; equal starts keep their
   * order.
   */
  public static void sortEventsPeriod(ArrayList<HEvents> list) {
    int len = list.size();
    boolean again = true;

    for (int i = 0; i < len-1 && again; i++) {
      again = false;
    	for (int j = len-1; j > i; j--) {
    	  GregorianCalendar startTime1 = list.get(j-1).getStartTime();
        GregorianCalendar startTime2 = list.get(j).getStartTime();
        if (startTime2.before(startTime1)) {
          HEvents eventTmp = list.get(j-1);
          list.set(j-1, list.get(j));
          list.set(j, eventTmp);
          again = true;
        }
      }
    }
  }

  public boolean hasAlarms() {
    return hasAlarms;
  }
  
  public boolean hasAttendees() {
    return hasAttendees;
  }

  /**
   * Writes the time columns from dtstart and dtend, not begin and end; rrule goes in as "" for
   * non-recurring events.
   */
  private void contentAddTimeParameters(ContentValues contentValue) {
    contentValue.put(getField_Dtstart(), dtstart);
    contentValue.put(getField_Rrule(), getRecurrence());
    String duration;
    String tmz;
    if (allday) {
      // ALL_DAY events should have UTC as their eventTimezone
      long days = (dtend - dtstart + DateUtils.DAY_IN_MILLIS - 1) /
                  DateUtils.DAY_IN_MILLIS;
      // Days round up: a span of 86,400,000 gives P1D and 86,400,001 gives P2D.
      duration = "P" + days + "D";
      contentValue.put(getField_AllDay(), 1);
      tmz = "UTC";
    } else {
      // Seconds are truncated: 5,400,500 ms gives P5400S.
      long seconds = (dtend - dtstart) / 1000;
      duration = "P" + seconds + "S";
      contentValue.put(getField_AllDay(), 0);
      // A loaded event keeps its stored zone and falls back to the default only when that is
      // empty; a new event always takes the default zone.
      if (!newEvent) {
        //  For "Event" from Cursor eventTimezone may not exist
        tmz = eventTimezone;
        if (TextUtils.isEmpty(tmz)) {
          tmz = TimeZone.getDefault().getID();
        }
      } else {
        tmz = TimeZone.getDefault().getID();
      }
    }
    contentValue.put(getField_EventTimezone(), tmz);
    //  Event is recurrent -> set [dtend=null] and [duration=value]
    //  if not, set [dtend=value] and [duration=null]
    if (recurrent) {
      // The casts pick the Long and String overloads of put, so an explicit null is stored for the
      // column not in use.
      contentValue.put(getField_Dtend(), (Long)null);
      contentValue.put(getField_Duration(), duration);
    } else {
      contentValue.put(getField_Duration(), (String)null);
      contentValue.put(getField_Dtend(), dtend);
    }
  }

  /**
   * Builds the full row every time; the result is null only when no flag among title, description,
   * location, times, recurrence and reminders is raised and no detach data is set.
   */
  public ContentValues buildEventContent() {
    boolean changed = false;
    ContentValues contentValue = new ContentValues();

    contentValue.put(getField_CalendarID(), calendar.getId());

    // A blank title is written as a single space; other text is trimmed.
    if (!TextUtils.isEmpty(title)) {
      contentValue.put(getField_Title(), title.trim());
    } else {
      contentValue.put(getField_Title(), " ");
    }

    contentAddTimeParameters(contentValue);

    if (!TextUtils.isEmpty(desc)) {
      contentValue.put(getField_Description(), desc.trim());
    } else {
      contentValue.put(getField_Description(), "");
    }

    if (!TextUtils.isEmpty(location)) {
      contentValue.put(getField_EventLocation(), location.trim());
    } else {
      contentValue.put(getField_EventLocation(), "");
    }
    
    contentValue.put(getField_EventStatus(), eventStatus);
    contentValue.put(getField_HasAlarm(), hasAlarms() ? "1" : "0");
    
    // Original-event columns are written only once distractRecurrent or makeCancelled has set
    // originalSyncID. original_id is skipped where getField_OriginalID() gives null, which is
    // below API 14.
    if (originalSyncID != null) {
      contentValue.put(getField_OriginalSyncID(), originalSyncID);
      if (originalAllDay) {
        contentValue.put(getField_OriginalAllDay(), "1");
      } else {
        contentValue.put(getField_OriginalAllDay(), "0");
      }
      if ((getField_OriginalID() != null) && (originalID != null)) {
        contentValue.put(getField_OriginalID(), originalID);
      }
      contentValue.put(getField_OriginalInstanceTime(), originalInstanceTime);
      changed = true;
    }

    if (flch_title || flch_desc || flch_location || flch_times || flch_recurrence || flch_reminders) {
      changed = true;
    }

    return changed ? contentValue : null;
  }
  
  /**
   * Sets COUNT in the rule, appending it when absent and replacing its value while keeping later
   * parts when present; e.g. "FREQ=DAILY" with 5 becomes "FREQ=DAILY;COUNT=5", and
   * "FREQ=DAILY;COUNT=10;BYDAY=MO" becomes "FREQ=DAILY;COUNT=5;BYDAY=MO". Always returns true.
   */
  public boolean makeUntilCounter(int counter) {
    String countString =  "COUNT=" + counter;
    int idx = rrule.indexOf("COUNT=");

    if (idx < 0) {
      rrule += ";" + countString;
    } else {
      String[] strTab = rrule.split("COUNT=");
      String[] strLast = strTab[1].split(";");
      rrule = strTab[0] + countString;
      //  Keep the rule parts following the old COUNT value
      if (strLast.length > 1) { 
        // strTab[1] minus the old number still starts with its ";", so the remainder is joined
        // without adding one.
        rrule += strTab[1].substring(strLast[0].length());
      }
    }
    flch_recurrence = true;
    return true;
  }

  /**
   * Sets UNTIL to one second before date, in UTC, and returns false without change when date
   * equals dtstart.
   */
  public boolean makeUntil(GregorianCalendar date) {
    boolean ret = false;

    //  Need to set timezone and default date for it
    Time untilTime = new Time();

    //  Make update only if value will changed
    if (this.dtstart != date.getTimeInMillis()) {
      untilTime.timezone = "UTC";
      // E.g. timed, date D 10:00:00 UTC gives UNTIL=<D>T095959Z; all-day, date D 00:00 UTC goes
      // back to D-1 23:59:59, so the rule ends on D-1 with the date only.
      untilTime.set(date.getTimeInMillis()-1000);
      String untilString;
      if (allday) {
        untilTime.hour = 0;
        untilTime.minute = 0;
        untilTime.second = 0;
        untilTime.allDay = true;
        untilTime.normalize(false);
        //  Unnecessary to hold seconds and milliseconds for allday
        untilString = "UNTIL=" + untilTime.format2445().split("T")[0];
      } else {
        untilString = "UNTIL=" + untilTime.format2445();
      }

      int idx = rrule.indexOf("UNTIL=");
      // E.g. "FREQ=DAILY;COUNT=10" becomes "FREQ=DAILY;UNTIL=" followed by the new value.
      if (idx < 0) {
        //  A rule may end by COUNT or by UNTIL, not both: the UNTIL takes the COUNT's place
        rrule = rrule.replaceFirst(";COUNT=\\d+|COUNT=\\d+;", "") + ";" + untilString;
      } else {
        //  Need to determine second substring for detached beginning of line
        String tmp;
        int idxAfterUntil;
        // The literals serve only as character counts: 14 for "UNTIL=" plus an eight-digit date
        // and 8 for a "T" time ending in "Z". The old value is cut after the date, or after the
        // time when a 'T' follows, and anything after it, such as ";BYDAY=MO", is kept behind the
        // new value.
        if (rrule.length() <= (idx + "UNTIL=20100501".length())) {
          idxAfterUntil = idx + "UNTIL=20100501".length();
        } else if (rrule.charAt(idx + "UNTIL=20100501".length())=='T') {
          idxAfterUntil = idx + "UNTIL=20100501".length() + "T235959Z".length();
        } else {
          //  No change in case of DAILY;UNTIL=20100501
          idxAfterUntil = idx + "UNTIL=20100501".length();
        }
        tmp = rrule.substring(0,idx);
        if (idxAfterUntil < rrule.length()) {
          tmp += untilString + rrule.substring(idxAfterUntil, rrule.length());
        } else {
          tmp += untilString;
        }
        rrule = tmp;
      }

      flch_recurrence = true;
      ret = true;
    }
    return ret;
  }

  /**
   * Makes a new cancelled row for one instance of a series: distractRecurrent records the series
   * data with orig as sync id, event_id is cleared, and flch_title makes buildEventContent return
   * values.
   */
  public void makeCancelled(String orig) {
    //  Make event newEvent for adding to calendar in ContentResolver
    newEvent = true;
    //  Distract from original event one by one in recurring list
    this.distractRecurrent(orig);
    //  Set null event_id for adding to calendar
    this.event_id = null;
    //  Set status event "Cancelled"
    this.eventStatus = HEvents.STATUS_CANCELED;
    //  One of the most important flag
    flch_title = true;
  }

  /**
   * newEvent is set before setAllFlagsChanged because the flags follow it; event_id is cleared as
   * in makeCancelled.
   */
  public void resetEventToNew() {
    newEvent = true;
    event_id = null;
    setAllFlagsChanged(true);
  }

  /**
   * Moves the event to date's year, month and day keeping begin's time of day and the length;
   * initTimes then reclamps all-day times and recomputes dtstart and dtend.
   */
  public void moveEventToDate(GregorianCalendar date) {
    //  Event uses GMT and should be processed as begin.getTimeInMillis(), but not value!!
    long dur = end.getTimeInMillis()-begin.getTimeInMillis();
    GregorianCalendar new_start = ((GregorianCalendar)begin.clone());
    new_start.set(GregorianCalendar.YEAR, date.get(GregorianCalendar.YEAR));
    new_start.set(GregorianCalendar.MONTH, date.get(GregorianCalendar.MONTH));
    new_start.set(GregorianCalendar.DAY_OF_MONTH, date.get(GregorianCalendar.DAY_OF_MONTH));
    GregorianCalendar new_end = (GregorianCalendar)new_start.clone();
    new_end.setTimeInMillis(new_start.getTimeInMillis()+dur);

    initTimes(new_start,
              new_end,
              this.allday,
              false,
              false);
  }

  /**
   * Shifts both ends by minutes keeping the length, then initTimes reclamps all-day events to
   * whole UTC days; a shift of 1440 moves an all-day event by one day.
   */
  public void moveEventByMinutes(int minutes) {
    //  Event by All day is constant values on each day
    long dur = end.getTimeInMillis()-begin.getTimeInMillis();

    GregorianCalendar new_start = ((GregorianCalendar)begin.clone());
    new_start.add(GregorianCalendar.MINUTE, minutes);
    GregorianCalendar new_end = (GregorianCalendar)new_start.clone();
    new_end.setTimeInMillis(new_start.getTimeInMillis()+dur);

    initTimes(new_start,
              new_end,
              this.allday,
              false,
              false);
  }
  
  /**
   * Plain-text summary: a date and time line, one-day events with weekday and times unless all
   * day, longer ones as a range, then the title and, when present, description and location, each
   * under its label.
   */
  public String convertToString(Context ctx) {
    String result;
    result = ctx.getString(R.string.date_and_time_of_event_)+"\n";
    if (oneday) {
      result += DateHelper.dowShort(ctx,
                                    getStartTime().get(GregorianCalendar.DAY_OF_WEEK),
                                    Preferences.getLocalesFromSystem())
                +", "+
                DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(),
                                            Preferences.getPrefDateSpacer());
      if (!allday) {
        result += "( "
                  +DateHelper.getTimeFormatted(getStartTime(), Preferences.getPrefClock24())
                  +" - "
                  +DateHelper.getTimeFormatted(getEndTime(), Preferences.getPrefClock24())
                  +" )";
      }
    } else {
      if (allday) {
        result += DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(),
                                              Preferences.getPrefDateSpacer())
                  +" - "
                  +DateHelper.getDateFormatted(getEndTime(), Preferences.getPrefDayFirst(),
                                               Preferences.getPrefDateSpacer());
      } else {
        result += DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(),
                                              Preferences.getPrefDateSpacer())
                  +"("
                  +DateHelper.getTimeFormatted(getStartTime(), Preferences.getPrefClock24())
                  +") - "
                  +DateHelper.getDateFormatted(getEndTime(), Preferences.getPrefDayFirst(),
                                               Preferences.getPrefDateSpacer())
                  +"("
                  +DateHelper.getTimeFormatted(getEndTime(), Preferences.getPrefClock24())
                  +")";
      }
    }
    result += "\n";
    result += ctx.getString(R.string.title_)+"\n";
    result += title+"\n";
    if (!TextUtils.isEmpty(desc)) {
      result += ctx.getString(R.string.description_)+"\n";
      result += desc+"\n";
    }
    if (!TextUtils.isEmpty(location)) {
      result += ctx.getString(R.string.location_)+"\n";
      result += location+"\n";
    }
    return result;
  }

  /**
   * A null id gives the whole events table URI, any other text an item URI; below API 14 the base
   * comes from HCalendars.getUriString, from 14 on from CalendarContract.Events.
   */
  @TargetApi(14)
  public static final Uri getUri(String evid_str) {
    int sdkNumber = Build.VERSION.SDK_INT;
    long evid;
    Uri uri;
    //  This will converting correct input and replacing incorrect input
    if (evid_str == null) {
      if (sdkNumber < 14) {
        uri = Uri.parse(HCalendars.getUriString("content://%s/events"));
      } else {
        uri = CalendarContract.Events.CONTENT_URI;
      }
    } else {
      evid = 0;
      try {
        // Long.decode also takes 0x hex; text it cannot parse leaves the id at 0.
        evid = Long.decode(evid_str);
      } catch (NumberFormatException e) {
      }
      if (sdkNumber < 14) {
        uri = ContentUris.withAppendedId(Uri.parse(HCalendars.getUriString("content://%s/events")), evid);
      } else {
        uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evid);
      }
    }
    return uri;
  }

  /**
   * Same choice of base by API level as the String variant, for an id that is already numeric.
   */
  @TargetApi(14)
  public static final Uri getUri(long evid) {
    if (Build.VERSION.SDK_INT < 14) {
      return ContentUris.withAppendedId(Uri.parse(HCalendars.getUriString("content://%s/events")), evid);
    } else {
      return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evid);
    }
  }

  /**
   * Returns "title" at any API level; the other single-column getters below follow the same
   * pattern except getField_OriginalSyncID and getField_OriginalID.
   */
  public static String getField_Title() {
    if (Build.VERSION.SDK_INT<14) {
      return "title";
    }
    return "title";
  }
  
  public static String getField_Description() {
    if (Build.VERSION.SDK_INT<14) {
      return "description";
    }
    return "description";
  }

  public static String getField_EventLocation() {
    if (Build.VERSION.SDK_INT<14) {
      return "eventLocation";
    }
    return "eventLocation";
  }

  public static String getField_Rrule() {
    if (Build.VERSION.SDK_INT<14) {
      return "rrule";
    }
    return "rrule";
  }

  public static String getField_HasAttendeeData() {
    if (Build.VERSION.SDK_INT<14) {
      return "hasAttendeeData";
    }
    return "hasAttendeeData";
  }

  private static String getField_EventTimezone() {
    if (Build.VERSION.SDK_INT<14) {
      return "eventTimezone";
    }
    return "eventTimezone";
  }

  public static String getField_AllDay() {
    if (Build.VERSION.SDK_INT<14) {
      return "allDay";
    }
    return "allDay";
  }

  public static String getField_Dtstart() {
    if (Build.VERSION.SDK_INT<14) {
      return "dtstart";
    }
    return "dtstart";
  }

  private static String getField_Dtend() {
    if (Build.VERSION.SDK_INT<14) {
      return "dtend";
    }
    return "dtend";
  }

  private static String getField_EventStatus() {
    if (Build.VERSION.SDK_INT<14) {
      return "eventStatus";
    }
    return "eventStatus";
  }

  public static String getField_HasAlarm() {
    if (Build.VERSION.SDK_INT<14) {
      return "hasAlarm";
    }
    return "hasAlarm";
  }

  public static String getField_CalendarID() {
    if (Build.VERSION.SDK_INT<14) {
      return "calendar_id";
    }
    return "calendar_id";
  }

  public static String getField_Duration() {
    if (Build.VERSION.SDK_INT<14) {
      return "duration";
    }
    return "duration";
  }

  /**
   * Same order on every level: start time, then title.
   */
  public static String getDefaultSort() {
    String result;
    if (android.os.Build.VERSION.SDK_INT < 14) {
      result = "dtstart ASC, title ASC";
    } else {
      result = "dtstart ASC, title ASC";
    }
    return result;
  }

  //	Treat this list as form of Event in DB, not Calendar app's API table 
  //  Both can be different 
  public static final String[] getFields_Event() {
    String[] result;
    // Only the last column differs, "color" below API 14 and "eventColor" from 14; the order must
    // match the COLUMN_IDX_* constants and the run fillEventFromCursor reads from index 2.
    if (android.os.Build.VERSION.SDK_INT < 14) {
      result = new String
        [] {"_id", "allDay", "duration", "dtstart", "dtend",
            "title", "description", "eventLocation", "hasAlarm",
            "rrule", "eventTimezone", "eventStatus", "color"};
    } else {
      result = new String
        [] {"_id", "allDay", "duration", "dtstart", "dtend",
            "title", "description", "eventLocation", "hasAlarm",
            "rrule", "eventTimezone", "eventStatus", "eventColor"};
    }
    return result;
  }

  /**
   * Used only by the Intent constructor; the order must match COLUMN_IDX_INTENT_* and the run from
   * index 6, and the access level and color column names differ below API 14.
   */
  private static final String[] getFields_EventIntent() {
    int sdkNumber = android.os.Build.VERSION.SDK_INT; 
    String[] result;
    if (sdkNumber < 14) {
      result = new String
        [] {"_id", "allDay", "calendar_id", "_sync_id", "access_level",
            "color", "duration", "dtstart", "dtend",
            "title", "description", "eventLocation", "hasAlarm",
            "rrule", "eventTimezone", "eventStatus"};
    } else {
      result = new String
        [] {"_id", "allDay", "calendar_id", "_sync_id", "accessLevel",
            "eventColor", "duration", "dtstart", "dtend",
            "title", "description", "eventLocation", "hasAlarm",
            "rrule", "eventTimezone", "eventStatus"};
    }
    return result;
  }

  /**
   * The original-event sync id column is "originalEvent" below API 14 and "original_sync_id" from
   * 14, as in getField_OriginalSyncID.
   */
  public static final String[] getFields_EventExtra() {
    String[] result;
    if (android.os.Build.VERSION.SDK_INT < 14) {
      result = new String
        [] {"hasExtendedProperties", "rdate", "exrule", "exdate", "lastDate",
          "originalEvent", "originalInstanceTime", "originalAllDay"};
    } else {
      result = new String
        [] {"hasExtendedProperties", "rdate", "exrule", "exdate", "lastDate",
          "original_sync_id", "originalInstanceTime", "originalAllDay"};
    }
    return result;
  }

  public static final String[] getFields_EventSync() {
    String[] result;
    if (android.os.Build.VERSION.SDK_INT < 14) {
      result = new String [] {"_sync_id"};
    } else {
      result = new String [] {"_sync_id"};
    }
    return result;
  }

  private static final String getField_OriginalSyncID() {
    return (android.os.Build.VERSION.SDK_INT < 14) ? "originalEvent" : "original_sync_id";
  }

  private static final String getField_OriginalInstanceTime() {
    if (Build.VERSION.SDK_INT<14) {
      return "originalInstanceTime";
    }
    return "originalInstanceTime";
  }

  private static final String getField_OriginalAllDay() {
    if (Build.VERSION.SDK_INT<14) {
      return "originalAllDay";
    }
    return "originalAllDay";
  }

  /**
   * Null below API 14, which makes buildEventContent skip original_id there.
   */
  private static final String getField_OriginalID() {
    return (android.os.Build.VERSION.SDK_INT < 14) ? null : "original_id";
  }

  public String getEventTimezone() {
    return eventTimezone;
  }
}
