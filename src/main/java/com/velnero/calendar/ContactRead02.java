/*
 * Reads a contact chosen in the system picker through the ContactsContract provider and copies it
 * into a ContactData. createIntent starts a pick by contact MIME type, and the Intent the picker
 * returns carries the contact URI that getContactInfo queries. For each row of that query it reads
 * the id, name and phone flag. It then runs one extra query per kind of detail (phones, e-mails,
 * postal addresses, notes, organizations, IMs), keyed by the contact id and each gated by a
 * contact_field_ flag inherited from ContactAccessor. Every result lands in one ContactData, which
 * is returned after all cursors are closed.
 */
package com.velnero.calendar;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

public class ContactRead02 extends ContactAccessor {

  @Override
  public Intent createIntent() {
    // create the intent to start the activity for picking our desired person
    Intent intent = new Intent(Intent.ACTION_PICK);
    // The type alone selects the picker; setType also clears any data URI on the intent.
    intent.setType("vnd.android.cursor.dir/contact");
    return intent;
  }

  /**
   * Expects the Intent returned by the picker, whose data URI names one contact. The name is set
   * from each row, so with several rows the last row's name stays, while the phone, e-mail and
   * other lists keep growing across rows.
   */
  @Override
  public ContactData getContactInfo(Intent intent) {
    // Get the URI of the selected contact
    Uri contactUri = intent.getData();

    // Now get all the data for this contact URI
    Cursor cursor = act.getContentResolver().query(contactUri, null, null, null, null);
    ContactData contact = new ContactData();

    ContentResolver cr = act.getContentResolver();
    while (cursor.moveToNext()) {
      String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
      String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
      String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
      // HAS_PHONE_NUMBER is read as a string: "1" becomes "true" and anything else becomes
      // "false", which parseBoolean below turns back into a boolean. A null value here would
      // throw.
      if (hasPhone.equalsIgnoreCase("1")) {
        hasPhone = "true";
      } else {
        hasPhone = "false";
      }
      
      contact.setContactName(contactName);

      //---find the phone numbers for the contact---
      if(Boolean.parseBoolean(hasPhone) && contact_field_PHONE) {
        // The contact id is passed as a selection argument, so the provider binds it into the ? of
        // CONTACT_ID = ?.
        Cursor curPhones = cr.query(CommonDataKinds.Phone.CONTENT_URI, 
            null, 
            CommonDataKinds.Phone.CONTACT_ID + " = ?", 
            new String[]{contactId}, 
            null);
        while (curPhones.moveToNext()) {
          int phoneTypeInt = curPhones.getInt(curPhones.getColumnIndex(CommonDataKinds.Phone.TYPE));
          String phoneTypeString;
          // Maps the provider's numeric phone type to a label, so a mobile number is stored with
          // the label Mobile. Any type not listed, including custom ones, becomes Other.
          switch(phoneTypeInt) {
          case CommonDataKinds.Phone.TYPE_HOME:
            phoneTypeString = "Home";
            break;
          case CommonDataKinds.Phone.TYPE_MOBILE:
            phoneTypeString = "Mobile";
            break;
          case CommonDataKinds.Phone.TYPE_WORK:
            phoneTypeString = "Work";
            break;
          case CommonDataKinds.Phone.TYPE_FAX_WORK:
            phoneTypeString = "Fax Work";
            break;
          case CommonDataKinds.Phone.TYPE_FAX_HOME:
            phoneTypeString = "Fax Home";
            break;
          case CommonDataKinds.Phone.TYPE_OTHER:
          default:
            phoneTypeString = "Other";
          break;
          }
          String phone = curPhones.getString(curPhones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
          contact.addContactPhone(phoneTypeString, phone);
        }
        curPhones.close();
      }

      if(contact_field_EMAIL) {
        //---find the email for the contact---
        Cursor curEmail = cr.query(CommonDataKinds.Email.CONTENT_URI, 
            null, 
            CommonDataKinds.Email.CONTACT_ID + " = ?", 
            new String[]{contactId}, 
            null);
        while (curEmail.moveToNext()) {
          String email = curEmail.getString(curEmail.getColumnIndex(CommonDataKinds.Email.DATA));
          contact.addContactEmail(email);
        }
        curEmail.close();
      }

      if(contact_field_ADDRESS) {
        //---find the address for the contact---
        String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
            ContactsContract.Data.MIMETYPE + " = ?";
        String[] addrWhereParams = new String[]{contactId, 
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        Cursor curAddress = cr.query(ContactsContract.Data.CONTENT_URI, 
            null, 
            addrWhere, 
            addrWhereParams, null);
        while (curAddress.moveToNext()) {
          int addressTypeInt = curAddress.getInt(curAddress.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
          String addressTypeString;
          // Address labels end in a colon, unlike phone labels; getContactAddress later puts the
          // label on its own line above the address.
          switch(addressTypeInt) {
          case CommonDataKinds.StructuredPostal.TYPE_HOME:
            addressTypeString = "Home:";
            break;
          case CommonDataKinds.StructuredPostal.TYPE_WORK:
            addressTypeString = "Work:";
            break;
          case CommonDataKinds.StructuredPostal.TYPE_OTHER:
          default:
            addressTypeString = "Other:";
          break;
          }
          // StructuredPostal.DATA is the formatted address column.
          String address = curAddress.getString(curAddress.getColumnIndex(CommonDataKinds.StructuredPostal.DATA));
          contact.addContactAddress(addressTypeString, address);
        }
        curAddress.close();
      }
      
      // Notes, organizations and IMs use the same Data-table query shape as addresses, differing
      // only in the MIME type and the column read.
      if(contact_field_NOTES) {
        //---find a note for the contact---
        String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
          ContactsContract.Data.MIMETYPE + " = ?";
        String[] noteWhereParams = new String[]{contactId,
          ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        Cursor curNotes = cr.query(ContactsContract.Data.CONTENT_URI,
          null,
          noteWhere,
          noteWhereParams, null);
        while (curNotes.moveToNext()) {
          String note = curNotes.getString(curNotes.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
          contact.addContactNote(note);
        }
        curNotes.close();
      }
      
      if(contact_field_ORGANIZATION) {
        //---find the organization for the contact---
        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
          ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contactId, 
          ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor curOrganiz = cr.query(ContactsContract.Data.CONTENT_URI, 
          null, 
          orgWhere, 
          orgWhereParams, null);
        // Only the company column is kept, and each organization row adds one entry.
        while (curOrganiz.moveToNext()) {
          String orgName =
            curOrganiz.getString(curOrganiz.getColumnIndex(ContactsContract
                    .CommonDataKinds.Organization.COMPANY));
          contact.addContactOrganization(orgName);
        }
        curOrganiz.close();
      }

      if(contact_field_IM) {
        //---find the IM for the contact---
        String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
          ContactsContract.Data.MIMETYPE + " = ?";
        String[] imWhereParams = new String[]{contactId, 
          ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
        Cursor curIM = cr.query(ContactsContract.Data.CONTENT_URI, 
          null, 
          imWhere, 
          imWhereParams, null);
        // Unlike the other kinds, only the first IM row is read, so a contact with several IM
        // entries contributes one.
        if (curIM.moveToFirst()) {
          String imName =
            curIM.getString(curIM.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
          contact.addContactIM(imName);
        }
        curIM.close();
      }
    }
    // Closed only after the loop, since each pass reads columns from the current row.
    cursor.close();
    return contact;
  }
}
