/*
 * Tests GCalendar against the calendar provider. It reads the active calendars, and it reads a
 * month with weekly occurrences expanded, a cancelled occurrence left out and an all-day event on
 * its own date. It also saves new and changed events with reminders, deletes events, and reads a
 * single week. setUp adds one calendar and builds the GCalendar under test from the calendars that
 * a first GCalendar reads. The last test checks how HEvents keeps the picked days of an all-day
 * range.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GCalendarTest {

	private ContentResolver cr;
	private GCalendar gcal;

	@Before
	public void setUp() {
		Host.installProviders();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		Host.addCalendar("Personal", 700);
		// A GCalendar built without calendar ids reads the calendars, and the instance under test
		// is then built with that result.
		gcal = new GCalendar(RuntimeEnvironment.getApplication(), new GCalendar(RuntimeEnvironment.getApplication()).readCalendars(true));
	}

	/**
	 * Inserts into calendar 1 in the default zone, with extra columns passed as alternating
	 * name/value strings, and returns the new row id taken from the URI's last segment. An odd
	 * count of extras throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private long insertEvent(String title, long start, String... more) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", 1);
		ev.put("title", title);
		ev.put("dtstart", start);
		ev.put("eventTimezone", TimeZone.getDefault().getID());
		for (int i = 0; i < more.length; i += 2)
			ev.put(more[i], more[i + 1]);
		return Long.parseLong(cr.insert(Uri.parse("content://com.android.calendar/events"), ev).getLastPathSegment());
	}

	private static long local(int day, int hour) {
		// GregorianCalendar months are zero-based, so 2 is March 2026, at the given day and whole
		// hour in the default zone.
		return new GregorianCalendar(2026, 2, day, hour, 0).getTimeInMillis();
	}

	private ArrayList<HEvents> march(String title) {
		ArrayList<HEvents> all = new ArrayList<HEvents>(), found = new ArrayList<HEvents>();
		// readEventsForMonth takes a 1-based month (3 for March) and must return true, and the
		// results are then filtered by exact title.
		assertTrue(gcal.readEventsForMonth(2026, 3, all));
		for (HEvents ev : all)
			if (ev.getTitle().equals(title))
				found.add(ev);
		return found;
	}

	@Test
	public void readsCalendarsAndTheMonthWithRecurringAllDayAndCancelledOccurrences() {
		GCalendarIds calendars = new GCalendar(RuntimeEnvironment.getApplication()).readCalendars(true);
		assertEquals("[Personal]", calendars.getActiveCalendarsNames(true).toString());
		assertEquals(1, calendars.getCalendarsRW());

		long weekly = insertEvent("Team", local(2, 9), "duration", "P3600S", "rrule", "FREQ=WEEKLY");
		insertEvent("Team", local(16, 9), "original_id", String.valueOf(weekly), "originalInstanceTime",
				String.valueOf(local(16, 9)), "eventStatus", "2");
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2026, 2, 20);
		// The all-day event runs from midnight UTC on the 20th to exactly one day later, 86400000
		// ms.
		insertEvent("Trip", utc.getTimeInMillis(), "dtend", String.valueOf(utc.getTimeInMillis() + 86400000L), "allDay", "1");

		ArrayList<String> days = new ArrayList<String>();
		for (HEvents ev : march("Team"))
			days.add(ev.getStartTime().get(GregorianCalendar.DAY_OF_MONTH) + " " + ev.getStartTimeString());
		// Weekly from Monday the 2nd gives 2, 9, 16, 23 and 30, and the cancelled 16th is missing.
		assertEquals("[2 09:00, 9 09:00, 23 09:00, 30 09:00]", days.toString());

		ArrayList<HEvents> trip = march("Trip");
		assertEquals(1, trip.size());
		assertTrue(trip.get(0).getAllDay());
		assertEquals(20, trip.get(0).getStartTime().get(GregorianCalendar.DAY_OF_MONTH));
	}

	@Test
	public void saveEventInsertsWithRemindersUpdatesAndDeleteEventRemovesIt() {
		HEvents ev = new HEvents(new GregorianCalendar(2026, 2, 10, 14, 0), new GregorianCalendar(2026, 2, 10, 15, 0), false, false);
		ev.setTitle("Review");
		ev.setCalendar(gcal.readCalendars(true).getActiveCalendars(false).get(0));
		ev.setHasAlarms(true);
		HReminders reminders = new HReminders();
		reminders.addReminder(15);
		// With a null third argument, saving a new event returns RESULT_CREATED and writes its
		// 15-minute reminder into the reminders table under the event's id.
		assertEquals(GCalendar.RESULT_CREATED, gcal.saveEvent(ev, reminders, null));

		HEvents saved = march("Review").get(0);
		Cursor rem = cr.query(Uri.parse("content://com.android.calendar/reminders"), new String[] { "minutes" },
				"event_id=?", new String[] { saved.getEventId() }, null);
		assertTrue(rem.moveToFirst());
		assertEquals(15, rem.getInt(0));
		rem.close();

		saved.setTitle("Review 2");
		// The event read back already has an id, so saving it returns RESULT_MODIFIED and changes
		// that row in place, leaving one "Review 2".
		assertEquals(GCalendar.RESULT_MODIFIED, gcal.saveEvent(saved, reminders, null));
		assertEquals(1, march("Review 2").size());

		gcal.deleteEvent(saved);
		assertTrue(march("Review 2").isEmpty());
		// After the delete, no event with either title is read.
		assertFalse(march("Review").size() > 0);
	}

	@Test
	public void aWeekReadFromItsFirstDayHoldsSevenDaysAndPlacesItsEvents() {
		insertEvent("Wed", local(4, 10), "dtend", String.valueOf(local(4, 11)));
		insertEvent("Next Mon", local(9, 10), "dtend", String.valueOf(local(9, 11)));
		ArrayList<HEvents> week = new ArrayList<HEvents>();
		// The week read from Monday March 2 includes the Wednesday event on the 4th and leaves out
		// the event on Monday the 9th.
		assertTrue(gcal.readEventsForWeek(2026, 3, 2, week));
		assertEquals(1, week.size());
		GregorianCalendar monday = new GregorianCalendar();
		monday.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		monday.setTimeInMillis(local(2, 0));
		assertEquals(3, week.get(0).getLastEventDayInWeek(monday, true));
	}

	@Test
	public void anAllDayEventIsOnItsOwnLocalDayAheadOfUtc() {
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2026, 2, 20);
		insertEvent("Trip", utc.getTimeInMillis(), "dtend", String.valueOf(utc.getTimeInMillis() + 86400000L), "allDay", "1");
		GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
		day.clear();
		day.set(2026, 2, 20);
		HEvents trip = march("Trip").get(0);
		// Berlin is ahead of UTC, and the event still falls on the 20th there and not on the 21st,
		// so the all-day date is read as a date rather than shifted by the zone.
		assertTrue(trip.isEventOnDay(day));
		day.add(GregorianCalendar.DAY_OF_MONTH, 1);
		assertFalse(trip.isEventOnDay(day));
	}

	@Test
	public void daysPickedInTheEveningBehindUtcMakeAnAllDayEventOnThoseDays() {
		GregorianCalendar first = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
		first.clear();
		// 21:00 in New York on the 10th is already the 11th in UTC, yet the range built from it
		// keeps days 10 and 12.
		first.set(2026, 2, 10, 21, 0);
		GregorianCalendar last = (GregorianCalendar) first.clone();
		last.set(GregorianCalendar.DAY_OF_MONTH, 12);
		HEvents range = new HEvents(first, last, true, true);
		assertEquals("10 12", range.getStartTime().get(GregorianCalendar.DAY_OF_MONTH) + " " + range.getEndTime().get(GregorianCalendar.DAY_OF_MONTH));
	}
}
