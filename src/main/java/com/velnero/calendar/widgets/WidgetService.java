/*
 * Renders the app's home-screen calendar widgets and acts on their taps and timed refreshes. Each
 * widget's PendingIntent, built by makeControlPendingIntent, restarts this service with an action
 * string that handleCommand maps either to a widget updater or to an activity launch. The list
 * updaters read the enabled calendars, fetch upcoming events and pass them to showEventsOnWidget,
 * which maps each row to that layout's view ids; the 1x1 and voice-add widgets fill their own
 * views. setAlarm schedules an hourly repeat of an update command and records the widget id in a
 * per-type preference string. clrAlarm undoes both, and the bound CalendarServiceBinder reads
 * those strings to refresh every recorded widget at once.
 */
package com.velnero.calendar.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.velnero.calendar.CalendarMain;
import com.velnero.calendar.DateHelper;
import com.velnero.calendar.Day;
import com.velnero.calendar.GCalendar;
import com.velnero.calendar.GCalendarIds;
import com.velnero.calendar.HEvents;
import com.velnero.calendar.Preferences;
import com.velnero.calendar.R;
import com.velnero.calendar.VoiceAddEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WidgetService extends Service {
	private static final String TAG = "GC_WidgetService";
	
	/**
	 * Widget type codes passed through showEventsOnWidget to the view-id lookups. W1X1 and WVA1
	 * match no case in getDayId or getEventTextId, so they take the default branch there, which
	 * gives the 4x1a ids.
	 */
	private static final int W4X1=0;
	private static final int W4X1A=1;
	private static final int W4X2=2;
	private static final int W3X1=3;
	private static final int W1X1=5;
	private static final int WVA1=4;
	/**
	 * Most rows each list layout can show. The _HI value is used when Preferences reports a screen
	 * height above 480, else the _LO value; for example the 4x2 shows 8 rows at height 800 and 6
	 * at height 480. The 4x1a layout has one fixed limit.
	 */
	private static final int WIDGET_LINEMAX_4X1_LO=3;
	private static final int WIDGET_LINEMAX_3X1_LO=3;
	private static final int WIDGET_LINEMAX_3X1_HI=4;
	private static final int WIDGET_LINEMAX_4X1_HI=4;
	private static final int WIDGET_LINEMAX_4X2_HI=8;
	private static final int WIDGET_LINEMAX_4X2_LO=6;
	private static final int WIDGET_LINEMAX_4X1A=3;
	
	/**
	 * Action that opens the main calendar; SHOW_DAY_CMD instead opens today's day view.
	 */
	private static final String SHOW_CALENDAR_CMD="widget_all_cmd_show_calendar";
	/**
	 * Preference key holding one widget type's id list, inside the preference file named after
	 * that type.
	 */
	private static final String WIDGET_IDS_KEY = "widgetids4service";
	
	/**
	 * One hour in milliseconds (60*60*1000 = 3,600,000), the interval of the repeating alarm set
	 * in setAlarm.
	 */
	public static final long UPDATE_RATE=60 * 60 * 1000;
	
	public static final String SHOW_DAY_CMD="widget_all_cmd_show_day";
	/**
	 * Separator written after every id in the stored id strings. getWidgetTable splits on it, and
	 * the add and remove helpers wrap ids in it so that only whole tokens match.
	 */
	private static final String TERMINATE_STR1="_4gfr4_";
	/**
	 * Most characters of a voice-add widget's title that are shown; longer titles are cut without
	 * an ellipsis.
	 */
	private int TITLE_WIDGET_LEN_MAX=8;
	
	/**
	 * Lets a bound client ask the service to redraw all recorded widgets.
	 */
	public interface ICalendarServiceBinder {
		public void updateAllWidgets(Context ctx);
			
	}

	/**
	 * A single binder instance, returned by every onBind call.
	 */
	private CalendarServiceBinder myServiceBinder = new CalendarServiceBinder();
	
	/**
	 * Local binder: a client in the same process casts the IBinder from onBind to this type to
	 * reach updateAllWidgets.
	 */
	public class CalendarServiceBinder extends Binder implements ICalendarServiceBinder {
		public void updateAllWidgets(Context ctx) {
			// Each of the six widget types has its own stored id list. A null table means no ids
			// are recorded for that type, so that type is skipped. The Context passed in only
			// opens those preference files; the updaters draw through the service itself.
			int[] widgetIds=getWidgetTable(ctx, "widget_4x1");
			if (widgetIds != null) {
				for (int widgetId : widgetIds) {
					update4x1(widgetId);					
				}
			}
			widgetIds=null;
			widgetIds=getWidgetTable(ctx, "widget_4x1a");
			if (widgetIds != null) {
				for (int widgetId : widgetIds) {
					update4x1a(widgetId);					
				}
			}			
			widgetIds=null;
			widgetIds=getWidgetTable(ctx, "widget_4x2");
			if (widgetIds != null) {
				for (int widgetId : widgetIds) {
					update4x2(widgetId);					
				}
			}			
			widgetIds=null;
			widgetIds=getWidgetTable(ctx, "widget_3x1");
			if (widgetIds != null) {
				for (int widgetId : widgetIds) {
					update3x1(widgetId);					
				}
			}			
			widgetIds=null;
			widgetIds=getWidgetTable(ctx, "widget_1x1");
			if (widgetIds!=null) {
				for (int widgetId: widgetIds) {
					update1x1(widgetId);
				}
			}
			widgetIds=null;
			widgetIds=getWidgetTable(ctx, "widget_voice_add");
			if (widgetIds!=null) {
				for (int widgetId: widgetIds) {
					update_voice_add(widgetId);
				}				
			}			
		}		
	}
	
	/**
	 * Dispatches on the intent action. The widget id is read from the extras before dispatch, so
	 * intents sent here carry EXTRA_APPWIDGET_ID, as those built by makeControlPendingIntent do.
	 * An action that matches no branch does nothing.
	 */
	private void handleCommand(Intent intent) {
		String command=intent.getAction();
		Bundle extras = intent.getExtras();
		int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		if (command.equals(SHOW_DAY_CMD)) {
			// The day view opens only when the calendar list can be read; otherwise the tap has no
			// effect.
			GCalendarIds cals = (new GCalendar(this)).readCalendars(true);
			if (cals!=null) showDayView(cals);
		} else if (command.equals(SHOW_CALENDAR_CMD)) {
			startCalendar();
		} else if (command.equals("widget_voice_cmd_add_event")) {
			addVoiceEvent(mAppWidgetId);
		} else if (command.equals("widget_4x1_cmd_update")) {
			update4x1(mAppWidgetId);
		} else if (command.equals("widget_4x1a_cmd_update")) {
			update4x1a(mAppWidgetId);
		} else if (command.equals("widget_4x2_cmd_update")) {
			update4x2(mAppWidgetId);
		} else if (command.equals("widget_3x1_cmd_update")) {
			update3x1(mAppWidgetId);
		} else if (command.equals("widget_voice_cmd_update")) 
			update_voice_add(mAppWidgetId);	
		else if (command.equals("update_1x1"))
			update1x1(mAppWidgetId);
	}

	
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Older start entry point; a null intent is ignored.
		if (intent == null) return;
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, which is
		// skipped here.
		if (intent!=null) handleCommand(intent);
	    // We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	   return START_STICKY;   	
	}

	/**
	 * Fills up to lineNoMax event rows of a list layout after sorting the events in place. With no
	 * events, row 0 is hidden and row 1 shows the no-upcoming-events text in black. A single event
	 * is also placed in row 1, so a lone line sits in the second slot. With more events, rows
	 * 0..n-1 are filled and the rest hidden; for example, lineNoMax 4 and 2 events shows rows 0
	 * and 1 and hides rows 2 and 3.
	 */
	private void showEventsOnWidget(RemoteViews remoteViews, int widgetType, ArrayList<HEvents> events,
			int lineNoMax, boolean calendarColorWWW, boolean clock24h) {
		String strDay;
		String strEvent;
		String strTime;
		int evColor;		
		
		HEvents.sortEventsPeriod(events);
		int lineNo=events.size();
		// Caps the count so the view-id lookups never get a row past the layout's last one; extra
		// events are not shown.
		if (lineNo > lineNoMax) lineNo=lineNoMax;
		switch (lineNo) {
		case 0:
			hideEvent(widgetType, remoteViews, 0);
			// The time is passed as null; showEvent turns it into a blank.
			showEvent(widgetType, remoteViews, 1, Color.BLACK,"", this.getString(R.string.no_upcoming_events),null);
			for (int evNo=2;evNo<lineNoMax;evNo++)
				hideEvent(widgetType, remoteViews, evNo);				
			break;
		case 1:
			strDay=getEvDate(events.get(0));
			strEvent=events.get(0).getTitle();
			strTime=getEvTime(events.get(0), clock24h);		
			evColor=getColor(events.get(0), calendarColorWWW);
			hideEvent(widgetType, remoteViews, 0);
			showEvent(widgetType, remoteViews, 1, evColor, strDay, strEvent, strTime);
			for (int evNo=2;evNo<lineNoMax;evNo++)
				hideEvent(widgetType, remoteViews, evNo);
			break;
		default:
			for (int evNo=0;evNo<lineNo;evNo++) {
				evColor=getColor(events.get(evNo), calendarColorWWW);
				strDay=getEvDate(events.get(evNo));
				strEvent=events.get(evNo).getTitle();
				strTime=getEvTime(events.get(evNo),clock24h);			
				showEvent(widgetType, remoteViews, evNo, evColor, strDay, strEvent, strTime);
			}
			for (int evNo=lineNo;evNo<lineNoMax;evNo++)
				hideEvent(widgetType, remoteViews, evNo);
			break;
		}			
	}
	
	
	/**
	 * Draws a 4x1a widget: today's short month name and day number beside up to three events.
	 * Nothing is sent to the widget when the calendar list cannot be read.
	 */
	private void update4x1a(int widgetId) {
	   
	    GCalendar gcal1;
	   	String monName="";
	    int lineNoMax=WIDGET_LINEMAX_4X1A;    
		GregorianCalendar today=new GregorianCalendar();
		GCalendar gcal = new GCalendar(this);
		GCalendarIds cals = gcal.readCalendars(true);		
			if (cals != null) {
				// A second GCalendar is built over the calendars just read, and this one fetches
				// the events.
				gcal1=new GCalendar(this, cals);
				boolean calendarColorWWW=Preferences.getPrefCalendarColorWWW(); // pref
			    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x1a);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			    ArrayList<HEvents> events=new ArrayList<HEvents>();
				// Passes lineNoMax and 7 to readEventsFromNow; the 4x2 layout passes 30 in place
				// of 7.
				gcal1.readEventsFromNow(lineNoMax, 7, events);
				int dayNo=today.get(Calendar.DAY_OF_MONTH);
				// The month name follows the locale reported by Preferences, while the 1x1 widget
				// uses DateUtils instead.
				monName=DateHelper.monShort(today, Preferences.getLocalesFromSystem());
				remoteViews.setTextViewText(R.id.widget4x1aMonthName, monName);
				remoteViews.setTextViewText(R.id.widget4x1aDayNo, Integer.toString(dayNo, 10));    

		    	showEventsOnWidget(remoteViews, W4X1A, events, lineNoMax, calendarColorWWW, Preferences.getPrefClock24());    

			    // Both the month text and its container open the calendar, and the rest of the
			    // widget opens today's day view. Each gets its own PendingIntent because the
			    // command is part of the intent's data URI.
			    remoteViews.setOnClickPendingIntent(R.id.widget4x1aMonthName,
			    		makeControlPendingIntent(getApplicationContext(),"widget_4x1a", widgetId, SHOW_CALENDAR_CMD));
			    remoteViews.setOnClickPendingIntent(R.id.rlWidget4x1aMonth,
			    		makeControlPendingIntent(getApplicationContext(),"widget_4x1a", widgetId, SHOW_CALENDAR_CMD));
			    remoteViews.setOnClickPendingIntent(R.id.widget_4x1a_all,
			    		makeControlPendingIntent(getApplicationContext(),"widget_4x1a", widgetId, SHOW_DAY_CMD));
			    appWidgetManager.updateAppWidget(widgetId, remoteViews);		    
			}	    
	}	

