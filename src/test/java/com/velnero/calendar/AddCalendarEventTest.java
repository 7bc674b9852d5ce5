/*
 * Robolectric tests for the event editor, reached from Month, Day, CalendarMain and EventDetails
 * the way those screens start it. Helpers find seeded occurrences, drive the flipper fields, time
 * pickers and spinners, and read the events and reminders rows back from the calendar provider.
 * The expected strings use at() and until() to build the exact times the editor writes. Several
 * expectations pin seed ids: series 2 with sync id team1, event 1, and a new row getting _id 6.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AddCalendarEventTest {

	/**
	 * Base URI of the calendar provider that Host installs; "events", "reminders", "calendars",
	 * "instances" and "attendees" are appended to it.
	 */
	static final String CAL = "content://com.android.calendar/";
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.grantPermissions();
		Host.seed("/seed.txt");
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The calendar ids read with the flag set to true. Every screen here receives them as the
	 * "calendars" extra.
	 */
	static GCalendarIds calendars() {
		return new GCalendar(RuntimeEnvironment.getApplication()).readCalendars(true);
	}

	/** Month as CalendarMain starts it, its menu item clicked, and the editor it starts. */
	private AddCalendarEvent addFromMonth(int menuItem) throws Exception {
		// Month takes a 1-based month, so Calendar.MONTH gets +1. Settling lets Month's reads
		// finish before the menu is used.
		Calendar c = Calendar.getInstance();
		Intent i = new Intent(app, Month.class).putExtra("mode", 1).putExtra("year", c.get(Calendar.YEAR))
				.putExtra("month", c.get(Calendar.MONTH) + 1).putExtra("day", c.get(Calendar.DAY_OF_MONTH)).putExtra("calendars", calendars());
		Month month = Robolectric.buildActivity(Month.class, i).setup().get();
		Host.settle(month);
		shadowOf(month).clickMenuItem(menuItem);
		return editor(shadowOf(month).getNextStartedActivityForResult().intent);
	}

	static AddCalendarEvent editor(Intent started) {
		return Robolectric.buildActivity(AddCalendarEvent.class, started).setup().get();
	}

	/** The occurrence on that day of this month, as Month's read gives it to its screens. */
	static HEvents instance(String title, int day) {
		// Reads every occurrence of the current month and returns the first one with that title on
		// that day. It throws when none matches, so the day must be a seeded occurrence in this
		// month.
		Calendar c = Calendar.getInstance();
		ArrayList<HEvents> all = new ArrayList<HEvents>();
		new GCalendar(RuntimeEnvironment.getApplication(), calendars()).readEventsForMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, all);
		for (HEvents ev : all)
			if (ev.getTitle().equals(title) && ev.getStartTime().get(Calendar.DAY_OF_MONTH) == day)
				return ev;
		throw new AssertionError(title + " " + day);
	}

	/** EventDetails of that occurrence, as Month starts it, with its menu item clicked. */
	static EventDetails detailsMenu(String title, int day, int menuItem) {
		// EventDetails is opened with the VIEW action, the occurrence and the calendar ids, as
		// Month opens it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EventDetails.class).setAction("com.velnero.calendar.VIEW")
				.putExtra("event", instance(title, day)).putExtra("calendars", calendars());
		EventDetails details = Robolectric.buildActivity(EventDetails.class, i).setup().get();
		shadowOf(details).clickMenuItem(menuItem);
		return details;
	}

	private static AddCalendarEvent edit(String title, int day) {
		// Menu item 1 of EventDetails starts the editor for a result, and the editor is built from
		// that intent.
		return editor(shadowOf(detailsMenu(title, day, 1)).getNextStartedActivityForResult().intent);
	}

	/** Clicks an item of the list dialog shown last; returns its items. */
	static String choose(int which) {
		// The items are returned as Arrays.toString, so a test can check which choices were
		// offered. Idling runs the work the click posts.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String items = java.util.Arrays.toString(shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		idle();
		return items;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float y) {
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state, so every
		// event is at x 0 and the given y.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
	}

	/** Touches a flipper field, then drags on the touch field, 25 px a step: up for steps > 0. */
	private static void flip(Activity a, int field, int steps) {
		// A down and up on the field selects it, and drags on the touch field then change it. With
		// steps 2, y moves 500, 475, 450, which is 25 px up per step. Negative steps move down.
		touch(a.findViewById(field), MotionEvent.ACTION_DOWN, 0);
		touch(a.findViewById(field), MotionEvent.ACTION_UP, 0);
		View pad = a.findViewById(R.id.touchField);
		float y = 500;
		touch(pad, MotionEvent.ACTION_DOWN, y);
		for (int i = 0; i < Math.abs(steps); i++)
			touch(pad, MotionEvent.ACTION_MOVE, y -= 25 * Math.signum(steps));
	}

	private static void pickTime(Activity a, int field, int hour, int min) {
		// A long click on the field opens a TimePickerDialog. The positive button applies the
		// time.
		a.findViewById(field).performLongClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, min);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// The spinner's selection listener runs through the looper, so it is idled before the next
		// step relies on it.
		idle();
	}

	private static void title(Activity a, String title) {
		((EditText) a.findViewById(R.id.editTitle)).setText(title);
	}

	/** The given columns of the events rows matching where, one "a b c" string a row. */
	static String rows(String columns, String where, String... args) {
		// Rows are ordered by _id, columns are joined by spaces and rows by "; ", for example "2
		// Team A ...; 6 Team B ...". No match gives "". A count(*) column gives a single row.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(CAL + "events"), columns.split(","), where, args, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : " ").append(c.getString(i));
			sb.append(c.isLast() ? "" : "; ");
		}
		c.close();
		return sb.toString();
	}

	static String reminders(String eventId) {
		// The minutes of every reminder of the event, space separated and trimmed, such as "10".
		// An event with no reminders gives "".
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(CAL + "reminders"), new String[] { "minutes" },
				"event_id=?", new String[] { eventId }, null);
		String result = "";
		while (c.moveToNext())
			result += c.getInt(0) + " ";
		c.close();
		return result.trim();
	}

	/** Local time on that day of this month (past its end: of the next), as the seed's "d5 10:00". */
	static long at(int day, int hour, int min) {
		// GregorianCalendar is lenient, so a day past the month's end rolls over. Day 32 of a
		// 31-day month is the 1st of the next month. Seconds and milliseconds are zeroed to match
		// stored start times.
		GregorianCalendar c = new GregorianCalendar();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, hour, min, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The UNTIL the program writes to end a series before the occurrence at that time. */
	static String until(long occurrence) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// One second before the occurrence, in UTC. For an occurrence at 09:00:00 UTC this writes
		// UNTIL=…T085959Z, so the cut series stops just before that occurrence.
		return "FREQ=WEEKLY;UNTIL=" + f.format(new java.util.Date(occurrence - 1000));
	}

	private static void save(Activity a) {
		// Asserts RESULT_OK, so it is used only where the save is expected to succeed.
		a.findViewById(R.id.buttSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void addFromMonthWritesTimesCalendarWeekdayRuleAndReminderAndReturnsTheEvent() throws Exception {
		// A second calendar "Work" with access level 700 gives the calendar spinner a position 1.
		// The saved event is expected under calendar_id 3.
		ContentValues work = new ContentValues();
		work.put("calendar_displayName", "Work");
		work.put("calendar_access_level", 700);
		app.getContentResolver().insert(Uri.parse(CAL + "calendars"), work);
		AddCalendarEvent ed = addFromMonth(5);
		// An empty title shows a toast and keeps the editor open.
		ed.findViewById(R.id.buttSave).performClick();
		assertEquals("The event title is empty", ShadowToast.getTextOfLatestToast());
		assertFalse(ed.isFinishing());

		title(ed, "Yoga");
		// One step up on the start day moves it to tomorrow, matching at(today + 1, 9, 30). On the
		// month's last day, at() rolls into the next month the same way.
		flip(ed, R.id.tvFlipperStartDay, 1);
		pickTime(ed, R.id.tvFlipperStartHour, 9, 30);
		pickTime(ed, R.id.tvFlipperEndHour, 11, 0);
		// From 09:30 to 11:00 is 01:30, stored as duration P5400S, which is 90 × 60 seconds.
		assertEquals("01:30", ((TextView) ed.findViewById(R.id.tvDuration)).getText().toString());
		ed.findViewById(R.id.buttAddReminder).performClick();
		select(ed, R.id.spnCalendar, 1);
		// Repeat type 3 is by weekday. Ticking boxes 1 and 3 gives BYDAY=MO,WE with WKST=MO, and
		// the reminder button adds a 1-minute reminder.
		select(ed, R.id.spnRepeatType, 3);
		ed.findViewById(R.id.checkRByWeek1).performClick();
		ed.findViewById(R.id.checkRByWeek3).performClick();
		ed.findViewById(R.id.buttSave).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		assertEquals("Yoga", ((HEvents) shadowOf(ed).getResultIntent().getSerializableExtra("event")).getTitle());
		assertEquals("6 3 " + at(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1, 9, 30) + " P5400S FREQ=WEEKLY;WKST=MO;BYDAY=MO,WE 0",
				rows("_id,calendar_id,dtstart,duration,rrule,allDay", "title=?", "Yoga"));
		assertEquals("1", reminders("6"));
	}

	@Test
	public void byDaysOfWeekWithNoDayTickedRepeatsOnTheStartsDay() throws Exception {
		// With no weekday ticked, the rule has no BYDAY, so the series repeats on the start's own
		// weekday.
		AddCalendarEvent ed = addFromMonth(5);
		title(ed, "Swim");
		select(ed, R.id.spnRepeatType, 3);
		save(ed);
		assertEquals("FREQ=WEEKLY;WKST=MO", rows("rrule", "title=?", "Swim"));
	}

	@Test
	public void anUntilDateKeepsItsLastDayWhenTheTimeIsMovedLater() throws Exception {
		// Repeat type 1 with the until date two days ahead, then the time moved to 22:00. Today,
		// tomorrow and the day after must all occur, which is 3 instances in five days, so the
		// last day is not lost to the later time.
		AddCalendarEvent ed = addFromMonth(5);
		title(ed, "Walk");
		select(ed, R.id.spnRepeatType, 1);
		ed.findViewById(R.id.checkUntilDate).performClick();
		flip(ed, R.id.tvFlipperRepeatUntilDateDay, 2);
		pickTime(ed, R.id.tvFlipperStartHour, 22, 0);
		pickTime(ed, R.id.tvFlipperEndHour, 23, 0);
		save(ed);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Cursor c = app.getContentResolver().query(Uri.parse(CAL + "instances/when/" + at(today, 0, 0) + "/" + (at(today, 0, 0) + 5 * 86400000L)),
				new String[] {"begin"}, "title=?", new String[] {"Walk"}, null);
		assertEquals(3, c.getCount());
		c.close();
	}

	@Test
	public void fastAddFromCalendarMainAndAddFromDayWithBackCancellingOrSavingByTheSetting() throws Exception {
		// Day opens on 2026-03-10, and its menu item Menu.FIRST + 2 starts the editor on day 10.
		// With the default setting, back cancels and nothing is written.
		Intent day = new Intent(app, Day.class).putExtra("year", 2026).putExtra("month", 3).putExtra("day", 10).putExtra("calendars", calendars());
		Day dayScreen = Robolectric.buildActivity(Day.class, day).setup().get();
		shadowOf(dayScreen).clickMenuItem(Menu.FIRST + 2);
		AddCalendarEvent ed = editor(shadowOf(dayScreen).getNextStartedActivityForResult().intent);
		assertEquals("10", ((TextView) ed.findViewById(R.id.tvFlipperStartDay)).getText().toString());
		title(ed, "Not kept");
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		assertTrue(ed.isFinishing());

		// With save_mode "1", back saves instead. CalendarMain mode 94 starts the editor with the
		// repeat block hidden and the save button labelled "Cancel".
		GeminiApp.getPreferences().edit().putString("save_mode", "1").commit();
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent(app, CalendarMain.class).putExtra("mode", 94)).setup().get();
		ed = editor(shadowOf(main).getNextStartedActivityForResult().intent);
		assertEquals(View.GONE, ed.findViewById(R.id.rlContainerRepeatMAIN).getVisibility());
		assertEquals("Cancel", ((Button) ed.findViewById(R.id.buttSave)).getText().toString());
		title(ed, "Call Bob");
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		assertEquals("1", rows("count(*)", "title=?", "Call Bob"));
		assertEquals("0", rows("count(*)", "title=?", "Not kept"));
	}

	@Test
	public void editFromDetailsUpdatesTheEventAndTheWholeSeriesInPlaceWithTheSeriesDatesLocked() throws Exception {
		// Dentist on day 5 is a single event. One step on the start hour moves 10:00 to 11:00, and
		// the end follows to 12:00, keeping the hour.
		AddCalendarEvent ed = edit("Dentist", 5);
		title(ed, "Dentist moved");
		flip(ed, R.id.tvFlipperStartHour, 1);
		save(ed);
		assertEquals("1 " + at(5, 11, 0) + " " + at(5, 12, 0), rows("_id,dtstart,dtend", "title=?", "Dentist moved"));

		// Choosing the whole series keeps the series dates fixed in this version. A start-day
		// change and the all-day box are refused, and the first menu item only shows the
		// registered-version toast.
		ed = edit("Team meeting", 16);
		assertEquals("[Only this event, All events in the series, This and all future events, All previous events]", choose(1));
		flip(ed, R.id.tvFlipperStartDay, 2);
		assertEquals("This feature is available in the registered version", ShadowToast.getTextOfLatestToast());
		assertEquals("16", ((TextView) ed.findViewById(R.id.tvFlipperStartDay)).getText().toString());
		ed.findViewById(R.id.chBoxAllday).performClick();
		assertFalse(((android.widget.CheckBox) ed.findViewById(R.id.chBoxAllday)).isChecked());
		ShadowToast.reset();
		shadowOf(ed).clickMenuItem(Menu.FIRST);
		assertEquals("This feature is available in the registered version", ShadowToast.getTextOfLatestToast());
		assertFalse(GeminiApp.getAnticFlag(ed));
		title(ed, "Team sync");
		save(ed);
		// The series is updated in place. It keeps id 2, sync id team1, the start on day 2, its
		// rule and its 10-minute reminder.
		assertEquals("2 team1 " + at(2, 9, 0) + " P3600S FREQ=WEEKLY", rows("_id,_sync_id,dtstart,duration,rrule", "title=?", "Team sync"));
		assertEquals("10", reminders("2"));
	}

	@Test
	public void editOnlyThisOccurrenceSavesItAsAnExceptionOfTheSeries() {
		AddCalendarEvent ed = edit("Team meeting", 16);
		// "Only this event" writes a new row 6 that points to series 2 by original_id and
		// original_sync_id. Its originalInstanceTime is the day-16 start, and the series rule and
		// reminder are left as they were.
		choose(0);
		title(ed, "Team extra");
		save(ed);
		assertEquals("6 team1 2 " + at(16, 9, 0) + " " + at(16, 9, 0) + " " + at(16, 10, 0),
				rows("_id,original_sync_id,original_id,originalInstanceTime,dtstart,dtend", "title=?", "Team extra"));
		assertEquals("FREQ=WEEKLY", rows("rrule", "_id=2"));
		assertEquals("10", reminders("6"));
	}

	@Test
	public void editThisAndFollowingCutsTheSeriesOrFromTheFirstOccurrenceEditsItWhole() {
		// From the series' first occurrence, "this and following" covers the whole series, so row
		// 2 is edited and no row is added.
		AddCalendarEvent ed = edit("Team meeting", 2);
		choose(2);
		title(ed, "Team A");
		save(ed);
		assertEquals("2 Team A FREQ=WEEKLY", rows("_id,title,rrule", "title LIKE 'Team%'"));

		// Clearing _sync_id drops "Only this event" from the choices, so index 1 is then "This and
		// all future events".
		ContentValues unsynced = new ContentValues();
		unsynced.putNull("_sync_id");
		app.getContentResolver().update(Uri.parse(CAL + "events/2"), unsynced, null, null);
		ed = edit("Team A", 16);
		assertEquals("[All events in the series, This and all future events, All previous events]", choose(1));
		title(ed, "Team B");
		save(ed);
		// The cut ends row 2 one second before the day-16 occurrence. New row 6 starts there with
		// the weekly rule, and both rows keep the 10-minute reminder.
		assertEquals("2 Team A " + at(2, 9, 0) + " " + until(at(16, 9, 0)) + "; 6 Team B " + at(16, 9, 0) + " FREQ=WEEKLY",
				rows("_id,title,dtstart,rrule", "title LIKE 'Team%'"));
		assertEquals("10", reminders("2"));
		assertEquals("10", reminders("6"));
	}
}
