/*
 * Stand-in for the host's Contacts provider (com.android.contacts, and the legacy authority
 * contacts for its phones list), used under Robolectric by the tests and the launcher. Register
 * both authorities on one instance: "com.android.contacts;contacts". An in-memory SQLite database
 * holds contacts (display_name) and their data rows (contact_id, mimetype, data1, data2);
 * has_phone_number and the phone lists are derived from the data rows.
 */
package com.velnero.calendar.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int DATA = 3;
	private static final int DATA_PHONES = 4;
	private static final int DATA_EMAILS = 5;
	private static final int LEGACY_PHONES = 6;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", DATA_PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/emails", DATA_EMAILS);
		URIS.addURI("contacts", "phones", LEGACY_PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM data WHERE contact_id = contact._id "
				+ "AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contact");
		db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, display_name AS name, data1 AS number, data2 AS type "
				+ "FROM data JOIN contact ON contact._id = contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URIS.match(uri)) {
			case CONTACTS:
				return query("contacts", null, null, projection, selection, selectionArgs, sortOrder);
			case CONTACT:
				return query("contacts", "_id=?", uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			case DATA:
				return query("data", null, null, projection, selection, selectionArgs, sortOrder);
			case DATA_PHONES:
				return query("data", "mimetype=?", Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
			case DATA_EMAILS:
				return query("data", "mimetype=?", Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
			case LEGACY_PHONES:
				return query("phones", null, null, projection, selection, selectionArgs, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	// the rows of table that match where (one argument) and the caller's selection
	private Cursor query(String table, String where, String arg, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		if (where != null) {
			args.add(arg);
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		if (!TextUtils.isEmpty(selection)) {
			where = where == null ? selection : where + " AND (" + selection + ")";
		}
		return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	// contacts (display_name) and data (contact_id, mimetype, data1, data2) take the seed rows
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (URIS.match(uri)) {
			case CONTACTS:
				// Rows go straight into contact here; the platform provider refuses inserts into
				// the aggregate contacts URI with UnsupportedOperationException.
				return ContentUris.withAppendedId(uri, db.insertOrThrow("contact", null, values));
			case DATA:
				return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws here; the platform provider supports updates.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws here; the platform provider supports deletes.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI here, unlike the platform provider, which gives types such as
		// vnd.android.cursor.dir/contact.
		return null;
	}
}