/**
 * Draws a 4x1 event list of 3 rows, or 4 on screens taller than 480; a tap anywhere opens the
 * calendar.
 */
private void update4x1(int widgetId) {
	   
	    GCalendar gcal1;
	    int lineNoMax=WIDGET_LINEMAX_4X1_LO;    	    

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cals = gcal.readCalendars(true);		
			if (cals != null) {
				gcal1=new GCalendar(this, cals);
				boolean calendarColorWWW=Preferences.getPrefCalendarColorWWW(); // pref
				if (Preferences.getPrefScreenHeight() > 480) 
					lineNoMax=WIDGET_LINEMAX_4X1_HI;
			    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x1);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			    ArrayList<HEvents> events=new ArrayList<HEvents>();				
				gcal1.readEventsFromNow(lineNoMax, 7, events);
				showEventsOnWidget(remoteViews, W4X1, events, lineNoMax, calendarColorWWW, Preferences.getPrefClock24());    					

			    remoteViews.setOnClickPendingIntent(R.id.widget_4x1_all,
			    		makeControlPendingIntent(getApplicationContext(),"widget_4x1", widgetId, SHOW_CALENDAR_CMD));
			    appWidgetManager.updateAppWidget(widgetId, remoteViews);		    
			}	    
	}		
	
	// change lineNoMax by screen size

	private void update3x1(int widgetId) {
	   
	    // Same flow as update4x1, using the 3x1 layout ids, which also leads to a 26-character
	    // title limit in showEvent.
	    GCalendar gcal1;
	    int lineNoMax=WIDGET_LINEMAX_3X1_LO;    	    

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cals = gcal.readCalendars(true);		
			if (cals != null) {
				gcal1=new GCalendar(this, cals);
				boolean calendarColorWWW=Preferences.getPrefCalendarColorWWW(); // pref
				if (Preferences.getPrefScreenHeight() > 480) 
					lineNoMax=WIDGET_LINEMAX_3X1_HI;    
			    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_3x1);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			    ArrayList<HEvents> events=new ArrayList<HEvents>();				
				gcal1.readEventsFromNow(lineNoMax, 7, events);
				showEventsOnWidget(remoteViews, W3X1, events, lineNoMax, calendarColorWWW, Preferences.getPrefClock24());    					

			    remoteViews.setOnClickPendingIntent(R.id.widget_3x1_all,
			    		makeControlPendingIntent(getApplicationContext(),"widget_3x1", widgetId, SHOW_CALENDAR_CMD));
			    appWidgetManager.updateAppWidget(widgetId, remoteViews);		    
			}	    
	}		
	
	
	
	/**
	 * Draws the 4x2 event list of 6 or 8 rows, passing 30 to readEventsFromNow where the one-line
	 * layouts pass 7.
	 */
	private void update4x2(int widgetId) {
	   
	    GCalendar gcal1;
	    int lineNoMax=WIDGET_LINEMAX_4X2_LO;    	    

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cals = gcal.readCalendars(true);		
			if (cals != null) {
				gcal1=new GCalendar(this, cals);
				boolean calendarColorWWW=Preferences.getPrefCalendarColorWWW(); // pref
				if (Preferences.getPrefScreenHeight() > 480) 
					lineNoMax=WIDGET_LINEMAX_4X2_HI;    
			    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4x2);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			    ArrayList<HEvents> events=new ArrayList<HEvents>();				
				gcal1.readEventsFromNow(lineNoMax, 30, events);
				showEventsOnWidget(remoteViews, W4X2, events, lineNoMax, calendarColorWWW, Preferences.getPrefClock24());    					

			    remoteViews.setOnClickPendingIntent(R.id.widget_4x2_all,
			    		makeControlPendingIntent(getApplicationContext(),"widget_4x2", widgetId, SHOW_CALENDAR_CMD));
			    appWidgetManager.updateAppWidget(widgetId, remoteViews);		    
			}	    
		    
	}		
	
	/**
	 * Draws the 1x1 widget: the day of the month, the short month name and a count of events from
	 * countEventsFromNow(0).
	 */
	private void update1x1(int widgetId) {
	    GCalendar gcal1;				   
	    
		GregorianCalendar today=new GregorianCalendar();

		GCalendar gcal = new GCalendar(this);
		GCalendarIds cals = gcal.readCalendars(true);		
		if (cals != null) {
			gcal1=new GCalendar(this, cals);
		    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_1x1);
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		    // String concatenation turns the int day into text without padding, so the 9th shows
		    // as 9, unlike the zero-padded getEvDate.
		    remoteViews.setTextViewText(R.id.widget1x1Day, ""+today.get(Calendar.DAY_OF_MONTH));
		    remoteViews.setTextViewText(R.id.widget1x1Month,
		    		DateUtils.getMonthString(today.get(Calendar.MONTH),
		    				DateUtils.LENGTH_SHORT));
		    
		    // add # events
			int eventsNo=gcal1.countEventsFromNow(0);
			// A zero count hides the counter with INVISIBLE, which keeps its space in the layout;
			// 3 events show as "( 3 )".
			if (eventsNo>0) {
				remoteViews.setViewVisibility(R.id.widget1x1EventCounter, View.VISIBLE);
				remoteViews.setTextViewText(R.id.widget1x1EventCounter,"( "+eventsNo+" )");
			} else
				remoteViews.setViewVisibility(R.id.widget1x1EventCounter,View.INVISIBLE);
			remoteViews.setOnClickPendingIntent(R.id.widget_1x1_all,
		    		makeControlPendingIntent(getApplicationContext(),"widget_1x1", widgetId, SHOW_CALENDAR_CMD));
		    appWidgetManager.updateAppWidget(widgetId, remoteViews);		    		    		
		}		
	}		
	

	/**
	 * Returns the idx-th entry of the voice-event date array. Every exception is swallowed, so an
	 * unreadable array or an out-of-range idx gives an empty string.
	 */
	private String getDateStr(int idx) {
		String str="";
		try {
			String[] array=getResources().getStringArray(R.array.date_of_voice_event_array);
			str=array[idx];				
		} catch (Exception e) {}
		return str;
	}
	
	/**
	 * Draws a voice-add widget from its stored configuration. The config id is found under
	 * "add_voice_widget"+widgetId in WidgetVoiceAddPreferences; without it, the widget is left
	 * untouched.
	 */
	private void update_voice_add(int widgetId) {
	    RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_voice_add);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	    
	    SharedPreferences settings = getSharedPreferences("WidgetVoiceAddPreferences", MODE_PRIVATE);
	    String id=settings.getString("add_voice_widget"+widgetId, null);
	    if (id!=null) {
		    String title = WidgetVoiceAddConfigure.getTitle(id);
		    // An empty title keeps the layout's own text. A longer title is cut to
		    // TITLE_WIDGET_LEN_MAX characters, so "Shopping list" becomes "Shopping".
		    if (!TextUtils.isEmpty(title)) {
		    	if (title.length()>TITLE_WIDGET_LEN_MAX)
			    	title=title.substring(0, TITLE_WIDGET_LEN_MAX);
		    	remoteViews.setTextViewText(R.id.widgetVoiceAddTitle,title);
		    }
		    // The tap sends widget_voice_cmd_add_event, which handleCommand routes to
		    // addVoiceEvent with this widget id.
		    remoteViews.setOnClickPendingIntent(R.id.widget_voice_add_all, 
		    		makeControlPendingIntent(getApplicationContext(), "widget_voice_add", widgetId, "widget_voice_cmd_add_event"));
		   	    
		    appWidgetManager.updateAppWidget(widgetId, remoteViews);
	    }
	}		

	/**
	 * Colour for the row's day text, chosen by HEvents according to the calendar-colour
	 * preference.
	 */
	private int getColor(HEvents ev, boolean calColorWWW) {
		return ev.getCalendarColor(calColorWWW);
	}
	/**
	 * Two-digit day of the event's start plus a trailing space: the 5th gives "05 " and the 17th
	 * gives "17 ".
	 */
	private String getEvDate(HEvents ev) {
		int day=ev.getStartTime().get(Calendar.DAY_OF_MONTH);
		return (day < 10) ? (("0"+day+" ")):(day+" ");		
	}
	/**
	 * All-day events show the all_day string. Other events show the short start time, with a
	 * trailing space added in 24-hour mode only.
	 */
	private String getEvTime(HEvents ev, boolean clock24h) {
		return  ev.getAllDay() ? getString(R.string.all_day) : 
			(clock24h ? (DateHelper.getTimeFormattedShort(ev.getStartTime(),clock24h)+" ") : DateHelper.getTimeFormattedShort(ev.getStartTime(),clock24h));
	}

	/**
	 * Hides one row. The 4x1a layout has no time view, so only its day and event views are hidden;
	 * types without a case here, such as W1X1, are left alone.
	 */
	private void hideEvent(int widgetType, RemoteViews remoteViews, int evNo) {
		int dayId=getDayId(widgetType, evNo);
		int eventId=getEventTextId(widgetType, evNo);
		switch (widgetType) {
		case W4X1:
		case W4X2:
		case W3X1: {
			int timeId=getTimeTextId(widgetType, evNo);
			remoteViews.setViewVisibility(dayId, View.INVISIBLE);
			remoteViews.setViewVisibility(eventId, View.INVISIBLE);
			remoteViews.setViewVisibility(timeId, View.INVISIBLE);		
			break;
		}
		case W4X1A:
			remoteViews.setViewVisibility(dayId, View.INVISIBLE);
			remoteViews.setViewVisibility(eventId, View.INVISIBLE);
		default:
		break;
		}
	}

	/**
	 * Maps a row to the layout's day view id. A row past the layout's count falls back to row 0's
	 * id. Any type without its own case, W1X1 and WVA1 included, gets the 4x1a ids because default
	 * shares that branch. For example, W4X2 row 5 gives widget4x2Day6.
	 */
	private int getDayId(int widgetType, int evNo) {
		int dayId=-1;
		switch (widgetType) {
		case W4X1: 
			switch (evNo) {
			case 1: dayId=R.id.widget4x1Day2; break;
			case 2: dayId=R.id.widget4x1Day3; break;
			case 3: dayId=R.id.widget4x1Day4; break;
			case 0: 
			default:
				dayId=R.id.widget4x1Day1; 
			}
			break;					
		case W4X1A: 
		default:
			switch (evNo) {
			case 1: dayId=R.id.widget4x1aDay2; break;
			case 2: dayId=R.id.widget4x1aDay3; break;
			case 0: 
			default:
				dayId=R.id.widget4x1aDay1; 
			}
			break;										
		case W4X2:
			switch (evNo) {
			case 1: dayId=R.id.widget4x2Day2; break;
			case 2: dayId=R.id.widget4x2Day3; break;
			case 3: dayId=R.id.widget4x2Day4; break;
			case 4: dayId=R.id.widget4x2Day5; break;
			case 5: dayId=R.id.widget4x2Day6; break;
			case 6: dayId=R.id.widget4x2Day7; break;
			case 7: dayId=R.id.widget4x2Day8; break;
			case 0: 
			default:
				dayId=R.id.widget4x2Day1; 
			}
			break;							
		case W3X1:
			switch (evNo) {
			case 1: dayId=R.id.widget3x1Day2; break;
			case 2: dayId=R.id.widget3x1Day3; break;
			case 3: dayId=R.id.widget3x1Day4; break;
			case 0: 
			default:
				dayId=R.id.widget3x1Day1; 
			}
			break;							
		}
		return dayId;
	}
	
