/*
 * Models one calendar event that is read from and written back to the Android calendar content
 * provider. The constructors fill it from an intent's event URI, from a cursor row, from another
 * event, or from start and end times. Display times live in the begin and end calendars: UTC at
 * 00:00:00.000 and 23:59:59.999 for all-day events, local time otherwise. The stored provider
 * values dtstart and dtend are kept separately so a recurring series keeps its own start. Setters
 * raise change flags that buildEventContent reads to produce ContentValues, or null when nothing
 * changed, and reminders sit in an active list (methods 0 and 1) and a passive list under one
 * shared count. Static helpers sort event lists, and per-month and per-week helpers give the day
 * span an event covers.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Event class
 * 
 */
public class Events implements Serializable {
    /**
     * Serialization version of this Serializable class.
     */
    static final long serialVersionUID = 11587L;

    private static final String TAG = "Events";

    /**
     * Names used both as intent extras read by the Activity constructor and as provider column
     * names; EVENT_ALL_DAY and ALL_DAY hold the same text.
     */
    public static final String              EVENT_ALL_DAY = "allDay";
    public static final String              EVENT_BEGIN_TIME = "beginTime";
    public static final String              EVENT_END_TIME = "endTime";
    public static final String              EVENT_TIMEZONE = "eventTimezone";
    public static final String              EVENT_LOCATION = "eventLocation";
    public static final String              EVENT_STATUS = "eventStatus";

    /**
     * State of the reminder alarm. One of SCHEDULED, FIRED or DISMISSED
     */
    public static final int ALARM_STATE_SCHEDULED = 0;
    public static final int ALARM_STATE_FIRED     = 1;
    public static final int ALARM_STATE_DISMISSED = 2;
    
    /**
     * Takes the provider authority in place of %s.
     */
    public static final String CONTENT_URI_FORMAT = "content://%s/events";

    /**
     * Provider column names, used as keys by buildEventContent and as entries of the projections
     * below.
     */
    public static final String HAS_ALARM = "hasAlarm";
    public static final String GUESTS_CAN_MODIFY = "guestsCanModify";
    public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
    public static final String LOCATION = "location";
    public static final String DESCRIPTION = "description";
    public static final String COLOR = "color";
    public static final String TRANSPARENCY = "transparency";
    public static final String RRULE = "rrule";
    public static final String DTSTART = "dtstart";
    public static final String DTEND = "dtend";
    public static final String DURATION = "duration";
    public static final String ALL_DAY = "allDay";
    public static final String _SYNC_ID = "_sync_id";
    public static final String TITLE = "title";
    public static final String CALENDAR_ID = "calendar_id";
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String _ID = "_id";
    public static final String EVENT_ID = "event_id";
    public static final String ACCESS_LEVEL = "access_level";

    /**
     * Values of eventStatus: setDefaultFields picks CONFIRMED and makeCancelled picks CANCELED;
     * buildEventContent writes the value unchanged.
     */
    public static final int STATUS_TENTATIVE = 0;
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_CANCELED = 2;
    
    /**
     * Event columns without begin, end or ids.
     */
    public static final String[] dbFieldsEvents3rd = new String[] {
            EVENT_ALL_DAY, TITLE, DESCRIPTION, EVENT_LOCATION, HAS_ALARM,
            RRULE, EVENT_TIMEZONE, EVENT_STATUS, DTSTART, DTEND, DURATION
        };
    public final static String[] dbFieldsSync = new String[]{"_sync_id", 
                                                             "_sync_version",
                                                             "_sync_time",
                                                             "_sync_local_id",
                                                             "_sync_dirty"};    
    public final static String[] dbFieldsEventsToCopy = new String[]{"hasExtendedProperties",
                                                                     "rdate",
                                                                     "exrule",
                                                                     "exdate",
                                                                     "lastDate",
                                                                     "originalEvent",
                                                                     "originalInstanceTime",
                                                                     "originalAllDay",
                                                                     "commentsUri",
                                                                     "visibility",
                                                                     "transparency"};
    /**
     * addReminder(Cursor) reads minutes from index 0 and method from index 1, so this order must
     * be kept.
     */
    public static final String[] REMINDERS_PROJECTION = new String[] {
        "minutes",         // 0  
        "method",          // 1  
    };
    /**
     * Calendar columns for SDK levels below 7, which lack the account type column read at index 5
     * by the Activity constructor.
     */
    public static String [] CALENDARS_PROJECTION1= new String[] {
            "_id",           // 0
            "displayName",   // 1
            "selected",      // 2
            "color",         // 3
            "access_level",  // 4
        };
    
    /**
     * Calendar columns for SDK 7 and above; index 5 gives the account type passed to Calendars.
     */
    public static String [] CALENDARS_PROJECTION2= new String[] {
        "_id",           // 0
        "displayName",   // 1
        "selected",      // 2
        "color",         // 3
        "access_level",  // 4
        "_sync_account_type" // 5
    };
    
    
    public final static String[] dbFieldsDeletedEvents = new String[]{"_sync_id",
                                                                     "_sync_version",
                                                                     "_sync_account",
                                                                     "_sync_account_type",
                                                                     "_sync_mark"};
    /**
     * Its order fits the cursor constructor: allDay, begin, end and event_id at 0 to 3, then from
     * index 4 the sequence fillEventFromCursor reads (duration, dtstart, dtend, title,
     * description, location, hasAlarm, rrule, timezone, status).
     */
    public final static String[] dbFieldsEvents = new String[]{ EVENT_ALL_DAY, Events.BEGIN, Events.END, EVENT_ID,                                                              
                                                               DURATION, DTSTART, DTEND, TITLE, DESCRIPTION, EVENT_LOCATION, HAS_ALARM, 
                                                               RRULE, EVENT_TIMEZONE, EVENT_STATUS}; 
    
    /**
     * The Activity constructor reads _id at 0, allDay at 1 and calendar_id at 2, then calls
     * fillEventFromCursor with firstIdx 6, so columns 6 to 15 must stay in the order that method
     * reads.
     */
    private final static String[] EVENT_PROJECTION = new String[] {
        _ID,                //0
        EVENT_ALL_DAY,      //1
        CALENDAR_ID,        //2
        _SYNC_ID,           //3
        ACCESS_LEVEL,       //4
        COLOR,              //5
        
        DURATION,           //6
        DTSTART,            //7
        DTEND,              //8
        TITLE,              //9
        DESCRIPTION,        //10
        EVENT_LOCATION,     //11
        HAS_ALARM,          //12
        RRULE,              //13
        EVENT_TIMEZONE,     //14
        EVENT_STATUS,       //15
    };

    
    /**
     * Fixed-length units used for duration arithmetic; a day is always counted as 24 hours here.
     */
    private static final long HOUR_IN_MILLIS = 3600000;
    private static final long MIN_IN_MILLIS = 60000;
    private static final long DAY_IN_MILLIS = 86400000;
    /** Event ID in the calendar provider */
    private String event_id;
    /**
     * Set by the copy constructor to the source's id; isCopy tests it and getEventIdOrig hands it
     * out once.
     */
    private String event_id_orig;
    private String title;
    /** Event description */
    private String desc;
    /** Event location */
    private String location;
    /** Recurrence rule in RFC 2445 format */
    private String rrule;
    /**
     * When true, begin and end are UTC calendars snapped by setAllday to the whole day.
     */
    private boolean allday;
    /**
     * Decides the time zone and recurrence handling in buildEventContent and the flag state chosen
     * by setAllFlagsChanged.
     */
    private boolean newEvent;
    /**
     * Kept by setRecurrence as true exactly when rrule is non-empty.
     */
    private boolean recurrent;

