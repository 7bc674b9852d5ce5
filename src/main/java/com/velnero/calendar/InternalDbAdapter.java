package com.velnero.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class InternalDbAdapter {

    public static final String KEY_LOGIN = "login";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_PBXSERIAL = "pbxserial";
    public static final String KEY_PBXLABEL = "pbxlabel";
    public static final String KEY_IPCLASS = "ipclass";
    public static final String KEY_IPNUMBER = "ipnumber";
    
    
    

    private static final String TAG = "ITSDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_REMINDERS_CREATE =
        "create table reminders (_id integer primary key autoincrement, "
                + "login text not null, password text not null);";
    
	private static final String DATABASE_TODO_CREATE =
		"create table todo (_id integer primary key autoincrement, "
                + "pbxserial text not null, pbxlabel text not null);";            

    
    private static final String DATABASE_NAME = "geminiinternal";
    private static final String DATABASE_TABLE_REMINDERS = "reminders";
    
    private static final String DATABASE_TABLE_TODO = "todo";
    
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    /**
     * onUpgrade drops and recreates both tables, so raising DATABASE_VERSION discards every stored
     * login and label.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_REMINDERS_CREATE);
            db.execSQL(DATABASE_TODO_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_REMINDERS);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TODO);
            onCreate(db);
        }
    }


    public InternalDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public InternalDbAdapter open() throws SQLException {

        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    
    public void close() {

        // After this call mDb must not be used again until open() is called once more.
        mDbHelper.close();

    }

    /**
     * Replace all stored logins with a new one using the login and password
     * provided. If the login is successfully created return the new rowId,
     * otherwise return a -1 to indicate failure.
     * 
     * @param login login info
     * @param password password
     * @return rowId or -1 if failed
     */    
    
    public long createLogin(String login, String password) {

        ContentValues initialValues = new ContentValues();
        Cursor mCursor = null;
        // Every existing row is deleted before the insert, so after a successful call the table
        // holds exactly one login.
        mCursor = fetchLogins();
        if (mCursor.moveToFirst()) {
        	do {
        		deleteLogin(mCursor.getLong(0));
        	} while(mCursor.moveToNext());
        }
        initialValues.put(KEY_LOGIN, login);
        initialValues.put(KEY_PASSWORD, password);
        mCursor.close();
        return mDb.insert(DATABASE_TABLE_REMINDERS, null, initialValues);
        
    }

    /**
     * Upserts by serial. The first matching row is updated and its id returned; otherwise a new
     * row is inserted and its id returned, or -1 if the insert fails. If several rows share a
     * serial, only the first is updated.
     */
    public long savePBXLabel(String serial, String label) {
    	
    	Cursor c = mDb.query(DATABASE_TABLE_TODO, new String[] {
    	            KEY_ROWID, KEY_PBXSERIAL, KEY_PBXLABEL}, KEY_PBXSERIAL + "=?", new String[] {String.valueOf(serial)},
    	            null, null, null);
    	long result;
    	ContentValues args = new ContentValues();
		args.put(KEY_PBXSERIAL, serial);
		args.put(KEY_PBXLABEL, label);
		if (c.moveToFirst()) {
			result = c.getLong(0);
			mDb.update(DATABASE_TABLE_TODO, args, KEY_ROWID + "=" + result, null);
		Log.w(TAG, "savePBXLabel(update): serial="+serial+" label="+label+" idx="+result);
		} else {
		result = mDb.insert(DATABASE_TABLE_TODO, null, args);	
		Log.w(TAG, "savePBXLabel(insert): serial="+serial+" label="+label+" idx="+result);
		}
		c.close();
		return result;

    }   

    
    public void deletePBXLabel(String serial) {
    	Log.w(TAG, "deletePBXLabel: serial="+serial);
        mDb.delete(DATABASE_TABLE_TODO, KEY_PBXSERIAL + "=?", new String[] {String.valueOf(serial)});
    }
    

    
    /**
     * Returns the first stored label for the serial, or a string of ten spaces when none exists.
     */
    public String readPBXLabel(String serial) {
    	
    	
    	Cursor c = mDb.query(DATABASE_TABLE_TODO, new String[] {
	            KEY_ROWID, KEY_PBXSERIAL, KEY_PBXLABEL}, KEY_PBXSERIAL + "=?", new String[] {String.valueOf(serial)},
	            null, null, null);
    	String result;
    	if (c.moveToFirst()) {
    		result = new String(c.getString(2));
    	} else {
    		result = new String("          ");
    	}
    	c.close();
    	return result;
    }
    
    
    
    
    /**
     * Delete the login with the given rowId
     * 
     * @param rowId id of login to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteLogin(long rowId) {

        // Returns true only if at least one row was removed.
        return mDb.delete(DATABASE_TABLE_REMINDERS, KEY_ROWID + "=" + rowId, null) > 0;
    }


    
    /**
     * Return a Cursor over the list of all logins in the database
     * 
     * @return Cursor over all logins
     */
    public Cursor fetchLogins() {
    	Log.w(TAG, "fetchLogins...");

        return mDb.query(DATABASE_TABLE_REMINDERS, new String[] {KEY_ROWID, KEY_LOGIN,
                KEY_PASSWORD}, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the login that matches the given rowId
     * 
     * @param rowId id of login to retrieve
     * @return Cursor positioned to matching login, if found
     * @throws SQLException if the login could not be found/retrieved
     */
    public Cursor fetchLogin(long rowId) throws SQLException {

        // The cursor is moved to its first row. When no row matches, the cursor is empty and the
        // caller must check it before reading.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE_REMINDERS, new String[] {KEY_ROWID,
                        KEY_LOGIN, KEY_PASSWORD}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
    	Log.w(TAG, "fetchLogin: rowId=" + rowId);
        return mCursor;

    }

    /**
     * Update the login using the details provided. The login to be updated is
     * specified using the rowId, and it is altered to use the login and password.
     * 
     * @param rowId id of login to update
     * @param login login
     * @param password password
     * @return true if the login was successfully updated, false otherwise
     */
    public boolean updateLogin(long rowId, String login, String password) {

        ContentValues args = new ContentValues();
        args.put(KEY_LOGIN, login);
        args.put(KEY_PASSWORD, password);
    	Log.w(TAG, "updateLogin: rowId=" + rowId + " login ="+login);
        return mDb.update(DATABASE_TABLE_REMINDERS, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
