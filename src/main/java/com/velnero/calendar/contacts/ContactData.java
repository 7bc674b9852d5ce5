package com.velnero.calendar;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Holds the details of one picked contact. Each list keeps insertion order, and the getters index
 * into it by position.
 */
public class ContactData {
  private String contactName;
  private ArrayList<ContactPhone> contactPhones = new ArrayList<ContactPhone>();
  private ArrayList<String> contactEmails = new ArrayList<String>();
  private ArrayList<String> contactNotes = new ArrayList<String>();
  private ArrayList<String> contactOrganizations = new ArrayList<String>();
  private ArrayList<String> contactIMs = new ArrayList<String>();
  private ArrayList<ContactAddress> contactAddresses = new ArrayList<ContactAddress>();
  
  ContactData(){
  }
  
  public String getContactName() {
    return contactName;
  }

  public void setContactName(String contactName) {
    this.contactName = contactName;
  }

  public void addContactPhone(String label, String contactPhone) {
    contactPhones.add(new ContactPhone(label, contactPhone));
  }
  
  /**
   * Returns the label and the number, each followed by a newline, and leaves out empty parts.
   * ("Home", "555") gives "Home\n555\n". An out-of-range pos gives null, but an entry with both
   * parts empty gives "".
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
    contactEmails.add(contactEmail);
  }
  
  /**
   * Out-of-range positions return null instead of throwing. A stored null element also returns
   * null.
   */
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
   * Built like getContactPhone: ("Work:", "Main St") gives "Work:\nMain St\n". An out-of-range pos
   * gives null, and an entry with both parts empty gives "".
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
  
  @Override
  public String toString() {
    return contactName;
  }
  
  //sub-class for contact phones
  public class ContactPhone {
    String label;
    String phone;
    
    ContactPhone(String label, String phone){
      this.label = label;
      this.phone = phone;
    }
  }

  //sub-class for contact addresses
  public class ContactAddress {
    String label;
    String formatted_address;
    
    ContactAddress(String label, String formatted_address){
      this.label = label;
      this.formatted_address = formatted_address;
    }
  }
}