    /**
     * Display times of this instance; getStartTime and getEndTime return clones of them.
     */
    private GregorianCalendar begin;
    private GregorianCalendar end;
    /**
     * Both set by setOneDayFlag from begin and end.
     */
    private boolean oneday;
    private int days; // number of days the event spans
    /**
     * For recurring events initTimes can keep this date and change only its time of day.
     */
    private long dtstart; // as written in *dtstart*, sometimes need it for database compare.
    /**
     * Provider end; for all-day events it is the exclusive end, one millisecond after the
     * inclusive end held in end.
     */
    private long dtend;

    /**
     * Filled by initSyncData; distractRecurrent copies it into originalEvent.
     */
    private String sync_id;
    private String eventTimezone; // required for allday events, looks like this fields holds original timezone
    /**
     * One of the STATUS_ constants.
     */
    private int eventStatus; // 0 tentative, 1 confirmed, 2 canceled
    private ArrayList<Reminders> remindersActive;
    /**
     * Reminders whose method is neither 0 nor 1; they are kept so they can be written back, but
     * the active-reminder getters ignore them.
     */
    public ArrayList<Reminders> remindersPassive;
    /**
     * Total of active and passive reminders; every add and clear updates it with the lists.
     */
    private int remindersCount;
    /**
     * Value of the hasAlarm column of the loaded row; the Activity constructor queries reminders
     * only when it is true.
     */
    private boolean cursorReadAlarms;
    /**
     * Calendar the event belongs to; supplies the id, account type, color, name and read-only
     * state.
     */
    Calendars calendar;
    
    /**
     * Only stored and returned by its setter and getter.
     */
    private boolean hasAttendeeData = false;
    // Set true for flag used to determine what field are changed and should be updated in BD.
    // All flags should be returned to false state after save.
    private boolean flch_title = false;
    /**
     * buildEventContent returns content only when one of these flags is set or originalEvent is
     * present.
     */
    private boolean flch_desc = false;
    private boolean flch_location = false;
    private boolean flch_recurrence = false;
    private boolean flch_times = false; // TODO: Check all dependences and recheck implementation
    private boolean flch_reminders = false;

    /**
     * In case when recurrence event changed and changes should be applied for one event
     */
    private String originalEvent;
    /**
     * Written with originalEvent by buildEventContent after distractRecurrent has set them.
     */
    private boolean originalAllDay;
    private long originalInstanceTime;

    /**
     * Produces a new event for today with default hours and all change flags raised.
     */
    public Events() {
        allDefaults();
    }

    /** 
     * Access directly to android provider to get all fields
     */
    public Events(Activity act, Intent intent) {
        // Provider authority used to build the calendars and reminders URIs below.
        String calendarContentStr = GCalendar.getCalendarContentString();
        
        boolean oldSDK = false;
        // Build.VERSION.SDK is a string; below level 7 the shorter calendars projection is used.
        if (Integer.parseInt(Build.VERSION.SDK) < 7) oldSDK = true;
        Uri intentUri = intent.getData();
        Cursor mEventCursor = null;
        long mStartMillis = 0;
        long mEndMillis = 0;

        // Instance times in milliseconds from the extras, 0 when absent.
        mStartMillis = intent.getLongExtra(Events.EVENT_BEGIN_TIME, 0);
        mEndMillis = intent.getLongExtra(Events.EVENT_END_TIME, 0);

        // Gives every content field a value before the query; the failure path below resets them
        // again through allDefaults.
        setDefaultFields();

        // An intent with a data URI opens an existing event; without one a new event is built from
        // the extras.
        if (intentUri != null){
            // managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
            mEventCursor = act.managedQuery(intentUri, EVENT_PROJECTION, null, null, null);
            // A URI that yields no row falls back to a new default event instead of an empty one.
            if ((mEventCursor == null) || (mEventCursor.getCount()==0))
              {
                  allDefaults();
                  return;
              }
        }
        if (mEventCursor != null) {
            newEvent = false;
            mEventCursor.moveToFirst();
            
            // allday must be set before fillEventFromCursor, which chooses UTC calendars and the
            // inclusive end from it; the column is read as text and any value other than "0" means
            // all day.
            allday = !(mEventCursor.getString(1).equals("0"));
            event_id = mEventCursor.getString(0);
            
            // Begin and end come from the extras while dtstart, dtend and the text fields come
            // from columns 6 onward.
            fillEventFromCursor(mStartMillis, mEndMillis, mEventCursor, 6);
            Uri mUri = Uri.parse("content://" + calendarContentStr+"/calendars");
            // Selects the calendar row whose _id equals the event's calendar_id from column 2.
            String where = String.format("_id=" + "%d",  mEventCursor.getLong(2));

            Cursor mCalendarsCursor = act.managedQuery(mUri, oldSDK ? CALENDARS_PROJECTION1 : CALENDARS_PROJECTION2, where, null, null);
            // Without the calendar's row the event keeps the default calendar of setDefaultFields.
            if (mCalendarsCursor!=null && mCalendarsCursor.moveToFirst()) {
                String sTmp = null; 
                // Older SDKs have no account type column, so null is passed for it.
                if (!oldSDK) {
                    sTmp = mCalendarsCursor.getString(5);
                }
                // The calendar id comes from the event row; name, color and access level come from
                // the calendars row.
                calendar = new Calendars(mEventCursor.getString(2),
                            mCalendarsCursor.getString(1),
                            sTmp,
                            mCalendarsCursor.getInt(3),
                            mCalendarsCursor.getInt(4),
                            true,
                            0);
            }

            // newEvent is false here, so every flag is cleared, including flch_recurrence raised
            // by setRecurrence during the fill; a freshly loaded event counts as unchanged.
            setAllFlagsChanged(false);
            
            // Reminders are queried only when the row's hasAlarm was not "0".
            if (cursorReadAlarms) {
                mUri = Uri.parse("content://" + calendarContentStr+"/reminders");
                where = String.format("event_id=%s",event_id);
                Cursor mReminderCursor = act.managedQuery(mUri, REMINDERS_PROJECTION,where, null, null);
                if (mReminderCursor != null) {
                    // Each row is split by method into the active or passive list; loading leaves
                    // flch_reminders untouched.
                    while (mReminderCursor.moveToNext()) {
                        addReminder(mReminderCursor);
                    }
                }
            }            
        } else {
            // new event created, not opened
            newEvent = true;
            // New event: all-day mode comes from the extras, false when missing.
            allday = intent.getBooleanExtra(Events.EVENT_ALL_DAY, false);
            GregorianCalendar ev_start = new GregorianCalendar();
            GregorianCalendar ev_end = new GregorianCalendar();
            ev_start.setTimeInMillis(mStartMillis);
            ev_end.setTimeInMillis(mEndMillis);
            // defaultHours is false, so the extra times are kept and only their seconds and
            // milliseconds are zeroed.
            initTimes(ev_start, ev_end, allday, false, false);
            // Resets the content fields without touching the times just set.
            setDefaultFields();
            // newEvent is true, so every flag is raised and the first save writes all fields.
            setAllFlagsChanged(true);

            // Runs last so non-null extras override the defaults just set.
            initFromIntent(intent);
        }
    }
        
    
    /** 
     * Works with cursor from database 
     * @param cursor 
     */
    public Events(Cursor cursor, Calendars cal) {
        // Columns 0 to 3 give allDay, begin, end and event id, and the rest are read from index 4
        // in the dbFieldsEvents order.
        newEvent = false;
        setDefaultFields();
        
        // Read before fillEventFromCursor because that method depends on allday.
        allday = !(cursor.getString(0).equals("0"));
        long begin_in_ms = cursor.getLong(1);
        long end_in_ms = cursor.getLong(2);
        event_id = cursor.getString(3);
        fillEventFromCursor(begin_in_ms,end_in_ms, cursor, 4);
        
        // The event gets its own Calendars object, filled from cal through its clone method,
        // instead of sharing cal.
        calendar = new Calendars();
        calendar.clone(cal);
        setAllFlagsChanged(false);
    }
    
