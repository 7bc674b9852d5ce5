/*
 * Reads device contacts through ContactsContract for the ContactAccessor base class, whose act and
 * contact_field_* flags it uses. createPickIntent opens the system contact picker,
 * getContactInfo(Uri) turns the first row of a picked URI into a ContactData, and getContactInfo()
 * walks every contact row for the list screen. Both readers delegate to extractDataFromCursor,
 * which for the current row runs one more query per enabled field kind and collects phones,
 * e-mails, addresses, notes, organizations and the first IM. It returns null when none of those
 * queries gave a row, which lets the list skip contacts with nothing to show.
 */
package com.velnero.calendar.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactRead extends ContactAccessor {

	@Override
	public Intent createPickIntent() {
		
		// Lets the user choose one contact; the returned URI is what getContactInfo(Uri) reads.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		return intent;		
	}
	
	@Override
	public ContactData getContactInfo(Uri uri) {
		
		ContactData contact = null;
		ContentResolver cr = act.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);

		// Only the first row of the URI is used.
		if (cursor.moveToNext()) {
			contact = extractDataFromCursor(cr, cursor);
		}

		cursor.close();
		// This method never returns null: a contact with no data in enabled fields becomes an
		// empty ContactData.
		if (contact == null) {
			contact = new ContactData();
		}
		return contact;
	}
	
	@Override
	ArrayList<ContactData> getContactInfo() {
	
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		
		ContentResolver cr = act.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		
		while (cursor.moveToNext()) {
			ContactData ct = extractDataFromCursor(cr, cursor);
			// Null contacts are dropped, so with only e-mail enabled a contact that has just a
			// phone number is left out.
			if(ct != null) {
				contacts.add(ct);
			}
		}
		
		cursor.close();
		
	    return contacts;
	}

	// Builds a contact from the current cursor row; returns null if no enabled field has data
	private ContactData extractDataFromCursor(ContentResolver cr, Cursor cursor) {
	
		// Set by any row from any enabled field query; it decides whether the contact is kept.
		boolean ready = false;
		ContactData contact = new ContactData();
		
	    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	    // HAS_PHONE_NUMBER "1" becomes "true" for Boolean.parseBoolean; any other value becomes
	    // false.
	    if(hasPhone.equalsIgnoreCase("1")) {
	    	hasPhone = "true";
	    }
	    else {
	    	hasPhone = "false";
	    }
	    contact.setContactName(contactName);
	    contact.setContactId(contactId);
	    
	    // The phone query runs only when the field is enabled and the contact reports a number.
	    if (Boolean.parseBoolean(hasPhone) && contact_field_PHONE) {
	    	Cursor curPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
	        while (curPhones.moveToNext()) {
                // The numeric TYPE picks a fixed English label for each number.
                int labelInt = curPhones.getInt(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String labelString;
                switch(labelInt){
                    // Custom and other types become "Other", and the custom LABEL is not read.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    	labelString = "Home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    	labelString = "Mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    	labelString = "Work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    	labelString = "Fax Work";
                    	break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    	labelString = "Fax Home";
                    	break;
                    default:
                    	labelString = "Other";
                }
	        	String phone = curPhones.getString(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	        	contact.addContactPhone(labelString, phone);
	        	ready = true;
	        }
	        curPhones.close();
	    }
	    
	    if(contact_field_EMAIL) {
	    	Cursor curEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
	                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
	        while (curEmail.moveToNext()) {
	        	String email = curEmail.getString(curEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	        	contact.addContactEmail(email);
	        	ready = true;
	        }
	        curEmail.close();
	    }
	    
	    if (contact_field_ADDRESS) {
	    	
	    	// The Data table holds rows of every kind, so both contact id and MIMETYPE are needed
	    	// to get only postal addresses.
	    	String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " +
	    		ContactsContract.Data.MIMETYPE + " = ?";
	    	
	    	String[] addrWhereParams = new String[]{contactId, 
	    			ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
	    	
	    	Cursor curAddress = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
	    	
	    	while (curAddress.moveToNext()) {
              
                int labelInt = curAddress.getInt(curAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
	        	String labelString;
	            switch(labelInt){
	                // These labels carry a trailing colon, unlike the phone labels.
	                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
	                	labelString = "Home:";
	                    break;
	                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
	                	labelString = "Work:";
	                    break;
	                default:
	                	labelString = "Other:";
	            }
	        	
 	            // FORMATTED_ADDRESS gives the whole address as one string.
 	            String address = curAddress.getString(curAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				
	        	contact.addContactAddress(labelString, address);
	        	ready = true;
	        }
	        curAddress.close();
		}

	    if(contact_field_NOTES) {
	    	
	    	String noteWhere = ContactsContract.CommonDataKinds.Note.CONTACT_ID + " = ? AND " +
	    		ContactsContract.Data.MIMETYPE + " = ?";
	    	
	    	String[] noteWhereParams = new String[]{contactId, 
	    			ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
	    	
	    	// Same id-plus-MIMETYPE filter, this time for note rows.
	    	Cursor curNotes = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
	        
	    	while (curNotes.moveToNext()) {
	        	String note = curNotes.getString(curNotes.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
	        	contact.addContactNote(note);
	        	ready = true;
	        }
	    	curNotes.close();
	    }
	    
	    if(contact_field_ORGANIZATION) {
	    	
	    	String orgWhere = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " +
	    		ContactsContract.Data.MIMETYPE + " = ?";
	    	
	    	String[] orgWhereParams = new String[]{contactId, 
	    			ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
	    	
	    	Cursor curOrganiz = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
	    	
	    	while (curOrganiz.moveToNext()) {
	    		
	        	// Organization.DATA holds the company name of each organization row.
	        	String orgName = curOrganiz.getString(curOrganiz.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
	        	contact.addContactOrganization(orgName);
	        	ready = true;
	        }
	        curOrganiz.close();
	    }
	    
	    if (contact_field_IM) {
	    	
	    	String imWhere = ContactsContract.CommonDataKinds.Im.CONTACT_ID + " = ? AND " +
	    		ContactsContract.Data.MIMETYPE + " = ?";
	    	
	    	String[] imWhereParams = new String[]{contactId, 
	    			ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
	    	
	    	Cursor curIM = cr.query(ContactsContract.Data.CONTENT_URI, null, imWhere, imWhereParams, null);
	    
	    	// Unlike the other fields, only the first IM row is read, so at most one IM is added.
	    	if (curIM.moveToFirst()) {
	    		
	        	String imName = curIM.getString(curIM.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
	        	contact.addContactIM(imName);
	        	ready = true;
	        }
	        curIM.close();
	    }
	    
	    // Null tells both callers that no enabled field had data.
	    if(!ready) {
	    	contact = null;
	    }
	    return contact;
	}
}
