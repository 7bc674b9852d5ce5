/*
 * Redraws the app's home-screen calendar widgets and opens calendar screens when they are tapped.
 * Work arrives as Intents: the action names the job and an extra holds the widget id, and
 * handleCommand sends each one to a per-layout update method or to an activity launcher. Update
 * methods read the chosen calendars and fetch upcoming events. They fill RemoteViews through
 * showEventsOnWidget, showEvent and hideEvent, which map a layout code and line index to view ids.
 * setAlarm schedules hourly updates and records the widget id in a per-type SharedPreferences
 * list, clrAlarm undoes both, and the binder's updateAllWidgets walks those lists to redraw every
 * recorded widget.
 */
package com.velnero.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Receives each command both as a started service, from alarms and click PendingIntents, and
 * through the binder, for bulk refreshes.
 */
public class WidgetService extends Service 
{
	/**
	 * Separator written after every id in a stored widget list; list entries are matched as whole
	 * tokens by wrapping an id with it on both sides.
	 */
	private static final String TERMINATE_STR1 = "_4gfr4_";
	/**
	 * Key of the id list inside each "<widget name>Preferences" file, shared by addWidgetDB,
	 * removeWidgetDB and getWidgetTable.
	 */
	private static final String WIDGET_IDS_KEY = "widgetids4service";

	public static final String SHOW_DAY_CMD = "widget_all_cmd_show_day";
	private static final String SHOW_CALENDAR_CMD = "widget_all_cmd_show_calendar";

	private static final String TAG = "GC_WidgetService";
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, so setAlarm repeats each update once an hour.
	 */
	public static final long UPDATE_RATE	= 1000 * 60 * 60; 	// update int in ms
	/**
	 * Layout codes passed as w to showEvent, hideEvent and the id lookup methods; they only select
	 * view ids and title lengths.
	 */
	private static final int W4X1 = 0;
	private static final int W4X1A = 1;
	private static final int W4X2 = 2;
	private static final int W3X1 = 3;
	private static final int W1X1 = 5;
	private static final int WVA1 = 4;

	/**
	 * Event line counts per layout; the HI value is used when Preferences reports a screen height
	 * above 480, and it must not exceed the number of rows getDayId and getEventTextId can map.
	 */
	private static final int WIDGET_LINEMAX_4X1_LO  = 3;
	private static final int WIDGET_LINEMAX_4X1_HI = 4;
	private static final int WIDGET_LINEMAX_4X1A	= 3;
	private static final int WIDGET_LINEMAX_4X2_LO  = 6;
	private static final int WIDGET_LINEMAX_4X2_HI = 8;
	private static final int WIDGET_LINEMAX_3X1_LO  = 3;
	private static final int WIDGET_LINEMAX_3X1_HI = 4;
	/**
	 * Longest title shown on the voice-add widget; longer titles are cut with no ellipsis.
	 */
	private int TITLE_WIDGET_LEN_MAX			= 8;
	
	private CalendarServiceBinder myServiceBinder = new CalendarServiceBinder();
	