    /**
     * Copies every field of orig; event_id_orig gets orig's id, so isCopy becomes true when orig
     * had one.
     */
    public Events(Events orig) {
        event_id = orig.event_id;
        event_id_orig = orig.event_id;
        title = orig.title;
        allday = orig.allday;
        newEvent = orig.newEvent;
        desc = orig.desc;
        location = orig.location;
        rrule = orig.rrule;
        recurrent = orig.recurrent;
        sync_id = orig.sync_id;
        eventTimezone = orig.eventTimezone;
        // Calendars are cloned so moving the copy does not move orig.
        begin = (GregorianCalendar) orig.begin.clone();
        end = (GregorianCalendar) orig.end.clone();
        eventStatus = orig.eventStatus;
        dtstart = orig.dtstart;
        dtend = orig.dtend;
        oneday = orig.oneday;
        days = orig.days;
        calendar = new Calendars();
        calendar.clone(orig.calendar);
        // ArrayList.clone is shallow: the lists are separate but the Reminders objects are shared
        // with orig.
        remindersActive = (ArrayList<Reminders>) orig.remindersActive.clone();
        remindersPassive = (ArrayList<Reminders>) orig.remindersPassive.clone();
        remindersCount = orig.remindersCount;
        cursorReadAlarms = orig.cursorReadAlarms;
        flch_title = orig.flch_title;
        flch_desc = orig.flch_desc;
        flch_location = orig.flch_location;
        flch_recurrence = orig.flch_recurrence;
        flch_times = orig.flch_times;
        flch_reminders = orig.flch_reminders;
        originalEvent = orig.originalEvent;
        originalAllDay = orig.originalAllDay;
        originalInstanceTime = orig.originalInstanceTime;
    }
    
    /** 
     * Another way to construct event
     * @param ev_start
     * @param ev_end
     * @param defaultHours if true - hours will be set in default
     */
    public Events(GregorianCalendar ev_start, GregorianCalendar ev_end,
            boolean allDay, boolean defaultHours) {
        // defaultHours true replaces the times of day with setDefaultHours; false keeps them with
        // seconds zeroed.
        newEvent = true;
        initTimes(ev_start, ev_end, allDay, defaultHours, false);
        setDefaultFields();
        setAllFlagsChanged(true);
    }
    
    /**
     * days counts 24-hour steps from begin while still before end; an all-day event from Monday
     * 00:00 to Wednesday 23:59:59.999 gives Monday, Tuesday and Wednesday 00:00, so days is 3.
     */
    private void setOneDayFlag() {
        oneday = false;
        if (begin.get(Calendar.YEAR) == end.get(Calendar.YEAR) && 
            begin.get(Calendar.MONTH) == end.get(Calendar.MONTH) && 
            begin.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH))
        {
            oneday = true;
            days = 1;
        } else {
            days = 0;
            GregorianCalendar day_tmp = (GregorianCalendar)begin.clone();
            while (day_tmp.before(end)) {
                days++;
                day_tmp.add(Calendar.HOUR_OF_DAY, 24);
            }
        }
    }

    /**
     * Resets content, ids, reminders and calendar; times, allday, newEvent and change flags are
     * left as they are.
     */
    private void setDefaultFields() {
        title = "";
        desc = "";
        location = "";
        rrule = "";
        event_id = null;
        event_id_orig = null;
        recurrent = false;
        sync_id = null;
        remindersActive = new ArrayList<Reminders>();
        remindersPassive = new ArrayList<Reminders>();
        remindersCount = 0;
        eventStatus = STATUS_CONFIRMED;
        cursorReadAlarms = false;
        calendar = new Calendars();
        originalEvent = null;
    }
    
    /**
     * One-shot read: the stored original id is returned and cleared, so isCopy is false
     * afterwards.
     */
    public String getEventIdOrig() {
        String res = event_id_orig;
        event_id_orig = null;
        return res;
    }
    
    /**
     * Rebuilds begin and end from the given instants, in UTC for all-day and the default zone
     * otherwise, then derives dtstart and dtend. With dtHourMinOnly the stored dtstart and dtend
     * keep their dates and take only the time of day from begin and end, so editing one instance
     * of a series does not move the series start; those fields must already hold loaded values.
     * For all-day events dtend minus 1 turns the exclusive end into an inclusive one before
     * initDTimes adds the millisecond back.
     */
    public void initTimes(GregorianCalendar ev_start, GregorianCalendar ev_end,
        boolean allDay, boolean defaultHours, boolean dtHourMinOnly)
    {
        if (allDay)
        {
            // All-day events are kept in UTC and their time zone is recorded as "UTC".
            begin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            end = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            eventTimezone = "UTC";
        } else {
            begin = new GregorianCalendar();
            end = new GregorianCalendar();
            eventTimezone = TimeZone.getDefault().getID();
        }
        begin.setTimeInMillis((ev_start).getTimeInMillis());
        end.setTimeInMillis((ev_end).getTimeInMillis());
        if (allDay)
            setAllday();
        else {
            allday = false;
            if (defaultHours) setDefaultHours(); else zeroSeconds();
        }
        setOneDayFlag();
        if (dtHourMinOnly) { // Used for recurrent events
            if (allDay) initDTimes(dtimeHoursMinutes(begin, dtstart,allDay) , dtimeHoursMinutes(end, dtend-1, allDay), allDay);
            else initDTimes(dtimeHoursMinutes(begin, dtstart,allDay) , dtimeHoursMinutes(end, dtend, allDay), allDay);
        } else initDTimes(begin.getTimeInMillis(), end.getTimeInMillis(), allDay); // for new events
        flch_times = true;
    }

    /**
     * Returns the date of value with the time of day of date; for example a value on the 10th at
     * 09:00 and a date at 14:30 give the 10th at 14:30, computed in UTC for all-day events.
     */
    private long dtimeHoursMinutes(GregorianCalendar date, long value, boolean allday) {
        GregorianCalendar dateTMP;
        if (allday) dateTMP = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        else dateTMP = new GregorianCalendar();
        dateTMP.setTimeInMillis(value);
        dateTMP.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
        dateTMP.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
        dateTMP.set(Calendar.SECOND, date.get(Calendar.SECOND));
        dateTMP.set(Calendar.MILLISECOND, date.get(Calendar.MILLISECOND));        
        return dateTMP.getTimeInMillis();
    }
    
    /**
     * Timed events store end as it is; only all-day events shift the end.
     */
    private void initDTimes(long start, long end, boolean allDay) {
        dtstart = start;
        if (allDay)
            dtend = end + 1; // all day end is stored as 23:59:59.999, the provider expects the exclusive end
        else dtend = end; 
    }
    
