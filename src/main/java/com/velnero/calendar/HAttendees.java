/*
 * Keeps an in-memory list of attendees for one event, filled either by addAttendeeData before
 * writing to the calendar provider or by loadAttendeeData when reading from it. loadAttendeeData
 * first calls readHasAttendeeField to check that the event row's has-attendee-data column is set
 * to something other than "0". Only then does it query the attendees table with ATTENDEES_WHERE,
 * which skips organizer rows, and wrap each row's name, email and status in an AttendeeItem.
 * buildAttendeesContent turns one stored item back into ContentValues keyed by provider column
 * names. The index getters read items back without throwing.
 */
package com.velnero.calendar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;

import java.util.ArrayList;

public class HAttendees {
/* ----------------------------------------------------------------------------------------------*\
 * Class resource identifier
\* ----------------------------------------------------------------------------------------------*/
	static final   long serialVersionUID 	= 115489L;
	

/* ----------------------------------------------------------------------------------------------*\
 * TYPE attendee values
\* ----------------------------------------------------------------------------------------------*/
	public final static int TYPE_NONE						= 0; 
	public final static int TYPE_REQUIRED 					= 1; 
	public final static int TYPE_OPTIONAL 					= 2; 

	public static final String ATTENDEE_STATUS				= "attendeeStatus";
	public static final String ATTENDEE_TYPE				= "attendeeType";

	
/* ----------------------------------------------------------------------------------------------*\
 * RELATIONSHIP attendee values
\* ----------------------------------------------------------------------------------------------*/
	public static final int RELATIONSHIP_NONE          		= 0; 
	public static final int RELATIONSHIP_ATTENDEE      		= 1; 
	public static final int RELATIONSHIP_ORGANIZER     		= 2; 
	public static final int RELATIONSHIP_PERFORMER     		= 3; 
	public static final int RELATIONSHIP_SPEAKER       		= 4; 

	
/* ----------------------------------------------------------------------------------------------*\
 * PROCEDURES / FUNCTIONS to handle DB values
\* ----------------------------------------------------------------------------------------------*/
	private static final String[] getFields(){
		// The column order name, email, status, relationship must stay in step with
		// ATTENDEES_INDEX_NAME, _EMAIL and _STATUS (0, 1, 2), which loadAttendeeData uses to read
		// each row.
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return new String[]{
						"attendeeName", "attendeeEmail", "attendeeStatus", "attendeeRelationship"
				};
		else // Android >=4.0
			return new String[]{
						Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP
				};
	}
	
	/**
	 * Both branches return the same CalendarContract constant, so the column name does not change
	 * with the SDK level; the name, email, status and relationship getters below follow the same
	 * pattern.
	 */
	public static final String getField_EventID()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return Attendees.EVENT_ID;}
	else // Android >=4.0
		{return Attendees.EVENT_ID;}
	}
	public static final String getField_Name()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return Attendees.ATTENDEE_NAME;}
	else // Android >=4.0
		{return Attendees.ATTENDEE_NAME;}
	}
	public static final String getField_Email()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return Attendees.ATTENDEE_EMAIL;}
	else // Android >=4.0
		{return Attendees.ATTENDEE_EMAIL;}
	}
	public static final String getField_Status()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return Attendees.ATTENDEE_STATUS;}
	else // Android >=4.0
		{return Attendees.ATTENDEE_STATUS;}
	}
	private static String getField_Relationship()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return Attendees.ATTENDEE_RELATIONSHIP;}
	else // Android >=4.0
		{return Attendees.ATTENDEE_RELATIONSHIP;}
	}
    
	@TargetApi(14)
	public static final Uri getUri() {	
		if(Build.VERSION.SDK_INT<14){ // before Android 4.0
			return Uri.parse(HCalendars.getUriString("content://%s/attendees"));
	    } else { // Android >=4.0
	    	return Attendees.CONTENT_URI;
	    }
	}

