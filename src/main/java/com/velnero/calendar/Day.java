/*
 * Shows the events of one calendar day in a list and handles paging between days, opening details,
 * and adding, editing and deleting events. onCreate reads the date (month 1-based) and the
 * calendar selection from the Intent extras. Each onResume calls readDayEvents, which fills and
 * sorts eventArray and sets a fresh DayEventAdapter. The adapter's getView records its event and
 * gap-marker views in three ViewItem lists, and the gesture listener maps a tap's Y coordinate
 * back to a list position through them. Moving to another day starts a new Day through showDayView
 * and sets widgetUpdateBlock, so onStop skips the widget refresh it otherwise asks of the bound
 * WidgetService.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnero.calendar.widgets.WidgetService;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds the shown date in Year, Month (1-based) and dayOfMonth; every Calendar call converts with
 * Month - 1 and adds 1 back when reading MONTH.
 */
public class Day extends Activity {
    // ### constants
    // flinging/scrolling min threshold
    private static final int FLING_MIN_MOVE = 100;
    // identify a specific action
    private static final int MENU_TODAY = Menu.FIRST;
    /**
     * With Menu.FIRST equal to 1, the option items take ids 1 to 3, so the context ids 4 and 5
     * below never collide with them.
     */
    private static final int MENU_GOTO_DATE = Menu.FIRST + 1;
    private static final int MENU_ADD_EVENT = Menu.FIRST + 2;
    private static final int CTX_MENU_EDIT_EV = 4;
    private static final int CTX_MENU_DEL_EV = 5;
    /**
     * Request codes are told apart in onActivityResult; both paths end by re-reading the day's
     * events.
     */
    private static final int REQ_CODE_ADD_EVENT = 1;
    private static final int REQ_CODE_EVENT_DETAILS = 2;
    
    /**
     * Copied from CalendarMain once, when the class loads; when true, readDayEvents skips the
     * calendar read and the list stays empty.
     */
    private static boolean simulation = CalendarMain.simulation;

    // ### variables
    // day adapter
    private ArrayList<HEvents> eventArray = null;
    // objects to properly calculate position from vertical coordinate
    private class ViewItem { public final View view; public final int position;
	/**
	 * Pairs a row's view with the adapter position it showed when registered; lookups compare the
	 * view by identity.
	 */
	ViewItem(View v, int pos) { view = v; position = pos; }
    };
    /**
     * Markers above rows, markers below the last row and event bodies, each kept in its own list;
     * readDayEvents replaces all three and getView fills them.
     */
    private ArrayList<ViewItem> viewArrayPlusesUp = null;
    private ArrayList<ViewItem> viewArrayPlusesDown = null;
    private ArrayList<ViewItem> viewArrayEvents = null;
    // for passing to adapter
    private static GCalendarIds calendars;
    /**
     * Static, so every Day instance shares the last values read in onCreate; the adapter reads
     * them while building rows.
     */
    private static boolean calColorWWW = false;
    private static boolean clock24h = true;
    // currently shown date
    private int Year, Month,dayOfMonth;
    
    // general widgets
    private Toast mToast;
    private ListView lvData;
    private Button btnThreeDots;
    // view identification elements
    private int textNormalColor;
    /**
     * Resource ids set by initIdentViews for the active theme and applied per row in getView;
     * drawIdentBkgNoTime is 0 in the default theme, which clears the start-time background of
     * all-day rows.
     */
    private int drawIdentBkgAllDay;
    private int drawIdentBkgMid;
    private int drawIdentBkgTimeStart;
    private int drawIdentBkgTimeEnd;
    private int drawIdentBkgNoTime;
    private int drawIdentBkgPlus;
    private int drawColorTxtTime;
    private int drawIdentIconAlarm;
    private int drawIdentIconRecc;
    // CALENDAR
    GCalendar gcal;
    // adding gesture recognition objects
    private GestureDetector gestureScanner;
    // top elements
    private TextView tvDateDay;
    private TextView tvDateMonth;
    private TextView tvDateDOW;
    private TextView tvDateYear;
    private RelativeLayout rlDayMain;
    // adds related elements
    private LinearLayout llAdContainer;
    private AdView adView;
    /**
     * Defaults only; onCreate overwrites both from Preferences.
     */
    private int fontSizeEventTitle = 16;
    private int fontSizeEventDesc = 16;
    /**
     * Set to true after any reload caused by adding, editing, deleting or viewing an event.
     */
    private boolean changed;
    // services 
    private ServiceConnection widgetConnection;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so onStop checks it before
     * use.
     */
    private WidgetService.ICalendarServiceBinder widgetBinder;
    /**
     * True once this instance has started another Day, which tells onStop not to refresh widgets.
     */
    private boolean widgetUpdateBlock = false;