// For quick add
    private void initFromIntent(Intent intent) {
        // Only extras that are present replace the defaults; the rrule goes through setRecurrence
        // so recurrent follows it.
        String mTitle = intent.getStringExtra(Events.TITLE);
        if (mTitle != null) {
            title = mTitle;
        }
        String mLocation = intent.getStringExtra(Events.EVENT_LOCATION);
        if (mLocation != null) {
            location = mLocation;
        }
        String mDescription = intent.getStringExtra(Events.DESCRIPTION);
        if (mDescription != null) {
            desc = mDescription;
        }
        String mRrule = intent.getStringExtra(Events.RRULE);
        if (mRrule != null) {
            setRecurrence(mRrule);
        }
    }

    /**
     * newEvent is set before setAllFlagsChanged because that method reads the field, so all flags
     * end up raised.
     */
    private void allDefaults() {
        GregorianCalendar ev_start = new GregorianCalendar();
        GregorianCalendar ev_end = new GregorianCalendar();
        newEvent = true;
        // Uses the current time with default hours: the next full hour for today.
        initTimes(ev_start, ev_end, false, true, false);
        setDefaultFields();
        setAllFlagsChanged(true);
    }

    /**
     * Takes the sync id from column 0 of the given cursor.
     */
    public void initSyncData(Cursor cursor)
    {
        sync_id = cursor.getString(0);
    }
    
    public boolean isSynced() {
        if (sync_id != null) return true;
        else return false;
    }
    
    /**
     * Detaches this instance from its series: the rule is cleared, which raises flch_recurrence,
     * and the series sync id, all-day state and instance start are recorded for buildEventContent
     * to write as original fields. dtstart and dtend are reset to this instance's own times. With
     * no sync id, originalEvent stays null and those fields are not written.
     */
    public void distractRecurrent() {
        setRecurrence("");
        originalEvent = sync_id;
        originalAllDay = allday;
        originalInstanceTime = begin.getTimeInMillis();
        initDTimes(begin.getTimeInMillis(), end.getTimeInMillis(), allday);
    }
    
    /**
     * Converts duration string to millis
     * @param duration 
     */
    private long durationToMillis(String duration) {
        long result = 0;
        if (TextUtils.isEmpty(duration)) {
            return result;
        }
        int durStrLen = duration.length();
        // The shortest accepted form is three characters such as "P1S".
        if (durStrLen < 3) {
            return result;
        }
        if (duration.charAt(0) != 'P') {
            return result;
        }
        if (duration.charAt(durStrLen - 1) != 'S' && duration.charAt(durStrLen - 1) != 'D') {
            return result;
        }
        String tmpStr = duration.substring(1, durStrLen - 1);
        try {
            result = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
            result = 0;
            return result;
        }
        if (duration.endsWith("S")) {
            result = result * 1000;
        } else 
        if (duration.endsWith("M")) {
            result = result * 1000 * 60;
        } else 
        if (duration.endsWith("H")) {
            result = result * 1000 * 60 * 60;
        } else 
        if (duration.endsWith("D")) {
            result = result * 1000 * 60 * 60 * 24;
        }
        return result;
    }
    
    /**
     * Gets values from cursor limitless version
     * TODO: More flexible code based on columns IDs
     * @param firstIdx index of a first element in cursor  
     */
    private void fillEventFromCursor(long beginInMillis, long endInMillis, Cursor cursor, int firstIdx)  {
        // Reads columns in sequence from firstIdx: duration, dtstart, dtend, title, description,
        // location, hasAlarm, rrule, timezone and status. allday must be set by the caller first.
        int idx = firstIdx;
        
        String duration = cursor.getString(idx++);
        // A missing or zero-length instance end is rebuilt from the duration, or set to one day
        // for all-day rows without one; begin 1000 with end 0 and "P3600S" gives end 3601000.
        if (endInMillis <= 0 || beginInMillis == endInMillis) {
            if (!TextUtils.isEmpty(duration)) {
                endInMillis = beginInMillis + durationToMillis(duration);
            } else 
            if (allday) {
                endInMillis = beginInMillis + DAY_IN_MILLIS;
            }
        }

        if (allday) {
            begin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            end = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // An all-day event from 00:00 to the next 00:00 UTC ends up with end at 23:59:59.999
            // of its own day, so it counts as one day.
            endInMillis--; // odd rule for all day events - end is exclusive, so we have to make it inclusive
        } else {
            begin = new GregorianCalendar();
            end = new GregorianCalendar();
        }
        begin.setTimeInMillis(beginInMillis);
        end.setTimeInMillis(endInMillis);
        if (allday) setAllday();
        setOneDayFlag();

        dtstart = cursor.getLong(idx++);
        dtend = cursor.getLong(idx++);
        // The same rule for the stored values: with no dtend, dtstart plus the duration is used.
        if (dtend <= 0 || dtstart == dtend) {
            dtend = dtstart + durationToMillis(duration);
        }

        title = cursor.getString(idx++);
        desc = cursor.getString(idx++);
        location = cursor.getString(idx++);
        // hasAlarm is compared as text, "0" meaning no reminders.
        cursorReadAlarms = !(cursor.getString(idx++).equals("0")); // has alarm 1/0
        // setRecurrence also raises flch_recurrence; the constructors clear the flags after the
        // fill.
        setRecurrence(cursor.getString(idx++)); // rrule    
        eventTimezone = cursor.getString(idx++);
        eventStatus = cursor.getInt(idx++); // EventStatus: 0 tentative  1 confirmed  2 canceled
    }
    
    /**
     * The flags follow the newEvent field: all true for a new event and all false for a loaded
     * one, so callers assign newEvent before calling.
     */
    private void setAllFlagsChanged(boolean newEv)  {
        if (newEvent) {
            flch_title = true;
            flch_desc = true;
            flch_location = true;
            flch_recurrence = true;
            flch_times = true;
            flch_reminders = true;
        } else {
            flch_title = false;
            flch_desc = false;
            flch_location = false;
            flch_recurrence = false;
            flch_times = false;
            flch_reminders = false;
        }        
    }
    
    public boolean isReadOnly() {
        return calendar.isCalendarRO();
    }
    
    /**
     * An empty title is stored as "???" without raising flch_title; only a non-empty title marks
     * the title changed.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) this.title = "???";
        else { 
            this.title = title;
            flch_title = true;
        }
    }
    
    public String getTitle() { return TextUtils.isEmpty(title)?"":title; }
    
    /**
     * Raises flch_desc on every call, even when the text is unchanged.
     */
    public void setDescription(String desc) {
        if (TextUtils.isEmpty(desc))
            this.desc = "";
        else
            this.desc = desc;
        flch_desc = true;
    }
    
    public String getDesc() { return TextUtils.isEmpty(desc)?"":desc; }
    
    public boolean hasDesc() { 
        if (TextUtils.isEmpty(desc)) return false;
        return true;
    }    
    
    /**
     * A null or empty location is stored as ""; the flag is raised either way.
     */
    public void setLocation(String where) {
        if (where == null || where.length()<=0) location = ""; else location = where;
        flch_location = true;
    }
    
    public String getLocation() { return TextUtils.isEmpty(location)?"":location; }

    public boolean hasLocation() { 
        if (TextUtils.isEmpty(location)) return false;
        return true;
    }
    
    /**
     * Raises flch_recurrence on every call, so buildEventContent resends the rule and duration of
     * an existing event after any call.
     */
    public void setRecurrence(String rec) { 
        if (!TextUtils.isEmpty(rec)) {
            this.rrule = rec; 
            recurrent = true; 
        } else {
            this.rrule = ""; 
            recurrent = false; 
        }
        flch_recurrence = true;
    }
    
    public String getRecurrence() { return TextUtils.isEmpty(rrule)?"":rrule; }
    
    public boolean isRecurrent() { return recurrent; }

    /**
     * Snaps the days in the zone begin and end already have; initTimes and fillEventFromCursor
     * give them UTC first, so all-day dates are UTC dates.
     */
    private void setAllday() {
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
    
    private void zeroSeconds() {
        begin.set(GregorianCalendar.SECOND, 0);
        begin.set(GregorianCalendar.MILLISECOND, 0);
        end.set(GregorianCalendar.SECOND, 0);
        end.set(GregorianCalendar.MILLISECOND, 0);        
    }

    public boolean getAllDay() {
        return allday;
    }
    
    public boolean getOneDay() {
        return oneday;
    }

    /**
     * For a begin on today, both ends move to the next full hour of the current clock and end gets
     * the default length: at 14:37 with a 60 minute default the event runs 15:00 to 16:00. Any
     * other day starts at 12:00; at 23:xx today the added hour rolls begin into the next day.
     */
    private void setDefaultHours()  
    {
        final int evLenInMinutes = Preferences.getPrefDefaultEventLen();
        GregorianCalendar today = new GregorianCalendar();
        if (DateUtils.isToday(begin.getTimeInMillis())) {
            begin.set(GregorianCalendar.MINUTE, 0);
            begin.set(GregorianCalendar.HOUR_OF_DAY, today.get(GregorianCalendar.HOUR_OF_DAY));
            begin.add(GregorianCalendar.HOUR_OF_DAY, 1);
            end.set(GregorianCalendar.MINUTE, 0);
            end.set(GregorianCalendar.HOUR_OF_DAY, today.get(GregorianCalendar.HOUR_OF_DAY));
            end.add(GregorianCalendar.HOUR_OF_DAY, 1);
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
     * Each calendar's fields are read in its own zone, so instants in different zones can compare
     * equal or unequal depending on those zones.
     */
    public static boolean isDaysTheSame(GregorianCalendar day1, GregorianCalendar day2) {
        if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && 
            day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) && 
            day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH)
        ) return true;
        return false;
    }

    public boolean isEventOnDay(GregorianCalendar day) {
        // the day's date in the event's zone (UTC for all-day events)
        GregorianCalendar day_tmp = (GregorianCalendar)begin.clone();
        day_tmp.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        GregorianCalendar start_tmp = (GregorianCalendar)begin.clone();
        GregorianCalendar end_tmp = (GregorianCalendar)end.clone();
        day_tmp.set(Calendar.HOUR_OF_DAY, 0);
        day_tmp.set(Calendar.MINUTE, 0);
        day_tmp.set(Calendar.SECOND, 1);
        start_tmp.set(Calendar.HOUR_OF_DAY, 0);
        start_tmp.set(Calendar.MINUTE, 0);
        start_tmp.set(Calendar.SECOND, 0);
        // Stepping back one second puts the window start before the begin day's midnight, so
        // 00:00:01 of that day is strictly after it.
        start_tmp.add(Calendar.SECOND, -1);
        end_tmp.set(Calendar.HOUR_OF_DAY, 23);
        end_tmp.set(Calendar.MINUTE, 59);
        end_tmp.set(Calendar.SECOND, 59);
        // Adding one second moves end_tmp to the next midnight, so 00:00:01 of the end day is
        // strictly before it.
        end_tmp.add(Calendar.SECOND, 1);
        // day is taken at 00:00:01 in the event's zone and the window runs from 1 s before the
        // midnight starting the begin day to the midnight ending the end day. The result is true
        // for every calendar day from the begin date to the end date, whatever the times.
        if (day_tmp.after(start_tmp) && day_tmp.before(end_tmp)) return true;
        return false;
    }
    
    /**
     * @return true if event has active reminders list
     */
    public boolean hasActiveReminders() {
        return !(remindersActive.isEmpty());
    }

    /**
     * @return true if event has inactive reminders
     */
    public boolean hasInactiveReminders() {
        // The count exceeds the active list size only when passive reminders exist.
        return (remindersCount > remindersActive.size());
    }
    
    /**
     * @return true if event has reminders (active or in-active)
     */
    public boolean hasReminders() {
        return (remindersCount > 0);
    }
    
    /**
     * Clones are returned so callers cannot shift the event's times.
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
        if (event_id_orig != null)
            return true;
        else return false;
    }
    
    public String getStartDateString() {
        // Placeholders are shown when the time has not been set.
        return (begin==null)?"??.??.????":DateHelper.getStrDate(begin);
    }
    
    public String getStartSpecial() {
        // Exposes seconds and milliseconds, for example "s:0 ms:0" for a timed begin and "s:59
        // ms:999" for an all-day end.
        return "s:"+begin.get(Calendar.SECOND)+" ms:"+begin.get(Calendar.MILLISECOND);
    }

    public String getEndSpecial() {
        return "s:"+end.get(Calendar.SECOND)+" ms:"+end.get(Calendar.MILLISECOND);
    }
    
    public String getStartTimeString() {
        return (begin==null)?"??:??":DateHelper.getStrTime(begin);
    }
    
    public String getEndDateString() {
        return (end==null)?"??.??.????":DateHelper.getStrDate(end);
    }
    
    public String getEndTimeString() {
        return (end==null)?"??:??":DateHelper.getStrTime(end);
    }

    @Override
    public String toString() {
        return "T:"+this.title+" D:"+this.desc+
               " S:"+DateHelper.getStrDateTime(this.begin)+" E:"+DateHelper.getStrDateTime(this.end);
    }
    
    /** 
     * @return number of event days
     */
    public int getDaysCount() {
        return days;
    }

    /** 
     * @return first day day in given month, for one day event it will be it's day 
     */
    public int getFirstEventDayInMonth(GregorianCalendar date) {
        // Returns 1 when begin falls in an earlier year or a lower month number than date,
        // otherwise begin's day of month; for date in March, a begin in February gives 1 and a
        // begin on the 5th of March gives 5.
        if (begin.get(Calendar.YEAR) < date.get(Calendar.YEAR)) return 1;
        if (begin.get(Calendar.MONTH) < date.get(Calendar.MONTH)) return 1;
        else return begin.get(Calendar.DAY_OF_MONTH);
    }
    
    /** 
     * @return first day day in given week, for one day event it will be it's day 
     */
    public int getFirstEventDayInWeek(GregorianCalendar date, boolean MondayFirst) {
        // monday is the Monday of date's week as set by date's own first-day-of-week, keeping
        // date's time of day. A begin before it gives 1; otherwise the weekday is returned either
        // in Calendar numbering (Sunday 1 to Saturday 7) or Monday-first, so a Wednesday gives 4
        // or 3.
        GregorianCalendar monday = (GregorianCalendar)date.clone();
        int result;
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        if (begin.before(monday)) return 1;
        else {
            if (!MondayFirst) result = begin.get(Calendar.DAY_OF_WEEK);
            else {
                // position in a week starting on Monday (1..7)
                switch (begin.get(Calendar.DAY_OF_WEEK))
                {
                case Calendar.SUNDAY: result = 7; break;
                case Calendar.TUESDAY: result = 2; break;
                case Calendar.WEDNESDAY: result = 3; break;
                case Calendar.THURSDAY: result = 4; break;
                case Calendar.FRIDAY: result = 5; break;
                case Calendar.SATURDAY: result = 6; break;
                default: result = 1;
                }
            }
        }
        return result;
    }

    /** 
     * @return last day in event day in given month, for one day event it will be it's day 
     */
    public int getLastEventDayInMonth(GregorianCalendar date) {
        // Returns the last day of date's month when end falls in a later year or a higher month
        // number, otherwise end's day; an end on the 3rd of April gives 31 for a date in March.
        if (end.get(Calendar.YEAR) > date.get(Calendar.YEAR)) return date.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (end.get(Calendar.MONTH) > date.get(Calendar.MONTH)) return date.getActualMaximum(Calendar.DAY_OF_MONTH);
        else return end.get(Calendar.DAY_OF_MONTH);
    }
    
    /** 
     * @return last day in event day in given week, for one day event it will be it's day 
     */
    public int getLastEventDayInWeek(GregorianCalendar date, boolean MondayFirst) {
        GregorianCalendar sunday = (GregorianCalendar)date.clone();
        int result;
        // the Sunday ending a week from Monday, whatever the calendar's own first day of week
        sunday.setFirstDayOfWeek(Calendar.MONDAY);
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // An end after that Sunday, at date's time of day, runs past the week, so the last column
        // 7 is used.
        if (sunday.before(end)) return 7;
        else {
            if (!MondayFirst) result = end.get(Calendar.DAY_OF_WEEK);
            else {
                // position in a week starting on Monday (1..7)
                switch (end.get(Calendar.DAY_OF_WEEK))
                {
                case Calendar.SUNDAY: result = 7; break;
                case Calendar.TUESDAY: result = 2; break;
                case Calendar.WEDNESDAY: result = 3; break;
                case Calendar.THURSDAY: result = 4; break;
                case Calendar.FRIDAY: result = 5; break;
                case Calendar.SATURDAY: result = 6; break;
                default: result = 1;
                }
            }
        }
        return result;
    }
    
    /**
     * Example: an event from the 20th of February to the 5th of March gives 5 - 1 + 1 = 5 days for
     * March.
     */
    public int getLenEventInMonth(GregorianCalendar date) {
        return getLastEventDayInMonth(date) - getFirstEventDayInMonth(date) + 1;
    }

    /**
     * Columns follow REMINDERS_PROJECTION: minutes at 0, method at 1.
     */
    public void addReminder(Cursor cursor)
    {
        int minutes = cursor.getInt(0);
        int method = cursor.getInt(1);
        addReminder(method, minutes);
    }
    
    /**
     * Removes all active reminders from the list
     */
    public void clearActiveReminders() {
        // Passive reminders stay, so the count drops to the number of passive ones.
        remindersCount -= remindersActive.size();
        remindersActive.clear();
        flch_reminders = true;
    }
    
    /**
     * Adds an alert reminder (method 1)
     * @param minutes - in minutes
     */
    public void addReminder(int minutes)
    {
        // Always uses method 1 and raises flch_reminders, unlike the loading path.
        remindersActive.add(new Reminders(1, minutes, begin));
        remindersCount++;
        flch_reminders = true;
    }
    
    private void addReminder(int method, int minutes)
    {
        // methods 0 and 1 are handled here, others are kept untouched
        switch (method) {
            case 0:
            case 1:
               remindersActive.add(new Reminders(method, minutes, begin));
               remindersCount++;
               break;
            default: 
               remindersPassive.add(new Reminders(method, minutes, begin));
               remindersCount++;
        }
    }
    
    /**
     * Return minutes value of reminder on the index (from active reminders list, passive is not supported)
     */
    public int getActiveReminderMinutes(int idx)
    {
        // Returns -1 for an index at or past the end of the active list.
        return (!remindersActive.isEmpty() && idx < remindersActive.size())?remindersActive.get(idx).minutes:-1;
    }

    /**
     * Return method value of reminder on the index (from active reminders list, passive is not supported)
     */
    public int getActiveReminderMethod(int idx)
    {
        return (!remindersActive.isEmpty() && idx < remindersActive.size())?remindersActive.get(idx).method:-1;
    }

    /**
     * Return count of active reminders
     */
    public int getActiveReminderCount()
    {
        return remindersActive.size();
    }
    
    /**
     * Return minutes value of reminder on the index
     */
    private int getReminderMinutes(int idx)
    {
        // Indexes both lists as one, active first: with 2 active and 1 passive, idx 2 reads the
        // first passive reminder. Returns -1 at or past remindersCount.
        return (remindersCount!=0 && idx < remindersCount)?((idx<remindersActive.size())?remindersActive.get(idx).minutes:remindersPassive.get(idx-remindersActive.size()).minutes):-1;
    }

    /**
     * Return method value of reminder on the index
     */
    private int getReminderMethod(int idx)
    {
        return (remindersCount!=0 && idx < remindersCount)?((idx<remindersActive.size())?remindersActive.get(idx).method:remindersPassive.get(idx-remindersActive.size()).method):-1;
    }
    
    /**
     * @return total amount of reminders - active and passive 
     */
    public int getReminderCount() {
        return remindersCount;
    }

    /**
     * Passes cal to the existing object's clone method instead of replacing the reference.
     */
    public void setCalendar(Calendars cal) {
        calendar.clone(cal);
    }

    public Calendars getCalendar() {
        return calendar;
    }
    
    public int getCalendarColor(boolean colorWWW) {
        return calendar.getColor(colorWWW);
    }
    
    public int getCalendarIdx() {
        return calendar.getIdx();
    }
    
    public String getCalendarId() {
        // "???" stands in for an empty calendar id.
        return TextUtils.isEmpty(calendar.getId())?"???":calendar.getId();
    }
    
    public String getCalendarName() {
        return TextUtils.isEmpty(calendar.getName())?"???":calendar.getName();
    }
    
    /**
     * sort for single day - all day events first, than earlier events
     */
    public static void sortEvents(ArrayList<Events> events) {
        final int len = events.size();
        boolean moved;
        do {
            moved = false;
            for (int i=0; i<len; i++)
                if (i<len-1) {
                    boolean allDay1 = events.get(i).getAllDay();
                    boolean allDay2 = events.get(i+1).getAllDay();
                    if (allDay1 && allDay2 || // both all day events, no move
                        allDay1 && !allDay2   // single day events later all day in list
                    ) {
                        continue; 
                    } else if (!allDay1 && allDay2) {
                        Events eventTmp = events.get(i);
                        events.set(i, events.get(i+1));
                        events.set(i+1, eventTmp);
                        moved = true;
                    } else {
                        GregorianCalendar startTime1 = events.get(i).getStartTime();
                        GregorianCalendar startTime2 = events.get(i+1).getStartTime();
                        if (startTime2.before(startTime1)) {
                            Events eventTmp = events.get(i);
                            events.set(i, events.get(i+1));
                            events.set(i+1, eventTmp);
                            moved = true;
                        }
                    }
                }
        } while (moved);
    }

    /**
     * sort events for period - earlier events first
     */
    public static void sortEventsPeriod(ArrayList<Events> events) {
        // The same pass loop ordered only by start time, with all-day events treated like any
        // other.
        final int len = events.size();
        boolean moved;
        do {
            moved = false;
            for (int i=0; i<len; i++)
                if (i<len-1) {
                        GregorianCalendar startTime1 = events.get(i).getStartTime();
                        GregorianCalendar startTime2 = events.get(i+1).getStartTime();
                        if (startTime2.before(startTime1)) {
                            Events eventTmp = events.get(i);
                            events.set(i, events.get(i+1));
                            events.set(i+1, eventTmp);
                            moved = true;
                        }
                }
        } while (moved);
    }

    public boolean cursorReadAlarms() {
        return cursorReadAlarms;
    }


    /**
     * Build content values of reminder on the index
     */
    public ContentValues buildReminderContent(long eventId, int idx) {
       // idx runs over active then passive reminders as in getReminderMinutes; null comes back
       // when idx is past the count or a value is negative.
       ContentValues contentValue = new ContentValues();
       int min = getReminderMinutes(idx);
       int method = getReminderMethod(idx);
       if (min < 0 || method < 0)
           return null;
       else {
           contentValue.put("event_id", eventId);
           contentValue.put("minutes", min);
           contentValue.put("method", method);
       }
       return contentValue;
    }
    
    /**
     * Replaces dtend with a duration derived from start and end. All-day lengths round up to whole
     * days: an exclusive end one day after start gives (86400000 + 86399999) / 86400000 = 1, so
     * "P1D". Timed events use seconds, so 90 minutes gives "P5400S"; both forms can be read back
     * by durationToMillis. It must run after DTEND has been put, or the removal has nothing to
     * remove.
     */
    private void contentAddRecurrenceRule(ContentValues contentValue, long startMillis, long endMillis) {
        String duration;
        contentValue.put("rrule", getRecurrence());
        if (this.allday)
        { // TODO: dtstart & dtend
            long days = (endMillis-startMillis+DAY_IN_MILLIS-1)/DAY_IN_MILLIS;
            duration = "P"+days+"D";
        } else {
            long seconds = (endMillis-startMillis)/1000;
            duration = "P"+seconds+"S";
        }
        
        contentValue.put("duration", duration);
        contentValue.remove("dtend");
    }
    /**
     * Build content values of event for Calendar Provider
     */
    public ContentValues buildEventContent() {
        boolean changed = false;
        ContentValues contentValue = new ContentValues();
        String tmz;
        // All-day events are written in UTC; an existing timed event keeps its stored zone,
        // falling back to the device zone when that is empty, and new events use the device zone.
        if (allday) {
            tmz = "UTC";
        }
        else {
            if (!newEvent) {
                tmz = eventTimezone;
                if (TextUtils.isEmpty(tmz))
                    tmz = java.util.TimeZone.getDefault().getID();
            }
            else
                tmz = java.util.TimeZone.getDefault().getID();
        }

        contentValue.put(Events.CALENDAR_ID, calendar.getId());
        // The account type column is added only when the calendar has one.
        if (calendar.getAccountType() != null) {
            contentValue.put("_sync_account_type", calendar.getAccountType());
        }
        contentValue.put(Events.EVENT_TIMEZONE, tmz);
        contentValue.put(Events.TITLE, title.trim());
        contentValue.put(Events.ALL_DAY, (allday)?1:0);
        contentValue.put(Events.DTSTART, dtstart); 
        contentValue.put(Events.DTEND, dtend);
        if (!TextUtils.isEmpty(desc))
            contentValue.put(Events.DESCRIPTION, desc.trim());
        else
           contentValue.put(Events.DESCRIPTION, "");
        if (!TextUtils.isEmpty(location))
            contentValue.put(Events.EVENT_LOCATION, location.trim());
        else contentValue.put(Events.EVENT_LOCATION, "");
        // Transparency is always written as 0.
        contentValue.put(Events.TRANSPARENCY, 0);
        contentValue.put(Events.EVENT_STATUS, eventStatus);
        // hasAlarm is written as a "1"/"0" string
        contentValue.put(Events.HAS_ALARM, (hasReminders())?"1":"0");
        // A new recurring event always gets its rule and duration; an existing one gets the
        // duration again only after its rule changed, otherwise only the rule text, and dtend
        // stays.
        if (newEvent) {
            if (recurrent) { 
                contentAddRecurrenceRule(contentValue, dtstart, dtend);
            }
        }
        else {
            if (recurrent) {
                if (flch_recurrence && recurrent) {
                    contentAddRecurrenceRule(contentValue, dtstart, dtend);
                } else {
                    if (recurrent)
                        contentValue.put("rrule", getRecurrence());
                }
            } else if (flch_recurrence) {
                // recurrence cleared: the stored rule and duration go, dtend stays
                contentValue.put("rrule", "");
                contentValue.putNull("duration");
            }
        }
        // Set by distractRecurrent; their presence alone makes the content worth writing.
        if (originalEvent!=null) {
            contentValue.put("originalEvent", originalEvent);
            if (originalAllDay == true)
                contentValue.put("originalAllDay", "1");
            else contentValue.put("originalAllDay", "0");
            contentValue.put("originalInstanceTime", originalInstanceTime);
            changed = true;
        }
        if (    flch_title || 
                flch_desc || 
                flch_location || 
                flch_times || 
                flch_recurrence ||
                flch_reminders)         
            changed = true;
        if (changed) return contentValue; else return null;
    }
    
    /**
     * Limits the recurrence to the given number of occurrences
     */
    public boolean makeUntilCounter(int counter) {
        String strTab[];
        String countString = "COUNT="+counter;
        int idx = rrule.indexOf("COUNT=");
        if (idx<0) { 
            // just add counter to the end of string
            rrule += ";"+countString;
        } else {
            // complicated - replace old 
            strTab = rrule.split("COUNT=");
            rrule = strTab[0]+countString;
            // keep the rule parts following the old counter
            int restIdx = strTab[1].indexOf(';');
            if (restIdx >= 0) rrule += strTab[1].substring(restIdx);
        }
        flch_recurrence = true;
        return true;
    }
    
    /** 
     * Replace old UNTIL date in rrule with new instance date
     */
    public boolean makeUntil(GregorianCalendar date) {
        String untilString = "";
        // Time resets for UNTIL field - watch for limitations
        Time untilTime = new Time();
        if (dtstart == date.getTimeInMillis()) return false;
        else untilTime.timezone = "UTC";
        // One second earlier keeps the given instance itself out of the series.
        untilTime.set(date.getTimeInMillis()-1000);
        if (allday) { // TODO: test if all day working properly
            untilTime.hour = 0;
            untilTime.minute = 0;
            untilTime.second = 0;
            untilTime.allDay = true;
            untilTime.normalize(false);
            untilString = "UNTIL="+untilTime.format2445().split("T")[0];
        } else {
            untilString = "UNTIL="+untilTime.format2445();
        }
        int idx = rrule.indexOf("UNTIL=");
        if (idx < 0) {
            // add the limit to the end of string, in place of a COUNT: a rule may not have both
            rrule = rrule.replaceFirst(";COUNT=\\d+|COUNT=\\d+;", "") + ";" + untilString;
        } else {
            // complicated - replace old 
            int idxAfterUntil;
            // An old UNTIL is taken as 8 date digits after "UNTIL=" (idx+14), plus 8 more
            // characters when a 'T' follows (T, six time digits and one more character). Anything
            // after that span, such as ";BYDAY=MO", is kept behind the new value.
            if (rrule.length() <= idx+14) 
                idxAfterUntil = idx+14;
            else if (rrule.charAt(idx+14)=='T') 
                idxAfterUntil = idx+14+8;
            else idxAfterUntil = idx+14;
            String tmp = rrule.substring(0,idx);
            if (idxAfterUntil < rrule.length())
                tmp = tmp+untilString+rrule.substring(idxAfterUntil,rrule.length());
            else tmp += untilString;
            rrule = tmp;
        }        
        flch_recurrence = true;
        return true;
    }

    /**
     * Turns this event into a new canceled single instance of its recurrence
     */ 
    public void makeCancelled() {
        newEvent=true;
        event_id=null;
        eventStatus = STATUS_CANCELED;
        distractRecurrent();
        flch_title = true;
    }
    
    /**
     * Marks the event as new, so it will be inserted instead of updated
     */ 
    public void resetEventToNew() {
        // newEvent is set before setAllFlagsChanged so every flag is raised and all fields are
        // written again.
        newEvent=true;
        event_id=null;
        setAllFlagsChanged(true);
    }
    
    /** moves event to given date */
    public void moveEventToDate(GregorianCalendar date) {
        // Keeps the time of day and the length: 10:00 to 11:30 on one day becomes 10:00 to 11:30
        // on date. initTimes then snaps all-day events again and rebuilds dtstart and dtend from
        // the new times.
        long dur = end.getTimeInMillis() - begin.getTimeInMillis();
        GregorianCalendar new_start = (GregorianCalendar)begin.clone();
        new_start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        new_start.set(Calendar.MONTH, date.get(Calendar.MONTH));
        new_start.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        GregorianCalendar new_end = (GregorianCalendar)new_start.clone();
        new_end.setTimeInMillis(new_start.getTimeInMillis() + dur);
        initTimes(new_start, new_end,allday,false,false);

    }

    /**
     * Sets hasAttendeeData value
     * @param has
     */ 
    public void setHasAttendeeData(boolean has) { 
        hasAttendeeData = has;
    }
    
    /**
     * Returns hasAttendeeData value
     */ 
    public boolean getHasAttendeeData() { 
        return hasAttendeeData;
    }
    
    /**
     * @return event duration as text
     */ 
    public String getDurationString() {
        // Uses the stored dtstart and dtend, not begin and end, and drops seconds: 90000000 ms
        // gives "1d,1h", 5400000 gives "1h,30m", an all-day day gives "1d", and under a minute
        // gives "".
        long duraTmp = dtend-dtstart;
        long duraDays = duraTmp/DAY_IN_MILLIS;
        duraTmp -= duraDays*DAY_IN_MILLIS;
        long duraHours = duraTmp / HOUR_IN_MILLIS;
        duraTmp -= duraHours*HOUR_IN_MILLIS;
        long duraMin = duraTmp / MIN_IN_MILLIS;
        duraTmp -= duraMin*MIN_IN_MILLIS;
        String durationStr = "";
        boolean colon = false;
        
        if (duraDays > 0) { durationStr += duraDays+"d"; colon = true; }
        if (duraHours > 0)  { 
            if (colon) durationStr += ","+duraHours+"h"; else durationStr += duraHours+"h";
            colon = true;
        }
        if (duraMin > 0)  { 
            if (colon) durationStr += ","+duraMin+"m"; else durationStr += duraMin+"m";
        }
        return durationStr;
    }

    /**
     * @return Event string
     */ 
    public String convertToString(Context ctx) {
        // Builds plain text with localized headings. A one-day event shows weekday and date, plus
        // start and end times unless it is all day. A longer event shows a date range with times
        // for timed events. Description and location appear only when non-empty.
        String result = "";
        
        result += ctx.getString(R.string.date_and_time_of_event_)+"\n";
        if (oneday) {
            // Date order, spacer, locale and clock style come from Preferences.
            result += DateHelper.dowShort(getStartTime().get(Calendar.DAY_OF_WEEK), Preferences.getLocalesFromSystem())+", "+DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(), Preferences.getPrefDateSpacer());
            if (!allday)
              result += "( "+DateHelper.getTimeFormatted(getStartTime(), Preferences.getPrefClock24())+
                " - "+DateHelper.getTimeFormatted(getEndTime(), Preferences.getPrefClock24())+" )";
        } else {
            if (allday)
                result += DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(), Preferences.getPrefDateSpacer())+
                	" - "+DateHelper.getDateFormatted(getEndTime(), Preferences.getPrefDayFirst(), Preferences.getPrefDateSpacer())+
                	"";
            else result += DateHelper.getDateFormatted(getStartTime(), Preferences.getPrefDayFirst(), Preferences.getPrefDateSpacer())+
                    "("+DateHelper.getTimeFormatted(getStartTime(), Preferences.getPrefClock24())+")"+
                    " - "+DateHelper.getDateFormatted(getEndTime(), Preferences.getPrefDayFirst(), Preferences.getPrefDateSpacer())+
                    "("+DateHelper.getTimeFormatted(getEndTime(), Preferences.getPrefClock24())+")"; 
        }
        result += "\n";
        result += ctx.getString(R.string.title_)+"\n";
        result += title+"\n";
        if (!TextUtils.isEmpty(desc)) {
            result += ctx.getString(R.string.description_)+"\n";
            result += desc+"\n";
        }
        if(!TextUtils.isEmpty(location)) {
            result += ctx.getString(R.string.location_)+"\n";
            result += location+"\n";
        }
        return result;
    }    
}
