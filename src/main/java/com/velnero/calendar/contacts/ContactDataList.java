package com.velnero.calendar.contacts;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The e-mail addresses ticked in ContactEmailsActivity: each entry is a contact and the index of
 * one of its e-mails, kept in the order they were ticked. It travels as an Intent extra.
 */
public class ContactDataList implements Serializable {
	static final long serialVersionUID = 1L;

	private ArrayList<ContactEmail> list = new ArrayList<ContactEmail>();

	/**
	 * Returns false when this e-mail of this contact is already held.
	 */
	public boolean addContactEmail(ContactData contact, int emailIdx) {
		if (indexOf(contact, emailIdx) >= 0) {
			return false;
		}
		list.add(new ContactEmail(contact, emailIdx));
		return true;
	}

	/**
	 * Returns false when this e-mail of this contact was not held.
	 */
	public boolean removeContactEmail(ContactData contact, int emailIdx) {
		int i = indexOf(contact, emailIdx);
		if (i < 0) {
			return false;
		}
		list.remove(i);
		return true;
	}

	// Contacts are the very objects of the list shown, so they are matched by identity
	private int indexOf(ContactData contact, int emailIdx) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).contact == contact && list.get(i).emailIdx == emailIdx) {
				return i;
			}
		}
		return -1;
	}

	private static class ContactEmail implements Serializable {
		static final long serialVersionUID = 1L;

		ContactData contact;
		int emailIdx;

		ContactEmail(ContactData contact, int emailIdx) {
			this.contact = contact;
			this.emailIdx = emailIdx;
		}
	}
}
