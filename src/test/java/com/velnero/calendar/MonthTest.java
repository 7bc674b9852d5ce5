/*
 * Tests the Month screen and holds touch and lookup helpers that the other screen tests share.
 * month() reaches Month the way the launcher does, through CalendarMain. start() builds any
 * started activity and makes it visible. cell() maps a day of the month to its grid cell, and
 * touch() sends synthetic motion events at a view's centre. The tests cover day marks, focusing a
 * day, moving by button, fling and the Today menu, the go-to-date dialog, dragging a range of
 * days, and the event clipboard. Before each test, setUp grants permissions, installs the
 * providers and seeds them.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonthTest {

	@Before
	public void setUp() throws Exception {
		Host.grantPermissions();
		Host.installProviders();
		Host.seed("/seed.txt");
	}

	/** The Month of today, as the launcher reaches it through CalendarMain. */
	static Activity month() throws Exception {
		Activity main = Robolectric.buildActivity(CalendarMain.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		return start(Month.class, shadowOf(main).getNextStartedActivity());
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		// Checks that the intent targets the expected class before building it, so a wrong screen
		// fails here. visible() attaches and lays out the window, so views have sizes and screen
		// positions for touch().
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		Host.settle(activity);
		return activity;
	}

	/** Picks the options menu item with the given title, as the user would. */
	static void menu(Activity activity, int title) {
		// The menu is filled by the activity's own onCreateOptionsMenu, and the item is looked up
		// by its localized title and then dispatched with feature id 0.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(0, menu.findMenuItem(activity.getString(title)));
	}

	/** Touches the screen at the middle of the view, moved dx to the right. */
	static void touch(Activity activity, View view, int action, long time, int dx) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// Each event uses its own time as both down time and event time, with meta state 0. It
		// lands at the view's centre, shifted dx pixels horizontally, with the y taken from the
		// view's on-screen position.
		MotionEvent me = MotionEvent.obtain(time, time, action, loc[0] + view.getWidth() / 2 + dx, loc[1] + view.getHeight() / 2, 0);
		activity.dispatchTouchEvent(me);
	}

	/** Touches a day of the Month grid, which focuses it and lists its events. */
	static ListView focus(Activity month, int day) {
		long t = SystemClock.uptimeMillis();
		touch(month, cell(month, day), MotionEvent.ACTION_DOWN, t, 0);
		touch(month, cell(month, day), MotionEvent.ACTION_UP, t + 30, 0);
		// Runs the main looper's pending tasks so the focus and list update are done before the
		// list is read.
		ShadowLooper.idleMainLooper();
		return (ListView) month.findViewById(R.id.lvDataOfDay);
	}

	static View cell(Activity month, int day) {
		// Grid cells are named tvDOM_01 upward, and the leading cells may show other days, so the
		// scan looks for the cell reading "1". Day d is then cell first + d - 1. For example, if
		// "1" is in tvDOM_04, day 5 is tvDOM_08.
		int first = 1;
		while (!text(month, String.format("tvDOM_%02d", first)).equals("1"))
			first++;
		return month.findViewById(id(month, String.format("tvDOM_%02d", first + day - 1)));
	}

	static int id(Activity a, String name) {
		// Resolves a view id by name at runtime, which gives 0 for a name that does not exist.
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	static String text(Activity a, String name) {
		return ((TextView) a.findViewById(id(a, name))).getText().toString();
	}

	/** The titles of the rows that the list shows. */
	static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.title_item)).getText()).append(';');
		return s.toString();
	}

	static int background(View v) {
		// Gives the resource id that the view's background was created from, so a marked cell and
		// a plain cell can be told apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void monthShowsMarksListsAFocusedDayAndMovesByButtonFlingAndToday() throws Exception {
		Activity month = month();
		// Day 3 is the plain reference, or day 4 when today is the 3rd, and each listed day must
		// look different from it.
		int plain = background(cell(month, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 3 ? 4 : 3));
		for (int day : new int[] { 2, 9, 16, 23, 5, 20 })
			assertNotEquals("day " + day, plain, background(cell(month, day)));
		// Focusing the 16th lists only Team meeting and sets the header day to 16.
		assertEquals("Team meeting;", titles(focus(month, 16)));
		assertEquals("16", text(month, "tvCurrStateDay"));

		month.findViewById(R.id.btnMonthNext).performClick();
		Intent next = shadowOf(month).getNextStartedActivity();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		// The next button starts a Month whose "month" extra is one ahead, 1-based, hence the +1
		// on Calendar's zero-based month.
		assertEquals(c.get(Calendar.MONTH) + 1, next.getIntExtra("month", 0));
		Activity nextMonth = start(Month.class, next);
		Calendar weekly = Calendar.getInstance();
		weekly.set(Calendar.DAY_OF_MONTH, 2);
		// Starting from the 2nd of this month and stepping a week at a time finds the series'
		// first day in next month. For example, from March 2026 the steps go 2, 9, 16, 23, 30 and
		// then April 6, and that day must look different from the day after it.
		while (weekly.get(Calendar.MONTH) != c.get(Calendar.MONTH))
			weekly.add(Calendar.DAY_OF_MONTH, 7);
		int day = weekly.get(Calendar.DAY_OF_MONTH);
		assertNotEquals(background(cell(nextMonth, day + 1)), background(cell(nextMonth, day)));

		menu(nextMonth, R.string.today);
		Intent today = shadowOf(nextMonth).getNextStartedActivity();
		// From the next month, the Today menu starts Month at the current month and day.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, today.getIntExtra("month", 0));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), today.getIntExtra("day", 0));

		long t = SystemClock.uptimeMillis();
		View strip = nextMonth.findViewById(R.id.tvMONTH);
		touch(nextMonth, strip, MotionEvent.ACTION_DOWN, t, 0);
		touch(nextMonth, strip, MotionEvent.ACTION_MOVE, t + 20, 100);
		// A 200-pixel drag to the right on the month title goes back one month, which brings the
		// test back to the current month.
		touch(nextMonth, strip, MotionEvent.ACTION_UP, t + 40, 200);
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, shadowOf(nextMonth).getNextStartedActivity().getIntExtra("month", 0));
	}

	/** Picks a date in the GoToDate dialog that the screen shows, and presses OK. */
	static void goTo(int year, int month0, int day) {
		// The dialog must be a GoToDate. month0 is zero-based, as DatePicker takes it, while the
		// intent it leads to carries a 1-based month, so 6 becomes 7.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GoToDate);
		((DatePicker) dialog.findViewById(R.id.dpGoToDate)).updateDate(year, month0, day);
		dialog.findViewById(R.id.btnGoToOK).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void goToDateFromMonthAndFromDayOpensThatMonthAndThatDay() throws Exception {
		Activity month = month();
		menu(month, R.string.go_to_menu);
		goTo(2027, 6, 14);
		Intent to = shadowOf(month).getNextStartedActivity();
		assertEquals("2027 7 14", to.getIntExtra("year", 0) + " " + to.getIntExtra("month", 0) + " " + to.getIntExtra("day", 0));
		Activity july = start(Month.class, to);
		assertEquals(july.getString(R.string.mon_july), text(july, "tvMONTH"));
		assertEquals("14", text(july, "tvCurrStateDay"));

		Intent dayIntent = new Intent(july, Day.class).putExtras(to);
		Activity day = start(Day.class, dayIntent);
		menu(day, R.string.go_to_menu);
		// Month index 1 with day 29 in 2028 is a leap day, and Day opens on it.
		goTo(2028, 1, 29);
		Activity leapDay = start(Day.class, shadowOf(day).getNextStartedActivity());
		assertEquals("29", text(leapDay, "tvDayDateDay"));
		assertEquals("2028", text(leapDay, "tvDayDateYear"));
	}

	/** Long-presses a day of the grid and picks an entry of the dialog that it shows. */
	static void longPress(Activity month, int day, int entry) {
		long t = SystemClock.uptimeMillis();
		touch(month, cell(month, day), MotionEvent.ACTION_DOWN, t, 0);
		// Holding the press for a second of looper time lets the long-press fire before the finger
		// lifts, and that long-press shows the dialog whose entry is clicked by index.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(month, cell(month, day), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
	}

	/** Long-presses the first row of the focused day's list and picks an entry of its context menu. */
	static void rowMenu(ListView list, int entry) {
		// showContextMenuForChild must return true, meaning a menu was shown for the first row,
		// and its entry is then clicked by index.
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
	}

	@Test
	public void aRangeDragReleasedOffTheGridOpensTheEditorForItsDays() throws Exception {
		Activity month = month();
		long t = SystemClock.uptimeMillis();
		// A held press on the 10th starts a range, moving to the 11th extends it, and releasing
		// over the year text outside the grid opens the editor for the 10th to the 11th.
		touch(month, cell(month, 10), MotionEvent.ACTION_DOWN, t, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(month, cell(month, 11), MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), 0);
		touch(month, month.findViewById(R.id.tvYEAR), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 0);
		HEvents range = (HEvents) shadowOf(month).getNextStartedActivity().getSerializableExtra("event");
		assertEquals("10 11", range.getStartTime().get(Calendar.DAY_OF_MONTH) + " " + range.getEndTime().get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void clipboardCopiesPastesPastesIntoTheEditorErasesAndRefusesARecurringEvent() throws Exception {
		Activity month = month();
		// The target is the 12th, or the 27th when today is the 12th or 13th, so neither the
		// target nor the day after it is today.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), day = today == 12 || today == 13 ? 27 : 12;
		// Entry 2 of Dentist's row menu copies it, and the clipboard icon becomes visible.
		rowMenu(focus(month, 5), 2);
		assertEquals(month.getString(R.string.clipboard_event_copied), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, month.findViewById(R.id.iconClipboardMonth).getVisibility());

		// Entry 1 of the long-press dialog pastes a Dentist with the same 10:00 to 11:00 times.
		// Since the target is after the 5th, the pasted row comes last when sorted by dtstart.
		longPress(month, day, 1);
		Host.settle(month);
		assertEquals("Dentist;", titles(focus(month, day)));
		Cursor rows = month.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[] { "dtstart", "dtend" },
				"title=?", new String[] { "Dentist" }, "dtstart");
		assertEquals(2, rows.getCount());
		rows.moveToLast();
		assertEquals(DayTest.at(day, 10) + " " + DayTest.at(day, 11), rows.getLong(0) + " " + rows.getLong(1));
		rows.close();

		// Entry 2 on the next day opens the editor with a new, unsaved copy at 10:00 on that day.
		longPress(month, day + 1, 2);
		Intent edit = shadowOf(month).getNextStartedActivity();
		assertEquals(AddCalendarEvent.class.getName(), edit.getComponent().getClassName());
		HEvents copy = (HEvents) edit.getSerializableExtra("event");
		assertTrue(copy.isNewEvent());
		assertEquals("Dentist " + DayTest.at(day + 1, 10), copy.getTitle() + " " + copy.getStartTime().getTimeInMillis());

		// Entry 3 clears the clipboard, leaving GeminiApp.eventClip null and the icon invisible.
		longPress(month, day, 3);
		assertEquals(null, GeminiApp.eventClip);
		assertEquals(View.INVISIBLE, month.findViewById(R.id.iconClipboardMonth).getVisibility());

		// Copying the recurring Team meeting on the 9th is refused with a toast, and the clipboard
		// stays empty.
		rowMenu(focus(month, 9), 2);
		assertEquals(month.getString(R.string.copy_recurrent_events_not_implemented), ShadowToast.getTextOfLatestToast());
		assertEquals(null, GeminiApp.eventClip);
	}
}
