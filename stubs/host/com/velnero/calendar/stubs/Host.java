/*
 * Stand-in for the phone around the app, under Robolectric: registers the stand-in providers,
 * grants the permissions that the launcher's user would grant, and fills the providers from a
 * seed file (stubs/data). Used by the tests and by the launcher.
 */
package com.velnero.calendar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Host {

	public static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG };

	// "d12 10:30": day 12 of the current month, local time; "d12": its UTC midnight (all-day);
	// "today 10:30" and "today" likewise; "zone": the local zone; "hours_ago5": five hours before now
	private static final Pattern DAY = Pattern.compile("d(\\d+)(?: (\\d\\d):(\\d\\d))?");

	private Host() {
	}

	public static void installProviders() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts;contacts");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
	}

	/**
	 * Starts a screen with the intent given, as the system would, and lets its first read finish.
	 */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * Waits for the screen's event read (its thread "thr", where it has one) and runs what it posted.
	 */
	public static void settle(Activity activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread thr = ReflectionHelpers.getField(activity, "thr");
			if (thr != null)
				thr.join(5000);
		} catch (RuntimeException noReadThread) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
	}

	/**
	 * Adds a calendar with the given name and access level to the Calendar stand-in.
	 */
	public static void addCalendar(String name, int access) {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", name);
		cal.put("calendar_access_level", access);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), cal);
	}

	/**
	 * Lines "<content uri> <column>=<value>|<column>=<value>..."; # starts a comment.
	 */
	public static void seed(String resource) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(Host.class.getResourceAsStream(resource), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int space = line.indexOf(' ');
			ContentValues values = new ContentValues();
			for (String pair : line.substring(space + 1).split("\\|")) {
				int eq = pair.indexOf('=');
				values.put(pair.substring(0, eq), value(pair.substring(eq + 1)));
			}
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(line.substring(0, space)), values);
		}
		in.close();
	}

	private static String value(String s) {
		if (s.equals("zone"))
			return TimeZone.getDefault().getID();
		if (s.startsWith("hours_ago"))
			return String.valueOf(System.currentTimeMillis() - Long.parseLong(s.substring(9)) * 3600000L);
		Matcher m = DAY.matcher(s.replace("today", "d" + new GregorianCalendar().get(Calendar.DAY_OF_MONTH)));
		if (!m.matches())
			return s;
		GregorianCalendar local = new GregorianCalendar();
		local.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
		if (m.group(2) == null) {
			GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
			return String.valueOf(utc.getTimeInMillis());
		}
		local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
		local.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
		local.set(Calendar.SECOND, 0);
		local.set(Calendar.MILLISECOND, 0);
		return String.valueOf(local.getTimeInMillis());
	}
}
