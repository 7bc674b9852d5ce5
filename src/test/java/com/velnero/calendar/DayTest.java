/*
 * Tests the Day screen. A double tap on a Month cell opens Day for that date, and its list orders
 * events from different calendars by start time. Tapping a row opens EventDetails, and a row's
 * plus control opens the editor on the free time before that row. A horizontal fling moves to the
 * next day, and a single-top intent for another date replaces the screen. The helpers at(),
 * insert() and tap() are shared with other tests, which build on the same seeded events.
 */
package com.velnero.calendar;

import static com.velnero.calendar.MonthTest.cell;
import static com.velnero.calendar.MonthTest.start;
import static com.velnero.calendar.MonthTest.titles;
import static com.velnero.calendar.MonthTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DayTest {

	@Before
	public void setUp() throws Exception {
		Host.grantPermissions();
		Host.installProviders();
		Host.seed("/seed.txt");
	}

	/**
	 * Builds a time in the current month and year, in the default zone, at the given day and whole
	 * hour with minutes, seconds and milliseconds zeroed. For example, at(5, 9) is 09:00:00.000 on
	 * the 5th, which matches the stored whole-hour values exactly.
	 */
	static long at(int day, int hour) {
		GregorianCalendar c = new GregorianCalendar();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Writes an event straight into the calendar provider for the given calendar id, lasting from
	 * hour "from" to hour "to" on that day in the default time zone.
	 */
	static void insert(int calendar, String title, int day, int from, int to) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calendar);
		ev.put("title", title);
		ev.put("dtstart", at(day, from));
		ev.put("dtend", at(day, to));
		ev.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), ev);
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	static void tap(Activity activity, View view) {
		long t = SystemClock.uptimeMillis();
		touch(activity, view, MotionEvent.ACTION_DOWN, t, 0);
		touch(activity, view, MotionEvent.ACTION_UP, t + 30, 0);
		// Advancing the main looper's clock by 500 ms lets the delayed single-tap handling run, so
		// the activity it starts can be read right after this call.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void doubleTapOpensTheDayInOrderPlusOpensAFilledEditorAndFlingsChangeTheDay() throws Exception {
		insert(1, "Gym", 5, 18, 19);
		insert(2, "Breakfast", 5, 8, 9); // read after the first calendar's events
		Activity month = MonthTest.month();
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 100 ms apart, with no looper idling between them, arrive inside the
		// double-tap window and count as one double tap on the 5th.
		for (int i = 0; i < 2; i++) {
			touch(month, cell(month, 5), MotionEvent.ACTION_DOWN, t + 100 * i, 0);
			touch(month, cell(month, 5), MotionEvent.ACTION_UP, t + 100 * i + 30, 0);
		}
		Intent dayIntent = shadowOf(month).getNextStartedActivity();
		assertEquals(5, dayIntent.getIntExtra("day", 0));
		Activity day = start(Day.class, dayIntent);
		ListView list = (ListView) day.findViewById(R.id.lvDataOfDay);
		// Breakfast (8 to 9) comes first even though it belongs to calendar 2, then the seeded
		// Dentist, then Gym (18 to 19), so the order is by start time.
		assertEquals("Breakfast;Dentist;Gym;", titles(list));
		tap(day, list.getChildAt(0).findViewById(R.id.rlDayEventComponent));
		Intent details = shadowOf(day).getNextStartedActivity();
		assertEquals(EventDetails.class.getName() + " Breakfast", details.getComponent().getClassName() + " "
				+ ((HEvents) details.getSerializableExtra("event")).getTitle());

		// The plus control on the second row (Dentist, which starts at 10) offers the gap before
		// it. That gap runs from Breakfast's end at 9 to 10, as the next asserts show.
		tap(day, list.getChildAt(1).findViewById(R.id.tvPlusUp));
		Intent edit = shadowOf(day).getNextStartedActivity();
		assertEquals(AddCalendarEvent.class.getName(), edit.getComponent().getClassName());
		HEvents gap = (HEvents) edit.getSerializableExtra("event");
		assertEquals(at(5, 9), gap.getStartTime().getTimeInMillis());
		assertEquals(at(5, 10), gap.getEndTime().getTimeInMillis());

		t = SystemClock.uptimeMillis();
		// A 150-pixel drag to the left across the list flings forward, so Day asks for the 6th.
		touch(day, list, MotionEvent.ACTION_DOWN, t, 0);
		touch(day, list, MotionEvent.ACTION_MOVE, t + 20, -80);
		touch(day, list, MotionEvent.ACTION_UP, t + 40, -150);
		assertEquals(6, shadowOf(day).getNextStartedActivity().getIntExtra("day", 0));
	}

	@Test
	public void aDayOnTopAskedForAnotherDateOpensThatDate() throws Exception {
		Intent fifth = new Intent(RuntimeEnvironment.getApplication(), Day.class).putExtra("year", 2026).putExtra("month", 3).putExtra("day", 5);
		ActivityController<Day> day = Robolectric.buildActivity(Day.class, fifth).setup();
		// When a Day already on top gets a single-top intent for the 17th, it finishes itself and
		// starts a fresh Day with the new extras instead of reusing the screen.
		day.newIntent(new Intent(fifth).putExtra("day", 17).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertEquals(true, day.get().isFinishing());
		assertEquals(17, shadowOf(day.get()).getNextStartedActivity().getIntExtra("day", 0));
	}
}
