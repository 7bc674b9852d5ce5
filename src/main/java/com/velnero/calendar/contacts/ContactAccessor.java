package com.velnero.calendar.contacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Reads contacts for the calendar. getInstance hands out the reader with the kinds of data it
 * should read switched on in the contact_field_* flags; the reader queries only those.
 */
public abstract class ContactAccessor {

	protected Activity act;

	protected boolean contact_field_PHONE;
	protected boolean contact_field_EMAIL;
	protected boolean contact_field_ADDRESS;
	protected boolean contact_field_NOTES;
	protected boolean contact_field_ORGANIZATION;
	protected boolean contact_field_IM;

	/**
	 * The flags follow ContactRead's order: phone, e-mail, address, notes, organization, IM.
	 */
	public static ContactAccessor getInstance(Activity act, boolean phone, boolean email,
			boolean address, boolean notes, boolean organization, boolean im) {
		ContactAccessor accessor = new ContactRead();
		accessor.act = act;
		accessor.contact_field_PHONE = phone;
		accessor.contact_field_EMAIL = email;
		accessor.contact_field_ADDRESS = address;
		accessor.contact_field_NOTES = notes;
		accessor.contact_field_ORGANIZATION = organization;
		accessor.contact_field_IM = im;
		return accessor;
	}

	/**
	 * Only e-mails are read, so a contact without an e-mail address is left out of the list.
	 */
	public static ContactAccessor getInstanceEmails(Activity act) {
		return getInstance(act, false, true, false, false, false, false);
	}

	/**
	 * The intent of the system contact picker; its result URI goes to getContactInfo(Uri).
	 */
	public abstract Intent createPickIntent();

	public abstract ContactData getContactInfo(Uri uri);

	/**
	 * All contacts that have data in at least one of the chosen kinds.
	 */
	abstract ArrayList<ContactData> getContactInfo();
}
