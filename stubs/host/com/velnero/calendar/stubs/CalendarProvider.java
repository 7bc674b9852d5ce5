/*
 * Stand-in for the host's Calendar provider (com.android.calendar), used under Robolectric by the
 * tests and the launcher. An in-memory SQLite database holds the tables calendars, events,
 * reminders, attendees and calendar_alerts; instances/when/<begin>/<end> is computed from the
 * events on each query, with the RRULEs expanded by ical4j.
 */
package com.velnero.calendar.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {

	private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders", "attendees", "calendar_alerts");
	private static final String EVENT_COLUMNS = "calendar_id, _sync_id, title, description, eventLocation, dtstart, dtend, duration, allDay, "
			+ "eventTimezone, rrule, rdate, exrule, exdate, lastDate, eventStatus, hasAlarm, hasAttendeeData, hasExtendedProperties, "
			+ "accessLevel, eventColor, original_sync_id, original_id, originalInstanceTime, originalAllDay";
	private static final long JULIAN_DAY_OF_EPOCH = 2440588;
	private static final long DAY = 86400000L;
	// P<n>W, P<n>D, P<n>S (as the app writes them) and PT<n>H<n>M<n>S
	private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, calendar_color INTEGER, "
				+ "calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, account_name TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT, title TEXT, "
				+ "description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, "
				+ "eventTimezone TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, lastDate INTEGER, eventStatus INTEGER, "
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0, "
				+ "hasExtendedProperties INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0, eventColor INTEGER, "
				+ "original_sync_id TEXT, original_id INTEGER, originalInstanceTime INTEGER, originalAllDay INTEGER)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
		db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, "
				+ "attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER)");
		db.execSQL("CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER, "
				+ "alarmTime INTEGER, state INTEGER, minutes INTEGER)");
		db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER, "
				+ "startDay INTEGER, startMinute INTEGER)");
		db.execSQL("CREATE VIEW instances_view AS SELECT instances._id AS _id, event_id, begin, end, startDay, startMinute, "
				+ EVENT_COLUMNS + " FROM instances JOIN events ON events._id = event_id");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Only instances/when/<begin>/<end> is served; the platform's other instance forms, such
		// as instances/whenbyday and instances/search, fall through to table() here and throw
		// IllegalArgumentException, where the platform provider answers them.
		if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
			fillInstances(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
			Cursor c = db.query("instances_view", projection, selection, selectionArgs, null, null, sortOrder);
			// read the rows now: the next instances query refills the table
			c.getCount();
			return c;
		}
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows go in as given: an event lacking calendar_id, dtstart or eventTimezone is stored
		// here, while the platform provider requires these columns on events and rejects such an
		// insert.
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		// the exceptions of a deleted recurring event go with it
		if (table(uri).equals("events")) {
			db.delete("events", "original_id NOT IN (SELECT _id FROM events)", null);
		}
		return count;
	}

	// an event's URI has the host's type, which the outside intents (EDIT, VIEW) are matched by
	@Override
	public String getType(Uri uri) {
		List<String> path = uri.getPathSegments();
		// Only a single event's URI gets a type; every other URI gives null here, whereas the
		// platform provider also names types for others, such as vnd.android.cursor.dir/event for
		// the events list.
		return path.size() == 2 && path.get(0).equals("events") ? "vnd.android.cursor.item/event" : null;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 1 || path.size() > 2 || !TABLES.contains(path.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return path.get(0);
	}

	// <table>/<id> adds "_id=?" to the caller's selection, and the id before its arguments
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		List<String> result = new ArrayList<String>();
		result.add(uri.getLastPathSegment());
		if (selectionArgs != null) {
			result.addAll(Arrays.asList(selectionArgs));
		}
		return result.toArray(new String[0]);
	}

	// One row per occurrence that overlaps [begin, end]. An exception row (original_id or
	// original_sync_id, and originalInstanceTime) takes the place of its parent's occurrence;
	// a cancelled exception only removes it.
	private void fillInstances(long begin, long end) {
		db.delete("instances", null, null);
		Set<String> replaced = new HashSet<String>();
		Cursor c = db.rawQuery("SELECT IFNULL(original_id, (SELECT p._id FROM events p WHERE p._sync_id = e.original_sync_id)), "
				+ "originalInstanceTime FROM events e WHERE originalInstanceTime IS NOT NULL", null);
		while (c.moveToNext()) {
			replaced.add(c.getLong(0) + "@" + c.getLong(1));
		}
		c.close();
		c = db.query("events", new String[] {"_id", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule",
				"eventStatus", "original_id", "original_sync_id"}, null, null, null, null, null);
		while (c.moveToNext()) {
			long id = c.getLong(0);
			long start = c.getLong(1);
			boolean allDay = c.getInt(4) != 0;
			String rrule = c.getString(6);
			if ((!c.isNull(8) || !c.isNull(9)) && c.getInt(7) == 2) {
				continue;
			}
			if (TextUtils.isEmpty(rrule)) {
				addInstance(id, start, c.isNull(2) ? start + durationMillis(c.getString(3)) : c.getLong(2), allDay, begin, end);
			} else {
				long duration = durationMillis(c.getString(3));
				ZoneId zone = allDay ? ZoneOffset.UTC : c.isNull(5) ? ZoneId.systemDefault() : ZoneId.of(c.getString(5));
				for (long occurrence : expand(rrule, start, zone, begin - duration, end)) {
					if (!replaced.contains(id + "@" + occurrence)) {
						addInstance(id, occurrence, occurrence + duration, allDay, begin, end);
					}
				}
			}
		}
		c.close();
	}

	// startDay/startMinute: Julian day and minute of day, local (all-day: UTC) as the host gives them
	private void addInstance(long eventId, long start, long stop, boolean allDay, long begin, long end) {
		if (start > end || stop < begin) {
			return;
		}
		LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), allDay ? ZoneOffset.UTC : ZoneId.systemDefault());
		ContentValues v = new ContentValues();
		v.put("event_id", eventId);
		v.put("begin", start);
		v.put("end", stop);
		v.put("startDay", local.toLocalDate().toEpochDay() + JULIAN_DAY_OF_EPOCH);
		v.put("startMinute", local.getHour() * 60 + local.getMinute());
		db.insert("instances", null, v);
	}

	// Occurrence starts (UTC milliseconds) in from..to of a rule starting at dtstart. ical4j runs on
	// the wall-clock times of the event's zone written as UTC, so 09:00 stays 09:00 across a DST change.
	private static List<Long> expand(String rrule, long dtstart, ZoneId zone, long from, long to) {
		List<Long> result = new ArrayList<Long>();
		Recur recur;
		try {
			recur = new Recur(rrule);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad rrule " + rrule, e);
		}
		Date until = recur.getUntil();
		if (until instanceof DateTime) {
			recur = new Recur.Builder(recur).until(wallClock(until.getTime(), zone)).build();
		} else if (until != null) {
			// a date: its whole day
			recur = new Recur.Builder(recur).until(wallClock(until.getTime() + DAY - 1000, ZoneOffset.UTC)).build();
		}
		for (Object date : recur.getDates(wallClock(dtstart, zone), wallClock(from, zone), wallClock(to, zone), Value.DATE_TIME)) {
			LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) date).getTime()), ZoneOffset.UTC);
			result.add(local.atZone(zone).toInstant().toEpochMilli());
		}
		return result;
	}

	private static DateTime wallClock(long millis, ZoneId zone) {
		DateTime result = new DateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone).toInstant(ZoneOffset.UTC).toEpochMilli());
		result.setUtc(true);
		return result;
	}

	private static long durationMillis(String duration) {
		Matcher m = DURATION.matcher(duration == null ? "" : duration);
		if (!m.matches()) {
			return 0;
		}
		long[] unit = {7 * DAY, DAY, 3600000L, 60000L, 1000L};
		long result = 0;
		for (int i = 0; i < unit.length; i++) {
			if (m.group(i + 1) != null) {
				result += Long.parseLong(m.group(i + 1)) * unit[i];
			}
		}
		return result;
	}
}
