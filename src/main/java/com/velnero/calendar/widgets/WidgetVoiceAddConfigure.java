/*
 * Configuration screen for a home-screen voice-add widget. The user picks a calendar, an event
 * title, a date choice, a start time, a reminder and a dialog checkbox. On save these become one
 * separator-joined string stored under a per-widget key, and an update is sent through
 * WidgetService. The static getters split that string back into fields for other code, falling
 * back to defaults when it is empty. The start time is changed by vertical drags on a touch field:
 * TouchFieldListener passes them to ViewController, which changes the FlipperDate. The field is
 * shown only after the hour or minute is tapped and hidden again when another control is used.
 */
package com.velnero.calendar.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.TextView;
import android.widget.Toast;

import com.velnero.calendar.AddCalendarEvent;
import com.velnero.calendar.FlipperDate;
import com.velnero.calendar.GCalendar;
import com.velnero.calendar.GCalendarIds;
import com.velnero.calendar.GeminiApp;
import com.velnero.calendar.HCalendars;
import com.velnero.calendar.HEvents;
import com.velnero.calendar.Preferences;
import com.velnero.calendar.R;
import com.velnero.calendar.ReminderComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WidgetVoiceAddConfigure extends Activity {

	/**
	 * SharedPreferences file holding each widget's saved configuration, under keys that end with
	 * the widget id.
	 */
	public static final String PREFS_NAME = "WidgetVoiceAddPreferences";
	/**
	 * Stays 0 when the launching intent has no extras, and is INVALID_APPWIDGET_ID when extras
	 * exist but carry no widget id.
	 */
	private int mAppWidgetId;
	private Context self = this;
	private GCalendarIds calendars;
	private static final int REQ_CODE_CALENDAR_LIST = 1;

	private Spinner spnCalendar;
	private Button btnSave;
	private EditText editTitle;
	Spinner spnDate;
	/**
	 * Static, so its value is shared by every instance; onCreate reads it from Preferences and
	 * initControlls uses it to decide whether the AM/PM view is passed to FlipperDate.
	 */
	private static boolean clock24h = true;

	private Button btnAddReminder;
	private LinearLayout llReminders;
	private ReminderComponent reminders;
	private CheckBox checkDialog;

	private Toast mToast;
	
		private FlipperDate dateStart;
	    private HEvents event;

		private TextView tvFliperStartDay, tvFlipperStartHour, 
						tvFlipperStartMin, tvStartTimeAmPm,
						tvFlipperStartYear, tvFlipperStartMonth;
		
		private TextView startDOW;
		
		private ImageView touchField;
		private TouchFieldListener touchFieldListener = null;
		/**
		 * Mirrors the checkbox and is saved as "1" or "0" in the last field.
		 */
		private boolean dialogFlag = false;

		ViewController vControll;
	
	private ArrayAdapter<String> adapterCalendars;
	private HCalendars activeCalendar;
	private ArrayList<String> arrayCalendarNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_voice_add_config);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// The canceled result is set first so that every early finish (the check below, no
		// calendars, or the back key) reports RESULT_CANCELED with the widget id, and the host
		// then does not place the widget.
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, cancelResultValue);	
		
		// finish() does not leave onCreate, so the else branch is what keeps the rest of the setup
		// from running.
		if (!GeminiApp.getAnticFlag(this)) {
			showToast(getString(R.string.widget_for_registered_version));
			finish();
		} else {
			GCalendar gcal = new GCalendar(this);
			calendars = gcal.readCalendars(true);
	
			// Theme 0 takes the default branch of initIdentViews, the a_ drawables.
			initIdentViews(0);

			clock24h = Preferences.getPrefClock24();
			
		vControll = new WidgetVoiceAddConfigure.ViewController();
		event = new HEvents();
		
		llReminders = (LinearLayout)findViewById(R.id.llReminders);		
		reminders = new ReminderComponent(this, llReminders, 1);
		// A freshly built HEvents supplies the initial reminder rows.
		reminders.fillSpinners(event, null);
		
		btnAddReminder = (Button)this.findViewById(R.id.buttAddReminder);
		btnAddReminder.setBackgroundResource(R.drawable.c_plus);
		btnAddReminder.setOnClickListener(new Button.OnClickListener()	{	//---------- + -------
			public void onClick(View v) {
				reminders.addNewDefaultReminder();
			}
		});
		
		touchField = (ImageView) findViewById(R.id.touchField);
		touchFieldListener = new TouchFieldListener();
		touchField.setOnTouchListener(touchFieldListener);
		// Hidden until the hour or minute is tapped, so drags elsewhere do not change the time.
		touchField.setVisibility(View.INVISIBLE);

		tvFlipperStartYear = (TextView) findViewById(R.id.tvFlipperStartYear);
		tvFlipperStartMonth = (TextView) findViewById(R.id.tvFlipperStartMonth);
		tvFliperStartDay = (TextView) findViewById(R.id.tvFlipperStartDay);
		tvFlipperStartHour = (TextView) findViewById(R.id.tvFlipperStartHour);
		// Tapping the hour shows the touch field and makes the hour the value that drags change;
		// the minute listener below does the same for minutes.
		tvFlipperStartHour.setOnTouchListener(new View.OnTouchListener() { //	------ HOUR  --------
			public boolean onTouch(View v, MotionEvent me) {
				vControll.startFlipperTouched();
				dateStart.setActiveHour();
				return true;}
		});

		tvFlipperStartMin = (TextView) findViewById(R.id.tvFlipperStartMin);
		tvFlipperStartMin.setOnTouchListener(new View.OnTouchListener() { //	------ MIN  --------
			public boolean onTouch(View v, MotionEvent me) {
				vControll.startFlipperTouched();				
				dateStart.setActiveMin();
				return true;}
		});
		startDOW = (TextView) findViewById(R.id.tvStartDOW);
	    
		spnCalendar = (Spinner)findViewById(R.id.spnCalendar);	//	--calendar--
		spnCalendar.setPrompt(getString(R.string.select_calendar)+":");		
		fillSpinnerCalendar(calendars);
		// A calendar choice closes the flipper, updates activeCalendar and stores its id as the
		// default that fillSpinnerCalendar preselects next time.
		spnCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				vControll.outOfFlipper();				
				calendarSelected(pos);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		btnSave = (Button)findViewById(R.id.buttSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndQuit();
			}
		});
		
		editTitle = (EditText) findViewById(R.id.editTitle);
		// Focusing the title closes the flipper so the time cannot change while the user is
		// typing.
		editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View vw, boolean hasFocus) {
				if (hasFocus)
					vControll.outOfFlipper();
			}
		});
	
		spnDate = (Spinner) findViewById(R.id.spnDate);	//	-- Date ------
		spnDate.setPrompt(getString(R.string.select_date_));
        spnDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				vControll.outOfFlipper();				
				dateSelected(pos);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
			});		

		tvStartTimeAmPm = (TextView) findViewById(R.id.tvStartTime1AmPm);
		if (clock24h) tvStartTimeAmPm.setText(""); 		

	    // The date choices come from a resource array, and only the chosen position is saved.
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.date_of_voice_event_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnDate.setAdapter(adapter);
		
		checkDialog = (CheckBox)findViewById(R.id.dialogEnableCheckbox);
		checkDialog.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dialogFlag = isChecked;
				}});
	
		// The touch listeners above dereference dateStart, which is created here; they can only
		// fire after onCreate returns.
		vControll.initControlls(event.getStartTime());			
		}}

	/**
	 * Position chosen in spnDate; 0 until the user or the spinner reports a selection.
	 */
	int dateSel	 = 0;	
	
	void dateSelected(int pos) {
			dateSel	 = pos;
			}

	private void saveAndQuit() {
			// An empty title keeps the activity open with a toast; nothing is saved.
			if (TextUtils.isEmpty(editTitle.getText().toString())) {
				showToast(getString(R.string.event_title_empty));
			} else{
					Intent resultValue = new Intent();
					SharedPreferences settings = self.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// For example, widget id 7 is stored under "add_voice_widget7".
					editor.putString("add_voice_widget" + mAppWidgetId, dataToString() );
					// commit() writes synchronously, so the update fired next reads the new
					// string.
					editor.commit();	//------------------------ SAVE	
					
					WidgetService.fireUpdate(self, "widget_voice_add", mAppWidgetId, "widget_voice_cmd_update");
	
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					// Replaces the canceled result set in onCreate.
					setResult(RESULT_OK, resultValue);
					finish();
			}}	
	
	
	// Fields: calendar id, title, date choice, hour:minute, reminder minutes, dialog flag
	private String dataToString() {
		
		// -1 is stored when the reminders were never changed or all were removed. Only the first
		// reminder still shown is kept; a removed row stays in the list, hidden.
		int reminder = -1;
		
		// The loop keeps going only while the value read is -1, so the first row with another
		// value wins, for example minutes -1, 15, 30 give 15.
		if(reminders.isChanged()) {
			for(int i=0; i<reminders.getReminderCnt() && reminder==-1; i++) {
				reminder = reminders.getReminderMin(i);
				}}

		// For example, calendar 3, title Meeting, date choice 1, 9:05, 15 minutes and the box
		// unchecked give "3_<_>_Meeting_<_>_1_<_>_9:5_<_>_15_<_>_0".
		String result = activeCalendar.getId() + SPACER;
				result+= editTitle.getText().toString() + SPACER;
				result+= String.valueOf(dateSel) + SPACER;
				// Uses the 0–23 hour whatever the display mode, and the minute is not zero-padded,
				// so 9:05 is stored as "9:5" and 21:30 as "21:30".
				result+= String.valueOf(dateStart.getDate().get(Calendar.HOUR_OF_DAY)) + ":" + dateStart.getDate().get(Calendar.MINUTE) + SPACER;
				result+= String.valueOf(reminder) + SPACER;	
				result+= dialogFlag ? "1":"0";
			
		return result;			
			}



	// Separator between the fields of the saved widget configuration
	private static String SPACER = "_<_>_";
	
	/**
	 * Field 0. Returns "1" when the saved string or its first field is empty; String.split treats
	 * SPACER as a regex, but none of its characters is special, so it matches literally.
	 */
	public static String getCalendarId(String dataSaved){
		
		String result;
		if(TextUtils.isEmpty(dataSaved)){
			result= "1";
		}else{
			result = dataSaved.split(SPACER)[0];
			
			if(TextUtils.isEmpty(result)){
				result= "1";
			}
		}
		return result;
		}

	
	public static String getTitle(String dataSaved){
		
		String result;
		String defaultTitle = "Title";
		
		if(TextUtils.isEmpty(dataSaved)){
			result= defaultTitle;
		}else{
			// Field 1. "Title" is used only when nothing was saved, because saveAndQuit refuses an
			// empty title.
			result = dataSaved.split(SPACER)[1];

			if(TextUtils.isEmpty(result)){
				result= defaultTitle;
			}
		}
		return result;
	}
	
	
	public static String getDate(String dataSaved){
		
		String result;
		String defaultDate = "0";
		
		if(TextUtils.isEmpty(dataSaved)){
			result= defaultDate;
		}else{
			// Field 2: the spnDate position as text, "0" by default.
			result = dataSaved.split(SPACER)[2];
			
			if(TextUtils.isEmpty(result)){
				result= defaultDate;
			}
		}
		return result;
		}

	
	public static String getTime(String dataSaved){
		
		String result;
		String defaultTime = "10:00";
		
		if(TextUtils.isEmpty(dataSaved)){
			result= defaultTime;
		}else{
			// Field 3 in the unpadded "H:m" form written by dataToString, for example "9:5";
			// "10:00" when nothing was saved.
			result = dataSaved.split(SPACER)[3];
			
			if(TextUtils.isEmpty(result)){
				result= defaultTime;
			}
		}
		return result;
		}

	
	public static String getReminderMin(String dataSaved){
		String result;
		String defaultMin = "5";
		
		if(TextUtils.isEmpty(dataSaved)){
			result= defaultMin;
		}else{
			// Field 4. An unchanged reminder list is saved as "-1", so the default "5" appears
			// only when the string or field is empty.
			result = dataSaved.split(SPACER)[4];
			
			if(TextUtils.isEmpty(result)){
				result= defaultMin;
			}
		}
		return result;
		}

	
	public static String getDialogFlag (String dataSaved){
		String result;
		String defaultFlag = "0";
		
		if(TextUtils.isEmpty(dataSaved)){
			result= defaultFlag;
		}else{
			// "1" when the dialog checkbox was checked at save time.
			result = dataSaved.split(SPACER)[5];	//	--dialogFlag
			
			if(TextUtils.isEmpty(result)){
				result= defaultFlag;
			}
		}
		return result;
		}

	
	
	/**
	 * Fills the calendar spinner from the active calendars and preselects the id stored under
	 * calendarid_default in CalendarMainPref. activeCalendar is set here so that a save without
	 * touching the spinner still has a calendar.
	 */
	private void fillSpinnerCalendar(GCalendarIds calendars) {
		ArrayList<HCalendars> activeCalendarsList = calendars.getActiveCalendars(false);
		arrayCalendarNames = calendars.getActiveCalendarsNames(false);
		
		adapterCalendars = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayCalendarNames);
		adapterCalendars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCalendar.setAdapter(adapterCalendars);
		
		SharedPreferences settings = getSharedPreferences("CalendarMainPref",  MODE_PRIVATE);
		String calId = settings.getString("calendarid_default", "-1");
		int calIdx = HCalendars.findCalendarIdx(activeCalendarsList, calId);
		// Any index outside the spinner's range, negative included, falls back to the first
		// calendar.
		if (calIdx >= spnCalendar.getCount() || calIdx<0)
			calIdx = 0;
		// The empty check comes after the clamp but before get(0), so an empty list never reaches
		// the lookup.
		if (activeCalendarsList.isEmpty()) { // no calendar to add events to: the widget is not placed
			showToast(getString(R.string.no_calendars_found_));
			finish();
			return;
		}
		spnCalendar.setSelection(calIdx, true);
		activeCalendar = activeCalendarsList.get(calIdx);
	}

	/**
	 * pos indexes the calendar list directly, which relies on getActiveCalendarsNames(false)
	 * listing names in the same order as getActiveCalendars(false).
	 */
	private void calendarSelected(int pos) {
		ArrayList<HCalendars> activeCalendarsList = calendars.getActiveCalendars(false);
		activeCalendar = activeCalendarsList.get(pos);
		SharedPreferences prefs = getSharedPreferences("CalendarMainPref",  MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("calendarid_default", activeCalendar.getId());
		editor.commit();
	}	

	
	/**
	 * Theme 1 uses the c_ background and touch-field images; every other value uses the a_ ones.
	 */
	private void initIdentViews(int theme) {	
		RelativeLayout tmpRelView = (RelativeLayout) findViewById(R.id.rlWidgetVoiceAddConfigMain);	
		ImageView tmpImgView = (ImageView) findViewById(R.id.touchField);
		switch (theme) {
		case 1:
			tmpRelView.setBackgroundResource(R.drawable.c_bkg_default);
			tmpImgView.setImageResource(R.drawable.c_touch_field);
			break;
		default:
			tmpRelView.setBackgroundResource(R.drawable.a_bkg_default);
			tmpImgView.setImageResource(R.drawable.a_touch_field);
			break;
		}}
	
	

	  public void hideKeyboard() {AddCalendarEvent.hideKeyboardCommon(WidgetVoiceAddConfigure.this, editTitle);} 
	 
	
	/**
	 * Cancels the previous toast so quick messages replace each other instead of queueing.
	 */
	void showToast(String txt){
		if (mToast != null) mToast.cancel();
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}

	
	/**
	 * For REQ_CODE_CALENDAR_LIST with RESULT_OK, this reads the serialized GCalendarIds, stores
	 * its text under "calendars" plus the widget id, sends the update intent and finishes with
	 * RESULT_OK. A canceled result finishes canceled, and other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		switch (requestCode) {

		case REQ_CODE_CALENDAR_LIST:
			switch (resultCode) {
			case RESULT_OK:
				calendars =  (GCalendarIds) intent.getExtras().getSerializable("calendars");
				SharedPreferences settings = self.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("calendars" + mAppWidgetId, calendars.toString() );
				editor.commit();	//------------------------Save	
				
				PendingIntent updatepending = WidgetService.makeControlPendingIntent(self, "widget_voice_add", mAppWidgetId, "widget_voice_cmd_update");
				// A canceled PendingIntent is only logged, and the activity still finishes with
				// RESULT_OK.
				try {updatepending.send();
				} catch (PendingIntent.CanceledException e) {e.printStackTrace();}
				
				setResult(RESULT_OK, resultValue);
				finish();
				break;
				
				case RESULT_CANCELED:
					showToast("Canceled");
					setResult(RESULT_CANCELED, resultValue);
					finish();
				}break;
				default:
		}}
	
/**
 * Turns vertical drags into single steps. A move of at least step pixels from the last reference
 * point changes the time by one: moving up increments it and moving down decrements it. lastY
 * moves only when a step fires, so small moves add up; from 100, a move to 110 is ignored and then
 * 125 decrements and sets lastY to 125. A jump of 60 pixels in one event still gives one step.
 */
@SuppressWarnings("hiding")
class TouchFieldListener implements View.OnTouchListener {
	private float lastY;
	static final int STATE_CHANGE_VALUE = 1;
	private int action;
	private int step = 20;

	public TouchFieldListener() {
		step = 20;
	}

	public boolean onTouch(View v, MotionEvent me) {

		action = me.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = me.getY();
			break;

		case MotionEvent.ACTION_MOVE:

			if (me.getY() > lastY) {		//	---====== decrement ===-----
				if ((me.getY() - lastY) < step)
					break;
					vControll.timeDecrement();
			} else {
				if ((lastY - me.getY()) < step)
					break;
					vControll.timeIncrement();		//	---====== increment ===-----
			}
			lastY = me.getY();
			break;
		}
		// Returning true for ACTION_DOWN is what makes the view keep sending the following
		// ACTION_MOVE events here.
		return true;
	}
}
	
	/**
	 * Puts the FlipperDate calls and the touch-field visibility in one place for the listeners to
	 * use.
	 */
	private class ViewController {
		
		public ViewController() {}

		
	private void dateMakeNotAllDay() {
		dateStart.setTimeZone(TimeZone.getDefault());
		dateStart.setTime(12, 00, 00, 00);
	}
	

		/**
		 * Hides the keyboard and shows the touch field so that drags reach TouchFieldListener.
		 */
		public void startFlipperTouched() {
			hideKeyboard();
			touchField.setVisibility(View.VISIBLE);
		}

		/**
		 * Leaves no flipper part active and hides the field, so later drags change nothing.
		 */
		public void outOfFlipper(){
		dateStart.setInactive();
		touchField.setVisibility(View.INVISIBLE);
		}

		public void timeIncrement() {
			dateStart.incValue();
			}
		
		public void timeDecrement() {
			dateStart.decValue(null);
		}

		
		private void setLayout() {	dateStart.setInactive();}
		
		public void initControlls(GregorianCalendar start_time) { 
			// In 24-hour mode no AM/PM view is passed, matching the label cleared in onCreate.
			if (clock24h)
				dateStart = new FlipperDate(tvFlipperStartYear, tvFlipperStartMonth, tvFliperStartDay, tvFlipperStartHour, tvFlipperStartMin,
							 null, null, null, null, startDOW);
			else
				dateStart = new FlipperDate(tvFlipperStartYear, tvFlipperStartMonth, tvFliperStartDay, tvFlipperStartHour, tvFlipperStartMin,
						 tvStartTimeAmPm, null, null, null, startDOW);
			
			// Loads the event's start time, then setLayout leaves every part inactive until the
			// hour or minute is tapped.
			dateStart.setDate(start_time);
			setLayout();	} 
	}
}