/**
 * Same mapping as getDayId, for the event title views, with the same fallbacks.
 */
private int getEventTextId(int widgetType, int evNo) {
	int eventId=-1;
	switch (widgetType) {		
	case W4X1: 
		switch (evNo) {
		case 1: eventId=R.id.widget4x1Event2; break;
		case 2: eventId=R.id.widget4x1Event3; break;
		case 3: eventId=R.id.widget4x1Event4; break;
		case 0: 
		default:
			eventId=R.id.widget4x1Event1; 
		}
		break;									
	case W4X1A: 
	default:
		switch (evNo) {
		case 1: eventId=R.id.widget4x1aEvent2; break;
		case 2: eventId=R.id.widget4x1aEvent3; break;
		case 0: 
		default:
			eventId=R.id.widget4x1aEvent1; 
		}
		break;
		
	case W4X2: 
		switch (evNo) {
		case 1: eventId=R.id.widget4x2Event2; break;
		case 2: eventId=R.id.widget4x2Event3; break;
		case 3: eventId=R.id.widget4x2Event4; break;
		case 4: eventId=R.id.widget4x2Event5; break;
		case 5: eventId=R.id.widget4x2Event6; break;
		case 6: eventId=R.id.widget4x2Event7; break;
		case 7: eventId=R.id.widget4x2Event8; break;
		case 0: 
		default:
			eventId=R.id.widget4x2Event1; 
		}
		break;		
	
	case W3X1: 
		switch (evNo) {
		case 1: eventId=R.id.widget3x1Event2; break;
		case 2: eventId=R.id.widget3x1Event3; break;
		case 3: eventId=R.id.widget3x1Event4; break;
		case 0: 
		default:
			eventId=R.id.widget3x1Event1; 
		}
		break;	
	
	}
	return eventId;
}

