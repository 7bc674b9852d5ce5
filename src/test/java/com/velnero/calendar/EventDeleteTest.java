/*
 * Tests deleting events from the EventDetails menu. A single event gets a Delete/Cancel dialog. A
 * recurring series offers four ways: cancel one occurrence, delete the whole series, end it before
 * this occurrence, or start it at this occurrence. Without a sync id, the first of these is not
 * offered. Results are checked through the provider's rows and reminders, the toast, and the days
 * of the current month on which "Team meeting" still appears.
 */
package com.velnero.calendar;

import static com.velnero.calendar.AddCalendarEventTest.at;
import static com.velnero.calendar.AddCalendarEventTest.choose;
import static com.velnero.calendar.AddCalendarEventTest.reminders;
import static com.velnero.calendar.AddCalendarEventTest.rows;
import static com.velnero.calendar.AddCalendarEventTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EventDeleteTest {

	/**
	 * These are the dialog items for a recurring event that has a sync id, and the unsynced case
	 * lists the same items without the first.
	 */
	private static final String SYNCED = "[Only this event, All events in the series, This and all future events, All previous events]";

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.grantPermissions();
		Host.seed("/seed.txt");
	}

	/** Details of that occurrence, menu Delete, the dialog's item clicked; returns the items. */
	private static String delete(String title, int day, int which) {
		EventDetails details = AddCalendarEventTest.detailsMenu(title, day, 2);
		String items = choose(which);
		// Whichever item is chosen, the details screen finishes.
		assertTrue(details.isFinishing());
		return items;
	}

	/** The days of this month on which the weekly series shows. */
	private static String days() {
		Calendar c = Calendar.getInstance();
		ArrayList<HEvents> all = new ArrayList<HEvents>();
		// Reads every active calendar for the current month, using 1-based month numbers, and
		// keeps the day numbers of the "Team meeting" occurrences, separated by spaces.
		new GCalendar(RuntimeEnvironment.getApplication(), AddCalendarEventTest.calendars()).readEventsForMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, all);
		String days = "";
		for (HEvents ev : all)
			if (ev.getTitle().equals("Team meeting"))
				days += ev.getStartTime().get(Calendar.DAY_OF_MONTH) + " ";
		return days.trim();
	}

	@Test
	public void deleteFromDetailsRemovesTheEvent() {
		// For a non-recurring event, item 0 of the two-item dialog deletes it, and no row titled
		// Dentist remains.
		assertEquals("[Delete, Cancel]", delete("Dentist", 5, 0));
		assertEquals("Event deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("0", rows("count(*)", "title=?", "Dentist"));
	}

	@Test
	public void onlyThisCancelsTheOccurrenceAndAllDeletesTheSeries() {
		assertEquals(SYNCED, delete("Team meeting", 16, 0));
		// "Only this" adds an exception row to the series (id 2) with eventStatus 2, the series'
		// sync id and the occurrence's original start at 09:00 on the 16th. The 16th then drops
		// out, leaving 2, 9, 23.
		assertEquals("2 2 team1 " + at(16, 9, 0), rows("eventStatus,original_id,original_sync_id,originalInstanceTime", "original_id=2"));
		assertTrue(days(), days().startsWith("2 9 23"));

		// Choosing the whole series from another occurrence removes every row with that title,
		// including the exception row added above.
		delete("Team meeting", 9, 1);
		assertEquals("All events of the series deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("0", rows("count(*)", "title=?", "Team meeting"));
	}

	@Test
	public void thisAndFutureCutsTheSeriesKeepingItsRemindersOrFromTheFirstDeletesIt() {
		// Cutting at the 16th gives the rule an end at that occurrence's start and keeps the
		// 10-minute reminder, so only the 2nd and 9th remain.
		delete("Team meeting", 16, 2);
		assertEquals(until(at(16, 9, 0)), rows("rrule", "_id=2"));
		assertEquals("10", reminders("2"));
		assertEquals("2 9", days());

		// Making the same cut at the first occurrence would leave nothing, so the series row
		// itself is removed.
		delete("Team meeting", 2, 2);
		assertEquals("0", rows("count(*)", "title=?", "Team meeting"));
	}

	@Test
	public void thisAndFutureOfACountedSeriesEndsItByDateAlone() {
		ContentValues counted = new ContentValues();
		// The series is first switched to a count-limited rule, and after the cut the rule equals
		// the same date-ended rule as before, so COUNT does not survive next to the end date.
		counted.put("rrule", "FREQ=WEEKLY;COUNT=5");
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(AddCalendarEventTest.CAL + "events/2"), counted, null, null);
		delete("Team meeting", 16, 2);
		assertEquals(until(at(16, 9, 0)), rows("rrule", "_id=2"));
	}

	@Test
	public void allPreviousStartsTheSeriesAtThisOccurrence() {
		delete("Team meeting", 16, 3);
		assertEquals("All previous events deleted", ShadowToast.getTextOfLatestToast());
		// The series keeps its rule and gets a new dtstart at 09:00 on the 16th, with its one-hour
		// length stored as the duration P3600S.
		assertEquals(at(16, 9, 0) + " P3600S FREQ=WEEKLY", rows("dtstart,duration,rrule", "_id=2"));
		assertEquals("10", reminders("2"));
		assertTrue(days(), days().startsWith("16 23"));
	}

	@Test
	public void withoutASyncIdTheChoicesAreAllFutureAndPrevious() {
		ContentValues unsynced = new ContentValues();
		// With the sync id cleared, the dialog has three items, so index 1 now means "This and all
		// future events", which the rule check confirms.
		unsynced.putNull("_sync_id");
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(AddCalendarEventTest.CAL + "events/2"), unsynced, null, null);
		assertEquals("[All events in the series, This and all future events, All previous events]", delete("Team meeting", 16, 1));
		assertEquals(until(at(16, 9, 0)), rows("rrule", "_id=2"));
	}
}