/* -----------------------------------------------------------------------------------------------------------*\
 * PROCEDURES / FUNCTIONS to handle ATTENDEE ATTENDEE_STATUS DB values
\* -----------------------------------------------------------------------------------------------------------*/
	// Attendance status
	public final static int STATUS_NONE						= 0; 
	public final static int STATUS_ACCEPTED 				= 1; 
	public final static int STATUS_DECLINED 				= 2; 
	public final static int STATUS_INVITED 					= 3; 
	public final static int STATUS_TENTATIVE 				= 4; 
	
	/**
	 * Both branches return the class's own status constant, so the value is the same on every SDK
	 * level; the four getters below behave the same way.
	 */
	public static int getValue_StatusNone(){
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return STATUS_NONE; 
		else // Android >=4.0
			return STATUS_NONE; 
	}
	public static int getValue_StatusAccepted(){
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return STATUS_ACCEPTED; 
		else // Android >=4.0
			return STATUS_ACCEPTED; 
	}	
	public static int getValue_StatusDeclined(){
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return STATUS_DECLINED; 
		else // Android >=4.0
			return STATUS_DECLINED; 
	}	
	public static int getValue_StatusInvited(){
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return STATUS_INVITED; 
		else // Android >=4.0
			return STATUS_INVITED; 
	}	
	public static int getValue_StatusTentative(){
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return STATUS_TENTATIVE; 
		else // Android >=4.0
			return STATUS_TENTATIVE; 
	}	
	
	/**
	 * Stored codes 1 to 4 map to the constants of the same value, and anything else falls through
	 * to STATUS_NONE. For example, 4 becomes STATUS_TENTATIVE while 0, -1 or 7 become STATUS_NONE.
	 * The two SDK branches are identical.
	 */
	public static int decodeStatus(int statusInDB)
	{
		if(Build.VERSION.SDK_INT<14) // before Android 4.0
			switch (statusInDB) {
				case 1:  return STATUS_ACCEPTED; 
				case 2:  return STATUS_DECLINED; 
				case 3:  return STATUS_INVITED; 
				case 4:  return STATUS_TENTATIVE; 
			}
		else // Android >=4.0
			switch (statusInDB) {
				case 1:  return STATUS_ACCEPTED; 
				case 2:  return STATUS_DECLINED; 
				case 3:  return STATUS_INVITED; 
				case 4:  return STATUS_TENTATIVE; 
			}
		return STATUS_NONE;
	}
	
	
/* ----------------------------------------------------------------------------------------------*\
 * Attendee list
\* ----------------------------------------------------------------------------------------------*/
	private ArrayList<AttendeeItem> attendeeList = new ArrayList<AttendeeItem>();

/* ----------------------------------------------------------------------------------------------*\
 * Adding attendees at third party calendar
\* ----------------------------------------------------------------------------------------------*/
	public void addAttendeeData(String emailAddress){
		// Recreates the list if it has been set to null, so adding never throws on a missing list.
		if(attendeeList==null) attendeeList = new ArrayList<HAttendees.AttendeeItem>();
		// The placeholder name "default" survives the AttendeeItem constructor unless the email is
		// also "default". New attendees always start with the invited status.
		attendeeList.add(new AttendeeItem("default", emailAddress, STATUS_INVITED));
	}
	public int getAttendeesCount(){
		if(attendeeList == null) return 0;
		return attendeeList.size();
	}
	/**
	 * attendeeListIdx must be in range, or ArrayList.get throws IndexOutOfBoundsException. The
	 * values carry only name, email, status and relationship; no event id column is set here.
	 */
	public ContentValues buildAttendeesContent(int attendeeListIdx){
		AttendeeItem ai = attendeeList.get(attendeeListIdx);
		ContentValues attendeesValues = new	ContentValues();
		attendeesValues.put(	getField_Name(), 
								ai.name); 
		attendeesValues.put(	getField_Email(),
								ai.email);
		attendeesValues.put(	getField_Status(), 
								ai.status);
		// The relationship comes from the provider constant and is the same for every item,
		// whatever was stored.
		attendeesValues.put(	getField_Relationship(),
								Attendees.RELATIONSHIP_ATTENDEE); 
		return attendeesValues;
	}

	
