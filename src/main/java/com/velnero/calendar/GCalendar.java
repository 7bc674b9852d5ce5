package com.velnero.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * GCalendar serves as an API to access the Google Calendars.
 * It provides :
 *  - the list of available Google Calendars (read)
 *  - the list of events for the active calendars over a time frame (read)
 * and for adding/editing events
 *  - create a new event
 *  - edit an existing event (update)
 *  - set alarms for events
 *  
 */
public class GCalendar {
	public  static int  LOGLEVEL = 0;
	/**
	 * Computed once when the class loads; changing LOGLEVEL later leaves WARN and DEBUG as they
	 * were.
	 */
	public  static  boolean  WARN    = ( LOGLEVEL > 1 );  
	public  static  boolean  DEBUG   = ( LOGLEVEL > 0 );
	
	private static final String TAG = "GC_GCalendar";
	private Context parentCtx;
	/**
	 * While this is null, every read returns false, 0 or a null cursor without touching the
	 * provider.
	 */
	GCalendarIds calendars = null;

	public static final int RESULT_CREATED  = 1;
	public static final int RESULT_MODIFIED = 2;
	public static final int RESULT_ERROR    = 3;
	public static final int RESULT_NOTHING  = 4;

	private int lastResult1;
	private int lastResult2;
	private String lastTitle;
	
	public GCalendar(Context ctx) {
		parentCtx = ctx;
		calendars = null;
		lastResult1 = RESULT_NOTHING;
		lastResult2 = RESULT_NOTHING;
	}

	public GCalendar(Context ctx, GCalendarIds cal) {
		parentCtx = ctx;
		calendars = cal;
		lastResult1 = RESULT_NOTHING;
		lastResult2 = RESULT_NOTHING;
	}


	/** 
	 * Read the events of the active calendars for a whole month
	 * @param month Month number, starting at 1
	 * @return false if no calendars are known or the query failed
	 */
	public boolean readEventsForMonth(int year, int month, ArrayList<HEvents>events) {

		boolean result = false;

		if(calendars != null) {
			/** 
			 * Specify the date range you want to search for recurring
			 * event instances
			 */
			GregorianCalendar  req_start = new GregorianCalendar();
			req_start.set(GregorianCalendar.YEAR,  year);
			// The method takes months from 1 to 12, while GregorianCalendar counts from 0.
			req_start.set(GregorianCalendar.MONTH, month-1);
			req_start.set(GregorianCalendar.DAY_OF_MONTH, 1);
			req_start.set(GregorianCalendar.HOUR_OF_DAY, 0);
			req_start.set(GregorianCalendar.MINUTE, 0);
			req_start.set(GregorianCalendar.SECOND, 0);
			req_start.set(GregorianCalendar.MILLISECOND, 0);

			GregorianCalendar  req_end = (GregorianCalendar) req_start.clone();
			// The maximum is taken after year, month and day are set, so month 2 of a leap year
			// ends on day 29 at 23:59:59.999.
			req_end.set(GregorianCalendar.DAY_OF_MONTH, req_start.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);
			req_end.set(GregorianCalendar.MILLISECOND, 999);

			result = readEventsForPeriod(req_start, req_end, events);
		}
		
		return result;
	}
	

	
	/** 
	 * 
	 * @param day First day of week must be entered
	 * @param events
	 * @return
	 */
	public boolean readEventsForWeek(int year, int month, int day, ArrayList<HEvents> events) {

		boolean result = false;

		if(calendars != null) {
			/** 
			 * Specify the date range you want to search for recurring
			 * event instances
			 */
			GregorianCalendar  req_start = new GregorianCalendar();
			req_start.set(GregorianCalendar.YEAR,  year);
			req_start.set(GregorianCalendar.MONTH, month-1);
			req_start.set(GregorianCalendar.DAY_OF_MONTH, day);
			req_start.set(GregorianCalendar.HOUR_OF_DAY, 0);
			req_start.set(GregorianCalendar.MINUTE, 0);
			req_start.set(GregorianCalendar.SECOND, 0);
			req_start.set(GregorianCalendar.MILLISECOND, 0);

			GregorianCalendar  req_end = (GregorianCalendar) req_start.clone();
			// Six days are added to the start day and then it is moved to the end of that day. A
			// start on day 1 therefore ends on day 7 at 23:59:59.999.
			req_end.add(GregorianCalendar.DAY_OF_MONTH, 6);
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);
			req_end.set(GregorianCalendar.MILLISECOND, 999);

			result = readEventsForPeriod(req_start, req_end, events);
		}

