/*
 * Checks the calendar selection screen, reached from the month menu through CalendarMain. The
 * screen lists the seeded calendars and writes the visible flag to the provider when a row's
 * checkbox is clicked. In the unregistered build it refuses the alarm, month-view and colour
 * controls with a toast. After saving, the result goes back to CalendarMain so a rebuilt Month can
 * be inspected for which calendars' events it loaded. The second test checks that a recycled row
 * shows the settings of the calendar it now displays.
 */
package com.velnero.calendar;

import static com.velnero.calendar.stubs.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectCalendarsTest {

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
	}

	/**
	 * Searches only rows already laid out as children for a calendar_name equal to name; no match
	 * fails the test.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.calendar_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	@Test
	public void myCalendarsWritesVisibleRefusesTheRestAndTheMonthShowsOnlyVisibleCalendars() throws Exception {
		CalendarMain main = start(CalendarMain.class, new Intent(Intent.ACTION_MAIN));
		Month month = start(Month.class, shadowOf(main).getNextStartedActivity());
		shadowOf(month).clearNextStartedActivities();
		shadowOf(month).clickMenuItem(4);
		Intent mode90 = shadowOf(month).getNextStartedActivity();
		// The menu item restarts CalendarMain with mode 90, and in that mode CalendarMain opens
		// the selection screen for a result.
		assertEquals(90, mode90.getIntExtra("mode", 0));
		main = start(CalendarMain.class, mode90);
		ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
		SelectCalendarsActivity select = start(SelectCalendarsActivity.class, list.intent);
		ListView lv = (ListView) select.findViewById(R.id.lvCalendars);
		assertEquals(2, lv.getChildCount());

		View holidays = row(lv, "Holidays");
		// The checkbox writes at once: calendar 2 already reads visible 0 before any save.
		holidays.findViewById(R.id.calendar_checkbox).performClick();
		Cursor c = select.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars/2"), new String[] { "visible" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();

		for (int id : new int[] { R.id.alarm_checkbox, R.id.mview_checkbox, R.id.color_spinner }) {
			// A down then an up at the same point imitates a tap through the touch path.
			holidays.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			holidays.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			assertEquals(select.getString(R.string.feature_available_in_the_registered_version), ShadowToast.getTextOfLatestToast());
			// Reset so that each control's toast is checked on its own.
			ShadowToast.reset();
		}
		assertTrue(((CheckBox) holidays.findViewById(R.id.alarm_checkbox)).isChecked());
		// The refused taps must store nothing, so neither the calendar_alarm_2 nor the
		// calendar_mview_2 key may appear.
		assertFalse(GeminiApp.getPreferences().contains("calendar_alarm_2") || GeminiApp.getPreferences().contains("calendar_mview_2"));

		select.findViewById(R.id.btnCalSave).performClick();
		assertTrue(select.isFinishing());
		// The saved result is delivered for the intent that started the screen, after which
		// CalendarMain starts Month.
		shadowOf(main).receiveResult(list.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		month = start(Month.class, shadowOf(main).getNextStartedActivity());
		ArrayList<String> titles = new ArrayList<String>();
		// dayOfMonth and eventArray are private fields read by reflection; the titles gathered
		// over all days show which calendars' events were loaded.
		for (Object day : (Object[]) ReflectionHelpers.getField(month, "dayOfMonth"))
			for (HEvents event : ReflectionHelpers.<ArrayList<HEvents>>getField(day, "eventArray"))
				titles.add(event.getTitle());
		// Trip stays and Holiday is gone, because the Holidays calendar was made invisible above.
		assertTrue(titles.toString(), titles.contains("Trip") && !titles.contains("Holiday"));
	}

	@Test
	public void aRecycledRowShowsItsOwnCalendarsAlarmAndMonthViewSettings() throws Exception {
		// Stores false for calendar 2 so that the first row differs from the defaults.
		GeminiApp.getPreferences().edit().putBoolean("calendar_alarm_2", false).putBoolean("calendar_mview_2", false).commit();
		SelectCalendarsActivity select = start(SelectCalendarsActivity.class, new Intent());
		ListView lv = (ListView) select.findViewById(R.id.lvCalendars);
		// Row 0 is Holidays, built with no view to reuse.
		View holidays = lv.getAdapter().getView(0, null, lv);
		assertFalse(((CheckBox) holidays.findViewById(R.id.alarm_checkbox)).isChecked());
		// Passing row 0 as convertView makes the adapter reuse it for row 1, Personal, whose
		// checkboxes must show true rather than keep Holidays' false.
		View recycled = lv.getAdapter().getView(1, holidays, lv);
		assertEquals("Personal", ((TextView) recycled.findViewById(R.id.calendar_name)).getText().toString());
		assertTrue(((CheckBox) recycled.findViewById(R.id.alarm_checkbox)).isChecked());
		assertTrue(((CheckBox) recycled.findViewById(R.id.mview_checkbox)).isChecked());
		// Drawing the recycled row must not overwrite calendar 2's stored false values.
		assertFalse(Preferences.getPrefCalendarAlarm(2) || Preferences.getPrefCalendarMView(2));
	}
}
