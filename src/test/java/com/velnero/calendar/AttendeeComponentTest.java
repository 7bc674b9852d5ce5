/*
 * One test shows that fillAttendees replaces attendees added before it. After the fill, only the
 * provider's attendee of the event remains, both in the component and in its row layout.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.LinearLayout;

import com.velnero.calendar.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttendeeComponentTest {

	@Test
	public void fillingAgainShowsOnlyTheEventsAttendees() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Ann is written as an attendee of event 1, and hasAttendeeData is set so the event counts
		// as having attendees.
		ContentValues ann = new ContentValues();
		ann.put("event_id", 1);
		ann.put("attendeeName", "Ann Smith");
		ann.put("attendeeEmail", "ann@example.com");
		ann.put("attendeeRelationship", 1);
		cr.insert(Uri.parse(AddCalendarEventTest.CAL + "attendees"), ann);
		ContentValues has = new ContentValues();
		has.put("hasAttendeeData", 1);
		cr.update(Uri.parse(AddCalendarEventTest.CAL + "events/1"), has, null, null);

		LinearLayout rows = new LinearLayout(RuntimeEnvironment.getApplication());
		AttendeeComponent attendees = new AttendeeComponent(RuntimeEnvironment.getApplication(), rows, AttendeeComponent.ATTENDEES_MAX);
		// Bob is added before the fill and must not survive it. One child row and Ann's address at
		// index 0 are expected.
		attendees.addNewAttendee("Bob", "bob@example.com");
		attendees.fillAttendees(AddCalendarEventTest.instance("Dentist", 5));
		assertEquals("ann@example.com 1", attendees.getAttendeeEmail(0) + " " + rows.getChildCount());
	}
}