/**
 * Time view ids exist for W4X1, W4X2 and W3X1 only; any other type gets -1, which showEvent checks
 * before touching a time view.
 */
private int getTimeTextId(int widgetType, int evNo) {
	int timeId=-1;
	switch (widgetType) {
	case W4X1: 
		switch (evNo) {
		case 1: timeId=R.id.widget4x1Time2; break;
		case 2: timeId=R.id.widget4x1Time3; break;
		case 3: timeId=R.id.widget4x1Time4; break;
		case 0: 
		default:
			timeId=R.id.widget4x1Time1; 
		}
		break;					
	case W4X2: 
		switch (evNo) {
		case 1: timeId=R.id.widget4x2Time2; break;
		case 2: timeId=R.id.widget4x2Time3; break;
		case 3: timeId=R.id.widget4x2Time4; break;
		case 4: timeId=R.id.widget4x2Time5; break;
		case 5: timeId=R.id.widget4x2Time6; break;
		case 6: timeId=R.id.widget4x2Time7; break;
		case 7: timeId=R.id.widget4x2Time8; break;
		case 0: 
		default:
			timeId=R.id.widget4x2Time1; 
		}
		break;					
	case W3X1:
		switch (evNo) {
		case 1: timeId=R.id.widget3x1Time2; break;
		case 2: timeId=R.id.widget3x1Time3; break;
		case 3: timeId=R.id.widget3x1Time4; break;
		case 0: 
		default:
			timeId=R.id.widget3x1Time1; 
		}
		break;					
	}
	return timeId;
}

	/**
	 * Shows one row. Empty or null texts become a single space, so each view gets a blank string
	 * and never a null.
	 */
	private void showEvent(int widgetType, RemoteViews remoteViews, int evNo, int color, String strDay, String strEvent, String strTime) {

		int dayId=getDayId(widgetType, evNo);
		int eventId=getEventTextId(widgetType, evNo);
		int timeId=getTimeTextId(widgetType, evNo);

		String str2short;

		if (TextUtils.isEmpty(strDay)) strDay=" ";
		if (TextUtils.isEmpty(strEvent)) strEvent=" ";
		if (TextUtils.isEmpty(strTime)) strTime=" ";		
		remoteViews.setViewVisibility(dayId, View.VISIBLE);
		remoteViews.setTextColor(dayId, color);
		remoteViews.setTextViewText(dayId,strDay);		
		// timeId is -1 for layouts without a time column, so the time is skipped there; real
		// resource ids are positive.
		if (timeId>0) if (strTime!=null) {
			remoteViews.setViewVisibility(timeId, View.VISIBLE);
			remoteViews.setTextViewText(timeId,strTime);
		}

		remoteViews.setViewVisibility(eventId, View.VISIBLE);		
		
		// Title limit per type. A title at or over the limit is cut to limit-3 characters plus
		// "...", so the shown text is exactly the limit long. For example, a 40-character title on
		// a 4x1 becomes 33 characters followed by "...", and a title of exactly 36 characters is
		// cut too.
		int titleLenMax;
		switch (widgetType) {
		case W1X1:
		case W4X1A:
			titleLenMax=33;
			break;
		case W4X1:
			titleLenMax=36;
			break;
		case W4X2:
			titleLenMax=36;
			break;
		case W3X1:
			titleLenMax=26;
			break;
		default:
			titleLenMax=33;
			break;
		}
		
		if (strEvent.length() >= titleLenMax) {
			str2short=strEvent.substring(0,titleLenMax-3);
		    str2short+="...";
			remoteViews.setTextViewText(eventId,str2short);
		}
		else 
			remoteViews.setTextViewText(eventId,strEvent);		
	}
	
		/**
		 * Opens the Day activity on today's date, passing the calendar list.
		 */
		private void showDayView(GCalendarIds calendars) {
			GregorianCalendar date = new GregorianCalendar();
			Intent intent = new Intent(this, Day.class);
			// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
			// a Day instance already at the top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("year", date.get(java.util.Calendar.YEAR));
			// Calendar months are 0-based, so 1 is added; March is sent as 3.
			intent.putExtra("month", date.get(java.util.Calendar.MONTH)+1);
			intent.putExtra("day", date.get(java.util.Calendar.DAY_OF_MONTH));
			intent.putExtra("calendars",calendars);
			startActivity(intent);
		}

	/**
	 * Opens the main calendar in normal mode with the same flags as showDayView.
	 */
	private void startCalendar() {
			Intent intent = new Intent(this, CalendarMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("mode", CalendarMain.MODE_CALENDAR_NORMAL);
			startActivity(intent);        
	}
	
	/**
	 * Starts VoiceAddEvent with the saved settings of this voice-add widget, read under the same
	 * key that update_voice_add uses. Without a saved config, nothing starts.
	 */
	private void addVoiceEvent(int widgetId) {
		
		Intent intent = new Intent(this, VoiceAddEvent.class);	    	
	    SharedPreferences settings = getSharedPreferences("WidgetVoiceAddPreferences", MODE_PRIVATE);		    
	    String id=settings.getString("add_voice_widget"+widgetId, null);
	    if (id!=null) {
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.putExtra("calendar_id", WidgetVoiceAddConfigure.getCalendarId(id));
	    	intent.putExtra("title", WidgetVoiceAddConfigure.getTitle(id));
	    	intent.putExtra("date", WidgetVoiceAddConfigure.getDate(id));
	    	intent.putExtra("time", WidgetVoiceAddConfigure.getTime(id));
	    	intent.putExtra("reminder_min", WidgetVoiceAddConfigure.getReminderMin(id));	    	
	    	intent.putExtra("dialog_flag", WidgetVoiceAddConfigure.getDialogFlag(id));
	    	startActivity(intent);        
	    }
	}

    /**
     * Each widget type keeps one string of ids, each id followed by TERMINATE_STR1. It lives in
     * the preference file widgetName+"Preferences" under the key WIDGET_IDS_KEY; for example,
     * ids 3 and 7 give "3_4gfr4_7_4gfr4_". An id is appended only when its token text is not
     * already found in the string.
     */
    private static void addWidgetDB(Context ctx, String widgetName, int widgetId) {
        SharedPreferences prefs = ctx.getSharedPreferences(widgetName+"Preferences", MODE_PRIVATE); // widget_1x1Preferences -fixed name via parameter widgetName
        String str=prefs.getString(WIDGET_IDS_KEY, null);
		// An absent or empty list means this is the type's first id, so the list starts with it.
		if (TextUtils.isEmpty(str)) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	str=widgetId+TERMINATE_STR1;
	    	editor.putString(WIDGET_IDS_KEY, str);    
	    	editor.commit();	    	
		} else {
			// whole tokens only: id 3 is not a part of "13"
			if ((TERMINATE_STR1+str).indexOf(TERMINATE_STR1+widgetId+TERMINATE_STR1)<0) {
				SharedPreferences.Editor editor = prefs.edit();
				// Appends at the end, so ids stay in the order they were added.
				str=str+widgetId+TERMINATE_STR1;
				editor.putString(WIDGET_IDS_KEY, str);    
				editor.commit();	
			}
		}
    }
    
    /**
     * Removes every whole-token occurrence of widgetId from the stored list. A terminator is
     * prefixed so the first id also has one before it. Each match drops the id and its leading
     * terminator but keeps the trailing one. For example, removing 3 from "3_4gfr4_7_4gfr4_"
     * leaves "7_4gfr4_", and removing the last id stores an empty string. An absent or empty list
     * is not written.
     */
    private static void removeWidgetDB(Context ctx, String widgetName, int widgetId) {
        SharedPreferences prefs = ctx.getSharedPreferences(widgetName+"Preferences", MODE_PRIVATE); // widget_1x1Preferences -fixed name via parameter widgetName
        String strCompare=TERMINATE_STR1+widgetId+TERMINATE_STR1; // a whole token: "3" is not a part of "13"
        String strPrefs=prefs.getString(WIDGET_IDS_KEY, null);
        SharedPreferences.Editor editor=prefs.edit();
        if (!TextUtils.isEmpty(strPrefs)) {
        	int idx;
        	strPrefs=TERMINATE_STR1+strPrefs;
        	while ((idx=strPrefs.indexOf(strCompare))>=0) {
        		// Keeps the text from the match's trailing terminator on, so the next token still
        		// has a separator before it.
        		strPrefs=strPrefs.substring(0, idx)+strPrefs.substring(idx+strCompare.length()-TERMINATE_STR1.length(), strPrefs.length());
        	}
        	// Strips the prefix added above before storing.
        	editor.putString(WIDGET_IDS_KEY, strPrefs.substring(TERMINATE_STR1.length()));    
        	editor.commit();	
        }
    }     

    /**
     * Parses the stored list into ids. split drops trailing empty pieces, and an empty or absent
     * list yields one empty piece, so that case returns null. A non-numeric piece makes parseInt
     * throw. For example, "3_4gfr4_7_4gfr4_" gives {3, 7}.
     */
    private int[] getWidgetTable(Context ctx, String widgetName) {
    	int[] result;
        SharedPreferences prefs = ctx.getSharedPreferences(widgetName+"Preferences", MODE_PRIVATE); // widget_1x1Preferences -fixed name via parameter widgetName
        String strAll=prefs.getString(WIDGET_IDS_KEY, "");
        String[] resultStr=strAll.split(TERMINATE_STR1);
        if (resultStr == null) return null;
        else if (resultStr.length<=0) return null;
        result = new int[resultStr.length];
        int idx=0;
        // Records whether at least one id was parsed.
        boolean okOnce=false;
        for (String str:resultStr) {
        	if (!TextUtils.isEmpty(str)) {
        		result[idx++]=Integer.parseInt(str);
        		okOnce=true;
        	}
        }
        if (!okOnce) result=null;        
      	return result;       
    }
    
	/**
	 * Schedules the command for this widget to repeat every UPDATE_RATE, first at the current
	 * elapsed time, then records the id so updateAllWidgets finds it. ELAPSED_REALTIME alarms do
	 * not wake the device; a due alarm is delivered when the device next wakes. Calling again with
	 * the same widget and command replaces the earlier alarm, because the PendingIntent is equal.
	 */
	public  static void setAlarm(Context context, String widgetName, int widgetId, String command) {
			PendingIntent newPending = makeControlPendingIntent(context, widgetName, widgetId, command);
	    /* Roughly update again in an hour.
	     */
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
        			SystemClock.elapsedRealtime(),
        			UPDATE_RATE, newPending);
			addWidgetDB(context, widgetName, widgetId);
	}

	public  static void clrAlarm(Context context, String widgetName, int widgetId, String command) {	    	    
	   		// Rebuilds a PendingIntent equal to the one setAlarm used, so this must be called with
	   		// the same widget name and command for cancel to match.
	   		PendingIntent newPending = makeControlPendingIntent(context,  widgetName, widgetId, command);
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
			removeWidgetDB(context, widgetName, widgetId);
	}

	/**
	 * Builds the service PendingIntent for one widget and command. All of them share request code
	 * 0, and intents that differ only in extras count as equal. The data URI, with the widget name
	 * as scheme and the command and id inside, keeps each widget/command pair apart, and
	 * FLAG_UPDATE_CURRENT then only refreshes the extras of the same pair.
	 */
	public static PendingIntent makeControlPendingIntent(Context context,  
			String widgetName, 
			int widgetId, 
			String command) {
		Intent active = new Intent(context, WidgetService.class);
	    active.setAction(command);
	    active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Make this pending intent unique by adding a scheme to it
	    Uri data = Uri.withAppendedPath(Uri.parse(widgetName+"://widget/id/#"+command+String.valueOf(widgetId)), String.valueOf(widgetId));
	    active.setData(data);
	    return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));	    	    
	} 
	
	/**
	 * Every bind gets the same local binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return myServiceBinder;
	}		
	
	/**
	 * Runs the command at once by sending the same PendingIntent an alarm would; a cancelled
	 * PendingIntent only prints its stack trace.
	 */
	public static void fireUpdate(Context ctx, String widgetName, int widgetId, String command) {
	   	PendingIntent updatepending = makeControlPendingIntent(ctx, 
	   			widgetName, widgetId, command);
		try {
			updatepending.send();
		} catch (PendingIntent.CanceledException e) {
		     e.printStackTrace();
		}		
	}
	

}
