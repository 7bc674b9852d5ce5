/*
 * Checks how intents from other apps reach the calendar's screens. Each test builds an intent as
 * an outside app would, and start resolves its MIME type, asserts which activity the manifest
 * filters pick, then launches that activity and reads its views. The edit tests open an existing
 * event by URI and create one from extras, reading the save back through the content resolver. The
 * send test routes shared text through a choice dialog. The view tests open the details screen,
 * including for an event whose calendar_id matches no calendar.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class OutsideIntentsTest {

	/**
	 * Base events URI; appending an id, as in events/1, addresses one row from the seed data.
	 */
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Providers, seed rows and permissions must exist before any activity is built, since
		// every test reads or edits rows from the seed.
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the screen the system picks for an outside app's intent: type from the provider, then the filters. */
	private <T extends Activity> T start(Intent intent, Class<T> expected) {
		// Setting data and type together keeps the URI while adding the type the provider reports;
		// filter matching needs the type, and setType alone would clear the data.
		intent.setDataAndType(intent.getData(), intent.resolveType(app));
		// MATCH_DEFAULT_ONLY limits the match to activities with the DEFAULT category, the same
		// set startActivity considers.
		ResolveInfo screen = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(expected.getName(), screen.activityInfo.name);
		// setup() runs create, start and resume, so the views are filled before the asserts read
		// them.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void editOfAnEventUriOpensThatEvent() {
		AddCalendarEvent editor = start(new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(EVENTS, "1")), AddCalendarEvent.class);
		assertEquals("Dentist", text(editor, R.id.editTitle));
		assertEquals("Main Street 5", text(editor, R.id.editLocation));
		assertEquals("10", text(editor, R.id.tvFlipperStartHour));
	}

	@Test
	public void editWithExtrasSavesANewEventSoFilled() {
		// Tomorrow at 10:00 with seconds and milliseconds zeroed, so the stored dtstart can be
		// compared exactly.
		GregorianCalendar begin = new GregorianCalendar();
		begin.add(Calendar.DAY_OF_MONTH, 1);
		begin.set(Calendar.HOUR_OF_DAY, 10);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		// A type with no data, so the editor must build a new event from the extras; endTime is
		// 5400000 ms, that is 90 minutes, after beginTime.
		Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
				.putExtra("beginTime", begin.getTimeInMillis()).putExtra("endTime", begin.getTimeInMillis() + 5400000L)
				.putExtra("allDay", false).putExtra("title", "Concert").putExtra("eventLocation", "Town hall")
				.putExtra("description", "Row 5").putExtra("rrule", "FREQ=WEEKLY;COUNT=3");
		AddCalendarEvent editor = start(intent, AddCalendarEvent.class);
		assertEquals("Concert", text(editor, R.id.editTitle));
		editor.findViewById(R.id.buttSave).performClick();

		Cursor c = app.getContentResolver().query(EVENTS, new String[] { "title", "eventLocation", "description", "dtstart",
				"duration", "rrule", "allDay", "calendar_id" }, "title = ?", new String[] { "Concert" }, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		// The 90 minutes come back as duration P5400S (5400000 / 1000 seconds), allDay false reads
		// as 0, and the row lands in calendar_id 1.
		assertEquals("Town hall|Row 5|" + begin.getTimeInMillis() + "|P5400S|FREQ=WEEKLY;COUNT=3|0|1",
				c.getString(1) + "|" + c.getString(2) + "|" + c.getLong(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|"
						+ c.getInt(6) + "|" + c.getString(7));
		c.close();
	}

	@Test
	public void sentTextGoesWhereTheUserChooses() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Cafe Blue, Elm Road 3 http://maps.example.com/x");
		AddCalendarEvent editor = start(send, AddCalendarEvent.class);
		AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the choice dialog sends the text to the location field; the asserts show the
		// link dropped and the title left empty.
		shadowOf(where).clickOnItem(2);
		assertEquals("Cafe Blue, Elm Road 3 ", text(editor, R.id.editLocation));
		assertEquals("", text(editor, R.id.editTitle));
	}

	@Test
	public void viewOfAnEventUriShowsItsDetails() {
		EventDetails details = start(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(EVENTS, "2")), EventDetails.class);
		assertEquals("Team meeting", text(details, R.id.tvTitle));
		assertEquals("Weekly status", text(details, R.id.tvDesc));
	}

	@Test
	public void viewOfAnEventWhoseCalendarIsGoneShowsItsDetails() {
		ContentValues ev = new ContentValues();
		// calendar_id 9 is a calendar the seed does not hold, so the details screen must work
		// without a calendar row.
		ev.put("calendar_id", 9);
		ev.put("title", "Orphan");
		ev.put("dtstart", System.currentTimeMillis());
		ev.put("dtend", System.currentTimeMillis() + 3600000L);
		// The URI that insert returns names the new row and becomes the view intent's data.
		EventDetails details = start(new Intent(Intent.ACTION_VIEW, app.getContentResolver().insert(EVENTS, ev)), EventDetails.class);
		assertEquals("Orphan", text(details, R.id.tvTitle));
	}
}