	/**
	 * Every bound client gets the same binder instance, whose updateAllWidgets runs on this
	 * service.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return myServiceBinder;
	}
	
	/**
	 * START_STICKY lets the system restart the service after it is killed, and such a restart may
	 * deliver a null intent, which is why null is skipped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			handleCommand(intent);
		}
		return START_STICKY;
	}
	
	/**
	 * Legacy start callback; it dispatches the same way as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent != null) 
		{
			handleCommand(intent);
		}	
	}
	
	/**
	 * Sends the same PendingIntent an alarm would send, so the widget is updated at once instead
	 * of waiting for the next hourly tick.
	 */
	public static void fireUpdate(Context ctx, String widget, int widgetId, String strUpdateCmd)
	{
		PendingIntent p = makeControlPendingIntent(ctx, widget, widgetId, strUpdateCmd);
		try {
			p.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Action strings other than the two constants are literals that must match the command passed
	 * to setAlarm, fireUpdate or makeControlPendingIntent by callers. An action that matches none
	 * of them is ignored.
	 */
	private void handleCommand(Intent intent)
	{
		String command = intent.getAction();
		// The widget id is read before dispatch, but the two activity-launch commands do not use
		// it.
		int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		
		if(command.equals(SHOW_DAY_CMD))
		{
			// Calendars are re-read on each tap; if none are returned, no Day screen is opened.
			GCalendarIds cal = new GCalendar(this).readCalendars(true);
			if (cal != null)
				showDayView(cal);
		}
		else if(command.equals(SHOW_CALENDAR_CMD))
		{
			startCalendar();
		}
		else if(command.equals("widget_voice_cmd_add_event"))
		{
			addVoiceEvent(mAppWidgetId);
		}
		else if(command.equals("widget_4x1_cmd_update"))
		{
			update4x1(mAppWidgetId);
		}
		else if(command.equals("widget_4x1a_cmd_update"))
		{
			update4x1a(mAppWidgetId);
		}
		else if(command.equals("widget_4x2_cmd_update"))
		{
			update4x2(mAppWidgetId);
		}
		else if(command.equals("widget_3x1_cmd_update"))
		{
			update3x1(mAppWidgetId);
		}
		else if(command.equals("widget_voice_cmd_update"))
		{
			update_voice_add(mAppWidgetId);
		}
		else if(command.equals("update_1x1"))
		{
			update1x1(mAppWidgetId);
		}
	}
	
	/**
	 * Fills up to maxLine rows of a layout and hides the rest, so rows left over from an earlier,
	 * longer event list never stay visible.
	 */
	@SuppressWarnings("unused")
	private void showEventsOnWidget(RemoteViews updateViews, int w, ArrayList<Events> events, int maxLine, boolean calorWWW, boolean clock24)
	{
		Events.sortEventsPeriod(events);
		
		int l = events.size();
		// Example: 5 events and maxLine 3 give l = 3, so rows 0 to 2 are shown and none are
		// hidden.
		if (l > maxLine)	l = maxLine;
	
		switch(l)
    	{
    	// With no events, row 0 is hidden and the "no upcoming events" text goes on row 1 in black
    	// with blank day and time.
    	case 0:
    		hideEvent(w, updateViews, 0);
    		showEvent(w, updateViews, 1, Color.BLACK, "", getString(R.string.no_upcoming_events), null);
    		for(int i=2; i<maxLine; i++)
	   			hideEvent(w, updateViews, i);
    		break;
    	case 1: // single event is shown on the second line
    		hideEvent(w, updateViews, 0);
	   		showEvent(w, updateViews, 1, getColor(events.get(0), calorWWW), getEvDate(events.get(0)), events.get(0).getTitle(), getEvTime(events.get(0), clock24));
	   		for(int i=2; i<maxLine; i++)
	   			hideEvent(w, updateViews, i);
    		break;
    	default:
    		// Two or more events fill rows from the top in sorted order.
    		for(int i=0; i<l; i++)
    			showEvent(w, updateViews, i, getColor(events.get(i), calorWWW), getEvDate(events.get(i)), events.get(i).getTitle(), getEvTime(events.get(i), clock24));
    		for(int i=l; i<maxLine; i++)
    			hideEvent(w, updateViews, i);
	   		break;
    	}
	}
	
	/**
	 * Needs the calendar list before anything is drawn; when readCalendars returns null the widget
	 * keeps whatever it showed before.
	 */
	private void update4x1a(int widgetId)
	{
		GregorianCalendar today = new GregorianCalendar();

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cal = gcal.readCalendars(true);
		
		if(cal == null)
			return;
		
		// A second GCalendar is built around the chosen calendars to read their events.
		GCalendar gcal2 = new GCalendar(this, cal);

		boolean calorWWW = Preferences.getPrefCalendarColorWWW();
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x1a);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		ArrayList<Events> events	= new ArrayList<Events>();
		
		// Reads at most as many events as the layout has rows, looking 7 days ahead.
		gcal2.readEventsFromNow(WIDGET_LINEMAX_4X1A, 7, events);

		updateViews.setTextViewText(R.id.widget4x1aMonthName, DateHelper.monShort(today, Preferences.getLocalesFromSystem()));
		// The day of month is shown as one of the a_day_noNN drawables chosen by getDOMId.
		updateViews.setImageViewResource(R.id.widget4x1aDayNo, getDOMId(today.get(GregorianCalendar.DAY_OF_MONTH)));
    	
		showEventsOnWidget(updateViews, W4X1A, events, WIDGET_LINEMAX_4X1A, calorWWW, Preferences.getPrefClock24());

		// The month name and the month block open the main calendar, while the rest of the widget
		// opens today's Day view.
		PendingIntent pending = makeControlPendingIntent(getApplicationContext(), "widget_4x1a", widgetId, SHOW_CALENDAR_CMD);//start Calendar
		updateViews.setOnClickPendingIntent(R.id.widget4x1aMonthName, pending);
		pending = makeControlPendingIntent(getApplicationContext(), "widget_4x1a", widgetId, SHOW_CALENDAR_CMD);//start Calendar
		updateViews.setOnClickPendingIntent(R.id.rlWidget4x1aMonth, pending);
		PendingIntent pending2 = makeControlPendingIntent(getApplicationContext(), "widget_4x1a", widgetId, SHOW_DAY_CMD);//starts Day View
		updateViews.setOnClickPendingIntent(R.id.widget_4x1a_all, pending2);
		
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
		
	private void update4x1(int widgetId)
	{
		GCalendar gcal = new GCalendar(this);
		GCalendarIds cal = gcal.readCalendars(true);
		
		if(cal == null)
			return;
		
		GCalendar gcal2 = new GCalendar(this, cal);

		PendingIntent pending = null;
		boolean calorWWW = Preferences.getPrefCalendarColorWWW();
		// Starts from the smaller row count and switches to the larger one on tall screens; the
		// chosen count limits both the query and the rows filled.
		int WIDGET_LINEMAX_4X1 = WIDGET_LINEMAX_4X1_LO;
		if(Preferences.getPrefScreenHeight() > 480)
		{
			WIDGET_LINEMAX_4X1 = WIDGET_LINEMAX_4X1_HI;
		}
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x1);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		ArrayList<Events> events	= new ArrayList<Events>();
		
		// The 4x1 layout shows the next events within 7 days, one per row.
		gcal2.readEventsFromNow(WIDGET_LINEMAX_4X1, 7/* events lookup horizon (days from now) */, events);
    	
		showEventsOnWidget(updateViews, W4X1, events, WIDGET_LINEMAX_4X1, calorWWW, Preferences.getPrefClock24());
		
		pending = makeControlPendingIntent(getApplicationContext(), "widget_4x1", widgetId, SHOW_CALENDAR_CMD);
		updateViews.setOnClickPendingIntent(R.id.widget_4x1_all, pending);
		
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
	
	private void update3x1(int widgetId)
	{
		GCalendar gcal 		= new GCalendar(this);
		GCalendarIds cal = gcal.readCalendars(true);
		
		if(cal == null)
		{
			return;
		}
		
		GCalendar gcal2 	= new GCalendar(this, cal);

		PendingIntent pending = null;
		boolean calorWWW = Preferences.getPrefCalendarColorWWW();
		// Same row count rule as update4x1, with 3x1 view ids and a shorter title limit in
		// showEvent.
		int WIDGET_LINEMAX_3X1 = WIDGET_LINEMAX_3X1_LO;
		
		if(Preferences.getPrefScreenHeight() > 480)
		{
			WIDGET_LINEMAX_3X1 = WIDGET_LINEMAX_3X1_HI;
		}
		
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_3x1);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		ArrayList<Events> events = new ArrayList<Events>();		
		gcal2.readEventsFromNow(WIDGET_LINEMAX_3X1, 7/* events lookup horizon (days from now) */, events);
    	
		showEventsOnWidget(updateViews, W3X1, events, WIDGET_LINEMAX_3X1, calorWWW, Preferences.getPrefClock24());
		pending = makeControlPendingIntent(getApplicationContext(), "widget_3x1", widgetId, SHOW_CALENDAR_CMD);
		updateViews.setOnClickPendingIntent(R.id.widget_3x1_all, pending);

		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}

	private void update4x2(int widgetId)
	{
		GCalendar gcal = new GCalendar(this);
		GCalendarIds cal = gcal.readCalendars(true);
		
		if(cal == null)
			return;
		
		GCalendar gcal2 = new GCalendar(this, cal);

		PendingIntent pending = null;
		boolean calorWWW = Preferences.getPrefCalendarColorWWW();
		// The 4x2 layout has up to 8 rows and looks 30 days ahead instead of 7.
		int WIDGET_LINEMAX_4X2 = WIDGET_LINEMAX_4X2_LO;

		if(Preferences.getPrefScreenHeight() > 480)
		{
			WIDGET_LINEMAX_4X2 = WIDGET_LINEMAX_4X2_HI;
		}

		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x2);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		ArrayList<Events> events = new ArrayList<Events>();		
		gcal2.readEventsFromNow(WIDGET_LINEMAX_4X2, 30/* events lookup horizon (days from now) */, events);
    	
		showEventsOnWidget(updateViews, W4X2, events, WIDGET_LINEMAX_4X2, calorWWW, Preferences.getPrefClock24());
		
		pending = makeControlPendingIntent(getApplicationContext(), "widget_4x2", widgetId, SHOW_CALENDAR_CMD);
		updateViews.setOnClickPendingIntent(R.id.widget_4x2_all, pending);
		
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
	
	/**
	 * Shows today's day and short month name, plus an event count that is only visible when it is
	 * above zero.
	 */
	private void update1x1(int widgetId)
	{
		GregorianCalendar today = new GregorianCalendar();

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cal = gcal.readCalendars(true);
		
		if(cal == null)
			return;
		
		GCalendar gcal2 = new GCalendar(this, cal);

		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_1x1);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
    	
		// set day and month
		updateViews.setTextViewText(R.id.widget1x1Day, "" + today.get(GregorianCalendar.DAY_OF_MONTH));
		// GregorianCalendar.MONTH is zero-based, matching the month constants
		// DateUtils.getMonthString takes.
		updateViews.setTextViewText(R.id.widget1x1Month, DateUtils.getMonthString(today.get(GregorianCalendar.MONTH), DateUtils.LENGTH_SHORT));

		// calculate events
		int iCounter = gcal2.countEventsFromNow(0/* events lookup horizon (days from now) */);
		if(iCounter > 0)
		{
			updateViews.setViewVisibility(R.id.widget1x1EventCounter, View.VISIBLE);
			updateViews.setTextViewText(R.id.widget1x1EventCounter, "( "+iCounter+" )");
		}
		else
		{
			// INVISIBLE rather than GONE, so the counter keeps its space in the layout when there
			// is nothing to count.
			updateViews.setViewVisibility(R.id.widget1x1EventCounter, View.INVISIBLE);
		}
		
		// click show calendar
		PendingIntent pending = makeControlPendingIntent(getApplicationContext(), "widget_1x1", widgetId, SHOW_CALENDAR_CMD);//start Calendar
		updateViews.setOnClickPendingIntent(R.id.widget_1x1_all, pending);
		
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
	
	/**
	 * Returns the idx-th entry of the voice event date array, or an empty string when the index is
	 * out of range or the lookup fails.
	 */
	private String getDateStr(int idx)
	{
		String strResult="";
		try {
			String[] arrRep	= getResources().getStringArray(R.array.date_of_voice_event_array);
			strResult 			= arrRep[idx];
		} catch(Exception ex)	{
		}
		return strResult;
	}
	
	/**
	 * A voice-add widget is only redrawn once its settings string exists under "add_voice_widget"
	 * plus its id; otherwise nothing is pushed to it.
	 */
	private void update_voice_add(int widgetId)
	{
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_voice_add);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		SharedPreferences prefs = getSharedPreferences("WidgetVoiceAddPreferences", MODE_PRIVATE);		
		String strValues = prefs.getString("add_voice_widget" + widgetId, null);
		if (strValues != null)
		{
			String strTitle = WidgetVoiceAddConfigure.getTitle(strValues);
			if(!TextUtils.isEmpty(strTitle))
			{
				// Example: with the limit of 8, the title "Dentist appointment" becomes "Dentist "
				// (eight characters, no ellipsis).
				if(strTitle.length() > TITLE_WIDGET_LEN_MAX)
					strTitle = strTitle.substring(0, TITLE_WIDGET_LEN_MAX);
				updateViews.setTextViewText(R.id.widgetVoiceAddTitle, strTitle);
			}

			// The tap sends the add-event command back to this service, which reads the same
			// settings in addVoiceEvent.
			PendingIntent pending = makeControlPendingIntent(getApplicationContext(), "widget_voice_add", widgetId, "widget_voice_cmd_add_event");
			updateViews.setOnClickPendingIntent(R.id.widget_voice_add_all, pending);

			appWidgetManager.updateAppWidget(widgetId, updateViews);
		}
	}
	
