/*
 * Tests the EventDetails screen. It shows date, weekday, times, duration, title, description,
 * recurrence, reminders and location. A tap on the date area toasts the time left until the event.
 * "Move to future" shifts the event by an hour both on screen and in the provider. The tests also
 * check a weekly rule saved with an empty BYDAY, and an edit that comes back without an event.
 * details() reaches the screen the way a user does, through Month, while the other tests open it
 * directly with a VIEW intent on an event URI.
 */
package com.velnero.calendar;

import static com.velnero.calendar.MonthTest.menu;
import static com.velnero.calendar.MonthTest.start;
import static com.velnero.calendar.MonthTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

	@Before
	public void setUp() throws Exception {
		Host.grantPermissions();
		Host.installProviders();
		Host.seed("/seed.txt");
	}

	/** Focuses the day in Month by touch and taps the first event of its list. */
	static Activity details(Activity month, int day) throws Exception {
		ListView list = MonthTest.focus(month, day);
		// Clicks position 0 of the focused day's list, the day's first event, which starts
		// EventDetails from Month.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return start(EventDetails.class, shadowOf(month).getNextStartedActivity());
	}

	@Test
	public void detailsShowTheEventTheDateToastsAndMoveToFutureSavesIt() throws Exception {
		Activity month = MonthTest.month();
		Activity team = details(month, 9);
		Calendar ninth = Calendar.getInstance();
		ninth.set(Calendar.DAY_OF_MONTH, 9);
		// The expected date is built from a Calendar set to the 9th of the current month,
		// formatted as the English "Month d, yyyy" followed by the full weekday name, so it holds
		// in whatever month the test runs.
		assertEquals(ninth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " 9, " + ninth.get(Calendar.YEAR) + " "
				+ ninth.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH), text(team, "tvDateOfEvent") + " " + text(team, "tvDayOfWeekOfEvent"));
		// The time field holds start and end on two lines, the duration reads (01:00), and the
		// recurrence text is trimmed before comparing.
		assertEquals("09:00\n10:00 (01:00) Team meeting Weekly status Every week", text(team, "tvTimeOfEvent") + " " + text(team, "tvDuration")
				+ " " + text(team, "tvTitle") + " " + text(team, "tvDesc") + " " + text(team, "tvRecurrence").trim());
		ViewGroup reminders = (ViewGroup) team.findViewById(R.id.llEvDetailsReminders);
		// In each reminder row, the second child carries the text, which begins with a space.
		assertEquals(" 10 minutes", ((TextView) ((ViewGroup) reminders.getChildAt(0)).getChildAt(1)).getText().toString());
		team.findViewById(R.id.rlEvDetailsDates).performClick();
		// The regex checks only the "N d N h N min" shape, because the remaining time depends on
		// when the test runs.
		assertTrue(ShadowToast.getTextOfLatestToast().matches(".*\\d+ d \\d+ h \\d+ min.*"));

		Activity dentist = details(month, 5);
		assertEquals("Main Street 5", text(dentist, "tvLocation"));
		menu(dentist, R.string.move_ev_to_future_menu);
		// Moving Dentist, which runs 10:00 to 11:00, by one hour gives 11:00 to 12:00.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(EventDetails.MOVE_EVENT_ITEM_1HOUR);
		assertEquals("11:00\n12:00", text(dentist, "tvTimeOfEvent"));
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "dtstart", "dtend" }, "title=?", new String[] { "Dentist" }, null);
		assertTrue(c.moveToFirst());
		// The provider row confirms that both dtstart and dtend moved by the same hour.
		assertEquals(DayTest.at(5, 11) + " " + DayTest.at(5, 12), c.getLong(0) + " " + c.getLong(1));
		c.close();
	}

	@Test
	public void aWeeklyRuleSavedWithNoWeekdayIsShown() throws Exception {
		ContentValues swim = new ContentValues();
		swim.put("calendar_id", 1);
		swim.put("title", "Swim");
		swim.put("dtstart", DayTest.at(3, 8));
		// The event has a start, a one-hour duration and a weekly rule whose BYDAY list is empty.
		swim.put("duration", "P3600S");
		swim.put("rrule", "FREQ=WEEKLY;WKST=MO;BYDAY="); // as weekly-by-days with no day ticked was once saved
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), swim);
		Activity details = Host.start(EventDetails.class, new Intent(Intent.ACTION_VIEW, uri));
		assertEquals("Every week", text(details, "tvRecurrence").trim());
	}

	@Test
	public void anEditReturnedWithoutTheEventKeepsTheEventShown() throws Exception {
		Activity dentist = Host.start(EventDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/events/1")));
		menu(dentist, R.string.edit_event);
		// The editor's request is answered with RESULT_OK and an intent without an "event" extra,
		// yet the next edit still carries Dentist.
		shadowOf(dentist).receiveResult(shadowOf(dentist).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		menu(dentist, R.string.edit_event);
		assertEquals("Dentist", ((HEvents) shadowOf(dentist).getNextStartedActivity().getSerializableExtra("event")).getTitle());
	}
}
