/*
 * Stores attendees (email, name, calendar id) in one local SQLite table. open builds the helper
 * and a writable database that every query method uses through mDb, so open must come first and
 * close last. addNewAttendee keeps at most one row per email across all calendars. The fetch
 * methods return live cursors that the caller must close. Any schema version change drops the
 * table and recreates it empty.
 */
package com.velnero.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Contains methods to access the internal database storing attendees
 *
 */
public class DbAdapter {
	
	public static final String KEY_IPNUMBER = "ipnumber";
	public static final String KEY_IPCLASS = "ipclass";
	public static final String KEY_PBXLABEL = "pbxlabel";
	public static final String KEY_PBXSERIAL = "pbxserial";
	/**
	 * "_id" is the row id column name that Android's CursorAdapter requires, so cursors from this
	 * table can feed list adapters directly.
	 */
	public static final String KEY_ROWID = "_id";
	
	public static final String KEY_ATT_EMAIL = "email";
	public static final String KEY_ATT_NAME = "name";
	public static final String KEY_ATT_CALENDAR_ID = "calendar_id";

	private static final String TAG = "DbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private static final String DATABASE_NAME = "GCDatabase";
	private static final String TABLE_NAME_ATTENDEES = "table_attendees";
	/**
	 * Changing this value triggers onUpgrade on the next open, which deletes every stored
	 * attendee.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * All three data columns are NOT NULL, so a row with a null value is rejected. In that case
	 * SQLiteDatabase.insert returns -1 instead of throwing.
	 */
	private static final String CREATE_TABLE_ATTENDEES =
		"create table " + TABLE_NAME_ATTENDEES + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_ATT_EMAIL + " text not null, "
        + KEY_ATT_NAME + " text not null, "
        + KEY_ATT_CALENDAR_ID + " text not null);";

	private final Context mCtx;
	
	/**
	 * Column order fixes cursor indexes: 0 is _id, 1 email, 2 name, 3 calendar_id. Callers that
	 * read by index depend on this order.
	 */
	private static String[] ATTENDEES_COLUMNS = new String[] {DbAdapter.KEY_ROWID, DbAdapter.KEY_ATT_EMAIL, DbAdapter.KEY_ATT_NAME, DbAdapter.KEY_ATT_CALENDAR_ID};

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_ATTENDEES);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// There is no migration: the table is dropped and rebuilt, so old rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ATTENDEES);
			onCreate(db);
		}
	}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// On the first call this creates or upgrades the database file, running onCreate or
		// onUpgrade as needed, and it can throw if the file cannot be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Returns true when no row had this email before the insert was attempted, and false for a
	 * duplicate. The duplicate check ignores calendar_id, so the same email under a second
	 * calendar is not added.
	 */
	public boolean addNewAttendee(String name, String email, String calendar_id) {
		ContentValues values = new ContentValues();
		
		// String.valueOf turns a null email into the text "null", so that literal text is what
		// gets matched.
		Cursor c = mDb.query(TABLE_NAME_ATTENDEES, ATTENDEES_COLUMNS, KEY_ATT_EMAIL + "=?", new String[] {String.valueOf(email)}, null, null, null);
		if (!c.moveToFirst()) // no records found - create one
		{
			c.close();
			values.put(KEY_ATT_EMAIL, email);
			values.put(KEY_ATT_NAME, name);
			values.put(KEY_ATT_CALENDAR_ID, calendar_id);
			mDb.insert(TABLE_NAME_ATTENDEES, null, values);
			return true;
		}	
		c.close();
		
		return false;
	}
	
	public void deleteAttendee(String attendee_email) {
		mDb.delete(TABLE_NAME_ATTENDEES, KEY_ATT_EMAIL + "=?", new String[] {String.valueOf(attendee_email)});
	}
	
	public Cursor fetchAttendees() {
		Cursor c = mDb.query(TABLE_NAME_ATTENDEES, ATTENDEES_COLUMNS, null, null, null, null, null);
		return c;
	}
	
	/**
	 * calendar_id is stored and compared as text, so "5" and "05" count as different calendars.
	 */
	public Cursor fetchAttendees(String calendar_id) {
		Cursor c = mDb.query(TABLE_NAME_ATTENDEES, ATTENDEES_COLUMNS, KEY_ATT_CALENDAR_ID + "=?", new String[] {String.valueOf(calendar_id)}, null, null, null);
		return c;
	}
	
}
