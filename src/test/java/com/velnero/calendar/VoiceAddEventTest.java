/*
 * Covers adding an event by voice. A voice widget is placed with a saved record in
 * WidgetVoiceAddPreferences, drawn through its alarm and WidgetService, then tapped to start
 * VoiceAddEvent, whose speech request is answered with fixed text. The saved events and their
 * reminders are read back from the provider. The tests check that configuring is refused while
 * unregistered, that spoken text becomes an event at 9:05 on the chosen day with its reminder, how
 * the confirmation dialog's buttons behave, and how each date index maps to a day.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;
import com.velnero.calendar.widgets.WidgetService;
import com.velnero.calendar.widgets.WidgetVoiceAddConfigure;
import com.velnero.calendar.widgets.WidgetVoiceAddProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class VoiceAddEventTest {

	/**
	 * Separator between the fields of a saved widget record.
	 */
	private static final String SPACER = "_<_>_";
	private Application app;
	private ShadowAppWidgetManager widgets;
	private WidgetService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.installProviders();
		Host.grantPermissions();
		Host.addCalendar("Personal", 700);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		service = Robolectric.setupService(WidgetService.class);
	}

	/**
	 * Places a voice widget with a saved record (calendar 1, the date index, 9:05, the reminder, the
	 * dialog flag) and lets its alarm draw it.
	 */
	private int place(int dateIndex, int reminder, String dialogFlag) throws Exception {
		int id = widgets.createWidget(WidgetVoiceAddProvider.class, R.layout.widget_voice_add);
		// The key is add_voice_widget plus the widget id, so each placed widget gets its own
		// record, with its fields joined by SPACER in a fixed order.
		app.getSharedPreferences("WidgetVoiceAddPreferences", 0).edit().putString("add_voice_widget" + id,
				"1" + SPACER + "Dentist call" + SPACER + dateIndex + SPACER + "9:5" + SPACER + reminder + SPACER + dialogFlag).commit();
		// Firing the next scheduled alarm starts WidgetService, which is run by hand because
		// Robolectric only records started services.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The widget title shows "Dentist " even though the stored record holds "Dentist call".
		assertEquals("Dentist ", ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetVoiceAddTitle)).getText().toString());
		return id;
	}

	/** Taps the widget: returns the VoiceAddEvent it starts, which has asked for speech. */
	private VoiceAddEvent tap(int id) {
		widgets.getViewFor(id).findViewById(R.id.widget_voice_add_all).performClick();
		// The tap starts the service, and running that service is what starts VoiceAddEvent.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		return Robolectric.buildActivity(VoiceAddEvent.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Answers the activity's speech request as the recogniser would. */
	private void speak(VoiceAddEvent activity, String text) {
		// The activity must already have asked for speech during setup.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> results = new ArrayList<String>();
		results.add(text);
		// RESULT_OK with the text as the only entry in EXTRA_RESULTS.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
	}

	private void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling runs the work the button posted before the caller checks any state.
		ShadowLooper.idleMainLooper();
	}

	/** The saved events as "title|description|start minute|reminder minutes". */
	private ArrayList<String> events() {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "_id", "title", "description", "dtstart" }, null, null, "_id");
		while (c.moveToNext()) {
			// One reminder lookup per event; "-" marks an event that has none.
			Cursor r = app.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"), new String[] { "minutes" },
					"event_id=?", new String[] { c.getString(0) }, null);
			// dtstart / 60000 gives whole minutes, the same unit minute905 returns.
			rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getLong(3) / 60000 + "|" + (r.moveToFirst() ? r.getString(0) : "-"));
			r.close();
		}
		c.close();
		return rows;
	}

	/**
	 * Local 9:05 on the day daysAhead days from today, in minutes since the epoch; for example,
	 * daysAhead 1 is tomorrow at 9:05.
	 */
	private static long minute905(int daysAhead) {
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DATE, daysAhead);
		return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 9, 5).getTimeInMillis() / 60000;
	}

	@Test
	public void theVoiceConfigureRefusesWhileUnregistered() {
		int id = widgets.createWidget(WidgetVoiceAddProvider.class, R.layout.widget_voice_add);
		Activity configure = Robolectric.buildActivity(WidgetVoiceAddConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		assertEquals(app.getString(R.string.widget_for_registered_version), ShadowToast.getTextOfLatestToast());
		// A refusal leaves no record stored for the widget id.
		assertNull(app.getSharedPreferences("WidgetVoiceAddPreferences", 0).getString("add_voice_widget" + id, null));
	}

	@Test
	public void theSpokenTextBecomesAnEventOnTheChosenDayAndTimeWithItsReminder() throws Exception {
		VoiceAddEvent voice = tap(place(1, 15, "0"));
		speak(voice, "Call the garage about the car");
		assertTrue(voice.isFinishing());
		// The title is the first 19 characters of the spoken text plus "...", the description
		// keeps the whole text, and date index 1 gives tomorrow.
		assertEquals("[Call the garage abo...|Call the garage about the car|" + minute905(1) + "|15]", events().toString());
	}

	@Test
	public void withTheDialogOkSavesAgainAsksAgainAndCancelSavesNothing() throws Exception {
		// Date index 0 with reminder -1 means today and no reminder row, and dialog flag 1 shows
		// the confirmation dialog.
		int id = place(0, -1, "1");
		VoiceAddEvent voice = tap(id);
		speak(voice, "Gym");
		assertEquals("Gym", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recordedText)).getText().toString());
		// Nothing is saved while the dialog is open.
		assertTrue(events().isEmpty());
		// The again button asks for speech once more, and the next speak answers that request.
		click(R.id.btnAgain);
		speak(voice, "Swim");
		click(R.id.btnOK);
		assertTrue(voice.isFinishing());
		assertEquals("[Swim|Swim|" + minute905(0) + "|-]", events().toString());

		voice = tap(id);
		speak(voice, "Run");
		click(R.id.btnCancel);
		assertTrue(voice.isFinishing());
		// Cancel adds nothing, so the count stays at the one event saved by OK.
		assertEquals(1, events().size());
	}

	@Test
	public void theDateIndexGivesTodayTheNextDaysAndTheNextOfEachWeekday() {
		int[] weekdays = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
				Calendar.SUNDAY };
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
		for (int index = 0; index <= 9; index++) {
			// Built straight from extras, with no widget, holding the same fields a saved record
			// carries.
			Intent extras = new Intent(app, VoiceAddEvent.class).putExtra("calendar_id", "1").putExtra("date", "" + index)
					.putExtra("time", "9:5").putExtra("reminder_min", "-1").putExtra("dialog_flag", "0");
			speak(Robolectric.buildActivity(VoiceAddEvent.class, extras).setup().get(), "Day " + index);
			// Indexes 0 to 2 are today and the next two days, and 3 to 9 map to Monday through
			// Sunday counted forward from today, with 0 when that weekday is today; for example,
			// on a Wednesday (4), index 3 (Monday, 2) gives (2 - 4 + 7) % 7 = 5 days ahead.
			int ahead = index < 3 ? index : (weekdays[index - 3] - today + 7) % 7;
			// events() is ordered by _id, so entry index is the row inserted by this pass of the
			// loop.
			assertEquals("Day " + index + "|Day " + index + "|" + minute905(ahead) + "|-", events().get(index));
		}
	}
}