	private int getColor(Events ev, boolean calColorWWW)
	{
		return ev.getCalendarColor(calColorWWW);
	}
	
	/**
	 * Zero-pads the day of month and adds a trailing space: day 5 gives "05 ", day 17 gives "17 ".
	 */
	private String getEvDate(Events ev)
	{
		String strResult;
		int idate = ev.getStartTime().get(GregorianCalendar.DAY_OF_MONTH);
		
		if(idate<10)
			strResult = "0" + idate + " ";
		else
			strResult = idate + " ";
		
		return strResult;
	}
	
	/**
	 * All-day events show the all_day string instead of a time; only the 24-hour form gets a
	 * trailing space.
	 */
	private String getEvTime(Events ev, boolean clock24h)
	{
		String strResult;
		
		if (ev.getAllDay())
			strResult = getString(R.string.all_day);
		else
		{
			if (clock24h)
				strResult = DateHelper.getTimeFormattedShort(ev.getStartTime(), clock24h) + " ";
			else
				strResult = DateHelper.getTimeFormattedShort(ev.getStartTime(), clock24h);
		}
		
		return strResult;
	}
	  	
	/**
	 * The 4x1a layout has no time column, so only its day and title views are hidden there; any
	 * code not listed in the switch is left unchanged.
	 */
	private void hideEvent(int w, RemoteViews updateViews, int iNo)
    {
		int iDay 	= getDayId(w, iNo);
		int iEvent 	= getEventTextId(w, iNo);
		int iTime 	= getTimeTextId(w, iNo);

		switch(w)
		{
		case W4X1:
		case W4X2:
		case W3X1:	
			updateViews.setViewVisibility(iDay, View.INVISIBLE);
			updateViews.setViewVisibility(iEvent, View.INVISIBLE);
			updateViews.setViewVisibility(iTime, View.INVISIBLE);
			break;
		case W4X1A:	
			updateViews.setViewVisibility(iDay, View.INVISIBLE);
			updateViews.setViewVisibility(iEvent, View.INVISIBLE);
			break;
		}
    }
		
