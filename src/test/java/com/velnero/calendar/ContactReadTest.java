/*
 * Tests that picking a contact from the contacts picker fills a new event's editor with a "Call:"
 * title, a sectioned description and a location. Each test brings a screen to the point where it
 * has asked for a contact, and pick() answers that request with a contact URI. pick() then builds
 * the AddCalendarEvent screen that the caller started and reads back its three text fields. Before
 * each test, setUp installs the providers, seeds them from the resource file and grants
 * permissions.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.view.View;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ContactReadTest {

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
	}

	/**
	 * Answers the caller's contact picker with the contact's URI, as the user's pick would; returns
	 * the editor's texts: title, description, location.
	 */
	private static String[] pick(Activity caller, Uri contact) {
		// The caller must already have started the contact picker for a result, and the request is
		// checked to be a pick of whole contacts.
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, request.intent.getType());
		// Delivering RESULT_OK with the contact URI as data is what makes the caller start the
		// editor, whose intent is read on the next line.
		shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(contact));
		// setup() takes the editor through its creation and resume, so its fields are filled
		// before they are read.
		View editor = Robolectric.buildActivity(AddCalendarEvent.class, shadowOf(caller).getNextStartedActivity()).setup().get()
				.getWindow().getDecorView();
		return new String[] { text(editor, R.id.editTitle), text(editor, R.id.editDesc), text(editor, R.id.editLocation) };
	}

	private static String text(View screen, int id) {
		// The cast means the id must belong to a TextView, and the text is copied out as a plain
		// String.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void monthAddsAnEventFromAPickedContact() throws Exception {
		// Launching CalendarMain with ACTION_MAIN starts Month, and that started intent is built
		// into the Month under test.
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Month month = Robolectric.buildActivity(Month.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.settle(month);
		// Calling CallLogTest.addSpecial with 11 is what leaves the contact-pick request that
		// pick() expects to find next.
		CallLogTest.addSpecial(month, 11);
		String[] event = pick(month, Uri.parse("content://com.android.contacts/contacts/1"));
		assertEquals("Call: Ann Smith", event[0]);
		// The seeded contact yields a Phones section, with the type label on a line before the
		// number, followed by an E-mails section.
		assertEquals("Phones:\nMobile\n+1 555 0100\nE-mails:\nann@example.com", event[1]);
		// The location comes from the contact's postal address.
		assertEquals("Main Street 5, Springfield", event[2]);
	}

	/** CalendarMain mode 93, a contact without phone, e-mail or address: no such sections, no location. */
	@Test
	public void aContactWithOnlySomeKindsOfDataGivesOnlyThose() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob Jones");
		// Bob gets only a display name here, and his id for the Data rows below is the last path
		// segment of the returned URI.
		Uri bob = cr.insert(ContactsContract.Contacts.CONTENT_URI, values);
		String[][] data = { { Note.CONTENT_ITEM_TYPE, "Met at the fair" }, { Organization.CONTENT_ITEM_TYPE, "Acme" },
				{ Im.CONTENT_ITEM_TYPE, "bob@chat" }, { Im.CONTENT_ITEM_TYPE, "bob2@chat" } };
		for (String[] row : data) {
			values = new ContentValues();
			// Each row pairs a MIME type with its DATA1 value under Bob's contact id, so the
			// reader finds them as his data.
			values.put(ContactsContract.Data.CONTACT_ID, bob.getLastPathSegment());
			values.put(ContactsContract.Data.MIMETYPE, row[0]);
			values.put(ContactsContract.Data.DATA1, row[1]);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		// This screen is started with only the mode extra and no action, and pick() then expects
		// the screen itself to have asked for a contact.
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent().putExtra("mode", 93)).setup().get();
		String[] event = pick(main, bob);
		assertEquals("Call: Bob Jones", event[0]);
		// only the first IM is read
		assertEquals("Organization:\nAcme\nNotes:\nMet at the fair\nIM:\nbob@chat", event[1]);
		// With no postal address, the location is an empty string rather than a missing value.
		assertEquals("", event[2]);
	}
}
