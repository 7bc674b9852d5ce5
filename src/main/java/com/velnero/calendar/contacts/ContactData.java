/*
 * Serializable holder for one contact's details: a name, an id, and lists of phones, e-mails,
 * notes, organizations, IMs and postal addresses, each filled by an add method in the order
 * entries are read. Index getters return null outside the list range. The getFull methods join the
 * lists into the title, description and location text of an event made from the contact. E-mails
 * carry a parallel list of tick states that addContactEmail keeps the same length.
 */
package com.velnero.calendar.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.velnero.calendar.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactData implements Serializable {
  static final long serialVersionUID = 1L;

  private String contactId;
  private String contactName;
  /**
   * Each list keeps entries in the order they were added, and nothing here removes them.
   */
  private ArrayList<ContactPhone> contactPhones = new ArrayList<ContactPhone>();
  private ArrayList<String> contactEmails = new ArrayList<String>();
  // One tick state per e-mail, for ContactEmailsActivity
  private ArrayList<Boolean> contactEmailsSelected = new ArrayList<Boolean>();
  private ArrayList<String> contactNotes = new ArrayList<String>();
  private ArrayList<String> contactOrganizations = new ArrayList<String>();
  private ArrayList<String> contactIMs = new ArrayList<String>();
  private ArrayList<ContactAddress> contactAddresses = new ArrayList<ContactAddress>();
  
  /**
   * Package-private, so instances are created only from within this package.
   */
  ContactData(){
  }
  
  public String getContactName() {
    return contactName;
  }

  public void setContactName(String contactName) {
    this.contactName = contactName;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public void addContactPhone(String label, String contactPhone) {
    contactPhones.add(new ContactPhone(label, contactPhone));
  }
  
  /**
   * Builds the label and the number, each followed by a newline when not empty. Example: label
   * Mobile and phone 555 1234 give "Mobile\n555 1234\n", while an empty label gives just "555
   * 1234\n". An out-of-range position returns null rather than "".
   */
  public String getContactPhone(int pos) {
    String result = "";
    
    if(pos>=0 && pos<contactPhones.size()){
      String label = contactPhones.get(pos).label;
      if(!TextUtils.isEmpty(label)) result += label+"\n";
      String phone = contactPhones.get(pos).phone;
      if(!TextUtils.isEmpty(phone)) result += phone+"\n";
    } else {
      result = null;
    }
    return result;
  }
  
  public void addContactEmail(String contactEmail) {
    // Adding to both lists together keeps index i of the tick list pointing at e-mail i, and new
    // e-mails start unticked.
    contactEmails.add(contactEmail);
    contactEmailsSelected.add(false);
  }

  public int getContactEmailCount() {
    return contactEmails.size();
  }

  /**
   * Unlike the getters below, a bad position throws IndexOutOfBoundsException instead of returning
   * null.
   */
  public boolean getContactEmailSelected(int pos) {
    return contactEmailsSelected.get(pos);
  }

  public void setContactEmailSelected(int pos, boolean selected) {
    contactEmailsSelected.set(pos, selected);
  }
  
  public String getContactEmail(int pos) {
    return(pos>=0 && pos<contactEmails.size() ? contactEmails.get(pos) : null);
  }
  
  public void addContactNote(String contactNote) {
    contactNotes.add(contactNote);
  }
  
  public String getContactNote(int pos) {
    return(pos>=0 && pos<contactNotes.size() ? contactNotes.get(pos) : null);
  }
  
  public void addContactOrganization(String contactOrganization) {
    contactOrganizations.add(contactOrganization);
  }
  
  public String getContactOrganization(int pos) {
    return(pos>=0 && pos<contactOrganizations.size() ? contactOrganizations.get(pos) : null);
  }
  
  public void addContactIM(String contactIM) {
    contactIMs.add(contactIM);
  }
  
  public String getContactIM(int pos) {
    return(pos>=0 && pos<contactIMs.size() ? contactIMs.get(pos) : null);
  }

  public void addContactAddress(String label, String address) {
    contactAddresses.add(new ContactAddress(label, address));
  }
  
  /**
   * Same layout as getContactPhone, using the formatted address. The label keeps its own trailing
   * colon, for example "Home:\n1 Main St\n".
   */
  public String getContactAddress(int pos) {
    String result = "";
    
    if(pos>=0 && pos<contactAddresses.size()){
      String label = contactAddresses.get(pos).label;
      if(!TextUtils.isEmpty(label)) result += label+"\n";
      String address = contactAddresses.get(pos).formatted_address;
      if(!TextUtils.isEmpty(address)) result += address+"\n";
    } else {
      result = null;
    }
    return result;
  }
  
  /**
   * The title of an event made from this contact: the "add special" title with the name, or ""
   * when the contact has no name.
   */
  public String getFullTitle(Context ctx) {
    if (TextUtils.isEmpty(contactName)) return "";
    // The name fills the placeholder of the add_special_title_txt format string.
    return String.format(ctx.getString(R.string.add_special_title_txt), contactName);
  }

  /**
   * The description of an event made from this contact: phones, e-mails, organizations, notes and
   * IMs, each kind under its heading; kinds without data are left out.
   */
  public String getFullDesc(Context ctx) {
    String result = "";
    // The phone heading is written whenever there is at least one phone, even if every label and
    // number is empty, whereas the other sections drop their heading in that case. The final
    // trim() removes the trailing newline.
    if (contactPhones.size() > 0) {
      result += ctx.getString(R.string.contact_phones_) + "\n";
      for (int i = 0; i < contactPhones.size(); i++) result += getContactPhone(i);
    }
    result += getFullSection(ctx.getString(R.string.contact_emails_), contactEmails);
    result += getFullSection(ctx.getString(R.string.contact_organizations_), contactOrganizations);
    result += getFullSection(ctx.getString(R.string.contact_notes_), contactNotes);
    result += getFullSection(ctx.getString(R.string.contact_ims_), contactIMs);
    return result.trim();
  }

  private static String getFullSection(String heading, ArrayList<String> items) {
    String result = "";
    for (String item : items) {
      // Empty or null items are skipped, and if none remain the heading is dropped too. Example:
      // notes ["", "Call back"] give the heading, a newline, then "Call back\n".
      if (!TextUtils.isEmpty(item)) result += item + "\n";
    }
    return TextUtils.isEmpty(result) ? "" : heading + "\n" + result;
  }

  /**
   * The location of an event made from this contact: its addresses, one a line, without labels.
   */
  public String getFullLoc(Context ctx) {
    String result = "";
    for (ContactAddress address : contactAddresses) {
      // Empty addresses are skipped, and trim drops the last newline; with no addresses the result
      // is "".
      if (!TextUtils.isEmpty(address.formatted_address)) result += address.formatted_address + "\n";
    }
    return result.trim();
  }

  @Override
  public String toString() {
    // Returns only the name, which is null until setContactName is called.
    return contactName;
  }
  
  //sub-class for contact phones
  public class ContactPhone implements Serializable {
    /**
     * Plain label and number pair; getContactPhone reads these fields directly.
     */
    String label;
    String phone;
    
    ContactPhone(String label, String phone){
      this.label = label;
      this.phone = phone;
    }
  }

  //sub-class for contact addresses
  public class ContactAddress implements Serializable {
    String label;
    String formatted_address;
    
    ContactAddress(String label, String formatted_address){
      this.label = label;
      this.formatted_address = formatted_address;
    }
  }
}
