/*
 * Drives a screen for creating or editing one calendar event. It reads the event and the calendar
 * list from the launching intent, binds them to flipper-style date and time fields, a repeat-type
 * spinner, reminder rows and a calendar spinner, and on save writes the result through GCalendar.
 * Touching a date, time or repeat field marks it active and shows a touch strip; vertical drags on
 * that strip go through ViewController.timeIncrement/timeDecrement, which step the active
 * FlipperDate or RepeatClass field and keep start, end and duration consistent. RepeatClass holds
 * the period, the occurrence count and the until date and previews the last occurrence, while
 * buildRecurrence turns the chosen type into a rule string at save time. The dateStart, dateEnd
 * and repeatObject fields are shared by all these parts, so onCreate creates repeatObject before
 * initControlls builds the two flippers.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AddCalendarEvent extends Activity {

    /**
     * With LOGLEVEL 2 both WARN and DEBUG come out true; they are computed once when the class
     * loads, so changing LOGLEVEL later does not change them.
     */
    private static final String TAG = "AddCalEvent";
    static public int LOGLEVEL = 2;
    static public boolean WARN = LOGLEVEL > 1;
    static public boolean DEBUG = LOGLEVEL > 0;

    /**
     * Couples the start and end flippers, the all-day and period checkboxes and the duration
     * label; created in onCreate as soon as the two checkboxes are found, because its constructor
     * sets their state.
     */
    ViewController vControll;

    /**
     * Layout modes read from the "mode" extra of the edit intent; SHORT makes hideControls remove
     * the end date and times, description, location, the all-day box and the repeat section, while
     * NORMAL leaves everything shown.
     */
    public static final int ADD_EVENT_MODE_NORMAL = 0;
    public static final int ADD_EVENT_MODE_SHORT = 1;
    /**
     * Ids for showDialog and onCreateDialog; the two recurrence dialogs differ in which editing
     * choices they offer, depending on whether the event has a sync id.
     */
    private static final int DIALOG_RECURR_EVENT_NOT_SYNCED = 1;
	private static final int DIALOG_RECURR_EVENT_SYNCED = 2;
    private static final int DIALOG_PLAIN_TEXT_DATA = 3;
	private static final int DIALOG_START_TIME_PICKER = 4;
	private static final int DIALOG_END_TIME_PICKER = 5;

    /**
     * Options menu ids; MENU_SAVE acts as save or as cancel depending on backButtonCancels.
     */
    private static final int MENU_TODAY = Menu.FIRST;
	private static final int MENU_SAVE = Menu.FIRST + 1;

    private static final int REQ_CODE_ADD_ATTENDEE_BOOK = 1;
	/**
	 * Visibility states for showRepeatComponents: OFF hides period, weekday table and until
	 * section; ON shows only the until section; ON_COUNTER adds the period field; ON_BYWEEK adds
	 * the weekday table as well.
	 */
	private static final int REPEAT_STATE_OFF = 0;
	private static final int REPEAT_STATE_ON = 1;
	private static final int REPEAT_STATE_ON_COUNTER = 2;
	private static final int REPEAT_STATE_ON_BYWEEK = 3;
    /**
     * Repeat types match the row order that fillSpinnerRepeatType builds when no extra first row
     * is present, so a spinner position is used directly as a type, e.g. position 4 is weekly.
     */
    private static final int REPEAT_TYPE_ONETIME = 0;
    private static final int REPEAT_TYPE_DAILY = 1;
    private static final int REPEAT_TYPE_WEEKDAY = 2;
    private static final int REPEAT_TYPE_BY_DOW = 3;
    private static final int REPEAT_TYPE_WEEKLY = 4;
    private static final int REPEAT_TYPE_MONTHLY_DOW = 5;
    private static final int REPEAT_TYPE_MONTHLY_DOW_LAST = 6;
    private static final int REPEAT_TYPE_MONTHLY = 7;
    private static final int REPEAT_TYPE_YEARLY = 8;

    /**
     * Static, so every instance of this activity shares it; getDataFromIntent sets it before
     * anything else reads it.
     */
    private static GCalendarIds calendars;

	private EditText editTitle;
	private EditText editLocation;
	private EditText editDesc;
	private TextView tvFlipperStartYear;
	private TextView tvFlipperStartMonth;
	private TextView tvFliperStartDay;
	private TextView tvFlipperStartHour;
	private TextView tvFlipperStartMin;
	private TextView tvFlipperEndYear;
	private TextView tvFlipperEndMonth;
	private TextView tvFlipperEndDay;
	private TextView tvFlipperEndHour;
	private TextView tvFlipperEndHour2;
	private TextView tvFlipperEndMin;
	private TextView tvFlipperEndMin2;
	private TextView tvFlipperRepeatPeriod;
	private TextView tvRepeatPeriodType;
	private TextView tvDuration;
	private TextView tvStartTimeAmPm;
	private TextView tvEndTimeAmPm1;
	private TextView tvEndTimeAmPm2;
	private TextView tvDateSpacer1;
	private TextView tvDateSpacer2;
	private TextView tvDateSpacer3;
	private TextView tvDateSpacer4;
	private TextView tvDateSpacer5;
	private TextView tvDateSpacer6;
	private TextView startDOW;
	private TextView endDOW;
	private TextView tvFlipperRepeatUntilDateYear;
	private TextView tvFlipperRepeatUntilDateMonth;
	private TextView tvFlipperRepeatUntilTimes;
	private TextView tvFlipperRepeatUntilDateDay;
	private TextView tvRepeatUntilTimesDate;
	private TextView tvRepeatUntilDateDOW;

	private CheckBox checkUntilDate;
	private CheckBox checkUntilTimes;
	private CheckBox chbAllDay;
	private CheckBox chbPeriod;
	private CheckBox checkRByWeek1;
	private CheckBox checkRByWeek2;
	private CheckBox checkRByWeek3;
	private CheckBox checkRByWeek4;
	private CheckBox checkRByWeek5;
	private CheckBox checkRByWeek6;
	private CheckBox checkRByWeek7;

	private TextView tvRByWeek1;
	private TextView tvRByWeek2;
	private TextView tvRByWeek3;
	private TextView tvRByWeek4;
	private TextView tvRByWeek5;
	private TextView tvRByWeek6;
	private TextView tvRByWeek7;

	private Spinner spnRepeatType;
	private Spinner spnCalendar;
	private LinearLayout llHolderStartTime1;
	private LinearLayout llHolderEndTime1;
	private LinearLayout llHolderEndTime2;
	private LinearLayout llHolderEndDate;
	private LinearLayout llHolderRepeatPeriod;
	private LinearLayout llHolderRepeatUntilDate;
	private LinearLayout llHolderRepeatUntilTimes;
	private LinearLayout llAttendees;
	private LinearLayout llContainerAttendees;
	private LinearLayout llAdContainer;
	private LinearLayout llReminders;

	private Button btnSave;
	private Button btnToday;
	private Button btnAddReminder;
	private Button timezoneButton;
	private AlertDialog timezoneDialog;

	private ImageView touchField;
	private RelativeLayout rlContainerDesc;
	private RelativeLayout rlContainerLocation;
	private RelativeLayout rlContainerRepeatMAIN;
	private RelativeLayout rlContainerRepeatUntil;
	private TableLayout tlContainerRepeatByWeekDays;

	/**
	 * repeatObject is built once in onCreate, while dateStart and dateEnd are created inside
	 * ViewController.initControlls and replaced by new objects whenever it runs again, e.g. after
	 * the Today button.
	 */
	private RepeatClass repeatObject;
	private FlipperDate dateStart;
	private FlipperDate dateEnd;
	/**
	 * Replaced by the shared clip for edit intents, and rebuilt from the reminder rows at save
	 * time when they changed.
	 */
	private HReminders reminders = new HReminders();

	private ReminderComponent reminderComponent;
	private HEvents event;
	/**
	 * Stays null unless the user chose to edit future occurrences; then it holds a copy of the old
	 * series cut at the new start and is saved next to event.
	 */
	private HEvents event2; // helper for editing recurrences

	private ArrayAdapter<String> adapterRepeatType;
	private ArrayAdapter<String> adapterCalendars;
	private ArrayList<String> arrayRepeatTypes;
	private ArrayList<String> arrayCalendarNames;

	/**
	 * Drawable ids picked by initIdentViews for the active theme: drawIdentButtonIx goes to
	 * ReminderComponent and drawIdentButtonPlus becomes the background of the add-reminder button.
	 */
	private int drawIdentButtonIx;
	private int drawIdentButtonPlus;
	/**
	 * One of the ADD_EVENT_MODE values; only the edit intent sets anything other than NORMAL.
	 */
	private int mode;
	private String eventTimezone;
	/**
	 * Currently chosen repeat row; repeatTypeSelected ignores a selection equal to it, and stores
	 * the type number after removing the extra-row offset.
	 */
	private int repeatTypePosition;
	/**
	 * Index in the active calendar list; compared with new spinner positions so picking the same
	 * calendar again does not count as a change.
	 */
	private int calendarPosition;
	private int textColorData;
	private int textColorLabel;
	private TouchFieldListener touchFieldListener = null;
	/**
	 * Calendar the event is saved into; set by fillSpinnerCalendar and calendarSelected and
	 * applied to the event in saveAndQuit.
	 */
	private HCalendars activeCalendar;

    /**
     * Read from GeminiApp.getAnticFlag in onCreate; when it is false, existing events lose some
     * controls and the ad container is filled.
     */
    private boolean antic = false;
    /**
     * True only for an existing recurring event with antic false; it greys out the dates, times,
     * all-day, period and Today controls. unregCalendarChLimit does the same for the calendar
     * spinner on any existing event.
     */
    private boolean unregRecurrLimit = false;
	private boolean unregCalendarChLimit = false;
	/**
	 * Set once the user picks a different calendar or repeat type; letMeOut counts either as a
	 * change, and saveAndQuit uses them to decide on deletion and on rewriting the recurrence.
	 */
	private boolean flchCalendar = false;
	private boolean flchRepeat = false;
	private boolean flchRepeatBlock = true;
	/**
	 * Only consulted when the save button acts as cancel; false hides it with INVISIBLE, so its
	 * layout space stays.
	 */
	private boolean showCancelButton;

    private Toast mToast;

    // display format preferences:
	private static String dateSpacer = ".";

	/**
	 * Static so nested classes such as RepeatClass.DowTableFill can read them as
	 * AddCalendarEvent.firstDOWMonday; onCreate overwrites them from Preferences each time the
	 * activity starts.
	 */
	private static boolean dayFirst = true;
	private static boolean clock24h = true;
	private static boolean firstDOWMonday = true;
	private static boolean backButtonCancels = true;

    /**
     * True while the repeat spinner has an extra first row for the existing event's recurrence;
     * every other row index is then one above its type.
     */
    private boolean repeatTypeExtraField;
    /**
     * Text from an ACTION_SEND intent, kept until the user picks in the dialog whether it goes to
     * title, description or location.
     */
    private String plainTextReceived = null;
	/**
	 * Blocks a second saveAndQuit run from a repeated button or key press while the first is still
	 * writing.
	 */
	private boolean saveLock = false;

	/**
	 * Fills event, calendars and mode from the launching intent and returns false for any action
	 * or type it cannot handle, which makes onCreate finish. The custom EDIT action carries a
	 * serialized event and calendar set; ACTION_SEND with text/plain starts a blank event and asks
	 * where the text should go; ACTION_EDIT builds the event from the intent. The last two read
	 * the calendar list through GCalendar and fail when it comes back null.
	 */
	private boolean getDataFromIntent(){

		boolean ok = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		String mimeType = intent.getType();

		// check if there is something like edit event
		if("com.velnero.calendar.EDIT".equals(action)){
			Bundle bundle = intent.getExtras();

			// The edit bundle carries the event, the calendar set and the layout mode; reminders
			// are taken from the shared clip on GeminiApp, not from the bundle.
			event = (HEvents) bundle.getSerializable("event");
			calendars = (GCalendarIds) bundle.getSerializable("calendars");
			mode = bundle.getInt("mode");
			reminders = GeminiApp.remindersClip;
			ok = true;

		} else if(Intent.ACTION_SEND.equals(action)){
			if("text/plain".equals(mimeType)){
				// The dialog's choice handler copies plainTextReceived into a field; it is stored
				// below, before the user can answer.
				showDialog(DIALOG_PLAIN_TEXT_DATA);
				event = new HEvents();

				GCalendar gcal = new GCalendar(this);
				calendars = gcal.readCalendars(true);

				if(calendars != null){
					mode = ADD_EVENT_MODE_NORMAL;

					// A missing text extra leaves plainTextReceived null, and the dialog handlers
					// then copy nothing.
					CharSequence text = intent.getCharSequenceExtra("android.intent.extra.TEXT");
					if(text != null){
						plainTextReceived = text.toString();
					}
					ok = true;
				}
 			} else {
				ok = false;
			}

		} else if(Intent.ACTION_EDIT.equals(action)){

			// Built from the intent itself; the layout mode is always NORMAL on this path.
			event = new HEvents(this,intent);

			GCalendar gcal = new GCalendar(this);
			calendars = gcal.readCalendars(true);

			if(calendars != null){
				mode = ADD_EVENT_MODE_NORMAL;
				ok = true;
			}
		}
		else {
			ok = false;
		}
		return ok;
	}


	/*
	 * builds a "(GMT+h:mm) name" row for the given timezone id
	 */
	private String tzRow(String id, String cName) {
		
		// Uses the zone's offset at this moment, so any daylight saving in effect now is included.
		// For an offset of -19800000 ms the hours are 19800000/3600000 = 5 and the minutes
		// 19800000/60000 = 330, 330 % 60 = 30, giving "(GMT-5:30) name"; a zero offset gives
		// "(GMT+0:00) name".
		TimeZone tz = TimeZone.getTimeZone(id);
		int offset = tz.getOffset(System.currentTimeMillis()); // offset in
																// millis
		int absOffset = Math.abs(offset);
		int min = 0;

		StringBuilder name = new StringBuilder();
		name.append("GMT");

		if (offset < 0) {
			name.append('-');
		}else {
			name.append('+');
		}
		name.append((absOffset) / 3600000); // append hours part
		name.append(':');
		min = (absOffset) / 60000;
		min %= 60;
		// Minutes are padded to two digits but hours are not, e.g. nine hours gives "GMT+9:00".
		if (min < 10) {
			name.append('0');
		}
		name.append(min); // append minutes part
		// The opening parenthesis is inserted at the front only after the whole offset is built.
		name.insert(0, "(");
		name.append(") ");
		name.append(cName);

		return name.toString();
	}


	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in a fixed order: theme, preferences, checkboxes and ViewController,
        // listeners, spinners, the repeat section, then the flippers through initControlls and
        // finally the recurrence question for existing series. Several steps rely on earlier ones,
        // e.g. repeatObject must exist before initControlls, and dateStart must exist before
        // repeatObject.setStartDate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcalevent);
        // On bad intent data a toast is shown and the activity finishes; everything in the else
        // branch runs only when event and calendars were filled.
        boolean ok = getDataFromIntent();
        if(!ok){
        	showToast(getString(R.string.wrong_intent_data));
        	finish();
        } else {

            event2 = null;

			// The theme is applied first because initIdentViews sets the drawable ids and colors
			// used further down, e.g. for the add-reminder button.
			int theme = Preferences.getPrefTheme();
			initIdentViews(theme);

			// read preferences ********************************
			
			dateSpacer 			= Preferences.getPrefDateSpacer();	
			// Read into the static fields before any view is filled, since the date spacer, the
			// day/month order, the AM/PM labels and the week start all depend on them.
			dayFirst 			= Preferences.getPrefDayFirst();
			clock24h 			= Preferences.getPrefClock24();
			firstDOWMonday 		= Preferences.getPrefIsFirstDOWMonday();
			backButtonCancels 	= Preferences.getPrefBackButtonCancels();
			// *************************************************

			chbAllDay = (CheckBox) findViewById(R.id.chBoxAllday);
			chbPeriod = (CheckBox) findViewById(R.id.chBoxPeriod);
			// Constructed before the checkbox listeners below are attached, so its setChecked
			// calls do not reach chbAlldaySet or chbPeriodSet.
			vControll = new ViewController(event.getAllDay(), event.getOneDay());
			touchField = (ImageView) findViewById(R.id.touchField);

			btnSave = (Button) findViewById(R.id.buttSave);
			btnToday = (Button) findViewById(R.id.buttToday);
			btnAddReminder = (Button) findViewById(R.id.buttAddReminder);

			startDOW = (TextView) findViewById(R.id.tvStartDOW);
			endDOW = (TextView) findViewById(R.id.tvEndDOW);
			tvRepeatUntilDateDOW = (TextView) findViewById(R.id.tvRepeatUntilDateDOW);

			llHolderStartTime1 = (LinearLayout) findViewById(R.id.llHolderStartTime1);
			llHolderEndTime1 = (LinearLayout) findViewById(R.id.llHolderEndTime1);
			llHolderEndDate = (LinearLayout) findViewById(R.id.llHolderEndDate);
			llHolderEndTime2 = (LinearLayout) findViewById(R.id.llHolderEndTime2);
			editTitle = (EditText) findViewById(R.id.editTitle);
			rlContainerDesc = (RelativeLayout) findViewById(R.id.rlContainerDesc);
			editDesc = (EditText) findViewById(R.id.editDesc);
			rlContainerLocation = (RelativeLayout) findViewById(R.id.rlContainerLocation);
			editLocation = (EditText) findViewById(R.id.editLocation);

			tvDateSpacer1 = (TextView) findViewById(R.id.tvDateSpacer1);
			tvDateSpacer1.setText(dateSpacer);
			tvDateSpacer2 = (TextView) findViewById(R.id.tvDateSpacer2);
			tvDateSpacer2.setText(dateSpacer);
			tvDateSpacer3 = (TextView) findViewById(R.id.tvDateSpacer3);
			tvDateSpacer3.setText(dateSpacer);
			tvDateSpacer4 = (TextView) findViewById(R.id.tvDateSpacer4);
			tvDateSpacer4.setText(dateSpacer);
			tvDateSpacer5 = (TextView) findViewById(R.id.tvDateSpacer5);
			tvDateSpacer5.setText(dateSpacer);
			tvDateSpacer6 = (TextView) findViewById(R.id.tvDateSpacer6);
			tvDateSpacer6.setText(dateSpacer);
			tvStartTimeAmPm = (TextView) findViewById(R.id.tvStartTime1AmPm);
			tvEndTimeAmPm1 = (TextView) findViewById(R.id.tvEndTime1AmPm);
			tvEndTimeAmPm2 = (TextView) findViewById(R.id.tvEndTime2AmPm);
			// In 24-hour mode the AM/PM labels are blanked, and initControlls also leaves them out
			// of the flippers.
			if(clock24h){
				tvStartTimeAmPm.setText("");
				tvEndTimeAmPm1.setText("");
				tvEndTimeAmPm2.setText("");
			}
			tvDuration = (TextView) findViewById(R.id.tvDuration);

			// *******************************************************
			// ***************	  ADD LISTENERS		****************
			// *******************************************************

			btnSave.setOnClickListener(new View.OnClickListener(){
				// With backButtonCancels this button saves unless letMeOut reports an unchanged
				// existing event; otherwise it carries the cancel label and always just finishes,
				// while the back key does the saving (see onKeyDown).
				public void onClick(View v){
					if(backButtonCancels && !letMeOut()){
							saveAndQuit();
					}
					else {
						finish();
					}
				}
			});

			// Read from the default shared preferences, unlike the other display settings, which
			// come through Preferences.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// button is shown for backButtonCancel preference false
			showCancelButton = prefs.getBoolean("cancel_button_shown", true);

			if(!backButtonCancels){
				btnSave.setText(R.string.cancel);
				if(!showCancelButton){
					btnSave.setVisibility(View.INVISIBLE);
				} else {
					btnSave.setVisibility(View.VISIBLE);
				}
			} else {
				btnSave.setVisibility(View.VISIBLE);
			}

			// initialize antic flag
			antic = GeminiApp.getAnticFlag(this);
			// The limits apply only to existing events with antic false, and the recurrence limit
			// also requires a recurring event; new events and existing one-time events keep full
			// date editing.
			unregRecurrLimit = (event.isNewEvent() || antic || !event.isRecurrent()) ? false : true;
			unregCalendarChLimit = (event.isNewEvent() || antic) ? false : true;
			
			// Each restricted control gets disableInUnreg instead of its normal listener, so it
			// turns grey and a touch only shows a toast.
			if(unregRecurrLimit){
				disableInUnreg(btnToday);
			} else {
				btnToday.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						vControll.btnTodayPressed();
					}
				});
			}

			// ***** reminders

			btnAddReminder.setBackgroundResource(drawIdentButtonPlus);
			btnAddReminder.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					reminderComponent.addNewDefaultReminder();
				}
			});

			chbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// A blocked change is undone by setting the box back to its previous state.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(unregRecurrLimit){
						showToastRegOnly();
						chbAllDay.setChecked(!isChecked);
					} else {
						vControll.chbAlldaySet(isChecked);
					}
				}
			});

			chbPeriod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(unregRecurrLimit){
						showToastRegOnly();
						chbPeriod.setChecked(!isChecked);
					} else {
						vControll.chbPeriodSet(isChecked);
					}
				}
			});

			// edit text click listeners
			editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				// Focusing a text field deactivates all flippers and hides the touch strip, so
				// drags cannot change dates while the user types.
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						vControll.outOfFlipper();
					}
				}
			});
			editTitle.setText(event.getTitle());

			editDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						vControll.outOfFlipper();
					}
				}
			});
			editDesc.setText(event.getDesc());

			editLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						vControll.outOfFlipper();
					}
				}
			});
			editLocation.setText(event.getLocation());

			// The strip starts hidden; the flipper touch handlers show it and outOfFlipper hides
			// it again.
			touchFieldListener = new TouchFieldListener();
			touchField.setOnTouchListener(touchFieldListener);
			touchField.setVisibility(View.INVISIBLE);


			tvFlipperStartYear = (TextView) findViewById(R.id.tvFlipperStartYear);

			// Layout ids name screen positions; with dayFirst false the month field is bound to
			// the position named day and the other way round, which swaps their order on screen.
			if(dayFirst){
				tvFlipperStartMonth = (TextView) findViewById(R.id.tvFlipperStartMonth);
				tvFliperStartDay = (TextView) findViewById(R.id.tvFlipperStartDay);
			} else {
				tvFlipperStartMonth = (TextView) findViewById(R.id.tvFlipperStartDay);
				tvFliperStartDay = (TextView) findViewById(R.id.tvFlipperStartMonth);
			}

			tvFlipperStartHour = (TextView) findViewById(R.id.tvFlipperStartHour);
			tvFlipperStartMin = (TextView) findViewById(R.id.tvFlipperStartMin);

			if(unregRecurrLimit){
				disableInUnreg(tvFlipperStartYear);
			} else {
				// Date-part touches return true and consume the event, while the hour and minute
				// handlers below return false so the view can still detect the long press that
				// opens the time picker.
				tvFlipperStartYear.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.startFlipperTouched();
						dateStart.setActiveYear();
						return true;
					}
				});
				tvFlipperStartYear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// any focus change might indicate change (year or
						// month) in the start date field
						if(!hasFocus){
							fillSpinnerRepeatType(dateStart.getDate());
						}
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperStartMonth);
			} else {
				tvFlipperStartMonth.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.startFlipperTouched();
						dateStart.setActiveMonth();
						return true;
					}
				});
				tvFlipperStartMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if(!hasFocus){
							fillSpinnerRepeatType(dateStart.getDate());
						}
					}
				});
				tvFlipperStartMonth.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						return false;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFliperStartDay);
			} else {
				tvFliperStartDay.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.startFlipperTouched();
						dateStart.setActiveDay();
						return true;
					}
				});
				tvFliperStartDay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if(!hasFocus){
							fillSpinnerRepeatType(dateStart.getDate());
						}
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperStartHour);
			} else {
				tvFlipperStartHour.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.startFlipperTouched();
						dateStart.setActiveHour();
						return false;
						}
				});
				tvFlipperStartHour.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// A long press opens the start time picker; onPrepareDialog loads the
						// current start time into it each time it is shown.
						showDialog(DIALOG_START_TIME_PICKER);
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperStartMin);
			} else{
				tvFlipperStartMin.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.startFlipperTouched();
						dateStart.setActiveMin();
						return false;
					}
				});
				tvFlipperStartMin.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showDialog(DIALOG_START_TIME_PICKER);
						return true;
					}
				});
			}

			// ********* END FLIPPER

			tvFlipperEndYear = (TextView) findViewById(R.id.tvFlipperEndYear);

			if(dayFirst){
				tvFlipperEndMonth = (TextView) findViewById(R.id.tvFlipperEndMonth);
				tvFlipperEndDay = (TextView) findViewById(R.id.tvFlipperEndDay);
			} else {
				tvFlipperEndMonth = (TextView) findViewById(R.id.tvFlipperEndDay);
				tvFlipperEndDay = (TextView) findViewById(R.id.tvFlipperEndMonth);
			}

			tvFlipperEndHour = (TextView) findViewById(R.id.tvFlipperEndHour);
			tvFlipperEndMin = (TextView) findViewById(R.id.tvFlipperEndMin);
			// The second hour/minute pair shows the end time in the multi-day layout; setLayout
			// decides which end-time row is visible.
			tvFlipperEndHour2 = (TextView) findViewById(R.id.tvFlipperEndHour2);
			tvFlipperEndMin2 = (TextView) findViewById(R.id.tvFlipperEndMin2);

			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndYear);
			} else {
				// End-date touches deactivate the start flipper and the repeat fields before
				// activating the touched part of dateEnd.
				tvFlipperEndYear.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveYear();
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndMonth);
			} else {
				tvFlipperEndMonth.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveMonth();
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndDay);
			} else {
				tvFlipperEndDay.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveDay();
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndHour);
			} else{
				tvFlipperEndHour.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveHour();
						return false;
					}
				});
				tvFlipperEndHour.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showDialog(DIALOG_END_TIME_PICKER);
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndMin);
			} else {
				tvFlipperEndMin.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveMin();
						return false;
					}
				});
				tvFlipperEndMin.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showDialog(DIALOG_END_TIME_PICKER);
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndHour2);
			} else {
				tvFlipperEndHour2.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveHour();
						return false;
					}
				});
				tvFlipperEndHour2.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showDialog(DIALOG_END_TIME_PICKER);
						return true;
					}
				});
			}
			if(unregRecurrLimit){
				disableInUnreg(tvFlipperEndMin2);
			} else {
				tvFlipperEndMin2.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent me) {
						vControll.endFlipperTouched();
						dateEnd.setActiveMin();
						return false;
						}
				});
				tvFlipperEndMin2.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showDialog(DIALOG_END_TIME_PICKER);
						return true;
					}
				});
			}

			tvFlipperRepeatUntilDateYear = (TextView) findViewById(R.id.tvFlipperRepeatUntilDateYear);
			// Until and period fields are never disabled; they route to repeatObject, which is
			// created further down in onCreate, before any touch can arrive.
			tvFlipperRepeatUntilDateYear.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					vControll.untilFlipperTouched();
					repeatObject.setUntilDateYearFlipperActive();
					return true;
				}
			});

			if(dayFirst){
				tvFlipperRepeatUntilDateMonth = (TextView) findViewById(R.id.tvFlipperRepeatUntilDateMonth);
				tvFlipperRepeatUntilDateDay = (TextView) findViewById(R.id.tvFlipperRepeatUntilDateDay);
			} else {
				tvFlipperRepeatUntilDateMonth = (TextView) findViewById(R.id.tvFlipperRepeatUntilDateDay);
				tvFlipperRepeatUntilDateDay = (TextView) findViewById(R.id.tvFlipperRepeatUntilDateMonth);
			}

			tvFlipperRepeatUntilDateMonth.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					vControll.untilFlipperTouched();
					repeatObject.setUntilDateMonthFlipperActive();
					return true;
				}
			});
			tvFlipperRepeatUntilDateDay.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					vControll.untilFlipperTouched();
					repeatObject.setUntilDateDayFlipperActive();
					return true;
				}
			});
			tvFlipperRepeatUntilTimes = (TextView) findViewById(R.id.tvFlipperRepeatUntilTimes);
			tvFlipperRepeatUntilTimes.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					vControll.untilFlipperTouched();
					repeatObject.setUntilTimesFlipperActive();
					return true;
				}
			});
			tvRepeatUntilTimesDate = (TextView) findViewById(R.id.tvRepeatUntilTimesDate);
			// ReminderComponent builds its rows in llReminders from the event and the reminders
			// set; its isChanged result later decides whether reminders are rebuilt on save.
			llReminders = (LinearLayout) findViewById(R.id.llReminders);
			reminderComponent = new ReminderComponent(this,llReminders,ReminderComponent.REMINDERS_MAX);
			reminderComponent.setImageResources(drawIdentButtonIx);
			reminderComponent.fillSpinners(event, reminders);
			// The attendee sections are always hidden on this screen.
			llContainerAttendees = (LinearLayout) findViewById(R.id.llContainerAttendees);
			llContainerAttendees.setVisibility(View.GONE);
			llAttendees = (LinearLayout) findViewById(R.id.llAttendees);
			llAttendees.setVisibility(View.GONE);

			// ****** fill spinners: ***********************************

			/* an edited event gets its own recurrence as an extra first entry of the repeat spinner */

				if(event.isNewEvent()){
					repeatTypeExtraField = false;
				}else{
					repeatTypeExtraField = true;
				}

			// Position 0 matches the row selected at first: the existing-recurrence row when
			// editing, the one-time row for a new event.
			repeatTypePosition = 0;
			spnRepeatType = (Spinner) findViewById(R.id.spnRepeatType);
			spnRepeatType.setPrompt(getString(R.string.set_repeat_period));

			// Row labels depend on the start date, so the spinner is filled from the event's start
			// time before the flippers exist.
			fillSpinnerRepeatType(event.getStartTime());

			// If the spinner later reports this initial selection, repeatTypeSelected ignores it
			// because repeatTypePosition is already 0.
			spnRepeatType.setSelection(repeatTypePosition, true);
			spnRepeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					vControll.outOfFlipper();
					repeatTypeSelected(position);
				}
				public void onNothingSelected(AdapterView<?> parent) {
					showToast(getString(R.string.you_did_not_select_anything));
				}
			});

			// ********************

			spnCalendar = (Spinner) findViewById(R.id.spnCalendar);
			spnCalendar.setPrompt(getString(R.string.select_calendar) + ":");
			// fillSpinnerCalendar also sets activeCalendar and calendarPosition; when neither the
			// event's calendar nor the stored default is among the active calendars it returns
			// false and the activity finishes.
			if(!fillSpinnerCalendar(event,calendars)) {
				// the spinner cannot be filled since no calendar was found
				showToast(getString(R.string.no_calendars_found_));
				finish();
			}
			if(unregCalendarChLimit){
				disableInUnreg(spnCalendar);
			} else {
				spnCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						vControll.outOfFlipper();
						calendarSelected(position);
					}
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});
			}

			// ****** recurrence main container (repeat main) ******
			rlContainerRepeatMAIN = (RelativeLayout) findViewById(R.id.rlContainerRepeatMAIN);
			llHolderRepeatPeriod = (LinearLayout) findViewById(R.id.llHolderRepeatPeriod);
			tlContainerRepeatByWeekDays = (TableLayout) findViewById(R.id.tlContainerRepeatByWeekDays);
			rlContainerRepeatUntil = (RelativeLayout) findViewById(R.id.rlContainerRepeatUntil);
			llHolderRepeatUntilDate = (LinearLayout) findViewById(R.id.llHolderRepeatUntilDate);
			llHolderRepeatUntilTimes = (LinearLayout) findViewById(R.id.llHolderRepeatUntilTimes);

			tvFlipperRepeatPeriod = (TextView) findViewById(R.id.tvFlipperRepeatPeriod);
			tvFlipperRepeatPeriod.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					vControll.untilFlipperTouched();
					repeatObject.setPeriodFlipperActive();
					return true;
				}
			});

			tvRepeatPeriodType = (TextView) findViewById(R.id.tvRepeatPeriodType);

			// The two until checkboxes exclude each other: checking one hides and unchecks the
			// other through the show...Components methods.
			checkUntilDate = (CheckBox) findViewById(R.id.checkUntilDate);
			checkUntilDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					vControll.outOfFlipper();
					showRepeatUntilDateComponents(isChecked);
				}
			});

			checkUntilTimes = (CheckBox) findViewById(R.id.checkUntilTimes);
			checkUntilTimes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					vControll.outOfFlipper();
					showRepeatUntilTimesComponents(isChecked);
				}
			});

			checkRByWeek1 = (CheckBox) findViewById(R.id.checkRByWeek1);
			// Each weekday checkbox reports its column 0–6 to repeatObject; column 0 is Monday or
			// Sunday depending on firstDOWMonday, and both DowTableFill and buildRecurrence
			// convert that order back to Monday first.
			checkRByWeek1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(0,isChecked);
				}
			});
			checkRByWeek2 = (CheckBox) findViewById(R.id.checkRByWeek2);
			checkRByWeek2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(1,isChecked);
				}
			});
			checkRByWeek3 = (CheckBox) findViewById(R.id.checkRByWeek3);
			checkRByWeek3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(2,isChecked);
				}
			});
			checkRByWeek4 = (CheckBox) findViewById(R.id.checkRByWeek4);
			checkRByWeek4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(3,isChecked);
				}
			});
			checkRByWeek5 = (CheckBox) findViewById(R.id.checkRByWeek5);
			checkRByWeek5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(4,isChecked);
				}
			});
			checkRByWeek6 = (CheckBox) findViewById(R.id.checkRByWeek6);
			checkRByWeek6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(5,isChecked);
				}
			});
			checkRByWeek7 = (CheckBox) findViewById(R.id.checkRByWeek7);
			checkRByWeek7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					repeatObject.dowChanged(6,isChecked);
				}
			});

			tvRByWeek1 = (TextView) findViewById(R.id.tvRByWeek1);
			tvRByWeek2 = (TextView) findViewById(R.id.tvRByWeek2);
			tvRByWeek3 = (TextView) findViewById(R.id.tvRByWeek3);
			tvRByWeek4 = (TextView) findViewById(R.id.tvRByWeek4);
			tvRByWeek5 = (TextView) findViewById(R.id.tvRByWeek5);
			tvRByWeek6 = (TextView) findViewById(R.id.tvRByWeek6);
			tvRByWeek7 = (TextView) findViewById(R.id.tvRByWeek7);

			// week starting on sunday: relabel the day columns
			if(firstDOWMonday == false){
				tvRByWeek1.setText(R.string.dow_short_sunday);
				tvRByWeek2.setText(R.string.dow_short_monday);
				tvRByWeek3.setText(R.string.dow_short_tuesday);
				tvRByWeek4.setText(R.string.dow_short_wednesday);
				tvRByWeek5.setText(R.string.dow_short_thursday);
				tvRByWeek6.setText(R.string.dow_short_friday);
				tvRByWeek7.setText(R.string.dow_short_saturday);
			}

			// Starts with the repeat section collapsed, matching the one-time setting applied to
			// repeatObject after the flippers exist.
			showRepeatComponents(REPEAT_STATE_OFF);

			// ****** end recurr container

			repeatObject = new RepeatClass(	tvFlipperRepeatPeriod,
					tvRepeatPeriodType,
					tvFlipperRepeatUntilTimes,
					tvRepeatUntilTimesDate,
					tvFlipperRepeatUntilDateYear,
					tvFlipperRepeatUntilDateMonth,
					tvFlipperRepeatUntilDateDay,
					tvRepeatUntilDateDOW);

			// Creates dateStart and dateEnd; the event's end time also serves as the first until
			// date.
			vControll.initControlls(event.getStartTime(), event.getEndTime(), event.getEndTime());

			// *******************************************************

			if(event.isRecurrent() && !event.isNewEvent()){
				// ask which part of the recurrence should be edited
				String sync_id = GCalendar.executeReadSyncId(this, event);
				// A sync id decides which choice list appears; only the synced list can lead to
				// editing just this occurrence.
				if(sync_id != null){
					showDialog(DIALOG_RECURR_EVENT_SYNCED);
				} else {
					showDialog(DIALOG_RECURR_EVENT_NOT_SYNCED);
				}
			}

			// Needs dateStart, which exists only after initControlls.
			repeatObject.setStartDate(dateStart.getDate());

			// ****************************************************
			repeatObject.setPeriodValue(1,REPEAT_TYPE_ONETIME);

			// ****************************************************
			hideControls(mode);

			// The ad container is filled only when antic is false.
			llAdContainer = (LinearLayout)findViewById(R.id.llAdContainer);
			if(!antic){
				CalendarMain.showAd(llAdContainer,this);
			}

        }
    }

	/**
	 * Applies theme 1 or, for any other value, the default theme: container backgrounds, label
	 * icons, the touch strip image, the reminder button drawables and the two text colors. Only
	 * the default branch recolors individual labels; theme 1 only stores its colors in
	 * textColorLabel and textColorData.
	 */
	private void initIdentViews(int theme) {

		Resources res = getResources();
		RelativeLayout rlLayout;

		switch(theme){
		case 1:
			rlLayout = (RelativeLayout) findViewById(R.id.rlTitleContainer);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_title);
			rlLayout = (RelativeLayout) findViewById(R.id.rlDatesContainer);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_dates);
			textColorLabel = res.getColor(R.color.my_grey_dark);
			textColorData  = res.getColor(R.color.my_grey_light);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerDesc);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_descr);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerLocation);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_loc);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerReminder);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_alarm);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerRepeatMAIN);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_recc);
			rlLayout = (RelativeLayout) findViewById(R.id.rlAddCalEventMain);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_default);

			((ImageView)findViewById(R.id.touchField)).setImageResource(R.drawable.c_touch_field);
			((ImageView)findViewById(R.id.imgIconDescription)).setImageResource(R.drawable.c_icon_desc_label);
			((ImageView)findViewById(R.id.imgIconLocation)).setImageResource(R.drawable.c_icon_loc_label);
			((ImageView)findViewById(R.id.imgIconReminder)).setImageResource(R.drawable.c_icon_alarm_label);
			((ImageView)findViewById(R.id.imgIconRecc)).setImageResource(R.drawable.c_icon_recc_label);

			drawIdentButtonIx = R.drawable.c_ix;
			drawIdentButtonPlus = R.drawable.c_plus;

			break;

		default:
			rlLayout = (RelativeLayout) findViewById(R.id.rlTitleContainer);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_title);
			rlLayout = (RelativeLayout) findViewById(R.id.rlDatesContainer);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_dates);
			textColorLabel = res.getColor(R.color.my_grey_light);
			textColorData  = res.getColor(R.color.my_white_dark);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerDesc);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_descr);
			TextView tvTmp = (TextView) findViewById(R.id.tvDescLabel);
			tvTmp.setTextColor(textColorLabel);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerLocation);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_loc);
			tvTmp = (TextView) findViewById(R.id.tvLocationLabel);
			tvTmp.setTextColor(textColorLabel);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerReminder);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_alarm);
			tvTmp = (TextView) findViewById(R.id.tvReminderLabel);
			tvTmp.setTextColor(textColorLabel);
			rlLayout = (RelativeLayout) findViewById(R.id.rlContainerRepeatMAIN);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_recc);
			tvTmp = (TextView) findViewById(R.id.tvRepeatLabel);
			tvTmp.setTextColor(textColorLabel);
			rlLayout = (RelativeLayout) findViewById(R.id.rlAddCalEventMain);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_default);

			((ImageView)findViewById(R.id.touchField)).setImageResource(R.drawable.a_touch_field);
			((ImageView)findViewById(R.id.imgIconDescription)).setImageResource(R.drawable.a_icon_desc_label);
			((ImageView)findViewById(R.id.imgIconLocation)).setImageResource(R.drawable.a_icon_loc_label);
			((ImageView)findViewById(R.id.imgIconReminder)).setImageResource(R.drawable.a_icon_rem_label);
			((ImageView)findViewById(R.id.imgIconRecc)).setImageResource(R.drawable.a_icon_recc_label);
			
			drawIdentButtonIx = R.drawable.a_ix;
			drawIdentButtonPlus = R.drawable.a_plus;

			tvTmp  = (TextView) findViewById(R.id.tvRepeatPeriodPrefix);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvRepeatPeriodType);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvUntilDateLabel);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvTimesRepeatLabel);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvRByWeek1);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek2);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek3);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek4);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek5);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek6);
			tvTmp.setTextColor(textColorLabel);
			tvTmp  = (TextView) findViewById(R.id.tvRByWeek7);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvRepeatUntilTimesDateLabel);
			tvTmp.setTextColor(textColorLabel);

			tvTmp  = (TextView) findViewById(R.id.tvRepeatUntilTimesDate);
			tvTmp.setTextColor(textColorData);

			tvTmp  = (TextView) findViewById(R.id.tvRepeatUntilDateDOW);
			tvTmp.setTextColor(textColorData);

		}

	}

	/**
	 * Checking the date limit shows its fields, hides the count fields and unchecks the count box;
	 * unchecking only hides the date fields. The setChecked calls reach the checkbox listeners
	 * only when the state actually changes.
	 */
	void showRepeatUntilDateComponents(boolean isChecked){
		if(isChecked){
			llHolderRepeatUntilDate.setVisibility(View.VISIBLE);
			llHolderRepeatUntilTimes.setVisibility(View.GONE);
			checkUntilDate.setChecked(true);
			checkUntilTimes.setChecked(false);
		}
		else {
			llHolderRepeatUntilDate.setVisibility(View.GONE);
			checkUntilDate.setChecked(false);
		}
	}

	/**
	 * Mirror of showRepeatUntilDateComponents for the occurrence-count limit.
	 */
	void showRepeatUntilTimesComponents(boolean isChecked){
		if(isChecked){
			llHolderRepeatUntilTimes.setVisibility(View.VISIBLE);
			llHolderRepeatUntilDate.setVisibility(View.GONE);
			checkUntilTimes.setChecked(true);
			checkUntilDate.setChecked(false);
		}
		else {
			llHolderRepeatUntilTimes.setVisibility(View.GONE);
			checkUntilTimes.setChecked(false);
		}
	}

	/**
	 * tells whether the activity can be left without saving,
	 * i.e. an existing event was not changed at all
	 */
	private boolean letMeOut(){
		// New events always give false, so the save path runs for them. Dates are compared with
		// GregorianCalendar.equals, which also compares the time zone, so switching to all-day
		// (which sets UTC) counts as a change even when the instant is the same.
		boolean ok = false;

		ok = (// event is old
				!event.isNewEvent()
				// no changes in repeat or calendar occured
				&& !flchRepeat
				&& !flchCalendar
				// no changes in dates occured
				&& dateStart.getDate().equals(event.getStartTime())
				&& dateEnd.getDate().equals(event.getEndTime())
				// no changes in allday
				&& (vControll.getAllDay() == event.getAllDay())
				// no changes in title
				&& TextUtils.equals(editTitle.getText().toString(), event.getTitle())
				// no changes in desc
				&& TextUtils.equals(editDesc.getText().toString(), event.getDesc())
				// no changes in loc
				&& TextUtils.equals(editLocation.getText().toString(), event.getLocation())
				// no changes in reminders
				&& !reminderComponent.isChanged()
				);

		return ok;
	}

	/**
	 * Removes the stored event and turns the in-memory copy into a new one, so the next
	 * executeAddEditEvent inserts instead of updating; used when the calendar changes or a
	 * recurring event becomes one-time.
	 */
	private void deleteAndMakeNew(){
		GCalendar gcal = new GCalendar(this,calendars);
		gcal.deleteEvent(event);
		event.resetEventToNew();
	}

	/**
	 * check if event is right and then move to calendar and save
	 */
	private void saveAndQuit(){
		// this lock is just single security for double save action
		if(!saveLock) saveLock = true; else return;

		// Each early exit below clears saveLock again; the successful path leaves it set because
		// the activity finishes.
		if(TextUtils.isEmpty(editTitle.getText().toString())){
            showToast(getString(R.string.event_title_empty));
            saveLock = false; // unlocking ...
		} else {

			Intent result = new Intent();
			hideKeyboard();

			// checkBeforeSave shows its own toast when it refuses.
			if(!checkBeforeSave()){
                saveLock = false; // unlocking ...

			} else if(event.isReadOnly()){
				showToast(getString(R.string.this_is_read_only_event));
				saveLock = false; // unlocking ...
			} else {

				boolean allDay = vControll.getAllDay();

				// convert event if changed type or changed calendar:

				if(!event.isNewEvent() && ((flchRepeat && event.isRecurrent() && repeatObject.getRepeatType() == REPEAT_TYPE_ONETIME) || flchCalendar)){
					// For example, an existing weekly event switched to one-time, or any existing
					// event moved to another calendar, is deleted here and then saved again as a
					// new event.
					deleteAndMakeNew();
				}

				// The rule string is replaced only when the repeat type was changed; an until date
				// or occurrence count is then added on top of the new rule.
				if(flchRepeat){
					event.setRecurrence(buildRecurrence(repeatObject.getRepeatType(),
							repeatObject.getPeriodValue()));
					if(checkUntilDate.isChecked()){
						// the whole chosen day: its time was copied from the end when the type was picked
						GregorianCalendar until = (GregorianCalendar) repeatObject.getUntilDate().clone();
						until.set(Calendar.HOUR_OF_DAY, 23);
						until.set(Calendar.MINUTE, 59);
						until.set(Calendar.SECOND, 59);
						event.makeUntil(until);
					}
					// Both limits could only be added if both boxes were checked, which the mutual
					// unchecking in the show...Components methods prevents.
					if(checkUntilTimes.isChecked()){
						event.makeUntilCounter(repeatObject.getUntilTimes());
					}
				}

				// Read after the recurrence may have been replaced, so it reflects the type chosen
				// now.
				boolean recurr = event.isRecurrent();

				// check and maybe update times
				if(flchRepeat
						|| !dateStart.getDate().equals(event.getStartTime())
						|| !dateEnd.getDate().equals(event.getEndTime())
						|| allDay != event.getAllDay()) {
					if(!event.isNewEvent() && recurr) {
						event.initTimes(dateStart.getDate(), dateEnd.getDate(), allDay, false, true);
					} else {
						event.initTimes(dateStart.getDate(), dateEnd.getDate(), allDay, false, false);
					}
				}

				// check and maybe update title
				if(!editTitle.getText().toString().equals(event.getTitle())){
					// Title, description and location are written back only when their text
					// differs.
					event.setTitle(editTitle.getText().toString());
				}
				if(!editDesc.getText().toString().equals(event.getDesc())){
					event.setDescription(editDesc.getText().toString());
				}
				if(!editLocation.getText().toString().equals(event.getLocation())){
					event.setLocation(editLocation.getText().toString());
				}

				// When reminders changed a fresh set is built from the rows; a row value of -1 is
				// skipped, and hasAlarms follows whether any row was kept, e.g. rows 10 and -1
				// give one reminder and hasAlarms true.
				if(reminderComponent.isChanged()){
					reminders = new HReminders();
					for(int i=0;i<reminderComponent.getReminderCnt();i++){
						int min = reminderComponent.getReminderMin(i);

						if(min != -1){
							reminders.addReminder(min);
						}
					}
					if(reminders.getRemindersCount() > 0){
						event.setHasAlarms(true);
					} else{
						event.setHasAlarms(false);
					}
				}
				
				// and finally update the calendar:

				event.setCalendar(activeCalendar);

				// event2 is written second; it is non-null only after the future-occurrences
				// choice, where it holds the old series cut at the new start.
				GCalendar gcal = new GCalendar(this, calendars);

				gcal.executeAddEditEvent(event, reminders, null);
				gcal.executeAddEditEvent(event2, null, null);

				gcal.displayMessage();

                result.putExtra("event", event);
                setResult(RESULT_OK, result);

				finish();
			}
		}
	}

	/**
	 * this function will show the repeat components according to repeat state
	 * (off, on (once), on with some counter or on at weeks).
	 * @param state
	 */
	private void showRepeatComponents(int state){
		// Every state also unchecks both until boxes, so any change of repeat type drops a limit
		// chosen before.
		switch(state){
		case REPEAT_STATE_OFF:
			// ** holder **
			llHolderRepeatPeriod.setVisibility(View.GONE);
			// *** table weekdays ***
			tlContainerRepeatByWeekDays.setVisibility(View.GONE);
			// repeat until coponent
			rlContainerRepeatUntil.setVisibility(View.GONE);

			// until components:
			showRepeatUntilDateComponents(false);
			showRepeatUntilTimesComponents(false);
			break;

		case REPEAT_STATE_ON:
			llHolderRepeatPeriod.setVisibility(View.GONE);
			tlContainerRepeatByWeekDays.setVisibility(View.GONE);
			rlContainerRepeatUntil.setVisibility(View.VISIBLE);

			showRepeatUntilDateComponents(false);
			showRepeatUntilTimesComponents(false);
			break;

		case REPEAT_STATE_ON_COUNTER:
			llHolderRepeatPeriod.setVisibility(View.VISIBLE);
			tlContainerRepeatByWeekDays.setVisibility(View.GONE);
			rlContainerRepeatUntil.setVisibility(View.VISIBLE);
			
			showRepeatUntilDateComponents(false);
			showRepeatUntilTimesComponents(false);
			break;

		case REPEAT_STATE_ON_BYWEEK:
			llHolderRepeatPeriod.setVisibility(View.VISIBLE);
			tlContainerRepeatByWeekDays.setVisibility(View.VISIBLE);
			rlContainerRepeatUntil.setVisibility(View.VISIBLE);

			showRepeatUntilDateComponents(false);
			showRepeatUntilTimesComponents(false);
			break;

		}
	}

	/**
	 * Accepts only a non-empty title, existing flippers, a start not after the end and, when the
	 * until-date box is checked, an until date not before the end; each refusal shows its own
	 * toast and returns false. Equal start and end pass.
	 */
	private boolean checkBeforeSave(){
		boolean ok = false;

		if(TextUtils.isEmpty(editTitle.getText().toString())){
			showToast(getString(R.string.title_cannot_be_empty));
		} else if(dateStart == null || dateEnd == null){
			showToast(getString(R.string.unknown_error_1));
		} else {
			if(dateStart == null || dateEnd == null){
				showToast(getString(R.string.unknown_error_1));
			}else {
				if(dateStart.getDate().after(dateEnd.getDate())){
					showToast(getString(R.string.event_ends_before_it_is_started));
				}
				else if(checkUntilDate.isChecked()){
					if(dateEnd.getDate().after(repeatObject.getUntilDate())){
						showToast(getString(R.string.until_time_ends_too_early));
					} else {
						ok = true;
					}
				} else {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Lists only active calendars. A new event preselects the id stored under calendarid_default
	 * (falling back to "-1"), an existing one its own calendar; findCalendarIdx searches the same
	 * active list the names came from, so names and calendars line up by position.
	 */
	private boolean fillSpinnerCalendar(HEvents event, GCalendarIds calendars) {
		boolean ok = false;
		ArrayList<HCalendars> activeCalendarsList = calendars.getActiveCalendars(false);
		arrayCalendarNames = calendars.getActiveCalendarsNames(false);
		adapterCalendars = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayCalendarNames);
		adapterCalendars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCalendar.setAdapter(adapterCalendars);
		//
		String calId;
		if(event.isNewEvent()){
			SharedPreferences mPrefs = getSharedPreferences("CalendarMainPref",0);
			calId = mPrefs.getString("calendarid_default","-1");
		} else {
			calId = event.getCalendar().getId();
		}
		int calIdx = HCalendars.findCalendarIdx(activeCalendarsList, calId);
		if(calIdx >= 0){
			spnCalendar.setSelection(calIdx,true);
			activeCalendar = activeCalendarsList.get(calIdx);
			calendarPosition = calIdx;
			ok = true;
		}
		return ok;
	}

	void showToastRegOnly(){
		showToast("This feature is available in the registered version");
	}

	/**
	 * Greys the view and replaces its touch listener with one that consumes every event, so the
	 * view's own click, long-click and selection handling never runs; the toast appears once per
	 * finger lift.
	 */
	void disableInUnreg(View view){
		// disable field
		view.setBackgroundColor(Color.GRAY);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me){
				if(me.getAction() == MotionEvent.ACTION_UP){
					showToastRegOnly();
				}
				return true;
			}
		});
	}

	/**
	 * selects the calendar at the given spinner position and stores it as default
	 */
	private void calendarSelected(int pos) {
		// Only a real change is recorded: the calendar becomes the default for the next new event,
		// and flchCalendar makes saveAndQuit delete and recreate an existing event.
		if(calendarPosition != pos){
			ArrayList<HCalendars> activeCalendarsList = calendars.getActiveCalendars(false);
			activeCalendar = activeCalendarsList.get(pos);
			SharedPreferences mPrefs = getSharedPreferences("CalendarMainPref",0);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("calendarid_default", activeCalendar.getId());
			editor.commit();
			flchCalendar = true;
			calendarPosition = pos;
		}
	}


	/**
	 * Rebuilds the repeat choices with labels taken from the given date, so it runs again whenever
	 * the start date may have changed. Rows follow the REPEAT_TYPE order; when editing and
	 * repeatTypeExtraField is still set, the event's own rule is put in front. Each call sets a
	 * new adapter on the spinner.
	 */
	private void fillSpinnerRepeatType(GregorianCalendar date) {

		getString(R.string.dow_long_wednesday);
		getString(R.string.third);

		arrayRepeatTypes = new ArrayList<String>();

		String dow = DateHelper.dowLong(
				date.get(Calendar.DAY_OF_WEEK),
				Preferences.getLocalesFromSystem());
		String month = DateHelper.monShort(
				date.get(Calendar.MONTH),
				Preferences.getLocalesFromSystem());
		// The day of month is padded to two digits, e.g. 7 becomes "07".
		int day = date.get(Calendar.DAY_OF_MONTH);
		String day_s;
		if(day < 10){
			day_s = "0" + day;
		} else {
			day_s = "" + day;
		}

		// The countDOW result selects the ordinal word: 2 to 5 map to second through fifth, any
		// other value to first.
		int counter = DateHelper.countDOW(date);
		String counter_s;
		switch(counter){
			case 2:
				counter_s = getString(R.string.second);
				break;
			case 3:
				counter_s = getString(R.string.third);
				break;
			case 4:
				counter_s = getString(R.string.fourth);
				break;
			case 5:
				counter_s = getString(R.string.fifth);
				break;
			default:
				counter_s = getString(R.string.first);
				break;
		}

		// get existing recurrence
		if(!event.isNewEvent() && repeatTypeExtraField){

			ICalHelper ical = new ICalHelper(event.getRecurrence(), event.getStartTime(),this);

			// An existing event with an empty rule shows the one-time label here instead of a
			// decoded rule.
			arrayRepeatTypes.add((event.getRecurrence().equals(""))
					?
					(getString(R.string.recurr_one_time_event)) : ical.decodeRepetition());
		}
		arrayRepeatTypes.add(getString(R.string.recurr_one_time_event));
		arrayRepeatTypes.add(getString(R.string.recurr_every_x_days));
		arrayRepeatTypes.add(getString(R.string.recurr_every_weekday_mon_fri));
		arrayRepeatTypes.add(getString(R.string.recurr_by_days_of_week));
		arrayRepeatTypes.add(String.format(getString(R.string.recurr_every_x_weeks_on), dow));
		arrayRepeatTypes.add(String.format(getString(R.string.recurr_every_x_months_on), counter_s,dow));
		arrayRepeatTypes.add(String.format(getString(R.string.recurr_every_x_months_on_last), dow));
		arrayRepeatTypes.add(String.format(getString(R.string.recurr_every_x_months_on_day), day_s));
		arrayRepeatTypes.add(getString(R.string.recurr_every_x_years) + " (" + month + " " + day_s + ")");

		adapterRepeatType = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayRepeatTypes);
		adapterRepeatType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnRepeatType.setAdapter(adapterRepeatType);

		// Reapplied after every rebuild, since the spinner is set up again each time.
		if(!event.isNewEvent() && !antic){
			disableInUnreg(spnRepeatType);
		}

	}


	/**
	 * Maps a repeat type and a period to a rule string through the ICalHelper coders; one-time and
	 * any unknown type give an empty string. The types based on the start date use dateStart as it
	 * is at save time.
	 */
	private String buildRecurrence(int reccType, int reccPeriod){
		String recurr = "";

		switch(reccType){
		case REPEAT_TYPE_ONETIME:
			recurr = "";
			break;

		case REPEAT_TYPE_DAILY:
			recurr = ICalHelper.codeDaily(reccPeriod,firstDOWMonday);
			break;

		case REPEAT_TYPE_WEEKDAY:
			recurr = ICalHelper.codeWeekday(firstDOWMonday);
			break;

		case REPEAT_TYPE_BY_DOW:
			// codeByDOW takes days Monday first; in the Sunday-first layout checkbox 1 is Sunday,
			// so it is passed last.
			if(firstDOWMonday)
				recurr = ICalHelper.codeByDOW(checkRByWeek1.isChecked(),
						checkRByWeek2.isChecked(),
						checkRByWeek3.isChecked(),
						checkRByWeek4.isChecked(),
						checkRByWeek5.isChecked(),
						checkRByWeek6.isChecked(),
						checkRByWeek7.isChecked(),
						reccPeriod,
						firstDOWMonday);
			else {
				recurr = ICalHelper.codeByDOW(checkRByWeek2.isChecked(),
						checkRByWeek3.isChecked(),
						checkRByWeek4.isChecked(),
						checkRByWeek5.isChecked(),
						checkRByWeek6.isChecked(),
						checkRByWeek7.isChecked(),
						checkRByWeek1.isChecked(),
						reccPeriod,
						firstDOWMonday);
			}
			break;

		case REPEAT_TYPE_WEEKLY:
			recurr = ICalHelper.codeWeekly(dateStart.getDate(), reccPeriod, firstDOWMonday);
			break;

		case REPEAT_TYPE_MONTHLY_DOW:
			recurr = ICalHelper.codeMonthlyDOW(dateStart.getDate(), reccPeriod, firstDOWMonday);
			break;

		case REPEAT_TYPE_MONTHLY_DOW_LAST:
			recurr = ICalHelper.codeMonthlyDOWLast(dateStart.getDate(), reccPeriod, firstDOWMonday);
			break;

		case REPEAT_TYPE_MONTHLY:
			recurr = ICalHelper.codeMonthly(dateStart.getDate(), reccPeriod, firstDOWMonday);
			break;

		case REPEAT_TYPE_YEARLY:
			recurr = ICalHelper.codeYearly(reccPeriod, firstDOWMonday);
			break;

		}

		return recurr;
	}

	/**
	 * Handles a spinner pick: turns the row into a type, resets the period to 1, points the repeat
	 * fields at the current start and sets the until date to the current end, then shows the
	 * matching components. When editing, row 2 becomes type 1 (daily).
	 */
	private void repeatTypeSelected(int pos){
		if(repeatTypePosition != pos){

			// if there is extra field in repeat spinner list - subtract 1
			if(repeatTypeExtraField && pos > 0){
				pos--;
			}
			// setPeriodValue also sets the unit label; because the until date starts at the
			// current end, checkBeforeSave accepts it unchanged.
			repeatObject.setPeriodValue(1,pos);
			repeatObject.setStartDate(dateStart.getDate());
			repeatObject.setUntilDate(dateEnd.getDate());

			// Only one-time hides the until section; weekday shows until without a period,
			// by-weekday adds the weekday table, the rest show period and until.
			switch(pos){
			case REPEAT_TYPE_ONETIME:
				showRepeatComponents(REPEAT_STATE_OFF); // this one is the only one without UNTIL

				break;
			case REPEAT_TYPE_DAILY:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			case REPEAT_TYPE_WEEKDAY:
				showRepeatComponents(REPEAT_STATE_ON);

				break;
			case REPEAT_TYPE_BY_DOW:
				showRepeatComponents(REPEAT_STATE_ON_BYWEEK);

				break;
			case REPEAT_TYPE_WEEKLY:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			case REPEAT_TYPE_MONTHLY_DOW:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			case REPEAT_TYPE_MONTHLY_DOW_LAST:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			case REPEAT_TYPE_MONTHLY:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			case REPEAT_TYPE_YEARLY:
				showRepeatComponents(REPEAT_STATE_ON_COUNTER);

				break;
			}
			// Also set when one-time is picked, which makes saveAndQuit write an empty rule.
			flchRepeat = true;
			repeatTypePosition = pos;

			// the extra field is dropped after the first change
			if(repeatTypeExtraField){
				// After the rebuild the row index equals the type, so selecting pos shows the same
				// choice, and if the spinner reports it again the equality check above ignores it.
				repeatTypeExtraField = false;
				fillSpinnerRepeatType(dateStart.getDate());
				spnRepeatType.setSelection(pos,false);
			}
		}
	}

	/**
	 * Any view attached to the window works, since only its window token is used.
	 */
	public static void hideKeyboardCommon(Context ctx, View v){
		InputMethodManager imm = (InputMethodManager) 
		ctx.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * This method hides the keyboard if is shown.
	 */
	public void hideKeyboard(){
		hideKeyboardCommon(this, editTitle);
	}

	/**
	 * just a shortcut to show error messages
	 * @param txt
	 */
	private void showToast(String txt){
        mToast = Toast.makeText(this,txt, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){

		// Only the first key-down of the back key is handled; repeats while the key is held go to
		// the superclass. Back mirrors the save button: it saves when backButtonCancels is false
		// and the event changed, and otherwise just finishes.
		boolean ok = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& msg.getRepeatCount() == 0) {

			if(!backButtonCancels && !letMeOut()){
				saveAndQuit();
			} else {
				finish();
			}
			
			ok = true;
		} else {
			ok = super.onKeyDown(keyCode, msg);
		}
		return ok;
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// The first item follows the same rule as the save button: save when backButtonCancels is
		// set, cancel otherwise.
		if(backButtonCancels){
			menu.add(0, MENU_SAVE, 0, R.string.save).setIcon(android.R.drawable.ic_menu_save);
		} else {
			menu.add(0, MENU_SAVE, 0, R.string.cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		menu.add(0, MENU_TODAY, 0, R.string.today).setIcon(android.R.drawable.ic_menu_mylocation);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		boolean ok = true;
		switch(item.getItemId()){
		case MENU_SAVE:
			if(backButtonCancels && !letMeOut()){
					saveAndQuit();
			}
			else {
				finish();
			}
			break;
		case MENU_TODAY:
			// Today is refused for restricted recurring events, like the Today button.
			if(unregRecurrLimit) showToastRegOnly(); else vControll.btnTodayPressed();
			break;
		default:
			ok = super.onMenuItemSelected(featureId, item);
			break;
		}
		return ok;
	}

	// A time picker built earlier is shown again with the time as it is now.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_START_TIME_PICKER)
			((TimePickerDialog) dialog).updateTime(dateStart.getDate().get(Calendar.HOUR_OF_DAY), dateStart.getDate().get(Calendar.MINUTE));
		else if(id == DIALOG_END_TIME_PICKER)
			((TimePickerDialog) dialog).updateTime(dateEnd.getDate().get(Calendar.HOUR_OF_DAY), dateEnd.getDate().get(Calendar.MINUTE));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by showDialog; the pickers open with the current time in 12- or
		// 24-hour mode per clock24h. Cancelling a recurrence dialog or the shared-text dialog
		// finishes the activity without saving.
		Dialog dialog;
		switch(id) {
		case DIALOG_START_TIME_PICKER:
			dialog = new TimePickerDialog(this,
					startTimePickerListener,
					dateStart.getDate().get(Calendar.HOUR_OF_DAY),
					dateStart.getDate().get(Calendar.MINUTE),
					clock24h);
			break;
		case DIALOG_END_TIME_PICKER:
			dialog = new TimePickerDialog(this,
					endTimePickerListener,
					dateEnd.getDate().get(Calendar.HOUR_OF_DAY),
					dateEnd.getDate().get(Calendar.MINUTE),
					clock24h);
			break;
		case DIALOG_RECURR_EVENT_SYNCED:
			dialog = new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
                        finish();
					}
				})
				.setTitle(R.string.recurrent_event_edit_)
				.setItems(R.array.dialog_recurr_ev_items_synced,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Synced list: row 0 edits only this occurrence, row 2 this and future
						// ones, any other row the whole series.
						switch(which){
						case 0:
							prepareRecurrModeOnlyThis();
							break;

						case 2:
                            prepareRecurrModeFuture();
                            break;

						default:
                            prepareRecurrModeAll();
                            break;
						}
					}
				}).create();
			break;

		case DIALOG_RECURR_EVENT_NOT_SYNCED:
			dialog = new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
                        finish();
					}
				})
				.setTitle(R.string.recurrent_event_edit_)
				.setItems(R.array.dialog_recurr_ev_items_not_synced,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Not-synced list: row 1 edits future occurrences, every other row the
						// whole series.
						switch(which){
						case 0:
						default:
							prepareRecurrModeAll();
							break;

						case 1:
                            prepareRecurrModeFuture();
                            break;
						}
					}
				}).create();
			break;

        case DIALOG_PLAIN_TEXT_DATA:
            dialog = new AlertDialog.Builder(this)
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){
                        finish();
                    }
                })
                .setTitle(R.string.where_to_put_the_text_data_)
                .setItems(R.array.dialog_plain_text_received,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                        case 0:
                            // data to title
                        	if(!TextUtils.isEmpty(plainTextReceived)){
                        		editTitle.setText(plainTextReceived);
                        	}
                            break;

                        case 2:
                            // data to location, cut off a trailing url
                            if(!TextUtils.isEmpty(plainTextReceived)){
                            	// Keeps only the text before the first "http:/"; text without that
                            	// marker is copied whole, and text starting with it gives an empty
                            	// location.
                            	String[] mArr = plainTextReceived.split("http:/");
                            	editLocation.setText(mArr[0]);
                            }
                            break;

                        default:
                            // data to desc
                        	if(!TextUtils.isEmpty(plainTextReceived)){
                        		editDesc.setText(plainTextReceived);
                        	}
                            break;
                        }
                    }
                }).create();
            break;

		default:
			dialog = null;
		}
		return dialog;
	}


    /**
     * Passes the series' sync id to distractRecurrent and then marks the event new, so saving
     * inserts this occurrence instead of updating the series.
     */
    private void prepareRecurrModeOnlyThis(){
		String osync_id = GCalendar.executeReadSyncId(this, event);
		// event->distractRecurrence
		event.distractRecurrent(osync_id);
		// event->resetAsNew
		event.resetEventToNew();
    }


    /**
     * Splits the series at the current start: event2 is a copy limited by makeUntil, and event is
     * moved to the current start and end and marked new. If makeUntil fails, event2 is cleared and
     * event is left unchanged, so saving updates the original event.
     */
    private void prepareRecurrModeFuture(){
		// event2 = event->cloneRecurrentPast
		event2 = new HEvents(event);

		// event2->makeUntil(dateStart); from the first occurrence on, it is the whole series
		if(!event2.makeUntil(dateStart.getDate())) { event2 = null; return; }

		// event->move(self.dateStart)
		event.initTimes(dateStart.getDate(),
				dateEnd.getDate(),
				event.getAllDay(),
				false, false);

		// event->resetAsNew
		event.resetEventToNew();
    }

    private void prepareRecurrModeAll(){
		// the whole series is edited as it is
    }


	/**
	 * Only SHORT hides anything; btnTodayPressed calls it again because setLayout makes the end
	 * rows visible again.
	 */
	private void hideControls(int m){
		// hide the proper items if necessary:
		switch(m){
		case ADD_EVENT_MODE_SHORT:
			llHolderEndDate.setVisibility(View.GONE);
			llHolderEndTime1.setVisibility(View.GONE);
			llHolderEndTime2.setVisibility(View.GONE);
			rlContainerDesc.setVisibility(View.GONE);
			rlContainerLocation.setVisibility(View.GONE);
			chbAllDay.setVisibility(View.GONE);
			rlContainerRepeatMAIN.setVisibility(View.GONE);
			break;

		case ADD_EVENT_MODE_NORMAL:
		default:
			break;
		}
	}


	/*
	 * ****** ENCLOSED CLASSES FOR RECURRENCE ********** *
	 */
	
	class RepeatClass {
		/**
		 * Holds the recurrence inputs: the period (1–99), the occurrence count (2–99), an
		 * until-date flipper and flags telling which of them the touch strip steps. Each change
		 * updates the preview of the last occurrence in tvUntilTimesEndDate.
		 */
		private TextView tvType;
		private TextView tvUntilTimesEndDate;

		private FlipperField periodFlipper;
		private int periodValue;
		private int minPeriodValue;
		private int maxPeriodValue;
		private FlipperField untilTimesFlipper;
		private int untilTimesValue;
		private int minUntilTimesValue;
		private int maxUntilTimesValue;
		private FlipperDate untilDateFlipper;
		private int reccType;
		private boolean activePeriodFlipper;
		private boolean activeUntilTimesFlipper;
		private boolean activeUntilDateFlipper;
		private GregorianCalendar startDate;

		/**
		 * Checked weekday columns in screen order, indexed 0–6 as the checkboxes report them.
		 */
		private boolean[] dowTable;

		/**
		 * Counts days forward from the start date until a number of occurrences on chosen weekdays
		 * is reached. dowTmp is indexed Monday = 0 to Sunday = 6, and a null table means Monday to
		 * Friday.
		 */
		class DowTableFill {
			boolean dowTmpNotEmpty = false;
			boolean[] dowTmp = new boolean[7];
			int idxWeek;
			int noDays;
			
			DowTableFill(boolean[] table, int dowToday){
				if(table == null){
					// weekdays only (monday to friday)
					for(int i=0;i<5;i++){
						dowTmp[i] = true;
					}
					dowTmp[5] = false;
					dowTmp[6] = false;
					dowTmpNotEmpty = true;
				} else {
					// In Sunday-first order screen column 0 is Sunday, so columns are shifted to
					// Monday first: column 1 (Monday) goes to index 0 and column 0 to index 6.
					if(!AddCalendarEvent.firstDOWMonday){
						dowTmp[0] = table[1];
						dowTmp[1] = table[2];
						dowTmp[2] = table[3];
						dowTmp[3] = table[4];
						dowTmp[4] = table[5];
						dowTmp[5] = table[6];
						dowTmp[6] = table[0];
						for(int i=0;i<7;i++){
							if(dowTmp[i]){
								dowTmpNotEmpty = true;
								break;
							}
						}
					} else {
						for(int i=0;i<7;i++){
							dowTmp[i] = table[i];
							if(dowTmp[i]){
								dowTmpNotEmpty = true;
							}
						}
					}
				}
				// Converts Calendar's weekday constant to the Monday = 0 index, e.g. SUNDAY gives
				// 6.
				switch(dowToday){
				case Calendar.TUESDAY:
					idxWeek = 1;
					break;
				case Calendar.WEDNESDAY:
					idxWeek = 2;
					break;
				case Calendar.THURSDAY:
					idxWeek = 3;
					break;
				case Calendar.FRIDAY:
					idxWeek = 4;
					break;
				case Calendar.SATURDAY:
					idxWeek = 5;
					break;
				case Calendar.SUNDAY:
					idxWeek = 6;
					break;
				case Calendar.MONDAY:
				default:
					idxWeek = 0;
					break;
				}
				noDays = -1; // real day is 0
			}
			
			boolean tableOk(){
				return dowTmpNotEmpty;
			}
			
			/**
			 * Moves to the next chosen weekday, counting the start day itself as an occurrence
			 * when it is chosen. Weekdays from Wednesday with 3 occurrences: the calls give noDays
			 * 0, 1, 2, ending on Friday. From Friday with 2, the first call gives 0 and the second
			 * skips Saturday and Sunday and gives 3, i.e. Monday. With an empty table the loop
			 * never ends, so callers check tableOk first.
			 */
			void incDay(){
				boolean end = false;
				do{
					if(dowTmp[idxWeek]) end = true;
					idxWeek++;
					noDays++;
					if(idxWeek > 6) idxWeek = 0;
				}while(!end);
			}
			
			/**
			 * Before any incDay noDays is -1, which is reported as 0.
			 */
			int getResult(){
				return (noDays < 0) ? 0 : noDays;
			}
		}

		RepeatClass(TextView tvPeriod,
				TextView tvType,
				TextView tvUntilTimes,
				TextView tvUntilTimesEndDate,
				TextView tvFlipperRepeatUntilDateYear,
				TextView tvFlipperRepeatUntilDateMonth,
				TextView tvFlipperRepeatUntilDateDay,
				TextView tvRepeatUntilDateDOW
				){
			
			this.tvType = tvType;
			this.tvUntilTimesEndDate = tvUntilTimesEndDate;

			periodFlipper = new FlipperField(tvPeriod,3);
			periodValue = 1;
			minPeriodValue = 1;
			maxPeriodValue = 99;
			periodFlipper.showValue(periodValue);

			untilTimesFlipper = new FlipperField(tvUntilTimes,3);
			untilTimesValue = 2;
			minUntilTimesValue = 2;
			maxUntilTimesValue = 99;
			untilTimesFlipper.showValue(untilTimesValue);

			untilDateFlipper = new FlipperDate(tvFlipperRepeatUntilDateYear,
											tvFlipperRepeatUntilDateMonth,
											tvFlipperRepeatUntilDateDay, null, null, null, null, null, null,
											tvRepeatUntilDateDOW);

			activePeriodFlipper = false;
			activeUntilTimesFlipper = false;
			activeUntilDateFlipper = false;
			
			dowTable = new boolean[7];
			for(int i=0;i<7;i++){
				dowTable[i] = false;
			}
		}

		/**
		 * Steps each active field and wraps at its bounds, e.g. period 99 goes to 1 and count 99
		 * to 2; after a touch only one field is active, because the touch handlers call
		 * setInactive first. Always returns 0.
		 */
		int incValue(){
			if(activePeriodFlipper){
				periodValue++;
				if(periodValue > maxPeriodValue) periodValue = minPeriodValue;
				periodFlipper.showValue(periodValue);
			}
			if(activeUntilTimesFlipper){
				untilTimesValue++;
				if(untilTimesValue > maxUntilTimesValue) untilTimesValue = minUntilTimesValue;
				untilTimesFlipper.showValue(untilTimesValue);
			}
			if(activeUntilDateFlipper){
				untilDateFlipper.incValue();
			}
			showUntilTimesEndDate();
			return 0;
		}

		/**
		 * Wraps the other way: period 1 goes to 99 and count 2 to 99; the until date is
		 * decremented with dateEnd's date as the argument.
		 */
		int decValue(){
			if(activePeriodFlipper){
				periodValue--;
				if(periodValue < minPeriodValue) periodValue = maxPeriodValue;
				periodFlipper.showValue(periodValue);
			}
			if(activeUntilTimesFlipper){
				untilTimesValue--;
				if(untilTimesValue < minUntilTimesValue) untilTimesValue = maxUntilTimesValue;
				untilTimesFlipper.showValue(untilTimesValue);
			}
			if(activeUntilDateFlipper){
				untilDateFlipper.decValue(dateEnd.getDate());
			}
			showUntilTimesEndDate();
			return 0;
		}

		int getRepeatType(){
			return reccType;
		}

		/**
		 * Also stores the type; one-time and weekday leave the unit label as it was.
		 */
		void setPeriodValue(int val, int type) {
			periodValue = val;
			reccType = type;
			switch(type){
			case REPEAT_TYPE_DAILY:
				tvType.setText(" " + getString(R.string.recurr_day_s));
				break;

			case REPEAT_TYPE_BY_DOW:
			case REPEAT_TYPE_WEEKLY:
				tvType.setText(" " + getString(R.string.recurr_week_s));
				break;

			case REPEAT_TYPE_MONTHLY_DOW:
			case REPEAT_TYPE_MONTHLY_DOW_LAST:
			case REPEAT_TYPE_MONTHLY:

				tvType.setText(" " + getString(R.string.recurr_month_s));
				break;

			case REPEAT_TYPE_YEARLY:
				tvType.setText(" " + getString(R.string.recurr_year_s));
				break;

			}
			periodFlipper.showValue(periodValue);
			showUntilTimesEndDate();

		}

		void setPeriodFlipperActive(){
			periodFlipper.setActive();
			activePeriodFlipper = true;
		}

		void setUntilTimesFlipperActive(){
			untilTimesFlipper.setActive();
			activeUntilTimesFlipper = true;
			showUntilTimesEndDate();
		}

		void setUntilDateYearFlipperActive(){
			activeUntilDateFlipper = true;
			untilDateFlipper.setActiveYear();
		}

		void setUntilDateMonthFlipperActive(){
			activeUntilDateFlipper = true;
			untilDateFlipper.setActiveMonth();
		}

		void setUntilDateDayFlipperActive(){
			activeUntilDateFlipper = true;
			untilDateFlipper.setActiveDay();
		}

		void setInactive(){
			periodFlipper.setInactive();
			untilTimesFlipper.setInactive();
			untilDateFlipper.setInactive();
			activePeriodFlipper = false;
			activeUntilTimesFlipper = false;
			activeUntilDateFlipper = false;
		}

		int getPeriodValue(){
			return periodValue;
		}

		/**
		 * shows the date of the last occurrence calculated from the start date,
		 * formatted according to the display format preference
		 */
		private void showUntilTimesEndDate(){
			// The preview is hidden for by-weekday rules with a period above 1, because
			// DowTableFill walks consecutive weeks and ignores the period.
			if(periodValue > 1 && reccType == REPEAT_TYPE_BY_DOW){ // *** BY_DOW
				tvUntilTimesEndDate.setVisibility(View.INVISIBLE);
			} else {
				tvUntilTimesEndDate.setVisibility(View.VISIBLE);
				String strDate = DateHelper.getDateFormatted(getUntilTimesEndDate(),dayFirst,dateSpacer);
				tvUntilTimesEndDate.setText(strDate);
			}
		}

		public void dowChanged(int dow, boolean value) {
			dowTable[dow] = value;
			showUntilTimesEndDate();
		}

		/**
		 * Works on a clone, so startDate itself does not move. The count includes the first
		 * occurrence: every 2 days for 5 times adds 2*(5-1) = 8 days, weekly for 3 times adds 14
		 * days, every 2 months for 4 times adds 6 months. Weekday rules use DowTableFill and
		 * ignore the period; one-time returns the start unchanged.
		 */
		private GregorianCalendar getUntilTimesEndDate(){
			GregorianCalendar date = (GregorianCalendar) startDate.clone();

			switch(reccType){
			case REPEAT_TYPE_DAILY:
				date.add(Calendar.DAY_OF_MONTH, periodValue * (untilTimesValue-1));
				break;
			case REPEAT_TYPE_WEEKDAY:
				DowTableFill dtf = new DowTableFill(null, startDate.get(Calendar.DAY_OF_WEEK));
				if(dtf.tableOk()){
					for(int i=0;i<untilTimesValue;i++){
						dtf.incDay();
					}
					date.add(Calendar.DAY_OF_MONTH, dtf.getResult());
				}
				break;
			case REPEAT_TYPE_BY_DOW: // *** BY_DOW
				DowTableFill dtf2 = new DowTableFill(dowTable, startDate.get(Calendar.DAY_OF_WEEK));
				if(dtf2.tableOk()){
					for(int i=0;i<untilTimesValue;i++){
						dtf2.incDay();
					}
					date.add(Calendar.DAY_OF_MONTH, dtf2.getResult());
				}
				break;
			case REPEAT_TYPE_WEEKLY:
				date.add(Calendar.DAY_OF_MONTH, periodValue * (untilTimesValue-1) * 7);
				break;
			case REPEAT_TYPE_MONTHLY_DOW: // months are just added, the day of week is not adjusted
			case REPEAT_TYPE_MONTHLY_DOW_LAST:
			case REPEAT_TYPE_MONTHLY:
				date.add(Calendar.MONTH, periodValue * (untilTimesValue-1));
				break;
			case REPEAT_TYPE_YEARLY:
				date.add(Calendar.YEAR, periodValue * (untilTimesValue-1));
				break;
			}

			return date;
		}

		/**
		 * Stores the calendar reference it is given without copying it; onCreate,
		 * repeatTypeSelected and btnTodayPressed pass it dateStart's date again.
		 */
		void setStartDate(GregorianCalendar startDate) {
			this.startDate = startDate;
		}

		void setUntilDate(GregorianCalendar gcal) {
			untilDateFlipper.setDate(gcal);
		}

		GregorianCalendar getUntilDate() {
			return untilDateFlipper.getDate();
		}

		int getUntilTimes() {
			return untilTimesValue;
		}
	}	

	/**
	 * Turns vertical drags on the touch strip into steps: a move of at least step (20) pixels
	 * upward increments and downward decrements, and lastY moves only when a step fires, so slow
	 * drags add up. From a press at y 100, a move to 115 does nothing and a move to 125 decrements
	 * once. Each move event gives at most one step, however far it went, and every event is
	 * consumed.
	 */
	class TouchFieldListener implements View.OnTouchListener {
		static final int STATE_CHANGE_VALUE = 1;
		private float lastY;
		private int action;
		private int step;
		public TouchFieldListener(){
			step = 20;
		}
		public boolean onTouch(View v, MotionEvent me){
			action = me.getAction();
			switch(action){
			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_MOVE:
				if(me.getY() > lastY){
					if(me.getY() - lastY < step) break;
					vControll.timeDecrement();
				}
				else {
					if(lastY - me.getY() < step) break;
					vControll.timeIncrement();
				}
				lastY = me.getY();
				break;

			case MotionEvent.ACTION_DOWN:
				lastY = me.getY();
				break;
			}
			return true;
		}
	}

	/*
	 * class for comfortable control of FlipperDate
	 * this class should have all view oriented properties of time layout
	 * like visible, invisible and so on
	 */
	private class ViewController {
		// these are the original event properties:
		private boolean fl_event_allday;
		/**
		 * fl_event_allday tracks the all-day choice and is what getAllDay returns; fl_event_oneday
		 * is recomputed when a date step changes the day, and it decides whether time steps drag
		 * the other end along.
		 */
		private boolean fl_event_oneday;

		/**
		 * Sets both checkboxes from the event: period is checked for events that span more than
		 * one day.
		 */
		public ViewController(boolean eventAllDay, boolean eventOneDay){
			fl_event_allday = eventAllDay;
			fl_event_oneday = eventOneDay;
			chbAllDay.setChecked(fl_event_allday);
			chbPeriod.setChecked(!fl_event_oneday);
		}

		public boolean getAllDay(){
			return fl_event_allday;
		}

		/**
		 * Leaving all-day returns to local time with a fixed 12:00–13:00 slot, so the duration
		 * reads 01:00.
		 */
		private void dateMakeNotAllDay(){
			dateStart.setTimeZone(TimeZone.getDefault());
			dateEnd.setTimeZone(TimeZone.getDefault());
			dateStart.setTime(12,0,0,0);
			dateEnd.setTime(13,0,0,0);
			printDuration();
		}

		/**
		 * All-day dates are kept in UTC and run from 00:00:00.000 to 23:59:59.999; without the
		 * period box the end is pulled to the start day first, so the duration reads 1,00:00.
		 */
		private void dateMakeAllDay(){
			dateStart.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateEnd.setTimeZone(TimeZone.getTimeZone("UTC"));

			if(!chbPeriod.isChecked()){
				dateEnd.setDate(
						dateStart.getDate().get(Calendar.YEAR),
						dateStart.getDate().get(Calendar.MONTH),
						dateStart.getDate().get(Calendar.DAY_OF_MONTH));
			}

			dateStart.setTime(0,0,0,0);
			dateEnd.setTime(23,59,59,999);
			printDuration();
		}

		public void chbAlldaySet(boolean state) {
			if (state){
				fl_event_allday = true;
				dateMakeAllDay();
				setLayout();
			}else{
				fl_event_allday = false;
				dateMakeNotAllDay();
				setLayout();
			}
		}


		/**
		 * unchecks the allday checkbox so that the times are shown again
		 */
		public void makeTimeShown(){
			if(chbAllDay.isChecked()){
				chbAllDay.setChecked(false);
				fl_event_allday = false;
				dateMakeNotAllDay();
			}
			setLayout();
		}

		/**
		 * Each ...Touched method deactivates the other groups and shows the touch strip; the
		 * caller then activates the touched field.
		 */
		public void startFlipperTouched(){
			hideKeyboard();
			dateEnd.setInactive();
			repeatObject.setInactive();
			touchField.setVisibility(View.VISIBLE);
		}

		public void endFlipperTouched(){
			hideKeyboard();
			dateStart.setInactive();
			repeatObject.setInactive();
			touchField.setVisibility(View.VISIBLE);
		}

		public void untilFlipperTouched(){
			hideKeyboard();
			dateStart.setInactive();
			dateEnd.setInactive();
			repeatObject.setInactive();
			touchField.setVisibility(View.VISIBLE);
		}

		public void outOfFlipper() {
			dateStart.setInactive();
			dateEnd.setInactive();
			repeatObject.setInactive();
			touchField.setVisibility(View.INVISIBLE);
		}

		/**
		 * Unchecking period first pulls the end date onto the start day; checking it only changes
		 * the layout.
		 */
		public void chbPeriodSet(boolean state) {

			if (!state){
				compareEndToDay();
				setLayout();
			}else{
				setLayout();
			}

		}

		/**
		 * here, we will bring the totally new HEvents and initialize all
		 * controlls from it:
		 */
		public void btnTodayPressed(){

			// A fresh HEvents supplies default start and end times; the flippers are rebuilt from
			// them, the time rows are forced visible, and the repeat section returns to one-time
			// with labels for the new start date.
			HEvents event_tmp = new HEvents();
			vControll.initControlls(event_tmp.getStartTime(),
								event_tmp.getEndTime(),
								event_tmp.getEndTime());
			// activate time again
			vControll.makeTimeShown();
			// and update dependent on start date type (DOW) controls:
			fillSpinnerRepeatType(dateStart.getDate());
			showRepeatComponents(REPEAT_STATE_OFF);
			repeatObject.setStartDate(dateStart.getDate());
			repeatObject.setPeriodValue(1, REPEAT_TYPE_ONETIME);

			hideControls(mode);
			printDuration();
		}

		/**
		 * the end date must not be before start date
		 */
		private void compareEndToDay(){
			// Only year, month and day of the end are moved; its time stays. Without the period
			// box the end is always put on the start day; with it, only an end before the start is
			// pulled forward.
			if(!chbPeriod.isChecked()){
				// set period is not checked
				dateEnd.setDate(
						dateStart.getDate().get(Calendar.YEAR),
						dateStart.getDate().get(Calendar.MONTH),
						dateStart.getDate().get(Calendar.DAY_OF_MONTH));
			} else if(dateEnd.getDate().before(dateStart.getDate())){
				// set period is checked and end day is before start day
				dateEnd.setDate(
						dateStart.getDate().get(Calendar.YEAR),
						dateStart.getDate().get(Calendar.MONTH),
						dateStart.getDate().get(Calendar.DAY_OF_MONTH));
			}
		}

		/**
		 * All-day events add 1 ms, so 00:00:00.000–23:59:59.999 counts as 86400000 ms and reads
		 * 1,00:00; 12:00–13:00 reads 01:00; an end at or before the start reads 00:00. Days show
		 * only when above 0, hours and minutes are padded, seconds are dropped.
		 */
		public void printDuration(){
			long diff = dateEnd.getDate().getTimeInMillis()
			- dateStart.getDate().getTimeInMillis()
			+ (fl_event_allday ? 1 : 0);

			if(diff <= 0){
				tvDuration.setText("00:00");
			} else {

				long days = diff/DateUtils.DAY_IN_MILLIS;
				long hours = (diff - DateUtils.DAY_IN_MILLIS * days) / DateUtils.HOUR_IN_MILLIS;
				long mins = (diff - DateUtils.DAY_IN_MILLIS * days - DateUtils.HOUR_IN_MILLIS * hours) / DateUtils.MINUTE_IN_MILLIS;

				String hoursStr;
				String minsStr;
				if(hours < 10){
					hoursStr = "0" + hours;
				}else{
					hoursStr = Long.toString(hours);
				}
				if(mins < 10){
					minsStr = "0" + mins;
				}else{
					minsStr = Long.toString(mins);
				}

				if(days > 0){
					tvDuration.setText(days + "," + hoursStr + ":" + minsStr);
				} else {
					tvDuration.setText(hoursStr + ":" + minsStr);
				}
			}
		}

		/**
		 * Asks dateStart, dateEnd and repeatObject in turn to step; the step kind each flipper
		 * returns decides the follow-up. A start date step keeps the end on or after the start and
		 * recomputes the one-day flag; on a one-day event, start minute and hour steps roll the
		 * end time along.
		 */
		public void timeIncrement() {
			int delta = dateStart.incValue();
			switch(delta){
			case FlipperDate.STEP_DATE:
				compareEndToDay();
				fl_event_oneday = HEvents.isDaysTheSame(dateStart.getDate(), dateEnd.getDate());
				printDuration();
				break;
			case FlipperDate.STEP_MIN:
				if(fl_event_oneday){
					dateEnd.rollTimeBy5MinPlus(dateStart.getDate().get(Calendar.MINUTE));
					printDuration();
				}
				break;
			case FlipperDate.STEP_HOUR:
				if(fl_event_oneday){
					dateEnd.rollTimeByHourPlus(dateStart.getDate().get(Calendar.HOUR_OF_DAY));
					printDuration();
				}
				break;
			default:
				break;
			}

			switch(dateEnd.incValue()){
			case FlipperDate.STEP_DATE:
				fl_event_oneday = HEvents.isDaysTheSame(dateStart.getDate(), dateEnd.getDate());
				printDuration();
				break;
			case FlipperDate.STEP_MIN:
				// the minute roller wraps 55 => 00 without changing the day
				if(fl_event_oneday){
					if(dateEnd.getDate().get(Calendar.MINUTE) == 0){
						dateStart.zeroMin();
					}
					printDuration();
				}
				break;
			case FlipperDate.STEP_HOUR:
				if(fl_event_oneday){
					// Same for the hour roller: an end wrapping to hour 0 resets the start hour
					// through zeroHour.
					if(dateEnd.getDate().get(Calendar.HOUR_OF_DAY) == 0){
						dateStart.zeroHour();
					}
					printDuration();
				}
				break;
			default:
				break;
			}

			repeatObject.incValue();

		}

		/**
		 * Mirror of timeIncrement: dateStart gets no lower bound and dateEnd gets the start date
		 * as its bound. When the end time changes on a one-day event, the start is adjusted to it
		 * through setTimeMax.
		 */
		public void timeDecrement() {
			int delta = dateStart.decValue(null);
			switch(delta){
			case FlipperDate.STEP_DATE:
				compareEndToDay();
				fl_event_oneday = HEvents.isDaysTheSame(dateStart.getDate(), dateEnd.getDate());
				printDuration();
				break;

			case FlipperDate.STEP_MIN:
				if(fl_event_oneday){
					dateEnd.rollTimeBy5MinMinus();
					printDuration();
				}
				break;
			case FlipperDate.STEP_HOUR:
				if(fl_event_oneday){
					dateEnd.rollTimeByHourMinus(dateStart.getDate().get(Calendar.HOUR_OF_DAY));
					printDuration();
				}
				break;
			default:
				break;
			}

			switch(dateEnd.decValue(dateStart.getDate())){
			case FlipperDate.STEP_NONE:
				break;
			case FlipperDate.STEP_DATE:
				fl_event_oneday = HEvents.isDaysTheSame(dateStart.getDate(), dateEnd.getDate());
				printDuration();
				break;
			default:
				if(fl_event_oneday){	
					dateStart.setTimeMax(dateEnd.getDate());
					printDuration();
				}
				break;
			}

			repeatObject.decValue();

		}

		private void setLayout() {

			// Flippers are deactivated first so no field that is about to be hidden stays the step
			// target.
			dateStart.setInactive();
			dateEnd.setInactive();

			if (!chbPeriod.isChecked() && chbAllDay.isChecked()){
				llHolderEndDate.setVisibility(View.INVISIBLE);
				llHolderStartTime1.setVisibility(View.INVISIBLE);
				llHolderEndTime1.setVisibility(View.INVISIBLE);
				llHolderEndTime2.setVisibility(View.INVISIBLE);
			} else if(!chbPeriod.isChecked() && !chbAllDay.isChecked()){
				llHolderEndDate.setVisibility(View.INVISIBLE);
				llHolderStartTime1.setVisibility(View.VISIBLE);
				llHolderEndTime1.setVisibility(View.VISIBLE);
				llHolderEndTime2.setVisibility(View.INVISIBLE);
				dateEnd.setFlipperTimeOneDay();
			}else if (chbPeriod.isChecked() && chbAllDay.isChecked()){
				llHolderEndDate.setVisibility(View.VISIBLE);
				llHolderStartTime1.setVisibility(View.INVISIBLE);
				llHolderEndTime1.setVisibility(View.INVISIBLE);
				llHolderEndTime2.setVisibility(View.INVISIBLE);
			} else if (chbPeriod.isChecked() && !chbAllDay.isChecked())	{
				llHolderEndDate.setVisibility(View.VISIBLE);
				llHolderStartTime1.setVisibility(View.VISIBLE);
				llHolderEndTime1.setVisibility(View.INVISIBLE);
				llHolderEndTime2.setVisibility(View.VISIBLE);
				dateEnd.setFlipperTimeTwoDay();
			}

		}

		/**
		 * WARNING: the state of the checkboxes should not be altered inside
		 * this method...
		 * @param start_time
		 * @param end_time
		 * @param until_time
		 */
		public void initControlls(GregorianCalendar start_time ,		GregorianCalendar end_time, GregorianCalendar until_time){

			// init dates:

			if(clock24h){
				// Each call creates new flipper objects, replacing the old ones, so code holding
				// dateStart's date, such as repeatObject, is given it again afterwards. In 12-hour
				// mode the AM/PM views are passed in; otherwise those slots are null.
				dateStart = new FlipperDate(tvFlipperStartYear,
						tvFlipperStartMonth,
						tvFliperStartDay,
						tvFlipperStartHour,
						tvFlipperStartMin, null, null, null, null, startDOW);

				dateEnd = new FlipperDate(tvFlipperEndYear,
						tvFlipperEndMonth,
						tvFlipperEndDay,
						tvFlipperEndHour,
						tvFlipperEndMin,
						null,
						tvFlipperEndHour2,
						tvFlipperEndMin2, null, endDOW);
			} else {
				dateStart = new FlipperDate(tvFlipperStartYear,
						tvFlipperStartMonth,
						tvFliperStartDay,
						tvFlipperStartHour,
						tvFlipperStartMin, tvStartTimeAmPm, null, null, null, startDOW);

				dateEnd = new FlipperDate(tvFlipperEndYear,
						tvFlipperEndMonth,
						tvFlipperEndDay,
						tvFlipperEndHour,
						tvFlipperEndMin,
						tvEndTimeAmPm1,
						tvFlipperEndHour2,
						tvFlipperEndMin2, tvEndTimeAmPm2, endDOW);
			}

			// After setting the dates, compareEndToDay may still move the end onto the start day
			// when the period box is unchecked.
			dateStart.setDate(start_time);
			dateEnd.setDate(end_time);
			repeatObject.setUntilDate(until_time);

			compareEndToDay();
				
			/* initial view state */
			setLayout();
			printDuration();

		}

	}

    /**
     * start time picker, sets the start time and moves the end time
     * by the default event length
     */
	private TimePickerDialog.OnTimeSetListener startTimePickerListener =
        new TimePickerDialog.OnTimeSetListener() {
			// With a default length of 60 minutes, picking 9:30 sets the end to 10:30 on the same
			// day, and picking 23:30 moves the end to 0:30 on the next day.
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				dateStart.setTime(selectedHour, selectedMinute, 0,0);
				GregorianCalendar date = (GregorianCalendar) dateStart.getDate().clone();
				date.add(Calendar.MINUTE, Preferences.getPrefDefaultEventLen());
				// must use deep copy before setDate
				dateEnd.setDate(date);
				vControll.printDuration();
			}
    };

	/**
     * end time picker, sets the end time
     */
	private TimePickerDialog.OnTimeSetListener endTimePickerListener =
        new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				// Only the end time changes and its date stays, so an end before the start shows
				// 00:00 and is refused at save.
				dateEnd.setTime(selectedHour, selectedMinute, 0,0);
				vControll.printDuration();
			}
    };

}
