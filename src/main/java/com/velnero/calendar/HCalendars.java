/*
 * Represents one calendar: id, display name, provider color, user-preferred color, access level,
 * visibility and list position. It also holds the calendars table's column names, URIs and column
 * indexes for each SDK level. The constructor derives the read-only flag from the access level,
 * appends " (ro)" to read-only names, forces full alpha on the provider color, and reads
 * month-view and color choices from Preferences by calendar id. getUriString supplies the content
 * authority that the attendee and alert helpers also use.
 */
package com.velnero.calendar;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;

import java.io.Serializable;
import java.util.ArrayList;

public class HCalendars implements Serializable{
/* ----------------------------------------------------------------------------------------------*\
 * Class resource identifier
\* ----------------------------------------------------------------------------------------------*/
	static final   long serialVersionUID 	= 11588L;


// Constants
	
	// Calendars info	
	public static final int NO_ACCESS       	= 0;
	/**
	 * Only CONTRIBUTOR_ACCESS and the higher levels listed in isCalendarRO count as writable;
	 * every other value makes a calendar read-only.
	 */
	public static final int FREEBUSY_ACCESS 	= 100;
	public static final int READ_ACCESS     	= 200;
	public static final int RESPOND_ACCESS  	= 300;
	public static final int OVERRIDE_ACCESS 	= 400;
	public static final int CONTRIBUTOR_ACCESS	= 500;
	public static final int EDITOR_ACCESS   	= 600;
	public static final int OWNER_ACCESS    	= 700;
	public static final int ROOT_ACCESS     	= 800;




/* ----------------------------------------------------------------------------------------------*\
 *  CALENDARS provider Uri definition and getters
\* ----------------------------------------------------------------------------------------------*/
	private static final String CALENDAR_DEFAULT_CONTENT_FROYO = "com.android.calendar";
	private static final String CALENDAR_DEFAULT_CONTENT = "calendar";

	public static String getCalendarContentString(){
		 // SDK levels above ECLAIR_MR1 (7) use "com.android.calendar", and SDK 7 or lower use
		 // "calendar".
		 return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? CALENDAR_DEFAULT_CONTENT_FROYO : CALENDAR_DEFAULT_CONTENT;
	}
	public static String getUriString(String contentUri){
		return String.format(contentUri, getCalendarContentString());
	}

	public static String getCalendarsDefaultOrder()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return "displayName";}
	else // Android >=4.0
		{return Calendars.CALENDAR_DISPLAY_NAME;}
	}
    /**
     * Below SDK 7 only five columns are returned, so COLUMN_IDX_ACCOUNT_NAME (5) has no matching
     * column in that projection.
     */
    public static String[] getCalendarFields() {
		if(Build.VERSION.SDK_INT< 7) // before Android 2.1
			return new String[]{
						"_id", 
						"displayName", // <--- ToDo: Maybe old calendar would pick "name" from database, for better compatibility? 
						"color", 
						"access_level", 
						"selected" 
				};
		else if(Build.VERSION.SDK_INT<14) // before Android 4.0
			return new String[]{
						"_id", 
						"displayName", // <--- ToDo: Maybe old calendar would pick "name" from database, for better compatibility? 
						"color", 
						"access_level", 
						"selected",
						"_sync_account"
				};
		else // Android >=4.0
			return new String[]{
						Calendars._ID,							// 0
						Calendars.CALENDAR_DISPLAY_NAME,		// 1
						Calendars.CALENDAR_COLOR,				// 2
						Calendars.CALENDAR_ACCESS_LEVEL,		// 3
						Calendars.VISIBLE,						// 4	
						Calendars.ACCOUNT_NAME					// 5
				};
    }
    
    /**
     * Names the column that holds whether a calendar is shown: "selected" before SDK 14, the
     * VISIBLE column after.
     */
    public static String getCalendarsSelected()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return "selected";}
	else // Android >=4.0
		{return Calendars.VISIBLE;}
	}

    public static String getCalendarsSyncEvents()
	{if(Build.VERSION.SDK_INT<14)// before Android 4.0
		{return "sync_events";}
	else // Android >=4.0
		{return Calendars.SYNC_EVENTS;}
	}
    
	@TargetApi(14)
	public static final Uri getUri(String calId) {
		long defCalId = 0;
		int systemVersion = Build.VERSION.SDK_INT;
		// A null id yields the whole calendars table URI.
		if(calId == null) {
			if(systemVersion  < 14 ) // before Android 4.0
				return Uri.parse(getUriString("content://%s/calendars"));
		    else // Android >=4.0
		    	return Calendars.CONTENT_URI;
		} else {
			try {
				// Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal: "12" gives
				// 12, "0x10" gives 16 and "010" gives 8. Text it cannot parse leaves defCalId at
				// 0, producing .../calendars/0.
				defCalId = Long.decode(calId);
			}catch (NumberFormatException e){}
			if(systemVersion  < 14)// before Android 4.0
				return ContentUris.withAppendedId(Uri.parse(getUriString("content://%s/calendars")), defCalId);
			else // Android >=4.0
				return ContentUris.withAppendedId(Calendars.CONTENT_URI, defCalId);
		}
	}
    
    
/* ----------------------------------------------------------------------------------------------*\
 * CALENDARS DB columns indexes
\* ----------------------------------------------------------------------------------------------*/
    public static final int COLUMN_IDX_ID       			= 0;
    public static final int COLUMN_IDX_DISPLAY_NAME       	= 1;
    public static final int COLUMN_IDX_COLOR        		= 2;
    public static final int COLUMN_IDX_ACCESS_LEVEL        	= 3;
    public static final int COLUMN_IDX_SELECTED        		= 4;
    public static final int COLUMN_IDX_ACCOUNT_NAME        	= 5;


    