		return result;
	}


	/** 
	 * Read the events of the active calendars for the given day
	 * @param req_day Day to read
	 * @return false if no calendars are known or the query failed
	 */
	public boolean readEventsForDay(GregorianCalendar req_day, ArrayList<HEvents>events) {

		boolean result = false;

		if(calendars != null) {

			// Works on clones, so the caller's calendar is left unchanged.
			GregorianCalendar  req_start = (GregorianCalendar) req_day.clone();
			req_start.set(GregorianCalendar.HOUR_OF_DAY, 0);
			req_start.set(GregorianCalendar.MINUTE, 0);
			req_start.set(GregorianCalendar.SECOND, 0);
			req_start.set(GregorianCalendar.MILLISECOND, 0);

			GregorianCalendar  req_end = (GregorianCalendar) req_day.clone();
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);
			req_end.set(GregorianCalendar.MILLISECOND, 999);

			result = readEventsForPeriod(req_start, req_end, events);
		}
		
		return result;
	}

	/** 
	 * Read the events of the active calendars for the given day
	 * @param month Month number, starting at 1
	 * @return false if no calendars are known or the query failed
	 */
	public boolean readEventsForDay(int year, int month, int day, ArrayList<HEvents>events) {

		boolean result = false;

		if(calendars != null) {
			/** 
			 * Specify the date range you want to search for recurring
			 * event instances
			 */
			GregorianCalendar  req_start = new GregorianCalendar();
			req_start.set(GregorianCalendar.YEAR,  year);
			req_start.set(GregorianCalendar.MONTH, month-1);
			req_start.set(GregorianCalendar.DAY_OF_MONTH, day);
			req_start.set(GregorianCalendar.HOUR_OF_DAY, 0);
			req_start.set(GregorianCalendar.MINUTE, 0);
			req_start.set(GregorianCalendar.SECOND, 0);
			req_start.set(GregorianCalendar.MILLISECOND, 0);

			GregorianCalendar  req_end = (GregorianCalendar) req_start.clone();
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);
			req_end.set(GregorianCalendar.MILLISECOND, 999);

			result = readEventsForPeriod(req_start, req_end, events);
		}
		
		return result;
	}

	
	/** 
	 * Read the events from now until the end of the day "max_days_in_future" days ahead
	 * @param max_events
	 * @param max_days_in_future
	 * @param list
	 * @return
	 */
	public boolean readEventsFromNow(int max_events, int max_days_in_future, ArrayList<HEvents>list) {

		boolean result = false;

		if(calendars != null) {

			/** 
			 * Specify the date range you want to search for recurring
			 * event instances
			 */
			GregorianCalendar  req_start = new GregorianCalendar();

			// max_events is not used to limit the list.
			GregorianCalendar  req_end = (GregorianCalendar) req_start.clone();
			if( max_days_in_future > 0 )
				req_end.add(GregorianCalendar.DAY_OF_MONTH, max_days_in_future);
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);

			result = readEventsForPeriod(req_start, req_end, list);
		}

		return result;
	}


	
	/** 
	 * Count the events from now until the end of the day "max_days_in_future" days ahead
	 * @param max_days_in_future
	 * @return
	 */
	public int countEventsFromNow(int max_days_in_future) {

		int result = 0;

		if(calendars != null) {
			/** 
			 * Specify the date range you want to search for recurring
			 * event instances
			 */

			GregorianCalendar  req_start = new GregorianCalendar();
			// Same range as readEventsFromNow, so the count and the list cover the same period.
			GregorianCalendar  req_end = (GregorianCalendar) req_start.clone();
			if( max_days_in_future > 0 ) {
				req_end.add(GregorianCalendar.DAY_OF_MONTH, max_days_in_future);
			}
			req_end.set(GregorianCalendar.HOUR_OF_DAY, 23);
			req_end.set(GregorianCalendar.MINUTE, 59);
			req_end.set(GregorianCalendar.SECOND, 59);

			result = countEventsForPeriod(req_start, req_end);
		}
		
		return result;
	}

	/**
	 * One query is made per active calendar. If one query throws, the count from the earlier
	 * calendars is returned.
	 */
	private int countEventsForPeriod(GregorianCalendar req_start, GregorianCalendar req_end) {
		// Get list of calendars
		int result = 0;

		Cursor eventCursor = null;
		ArrayList<HCalendars> activeCalendars =  calendars.getActiveCalendars(true);

		ContentResolver cr = parentCtx.getContentResolver(); 
		Uri.Builder builder = HInstances.getUri_When().buildUpon();
		ContentUris.appendId(builder, req_start.getTimeInMillis());
		ContentUris.appendId(builder, req_end.getTimeInMillis());
		Uri eventsUri = builder.build();

		for (HCalendars cal : activeCalendars) { 
			try {
				eventCursor = cr.query(
						eventsUri,
						HInstances.getFields_Event(),
						HInstances.getField_CalendarID()+"="+cal.getId(),
						null,
						HInstances.getDefaultSort()); 
			} catch (SQLiteException ex) {
				Log.e(TAG, "SQLiteException1, message: "+ex.getMessage()+" !!!");
				if(eventCursor!=null) { eventCursor.close(); }
				return result;
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException1, message: "+ex.getMessage()+" !!!"); 
				if(eventCursor!=null) { eventCursor.close(); }
				return result;
			}
			if(eventCursor != null) {
				result += eventCursor.getCount();
				eventCursor.close();
			}
		}
		return result;
	}

	
	/**
	 * Returns null when the list is null or empty. The caller treats that as "no query" and
	 * returns a null cursor.
	 */
	private String searchInstanceSelection(ArrayList<HCalendars>calendars, String searchQuery) {
		String result = null;

		if(calendars!=null) {
			int tot = calendars.size();
			if(tot > 0) {
				result = "";
				/*
				 * Add the optional calendar_id selection
				 */
				int i = 0;
				// Each pass starts calendars_clause empty, so the result is "( id = a OR id = b
				// ...". With two calendars and no query this gives "( <cal_id> = 3 OR <cal_id> = 5
				// )".
				for (HCalendars cal : calendars) {
					
					String calID = cal.getId();
					String calendars_clause = "";
					if(i == 0) {
						calendars_clause = "( " + HInstances.getField_CalendarID()+ " = " + calID ;
					} else {
						calendars_clause += " OR " + HInstances.getField_CalendarID()+ " = " + calID;
					}
					i++;
					result += calendars_clause;
				}
				/*
				 * Add the optional search query
				 */
				if(searchQuery==null) {
					result += " )";
				} else {
					// quotes are doubled so the query stays inside the SQL literal
					String escapedQuery = searchQuery.replace("'", "''");
					String fields_clause = " ) AND ( " +
							"( " + HEvents.getField_Title() + " LIKE '%" + escapedQuery + "%' ) OR " +
							"( " + HEvents.getField_Description() + " LIKE '%" + escapedQuery + "%' ) OR " +
							"( " + HEvents.getField_EventLocation() + " LIKE '%" + escapedQuery + "%' ) )";
					result += fields_clause;
				}
			} 
		}
		return result;
	}

	
	/**
	 * Same clause as searchInstanceSelection, but it uses the Events table's calendar-id column.
	 */
	private String searchEventSelection(ArrayList<HCalendars>calendars, String searchQuery) {
		String result = null;

		if(calendars!=null) {
			int tot = calendars.size();
			if(tot > 0) {
				result = "";
				/*
				 * Add the optional calendar_id selection
				 */
				int i = 0;
				for (HCalendars cal : calendars) {
					
					String calID = cal.getId();
					String calendars_clause = "";
					if(i == 0) {
						calendars_clause = "( " + HEvents.getField_CalendarID()+ " = " + calID ;
					} else {
						calendars_clause += " OR " + HEvents.getField_CalendarID()+ " = " + calID;
					}
					i++;
					result += calendars_clause;
				}
				/*
				 * Add the optional search query
				 */
				if(searchQuery==null) {
					result += " )";
				} else {
					// quotes are doubled so the query stays inside the SQL literal
					String escapedQuery = searchQuery.replace("'", "''");
					String fields_clause = " ) AND ( " +
							"( " + HEvents.getField_Title() + " LIKE '%" + escapedQuery + "%' ) OR " +
							"( " + HEvents.getField_Description() + " LIKE '%" + escapedQuery + "%' ) OR " +
							"( " + HEvents.getField_EventLocation() + " LIKE '%" + escapedQuery + "%' ) )";
					result += fields_clause;
				}
			} 
		}
		return result;
	}
	/**
	 * startDay and endDay are added as path ids. The search text is always added as the last path
	 * segment.
	 */
	private Uri buildQueryUri(int startDay, int endDay, String searchQuery) {
		/*
		 * Query the Instances table : using dates allow to keep track of recurring events
		 * 
		 */
		Uri result;
		// get Uri (search has a different URI)
		Uri base_uri;
		base_uri = HInstances.getUri_WhenByDay();
		if( searchQuery != null ) {
			Uri srch_uri;
			srch_uri = HInstances.getUri_SearchByDay();
			Uri.Builder srch_builder = srch_uri.buildUpon();
			ContentUris.appendId(srch_builder, startDay);
			ContentUris.appendId(srch_builder, endDay);
			// always add the search query at the end of the URI
			srch_builder.appendPath(searchQuery);
			result = srch_builder.build();
		} else {
			Uri.Builder bas_builder = base_uri.buildUpon();
			ContentUris.appendId(bas_builder, startDay);
			ContentUris.appendId(bas_builder, endDay);
			result = bas_builder.build();
		}
		return result;
	}
	
	
	
	/**
	 * Used to continuously update the cursor when user types in search criteria
	 * @param searc_pattern Text to look for in title, description and location
	 * @param LOOKUP_IN_EVENTSINSTANCES If true : search the instances within 90 days around today, else the events table
	 * @return
	 */
	public Cursor searchCursor(String searc_pattern, boolean LOOKUP_IN_EVENTSINSTANCES) {

		Cursor eventCursor = null;		
		ContentResolver cr = parentCtx.getContentResolver(); 
		
		if(calendars==null) {
			// Can't display list of events if no calendar selected!
			return eventCursor;
		}
		
		ArrayList<HCalendars> activeCalendars =  calendars.getActiveCalendars(true);
		// Query the Instances table
		if(LOOKUP_IN_EVENTSINSTANCES) {
			
			// Instances are searched from 90 days before now to 90 days after, counted from the
			// current instant.
			GregorianCalendar  req_end = new GregorianCalendar();
			GregorianCalendar  req_start = (GregorianCalendar) req_end.clone();
			Uri.Builder instances_builder = HInstances.getUri_When().buildUpon();
			req_start.add(GregorianCalendar.DAY_OF_MONTH,  -90);
			req_end.add(GregorianCalendar.DAY_OF_MONTH,    90);
			ContentUris.appendId(instances_builder, req_start.getTimeInMillis());
			ContentUris.appendId(instances_builder, req_end.getTimeInMillis());
			Uri instances_uri = instances_builder.build();
			
			// search in Title, Description AND Place(value)
			String selection = searchInstanceSelection(activeCalendars, searc_pattern);
			if (selection == null) {
				return eventCursor;
			}

			try {
				eventCursor = cr.query(instances_uri, HInstances.getFields_Event(), selection, null, HInstances.getDefaultSort());
			} catch (SQLiteException ex) {
				Log.e(TAG, "SQLiteException3, message: "+ex.getMessage()+" !!!");
				if(eventCursor!=null) { eventCursor.close(); }
				return eventCursor;
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException3, message: "+ex.getMessage()+" !!!"); 
				if(eventCursor!=null) { eventCursor.close(); }
				return eventCursor;
			}

		} else {// Query the Events table
			String selection = searchEventSelection(activeCalendars, searc_pattern);
			if (selection == null) {
				return eventCursor;
			}
			Uri.Builder events_builder = HEvents.getUri(null).buildUpon();
			Uri events_uri = events_builder.build();
			try {
				eventCursor = cr.query(events_uri, HEvents.getFields_Event(), selection, null, HEvents.getDefaultSort());
			} catch (SQLiteException ex) {
				Log.e(TAG, "SQLiteException4, message: "+ex.getMessage()+" !!!");
				if(eventCursor!=null) { eventCursor.close(); }
				return eventCursor;
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException4, message: "+ex.getMessage()+" !!!"); 
				if(eventCursor!=null) { eventCursor.close(); }
				return eventCursor;
			}

		}		
		return eventCursor;	 
	}



	/**
	 * Returns true when there are no active calendars. On an exception it returns false, but
	 * events already added from earlier calendars stay in the list.
	 */
	private boolean readEventsForPeriod(GregorianCalendar req_start, GregorianCalendar req_end, ArrayList<HEvents>events) {
		// Get list of calendars
		Cursor eventCursor = null;
		ArrayList<HCalendars> activeCalendars =  calendars.getActiveCalendars(true);

		ContentResolver cr = parentCtx.getContentResolver(); 
		Uri.Builder builder = HInstances.getUri_When().buildUpon();
		ContentUris.appendId(builder, req_start.getTimeInMillis());
		ContentUris.appendId(builder, req_end.getTimeInMillis());
		Uri eventsUri = builder.build();

		// Events are appended calendar by calendar, so the list is grouped by calendar and sorted
		// only within each group.
		for (HCalendars cal : activeCalendars) { 

			try {
				eventCursor = cr.query(
						eventsUri,
						HInstances.getFields_Event(),
						HInstances.getField_CalendarID()+"="+cal.getId(),
						null,
						HInstances.getDefaultSort()); 
			} catch (SQLiteException ex) {
				Log.e(TAG, "SQLiteException2, message: "+ex.getMessage()+" !!!");
				if(eventCursor!=null) { eventCursor.close(); }
				return false;
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException2, message: "+ex.getMessage()+" !!!"); 
				if(eventCursor!=null) { eventCursor.close(); }
				return false;
			}
			if(eventCursor != null) {
				readEventsFromCursor(eventCursor, req_start, req_end, cal, events);
				eventCursor.close();
			}
		}

		return true;
	}
	
	
	void printDBTable(String tabName, String uri, String conditions) {
		ContentResolver cr = parentCtx.getContentResolver();
		Cursor cursor = cr.query(Uri.parse(HCalendars.getUriString(uri)), null, conditions, null, null);
		String[] columns = cursor.getColumnNames();
		while (cursor.moveToNext()){
			Log.e("GC_TAB_"+tabName, "---------------------------- "+tabName+" (START)------------------------------");
			for(String col : columns)
				Log.e("GC_TAB_"+tabName, col+"="+cursor.getString(cursor.getColumnIndex(col)));
			Log.e("GC_TAB_"+tabName, "---------------------------- "+tabName+" (END)------------------------------");
		}
		cursor.close();
	}

	private boolean readEventsFromCursor(Cursor cursor, GregorianCalendar req_start, GregorianCalendar req_end, HCalendars calendar, ArrayList<HEvents> events) {
		boolean allDayEvent;
		while (cursor.moveToNext()){
			// Column 0 holds the all-day flag, and columns 1 and 2 hold begin and end in
			// milliseconds. A null flag is not "0", so it counts as all-day.
			allDayEvent = !"0".equals(cursor.getString(HInstances.COLUMN_IDX_ALL_DAY));

			if(allDayEvent) {
				long begin_in_ms = cursor.getLong(HInstances.COLUMN_IDX_BEGIN);
				long end_in_ms = cursor.getLong(HInstances.COLUMN_IDX_END);
				// The stored end is exclusive, so one millisecond is taken off. Begin 0 and end
				// 86400000 give an end of 86399999, the last millisecond of that day.
				if(begin_in_ms == end_in_ms)
					end_in_ms = begin_in_ms + DateUtils.DAY_IN_MILLIS - 1; // zero-length all-day event: treat it as one full day
				else
					end_in_ms = end_in_ms - 1;
				GregorianCalendar ev_start = new GregorianCalendar();
				ev_start.setTimeInMillis(begin_in_ms);
				GregorianCalendar ev_end = new GregorianCalendar();
				ev_end.setTimeInMillis(end_in_ms);			

				// all-day events are stored in UTC: shift them to local time before comparing
				long startEv = begin_in_ms - ev_start.get(GregorianCalendar.ZONE_OFFSET) - ev_start.get(GregorianCalendar.DST_OFFSET); 
				long endEv   = end_in_ms - ev_end.get(GregorianCalendar.ZONE_OFFSET) - ev_end.get(GregorianCalendar.DST_OFFSET); 

				// Only all-day events are filtered here; other rows are trusted to lie in the
				// range given in the query URI.
				if(endEv < req_start.getTimeInMillis()) {
					continue;
				}
				if(startEv > req_end.getTimeInMillis()) {
					continue;
				}
			}
			HEvents event = new HEvents(cursor, calendar);
			events.add(event);
		}
		return true;
	}
	
		
	void printDBColumns(String[] columns, Cursor cursor) {
		Log.w(TAG, "-----------------------------------");
		for(int i = 0; i < columns.length; i++)
			Log.w(TAG, columns[i] + ": " + cursor.getString(i));
	}
	
	/**
	 * The event id is parsed from the last segment of eventURI.
	 */
	private void saveReminders(HReminders reminders, Uri eventURI, ArrayList<ContentProviderOperation> operationList) {
		/*
		 * The rows in the reminders table need to be updated dynamically based on the user changes.
		 * The app will delete all the existing reminders and add the rows for then again in the 
		 * format supported by the provider
		 */
		long eventID = ContentUris.parseId(eventURI);

		Uri remUri = HReminders.getUri();

		String selection = HReminders.getField_EventID() + "=?";
		String[] selArgs =  new String[] {Long.toString(eventID)};

		// Delete all the existing reminders to this event from the reminders table
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(remUri);
		builder.withSelection(selection, selArgs);
		operationList.add(builder.build());

		// Add all the reminders to this event from 'reminders'
		if (reminders != null) {
			for(int i = 0; i < reminders.getRemindersCount(); i++){

				// Entries for which buildReminderContent returns null are skipped.
				ContentValues vs = reminders.buildReminderContent(eventID, i);
				if (vs != null) {
					operationList.add(ContentProviderOperation.newInsert(remUri).withValues(vs).build());
				}
			}
		}
	}
	

	/**
	 * eventIndex must be the position in operationList of the insert that creates the event.
	 */
	private void saveRemindersWithBackRef (HReminders reminders, ArrayList<ContentProviderOperation> operationList, int eventIndex) {
		/*
		 * The rows in the reminders table need to be updated dynamically based on the user changes.
		 * The app will delete all the existing reminders and alerts and add the reminder rows again in the 
		 * format supported by the provider; the event id comes from the insert operation at eventIndex
		 */
		Uri rUri = HReminders.getUri();
		Uri aUri = HCalendarAlerts.getUri();

		// Delete all the existing reminders to this event from the reminders table
		ContentProviderOperation.Builder builder1 = ContentProviderOperation.newDelete(rUri);
		builder1.withSelection(HReminders.getField_EventID() + "=?", new String[1]);
		// Index 0 of the placeholder selection args is replaced with the id returned by the
		// operation at eventIndex, so this delete matches only rows of the event being inserted in
		// the same batch.
		builder1.withSelectionBackReference(0, eventIndex);
		operationList.add(builder1.build());

		ContentProviderOperation.Builder builder2 = ContentProviderOperation.newDelete(aUri);
		// Clears the alerts table for the new event as well, matching rows by the reminders
		// event-id column name.
		builder2.withSelection(HReminders.getField_EventID()+ "=?", new String[1]);
		builder2.withSelectionBackReference(0, eventIndex);
		operationList.add(builder2.build());

		// Add all the reminders to this event from 'reminders'
		if (reminders != null) {
			for(int i = 0; i < reminders.getRemindersCount(); i++){
				
				ContentValues vs = reminders.buildReminderContent(i);
				if (vs != null) {
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(rUri).withValues(vs);
					// The event id column is filled from the result of the insert at eventIndex,
					// because the new event has no id until the batch runs.
					builder.withValueBackReference(HReminders.getField_EventID(), eventIndex);
					operationList.add(builder.build());
				}
			}
		}
	}
	
	
	private void delReminders( HEvents event, ArrayList<ContentProviderOperation> operationList ) {

		/*
		 * The event has no alarms any more: delete all its rows from the reminders table
		 */
		Uri remUri = HReminders.getUri();

		// The event's own id is used, and every reminder row for it is removed.
		String selection = HReminders.getField_EventID() + "=?";
		String[] selArgs =  new String[] {event.getEventId()};

		// Delete all the existing reminders to this event from the reminders table
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(remUri);
		builder.withSelection(selection, selArgs);
		operationList.add(builder.build());
	}

	/**
	 * Only SQLiteException is caught here; in that case cv is returned unchanged.
	 */
	ContentValues readAdditionalFields(String eventIdOrig, ContentValues cv) {

		// Read the extra fields of the original event
		Cursor eventCursor = null;
		ContentResolver cr = parentCtx.getContentResolver(); 
		Uri eventsUri = HEvents.getUri(eventIdOrig);

		try {
			eventCursor = cr.query(
					eventsUri,
					HEvents.getFields_EventExtra(),
					null,
					null,
					null); 
		} catch (SQLiteException ex) {
			Log.e(TAG, "SQLiteException3, message: "+ex.getMessage()+" !!!");
			if(eventCursor!=null) { eventCursor.close(); }
			return cv;
		}
		if(eventCursor != null) {
			if (eventCursor.moveToFirst()) {
				// Only the first row is used; with no row or no cursor, cv is returned as it came
				// in.
				cv = addEventsFromCursor(HEvents.getFields_EventExtra(), eventCursor, cv);
			}
			eventCursor.close();
		}
		return cv;
	}
	
	ContentValues addEventsFromCursor(String[] columns, Cursor cursor, ContentValues cv) {

		// create one ContentValues only if needed
		for (int idx = 0 ; idx< columns.length ; idx++) {
			String tmp = cursor.getString(idx);
			if (tmp != null) {
				if (cv == null)	cv = new ContentValues();
				// A value read from the stored event replaces any value for the same column
				// already in cv.
				cv.put(columns[idx], tmp);
			}
		}
		return cv;
	}
	
	/** 
	 * Saves the event into the Calendars DB
	 * @param event
	 * @param reminders
	 * @param attendees
	 * @return
	 */
	public int saveEvent(HEvents event, HReminders reminders, HAttendees attendees) {

		int result = RESULT_ERROR;

		String eventIdOrig = event.getEventIdOrig();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentValues cv = event.buildEventContent();
		if(eventIdOrig!=null) {
			cv = readAdditionalFields(eventIdOrig, cv);
		}
		ContentResolver cr = parentCtx.getContentResolver();

		/* Create the event in the calendar */  
		if(event.isNewEvent()) {
			// A new event with nothing to write is an error; nothing is queued or applied.
			if( cv==null ) {
				return result;
			}
			Uri events_uri = HEvents.getUri(null);
			// Taken before the insert is added, so it is the list position of that insert, which
			// the back references in saveRemindersWithBackRef rely on.
			int eventIdIndex = operationList.size();
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(events_uri).withValues(cv);
			operationList.add(b.build());
			if(event.hasAlarms()) {
				saveRemindersWithBackRef(reminders, operationList, eventIdIndex);
			}

		} else { /* Body of Update Event! */
			Uri events_uri = HEvents.getUri(event.getEventId());			
			// Even without an event update, the reminder operations below are still applied.
			if (cv != null) {  // cv may be null when nothing needs to be updated
				ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(events_uri).withValues(cv);
				operationList.add(b.build());
			}
			if(event.hasAlarms()) {
				// without reminders given (a cut series), the event keeps the ones it has
				if(reminders != null) saveReminders(reminders, events_uri, operationList);
			} else {
				delReminders(event, operationList);
			}
		}

		/*
		 * Apply the insert/update operation in a batch
		 */
		try {
			// Only RemoteException and OperationApplicationException are turned into RESULT_ERROR.
			cr.applyBatch(HCalendars.getCalendarContentString(), operationList);
		} catch (RemoteException e) {
			e.printStackTrace();
			return result;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return result;
		}
		/*
		 * All operations happened properly.
		 */
		result = event.isNewEvent() ? RESULT_CREATED : RESULT_MODIFIED;
		return result;
	}	

	
	/**
	 * Returns silently on a null event, a null event id or a null context; the number of deleted
	 * rows is not used.
	 */
	public void deleteEvent(HEvents event) {
		if(event==null)
			return;
		if (event.getEventId() == null) {
			return;
		}
		Uri uri = HEvents.getUri(event.getEventId());
		if(parentCtx == null) {
			return;
		}
		ContentResolver cr = parentCtx.getContentResolver();
		cr.delete(uri, null, null);
	}

	/**
	 * Returns null only when the query gives no cursor. With no matching rows it returns an empty
	 * GCalendarIds.
	 */
	public GCalendarIds readCalendars(boolean selectedOnly) {
		/*
		 * Read the DB
		 */
		GCalendarIds cal = null;
		ContentResolver cr = parentCtx.getContentResolver();
		String[] fields_cal = HCalendars.getCalendarFields();
		Cursor calendarCursor;

		if(selectedOnly) {
			calendarCursor = cr.query(HCalendars.getUri(null), fields_cal, HCalendars.getCalendarsSelected()+"=1", null, null);
		} else {
			calendarCursor = cr.query(HCalendars.getUri(null), fields_cal, null, null, null);
		}

		/*
		 * Create the calendars array then return it
		 */
		if(calendarCursor == null) {
			return cal;
		}
		cal = new GCalendarIds();
		while (calendarCursor.moveToNext()) {

			// Columns are read by position and must follow the order of HCalendars.getCalendarFields().
			final String _id           = calendarCursor.getString(HCalendars.COLUMN_IDX_ID);
			final String displayName   = calendarCursor.getString(HCalendars.COLUMN_IDX_DISPLAY_NAME);
			final String color         = calendarCursor.getString(HCalendars.COLUMN_IDX_COLOR);
			final String access_level  = calendarCursor.getString(HCalendars.COLUMN_IDX_ACCESS_LEVEL);
			final String sel_bool      = calendarCursor.getString(HCalendars.COLUMN_IDX_SELECTED);
			// Any value other than "0" marks the calendar as selected.
			Boolean selectedCal = !sel_bool.equals("0");
			final String col_fin;
			final String access_fin;
			if(color==null)
				col_fin = "-15894509";
			else
				col_fin = color;
			if(access_level==null)
				access_fin = "700";
			else
				access_fin = access_level;
			// A color or access level that is not numeric throws NumberFormatException.
			cal.add(_id, displayName, Integer.parseInt(col_fin), Integer.parseInt(access_fin), selectedCal);

		}
		/*
		 * Need to close the calendars cursor!
		 */
		calendarCursor.close();
		/*
		 * That's it
		 */
		return cal;
	}



	public void saveCalendarsPrefs(GCalendarIds calendars) {
		// Get Calendars IDs and save each for selection status
		ArrayList<String>  list_ids = calendars.getArrayIds();
		// Index idx must refer to the same calendar in getArrayIds() and in isActive(idx). One
		// update is made per calendar.
		for( int idx = 0; idx < list_ids.size(); idx++) {
			// Create the URI for access
			Uri calUri = HCalendars.getUri(list_ids.get(idx));
			// Externalize preferences into a ContentValues object
			ContentValues vs = buildCalendarContent(calendars, idx);
			// update the calendar row
			ContentResolver cr = parentCtx.getContentResolver();
			cr.update(calUri, vs, null, null);
		}
	}
	
	private ContentValues buildCalendarContent(GCalendarIds calendars, int idx) {
		ContentValues vs = new ContentValues();
		// The selected flag is written as the string "1" or "0", which readCalendars reads back.
		if(calendars.isActive(idx))
			vs.put(HCalendars.getCalendarsSelected(), "1");
		else
			vs.put(HCalendars.getCalendarsSelected(), "0");
		return vs;
	}

	
	// 
	// HELPER METHODS
	//
	public static String executeReadSyncId(Context ctx, HEvents event) {
		String result = null;
		Cursor eventCursor = null;
		ContentResolver cr = ctx.getContentResolver();
		Uri eventsUri = HEvents.getUri(event.getEventId());

		try {
			eventCursor = cr.query(eventsUri, HEvents.getFields_EventSync(), null, null, null); 
		} catch (SQLiteException ex) {
			Log.e(TAG, "SQLiteException4, message: "+ex.getMessage()+" !!!");
			if(eventCursor!=null) { eventCursor.close(); }
			return result;
		}

		if(eventCursor != null) {
			if (eventCursor.moveToFirst()) {
				// Found the event!
				result = eventCursor.getString(0);
			}
			eventCursor.close();
		}
		return result;
	}		

	/**
	 * Returns false only for a null event. The save outcome is kept for displayMessage rather than
	 * returned.
	 */
	public boolean executeAddEditEvent(HEvents event, HReminders reminders, HAttendees attendees) {
		boolean result = true;

		if(event==null) {
			result=false;
		} else {
			lastTitle = "?";
			int res = GCalendar.RESULT_ERROR;
			// Make sure we have a title!
			if(event.getTitle().length() < 1) {
				showToast(parentCtx, parentCtx.getString(R.string.error_title_too_short));
				res = GCalendar.RESULT_ERROR;
			} else {
				res = this.saveEvent(event, reminders, attendees); 
				lastTitle = event.getTitle();
			}
			// Save result for later display -----------------------
			if(lastResult1 == RESULT_NOTHING)
				lastResult1 = res;
			else
				lastResult2 = res;
			// ----------------------------------------------------
		}
		return result;
	}

	/**
	 * Checked in order of priority: created (unless the second save failed), then any error, then
	 * modified. When both results are RESULT_NOTHING, no toast is shown.
	 */
	public void displayMessage() {
		if( (lastResult1 == RESULT_CREATED) && (lastResult2 != RESULT_ERROR) ) 
		{
			// Just Added new event
			String msg = String.format(parentCtx.getString(R.string.new_event_saved), lastTitle);
			showToast(parentCtx, msg);	
		} else if( (lastResult1 == RESULT_ERROR) || (lastResult2 == RESULT_ERROR) )
		{
			// Saving failed
			String msg = parentCtx.getString(R.string.error_saving_event);
			showToast(parentCtx, msg);	
		} else if( (lastResult1 == RESULT_MODIFIED) || (lastResult2 == RESULT_MODIFIED) )
		{
			// Just Updated existing event
			String msg = String.format(parentCtx.getString(R.string.event_updated), lastTitle);
			showToast(parentCtx, msg);
		}
	}

	private static void showToast(Context ctx, String txt)
	{
		Toast mToast = Toast.makeText(ctx, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