	/**
	 * Row 0 and any row index not listed fall to the inner default, which is the first row's id.
	 */
	private int getDayId(int w, int iNo)
    {
    	int iDay=R.id.widget4x1Day1;
    	
    	switch(w)
    	{
    	case W4X1:
    		switch(iNo)
    		{
    		default:iDay = R.id.widget4x1Day1;break;
    		case 1:iDay = R.id.widget4x1Day2;break;
    		case 2:iDay = R.id.widget4x1Day3;break;
    		case 3:iDay = R.id.widget4x1Day4;break;
    		}
    		break;
    	case W3X1:
    		switch(iNo)
    		{
    		default:iDay = R.id.widget3x1Day1;break;
    		case 1:iDay = R.id.widget3x1Day2;break;
    		case 2:iDay = R.id.widget3x1Day3;break;
    		case 3:iDay = R.id.widget3x1Day4;break;
    		}
    		break;
    	// The outer default covers W4X1A and any unknown code; its place before case W4X2 does not
    	// affect matching.
    	default:
    		switch(iNo)
    		{
    		default:iDay = R.id.widget4x1aDay1;break;
    		case 1:iDay = R.id.widget4x1aDay2;break;
    		case 2:iDay = R.id.widget4x1aDay3;break;
    		}
    		break;
    	case W4X2:
    		switch(iNo)
    		{
    		default:iDay = R.id.widget4x2Day1;break;
    		case 1:iDay = R.id.widget4x2Day2;break;
    		case 2:iDay = R.id.widget4x2Day3;break;
    		case 3:iDay = R.id.widget4x2Day4;break;
    		case 4:iDay = R.id.widget4x2Day5;break;
    		case 5:iDay = R.id.widget4x2Day6;break;
    		case 6:iDay = R.id.widget4x2Day7;break;
    		case 7:iDay = R.id.widget4x2Day8;break;
    		}
    		break;
    	}
    	return iDay;
    }
	