/* ----------------------------------------------------------------------------------------------*\
 * Class constructor
\* ----------------------------------------------------------------------------------------------*/
	private boolean readOnly;
	private String id;
	private String name;
	private int colorWWW; 		// as loaded from WWW calendar
	private int colorPref; 		// as chosen by user at preferences
	private int access;
	private boolean selected;
	private int idx; 			// calendar index (relative position at calendar list)
	private boolean MView;		// calendar to be presented at MonthView

	/**
	 * ORing with this sets the alpha byte to opaque; for example, 0x3366CC becomes 0xFF3366CC.
	 */
	static final int SET_FULL_ALPHA = 0xFF000000;
	
	public HCalendars(	String id, 
						String displayName, 
						int color, 
						int access_level, 
						boolean selected, 
						int idx){
		// access must be set before isCalendarRO runs, because that method reads the field rather
		// than a parameter.
		this.access = access_level;
		this.readOnly = isCalendarRO();
		this.id = id;
		if(readOnly)
			this.name = displayName + " (ro)";
		else
			this.name = displayName;
		this.colorWWW = color | SET_FULL_ALPHA;
		this.selected = selected;
		this.idx = idx;
		// Both values are looked up in Preferences by calendar id.
		this.MView = Preferences.getPrefCalendarMView(id);
		this.colorPref = Preferences.getPrefCalendarColorValue(id);
		// A stored preference of 0 means none was chosen, so the raw provider color is used,
		// without the alpha forced onto colorWWW.
		if(this.colorPref == 0)
			this.colorPref = color;
	}

	/**
	 * Levels 500, 600, 700 and 800 are writable. Any other value, including unlisted ones such as
	 * 450, is read-only.
	 */
	public boolean isCalendarRO(){
		switch (access) {
			case CONTRIBUTOR_ACCESS:
			case EDITOR_ACCESS:
			case OWNER_ACCESS:
			case ROOT_ACCESS:
				return false;
		}
		return true;
	}
	/**
	 * Applies the same rule to a raw access level, for code that has no HCalendars instance.
	 */
	public static boolean isCalendarRO(int access_mode){ // static method to be used with no calendar initialized
		switch (access_mode) {
			case CONTRIBUTOR_ACCESS:
			case EDITOR_ACCESS:
			case OWNER_ACCESS:
			case ROOT_ACCESS:
				return false;
		}
		return true;
	}
	
	/**
	 * Unlike the main constructor, this one does not consult Preferences and has no " (ro)"
	 * suffix.
	 */
	public HCalendars() {
		// Default Constructor
		this.id = "1";
		this.name = "default";
		this.colorWWW = CALENDAR_COLOR_RED;
		this.colorPref = CALENDAR_COLOR_RED;
		this.access = OWNER_ACCESS;
		this.selected = true;
		this.idx = 0;
		this.readOnly = false;
		this.MView = true;
	}
	
	
	public static final int CALENDAR_COLOR_RED 		= 0xFFCC3333; 
	public static final int CALENDAR_COLOR_ORANGE 	= 0xFFDD5511;
	public static final int CALENDAR_COLOR_YELLOW 	= 0xFFD6AE00; 
	public static final int CALENDAR_COLOR_GREEN 	= 0xFF22AA99; 
	public static final int CALENDAR_COLOR_BLUE 	= 0xFF3366CC;
	public static final int CALENDAR_COLOR_VIOLET 	= 0xFF994499; 
	public static final int CALENDAR_COLOR_GRAY1 	= 0xFFA87070; 
	
	public boolean isSelected() {return selected;}
	public int getAccessMode() {return access;}
	public String getId() {return id;}
	public int getIdx() {return idx;}
	/**
	 * With fromWWW true the provider color is returned. Otherwise a fixed palette is chosen by
	 * list position: 1 violet, 2 blue, 3 green, 4 yellow, 5 orange, 6 gray, and 0 or 7 and above
	 * red; for example, idx 3 gives green.
	 */
	public int getCalendarColor(boolean fromWWW){
		int cc;
		if(!fromWWW)
			switch (idx) {
				case 1:
					cc = CALENDAR_COLOR_VIOLET;
					break;
				case 2:
					cc = CALENDAR_COLOR_BLUE;
					break;
				case 3:
					cc = CALENDAR_COLOR_GREEN;
					break;
				case 4:
					cc = CALENDAR_COLOR_YELLOW;
					break;
				case 5:
					cc = CALENDAR_COLOR_ORANGE;
					break;
				case 6:
					cc = CALENDAR_COLOR_GRAY1;
					break;

				default:
					cc = CALENDAR_COLOR_RED;
					break;
				}
		else
			cc = colorWWW;
		return cc;
	}
	public String getName() {return name;}
	public boolean showInMonthView(){	return MView;	}
	
	/**
	 * Copies all nine fields from c into this instance. It takes an argument, so it does not
	 * override Object.clone.
	 */
	public void clone(HCalendars c){
		this.id = c.id;
		this.name = c.name;
		this.colorWWW = c.colorWWW;
		this.colorPref = c.colorPref;
		this.access = c.access;
		this.selected = c.selected;
		this.idx = c.idx;
		this.readOnly = c.readOnly;
		this.MView = c.MView;
	}

	// Position of the calendar with the given id: -1 for an empty list, 0 when not found
	public static int findCalendarIdx(ArrayList<HCalendars> list, String calId){
		if(list == null || list.size() <= 0) return -1;
		int idx = 0;
		for(HCalendars cal : list){
			// calId must be non-null when the list has entries, because equals is called on it.
			if(calId.equals(cal.getId())) return idx;
			idx++;
		}
		return 0;
	}
}