/* ----------------------------------------------------------------------------------------------*\
 * Reading from third party calendar
\* ----------------------------------------------------------------------------------------------*/
	// Query only the attendees for this event.
	private static final String 	ATTENDEES_WHERE 			= getField_EventID() + "=? AND " +
										getField_Relationship() + "<>" + Attendees.RELATIONSHIP_ORGANIZER;
	
	/**
	 * Returns the number of rows added. When readHasAttendeeField is false, it returns 0 and
	 * leaves the previous list untouched. When true, the list is replaced before the query runs,
	 * so a failed query leaves it empty.
	 */
	public int loadAttendeeData(Context c, HEvents event){
		int rowQty = 0;
		ContentResolver cr = c.getContentResolver();
        Cursor attendeeCursor = null;
        Uri uri = getUri();						
        // The event id is bound to the single "?" in ATTENDEES_WHERE.
        String attendee_whereParams[] = new String[]{event.getEventId()};
        if(readHasAttendeeField(c, event)){
			attendeeList = new ArrayList<AttendeeItem>();
			try {
	            attendeeCursor = cr.query(uri, getFields(),
	                    ATTENDEES_WHERE, attendee_whereParams, null);
	            // If query returns null, moveToNext throws a NullPointerException. The catch below
	            // absorbs it, leaving an empty list and a count of 0.
	            while(attendeeCursor.moveToNext()){
	            	String attendeeName = attendeeCursor.getString(ATTENDEES_INDEX_NAME);
	            	String attendeeEmail = attendeeCursor.getString(ATTENDEES_INDEX_EMAIL);
	            	// The raw stored status is kept as is, without passing through decodeStatus.
	            	int attendeeStatus = attendeeCursor.getInt(ATTENDEES_INDEX_STATUS);
	            	attendeeList.add(new AttendeeItem(attendeeName, attendeeEmail, attendeeStatus));
	            	rowQty++;
	            }
			} catch (IllegalArgumentException e) {
			} catch(NullPointerException e) {
			} finally {
				// Runs on success and after either caught exception, so the cursor is always
				// released.
				if(attendeeCursor!=null){
					attendeeCursor.close();
					attendeeCursor = null;
				}
			}

		}
		return rowQty;
	}
	/**
	 * Holds one attendee row. Fields are read directly by the getters and by
	 * buildAttendeesContent.
	 */
	private class AttendeeItem{
		String name;
		String email;
		int    status;
		AttendeeItem(	String name,
						String email,
						int status){
			if(name!=null && name.length()>0 && !name.equals(email))
				this.name = name; 
			else
				this.name = "";
			this.email = email;
			this.status = status;
		}
	}

	/**
	 * These positions index the array returned by getFields.
	 */
	private final static int ATTENDEES_INDEX_NAME			= 0;
	private final static int ATTENDEES_INDEX_EMAIL       	= 1;
	private final static int ATTENDEES_INDEX_STATUS       	= 2;

	/**
	 * An out-of-range index, negative or at least the list size, returns "" instead of throwing.
	 * getEmail and getStatus do the same, with getStatus returning STATUS_NONE.
	 */
	public String getName(int idx){
		if(idx>=0 && idx<attendeeList.size())
			return attendeeList.get(idx).name;
		return "";
	}
	public String getEmail(int idx){
		if(idx>=0 && idx<attendeeList.size())
			return attendeeList.get(idx).email;
		return "";
	}
	public int getStatus(int idx){
		if(idx>=0 && idx<attendeeList.size())
			return attendeeList.get(idx).status;
		return getValue_StatusNone();	
	}

	/**
	 * Check if the event Has_Attendee_Data field is set (not "0")
	 * 
	 * @param c - Android context
	 * @param event - current event item
	 * @return - true when has attendee data (according to internal DB)
	 */
	private boolean readHasAttendeeField(Context c, HEvents event){
		boolean rv = false;
		// Below SDK 7 it returns false without querying, so loadAttendeeData loads nothing on
		// those versions.
		if(Build.VERSION.SDK_INT<7) return rv; // Exit
		ContentResolver cr = c.getContentResolver();
        Cursor eventsCursor = null;
        // Queries the single event row addressed by the event id.
        Uri uri = HEvents.getUri(event.getEventId());
        try {
            eventsCursor = cr.query(uri, 
            		new String[]{HEvents.getField_HasAttendeeData()}, 
            		null, null, null);
			if (eventsCursor == null) return rv; // Exit
			if (eventsCursor.moveToNext()) {
				// Only the first row's first column is read. Null gives false, "0" gives false,
				// and any other text, such as "1", gives true. If an exception is caught before
				// this assignment, rv stays false.
				String tmpStr = eventsCursor.getString(0);
				if(tmpStr == null) return rv; // Exit
				rv = !tmpStr.equals("0");
			}
		} catch(IllegalArgumentException e) {
		} catch(NullPointerException e) {
		} finally {
			// Also runs on the early returns inside the try, so the cursor is closed on every
			// path.
			if(eventsCursor!=null){
				eventsCursor.close();
				eventsCursor = null;
			}
		}
        return rv; // Exit
	}
}