	/**
	 * Mirrors getDayId for the title view; both must accept the same row indexes.
	 */
	private int getEventTextId(int w, int iNo)
    {
    	int iEvent=R.id.widget4x1Event1;
    	
    	switch(w)
    	{
    	case W4X1:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget4x1Event1;break;
    		case 1:iEvent = R.id.widget4x1Event2;break;
    		case 2:iEvent = R.id.widget4x1Event3;break;
    		case 3:iEvent = R.id.widget4x1Event4;break;
    		}
    		break;
    	case W3X1:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget3x1Event1;break;
    		case 1:iEvent = R.id.widget3x1Event2;break;
    		case 2:iEvent = R.id.widget3x1Event3;break;
    		case 3:iEvent = R.id.widget3x1Event4;break;
    		}
    		break;    		
    	default:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget4x1aEvent1;break;
    		case 1:iEvent = R.id.widget4x1aEvent2;break;
    		case 2:iEvent = R.id.widget4x1aEvent3;break;
    		}
    		break;    		
    	case W4X2:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget4x2Event1;break;
    		case 1:iEvent = R.id.widget4x2Event2;break;
    		case 2:iEvent = R.id.widget4x2Event3;break;
    		case 3:iEvent = R.id.widget4x2Event4;break;
    		case 4:iEvent = R.id.widget4x2Event5;break;
    		case 5:iEvent = R.id.widget4x2Event6;break;
    		case 6:iEvent = R.id.widget4x2Event7;break;
    		case 7:iEvent = R.id.widget4x2Event8;break;
    		}
    		break;
    	}
    	return iEvent;
    }

	// returns -1 for widgets without a time column
	private int getTimeTextId(int w, int iNo)
    {
    	int iEvent=-1;
    	
    	switch(w)
    	{
    	case W4X1:
    		{
    			switch(iNo)
    			{
    			default:iEvent = R.id.widget4x1Time1;break;
    			case 1:iEvent = R.id.widget4x1Time2;break;
    			case 2:iEvent = R.id.widget4x1Time3;break;
    			case 3:iEvent = R.id.widget4x1Time4;break;
    			}
    		}
    		break;
    	case W3X1:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget3x1Time1;break;
    		case 1:iEvent = R.id.widget3x1Time2;break;
    		case 2:iEvent = R.id.widget3x1Time3;break;
    		case 3:iEvent = R.id.widget3x1Time4;break;
    		}
			break;
    	case W4X2:
    		switch(iNo)
    		{
    		default:iEvent = R.id.widget4x2Time1;break;
    		case 1:iEvent = R.id.widget4x2Time2;break;
    		case 2:iEvent = R.id.widget4x2Time3;break;
    		case 3:iEvent = R.id.widget4x2Time4;break;
    		case 4:iEvent = R.id.widget4x2Time5;break;
    		case 5:iEvent = R.id.widget4x2Time6;break;
    		case 6:iEvent = R.id.widget4x2Time7;break;
    		case 7:iEvent = R.id.widget4x2Time8;break;
    		}
			break;   		
    	}
    	return iEvent;
    }

	/**
	 * Null or empty parts become a single space so the views never keep older text.
	 */
	private void showEvent(int w, RemoteViews updateViews, int iNo, int color, String strDay, String strEvent, String strTime)
    {
		String strTempEvent;

		int iDay 	= getDayId(w, iNo);
		int iEvent 	= getEventTextId(w, iNo); 
		int iTime 	= getTimeTextId(w, iNo);
		
		final int LINE_TITLE_LEN_MAX;
		
		if(TextUtils.isEmpty(strDay))
			strDay = " ";
		if(TextUtils.isEmpty(strEvent))
			strEvent = " ";
		if(TextUtils.isEmpty(strTime))
			strTime = " ";
		
		// Title length limits in characters per layout; unknown codes get 33.
		switch(w)
		{
		case W4X1A:
			LINE_TITLE_LEN_MAX = 33;
			break;
		case W4X1:
			LINE_TITLE_LEN_MAX = 36;
			break;
		case W3X1:
			LINE_TITLE_LEN_MAX = 26;
			break;
		case W4X2:
			LINE_TITLE_LEN_MAX = 36;
			break;
		default:
			LINE_TITLE_LEN_MAX = 33;
			break;
		}
		
		updateViews.setViewVisibility(iDay, View.VISIBLE);
		updateViews.setTextColor(iDay, color);
		updateViews.setTextViewText(iDay, strDay);
		// iTime is -1 for layouts without a time column, so the time view is skipped; generated
		// view ids are positive.
		if((iTime>0) && (strTime != null))
		{
			updateViews.setViewVisibility(iTime, View.VISIBLE);
			updateViews.setTextViewText(iTime, strTime);
		}
		updateViews.setViewVisibility(iEvent, View.VISIBLE);
		
		// Titles at or over the limit are cut to limit - 3 characters plus "...", so they are
		// exactly the limit long; for W3X1, a 30-character title becomes 23 characters plus "...".
		if(strEvent.length() >= LINE_TITLE_LEN_MAX)
		{
			strTempEvent = strEvent.substring(0, LINE_TITLE_LEN_MAX - 3);
			strTempEvent += "...";
		}
		else
		{	
			strTempEvent = strEvent;
		}
		updateViews.setTextViewText(iEvent, strTempEvent);
    }

	/**
	 * Days 2 to 31 map to their drawables; day 1 and any other value use a_day_no01.
	 */
	private int getDOMId(int no)
	{
		int imgId=R.drawable.a_day_no01;
		
		switch(no)
		{
		case 2:		imgId = R.drawable.a_day_no02;break;
		case 3:		imgId = R.drawable.a_day_no03;break;
		case 4:		imgId = R.drawable.a_day_no04;break;
		case 5:		imgId = R.drawable.a_day_no05;break;
		case 6:		imgId = R.drawable.a_day_no06;break;
		case 7:		imgId = R.drawable.a_day_no07;break;
		case 8:		imgId = R.drawable.a_day_no08;break;
		case 9:		imgId = R.drawable.a_day_no09;break;
		case 10:	imgId = R.drawable.a_day_no10;break;
		case 11:	imgId = R.drawable.a_day_no11;break;
		case 12:	imgId = R.drawable.a_day_no12;break;
		case 13:	imgId = R.drawable.a_day_no13;break;
		case 14:	imgId = R.drawable.a_day_no14;break;
		case 15:	imgId = R.drawable.a_day_no15;break;
		case 16:	imgId = R.drawable.a_day_no16;break;
		case 17:	imgId = R.drawable.a_day_no17;break;
		case 18:	imgId = R.drawable.a_day_no18;break;
		case 19:	imgId = R.drawable.a_day_no19;break;
		case 20:	imgId = R.drawable.a_day_no20;break;
		case 21:	imgId = R.drawable.a_day_no21;break;
		case 22:	imgId = R.drawable.a_day_no22;break;
		case 23:	imgId = R.drawable.a_day_no23;break;
		case 24:	imgId = R.drawable.a_day_no24;break;
		case 25:	imgId = R.drawable.a_day_no25;break;
		case 26:	imgId = R.drawable.a_day_no26;break;
		case 27:	imgId = R.drawable.a_day_no27;break;
		case 28:	imgId = R.drawable.a_day_no28;break;
		case 29:	imgId = R.drawable.a_day_no29;break;
		case 30:	imgId = R.drawable.a_day_no30;break;
		case 31:	imgId = R.drawable.a_day_no31;break;
		}
		return imgId;
	}
	
	/**
	 * Opens the Day screen for today with the chosen calendars attached.
	 */
	private void showDayView(GCalendarIds calIds)
	{
   		GregorianCalendar today = new GregorianCalendar();
		Intent day = new Intent(this, Day.class);
		// NEW_TASK is needed to start an activity from a Service context; SINGLE_TOP lets an
		// existing top instance take the new extras.
		day.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		day.putExtra("year", today.get(GregorianCalendar.YEAR));
		// The month is passed 1-based, so March is sent as 3.
		day.putExtra("month", today.get(GregorianCalendar.MONTH)+1);
		day.putExtra("day", today.get(GregorianCalendar.DAY_OF_MONTH));
		day.putExtra("calendars", calIds);
		startActivity(day);
	}
	
	private void startCalendar()
    {
		Intent i = new Intent(this, CalendarMain.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("mode", CalendarMain.MODE_CALENDAR_NORMAL);
		startActivity(i);
    }

	/**
	 * Starts the voice entry screen with the widget's stored defaults, each field pulled from the
	 * one settings string by WidgetVoiceAddConfigure. Nothing starts when the widget has no
	 * settings.
	 */
	private void addVoiceEvent(int widgetId)
	{
		Intent sayIntent = new Intent(this, VoiceAddEvent.class);
	
		SharedPreferences prefs = getSharedPreferences("WidgetVoiceAddPreferences", MODE_PRIVATE);		
		String strValues = prefs.getString("add_voice_widget" + widgetId, null);
		if (strValues != null)
		{
			sayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        sayIntent.putExtra("calendar_id", WidgetVoiceAddConfigure.getCalendarId(strValues));
	        sayIntent.putExtra("title", WidgetVoiceAddConfigure.getTitle(strValues));
	        sayIntent.putExtra("date", WidgetVoiceAddConfigure.getDate(strValues));
	        sayIntent.putExtra("time", WidgetVoiceAddConfigure.getTime(strValues));
	        sayIntent.putExtra("reminder_min", WidgetVoiceAddConfigure.getReminderMin(strValues));
	        sayIntent.putExtra("dialog_flag", WidgetVoiceAddConfigure.getDialogFlag(strValues));

			startActivity(sayIntent);
		}
	}

	/**
	 * Appends "<id>_4gfr4_" to the list for this widget type, unless the list already holds that
	 * id as a whole entry. The write is committed synchronously.
	 */
	private static void addWidgetDB(Context ctx, String name, int widgetId) 
	{
		int index=-1;
		SharedPreferences prefs = ctx.getSharedPreferences(name + "Preferences", MODE_PRIVATE);		
		String strValues = prefs.getString(WIDGET_IDS_KEY, null);
		if(TextUtils.isEmpty(strValues))
		{
			SharedPreferences.Editor edPref = prefs.edit();		
			// The first id is stored followed by the separator, so every entry, including the
			// last, ends with it.
			strValues = "" + widgetId + TERMINATE_STR1;
			edPref.putString(WIDGET_IDS_KEY, strValues);
			edPref.commit();
		}
		else
		{
			// whole tokens only: id 2 is not a part of "12"
			index = (TERMINATE_STR1 + strValues).indexOf(TERMINATE_STR1 + widgetId + TERMINATE_STR1);
			if(index<0)
			{
				SharedPreferences.Editor edPref = prefs.edit();		
				strValues += "" + widgetId + TERMINATE_STR1;
				edPref.putString(WIDGET_IDS_KEY, strValues);
				edPref.commit();
			}
		}
	}

	private static void removeWidgetDB(Context ctx, String name, int widgetId) 
	{
		int index=-1;
		SharedPreferences prefs = ctx.getSharedPreferences(name + "Preferences", MODE_PRIVATE);		
		String strToDel = TERMINATE_STR1 + widgetId + TERMINATE_STR1; // a whole token: "3" is not a part of "13"
		String strValues = prefs.getString(WIDGET_IDS_KEY, null);
		
		SharedPreferences.Editor edPref = prefs.edit();		
		if(!TextUtils.isEmpty(strValues))
		{
			// Prefixing the separator gives the first entry a separator on both sides, like every
			// other entry.
			strValues = TERMINATE_STR1 + strValues;
			while(true)
			{
				// The loop repeats until no match remains, so duplicate entries of the id are all
				// removed before the single commit.
				index = strValues.indexOf(strToDel);
				if(index<0)
				{
					edPref.putString(WIDGET_IDS_KEY, strValues.substring(TERMINATE_STR1.length()));
				    edPref.commit();
					return;
				}
				else
				{
					// Removes the id and its leading separator but keeps its trailing one, which
					// becomes the next entry's leading separator: "_T_3_T_13_T_" with 3 removed
					// becomes "_T_13_T_", stored as "13_T_".
					strValues = strValues.substring(0, index) + strValues.substring(index+strToDel.length()-TERMINATE_STR1.length(), strValues.length());
				}
			}
		}
	}
	
	/**
	 * Returns the recorded ids for one widget type, or null when none are stored.
	 */
	private int[] getWidgetTable(Context ctx, String name) 
	{	
		SharedPreferences prefs = ctx.getSharedPreferences(name + "Preferences", MODE_PRIVATE);
		String strToDel = "" + TERMINATE_STR1;
		boolean bValid=false;
	
		String strValues = prefs.getString(WIDGET_IDS_KEY, "");
		// split drops trailing empty strings, so "5<sep>7<sep>" gives ["5", "7"], while an empty
		// stored value gives [""] and ends in null.
		String[] strTemp = strValues.split(strToDel);
		
		if(strTemp == null)
			return null;
		
		int l = strTemp.length;
		if(l>0)
		{
			int[] tempAllServiceWidgets = new int[l];
			if(tempAllServiceWidgets != null)
			{
				int index=0;
				for (String s: strTemp)
				{
					if(!TextUtils.isEmpty(s))
					{
						// A token that is not a decimal integer makes parseInt throw
						// NumberFormatException.
						tempAllServiceWidgets[index++] = Integer.parseInt(s);
						bValid = true;
					}
				}
			
				if(bValid)
					return tempAllServiceWidgets;
				else
					return null;
			}
		}
		return null;
	}	
	
	/**
	 * The first alarm fires at once (elapsedRealtime now), then every UPDATE_RATE.
	 * ELAPSED_REALTIME does not wake a sleeping device, so updates wait until it is awake.
	 */
	public static void setAlarm(Context ctx, String strWidgetName, int widgetId, String strCommand) 
	{	
		PendingIntent pending = makeControlPendingIntent(ctx, strWidgetName, widgetId, strCommand);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), UPDATE_RATE, pending );
		// Records the id so updateAllWidgets can also refresh this widget through the binder.
		addWidgetDB(ctx, strWidgetName, widgetId);
	}
	
	/**
	 * Must receive the same name, id and command as setAlarm, since cancel only matches a
	 * PendingIntent built from an equal Intent.
	 */
	public static void clrAlarm(Context ctx, String strWidgetName, int widgetId, String strCommand) 
	{
		PendingIntent pending = makeControlPendingIntent(ctx, strWidgetName, widgetId, strCommand);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
		am.cancel(pending);
		removeWidgetDB(ctx, strWidgetName, widgetId);
	}

	/**
	 * Action, component and data take part in PendingIntent matching, while extras do not; the
	 * data URI therefore holds the widget name, command and id, so each widget and command pair
	 * gets its own PendingIntent despite the shared request code 0.
	 */
	public static PendingIntent makeControlPendingIntent(Context ctx, String strWidget, int widgetId, String strCommand) 
	{
		Intent alarmIntent = new Intent(ctx, WidgetService.class);
		alarmIntent.setAction(strCommand);
		alarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		alarmIntent.setData(Uri.withAppendedPath(Uri.parse(strWidget + "://widget/id/#" + strCommand + widgetId), String.valueOf(widgetId)));
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
		return PendingIntent.getService(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public class CalendarServiceBinder extends Binder implements ICalendarServiceBinder
	{
		/**
		 * Redraws every recorded widget, type by type; a type with no stored list is skipped. The
		 * context is only used to read the lists, while drawing goes through the service.
		 */
		public void updateAllWidgets(Context context)
		{
			int[] ids4x1 = getWidgetTable(context, "widget_4x1");
	    	if(ids4x1 != null)
	    		for (int i : ids4x1)
	    			update4x1(i);
	    	
			int[] ids4x1a = getWidgetTable(context, "widget_4x1a");
	    	if(ids4x1a != null)
	    		for (int i : ids4x1a)
	    			update4x1a(i);
	    	
			int[] ids4x2 = getWidgetTable(context, "widget_4x2");
	    	if(ids4x2 != null)
	    		for (int i : ids4x2)
	    			update4x2(i);
	    	
			int[] ids3x1 = getWidgetTable(context, "widget_3x1");
	    	if(ids3x1 != null)
	    		for (int i : ids3x1)
	    			update3x1(i);
	    	
	    	int[] ids1x1 = getWidgetTable(context, "widget_1x1");
	    	if(ids1x1 != null)
	    		for (int i : ids1x1)
	    			update1x1(i);	    	
	    	
	    	int[] idsVA = getWidgetTable(context, "widget_voice_add");
	    	if(idsVA != null)
	    		for (int i : idsVA)
	    			update_voice_add(i);
		}
	}
	
	
	/**
	 * Contract the binder offers to bound clients: one call that refreshes all recorded widgets.
	 */
	public interface ICalendarServiceBinder
	{
		void updateAllWidgets(Context context);
	}
}
