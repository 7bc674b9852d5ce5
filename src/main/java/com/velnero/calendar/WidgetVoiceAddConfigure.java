/*
 * Configuration screen for a home-screen widget that adds calendar events by voice: the user picks
 * a calendar, a title, a date choice, a start time, a reminder and a dialog flag. The widget
 * result stays cancelled until saveAndQuit packs these six values into one SPACER-joined string.
 * That string is stored in SharedPreferences under the widget id, and then WidgetService is asked
 * to refresh the widget. The static getters parse the string back field by field and fall back to
 * defaults. Touching the hour or minute label shows an overlay, touchField, on which vertical
 * drags step the time through ViewController and FlipperDate; selecting a spinner item or focusing
 * the title hides it again.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WidgetVoiceAddConfigure extends Activity {

	public static final String PREFS_NAME = "WidgetVoiceAddPreferences";
	/**
	 * Request code that onActivityResult matches to accept a calendar list returned by another
	 * activity.
	 */
	private static final int REQ_CODE_CALENDAR_LIST = 1;
	/**
	 * Static, so it is shared across instances; onCreate reloads it from Preferences before
	 * initControlls uses it to pick the FlipperDate constructor.
	 */
	private static boolean clock24h = true;
	private Context self = this;
	private int mAppWidgetId;
	private ArrayList<String> arrayCalendarNames;
	private Calendars activeCalendar;
	private EditText editTitle;
	private Button btnSave;
	private Spinner spnCalendar;
	private ArrayAdapter<String> adapterCalendars;
	private GCalendarIds calendars;
	private TextView startDOW;
	private TextView tvFliperStartDay;
	private TextView tvFlipperStartYear;
	private TextView tvFlipperStartMonth;
	private TextView tvFlipperStartHour;
	private TextView tvFlipperStartMin;
	private TextView tvStartTimeAmPm;
	private ImageView touchField;
	private TouchFieldListener touchFieldListener = null;
	Spinner spnDate;
	private Toast mToast;
	/**
	 * Field separator for the saved string; String.split reads it as a regex, and none of its
	 * characters are regex metacharacters, so it matches literally.
	 */
	private static String SPACER = "_<_>_";
	private Events event;
	private Button btnAddReminder;
	private LinearLayout llReminders;
	private ReminderComponent reminders;
	private CheckBox checkDialog;
	private boolean dialogFlag = false;
	private FlipperDate dateStart;
	ViewController vControll;
	/**
	 * Position chosen in the date_of_voice_event_array spinner, saved as the third field.
	 */
	int dateSel = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_voice_add_config);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without extras the id keeps the int default of 0.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Default result is cancelled until the configuration is saved.
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		// The result is set to cancelled up front, so leaving by back or by any finish() before a
		// save reports a cancelled configuration to the widget host.
		setResult(RESULT_CANCELED, cancelResultValue);

		// respect registration
		if (!GeminiApp.getAnticFlag()) {
			showToast(getString(R.string.widget_for_registered_version));
			finish();
		} else {
			GCalendar gcal = new GCalendar(this);
			calendars = gcal.readCalendars(true);
			initIdentViews(0);

			// This must run before vControll.initControlls, which reads clock24h to decide whether
			// the AM/PM label is wired in.
			clock24h = Preferences.getPrefClock24();// check if this format is
													// 24 H and initialize
													// ViewController
			vControll = new ViewController();

			event = new Events();

			llReminders = (LinearLayout) findViewById(R.id.llReminders);
			reminders = new ReminderComponent(this, llReminders, 1);
			reminders.fillSpinners(event);
			btnAddReminder = (Button) findViewById(R.id.buttAddReminder);
			btnAddReminder.setBackgroundResource(R.drawable.add_position);
			btnAddReminder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminders.addNewDefaultReminder();
				}
			});
			touchField = (ImageView) findViewById(R.id.touchField);
			touchFieldListener = new TouchFieldListener();
			touchField.setOnTouchListener(touchFieldListener);
			// The overlay stays hidden until an hour or minute label is touched.
			touchField.setVisibility(View.INVISIBLE);

			tvFlipperStartYear = (TextView) findViewById(R.id.tvFlipperStartYear);
			tvFlipperStartMonth = (TextView) findViewById(R.id.tvFlipperStartMonth);
			tvFliperStartDay = (TextView) findViewById(R.id.tvFlipperStartDay);

			tvFlipperStartHour = (TextView) findViewById(R.id.tvFlipperStartHour);
			tvFlipperStartHour.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					// Returning true consumes every touch phase, so each one re-shows the overlay
					// and re-selects the hour as the field the drags change.
					vControll.startFlipperTouched();
					dateStart.setActiveHour();
					return true;
				}

			});
			tvFlipperStartMin = (TextView) findViewById(R.id.tvFlipperStartMin);
			tvFlipperStartMin.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					vControll.startFlipperTouched();
					dateStart.setActiveMin();
					return true;
				}
			});
			startDOW = (TextView) findViewById(R.id.tvStartDOW);

			spnCalendar = (Spinner) findViewById(R.id.spnCalendar);
			spnCalendar.setPrompt(getString(R.string.select_calendar) + ":");
			// This sets activeCalendar from the stored default position; with no active calendars
			// it shows a toast and calls finish().
			fillSpinnerCalendar(calendars);
			spnCalendar.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					vControll.outOfFlipper();
					calendarSelected(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			btnSave = (Button) findViewById(R.id.buttSave);
			btnSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveAndQuit();
				}
			});

			editTitle = (EditText) findViewById(R.id.editTitle);
			editTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						vControll.outOfFlipper();
					}
				}
			});

			spnDate = (Spinner) findViewById(R.id.spnDate);
			spnDate.setPrompt(getString(R.string.select_date_));
			spnDate.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					vControll.outOfFlipper();
					dateSelected(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			tvStartTimeAmPm = (TextView) findViewById(R.id.tvStartTime1AmPm);
			// In 24-hour mode the AM/PM label is blanked and is not passed to FlipperDate.
			if (clock24h) {
				tvStartTimeAmPm.setText("");
			}

			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this,
							R.array.date_of_voice_event_array,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnDate.setAdapter(adapter);
			
			checkDialog = (CheckBox) findViewById(R.id.dialogEnableCheckbox);
			checkDialog.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					dialogFlag = isChecked;
				}
			});
			
			// dateStart is created only here, and the listeners above touch it only when events
			// arrive after onCreate returns.
			vControll.initControlls(event.getStartTime());
		}
	}

	void dateSelected(int pos){
		dateSel = pos;
	}
	
	private void saveAndQuit() {
		// An empty title keeps the screen open and leaves the cancelled result in place.
		if (TextUtils.isEmpty(editTitle.getText().toString())) {
			showToast(getString(R.string.event_title_empty));
		} else {
			// store preferences
			Intent resultValue = new Intent();
			SharedPreferences settings = self.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Each widget gets its own key; for example, widget id 42 is stored under
			// "add_voice_widget42".
			editor.putString("add_voice_widget" + mAppWidgetId,
							 dataToString());
			editor.commit();
			// commit() writes synchronously, so the update triggered here can already read the new
			// string.
			WidgetService.fireUpdate(self, "widget_voice_add", mAppWidgetId, "widget_voice_cmd_update");
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	/**
	 * The fields are written in the order calendar id, title, date index, hour:minute, reminder
	 * minutes, dialog flag. For example, calendar 3, title "Call", date index 1, 9:05, no reminder
	 * change and the dialog off give "3_<_>_Call_<_>_1_<_>_9:5_<_>_-1_<_>_0".
	 */
	private String dataToString() {
		String result = "";
		// Stays -1 unless the reminder list was changed and still shows at least one entry; only
		// the first shown reminder's minutes are stored (a removed row stays in the list, hidden).
		int reminder = -1;
		if (reminders.isChanged()) {
			event.clearActiveReminders();
			for (int i = 0; i < reminders.getReminderCnt() && reminder == -1; i++) {
				reminder = reminders.getReminderMin(i);
			}
		}
		
		result += activeCalendar.getId() + SPACER;
		result += editTitle.getText().toString() + SPACER;
		result += dateSel + SPACER;
		// HOUR_OF_DAY is 0–23 even in 12-hour display mode, and the minute is not zero-padded, so
		// 9:05 is stored as "9:5".
		result += dateStart.getDate().get(Calendar.HOUR_OF_DAY) + ":"
				+ dateStart.getDate().get(Calendar.MINUTE) + SPACER;
		result += reminder + SPACER;
		result += dialogFlag ? "1" : "0"; 
		
		return result;
	}
	
	/**
	 * Each getter returns its default for null or empty input, or when its own field is empty. Its
	 * fixed index assumes the six-field layout written by dataToString; this one reads field 0 and
	 * defaults to "1".
	 */
	public static String getCalendarId(String dataSaved) {
		String result = "1";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[0];

		if (TextUtils.isEmpty(result))
			result = "1";
		return result;
	}

	/**
	 * Reads field 1 and falls back to "Title".
	 */
	public static String getTitle(String dataSaved) {
		String result = "Title";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[1];

		if (TextUtils.isEmpty(result))
			result = "Title";
		return result;
	}

	/**
	 * Reads field 2, the date spinner position, and falls back to "0".
	 */
	public static String getDate(String dataSaved) {
		String result = "0";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[2];

		if (TextUtils.isEmpty(result))
			result = "0";
		return result;
	}
	
	/**
	 * Reads field 3 in the unpadded "H:M" form and falls back to "10:00".
	 */
	public static String getTime(String dataSaved) {
		String result = "10:00";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[3];

		if (TextUtils.isEmpty(result))
			result = "10:00";
		return result;
	}

	/**
	 * Defaults to "5" only for missing data; a saved string with an untouched reminder list yields
	 * "-1", because that is what dataToString writes.
	 */
	public static String getReminderMin(String dataSaved) {
		String result = "5";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[4];

		if (TextUtils.isEmpty(result))
			result = "5";
		return result;
	}
	
	/**
	 * Reads field 5, which dataToString always writes as "1" or "0".
	 */
	public static String getDialogFlag(String dataSaved) {
		String result = "0";
		if (TextUtils.isEmpty(dataSaved)) {
			return result;
		}
		String[] strings = dataSaved.split(SPACER);
		result = strings[5];
		
		if (TextUtils.isEmpty(result))
			result = "0";
		return result;
	}
	
	/**
	 * Spinner positions are used directly as indexes into the active calendar list. The default
	 * position comes from the shared "CalendarMainPref" file and drops to 0 when out of range; for
	 * example, a stored 4 with three calendars selects position 0.
	 */
	private void fillSpinnerCalendar(GCalendarIds calendars) {
		ArrayList<Calendars> activeCalendarsList = calendars
				.getActiveCalendars(false);

		arrayCalendarNames = calendars.getActiveCalendarsNames(false);
		adapterCalendars = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayCalendarNames);
		adapterCalendars
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCalendar.setAdapter(adapterCalendars);
		SharedPreferences prefs = getSharedPreferences("CalendarMainPref",
				MODE_PRIVATE);
		int prefInt = prefs.getInt("calendar_default", 0);
		if (prefInt >= spnCalendar.getCount()) {
			prefInt = 0;
		}
		// On this path activeCalendar stays unset, because the method returns before the
		// assignment below.
		if (activeCalendarsList.isEmpty()) { // no calendar to add events to: the widget is not placed
			showToast(getString(R.string.no_calendars_found_));
			finish();
			return;
		}
		// Passing true for animate asks the Spinner to apply the selection right away.
		spnCalendar.setSelection(prefInt, true);
		activeCalendar = activeCalendarsList.get(prefInt);
	}

	private void calendarSelected(int pos) {
		// Only for a new event is the spinner choice applied and remembered.
		if (event.isNewEvent()) {
			// pos corresponds to the active calendar list position
			ArrayList<Calendars> activeCalendarsList = calendars
					.getActiveCalendars(false);
			activeCalendar = activeCalendarsList.get(pos);
			// store preference
			SharedPreferences prefs = getSharedPreferences("CalendarMainPref",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// This writes the same key that fillSpinnerCalendar reads, so the choice becomes the
			// default the next time this screen opens.
			editor.putInt("calendar_default", pos);
			editor.commit();
		}
	}

	private void initIdentViews(int theme) {
		RelativeLayout tmpRelView = (RelativeLayout) findViewById(R.id.rlWidgetVoiceAddConfigMain);
		ImageView tmpImgView = (ImageView) findViewById(R.id.touchField);
		// Theme 1 selects the b_ drawables; any other value, including the 0 passed from onCreate,
		// selects the a_ drawables.
		switch (theme) {
		case 1:
			tmpRelView.setBackgroundResource(R.drawable.b_mxb1);
			tmpImgView.setImageResource(R.drawable.b_mxb4);
			break;
		default:
			tmpRelView.setBackgroundResource(R.drawable.a_mxb1);
			tmpImgView.setImageResource(R.drawable.a_mxb4);
			break;
		}

	}

	public void hideKeyboard() {
		AddCalendarEvent.hideKeyboardCommon(this, editTitle);
	}

	/**
	 * Turns vertical drags into single steps: a move at least step pixels (20) up increments the
	 * active field, and one at least 20 down decrements it. lastY resets only after a step, so
	 * small moves add up; for example, down at y=100, then moves to 115 (no change) and 125 (one
	 * decrement, lastY becomes 125).
	 */
	class TouchFieldListener implements OnTouchListener {
		static final int STATE_CHANGE_VALUE = 1;
		private int action;
		private float lastY;
		private int step = 20;

		public TouchFieldListener() {
			step = 20;
		}

		@Override
		public boolean onTouch(View v, MotionEvent me) {
			action = me.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = me.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (me.getY() > lastY) {
					if ((me.getY() - lastY) < step) {
						break;
					}
					vControll.timeDecrement();
				} else {
					if ((lastY - me.getY()) < step) {
						break;
					}
					vControll.timeIncrement();
				}
				lastY = me.getY();
				break;
			}
			// Always returning true keeps the overlay receiving the MOVE events of the gesture.
			return true;
		}
	}

	/**
	 * Routes the UI events in this activity to dateStart and toggles the overlay around flipper
	 * editing.
	 */
	private class ViewController {
		public ViewController() {
		}

		private void dateMakeNotAllDay() {
			dateStart.setTimeZone(TimeZone.getDefault());
			dateStart.setTime(12, 0, 0, 0);
		}

		public void startFlipperTouched() {
			hideKeyboard();
			touchField.setVisibility(View.VISIBLE);
		}

		/**
		 * Clears the active flipper field and hides the overlay, so drags can no longer change the
		 * time once another control is used.
		 */
		public void outOfFlipper() {
			dateStart.setInactive();
			touchField.setVisibility(View.INVISIBLE);
		}

		public void timeIncrement() {
			dateStart.incValue();
		}

		public void timeDecrement() {
			dateStart.decValue(null);
		}

		private void setLayout() {
			dateStart.setInactive();
		}

		/**
		 * The only difference between the two constructors is whether tvStartTimeAmPm is passed,
		 * which follows clock24h.
		 */
		public void initControlls(GregorianCalendar start_time) {
			if (clock24h) {
				dateStart = new FlipperDate(tvFlipperStartYear,
						tvFlipperStartMonth, tvFliperStartDay,
						tvFlipperStartHour, tvFlipperStartMin, null, null,
						null, null, startDOW);
			} else {
				dateStart = new FlipperDate(tvFlipperStartYear,
						tvFlipperStartMonth, tvFliperStartDay,
						tvFlipperStartHour, tvFlipperStartMin, tvStartTimeAmPm,
						null, null,
						null, startDOW);
			}
			// The flipper starts from the start time of the freshly created Events object, then
			// setLayout leaves no field active.
			dateStart.setDate(start_time);
			setLayout();
		}
	}

	/**
	 * The previous toast is cancelled so that a new message replaces it instead of queueing behind
	 * it.
	 */
	void showToast(String txt) {
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}

	// Handle intent results from calendar config
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only REQ_CODE_CALENDAR_LIST is handled; other request and result codes change nothing
		// and leave the activity open.
		super.onActivityResult(requestCode, resultCode, intent);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		PendingIntent updatepending;

		switch (requestCode) {
		case (REQ_CODE_CALENDAR_LIST):
			switch (resultCode) {
			case RESULT_OK:
				// The returned GCalendarIds is read from the serializable extra "calendars", and
				// its toString() is stored per widget under "calendars" plus the widget id.
				calendars = (GCalendarIds) intent.getExtras().getSerializable(
						"calendars");
				SharedPreferences settings = self.getSharedPreferences(
						PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("calendars" + mAppWidgetId,
						calendars.toString());
				editor.commit();
				updatepending = WidgetService.makeControlPendingIntent(self, "widget_voice_add",
						mAppWidgetId, "widget_voice_cmd_update");
				try {
					// If the pending intent was cancelled, the exception is only printed, and the
					// activity still finishes with RESULT_OK.
					updatepending.send();
				} catch (CanceledException e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK, resultValue);
				finish();
				break;
			case RESULT_CANCELED:
				showToast("Canceled");
				setResult(RESULT_CANCELED, resultValue);
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

}
