/*
 * Shows one month as a grid of 37 day cells, loads its events on a background thread and lets the
 * user add, copy and paste events from the grid. onCreate builds the grid with buildMonth,
 * onResume starts readEventsForMonth, and threadHandler hands the results to each DayOfMonth,
 * which derives and draws its marks. Touches pass through onTouchEvent to onTouchDOM and then the
 * GestureDetector, whose callbacks focus days, select day ranges for new events, open the day view
 * or change month. Showing another month launches a new Month activity instead of rebuilding this
 * one. domInFocus holds the day with the cursor, and domToBeFocused a pending target focused after
 * events reload or another screen returns.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnero.calendar.contacts.ContactAccessor;
import com.velnero.calendar.contacts.ContactData;
import com.velnero.calendar.contacts.ContactEmailsActivity;
import com.velnero.calendar.contacts.PhoneBook;
import com.velnero.calendar.widgets.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Month extends Activity {
	
	/**
	 * WARN and DEBUG are computed once when the class loads, so changing LOGLEVEL at run time does
	 * not change them; with LOGLEVEL 0 both are false.
	 */
	public static int LOGLEVEL = 0;
	public static boolean WARN = LOGLEVEL > 1;
	public static boolean DEBUG = LOGLEVEL > 0;
	
	/**
	 * Tag for the Log.e calls in the event list click handler.
	 */
	private static final String TAG = "GC_Month";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * must stay distinct.
	 */
	private static final int 	REQ_CODE_ADD_EDIT_EVENT = 1;
	private static final int 	REQ_CODE_DAY_VIEW 		= 2;
	private static final int 	REQ_CODE_EVENT_DETAILS 	= 3;
	private static final int 	REQ_CODE_PREFERENCES 	= 4;
	private static final int 	REQ_CODE_ADD_CALL_LOG 	= 5;
	private static final int 	REQ_CODE_BUY		 	= 7;
	private static final int 	REQ_CODE_CONTACT_PICK 	= 8;
	private static final int 	REQ_CODE_LICENCE_SELECT = 9;
	
	/**
	 * Dialog id handled by onCreateDialog; it is shown on a long press while GeminiApp holds a
	 * copied event.
	 */
	private static final int 	DIALOG_COPY_CLIP = 1;
	/**
	 * single tap
	 */
	private static final int	GESTURE_TYPE_SHORT = 1;
	/**
	 * long press: start selecting days for a new event
	 */
	private static final int	GESTURE_TYPE_LONG  = 2;
	/**
	 * double tap: open the day view
	 */
	private static final int	GESTURE_TYPE_DOUBLE = 3;
	/**
	 * Fling directions reported by the gesture listener: FLING_LEFT leads to the next month and
	 * FLING_RIGHT to the previous one.
	 */
	private static final int	GESTURE_TYPE_FLING_LEFT = 4;
	private static final int	GESTURE_TYPE_FLING_RIGHT = 5;
	
	/**
	 * Option menu item ids dispatched by onMenuItemSelected; they are kept apart from the context
	 * menu ids 102 to 104 below.
	 */
	private static final int 	MENU_ABOUT 			= 1;
	private static final int 	MENU_TODAY 			= 2;
	private static final int 	MENU_GOTO_DATE 		= 3;
	private static final int	MENU_SET_CALENDAR	= 4;
	private static final int 	MENU_ADD_EVENT 		= 5;
	private static final int 	MENU_ADD_FAST_EVENT = 6;
	private static final int 	MENU_PREFERENCES	= 7;
	private static final int	MENU_WEEK_VIEW 		= 9;
	private static final int 	MENU_ADD_FROM_LOG	= 10;
	private static final int 	MENU_ADD_FROM_BOOK	= 11;
	
	private static final int 	MENU_ADD_NOW 		= 13;
	private static final int 	MENU_BUY_UNLOCK 	= 14;
	private static final int 	MENU_TEST 			= 15;
	private static final int 	MENU_COPY_DEVICEID	= 16;
	private static final int 	MENU_SEARCH 		= 17;
	private static final int 	MENU_TEST2 			= 18;
	                                   	
	/**
	 * focus the date passed with the intent
	 */
	public static final int		MODE_SET_DATE = 0;
	/**
	 * focus today if it is in the shown month, otherwise the passed date
	 */
	public static final int		MODE_SET_TODAY = 1;
	
	/**
	 * Modes for printState; only SHOW and ADDEV change the state labels, NULL and OTHER leave them
	 * as they are.
	 */
	private static final int 	DAY_STATE_NULL		= 0; 
	private static final int 	DAY_STATE_SHOW		= 1; // normal mode: normal view (not active)
	private static final int 	DAY_STATE_ADDEV		= 2;
	private static final int 	DAY_STATE_OTHER		= 3; 
	
	/**
	 * Context menu ids for a row of the day's event list, handled by onContextItemSelected, where
	 * the menu position indexes domInFocus.eventArray.
	 */
	private static final int 	CTX_MENU_EDIT_EV	= 102; 
	private static final int 	CTX_MENU_DEL_EV		= 103;
	private static final int 	CTX_MENU_CLIP_EV	= 104;
	
	/**
	 * The longest layout is a 31-day month whose 1st falls in the last column, filling cells 6 to
	 * 36 exactly, so 37 cells (five full rows plus two) always hold the whole month.
	 */
	private static final int 	DAYS_ON_SCREEN 		= 37;
	
	/**
	 * Tracks vertical drags on the month-flip strip and remembers the month chosen there; created
	 * in onCreate with the shown month.
	 */
	private TouchFieldListener	touchFieldListener = null;
	/**
	 * True between a long press on a day and the following ACTION_UP; while set, ACTION_MOVE
	 * extends the selected range instead of moving the cursor.
	 */
	private boolean addingEvent = false;
	
	/**
	 * Receives every MotionEvent from onTouchEvent after the raw per-day handling and reports
	 * gestures to gestureListener.
	 */
	private GestureDetector 	gestureScanner; 
	/**
	 * Number of days of the built month, set by buildMonth; it bounds every loop over dayOfMonth,
	 * and 31 only applies before buildMonth runs.
	 */
	private int 				daysInMonth = 31;
	
	private ListView 			lvDataOfDOM;
	
	private RelativeLayout 		globalView;
	private ImageView 			touchField;
	
	
	/**
	 * Indexed by day of month minus one and holding only days of the shown month; the same objects
	 * also sit in dayOfMonthView.
	 */
	private DayOfMonth[] 		dayOfMonth;
	/**
	 * One entry per grid cell in screen order, including the greyed days of the neighbouring
	 * months.
	 */
	private DayOfMonth[] 		dayOfMonthView = new DayOfMonth[DAYS_ON_SCREEN];
	/**
	 * First and last day of the range dragged out for a new event; both null when no range is
	 * being selected, and reset once the editor is opened or cancelled.
	 */
	private DayOfMonth 			dayForEventFirst = null;
	private DayOfMonth 			dayForEventLast  = null;
	/**
	 * Day currently drawn with the cursor and whose events fill lvDataOfDOM; set by
	 * DayOfMonth.focusOnThis.
	 */
	private DayOfMonth 			domInFocus = null;
	/**
	 * Day under the finger at the latest touch event, read by the long-press and double-tap
	 * callbacks, which the detector reports after onTouchEvent has set it.
	 */
	private DayOfMonth			domGesture = null;
	/**
	 * Day to focus once pending work ends: consumed by threadHandler after a read, by
	 * onActivityResult on a cancelled edit, and directly by goToMonth and goToCurrentMonth.
	 */
	private DayOfMonth			domToBeFocused = null;
	
	/**
	 * Passed to HEvents.getCalendarColor when colouring the strip beside each event row.
	 */
	private static boolean		calColorWWW;
	
	/**
	 * Drawable ids chosen by initIdentViews for the current theme; drawMarks picks one per day
	 * from its line type, taking the D-suffixed variant when the day also has a timed event.
	 */
	private int					drawIdentDayDotR;
	private int					drawIdentDayDotNull;
	private int					drawIdentDLine; // normal, good for both
	private int					drawIdentDLineD; // normal, good for both
	
	private int					drawIdentDLineCont00, drawIdentDLineCont01, drawIdentDLineCont10, drawIdentDLineCont11; // contionuation
	private int					drawIdentDLineCont00D, drawIdentDLineCont01D, drawIdentDLineCont10D, drawIdentDLineCont11D; // contionuation dotted
	private int					drawIdentDLineStart0, drawIdentDLineStart1; // start ident 
	private int					drawIdentDLineStart0D, drawIdentDLineStart1D; // start ident dotted
	private int					drawIdentDLineEnd0, drawIdentDLineEnd1; // end ident
	private int					drawIdentDLineEnd0D, drawIdentDLineEnd1D; // end ident dotted
	
	private int					drawIdentCurrentDay;
	private ImageView 			dayCurrentImg;
	private ImageView 			dayTodayImg;
	
	private int					drawColorTxtStateAdd;
	private int					drawColorBkgStateAdd;
	private int					drawColorTxtStateNormal;
	private int					drawColorBkgStateNormal;
	private int					drawColorBkgStateOut;
	
	private int					drawColorDOMTxtNormal;
	private int					drawColorDOMTxtToday;
	private int					drawColorDOMTxtCurrent;
	private int					drawColorDOMTxtGreyed;
	
	private int					drawColorDOMDetBkgAllDay;
	private int					drawColorEventDetails;
	
	/**
	 * True while the month-flip strip is visible; a single tap on the month name toggles it.
	 */
	private boolean 			flipMonthActive;
	
	private Button				btnMonthNext;
	private Button				btnMonthPrev;
	private Button				btnThreeDots;
	/**
	 * Resting and pressed-look backgrounds for the month arrows; the Act versions are set just
	 * before leaving for another month.
	 */
	private int					drawBtnPrevMonthSet, drawBtnNextMonthSet;
	private int					drawBtnPrevMonthAct, drawBtnNextMonthAct;
	
	private int					drawIdentIconAlarm;
	private int					drawIdentIconRecc;
	
	/**
	 * Text colour forced on in-month day numbers unless it is Color.TRANSPARENT, which keeps
	 * drawColorDOMTxtNormal.
	 */
	private int					textColorDOM;
	private ImageView			iconClipboard;
	
	private TextView 			tvYear;
	private TextView 			tvMonth;
	private TextView 			tvCurrStateMonth;
	private TextView			tvCurrStateDay;
	
	private TextView			textDOWlabel1;
	private TextView			textDOWlabel2;
	private TextView			textDOWlabel3;
	private TextView			textDOWlabel4;
	private TextView			textDOWlabel5;
	private TextView			textDOWlabel6;
	private TextView			textDOWlabel7;
	
	private RelativeLayout		rlCurrState;
	
	/**
	 * Shown year and month, month counted 1 to 12; goToPrevMonth and goToNextMonth change them
	 * before starting the new screen.
	 */
	private int					Year;
	private int					Day;
	private int					monthOfYear;
	
	/**
	 * Theme from preferences; initIdentViews treats 1 as its own case and any other value as the
	 * default theme.
	 */
	private int					theme;
	
	private GCalendar			gcal;
	/**
	 * Static, so every Month instance shares the calendar selection last set by onCreate; it is
	 * forwarded in each intent to other screens.
	 */
	private static GCalendarIds	calendars;
	
	/**
	 * Static settings read from Preferences in onCreate and used by buildMonth and the event list
	 * adapter.
	 */
	private static boolean		clock24h = true;
	private static boolean 		firstDOWMonday = false;
	/**
	 * Name of the built month, shown by showDayDescription beside the focused day number.
	 */
	private String 				currMonthString;
	
	/**
	 * Text sizes for event rows in lvDataOfDOM, overwritten from preferences in onCreate.
	 */
	private int 				fontSizeEventTitle = 18;
	private int 				fontSizeEventDesc = 14;
	private int					screenWidth;
	
	private Typeface 			tfDOM	 = null;	
	
	/**
	 * Set when this activity starts another Month, so its onStop skips the widget refresh while
	 * months are switched.
	 */
	private boolean				widgetUpdateBlock = false;
	/**
	 * Binder of the widget service, non-null only between onServiceConnected and
	 * onServiceDisconnected.
	 */
	private WidgetService.ICalendarServiceBinder widgetBinder;
    private ServiceConnection 	widgetConnection;
    /**
     * Set when the about screen is opened, so the next onResume calls GeminiApp.resetAnticData
     * once and clears it.
     */
    private boolean 			readConfigAgain = false;
	
	/**
	 * Kept from windowPhoneBook so onActivityResult can read the picked contact with the same
	 * accessor.
	 */
	ContactAccessor 			contactAccessor;
	EventDelete					eventDelete;
	private ProgressBar 		progressBar;	
	/**
	 * Last toast shown, cancelled before a new one so messages replace each other rather than
	 * queue.
	 */
	private Toast mToast;

	/**
	 * Turns detected gestures into actions; the handlers rely on domGesture, which onTouchEvent
	 * sets before handing each event to gestureScanner.
	 */
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDoubleTap(MotionEvent e) { 
			// A double tap on the month name jumps to the current month; anywhere else it opens
			// the day view of the touched day, and domGesture is cleared so the same touch is not
			// handled twice.
			if (locateMonthByXY((int)(e.getX()), (int)(e.getY())) == true) {
				goToCurrentMonth();
				return true;
			} else {
				if (domGesture != null) {
					onGestureDOM(domGesture, Month.GESTURE_TYPE_DOUBLE);
					domGesture = null;
					return true;
				} else {
					return false;
				}
			}
		} 
		// Returning false from the unused callbacks reports them as not consumed.
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		public boolean onDown(MotionEvent e) {
			return false;
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling counts when either its start or its end lies in the box spanning from the
			// previous-month button to the next-month button; positive velocityX (finger moving
			// right) shows the previous month.
			if ((locateSwipeMonthAreaByXY((int)(e1.getX()), (int)(e1.getY())) == true) || 
					(locateSwipeMonthAreaByXY((int)(e2.getX()), (int)(e2.getY())) == true)) {
				if (velocityX > 0) {
					onGestureMonth(Month.GESTURE_TYPE_FLING_RIGHT);
				} else {
					onGestureMonth(Month.GESTURE_TYPE_FLING_LEFT);
				}
				return true;
			} else {
				return false;
			}
		} 
		// A long press starts selecting days for a new event, or opens the paste dialog when an
		// event is on the clipboard; see onGestureDOM.
		public void onLongPress(MotionEvent e) {
			// Create event  
			if (domGesture != null) {
				onGestureDOM(domGesture, Month.GESTURE_TYPE_LONG);
				domGesture = null;
			}
		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
			return false;
		}
		public void onShowPress(MotionEvent e) { 
		}
		// Confirmed single taps only arrive when no double tap followed; on the month name they
		// toggle the month-flip strip.
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (locateMonthByXY((int)(e.getX()), (int)(e.getY())) == true) {
				onGestureMonth(Month.GESTURE_TYPE_SHORT);
			} else {
				return false;
			}
			return true;
		}
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Screen y of the root layout, subtracted from screen coordinates so the cursor overlays,
	 * placed as margins inside globalView, line up with the day cells.
	 */
	private int getYAxisOffset() {
		int[] mOffset = new int[2];
		globalView.getLocationOnScreen(mOffset);
		return mOffset[1];
	}
	
	/**
	 * Needs intent extras mode, year, month (1 to 12), day and calendars. Views are looked up
	 * first because initIdentViews, buildMonth and the DayOfMonth constructor all write to them.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Cleared for each new instance, so its own onStop refreshes widgets unless it later
	    // starts another Month.
	    widgetUpdateBlock = false;
		setContentView(R.layout.month);
		gestureScanner = new GestureDetector(this, gestureListener);
		lvDataOfDOM = (ListView) findViewById(R.id.lvDataOfDay);
	    touchField = (ImageView) findViewById(R.id.touchFieldMON); 
	    
	    textDOWlabel1 = (TextView) findViewById(R.id.textDOWlabel1);
		textDOWlabel2 = (TextView) findViewById(R.id.textDOWlabel2);
		textDOWlabel3 = (TextView) findViewById(R.id.textDOWlabel3);
		textDOWlabel4 = (TextView) findViewById(R.id.textDOWlabel4);
		textDOWlabel5 = (TextView) findViewById(R.id.textDOWlabel5);
		textDOWlabel6 = (TextView) findViewById(R.id.textDOWlabel6);
		textDOWlabel7 = (TextView) findViewById(R.id.textDOWlabel7);
		
	    dayCurrentImg = (ImageView) findViewById(R.id.dayCurrentImg);
	    dayTodayImg = (ImageView) findViewById(R.id.dayTodayImg);
	    
	    tvYear = (TextView) findViewById(R.id.tvYEAR);
	    tvMonth = (TextView) findViewById(R.id.tvMONTH);
	    
	    tvCurrStateMonth = (TextView) findViewById(R.id.tvCurrStateMonth);
	    tvCurrStateDay = (TextView) findViewById(R.id.tvCurrStateDay);
	    
	    rlCurrState = (RelativeLayout) findViewById(R.id.rlCurrState);
	    globalView = (RelativeLayout) findViewById(R.id.monthGlobalView);
	    
	    
	    flipMonthActive = false;
	    
	    btnMonthPrev = (Button) findViewById(R.id.btnMonthPrev);
	    btnMonthPrev.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				goToPrevMonth();
			}
	    });
	    
	    btnMonthNext = (Button) findViewById(R.id.btnMonthNext);
	    btnMonthNext.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				goToNextMonth();
			}
	    });
	    
	    btnThreeDots = (Button) findViewById(R.id.btnThreeDots);
	    btnThreeDots.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
		        openOptionsMenu();	
			}
	    });
	    
	    
	    Bundle extras = getIntent().getExtras();
	    
	    int mode 		= extras.getInt("mode");
	    Year 			= extras.getInt("year");
	    monthOfYear		= extras.getInt("month"); // 1-Jan -> 12-Dec
	    Day 			= extras.getInt("day");
	    // Stored in the static field, replacing the selection of any earlier instance.
	    calendars 		= (GCalendarIds) extras.getSerializable("calendars");
	    
	    screenWidth 	= Preferences.getPrefScreenWidth();
	    
	    iconClipboard = (ImageView) findViewById(R.id.iconClipboardMonth);
	    // The clipboard icon reflects the event clipboard held by GeminiApp, which outlives this
	    // activity.
	    if (GeminiApp.eventClip == null) {
	    	iconClipboard.setVisibility(View.INVISIBLE);
	    } else {
	    	iconClipboard.setVisibility(View.VISIBLE);
	    }
	    
	    clock24h = Preferences.getPrefClock24();
	    calColorWWW = Preferences.getPrefCalendarColorWWW();
	    fontSizeEventTitle = Preferences.getPrefsFontMonthTitle();
	    fontSizeEventDesc = Preferences.getPrefsFontMonthDesc();
	    
	    // gcal serves both the reader run by gThr and the paste and delete actions; threadHandler
	    // receives the reader's messages.
	    gcal 			= new GCalendar(this, calendars);
	    gThr 			= new GCalendarThread(gcal, threadHandler);
	    firstDOWMonday 	= Preferences.getPrefIsFirstDOWMonday();
	    theme 			= Preferences.getPrefTheme();
	    
	    // Must run before buildMonth, because it sets the colours, drawables and typeface that
	    // each DayOfMonth constructor applies.
	    initIdentViews(theme, firstDOWMonday, Preferences.getPrefShowTitlebar());
	    
	    showDOWLabels(firstDOWMonday, false);
	    
	    // monLong2 takes a 0-based month, hence the minus one.
	    currMonthString = DateHelper.monLong2(monthOfYear - 1, this);
	    
	    // The strip starts on the shown month and stays hidden until a single tap on the month
	    // name.
	    touchFieldListener = new TouchFieldListener(monthOfYear);
	    touchField.setOnTouchListener(touchFieldListener);
	    touchField.setVisibility(View.INVISIBLE);
	    
	    // buildMonth must come before the focus lookups, which read dayOfMonth. MODE_SET_TODAY
	    // falls back to the passed date when today is outside this month, so showing month 5 while
	    // today is in month 7 focuses the passed day.
	    buildMonth(Year, monthOfYear);
	    switch (mode) {
		case MODE_SET_DATE:
			setDOMToBeFocusedOnDate(Year, monthOfYear, Day);
			break;
		case MODE_SET_TODAY:
		default:
			setDOMToBeFocusedToday();
			if (domToBeFocused == null) {
				setDOMToBeFocusedOnDate(Year, monthOfYear, Day);
			}
			break;
		}
	    // Starts with no range selected.
	    dayForEventFirst = null;
	    dayForEventLast = null;

	    // Compares stored versions and may open the licence dialog or the changelog.
	    showWhatsNew();
	    
	    progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}
	
	/**
	 * Fills the seven column headers in grid order: Monday to Sunday when firstDOWMonday,
	 * otherwise Sunday to Saturday, matching the column offset buildMonth uses.
	 */
	void showDOWLabels(boolean firstDOWMonday, boolean alwaysDefaultTimeZone) {
		if (firstDOWMonday) {
			textDOWlabel1.setText(DateHelper.dowShort(this, Calendar.MONDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel2.setText(DateHelper.dowShort(this, Calendar.TUESDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel3.setText(DateHelper.dowShort(this, Calendar.WEDNESDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel4.setText(DateHelper.dowShort(this, Calendar.THURSDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel5.setText(DateHelper.dowShort(this, Calendar.FRIDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel6.setText(DateHelper.dowShort(this, Calendar.SATURDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel7.setText(DateHelper.dowShort(this, Calendar.SUNDAY, alwaysDefaultTimeZone).toUpperCase());
		} else {
			textDOWlabel1.setText(DateHelper.dowShort(this, Calendar.SUNDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel2.setText(DateHelper.dowShort(this, Calendar.MONDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel3.setText(DateHelper.dowShort(this, Calendar.TUESDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel4.setText(DateHelper.dowShort(this, Calendar.WEDNESDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel5.setText(DateHelper.dowShort(this, Calendar.THURSDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel6.setText(DateHelper.dowShort(this, Calendar.FRIDAY, alwaysDefaultTimeZone).toUpperCase());
			textDOWlabel7.setText(DateHelper.dowShort(this, Calendar.SATURDAY, alwaysDefaultTimeZone).toUpperCase());
		} 
	}
	

    /**
     * Binds the widget service on every start; onStop unbinds the same connection, so the two must
     * stay paired.
     */
    protected void onStart() {
    	Intent i = new Intent();
    	super.onStart();
    	widgetBinder = null;
    	widgetConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
            	widgetBinder =(WidgetService.ICalendarServiceBinder) service;
                
            }
            public void onServiceDisconnected(ComponentName className) {
            	widgetBinder = null;
                
            }
        };
    	// Targets the service by explicit class name; BIND_AUTO_CREATE creates it if it is not
    	// running.
    	i.setClassName("com.velnero.calendar", "com.velnero.calendar.widgets.WidgetService");
    	bindService(i, widgetConnection, BIND_AUTO_CREATE);
    }
    
	/**
	 * Redraws the cursor or today marker of every in-month day, placing the overlays against the
	 * current cell positions.
	 */
	private void refreshCursors() {
		for (int i =0; i < daysInMonth; i++) {
			dayOfMonth[i].refreshCursor();
		}
		// The month is passed 0-based; the today marker is hidden when the grid shows another
		// month.
		if (DateHelper.isThisCurrnentMonth(Year, monthOfYear - 1) == false) {
			dayTodayImg.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each return to the front reloads the month's events from the calendars; focus is applied by
	 * threadHandler when the read ends.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (readConfigAgain == true) {
			GeminiApp.resetAnticData(this);
			readConfigAgain = false;
		}
		// Without a pending target, today is focused after the read if it is in the shown month.
		if (domToBeFocused == null) {
			setDOMToBeFocusedToday();
		}
		refreshCursors();
		readEventsForMonth(calendars, Year, monthOfYear);
	}
	
	/**
	 * Refreshes all widgets when leaving, unless this instance has started another Month or the
	 * binder is not connected.
	 */
	public void onStop() {
		super.onStop();
	    if ((widgetUpdateBlock == false) && (widgetBinder != null)) {
			widgetBinder.updateAllWidgets(this);	
	    }
	    if (widgetConnection != null) {
	    	unbindService(widgetConnection);
	    }
	}
	
	/**
	 * Writes the current version under the key and reports whether it differs from what was
	 * stored; nothing stored means first run, so true. A second call with the same key returns
	 * false.
	 */
	boolean setNewLastVer(String type) {
		final SharedPreferences settings = getSharedPreferences("CalendarMainPref", 0);
		final SharedPreferences.Editor  editor = settings.edit();
		String lastVer = settings.getString(type, null);
	    
	    editor.putString(type, CalendarMain.getVersionName(this));
		editor.commit(); 
		return (lastVer == null || !lastVer.equals(CalendarMain.getVersionName(this)));
	}
	
	void showWhatsNew() {
		// While GeminiApp.getAnticFlag is false, the licence dialog opens once per version and the
		// changelog follows from onActivityResult; otherwise the changelog opens once per version.
		if (GeminiApp.getAnticFlag(this) == false) {
			GeminiApp.resetAnticData(this);
			if (setNewLastVer("lastver_donation")) {
				windowLicenceSelect();
			}
		} else if (setNewLastVer("lastver")) {
			showChangelog();
		}
	}
	
	/**
	 * The buy item only appears while GeminiApp.getAnticFlag is false; the add-special submenu
	 * holds the call log and address book entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (GeminiApp.getAnticFlag(this) == false) {
			menu.add(Menu.NONE, MENU_BUY_UNLOCK, Menu.NONE, 	R.string.menu_buy_unlock).setIcon(R.drawable.emo_im_money_mouth);
		}
		menu.add(Menu.NONE, MENU_ADD_EVENT, Menu.NONE, 		R.string.add_event).setIcon(R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_ADD_FAST_EVENT, Menu.NONE, R.string.add_fast).setIcon(R.drawable.ic_menu_add_fast);
		
		SubMenu addSpecialMenu = menu.addSubMenu(R.string.add_special_).setIcon(R.drawable.ic_menu_add_tool);
		addSpecialMenu.add(Menu.NONE, MENU_ADD_FROM_LOG, 	Menu.NONE, 	R.string.add_from_history_log).setIcon(R.drawable.ic_menu_add_history);
		addSpecialMenu.add(Menu.NONE, MENU_ADD_FROM_BOOK,	Menu.NONE, 	R.string.add_from_address_book).setIcon(R.drawable.ic_menu_add_book);

		menu.add(Menu.NONE, MENU_TODAY, Menu.NONE, 			R.string.today).setIcon(R.drawable.ic_menu_mylocation);
		menu.add(Menu.NONE, MENU_GOTO_DATE, Menu.NONE, 		R.string.go_to_menu).setIcon(R.drawable.ic_menu_directions);
		menu.add(Menu.NONE, MENU_SET_CALENDAR, Menu.NONE, 	R.string.my_calendars).setIcon(R.drawable.ic_menu_my_calendar);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, 	R.string.preferences).setIcon(R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, 		R.string.about).setIcon(R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_COPY_DEVICEID, Menu.NONE, R.string.copy_deviceid);
		
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search_menu_label);
		
		return true;
	}
	
    /**
     * Reader runnable created in onCreate; each readEventsForMonth runs it on a fresh Thread kept
     * in thr.
     */
    private GCalendarThread 	gThr;
    private Thread 				thr;

    /** 
	 * This handler receives events read by the calendar thread and 
	 * hands them over to the matching DayOfMonth. 
	 */
	public final Handler threadHandler = new Handler() {
		// Created as a field of the activity, so it runs on the main thread and may touch views
		// directly.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Once the whole month is distributed, the pending focus target gets the cursor and
			// its event list.
			case GCalendarThread.MSG_EVENTS_READ: // all events of the month
				setEventsInMonth((ArrayList<HEvents>) msg.obj);
				if (domToBeFocused != null) {
					domToBeFocused.focusOnThis();
					domToBeFocused = null;
				}
				break;
			// The end of a read also applies the pending focus and clears the title progress
			// indicator.
			case GCalendarThread.MSG_READ_END:
				setProgressBarIndeterminateVisibility(false);
				if (domToBeFocused != null) {
					domToBeFocused.focusOnThis();
					domToBeFocused = null;
				}
				break;
			case -1:
				break;
			default:
				// Any what from 0 to daysInMonth - 1 is a day index, so one day's events can be
				// delivered on their own; other values are ignored.
				if ((msg.what >= 0) && (msg.what < daysInMonth)) { // from dayOfMonth
					dayOfMonth[msg.what].setEventList((ArrayList<HEvents>) msg.obj);
				}
				break;
			}
		}
	};
	
	/**
	 * Receives the date picked in GoToDate; Calendar.MONTH is 0-based while goToMonth expects 1 to
	 * 12, hence the plus one.
	 */
	public final Handler goToDateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GoToDate.MSG_GOTO_DATE: // go to date 
				GregorianCalendar date = (GregorianCalendar) msg.obj;
				goToMonth(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
				break;
			}
		}
	};
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Any option clears the pending focus so a target left from an earlier action is not
		// applied; actions that need one set it again.
		domToBeFocused = null;
		
		switch (item.getItemId()) {
		case MENU_ABOUT:
			windowAbout();
			return true;
		case MENU_ADD_EVENT:
			executeAddEvent(AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
			return true;
		case MENU_ADD_FAST_EVENT:
			executeAddEvent(AddCalendarEvent.ADD_EVENT_MODE_SHORT);
			return true;
		case MENU_PREFERENCES:
			windowPreferences();
			return true;
		
		case MENU_TODAY:
			goToCurrentMonth();
			return true;
		case MENU_GOTO_DATE:
			windowGoToDate();
			return true;
		case MENU_SET_CALENDAR:
			windowSetCalendars();
			return true;
		case MENU_WEEK_VIEW:
			windowWeek();
			return true;
		case MENU_ADD_FROM_LOG:
			windowCallLog();
			return true;
		case MENU_ADD_FROM_BOOK:
			windowPhoneBook();
			return true;
		case MENU_ADD_NOW:
			return true;
		case MENU_COPY_DEVICEID:
			windowCopyDeviceID();
			return true;
		case MENU_BUY_UNLOCK:
			buy_unlock();
			return true;
			
		case MENU_SEARCH:
			windowSearch();
			return true;
			
		// debug
		case MENU_TEST:
			// The test entries start their screen and then fall through to the default handling
			// instead of returning.
			doTestRoutine();
			break;
		case MENU_TEST2:
			doTest2Routine();
			break;
		}
		
		// Ids not handled here, including the context menu ids, go to the default handling, which
		// passes context menu items on to onContextItemSelected.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * With a focused day the new event starts on that day at the current time of day, because only
	 * year, month and day are copied into a calendar that holds now; without one the no-argument
	 * HEvents constructor decides.
	 */
	private void executeAddEvent(int mode) {
		HEvents event;
		if (domInFocus != null) {
			GregorianCalendar ev_day = new GregorianCalendar();
			ev_day.set(Calendar.YEAR, domInFocus.calendar.get(Calendar.YEAR));
			ev_day.set(Calendar.MONTH, domInFocus.calendar.get(Calendar.MONTH));
			ev_day.set(Calendar.DAY_OF_MONTH, domInFocus.calendar.get(Calendar.DAY_OF_MONTH));
			event = new HEvents(ev_day, ev_day, false, true);
			domToBeFocused = domInFocus;
		} else {
			event = new HEvents();
		}
		windowAddEditEvent(event, mode);
	}
	
	/**
	 * Opens the calendar list in CalendarMain and closes this screen.
	 */
	private void windowSetCalendars() {
		Intent i = new Intent(this, CalendarMain.class);
		i.putExtra("mode", CalendarMain.MODE_CALENDAR_LIST);
		startActivity(i);
		finish();
	}
	
	/**
	 * Adding from the call log needs at least one writable calendar; the choice comes back to
	 * onActivityResult as REQ_CODE_ADD_CALL_LOG.
	 */
	private void windowCallLog() {
		if (calendars.getCalendarsRW() <= 0) {
			showToast(getString(R.string.no_writable_calendars_selected_));
		} else {
			Intent i = new Intent(this, CallLog.class);
			startActivityForResult(i, REQ_CODE_ADD_CALL_LOG);
		}
	}
	/**
	 * Puts the hashed device id from GeminiApp on the text clipboard.
	 */
	private void windowCopyDeviceID() {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(GeminiApp.getHashedDevID(this));
		showToast(getString(R.string.deviceid_in_clippboard));
	}
	
	/**
	 * Same writable-calendar check as windowCallLog; the accessor is kept in a field for reading
	 * the picked contact.
	 */
	private void windowPhoneBook() {
		if (calendars.getCalendarsRW() <= 0) {
			showToast(getString(R.string.no_writable_calendars_selected_));
		} else {
			contactAccessor = ContactAccessor.getInstance(this, true, true, true, true, true, true);
			Intent i = contactAccessor.createPickIntent();
			startActivityForResult(i, REQ_CODE_CONTACT_PICK);
		}
	}
	
	private void windowSearch() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("calendars", calendars);
		startActivity(i);
		
	}
	
	/**
	 * opens the server registration screen
	 */
	private void windowRegister() {
		Intent i = new Intent(this, ServerRegActivity.class);
		startActivity(i);
	}
	
	/**
	 * debugging routine
	 */
	private void doTestRoutine() {
		Intent i = new Intent(this, ContactEmailsActivity.class);
		startActivity(i);
	}
	
	private void doTest2Routine() {
		
		Intent i = new Intent(this, PhoneBook.class);
		startActivity(i);
		
		
	}
	
	
	/**
	 * Gate for every add and edit path: read-only events and a selection without writable
	 * calendars stop here with a toast. The result returns as REQ_CODE_ADD_EDIT_EVENT.
	 */
	private void windowAddEditEvent(HEvents event, int mode) {
		if (event.isReadOnly()) {
			showToast(getString(R.string.this_event_is_read_only_));
			return;
		}
		if (calendars.getCalendarsRW() <= 0) {
			showToast(getString(R.string.no_writable_calendars_selected_));
			return;
		}
		
		Intent i = new Intent(this, AddCalendarEvent.class);
        i.setAction("com.velnero.calendar.EDIT");
        i.putExtra("event", event);
        i.putExtra("calendars", calendars);
        i.putExtra("mode", mode);

        startActivityForResult(i, REQ_CODE_ADD_EDIT_EVENT);
	}
	
	private void windowPreferences() {
		Intent i = new Intent(this, Preferences.class);
		startActivityForResult(i, REQ_CODE_PREFERENCES);
	}
	
    /**
     * opens the week view at a fixed date and closes this activity
     */
	public void windowWeek() {
		int dd = 26;
		int mm = 4;
		int yy = 2010;
		
		// The extras use the same keys Month reads: year, month 1 to 12, day and calendars.
		Intent i = new Intent(this, Week.class);
		i.putExtra("year", yy);
		i.putExtra("month", mm);
		i.putExtra("day", dd);
		i.putExtra("calendars", calendars);
		startActivity(i);
		this.finish();
	}
	
	private void showChangelog() {
		Intent i = new Intent(this, Changelog.class);
		startActivity(i);
	}
	
	/**
	 * readConfigAgain makes the next onResume reset the data behind GeminiApp's flag after the
	 * about screen closes.
	 */
	private void windowAbout() {
		Intent intent = new Intent(this, AboutDialog.class);
		readConfigAgain = true;
		startActivity(intent);
	}
	
	private void windowGoToDate( ) {
		GoToDate goToDate = new GoToDate(this, goToDateHandler);
		goToDate.show();
	}
	private void windowLicenceSelect() {
		// Checked again here so the licence dialog never opens once the flag is set.
		if (GeminiApp.getAnticFlag(this) == false) {
			Intent intent = new Intent(this, LicenceSelectDialog.class);
			startActivityForResult(intent, REQ_CODE_LICENCE_SELECT);
		}
	}
	
	
	
	/**
	 * Opens the unlock listing through an ACTION_VIEW intent and closes this screen.
	 */
	void buy_unlock() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=com.velnero.calendar.unlock"));
        startActivity(i);
        this.finish();
	}
	
	/**
	 * Managed dialogs are built once per id and reused on later showDialog calls; the item order
	 * of the array resource must match the which values handled below.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_COPY_CLIP:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.add_copy_edit_event)
				.setItems(R.array.dialog_add_copy_edit_event, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// 0 adds a new event on the focused day, 1 pastes the clipboard event
		            	// there, 2 pastes it into the editor first and 3 empties the clipboard.
		            	switch (which) {
		            	case 1:
		            		clipPasteEvent();
		            		break;
		            	case 2:
		            		clipPasteEditEvent();
		            		break;
		            	case 3:
		            		clipEraseEvent();
		            		break;
		            	default: // NEW, 0
		            		clipAddNewEvent();
		            		break;
		            	}
                }})
                .create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	
	/**
	 * Does nothing without a focused day; the cell's own calendar is passed as both start and end.
	 */
	private void clipAddNewEvent() {
		if (domInFocus != null) {
			HEvents event = new HEvents(domInFocus.calendar, domInFocus.calendar, false, true); 
			domToBeFocused = domInFocus;
			windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
		}
	}
	
	/**
	 * Saves a copy of the clipboard event moved to the focused day without opening the editor,
	 * together with the clipboard reminders and attendees; on success the month reloads so the new
	 * marks show.
	 */
	private void clipPasteEvent() {
		if ((GeminiApp.eventClip != null) && (domInFocus != null)) {
			HEvents event = new HEvents(GeminiApp.eventClip);
			event.resetEventToNew();
			GregorianCalendar dom_date = domInFocus.calendar;
			domToBeFocused = domInFocus;
			event.moveEventToDate(dom_date);
			int result = gcal.saveEvent(event, GeminiApp.remindersClip, GeminiApp.attendeesClip);
			switch (result) {
			case GCalendar.RESULT_CREATED:
			case GCalendar.RESULT_MODIFIED:
				showToast(getString(R.string.clipboard_event_pasted));
				readEventsForMonth(calendars, Year, monthOfYear);
				break;
			default:
				showToast(getString(R.string.error_saving_event));
				break;
			}
		}
	}

	/**
	 * Like clipPasteEvent, but the moved copy goes to the editor and is saved from there.
	 */
	private void clipPasteEditEvent() {
		if ((GeminiApp.eventClip != null) && (domInFocus != null)) {
			HEvents event = new HEvents(GeminiApp.eventClip);
			event.resetEventToNew();
			GregorianCalendar dom_date = domInFocus.calendar;
			domToBeFocused = domInFocus;
			event.moveEventToDate(dom_date);
			windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);			
		}
	}
	/**
	 * clears the event clipboard and hides the clipboard icon
	 */
	private void clipEraseEvent() {
		GeminiApp.eventClip = null;
		GeminiApp.remindersClip = null;
		iconClipboard.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes the week number into the row's label padded to two digits (7 shows as 07, 12 as 12);
	 * the empty click listener makes the label take clicks without acting on them.
	 */
	private void addColumnZero(int view_id, int week_no) {
		TextView tv0 = (TextView) findViewById(view_id);
		tv0.setTextColor(Color.BLACK);
		if (week_no < 10) {
			tv0.setText("0" + week_no);	
		} else {
			tv0.setText("" + week_no);
		}
		tv0.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
			}
		});
	}	

	/**
	 * Leaves domToBeFocused unchanged when today is not in the shown month, which onCreate relies
	 * on to fall back to the passed date.
	 */
	private void setDOMToBeFocusedToday () {
		GregorianCalendar c = new GregorianCalendar();
		// current day info
		int c_year 			= c.get(Calendar.YEAR);
		int c_month 		= c.get(Calendar.MONTH);
		// month info
		int m_year 			= dayOfMonth[15].calendar.get(Calendar.YEAR);
		// Day 16 exists in every month, so its calendar gives the grid's year and month regardless
		// of the greyed days in the first row.
		int m_month 		= dayOfMonth[15].calendar.get(Calendar.MONTH);
		
		if ((c_year != m_year) || (c_month != m_month)) {
			return;
		}
		int c_dom = c.get(Calendar.DAY_OF_MONTH);
		
		// Linear search by day number over the in-month days; the hit is only recorded here and
		// focused later.
		for (int i=0; i < daysInMonth; i++) {
			if (c_dom == dayOfMonth[i].calendar.get(Calendar.DAY_OF_MONTH)) {
				domToBeFocused = dayOfMonth[i];
				break;
			}
		}
	}
	
	/**
	 * Same as setDOMToBeFocusedToday() but this is for specific DATE. Non relative
	 * @param year
	 * @param month 1-12
	 * @param day
	 */
	private void setDOMToBeFocusedOnDate (int year, int month, int day) {
		GregorianCalendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);
		
		// requested day info
		int c_year 			= year;
		int c_month 		= month - 1;
		// month info
		int m_year 			= dayOfMonth[15].calendar.get(Calendar.YEAR);
		int m_month 		= dayOfMonth[15].calendar.get(Calendar.MONTH);
		
		// Outside the shown month the pending target is left as it was.
		if ((c_year != m_year) || (c_month != m_month)) {
			return;
		}
		int c_dom = day;
		
		for (int i=0; i < daysInMonth; i++) {
			if (c_dom == dayOfMonth[i].calendar.get(Calendar.DAY_OF_MONTH)) {
				domToBeFocused = dayOfMonth[i];
				break;
			}
		}
	}


	
	/**
	 * Takes a 0-based month and ignores values outside 0 to 11, so callers holding 1-based months
	 * subtract one.
	 */
	private void displayMonthName(int month) {
		if ((month >= 0) && (month <= 11)) {
			tvMonth.setText(DateHelper.monLong2(month, this));
		}
	}

	 
	/**
	 * Chooses every theme-dependent colour, drawable and the day-number typeface; theme 1 has its
	 * own branch and any other value uses the first branch.
	 */
	private void initIdentViews(int theme, boolean firstDOWMonday, boolean showTitlebar) {
		Resources res = getResources();
		switch (theme) {
		default:
			drawIdentDayDotR 	= R.drawable.a_ddot;
			drawIdentDayDotNull = R.drawable.c_ddot_null;
			drawIdentDLine 		= R.drawable.a_dline;
			drawIdentDLineD 	= R.drawable.a_dline__d;
			
			drawIdentDLineCont00 = R.drawable.a_dline_cont_00;
			drawIdentDLineCont00D = R.drawable.a_dline_cont_00d;
			drawIdentDLineCont01 = R.drawable.a_dline_cont_01;
			drawIdentDLineCont01D = R.drawable.a_dline_cont_01d;
			drawIdentDLineCont10 = R.drawable.a_dline_cont_10;
			drawIdentDLineCont10D = R.drawable.a_dline_cont_10d;
			drawIdentDLineCont11 = R.drawable.a_dline_cont_11;
			drawIdentDLineCont11D = R.drawable.a_dline_cont_11d;
			
			drawIdentDLineEnd0	= R.drawable.a_dline_end_0;
			drawIdentDLineEnd0D = R.drawable.a_dline_end_0d;
			drawIdentDLineEnd1	= R.drawable.a_dline_end_1;
			drawIdentDLineEnd1D = R.drawable.a_dline_end_1d;
			
			drawIdentDLineStart0 = R.drawable.a_dline_start_0;
			drawIdentDLineStart0D = R.drawable.a_dline_start_0d;
			drawIdentDLineStart1 = R.drawable.a_dline_start_1;
			drawIdentDLineStart1D = R.drawable.a_dline_start_1d;
			
			drawColorEventDetails 		= res.getColor(R.color.my_white);
			drawColorTxtStateNormal 	= res.getColor(R.color.my_white);
			drawColorBkgStateNormal 	= res.getColor(R.color.black);
			drawColorTxtStateAdd 		= res.getColor(R.color.my_black_light);
			drawColorBkgStateAdd 		= res.getColor(R.color.theme01_state_add_bkg);
			drawColorBkgStateOut 		= res.getColor(R.color.theme01_state_out_bkg);
			
			drawColorDOMTxtNormal 	= res.getColor(R.color.black);
			drawColorDOMTxtToday 	= res.getColor(R.color.black);
			drawColorDOMTxtCurrent 	= res.getColor(R.color.black);
			drawColorDOMTxtGreyed  	= res.getColor(R.color.my_grey_light);
			
			drawColorDOMDetBkgAllDay = res.getColor(R.color.my_grey_dark);
			tvYear.setTextColor(res.getColor(R.color.my_grey_light));
			tvMonth.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel1.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel2.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel3.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel4.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel5.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel6.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel7.setTextColor(res.getColor(R.color.my_white_dark));			
			// tmpImageView is declared in the default branch, but the switch body is one block, so
			// case 1 assigns and uses the same variable.
			ImageView tmpImageView = (ImageView) findViewById(R.id.titleBar);
			if (showTitlebar) {
				tmpImageView.setImageResource(R.drawable.a_titlebar);
			} else {
				tmpImageView.setImageResource(R.drawable.a_titlebar_null);
			}
			
			tmpImageView = (ImageView) findViewById(R.id.backgrMonEvents);
			tmpImageView.setImageResource(R.drawable.a_mvb2);
			
			tmpImageView = (ImageView) findViewById(R.id.imageDOWs);
			tmpImageView.setImageResource(R.drawable.a_mvb3);
			
			tmpImageView = (ImageView) findViewById(R.id.imageMONDays);
			if (firstDOWMonday) {
				tmpImageView.setImageResource(R.drawable.a_mvb4a);
			} else {
				tmpImageView.setImageResource(R.drawable.a_mvb4b);
			}
			
			touchField.setImageResource(R.drawable.a_touch_field);
			
			drawIdentCurrentDay = R.drawable.a_dayc1;
			dayCurrentImg.setImageResource(drawIdentCurrentDay);
			dayTodayImg.setImageResource(R.drawable.a_dayt);
			
			tvCurrStateMonth.setTextColor(res.getColor(R.color.my_grey_light));
			tvCurrStateDay.setTextColor(res.getColor(R.color.my_white));
			rlCurrState.setBackgroundColor(res.getColor(R.color.black));
			
			
			// Only the default theme loads the custom typeface; with theme 1 tfDOM stays null and
			// DayOfMonth keeps the layout's font.
			tfDOM = Typeface.createFromAsset(getAssets(), "fonts/CarbonizedTimber.ttf");
			textColorDOM = Color.BLACK;
			
			drawBtnPrevMonthSet = R.drawable.a_btn_month_prev;
			drawBtnNextMonthSet = R.drawable.a_btn_month_next;
			drawBtnPrevMonthAct = R.drawable.a_prev_month_act;
			drawBtnNextMonthAct = R.drawable.a_next_month_act;
			
			drawIdentIconAlarm = R.drawable.a_icon_alarm;
			drawIdentIconRecc = R.drawable.a_icon_recc;
			iconClipboard.setImageResource(R.drawable.a_icon_clipboard);
			break;
		case 1:
			drawIdentDayDotR 	= R.drawable.c_ddot;
			drawIdentDayDotNull = R.drawable.c_ddot_null;
			drawIdentDLine 		= R.drawable.c_dline;
			drawIdentDLineD 	= R.drawable.c_dline__d;
			
			drawIdentDLineCont00 = R.drawable.c_dline_cont_00;
			drawIdentDLineCont00D = R.drawable.c_dline_cont_00d;
			drawIdentDLineCont01 = R.drawable.c_dline_cont_01;
			drawIdentDLineCont01D = R.drawable.c_dline_cont_01d;
			drawIdentDLineCont10 = R.drawable.c_dline_cont_10;
			drawIdentDLineCont10D = R.drawable.c_dline_cont_10d;
			drawIdentDLineCont11 = R.drawable.c_dline_cont_11;
			drawIdentDLineCont11D = R.drawable.c_dline_cont_11d;
			
			drawIdentDLineEnd0	= R.drawable.c_dline_end_0;
			drawIdentDLineEnd0D = R.drawable.c_dline_end_0d;
			drawIdentDLineEnd1	= R.drawable.c_dline_end_1;
			drawIdentDLineEnd1D = R.drawable.c_dline_end_1d;
			
			drawIdentDLineStart0 = R.drawable.c_dline_start_0;
			drawIdentDLineStart0D = R.drawable.c_dline_start_0d;
			drawIdentDLineStart1 = R.drawable.c_dline_start_1;
			drawIdentDLineStart1D = R.drawable.c_dline_start_1d; 
			
			drawColorEventDetails 		= res.getColor(R.color.my_white);
			drawColorTxtStateNormal 	= res.getColor(R.color.my_white); 
			drawColorBkgStateNormal 	= res.getColor(R.color.black);
			drawColorTxtStateAdd 		= res.getColor(R.color.my_black_light);
			drawColorBkgStateAdd 		= res.getColor(R.color.theme01_state_add_bkg);
			drawColorBkgStateOut 		= res.getColor(R.color.theme01_state_out_bkg);
			
			drawColorDOMTxtNormal 	= res.getColor(R.color.black);
			drawColorDOMTxtToday 	= res.getColor(R.color.my_white);
			drawColorDOMTxtCurrent 	= res.getColor(R.color.black);
			drawColorDOMTxtGreyed  	= res.getColor(R.color.my_grey_light);
			drawColorDOMDetBkgAllDay = res.getColor(R.color.my_grey_dark);
			tvYear.setTextColor(res.getColor(R.color.my_grey_light));
			textDOWlabel1.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel2.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel3.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel4.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel5.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel6.setTextColor(res.getColor(R.color.my_white_dark));
			textDOWlabel7.setTextColor(res.getColor(R.color.my_white_dark));
						
			tmpImageView = (ImageView) findViewById(R.id.titleBar);
			if (showTitlebar) {
				tmpImageView.setImageResource(R.drawable.c_titlebar);
			} else {
				tmpImageView.setImageResource(R.drawable.c_titlebar_null);
			}
			tmpImageView = (ImageView) findViewById(R.id.backgrMonEvents);
			tmpImageView.setImageResource(R.drawable.c_mvb2);
			
			tmpImageView = (ImageView) findViewById(R.id.imageDOWs);
			tmpImageView.setImageResource(R.drawable.c_mvb3);
			
			tmpImageView = (ImageView) findViewById(R.id.imageMONDays);
			if (firstDOWMonday) {
				tmpImageView.setImageResource(R.drawable.c_mvb4a);
			} else {
				tmpImageView.setImageResource(R.drawable.c_mvb4b);
			}
			touchField.setImageResource(R.drawable.c_touch_field);			
			
			drawIdentCurrentDay = R.drawable.c_dayc1;
			dayCurrentImg.setImageResource(drawIdentCurrentDay);
			dayTodayImg.setImageResource(R.drawable.c_dayt);
			
			tvCurrStateMonth.setTextColor(res.getColor(R.color.my_grey_light));
			tvCurrStateDay.setTextColor(res.getColor(R.color.my_white));
			rlCurrState.setBackgroundColor(res.getColor(R.color.black));
			
			
			// Transparent here makes the DayOfMonth constructor keep drawColorDOMTxtNormal for
			// in-month days.
			textColorDOM = Color.TRANSPARENT;
			
			drawBtnPrevMonthSet = R.drawable.c_btn_month_prev;
			drawBtnNextMonthSet = R.drawable.c_btn_month_next;
			drawBtnPrevMonthAct = R.drawable.c_prev_month_act;
			drawBtnNextMonthAct = R.drawable.c_next_month_act;
			
			drawIdentIconAlarm = R.drawable.c_icon_alarm_light;
			drawIdentIconRecc = R.drawable.c_icon_recc_light;
			break;
		}
		// Both arrows return to their resting look and both overlays stay hidden until drawCursor
		// places them.
		btnMonthPrev.setBackgroundResource(drawBtnPrevMonthSet);
		btnMonthNext.setBackgroundResource(drawBtnNextMonthSet);
		dayTodayImg.setVisibility(View.INVISIBLE);
		dayCurrentImg.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Creates the cell at grid index idx for the current date of day; in-month cells are also
	 * stored in dayOfMonth at day number minus one, and shiftY is the row's vertical correction
	 * used by drawCursor.
	 */
	private void buildDayOfMonth (int idx, GregorianCalendar day, int month, int idTV, int shiftY) {
		boolean inmonth;
		// month is 1-based while Calendar.MONTH is 0-based.
		if (day.get(Calendar.MONTH) == month - 1) {
			inmonth = true;
		} else {
			inmonth = false;
		}
		dayOfMonthView[idx] = new DayOfMonth(day, inmonth, idTV);
		if (inmonth) {
			dayOfMonth[day.get(Calendar.DAY_OF_MONTH) - 1] = dayOfMonthView[idx];
		}
		dayOfMonthView[idx].setShiftY(shiftY);
	}

	/**
	 * Fills all 37 cells starting from the first column of the week that holds the 1st, records
	 * daysInMonth, writes the week numbers and year label, then links keyboard focus between cells
	 * so D-pad movement wraps across rows and columns of the month.
	 */
	private void buildMonth(int year, int month) {
		GregorianCalendar c = new GregorianCalendar();
		int dayOfWeek1;
		
		// first week of the year must have at least 4 days
		c.setMinimalDaysInFirstWeek(4);
		// With Monday first and a four-day minimum, WEEK_OF_YEAR follows ISO 8601 week numbering;
		// with Sunday first it counts weeks starting on Sunday.
		if (firstDOWMonday) {
			c.setFirstDayOfWeek(Calendar.MONDAY);
		} else {
			c.setFirstDayOfWeek(Calendar.SUNDAY);
		}
		
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// For example, a February of a leap year gives 29, so dayOfMonth gets 29 slots.
		daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayOfMonth = new DayOfMonth[daysInMonth];
		
		
		// dayOfWeek1 is the 1-based column of the 1st. With Monday first, Sunday maps to 7; with
		// Sunday first, Calendar's own values already run from 1 (Sunday) to 7 (Saturday).
		if (firstDOWMonday) {
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				dayOfWeek1 = 7;
			    break;
			case Calendar.MONDAY:
				dayOfWeek1 = 1;
			    break;
			case Calendar.TUESDAY:
				dayOfWeek1 = 2;
			    break;
			case Calendar.WEDNESDAY:
				dayOfWeek1 = 3;
			    break;
			case Calendar.THURSDAY:
				dayOfWeek1 = 4;
			    break;
			case Calendar.FRIDAY:
				dayOfWeek1 = 5;
			    break;
			case Calendar.SATURDAY: 
				dayOfWeek1 = 6;
			    break;
			default:
				dayOfWeek1 = 1;
			    break;
			}
		} else {
			dayOfWeek1 = c.get(Calendar.DAY_OF_WEEK);
		}

		// Go to 1st day of week
		c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek1 - 1));
		
		// the last value passed to buildDayOfMonth is the vertical cursor shift of that row
		int cntDay = 0;
		// c was moved back dayOfWeek1 - 1 days to the first column. cntDay starts at 0, so the
		// switch enters at case 0 and falls through every case, building cells 0 to 36 in order
		// while advancing c by one day each. Example: a 1st on Wednesday with Monday first gives
		// dayOfWeek1 3, so the grid starts two days earlier and the 1st lands in cell 2.
		switch (cntDay) {
		case 0: addColumnZero(R.id.tvWEEK_01, c.get(Calendar.WEEK_OF_YEAR));
		case 1: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_01, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 2: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_02, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 3: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_03, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 4: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_04, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 5: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_05, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 6: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_06, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 7: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_07, 2);
				c.add(Calendar.DAY_OF_MONTH, 1);
				
		case 8:	addColumnZero(R.id.tvWEEK_02, c.get(Calendar.WEEK_OF_YEAR));		  
				buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_08, 2);
				c.add(Calendar.DAY_OF_MONTH, 1);
		case 9: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_09, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 10: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_10, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 11: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_11, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 12: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_12, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 13: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_13, 2);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 14: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_14, 2);
				c.add(Calendar.DAY_OF_MONTH, 1);
				
		case 15: addColumnZero(R.id.tvWEEK_03, c.get(Calendar.WEEK_OF_YEAR));		  
			    buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_15, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 16: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_16, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
        case 17: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_17, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 18: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_18, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 19: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_19, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 20: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_20, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 21: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_21, 1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
					
		case 22: addColumnZero(R.id.tvWEEK_04, c.get(Calendar.WEEK_OF_YEAR));		  
			    buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_22, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 23: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_23, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
        case 24: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_24, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 25: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_25, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 26: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_26, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 27: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_27, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 28: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_28, 0);
			    c.add(Calendar.DAY_OF_MONTH, 1);
				
		case 29: addColumnZero(R.id.tvWEEK_05, c.get(Calendar.WEEK_OF_YEAR));		  
			    buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_29, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
        case 30: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_30, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
 		case 31: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_31, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 32: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_32, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 33: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_33, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 34: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_34, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
		case 35: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_35, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
				
		case 36: addColumnZero(R.id.tvWEEK_06, c.get(Calendar.WEEK_OF_YEAR));		  
			    buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_36, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
        case 37: buildDayOfMonth(cntDay++, c, month, R.id.tvDOM_37, -1);
			    c.add(Calendar.DAY_OF_MONTH, 1);
        }
		
		// Only the remainder after dividing by 1000 is shown, without zero padding, so a remainder
		// of 5 shows as '5.
		tvYear.setText(" '" + (year % 1000));
		displayMonthName(month - 1);
		
		int first_inmonth = -1;
		int last_inmonth  = -1;
		
		// horizontal: link the end of each row with the start of the next one
		dayOfMonthView[6].level_tv.setNextFocusRightId(dayOfMonthView[7].level_tv.getId());
		// Right from the last cell of a row moves to the first cell of the next row and left moves
		// back, for each pair of rows.
		dayOfMonthView[7].level_tv.setNextFocusLeftId(dayOfMonthView[6].level_tv.getId());
		
		dayOfMonthView[13].level_tv.setNextFocusRightId(dayOfMonthView[14].level_tv.getId());
		dayOfMonthView[14].level_tv.setNextFocusLeftId(dayOfMonthView[13].level_tv.getId());
		
		dayOfMonthView[20].level_tv.setNextFocusRightId(dayOfMonthView[21].level_tv.getId());
		dayOfMonthView[21].level_tv.setNextFocusLeftId(dayOfMonthView[20].level_tv.getId());
		
		dayOfMonthView[27].level_tv.setNextFocusRightId(dayOfMonthView[28].level_tv.getId());
		dayOfMonthView[28].level_tv.setNextFocusLeftId(dayOfMonthView[27].level_tv.getId());
		
		dayOfMonthView[34].level_tv.setNextFocusRightId(dayOfMonthView[35].level_tv.getId());
		dayOfMonthView[35].level_tv.setNextFocusLeftId(dayOfMonthView[34].level_tv.getId());
		
		// vertical -> 28, 21 and 14 = new row
		int i;
		// For the top two rows, up from a cell jumps to the lowest in-month cell of the same
		// column (28, 21 or 14 cells further on), so focus wraps from top to bottom. The loop
		// stops at the first cell whose upper neighbour is in the month, since ordinary up
		// movement then stays inside it; the first in-month cell met becomes first_inmonth.
		for (i = 0; i < 13; i++) {
			if ((first_inmonth == -1) && dayOfMonthView[i].inmonth) {
				first_inmonth = i;
			}
			if ((i >  6) && dayOfMonthView[i-7].inmonth) {
				// the day above is already in the month, no wrap needed
				break;
			}
			
			if (((i + 28) < DAYS_ON_SCREEN) && dayOfMonthView[i + 28].inmonth) {
				dayOfMonthView[i].level_tv.setNextFocusUpId(dayOfMonthView[i + 28].level_tv.getId());
			} else if (((i + 21) < DAYS_ON_SCREEN) && dayOfMonthView[i + 21].inmonth) {
				dayOfMonthView[i].level_tv.setNextFocusUpId(dayOfMonthView[i + 21].level_tv.getId());
			} else if (((i + 14) < DAYS_ON_SCREEN) && dayOfMonthView[i + 14].inmonth) {
				dayOfMonthView[i].level_tv.setNextFocusUpId(dayOfMonthView[i + 14].level_tv.getId());
			}
		}
		// Mirror of the loop above for the bottom rows, walking back from cell 36: down jumps to
		// the highest in-month cell of the same column, and the first in-month cell met becomes
		// last_inmonth.
		for (i = DAYS_ON_SCREEN - 1; i > DAYS_ON_SCREEN - 17; i--) {
			if ((last_inmonth  == -1) && dayOfMonthView[i].inmonth) {
				last_inmonth = i;
			}
			if ((i < 30) && dayOfMonthView[i+7].inmonth) {
				break;
			}
			if (((i - 28) >= 0) && dayOfMonthView[i - 28].inmonth) {
				dayOfMonthView[i].level_tv.setNextFocusDownId(dayOfMonthView[i - 28].level_tv.getId());
			} else if (((i - 21) >= 0) && dayOfMonthView[i - 21].inmonth) {	
				dayOfMonthView[i].level_tv.setNextFocusDownId(dayOfMonthView[i - 21].level_tv.getId());
			} else if (((i - 14) >= 0) && dayOfMonthView[i - 14].inmonth) {	
				dayOfMonthView[i].level_tv.setNextFocusDownId(dayOfMonthView[i - 14].level_tv.getId());
			}
		}
		
		// jump from one field to another 
		dayOfMonthView[first_inmonth].level_tv.setNextFocusLeftId(dayOfMonthView[last_inmonth].level_tv.getId());
		// Left from the 1st goes to the last day and right from the last day to the 1st; both
		// indices are always found, as the 1st lies in cells 0 to 6 and the last day in cells 27
		// to 36.
		dayOfMonthView[last_inmonth].level_tv.setNextFocusRightId(dayOfMonthView[first_inmonth].level_tv.getId());
		
		// The state labels start on the month name and day 1 until a day is focused.
		tvCurrStateMonth.setText(DateHelper.monLong2(month - 1, this));
		tvCurrStateDay.setText(Integer.toString(1));
	}
	
	/**
	 * Shows the progress bar, sets the month to read and runs gThr on a new thread; results come
	 * back through threadHandler, and setEventsInMonth hides the bar again.
	 */
	private void readEventsForMonth(GCalendarIds calendars, int year, int month) {
		progressBar.setVisibility(View.VISIBLE);
		gThr.readDataMonth(year, month);
		
		// Start reading thread
		thr = new Thread(gThr);
		
		thr.start();
	}
	
	/**
	 * Starts a new Month for the given month with the same calendar selection, flagging this
	 * instance so its onStop does not refresh widgets.
	 */
	private void displayMonthActivity(int mode, int year, int month, int day, int animateMode) {
		Intent i = new Intent(this, Month.class);
		widgetUpdateBlock = true;
		
		i.putExtra("mode", mode);
		i.putExtra("year", year);
		i.putExtra("month", month);
		i.putExtra("day", day);
		i.putExtra("calendars", calendars);
		
		GeminiApp.animateActivity(this, i, animateMode);
	}
	
	
	
	/**
	 * Wraps January back to December of the previous year; the new screen opens in MODE_SET_TODAY
	 * with day 1, so today is focused if it falls in that month and otherwise the 1st.
	 */
	private void goToPrevMonth() {
		// month: 1-Jan -> 12-Dec 
		if (monthOfYear == 1) {
			Year--;
			monthOfYear = 12;
		} else {
			monthOfYear--;
		}
		displayMonthActivity(MODE_SET_TODAY, Year, monthOfYear, 1, CalendarMain.ACTIVITY_ANIMATE_LEFT2RIGHT);
	}
	
	/**
	 * Wraps December to January of the next year: month 12 becomes 1 and Year grows by one.
	 */
	private void goToNextMonth() {
		if (monthOfYear == 12) {
			Year++;
			monthOfYear = 1;
		} else {
			monthOfYear++;
		}
		displayMonthActivity(MODE_SET_TODAY, Year, monthOfYear, 1, CalendarMain.ACTIVITY_ANIMATE_RIGHT2LEFT);
	}

	/**
	 * Months outside 1 to 12 are ignored. Within the shown month only the cursor moves; otherwise
	 * a new Month opens in MODE_SET_DATE on the requested day.
	 */
	private void goToMonth(int year, int month, int day) {
		if ((month < 1) || (month > 12)) {
			return;
		}
		if ((monthOfYear == month) && (Year == year)) {
			setDOMToBeFocusedOnDate(year, month, day);
			if (domToBeFocused != null) {
				domToBeFocused.focusOnThis();
			}
		} else {
			btnMonthNext.setBackgroundResource(drawBtnNextMonthAct);
			btnMonthPrev.setBackgroundResource(drawBtnPrevMonthAct);
			displayMonthActivity(MODE_SET_DATE, year, month, day, CalendarMain.ACTIVITY_ANIMATE_OUTWARD);
		}
	}
	
	private void goToCurrentMonth() {
		GregorianCalendar c = new GregorianCalendar();
		
		// Calendar.MONTH plus one is compared with the 1-based monthOfYear; when the current month
		// is shown only today is refocused, otherwise it opens in MODE_SET_TODAY.
		if (((c.get(Calendar.MONTH) + 1) == monthOfYear) && (c.get(Calendar.YEAR) == Year)) {
			setDOMToBeFocusedToday();
			if (domToBeFocused != null) {
				domToBeFocused.focusOnThis();
			}
		} else {
			btnMonthNext.setBackgroundResource(drawBtnNextMonthAct);
			btnMonthPrev.setBackgroundResource(drawBtnPrevMonthAct);
			displayMonthActivity(MODE_SET_TODAY, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), CalendarMain.ACTIVITY_ANIMATE_OUTWARD);
		}
	}
	
	private void showToast(String txt) {
		
		// Cancelling the previous toast lets rapid messages replace each other.
		if (mToast != null) {
			mToast.cancel();
		}
			
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	private void printState(String txtMonth, String txtDate, int type) {
		// DAY_STATE_SHOW and DAY_STATE_ADDEV write the same two labels; any other type changes
		// nothing.
		switch (type) {
		case DAY_STATE_SHOW:
			tvCurrStateMonth.setText(txtMonth);
			tvCurrStateDay.setText(txtDate);
			break;
		case DAY_STATE_ADDEV:
			tvCurrStateMonth.setText(txtMonth);
			tvCurrStateDay.setText(txtDate);
			break;
		}
	}
	
	
	private DayOfMonth locateDOMByXY(int x, int y) {
		// Only in-month days are searched, so touches on greyed cells of neighbouring months
		// return null. Bounds are inclusive, so a point on a shared edge matches the lower day
		// first.
		DayOfMonth[] dom = dayOfMonth;
		int[] loc;
		for (int i=0; i < daysInMonth; i++) {
			loc = new int[2];
			dom[i].level_tv.getLocationOnScreen(loc);
			if ((loc[0] <= x) && ((loc[0] + dom[i].level_tv.getWidth()) >= x) && (loc[1] <= y) && ((loc[1] + dom[i].level_tv.getHeight()) >= y)) {
				return dayOfMonth[i];
			}
			
		}
		return null;
	}
	
	
	/**
	 * check if you switched month with swipe gesture
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean locateSwipeMonthAreaByXY(int x, int y) {
		int[] locArrowLeft;
		int[] locArrowRight;

		locArrowLeft = new int[2];
		locArrowRight = new int[2];

		// The box's left and top come from the previous-month button and its right and bottom from
		// the next-month button, so it covers both arrows and everything between them.
		btnMonthPrev.getLocationOnScreen(locArrowLeft);
		btnMonthNext.getLocationOnScreen(locArrowRight);

		if ((locArrowLeft[0] <= x) && ((locArrowRight[0] + btnMonthNext.getWidth()) >= x) && 
				(locArrowLeft[1] <= y) && ((locArrowRight[1] + btnMonthNext.getHeight()) >= y)) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * check if you touch Month to switch to another Month
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean locateMonthByXY(int x, int y) {
		int[] loc = new int[2];

		// True when the point lies within the month name's bounds, edges included.
		tvMonth.getLocationOnScreen(loc);
		
		if ((loc[0] <= x) && ((loc[0] + tvMonth.getWidth()) >= x) && 
				(loc[1] <= y) && ((loc[1] + tvMonth.getHeight()) >= y)) {
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * if addingEvent is set, moved-over days get marked for the new event <br/>
	 * otherwise the touched day gets the focus <br/> 
	 *  
	 * @param dom
	 */
	private boolean onTouchDOM(DayOfMonth dom, int touch_type) {
		// Null days are ignored and the method always returns false. ACTION_DOWN moves the cursor
		// to a new day and drops any pending target, ACTION_UP ends a range selection and opens
		// the editor, and ACTION_MOVE either extends the range or moves the cursor.
		if (dom != null) {
			switch (touch_type) {
			case MotionEvent.ACTION_DOWN:
				if (domInFocus != dom) {
					domToBeFocused = null;
					dom.focusOnThis();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (addingEvent) {
					addingEvent = false;
					addEditEvent();
					// Clearing domInFocus after opening the editor makes the next ACTION_DOWN
					// refocus even the same day.
					domInFocus = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (domInFocus != dom) {
					if (addingEvent) {
						addDayCalendarEvent(dom);
						// While selecting, domInFocus tracks the last day reached without drawing
						// the cursor, so each new day is added once when the finger enters it.
						domInFocus = dom;
					} else {
						domToBeFocused = null;
						dom.focusOnThis();				
					}
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				// ACTION_OUTSIDE forgets the focus only for the day it concerns.
				if (domInFocus == dom) {
					domInFocus = null;
				}
				break;
			}
			
		}
		return false;
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each item acts on the event at the long-pressed row; its position indexes
		// domInFocus.eventArray because the list adapter was built on that same array.
		AdapterView.AdapterContextMenuInfo menuInfoEdit;
		AdapterView.AdapterContextMenuInfo menuInfoDel;
		AdapterView.AdapterContextMenuInfo menuInfoClip;
		
		domToBeFocused = null;
		
		switch(item.getItemId()) {
		case CTX_MENU_EDIT_EV:
			menuInfoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (domInFocus == null) {
				return true;
			}
			// The day is refocused after the editor returns.
			domToBeFocused = domInFocus;
			windowAddEditEvent(domInFocus.eventArray.get(menuInfoEdit.position), AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
			return true;
		case CTX_MENU_DEL_EV:		
			menuInfoDel = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (domInFocus != null) {				
				HEvents evDel = domInFocus.eventArray.get(menuInfoDel.position);
				// After the delete dialog closes, whether or not anything was deleted, the month
				// reloads and the same day is refocused.
				eventDelete = new EventDelete(this, evDel, gcal, new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						domToBeFocused = domInFocus;
						readEventsForMonth(calendars, Year, monthOfYear);
					}}); 
				eventDelete.show();
			}
			return true;
		case CTX_MENU_CLIP_EV:
			menuInfoClip = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if (domInFocus != null) {
				HEvents evTmp = domInFocus.eventArray.get(menuInfoClip.position);
				// Recurrent events are not copied: a toast is shown and the clipboard emptied, so
				// no earlier copy remains to be pasted.
				if (evTmp.isRecurrent()) {
					showToast(getString(R.string.copy_recurrent_events_not_implemented));
					GeminiApp.eventClip = null;
					GeminiApp.remindersClip = null;
					iconClipboard.setVisibility(View.INVISIBLE);
					return true;
				}

				// The event and its reminders are kept in GeminiApp for pasting, and a text form
				// goes to the system clipboard.
				GeminiApp.eventClip = new HEvents(evTmp);
				GeminiApp.remindersClip = new HReminders();
				GeminiApp.remindersClip.loadReminderData(this, evTmp);
				iconClipboard.setVisibility(View.VISIBLE);
				clipboardManager.setText(GeminiApp.eventClip.convertToString(this));
				showToast(getString(R.string.clipboard_event_copied));
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * extends the day range selected for a new event
	 * @param dom
	 */
	private void addDayCalendarEvent(DayOfMonth dom) {
		if (dom == null) {
			return;
		}
		
		// The first day seeds both ends. Later days move the start back or the end forward, and a
		// day before the current end pulls the end back, so dragging back shrinks the range.
		// Example: range 5 to 10, finger on 12 gives 5 to 12; then on 7 gives 5 to 7.
		if ((dayForEventFirst != null) && (dayForEventLast != null)) {
			if (dayForEventFirst.isAfter(dom)) {
				dayForEventFirst = dom;
			}
			if (dayForEventLast.isBefore(dom)) {
				dayForEventLast = dom;
			}
			if (dom.isBefore(dayForEventLast)) {
				dayForEventLast = dom;
			}
		} else {
			dayForEventLast = dom;
			dayForEventFirst = dom;
		}
		
		// mark every day in the selected range
		for (int i=0; i < daysInMonth; i++) {
			// Days inside the range get the selection background; all others redraw their normal
			// marks, which clears days dropped from the range.
			if (((dayOfMonth[i].isAfter(dayForEventFirst)) && (dayOfMonth[i].isBefore(dayForEventLast))) ||
					(dayOfMonth[i] == dayForEventFirst) || (dayOfMonth[i] == dayForEventLast)) {
				dayOfMonth[i].colorAddEvent();
			} else {
				dayOfMonth[i].drawMarks();
			}
		}
		
		// The state line shows one day number or a span such as 5-12.
		if (dayForEventFirst == dayForEventLast) {
			printState(getString(R.string.add_event_on_day_), Integer.toString(dayForEventFirst.day_no), DAY_STATE_ADDEV);
		} else {
			printState(getString(R.string.add_event_on_day_), 
					Integer.toString(dayForEventFirst.day_no) +  "-" + Integer.toString(dayForEventLast.day_no), DAY_STATE_ADDEV);
		}
	}
	
	/**
	 * Called on ACTION_UP after a range selection: redraws every day without the cursor look,
	 * builds the event from the range and resets the selection before opening the editor.
	 */
	private void addEditEvent() {
		HEvents 	event;
		boolean		canBeFast;
		
		for (int i=0; i < daysInMonth; i++) {
			dayOfMonth[i].drawCursor(false);
		}
		if ((dayForEventFirst != null) || (dayForEventLast != null)) {
			// A single day yields an event with the same calendar as start and end; a range starts
			// on the first and ends on the last day, with the third constructor argument true.
			if (dayForEventFirst == dayForEventLast) {
				event = new HEvents(dayForEventFirst.calendar, dayForEventFirst.calendar, false, true);
				canBeFast = true;
			} else {
				event = new HEvents(dayForEventFirst.calendar, dayForEventLast.calendar, true, true);
				canBeFast = false;
			}
			
			// The first day of the range is refocused when the editor is cancelled.
			domToBeFocused = dayForEventFirst;
			
			dayForEventLast = null;
			dayForEventFirst = null;
			printState(" ", " ", DAY_STATE_NULL);
			
			if (canBeFast == true) {
				// the preference decides between the normal and the quick add dialog
				String prefString = PreferenceManager.getDefaultSharedPreferences(this).getString("add_event_default_mode", "0");
				// The preference holds "0" or "1" as text: 0 opens the full editor and 1 the short
				// one; other values match neither case.
				int prefNumber = Integer.parseInt(prefString);
				switch (prefNumber) {
				case 0:
					windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
					break;
				case 1:
					windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_SHORT);
					break;
				}
			} else {
				windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
			}
			
		}
	}
	
	 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each branch reloads the month or restores focus after a child screen returns.
		switch (requestCode) {
		case REQ_CODE_ADD_EDIT_EVENT:
			switch (resultCode) {
			case RESULT_OK:
				// On success the month reloads only when the editor returned an event extra.
				HEvents event = (HEvents) intent.getExtras().getSerializable("event");
				if (event != null) {
					readEventsForMonth(calendars, Year, monthOfYear);
				}
				break;
			// A cancelled edit drops the selection and puts the cursor back on the day it started
			// from.
			case RESULT_CANCELED:
				showToast(getString(R.string.event_not_saved));
				dayForEventLast = null;
				dayForEventFirst = null;
				if (domToBeFocused != null) {
					domToBeFocused.focusOnThis();
					domToBeFocused = null;
				}
				break;
			}
			break;
		case REQ_CODE_EVENT_DETAILS:
			readEventsForMonth(calendars, Year, monthOfYear);
			break;
		case REQ_CODE_DAY_VIEW:
			readEventsForMonth(calendars, Year, monthOfYear);
			break;
		case REQ_CODE_ADD_CALL_LOG:
			// add event from the call log entry
			switch (resultCode) {
			case RESULT_OK:
				String number = intent.getExtras().getString("call_log_number");
				String name = intent.getExtras().getString("call_log_name");
				String duration = intent.getExtras().getString("call_log_duration");
				String time = intent.getExtras().getString("call_log_time");	
				
				windowAddCallLogEvent(number, name, duration, time);
				break;
			}
			break;
		// Whatever the result, returning from preferences starts CalendarMain in normal mode and
		// closes this screen, so the grid is built again with the settings onCreate reads.
		case REQ_CODE_PREFERENCES:
			Intent calIntent = new Intent(this, CalendarMain.class);
			calIntent.putExtra("mode", CalendarMain.MODE_CALENDAR_NORMAL);
			startActivity(calIntent);
			this.finish();
			break;
		// The contact is read through the same accessor that created the pick intent.
		case REQ_CODE_CONTACT_PICK:
			switch (resultCode) {
			case RESULT_OK:
				if (contactAccessor != null) {
					ContactData cd = contactAccessor.getContactInfo(intent.getData());
					windowAddContactData(cd);
				}
				break;
			}
			break;
		// The licence dialog marks the version as seen for the changelog check and then shows the
		// changelog, completing the first-run path of showWhatsNew.
		case REQ_CODE_LICENCE_SELECT:
			setNewLastVer("lastver");
			showChangelog();
			break;
		}
	}
	
	/**
	 * Builds an event on the focused day, or a default one, with the call details in title and
	 * description; with a null name the number takes its place and the description format without
	 * a name is used.
	 */
	private void windowAddCallLogEvent(String number, String name, String duration, String time) {
		HEvents event;
		if (domInFocus == null) {
			event = new HEvents();
		} else {
			event = new HEvents(domInFocus.calendar, domInFocus.calendar, false, true);
			domToBeFocused = domInFocus;
		}
		
		String title, desc;
		if (name != null) {
			title = String.format(getString(R.string.add_special_title_txt), name);
			desc = String.format(getString(R.string.add_call_log_desc1), name, number, time, duration);
		} else {
			title = String.format(getString(R.string.add_special_title_txt), number);
			desc = String.format(getString(R.string.add_call_log_desc2), number, time, duration);
		}
		
		event.setTitle(title);
		event.setDescription(desc);
		
		windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
	}

	/**
	 * Same as windowAddCallLogEvent, but title, description and location come from the picked
	 * contact.
	 */
	private void windowAddContactData(ContactData cdata) {
		HEvents event;
		if (domInFocus == null) {
			event = new HEvents();
		} else {
			event = new HEvents(domInFocus.calendar, domInFocus.calendar, false, true);
			domToBeFocused = domInFocus;
		}
		
		String title = cdata.getFullTitle(this);
		String desc = cdata.getFullDesc(this);
		String loc = cdata.getFullLoc(this);
		
		event.setTitle(title);
		event.setDescription(desc);
		event.setLocation(loc);
		
		windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
	}
	
	
	private void onGestureMonth(int type) {
		switch (type) {
		// The first single tap on the month name shows the flip strip; the next hides it and goes
		// to the month chosen there, in the same year, on day 1.
		case GESTURE_TYPE_SHORT:
			if (flipMonthActive) {
				flipMonthActive = false;
				touchField.setVisibility(View.INVISIBLE);
				goToMonth(Year, touchFieldListener.getSelectedMonth(), 1);
			} else {
				flipMonthActive = true;
				touchField.setVisibility(View.VISIBLE);
			}
			break;
		case GESTURE_TYPE_FLING_LEFT:
			// The arrow gets its pressed look before the new month opens.
			btnMonthNext.setBackgroundResource(drawBtnNextMonthAct);
			goToNextMonth();
			break;
		case GESTURE_TYPE_FLING_RIGHT:
			btnMonthPrev.setBackgroundResource(drawBtnPrevMonthAct);
			goToPrevMonth();
			break;
		}
	}
	
	private void onGestureDOM(DayOfMonth dom, int type) {
		if (dom != null) {
			switch (type) {
			// Short taps do nothing here, since onTouchDOM already moved the cursor on
			// ACTION_DOWN.
			case GESTURE_TYPE_SHORT:
				break;
			case GESTURE_TYPE_LONG:
				// Without a clipboard event the long-pressed day becomes a one-day range, and
				// addingEvent lets later moves extend it.
				if (GeminiApp.eventClip == null) {
					// do normal add stuff
					addDayCalendarEvent(dom);
					addingEvent = true; 
				} else {
					showDialog(DIALOG_COPY_CLIP);
				}
				break;
			case GESTURE_TYPE_DOUBLE:
				showDayView(dom);
				break;
			}
		}
	}
	
	/**
	 * The day view gets a 1-based month, and the same day is refocused when it returns.
	 */
	private void showDayView(DayOfMonth dom) {
		Intent i = new Intent(this, Day.class);
		i.putExtra("year", dom.calendar.get(Calendar.YEAR));
		i.putExtra("month", dom.calendar.get(Calendar.MONTH) + 1);
		i.putExtra("day", dom.calendar.get(Calendar.DAY_OF_MONTH));
		i.putExtra("calendars", calendars);
		domToBeFocused = dom;
		
		startActivityForResult(i, REQ_CODE_DAY_VIEW);
	}
	
	
	
	
	/**
	 * Every touch first goes to onTouchDOM for the day under the finger, then to the gesture
	 * detector, whose result decides whether the event counts as consumed.
	 */
	public boolean onTouchEvent(MotionEvent me) {
        DayOfMonth dom = locateDOMByXY((int)me.getX(), (int) me.getY());
		// Recording the day lets long press and double tap, reported later by the detector, act on
		// it.
		if (dom != null) {
			onTouchDOM(dom, me.getAction());
			domGesture = dom;
		} else {
			domGesture = null;
			// a drag released off the grid ends on the last day it reached, not at a later tap
			if (me.getAction() == MotionEvent.ACTION_UP)
				onTouchDOM(domInFocus, MotionEvent.ACTION_UP);
		}
		
        return gestureScanner.onTouchEvent(me);
	}
	
	/** 
	 * This method is called from threadHandler, when parsing data. When this method is
	 * finished data will be ready to present on screen 
	 */
	private void setEventsInMonth(ArrayList<HEvents> list) {
		// One slot per possible day number, filled only for days an event touches; slots line up
		// with dayOfMonth indexes.
		evArrayHelper[] evHelper = new evArrayHelper[31];
		
		for (HEvents ev : list) {
			// Turns 1-based day numbers into a half-open index range. Example: an event from the
			// 3rd to the 5th gives evDayStart 2 and evDayEnd 5, so it is added to slots 2, 3 and
			// 4.
			int evDayStart = ev.getFirstEventDayInMonth(dayOfMonth[0].calendar) - 1; // Make scope: 0->30
			int evDayEnd = ev.getLastEventDayInMonth(dayOfMonth[0].calendar);
			for (int j = evDayStart; j < evDayEnd; j++) {
				if (evHelper[j] == null) {
					evHelper[j] = new evArrayHelper();
				}
				evHelper[j].addEvent(ev);
			}
		}
		
		// only fill the days if the day array matches the month
		if (daysInMonth != dayOfMonth.length) {
			// A null last day would mean buildMonth has not filled the array; in either case
			// nothing is distributed and only the bar is hidden.
			progressBar.setVisibility(View.INVISIBLE);
		} else if (dayOfMonth[daysInMonth - 1] == null) {
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			// Days without events are cleared so marks from an earlier read disappear.
			for (int i=0; i < daysInMonth; i++) {
				if (evHelper[i] != null) {
					dayOfMonth[i].setEventList(evHelper[i].getArray());
				} else {
					dayOfMonth[i].clrEventList();
				}
			}
			// Refocusing rebuilds the list adapter so lvDataOfDOM shows the new events of the
			// focused day.
			if (domInFocus != null) {
				domInFocus.focusOnThis();
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key opens search once per press; repeats go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			windowSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Collects one day's events while setEventsInMonth sorts events into days; its list is handed
	 * to the DayOfMonth as it is.
	 */
	class evArrayHelper {
    	ArrayList<HEvents> evListForDay = new ArrayList<HEvents>();
    	
    	public evArrayHelper() {
    	}
    	
    	public void addEvent(HEvents ev) {
    		evListForDay.add(ev);
    	}
    	
    	public ArrayList<HEvents> getArray() {
    		return evListForDay;
    	}
	}
	
	
	
	
	
	/**
	 * TouchField listener, a sensitive area for fast months flip  
	 *
	 */
	class TouchFieldListener implements View.OnTouchListener {
		/**
		 * lastY is the y at which the last month step happened, and curr_month is 0-based.
		 */
		private float lastY;
		private int action;
		/**
		 * Pixels of vertical travel needed for one month step.
		 */
		private int step = 20;
		private int curr_month;
		static final int STATE_CHANGE_VALUE  = 1;
		
		public TouchFieldListener(int curr_month) {
			this.curr_month = curr_month - 1;
			step = 20;
		}
		
		/**
		 * @return selected month, 1-12
		 */
		public int getSelectedMonth() {
			return curr_month + 1;
		}
		
		/**
		 * Moves one month back and shows its name at once, wrapping January to December; the year
		 * does not change.
		 */
		private void monthDown() {
			curr_month--;
			if (curr_month < 0) {
				curr_month = 11;
			}
			displayMonthName(curr_month);
		}
		
		private void monthUp() {
			curr_month++;
			if (curr_month > 11) {
				curr_month = 0;
			}
			
			displayMonthName(curr_month);
		}
		
		/**
		 * Consumes every event on the strip. A step needs at least step pixels from the last step
		 * point, and at most one step happens per move event. Example: down at y 100, a move to
		 * 115 changes nothing, a move to 125 steps one month back and sets lastY to 125.
		 */
		public boolean onTouch(View v, MotionEvent me) {
			action = me.getAction();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = me.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (me.getY() > lastY) {
					if (me.getY() - lastY < step) {
						break;
					}
					monthDown();
				} else {
					if (lastY - me.getY() < step) {
						break;
					}
					monthUp();
				}
				lastY = me.getY();
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			return true;
		}
	}
	
	/**
	 * One grid cell: holds its date and view and the events of its day, and derives from them the
	 * background mark and the cursor overlay.
	 */
	private class DayOfMonth {
        /**
         * Line type values are the lineMask bit sets built in initLineType: START_0 is 4|1,
         * START_1 is 4|2|1, CONT_00 is 8|1, CONT_01 is 8|2|1, CONT_10 is 8|4|1, CONT_11 is all
         * four bits, END_0 is 8|2, END_1 is 8|4|2 and NORMAL is 4|2, a one-day all-day event
         * alone. Combinations not listed draw like NONE.
         */
        public static final int LINE_COLOR_NONE    = 0;
        public static final int LINE_COLOR_NORMAL  = 6;
        public static final int LINE_COLOR_START_0 = 5;
        public static final int LINE_COLOR_START_1 = 7;
        public static final int LINE_COLOR_CONT_00 = 9;
        public static final int LINE_COLOR_CONT_01 = 11;
        public static final int LINE_COLOR_CONT_10 = 13;
        public static final int LINE_COLOR_CONT_11 = 15;
        public static final int LINE_COLOR_END_0   = 10;
        public static final int LINE_COLOR_END_1   = 14;

        
        /**
         * Events of this day in display order; replaced by setEventList and emptied by
         * clrEventList.
         */
        private ArrayList<HEvents> eventArray = null;
        
		private TextView 	level_tv;
		private boolean 	inmonth; // is day in month. important for decision tree
		private boolean		hasTimedEvent; // day has a timed one-day event
		private int 			lineType;
		private boolean 	today;
		
		final int day_no;
		final GregorianCalendar calendar;
		private int shiftY;

		/**
		 * Binds the cell to its TextView, sets the number and colours, and draws the empty mark
		 * state.
		 */
		public DayOfMonth(GregorianCalendar date, boolean inmonth, int tv_id) {
			this.inmonth	= inmonth;
			// The date is cloned because buildMonth keeps advancing the same calendar after each
			// cell; without the copy every cell would share one calendar ending on the last date.
			calendar 	= (GregorianCalendar) date.clone();
			day_no 		= calendar.get(Calendar.DAY_OF_MONTH);
			
			level_tv = (TextView) findViewById(tv_id);
			level_tv.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));

			if (inmonth == true) {
				level_tv.setTextColor(drawColorDOMTxtNormal);
			} else {
				level_tv.setTextColor(drawColorDOMTxtGreyed);
			}
			// Keyboard focus reaching the cell, for instance through the D-pad links set by
			// buildMonth, moves the cursor here too.
			level_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						focusOnThis();
					}
				}
			});
			
			eventArray = new ArrayList<HEvents>();

			lineType = LINE_COLOR_NONE;
			hasTimedEvent = false;
			drawMarks();
			shiftY = 0;
			if (tfDOM != null) {
				level_tv.setTypeface(tfDOM);
			}
			// A non-transparent theme colour overrides the colour set above for in-month days.
			if ((textColorDOM != Color.TRANSPARENT) && (inmonth == true)) {
				level_tv.setTextColor(textColorDOM);
			}	
		}
		
		private void setTodayFlag() {
			today = DateUtils.isToday(calendar.getTimeInMillis());
		}
		
		public void setShiftY(int shift) {
			shiftY = shift;
		}
		
		/**
		 * Checks the events of this day and sets the line type used for the 
		 * background marks (start, continuation, end) and the timed event dot. 
		 * Bits: 8 = continues from a previous day, 4 = starts here, 
		 * 2 = ends here, 1 = continues to the next day.
		 */
		private void initLineType() {
			// Worked example: a timed event from 22:00 on the 3rd to 02:00 on the 5th gives 4|1 =
			// 5 on the 3rd, 8|1 = 9 on the 4th and 8|2 = 10 on the 5th. A timed event within one
			// day only sets hasTimedEvent.
			int 			lineMask = 0;
			lineType = LINE_COLOR_NONE;
			hasTimedEvent = false;
			
			if ((eventArray != null) && (eventArray.size() > 0)) {
				// get line status
				GregorianCalendar day_start = (GregorianCalendar) calendar.clone();
				// Midnight at the start of this day; day_end_long below is one millisecond before
				// the next midnight.
				day_start.set(Calendar.HOUR_OF_DAY, 0);
				day_start.set(Calendar.MINUTE, 0);
				day_start.set(Calendar.SECOND, 0);
				day_start.set(Calendar.MILLISECOND, 0);
				long day_start_long = day_start.getTimeInMillis();
				
				GregorianCalendar day_end = (GregorianCalendar) day_start.clone();
				day_end.add(GregorianCalendar.DAY_OF_MONTH, 1);
				long day_end_long = day_end.getTimeInMillis() - 1;
			
				for(HEvents ev : eventArray) { // foreach
					// Events hidden from the month view neither mark the day nor set the dot.
					if (ev.showInMonthView() == false) {
						continue;
					}
					
					if ((ev.getAllDay() == true) && (ev.getOneDay() == true)) { // all day, one day
						lineMask |= 4;
						lineMask |= 2;
					} else if ((ev.getAllDay() == false) && (ev.getOneDay() == true)) {
						hasTimedEvent = true;
					} else {
						GregorianCalendar ev_start;
						GregorianCalendar ev_end;	
						// all day events: copy the times into local calendars 
						// and end them one millisecond earlier
						if (ev.getAllDay() == true) { 
							// Fields are copied into fresh calendars in the default time zone, so
							// the event's own calendars stay untouched and comparisons use the
							// same wall-clock date as the day.
							ev_start = new GregorianCalendar();
							ev_end   = new GregorianCalendar();
							
							GregorianCalendar tmpEv = ev.getStartTime(); // this way we don't modify allDay
							ev_start.set(Calendar.YEAR, tmpEv.get(Calendar.YEAR));
							ev_start.set(Calendar.MONTH, tmpEv.get(Calendar.MONTH));
							ev_start.set(Calendar.DAY_OF_MONTH, tmpEv.get(Calendar.DAY_OF_MONTH));
							ev_start.set(Calendar.HOUR_OF_DAY, tmpEv.get(Calendar.HOUR_OF_DAY));
							ev_start.set(Calendar.MINUTE, tmpEv.get(Calendar.MINUTE));
							ev_start.set(Calendar.SECOND, tmpEv.get(Calendar.SECOND));
							ev_start.set(Calendar.MILLISECOND, tmpEv.get(Calendar.MILLISECOND));
							
							tmpEv = ev.getEndTime(); // this way we don't modify allDay
							ev_end.set(Calendar.YEAR, tmpEv.get(Calendar.YEAR));
							ev_end.set(Calendar.MONTH, tmpEv.get(Calendar.MONTH));
							ev_end.set(Calendar.DAY_OF_MONTH, tmpEv.get(Calendar.DAY_OF_MONTH));
							ev_end.set(Calendar.HOUR_OF_DAY, tmpEv.get(Calendar.HOUR_OF_DAY));
							ev_end.set(Calendar.MINUTE, tmpEv.get(Calendar.MINUTE));
							ev_end.set(Calendar.SECOND, tmpEv.get(Calendar.SECOND));
							// Pulling the end back one millisecond makes an end at midnight of the
							// next day equal the last day's day_end_long, so that day is not
							// flagged as continuing.
							ev_end.set(Calendar.MILLISECOND, tmpEv.get(Calendar.MILLISECOND) - 1);
							
						} else {
							ev_start = ev.getStartTime();
							ev_end   = ev.getEndTime();
						}
						
						long ev_start_long = ev_start.getTimeInMillis();
						long ev_end_long   = ev_end.getTimeInMillis();
						
						if (ev_start_long < day_start_long) {
							// continues from a previous day
							lineMask |= 8;
						}
						// Starting on this day only counts as a start mark when the event runs
						// past the day's end.
						if ((ev_start_long >= day_start_long) && (ev_end_long > day_end_long)) {
							// starts here
							lineMask |= 4;
						}
						
						if (ev_start_long < day_start_long) {
							// ends here
							if (ev_end_long < day_end_long) {
								lineMask |= 2;
							}
						}
						if (ev_end_long > day_end_long) {
							// continues to the next day
							lineMask |= 1;
						}
					}
				}
				// Only set when the day has events; with an empty list it stays LINE_COLOR_NONE.
				lineType = lineMask;
			}
		}
		
		/**
		 * event list changed, refresh everything
		 */
		public void recalcEvents () {
			// The line type and dot are derived first so drawMarks draws from the new values.
			initLineType();
			drawMarks();
		}
		
		public void setEventList(ArrayList<HEvents> eventArray) {
			// The list is stored as passed and sorted in place before the marks are recomputed.
			this.eventArray = eventArray;
			HEvents.sortEvents(this.eventArray);
			recalcEvents();
		}
		
		public void clrEventList() {
			eventArray.clear();
			recalcEvents();
		}
		
		public void focusOnThis() {
			// The single cursor image is shared by all days, so the previous day is redrawn
			// without it before this one takes it. The event list, its context menu and its click
			// handler are rebuilt for this day each time.
			if (domInFocus != null) {
				domInFocus.drawCursor(false);
			}
			drawCursor(true);
			domInFocus = this;
			showDayDescription();
			level_tv.requestFocus();
			
			// show the events of this day
			lvDataOfDOM.setAdapter(new DOMEventAdapter(Month.this, eventArray));
			
			// The entries added here are dispatched by onContextItemSelected.
			lvDataOfDOM.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {    	
			    	menu.setHeaderTitle(getString(R.string.select_option));
			    	menu.add(1, CTX_MENU_EDIT_EV, 0, R.string.edit_event);
			    	menu.add(1, CTX_MENU_DEL_EV, 0, R.string.delete_event);
			    	menu.add(1, CTX_MENU_CLIP_EV, 0, R.string.copy_to_clipboard);  	
			    }
			});
			
			// A tapped row opens its event details; the month reloads and the same day is
			// refocused when details return.
			lvDataOfDOM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView parent, View v, int position, long id) {
			    	if (domInFocus == null) {
			    		Log.e(TAG, "domInFocus==null !");
			    		return;
			    	}
			    	domToBeFocused = domInFocus;
			    	
			    	// The position is checked against the current list before use.
			    	if ((domInFocus.eventArray == null) || (domInFocus.eventArray.size() <= position)) { 
			    		Log.e(TAG, "domInFocus.eventArray empty or smaller than should be !");
			    		return;
			    	}
			    	
    				
	    			Intent intent = new Intent(Month.this, EventDetails.class);
    		        intent.setAction("com.velnero.calendar.VIEW");
    		        intent.putExtra("event", domInFocus.eventArray.get(position));
    		        intent.putExtra("calendars", calendars);
    				
    				startActivityForResult(intent, REQ_CODE_EVENT_DETAILS);
			    	
			    }
			});
		}

		
		public void colorAddEvent() {
			level_tv.setBackgroundResource(R.drawable.c_dayc1);
		}
		
		/**
		 * Out-of-month days only get the greyed colour. For an in-month day the shared overlay is
		 * sized to the cell and placed at its position, converting screen y into globalView
		 * coordinates and adding shiftY. Focus on today hides the today marker; an unfocused today
		 * gets the today marker.
		 */
		public void drawCursor(boolean inFocus) {
			int[] loc = new int[2];
			setTodayFlag();
			if (inmonth == false) {
				// day outside the month: greyed
				level_tv.setTextColor(drawColorDOMTxtGreyed);
			} else {
				level_tv.getLocationOnScreen(loc);
				int width = level_tv.getWidth();
				int height = level_tv.getHeight();
					
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height); 
				if (inFocus == true) {
					dayCurrentImg.setLayoutParams(params);
					params.setMargins(loc[0], loc[1] - getYAxisOffset() + shiftY, 0, 0);
					dayCurrentImg.setLayoutParams(params);
					dayCurrentImg.setVisibility(View.VISIBLE);
					level_tv.setTextColor(drawColorDOMTxtNormal);
					
					if (today == true) {
						dayTodayImg.setVisibility(View.INVISIBLE);
					}
				} else if (today == true) {
					dayTodayImg.setLayoutParams(params);
					params.setMargins(loc[0], loc[1] - getYAxisOffset() + shiftY, 0, 0);
					dayTodayImg.setLayoutParams(params);
					dayTodayImg.setVisibility(View.VISIBLE);
					level_tv.setTextColor(drawColorDOMTxtToday);
				} else {
					level_tv.setTextColor(drawColorDOMTxtNormal);
				}
			}
		}
		
		/**
		 * draws the background marks of the day according to the line type 
		 * and whether the day has a timed event
		 */
		public void drawMarks() {
			// Picks the background from the line type, using the dotted drawable when the day also
			// has a timed one-day event; LINE_COLOR_NONE and unlisted values show only the dot or
			// the empty mark.
			boolean dot = hasTimedEvent;
			switch (lineType) {
			case LINE_COLOR_START_0:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineStart0D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineStart0);
				}
				break;
			case LINE_COLOR_START_1:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineStart1D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineStart1);
				}
				break;
			case LINE_COLOR_CONT_00:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineCont00D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineCont00);
				}
				break;
			case LINE_COLOR_CONT_01:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineCont01D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineCont01);
				}
				break;		
			case LINE_COLOR_CONT_10:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineCont10D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineCont10);
				}
				break;	
			case LINE_COLOR_CONT_11:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineCont11D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineCont11);
				}
				break;
			case LINE_COLOR_END_0:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineEnd0D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineEnd0);
				}
				break;
			case LINE_COLOR_END_1:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineEnd1D);
				} else {
					level_tv.setBackgroundResource(drawIdentDLineEnd1);
				}
				break;
			case LINE_COLOR_NORMAL:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDLineD);
				} else {
					level_tv.setBackgroundResource(drawIdentDLine);
				}
				break;
			case LINE_COLOR_NONE:
			default:
				if (dot) {
					level_tv.setBackgroundResource(drawIdentDayDotR);
				} else {
					level_tv.setBackgroundResource(drawIdentDayDotNull);
				}
				break;
			}
		}
		
		/**
		 * Compare full calendar times; the cells come from one calendar moved a day at a time, so
		 * they share the time of day and the comparison is by date.
		 */
		boolean isBefore(DayOfMonth dom) {
			return calendar.before(dom.calendar);
		}
		
		boolean isAfter(DayOfMonth dom) {
			return calendar.after(dom.calendar);
		}
		
		/**
		 * Used by onResume to redraw each day against the current cell positions.
		 */
		void refreshCursor() {
			if (domInFocus == this) {
				drawCursor(true);
			} else {
				drawCursor(false);
			}
		}
		private void showDayDescription () {
			printState(currMonthString, Integer.toString(day_no), DAY_STATE_SHOW);
		}
	}
	
	/**
	 * Builds the rows of lvDataOfDOM, one per event of the focused day.
	 */
	private class DOMEventAdapter extends ArrayAdapter<HEvents> {
		Activity 			context;
		ArrayList<HEvents> 	list;

		DOMEventAdapter(Activity context, ArrayList<HEvents> list) {
			super(context, R.layout.dom_event, list);

			this.context = context;
			this.list = list;
		}
		
		void displaySecondLine(TextView tv2line, String str) {
			tv2line.setVisibility(View.VISIBLE);
			tv2line.setTextColor(drawColorEventDetails);
			tv2line.setTextSize(fontSizeEventDesc);
			tv2line.setMaxLines(1);
			tv2line.setText(str);
		}
		
		void hideSecondLine(TextView tv2line) {
			tv2line.setVisibility(View.GONE);
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent)  {
			LayoutInflater inflater = context.getLayoutInflater();
			// Each call inflates a fresh row; convertView is not reused.
			View row = inflater.inflate(R.layout.dom_event, null);
			
			String str;
			boolean showTime = true;
			
			HEvents event = list.get(position);
			
			// do for both time and counter
			GregorianCalendar time_start = event.getStartTime();		

			// second row
			TextView tv2line = (TextView) row.findViewById(R.id.description_item);
			
			ImageView iv3 = (ImageView) row.findViewById(R.id.dom_icon3);
			iv3.setImageResource(R.drawable.icon_empty);
			
			ImageView arrowLeft = (ImageView) row.findViewById(R.id.dom_icon_arrow_left);
			ImageView arrowRight = (ImageView) row.findViewById(R.id.dom_icon_arrow_right);
			
			// Arrows mark events that began before (left) or end after (right) the focused day; a
			// left arrow also replaces the start time with "...", since that time belongs to an
			// earlier day.
			if (domInFocus != null) {
				GregorianCalendar ev_start = event.getStartTime();
				GregorianCalendar ev_end = event.getEndTime();
				GregorianCalendar day = domInFocus.calendar;
				if ((ev_start.get(Calendar.YEAR) == day.get(Calendar.YEAR)) 
						&& (ev_start.get(Calendar.MONTH) == day.get(Calendar.MONTH))
						&& (ev_start.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) ) {
					arrowLeft.setVisibility(View.GONE);
				} else {
					arrowLeft.setVisibility(View.VISIBLE);
					showTime = false;
				}
				if ((ev_end.get(Calendar.YEAR) == day.get(Calendar.YEAR)) 
						&& (ev_end.get(Calendar.MONTH) == day.get(Calendar.MONTH))
						&& (ev_end.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) ) {
					arrowRight.setVisibility(View.GONE);
				} else {
					arrowRight.setVisibility(View.VISIBLE);
				}
			}
			
			// All-day rows show no time and use the all-day background colour.
			if (event.getAllDay() == true) {
				str = "";
				row.setBackgroundColor(drawColorDOMDetBkgAllDay);
			} else if (showTime) {
				// 24-hour times are zero-padded, so 7:05 shows as 07:05.
				if (clock24h == true) {
					String shour = (time_start.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + time_start.get(Calendar.HOUR_OF_DAY) : "" + time_start.get(Calendar.HOUR_OF_DAY));
					String smin = (time_start.get(Calendar.MINUTE) < 10 ? "0" + time_start.get(Calendar.MINUTE) : "" + time_start.get(Calendar.MINUTE));
					str = shour + ":" + smin;
				} else {
					// 12-hour form: hour 0 shows as 12a, 12 as 12p and 13 as 1p; the hour is not
					// padded but minutes are, so 21:05 shows as 9:05p.
					int curr_hour24 = time_start.get(Calendar.HOUR_OF_DAY);
					String shour, ampm;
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
						shour = ""+ (curr_hour24 - 12);
						ampm = "p";
					}
					
					String smin = (time_start.get(Calendar.MINUTE) < 10 ? "0" + time_start.get(Calendar.MINUTE) : "" + time_start.get(Calendar.MINUTE));
					str = shour + ":" + smin + ampm;
				}
			} else {
				str = "...";
			}
			
			TextView tvcalendar = (TextView) row.findViewById(R.id.strapColorDOM);
			// The strip beside the row shows the event's calendar colour.
			tvcalendar.setBackgroundColor(event.getCalendarColor(calColorWWW));
			
			// do time
			TextView tvtime = (TextView) row.findViewById(R.id.time_item);
			tvtime.setText(str);
			tvtime.setTextColor(drawColorEventDetails);
						
			// do title
			TextView tvtitle = (TextView) row.findViewById(R.id.title_item);
			tvtitle.setTextSize(fontSizeEventTitle);
			tvtitle.setTextColor(drawColorEventDetails);
			if (event.getAllDay() == true) {
				// All-day titles are limited to the screen width minus 110 pixels.
				tvtitle.setMaxWidth(screenWidth - 110);
			}
			
			// The second line shows the description, or else the location; without either, the
			// title may use two lines.
			if (event.hasDesc()) {
				tvtitle.setMaxLines(1);
				str = event.getDesc();
				displaySecondLine(tv2line, str);
			} else if (event.hasLocation()) {
				tvtitle.setMaxLines(1);
				str = event.getLocation();
				displaySecondLine(tv2line, str);
			} else {
				tvtitle.setMaxLines(2);
				hideSecondLine(tv2line);
			}
			
			str = event.getTitle();
			tvtitle.setText(str);
			
			
			// do icons
			ImageView iv1 = (ImageView) row.findViewById(R.id.dom_icon1);
			// Alarm and recurrence icons use the theme drawables chosen in initIdentViews, or the
			// empty icon.
			if (event.hasAlarms()) {
				iv1.setImageResource(drawIdentIconAlarm);
			} else {
				iv1.setImageResource(R.drawable.icon_empty);
			}
			
			ImageView iv2 = (ImageView) row.findViewById(R.id.dom_icon2);
			if (event.isRecurrent()) {
				iv2.setImageResource(drawIdentIconRecc);
			} else {
				iv2.setImageResource(R.drawable.icon_empty);
			}
			
			return row;
		}
	}
}
