package com.velnero.calendar;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;

/**
 * Reads a picked contact through the older Contacts.People provider. Only the name, one phone
 * number and the notes are taken.
 */
public class ContactRead01 extends ContactAccessor {
  
  @Override
  public Intent createIntent() {
    // create the intent to start the activity for picking our desired person
    Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    return intent;
  }

  @Override
  public ContactData getContactInfo(Intent intent) {
    // Get the URI of the selected contact
    Uri contactUri = intent.getData();

    // Now get all the data for this contact URI
    Cursor cursor = act.getContentResolver().query(contactUri, null, null, null, null);

    ContactData contact = new ContactData();

    // Move to the first row
    cursor.moveToFirst();
    // get the name of the contact
    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(People.NAME));
    contact.setContactName(contactName);
    
    if(contact_field_PHONE) {
      // get the phone number of the contact
      String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow(People.NUMBER));
      // The empty label makes getContactPhone return the number alone, e.g. "555\n".
      contact.addContactPhone("", contactNumber);
    }
    if(contact_field_NOTES) {
      // get contact notes
      String contactNote = cursor.getString(cursor.getColumnIndexOrThrow(People.NOTES));
      contact.addContactNote(contactNote);
    }
    cursor.close();
    
    return contact;
  }
}