    /**
     * Kept as fields while the delete dialog is open; the dismiss listener reads gcal, so it
     * refers to the same instance used for the delete.
     */
    HEvents evDel;
    EventDelete eventDelete;




    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.day);
	// Built only to get the day of week for the header; set() changes only the date fields, so the
	// time of day stays the current one.
	GregorianCalendar date = new GregorianCalendar();
	widgetUpdateBlock = false;

	// get data from Intent
	Bundle b = this.getIntent().getExtras();
	// Month arrives 1-based (3 for March) and is passed as Month - 1 wherever a Calendar or
	// DateHelper needs it.
	Year = b.getInt("year");
	Month = b.getInt("month");
	dayOfMonth = b.getInt("day");
	// Calendar selection is stored in a static field and passed on to every Activity this screen
	// starts.
	calendars = (GCalendarIds) b.getSerializable("calendars");

	date.set(Calendar.YEAR, Year);
	date.set(Calendar.MONTH, Month - 1);
	date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

	// get widgets
	tvDateDay = (TextView) findViewById(R.id.tvDayDateDay);
	tvDateMonth = (TextView) findViewById(R.id.tvDayDateMonth);
	tvDateDOW = (TextView) findViewById(R.id.tvDayDateDOW);
	tvDateYear = (TextView) findViewById(R.id.tvDayDateYear);
	// rlDayMain must be looked up before initIdentViews, which sets its background.
	rlDayMain = (RelativeLayout) findViewById(R.id.rlDayMain);

	// init identification elements 
	initIdentViews(Preferences.getPrefTheme(), Preferences.getPrefShowTitlebar());

	// custom menu button logic
	btnThreeDots = (Button) findViewById(R.id.btnThreeDots);

	// The on-screen button opens the same options menu built in onCreateOptionsMenu.
	btnThreeDots.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });

	// get preferences
	calColorWWW = Preferences.getPrefCalendarColorWWW();
	clock24h = Preferences.getPrefClock24();
	fontSizeEventTitle = Preferences.getPrefsFontDayTitle();
	fontSizeEventDesc = Preferences.getPrefsFontDayDesc();

	// Create the Gesture Detector
	gestureScanner = new GestureDetector(this, gestureListener);

	tvDateDay.setText(Integer.toString(dayOfMonth));
	// monLong2 is given the zero-based month, matching the Calendar convention.
	tvDateMonth.setText(DateHelper.monLong2(Month - 1, this));
	tvDateDOW.setText(DateHelper.dowLong(date.get(GregorianCalendar.DAY_OF_WEEK), 
					     Preferences.getLocalesFromSystem()));
        tvDateYear.setText(Integer.toString(Year));

        lvData = (ListView) findViewById(R.id.lvDataOfDay);

        // onTouch listener
	lvData.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent me) {
                    return gestureScanner.onTouchEvent(me);
                }
            });
	
	llAdContainer = (LinearLayout) findViewById(R.id.llAdContainer);

	// The ad container is filled only when the flag is false; otherwise it stays as inflated.
	if (GeminiApp.getAnticFlag(this) == false) {
	    CalendarMain.showAd(llAdContainer, this);
	}

	changed = false;
    }

    /**
     * Theme 1 selects the c_ drawables and colors and any other value falls to the a_ set; both
     * branches set the title bar image for shown or hidden and give every drawIdent field a value.
     */
    private void initIdentViews(int theme, boolean titleBarShown) {

	Resources res = getResources();

	switch (theme) {
	case 1:
	    ImageView tmpImageView = (ImageView)findViewById(R.id.titleBar);
	    if (titleBarShown) {
		tmpImageView.setImageResource(R.drawable.c_titlebar);
	    } else {
	    	tmpImageView.setImageResource(R.drawable.c_titlebar_null);
	    }
	    ((RelativeLayout)findViewById(R.id.rlDayDate)).setBackgroundResource(R.drawable.c_bkg_bundle_dates);
	    rlDayMain.setBackgroundResource(R.drawable.c_bkg_default);
	    textNormalColor = res.getColor(R.color.my_black_light);
	    drawIdentBkgAllDay = R.drawable.c_bkg_day_ev_allday;
	    drawIdentBkgTimeStart = R.drawable.c_bkg_day_ev_start;
	    drawIdentBkgTimeEnd = R.drawable.c_bkg_day_ev_end;
	    drawIdentBkgMid = R.drawable.c_bkg_day_ev_mid;
	    drawIdentIconAlarm = R.drawable.c_icon_alarm_dark;
	    drawIdentIconRecc = R.drawable.c_icon_recc_dark;
	    drawIdentBkgPlus = R.drawable.c_bkg_day_ev_plus;
	    drawColorTxtTime= res.getColor(R.color.my_white);
	    drawIdentBkgNoTime = R.drawable.c_bkg_default;
	    break;

	default:
	    tmpImageView = (ImageView)findViewById(R.id.titleBar);
	    if (titleBarShown) {
		tmpImageView.setImageResource(R.drawable.a_titlebar);
	    } else {
	    	tmpImageView.setImageResource(R.drawable.a_titlebar_null);
	    }
	    ((RelativeLayout)findViewById(R.id.rlDayDate)).setBackgroundResource(R.drawable.a_bkg_bundle_dates);
	    rlDayMain.setBackgroundResource(R.drawable.a_bkg_details_all);
	    textNormalColor = res.getColor(R.color.my_white_dark);
	    drawIdentBkgAllDay = R.drawable.a_bkg_day_ev_allday;
	    drawIdentBkgTimeStart = R.drawable.a_bkg_day_ev_start;
	    drawIdentBkgTimeEnd = R.drawable.a_bkg_day_ev_end;
	    drawIdentBkgMid = R.drawable.a_bkg_day_ev_mid;
	    drawIdentIconAlarm = R.drawable.a_icon_alarm;
	    drawIdentIconRecc = R.drawable.a_icon_recc;
	    drawIdentBkgPlus = R.drawable.a_bkg_day_ev_plus;
	    drawColorTxtTime= res.getColor(R.color.my_black_light);
	    // Zero given to setBackgroundResource removes the background, so all-day rows get no
	    // start-time frame in this theme.
	    drawIdentBkgNoTime = 0;
	    break;
	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
	// The date is read in onCreate only, so a Day on top that is asked for another date (the
	// widget starts it SINGLE_TOP) gives way to a new one.
	super.onNewIntent(intent);
	finish();
	startActivity(intent);
    }

    @Override
    protected void onResume() {
	// OnResume we read all events for current day
	super.onResume();
	// A new GCalendar is made on every resume, so coming back from details, edit or another app
	// always reloads the day; this local hides the gcal field.
	GCalendar gcal = new GCalendar(this, calendars);
	readDayEvents(gcal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	// Items appear in insertion order: add event, today, go to date.
	menu.add(0, MENU_ADD_EVENT, 0, R.string.add_event).setIcon(R.drawable.ic_menu_add);
	
	menu.add(0, MENU_TODAY, 0, R.string.today).setIcon(R.drawable.ic_menu_mylocation);
	menu.add(0, MENU_GOTO_DATE, 0, R.string.go_to_menu).setIcon(R.drawable.ic_menu_directions);	
	
	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	boolean outcome;
	// Ids match those added in onCreateOptionsMenu; anything else goes to the default handling.
	switch (item.getItemId()) {
	case MENU_TODAY:
	    showToday();
	    outcome = true;
	    break;
	case MENU_GOTO_DATE:
	    windowGoToDate();
	    outcome = true;
	    break;
	case MENU_ADD_EVENT:
	    // New event on the shown date: start and end are the same instant, keeping the current
	    // time of day because only the date fields are set.
	    GregorianCalendar ev_day = new GregorianCalendar();
	    ev_day.set(Calendar.YEAR, Year);
	    ev_day.set(Calendar.MONTH, Month - 1);
	    ev_day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    HEvents new_event = new HEvents(ev_day, ev_day, false, true);
	    windowAddEditEvent(new_event);
	    outcome = true;
	    break;
	default:
	    outcome = super.onMenuItemSelected(featureId, item);
	    break;
	}
	return outcome;
    }

    private void windowAddEditEvent(HEvents event) {
	// Read-only events stop with a toast; a writable event still needs at least one writable
	// calendar selected before AddCalendarEvent is started for REQ_CODE_ADD_EVENT.
	if (event.isReadOnly()) {
	    showToast(getString(R.string.this_event_is_read_only_));
	} else { // event is RW
	    if (calendars.getCalendarsRW() <= 0) {
		showToast(getString(R.string.no_writable_calendars_selected_));
	    } else { // we have RW calendars selected
		Intent intent = new Intent(this, AddCalendarEvent.class);
		intent.setAction("com.velnero.calendar.EDIT");
		intent.putExtra("event",event);
		intent.putExtra("calendars", calendars);
		intent.putExtra("mode", AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
		startActivityForResult(intent, REQ_CODE_ADD_EVENT);
	    }
	}
    }
    
    private void windowGoToDate() {
	// GoToDate reports the chosen date by posting a message to goToDateHandler.
	GoToDate goToDate = new GoToDate(this, goToDateHandler);
	goToDate.show();
    }

    /**
     * The context menu's AdapterContextMenuInfo position indexes eventArray directly, since the
     * adapter is built on that same list.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfoEdit;
        AdapterView.AdapterContextMenuInfo menuInfoDel;
        HEvents ev_edit;

        switch (item.getItemId()) {
        case CTX_MENU_EDIT_EV: 
            menuInfoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ev_edit = eventArray.get(menuInfoEdit.position);
	    windowAddEditEvent(ev_edit);
            break;
        case CTX_MENU_DEL_EV: 
            menuInfoDel = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            evDel = eventArray.get(menuInfoDel.position);
            // The dismiss listener reloads the day and marks the screen changed whenever the
            // dialog closes, deleted or not.
            gcal = new GCalendar(this, calendars);
 	    eventDelete = new EventDelete(this, evDel, gcal, 
					  // here we are passing anonymous OnDismissListener object
                                          new DialogInterface.OnDismissListener() { 
                                              public void onDismiss(DialogInterface dialog) {
						  readDayEvents(gcal);
						  changed = true;
                                              }
                                          });
            eventDelete.show();
            
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Rebuilds everything tied to the list: the event array, the three view registries and the
     * adapter, so no registration from the old rows can be hit by a later tap.
     */
    private void readDayEvents(GCalendar gcal) {

	eventArray = new ArrayList<HEvents>();
	viewArrayPlusesUp = new ArrayList<ViewItem>();
	viewArrayPlusesDown = new ArrayList<ViewItem>();
	viewArrayEvents = new ArrayList<ViewItem>();

	// A failed read is only logged; the list is still shown with whatever eventArray then holds.
	if (!simulation && !gcal.readEventsForDay(Year, Month, dayOfMonth, eventArray)) {
	    Log.e("Month", "readEvents error !");
	}

	// Sorting before the adapter is set keeps adapter positions equal to eventArray indexes, which
	// the gap markers rely on when they look at position - 1.
	HEvents.sortEvents(eventArray);

	lvData.setAdapter(new DayEventAdapter(this, eventArray));

	// register context menu for events
	lvData.setOnCreateContextMenuListener(
					      new View.OnCreateContextMenuListener()
					      {
						  public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuinfo) 
						  {
						      
						      menu.setHeaderTitle(getString(R.string.select_option));
							  menu.add (1, CTX_MENU_EDIT_EV, 0, R.string.edit_event);
							  menu.add (1, CTX_MENU_DEL_EV, 0, R.string.delete_event);
						  } 
					      }
        );

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// An accepted add or edit reloads only when the result carries an event; a cancelled one shows
	// a toast; returning from details always reloads.
	switch (requestCode) {
	case REQ_CODE_ADD_EVENT:
	    switch (resultCode) {
	    case Activity.RESULT_OK:
		HEvents event = (HEvents) data.getExtras().getSerializable("event");
		if (event != null) {
		    GCalendar gcal = new GCalendar(this, calendars);
		    readDayEvents(gcal);
		    changed = true;
		}
		break;
	    case Activity.RESULT_CANCELED:
		showToast(getString(R.string.event_not_saved));
		break;
	    }
	    break;
	case REQ_CODE_EVENT_DETAILS:
	    GCalendar gcal = new GCalendar(this, calendars);
	    readDayEvents(gcal);
	    changed = true;
	    break;
	}
    }

    /**
     * Cancels the previous toast so quick repeated messages replace each other instead of
     * queueing.
     */
    private void showToast(String txt) {
	if (mToast != null) {
	    mToast.cancel();
	}
	mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
	mToast.show();
    }
    
    /**
     * Month is passed 1-based like the incoming extras; setting widgetUpdateBlock first keeps this
     * instance's onStop from refreshing widgets while another Day takes over.
     */
    private void showDayView(int year, int month, int day, int animationMode ) {
	Intent intent = new Intent(this, Day.class);
	intent.putExtra("year", year);
	intent.putExtra("month", month);
	intent.putExtra("day", day);
	intent.putExtra("calendars", calendars);
	widgetUpdateBlock = true;
	GeminiApp.animateActivity(this, intent, animationMode);
    }
    
    private void showToday() {
	Calendar c = Calendar.getInstance();
	// Calendar.MONTH is zero-based, so 1 is added to match the 1-based extra.
	showDayView(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,  c.get(Calendar.DAY_OF_MONTH), CalendarMain.ACTIVITY_ANIMATE_OUTWARD);
    }
    
    private void showNextDay() {
	GregorianCalendar c = new GregorianCalendar();
	c.set(Calendar.YEAR, Year);
	c.set(Calendar.MONTH, Month - 1);
	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	// add() carries over month and year ends: the last day of a month becomes day 1 of the next,
	// and December moves into January of the next year.
	c.add(Calendar.DATE, 1);
	showDayView(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,  c.get(Calendar.DAY_OF_MONTH), CalendarMain.ACTIVITY_ANIMATE_RIGHT2LEFT);
    }

    private void showPrevDay() {
	GregorianCalendar c = new GregorianCalendar();
	c.set(Calendar.YEAR, Year);
	c.set(Calendar.MONTH, Month - 1);
	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	c.add(Calendar.DATE, -1);
	showDayView(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,  c.get(Calendar.DAY_OF_MONTH), CalendarMain.ACTIVITY_ANIMATE_LEFT2RIGHT);
    }
    
    
    // add new event before
    private void addNewEventBefore(HEvents event) {
	// Proposes one hour ending where the given event starts: an event starting at 10:00 gives
	// 09:00 to 10:00.
	GregorianCalendar time_start = new GregorianCalendar();
	GregorianCalendar time_end = new GregorianCalendar();
	long end_in_millis = event.getStartTime().getTimeInMillis();
	long start_in_millis = end_in_millis - (60*60*1000);
	// paranoic check
	if (end_in_millis < start_in_millis) {
	    end_in_millis = start_in_millis;
	}
	time_start.setTimeInMillis(start_in_millis);
	time_end.setTimeInMillis(end_in_millis);
	HEvents new_event = new HEvents(time_start, time_end, false, false);
	windowAddEditEvent(new_event);
    }

    /**
     * Proposes one hour starting where the given event ends: an event ending at 14:30 gives 14:30
     * to 15:30.
     */
    private void addNewEventAfter(HEvents event) {
	GregorianCalendar time_start = new GregorianCalendar();
	GregorianCalendar time_end = new GregorianCalendar();
	long start_in_millis = event.getEndTime().getTimeInMillis();
	long end_in_millis = start_in_millis + (60*60*1000);
	// paranoic check
	if (end_in_millis < start_in_millis) {
	    end_in_millis = start_in_millis;
	}
	time_start.setTimeInMillis(start_in_millis);
	time_end.setTimeInMillis(end_in_millis);
	HEvents new_event = new HEvents(time_start, time_end, false, false);
	windowAddEditEvent(new_event);
    }
    
    /**
     * Copies the given event's start and end, clamping an end earlier than the start to the start.
     */
    private void addNewEventDefaultTime(HEvents event) {
	GregorianCalendar time_start = new GregorianCalendar();
	GregorianCalendar time_end = new GregorianCalendar();
	long start_in_millis = event.getStartTime().getTimeInMillis();
	long end_in_millis = event.getEndTime().getTimeInMillis();

	// paranoic check
	if (end_in_millis < start_in_millis) {
	    end_in_millis = start_in_millis;
	}
	time_start.setTimeInMillis(start_in_millis);
	time_end.setTimeInMillis(end_in_millis);
	HEvents new_event = new HEvents(time_start, time_end, false, true);
	windowAddEditEvent(new_event);
    }
    
    /**
     * Fills the gap between two neighbouring rows; when the first is all-day, there is no end time
     * to start from, so it falls back to the hour before the second event.
     */
    private void addNewEventBetween(HEvents event1, HEvents event2) {
	GregorianCalendar time_start = new GregorianCalendar();
	GregorianCalendar time_end = new GregorianCalendar();

	// we will handle all day events HERE
	if (event1.getAllDay() == true) {
	    addNewEventBefore(event2);
	} else { // normal time event
	    long start_in_millis = event1.getEndTime().getTimeInMillis();
	    long end_in_millis = event2.getStartTime().getTimeInMillis();
	    // paranoic check
	    if (end_in_millis < start_in_millis) {
		end_in_millis = start_in_millis;
	    }
	    time_start.setTimeInMillis(start_in_millis);
	    time_end.setTimeInMillis(end_in_millis);
	    HEvents new_event = new HEvents(time_start, time_end, false, false);
	    windowAddEditEvent(new_event);
	}
    }

    @Override
    protected void onStart() {

	Intent intent = new Intent();
	super.onStart();	 

	widgetBinder = null;
	// The connection only stores or clears the binder; binding is asynchronous, so widgetBinder
	// may still be null when onStop runs.
	widgetConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder boundService ) {
		widgetBinder = (WidgetService.ICalendarServiceBinder)boundService;
	    }
	    
	    public void onServiceDisconnected(ComponentName className) {
		widgetBinder = null;
	    }
	};
	
	// The service is named by explicit package and class, and BIND_AUTO_CREATE starts it if it is
	// not running.
	intent.setClassName("com.velnero.calendar", "com.velnero.calendar.widgets.WidgetService");
	bindService(intent, widgetConnection, BIND_AUTO_CREATE);
    }
    @Override
    public void onStop() {

	super.onStop();
	
	// Widgets are refreshed when this screen is left, unless it is being replaced by another day.
	if (widgetUpdateBlock == false && widgetBinder != null) {
	    // force widgets to be updated here
	    widgetBinder.updateAllWidgets(this);
	}
	if (widgetConnection != null) {
	    unbindService(widgetConnection);
	}
    }
    
    /**
     * Replaces the entry whose view is the same instance, so a view registered again keeps a
     * single entry with its newest position; otherwise the entry is appended at the end.
     */
    private void registerView(ArrayList<ViewItem> list, View view, int pos) {
	if (list == null) {
	    list = new ArrayList<ViewItem>();
	    list.add(new ViewItem(view, pos));
	} else {
	    if (list.size() == 0) {
		list.add(new ViewItem(view, pos));
	    } else {
		int idx = 0;
		for (ViewItem vi:list) {
		    if(vi.view == view) {
			 // we must overwrite existing registration
			list.set(idx, new ViewItem(view, pos));
			return;
		    }
		    idx++;
		}
		// if here then we have list but this view is not registered and must be added
		list.add(new ViewItem(view, pos));
	    }
	}
    }

    /**
     * Screen Y of the list, read on the first lookup and reused afterwards; -1 means not yet
     * measured.
     */
    private int offsetY = -1;
    private int getPositionFromCoordinates(ArrayList<ViewItem> list, int y) {
	int absY = 0;
	int[] loc = new int[2];
	int position = -1;
	if (list == null || list.size() < 1) { return position; }
	
	if (offsetY < 0) {
	    lvData.getLocationOnScreen(loc);
	    offsetY = loc[1];
	}
	// Turns a tap Y relative to the list into screen coordinates: list top at 200 and tap at 50
	// give 250, matching a view whose top is 230 and height 60.
	absY = y + offsetY;

	for (ViewItem vi:list) {

	    vi.view.getLocationOnScreen(loc);
	    // loc[0] = x
	    // loc[1] = y

	    if (loc[1] <= absY) {
		if ((loc[1] + vi.view.getHeight()) >= absY) {
                    return vi.position;
		} 
	    }
	}
	    
	return position;
    }
    
    /**
     * Finds the position by view identity instead of by coordinates, with -1 when the list is
     * null, empty or has no such view.
     */
    private int getPositionFromView(ArrayList<ViewItem> list, View view) {
	int position = -1;
	if (list == null || list.size() < 1) { return position; }

	for (ViewItem vi:list) {
	    if ( vi.view == view) { return vi.position; }
	}
	return position;
    }

    /**
     * Builds rows over the same list as eventArray, so adapter positions and eventArray indexes
     * agree.
     */
    private class DayEventAdapter extends ArrayAdapter<HEvents> {
	Activity context;
	ArrayList<HEvents> list;

	DayEventAdapter(Activity context, ArrayList<HEvents> list) {
	    super(context, R.layout.day_event, list);
	    this.context = context;
	    this.list = list;
	}
	
	/**
	 * Besides filling the row, each call records its event body and, for timed events, its gap
	 * markers in the registries used by tap handling.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

	    String shour,smin,ampm;
	    int curr_hour24;

	    LayoutInflater inflater = context.getLayoutInflater();
	    View row = inflater.inflate(R.layout.day_event, null);

	    GregorianCalendar time_start = list.get(position).getStartTime();
	    GregorianCalendar time_end = list.get(position).getEndTime();
	    HEvents event = list.get(position);

	    TextView tvColorStrap = (TextView) row.findViewById(R.id.strapColorDAY);
	    tvColorStrap.setBackgroundColor(event.getCalendarColor(calColorWWW));

	    TextView tvPlusUp = (TextView) row.findViewById(R.id.tvPlusUp);
	    tvPlusUp.setBackgroundResource(drawIdentBkgPlus);
	    TextView tvPlusDown = (TextView) row.findViewById(R.id.tvPlusDown);
	    tvPlusDown.setBackgroundResource(drawIdentBkgPlus);
	    TextView tvDummyText = (TextView) row.findViewById(R.id.tvDummyText);

	    // all other required elements
	    TextView tvtime1 = (TextView) row.findViewById(R.id.time_start_item);

	    TextView tvtime2 = (TextView) row.findViewById(R.id.time_end_item);

	    TextView tvtitle = (TextView) row.findViewById(R.id.title_item);

	    TextView tvduration = (TextView) row.findViewById(R.id.duration_item);

	    TextView tvdescr = (TextView) row.findViewById(R.id.description_item);

            ImageView iv1 = (ImageView) row.findViewById(R.id.dom_icon1);
	    ImageView iv2 = (ImageView) row.findViewById(R.id.dom_icon2);
	    ImageView iv3 = (ImageView) row.findViewById(R.id.dom_icon3);
	    
		
	    RelativeLayout rlDayEventComponent = (RelativeLayout) row.findViewById(R.id.rlDayEventComponent);

	    // strings that will be displayed in "time" textview
	    String str1; 
	    String str2;

	    // ALL DAY EVENT
	    if (event.getAllDay() == true) {

		iv3.setImageResource(R.drawable.icon_empty);
		rlDayEventComponent.setBackgroundResource(drawIdentBkgAllDay);

		tvPlusUp.setVisibility(View.GONE);
		tvtime1.setBackgroundResource(drawIdentBkgNoTime);
		tvtime2.setVisibility(View.GONE);
		tvPlusDown.setVisibility(View.GONE);
		tvDummyText.setVisibility(View.GONE);
		
		
	    } else {
		// TIME EVENT
		
		rlDayEventComponent.setBackgroundResource(drawIdentBkgMid);		
		
		// here we are determining event start and end time
		if (clock24h) {
		    // SET FIELD TIME START
		    shour = time_start.get(GregorianCalendar.HOUR_OF_DAY) < 10 ?  
			"0"+time_start.get(GregorianCalendar.HOUR_OF_DAY) :
			""+time_start.get(GregorianCalendar.HOUR_OF_DAY);

		    // Minutes under 10 get a leading zero, so 9:05 shows as 09:05 in 24-hour mode.
		    smin = time_start.get(GregorianCalendar.MINUTE) < 10 ?  
			"0"+time_start.get(GregorianCalendar.MINUTE) :
			""+time_start.get(GregorianCalendar.MINUTE);

		    str1 = shour + ":" +  smin;

		    // SET FIELD TIME END
		    shour = time_end.get(GregorianCalendar.HOUR_OF_DAY) < 10 ?  
			"0"+time_end.get(GregorianCalendar.HOUR_OF_DAY) :
			""+time_end.get(GregorianCalendar.HOUR_OF_DAY);
		    smin = time_end.get(GregorianCalendar.MINUTE) < 10 ?  
			"0"+time_end.get(GregorianCalendar.MINUTE) :
			""+time_end.get(GregorianCalendar.MINUTE);

		    str2 = shour + ":" +  smin;
		} else { // 12 CLOCK
		    // Set field TIME START
		    ampm = "a";
		    // Converts to 12-hour form: hour 0 becomes 12a, 1 to 11 stay with a, 12 stays 12p, and
		    // 13 to 23 drop 12 with p, so 15:05 shows as 3:05p.
		    curr_hour24 = time_start.get(GregorianCalendar.HOUR_OF_DAY);
		    if (curr_hour24 == 0) {
			shour = "12";
			ampm = "a";
		    } else if (curr_hour24 < 12) {
			shour = "" + curr_hour24;
			ampm = "a"; 
		    } else if (curr_hour24 == 12) {
			shour = "" + curr_hour24;
			ampm = "p";
		    } else {
			shour = "" + (curr_hour24 - 12);
			ampm = "p"; 
		    }
		    smin = time_start.get(GregorianCalendar.MINUTE) < 10 ?  
			"0" +time_start.get(GregorianCalendar.MINUTE) :
			"" +time_start.get(GregorianCalendar.MINUTE);

		    str1 = shour + ":" +  smin + ampm;

		    // Set field time END
		    ampm = "a";
		    curr_hour24 = time_end.get(GregorianCalendar.HOUR_OF_DAY);
		    if (curr_hour24 == 0) {
			shour = "12";
			ampm = "a";
		    } else if (curr_hour24 < 12) {
			shour = "" + curr_hour24;
			ampm = "a"; 
		    } else if (curr_hour24 == 12) {
			shour = "" + curr_hour24;
			ampm = "p";
		    } else {
			shour = "" + (curr_hour24 - 12);
			ampm = "p"; 
		    }
		    smin = time_end.get(GregorianCalendar.MINUTE) < 10 ?  
			"0"+time_end.get(GregorianCalendar.MINUTE) :
			""+time_end.get(GregorianCalendar.MINUTE);

		    str2 = shour + ":" +  smin + ampm;
		}
		
		// we will change time strings if event is more than 1 day
		if (event.getOneDay() == false) {
		    GregorianCalendar ev_start = event.getStartTime();
		    GregorianCalendar ev_end = event.getEndTime();
		    if (ev_start.get(GregorianCalendar.YEAR) != Year || ev_start.get(GregorianCalendar.MONTH) != (Month -1) 
			|| ev_start.get(GregorianCalendar.DAY_OF_MONTH) != dayOfMonth) {
			str1 = "  <<  ";
		    }
		    if (ev_end.get(GregorianCalendar.YEAR) != Year || ev_end.get(GregorianCalendar.MONTH) != (Month -1) 
			|| ev_end.get(GregorianCalendar.DAY_OF_MONTH) != dayOfMonth) {
			str2 = "  >>  ";
		    }
		}
		
		// set consistent identification views
		iv3.setImageResource(R.drawable.icon_empty);
		    

		// The first row has no previous event to measure from, so its marker shows ? but is still
		// registered; tapping it proposes the hour before this event.
		if (position == 0) { // fist row
		    tvPlusUp.setText("?");
		    registerView(viewArrayPlusesUp, tvPlusUp, position);
		} else { // we have PlusUp here in this view
		    HEvents evPrevious = list.get( position -1);
		    if (evPrevious.getAllDay() == false) {
			// The marker shows the gap from the previous event's end to this event's start, as
			// DateHelper formats it.
			tvPlusUp.setText(DateHelper.getGapBetweenEvents(evPrevious.getEndTime(), event.getStartTime()));
			registerView(viewArrayPlusesUp, tvPlusUp, position);
		    } else { // previous is ALL DAY event
			tvPlusUp.setText("?");
			registerView(viewArrayPlusesUp, tvPlusUp, position);
		    }
		}
		
		// Only the last row keeps its lower marker and registers it; a tap there proposes the hour
		// after that event.
		if (position < (list.size() -1)) {
		    tvPlusDown.setVisibility(View.GONE);
		    tvDummyText.setVisibility(View.GONE);
		} else { // last in this list
		    registerView(viewArrayPlusesDown, tvPlusDown, position);
		}
	
		// SET time & colors
		tvtime1.setTextColor(drawColorTxtTime);
		tvtime1.setBackgroundResource(drawIdentBkgTimeStart);
		tvtime1.setText(str1);
		
		tvtime2.setTextColor(drawColorTxtTime);
		tvtime2.setBackgroundResource(drawIdentBkgTimeEnd);
		tvtime2.setText(str2);
	
	    } // end of block for TIME EVENTS

	    // COMMON BLOCK
	    // here we are setting TITLE
	    String str = event.getTitle();
	    tvtitle.setTextColor(textNormalColor);
	    tvtitle.setText(str);

	    // here we are setting DURATION
	    if (event.getAllDay() == true || event.getOneDay() == false ) {
		tvduration.setText("");
	    } else {
		str = event.getDurationStringHM();
		tvduration.setText(str);
	    }
	    // here we are setting DESCRIPTION
	    str = event.getDesc();
	    tvdescr.setTextColor(textNormalColor);
	    tvdescr.setText(str);

	    // here we are setting identication (icons - alarms & recc)
	    if (event.hasAlarms() == true) {
		iv1.setImageResource(drawIdentIconAlarm);
	    } else {
		iv1.setImageResource(R.drawable.icon_empty);
	    }
	    if (event.isRecurrent() == true) {
		iv2.setImageResource(drawIdentIconRecc);
	    } else {
		iv2.setImageResource(R.drawable.icon_empty);
	    }

	    // register the event view so taps can be mapped back to its position
	    registerView(viewArrayEvents, rlDayEventComponent, position);
	    
	    return (row);
	}
    }	 
    
    /**
     * Receives the date chosen in GoToDate; its month is zero-based, so 1 is added before opening
     * that day without animation.
     */
    public final Handler goToDateHandler = new Handler() {
	    public void handleMessage(Message msg) { 

		switch(msg.what) {
		case GoToDate.MSG_GOTO_DATE:
		    GregorianCalendar date = (GregorianCalendar)msg.obj;
		    showDayView(date.get(Calendar.YEAR),date.get(Calendar.MONTH)+1,
				  date.get(Calendar.DAY_OF_MONTH), CalendarMain.ACTIVITY_ANIMATE_NONE);
		    break;
		}
	    }
	};

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

	    // A swipe must move more than FLING_MIN_MOVE pixels in the direction of its horizontal
	    // velocity: from x 300 to x 150 with negative velocity moves 150, so the next day opens;
	    // the same distance rightward opens the previous day.
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float  velocityX, float velocityY) {
		boolean outcome;

		// null protection
		if (e1 == null || e2 == null) { 
			// GestureDetector can pass a null start event, so this case is logged and not
			// consumed.
			Log.e("FLING", "Fling Error! e1=" + e1 + " e2=" +e2 + " velocityX=" + velocityX + " velocityY=" + velocityY);
			outcome = false;
		} else {
		    if ( velocityX > 0 && e2.getX()-e1.getX() > FLING_MIN_MOVE) {
			outcome = true;
			showPrevDay();
		    } else if ( velocityX < 0 && e1.getX()-e2.getX() > FLING_MIN_MOVE) {
			outcome = true;
			showNextDay();
		    } else {
			outcome = false;
		    }
		}
		
		return outcome;
	    }

	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float  distanceX, float distanceY) {
		return false;
	    }

	    public void onLongPress(MotionEvent e) {
	    }

	    public void onShowPress(MotionEvent e) {
	    }

	    public boolean onDown(MotionEvent e) {
		return false;
	    }
	    
	    
	    public boolean onSingleTapUp(MotionEvent e) {
		return false;
	    }
	    
	    public boolean onDoubleTap(MotionEvent e) {
		return false;
	    }

	    public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	    }

	    // A tap is matched first against event bodies, which open EventDetails, then against upper
	    // markers, then against the lower marker; an upper marker at position p above 0 proposes
	    // the gap between events p - 1 and p.
	    public boolean onSingleTapConfirmed(MotionEvent e) {
		int position;
		boolean outcome;
		position = getPositionFromCoordinates(viewArrayEvents, (int)e.getY());
		if (position >= 0) {
		    Intent intent = new Intent(Day.this,  EventDetails.class);
		    intent.setAction("com.velnero.calendar.VIEW");
		    intent.putExtra("event", eventArray.get(position));
		    intent.putExtra("calendars", calendars);
		    startActivityForResult(intent,REQ_CODE_EVENT_DETAILS);
		    outcome = true;
		} else {

		    position = getPositionFromCoordinates(viewArrayPlusesUp,(int)e.getY());
		    if (position == 0) {
			addNewEventBefore(eventArray.get(position)); 
			outcome = true;
		    } else if (position > 0 ) { // an up plus sits between the previous event and this one
			addNewEventBetween(eventArray.get(position-1), eventArray.get(position)); 
			outcome = true;
		    } else {
			// we will search down pluses
			position = getPositionFromCoordinates(viewArrayPlusesDown,(int)e.getY());
			if (position >= 0) {
			    addNewEventAfter(eventArray.get(position)); 
			    outcome = true;
			} else { // here we have verified: not event, not any view
			    outcome = false;
			}
		    }
		}

		return outcome;
	    }
};

}
