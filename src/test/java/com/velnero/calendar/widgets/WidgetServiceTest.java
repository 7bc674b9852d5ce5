package com.velnero.calendar.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.velnero.calendar.CalendarMain;
import com.velnero.calendar.Day;
import com.velnero.calendar.GCalendar;
import com.velnero.calendar.Month;
import com.velnero.calendar.R;
import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

	/**
	 * Namespace of the android: attributes read from the widget's appwidget-provider XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private Application app;
	private ShadowAppWidgetManager widgets;
	private WidgetService service;
	/**
	 * Result code of the configure activity from the latest place call, read by the test right
	 * after it.
	 */
	private int lastResult;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Providers go in before addCalendar, whose insert goes through the content resolver; the
		// calendar is the first row of a fresh table, so it gets the _id 1 that insertEvent uses.
		Host.installProviders();
		Host.grantPermissions();
		Host.addCalendar("Personal", 700);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The one service instance; runStartedServices hands it every intent the app starts, so
		// its state carries across the placed widgets of a test.
		service = Robolectric.setupService(WidgetService.class);
	}

	/**
	 * Timed events last one hour in the default zone; all-day events last one day from a UTC
	 * midnight and carry UTC as their zone.
	 */
	private void insertEvent(String title, long start, boolean allDay) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", 1);
		ev.put("title", title);
		ev.put("dtstart", start);
		ev.put("dtend", start + (allDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS));
		ev.put("allDay", allDay ? 1 : 0);
		ev.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
		app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), ev);
	}

	/**
	 * Places a widget as a home screen does, from its provider info in the manifest: the provider's
	 * update, then the configure activity that the info names.
	 */
	private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		PackageManager pm = app.getPackageManager();
		XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (info.next() != XmlResourceParser.START_TAG)
			;
		// Inflates the provider's initialLayout (0 if the attribute is absent) and gives back the
		// new widget id.
		int id = widgets.createWidget(provider, info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The configure attribute must hold a fully qualified class name for Class.forName; only
		// onCreate runs, so the activity has to finish inside it for the assertion below to hold.
		Activity activity = Robolectric.buildActivity(Class.forName(info.getAttributeValue(ANDROID, "configure")).asSubclass(Activity.class),
				intent).create().get();
		assertTrue(activity.isFinishing());
		lastResult = shadowOf(activity).getResultCode();
		// Without this the update work the configure step started would still be queued and the
		// views would keep their initial layout.
		runStartedServices();
		return id;
	}

	/** Runs in the service what the program started there (updates, taps). */
	private void runStartedServices() {
		// Polls until the queue is empty, so services started while an intent is handled are run
		// in the same pass; flags 0 and startId 1 each time.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			service.onStartCommand(i, 0, 1);
	}

	private View view(int widgetId, int viewId) {
		return widgets.getViewFor(widgetId).findViewById(viewId);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}

	/**
	 * A tap that starts the service is handled before this returns; one that starts an activity is
	 * left for getNextStartedActivity.
	 */
	private void tap(int widgetId, int viewId) {
		view(widgetId, viewId).performClick();
		runStartedServices();
	}

	@Test
	public void placedWidgetsGetTheHourlyAlarmAndShowTheUpcomingEventsAndTodaysCount() throws Exception {
		GregorianCalendar soon = new GregorianCalendar();
		soon.add(Calendar.MINUTE, 1);
		insertEvent("Dentist", soon.getTimeInMillis(), false);
		// The trip is an all-day event two days after the dentist, moved to UTC midnight of that
		// UTC date; set leaves the milliseconds in place, so the division below drops them.
		GregorianCalendar trip = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		trip.setTimeInMillis(soon.getTimeInMillis() + 2 * DateUtils.DAY_IN_MILLIS);
		trip.set(trip.get(Calendar.YEAR), trip.get(Calendar.MONTH), trip.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		insertEvent("Trip", trip.getTimeInMillis() / 1000 * 1000, true);

		int id = place(Widget4x1Provider.class);
		assertEquals(Activity.RESULT_OK, lastResult);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().get(0);
		// The alarm repeats at WidgetService.UPDATE_RATE and fires the 4x1 update action.
		assertEquals(WidgetService.UPDATE_RATE, alarm.getIntervalMs());
		assertEquals("widget_4x1_cmd_update", shadowOf(alarm.operation).getSavedIntent().getAction());

		// Days are zero-padded with a trailing space, e.g. day 5 gives "05 "; times likewise, e.g.
		// 9:07 gives "09:07 ".
		assertEquals(String.format("%02d ", soon.get(Calendar.DAY_OF_MONTH)), text(id, R.id.widget4x1Day1));
		assertEquals(String.format("%02d:%02d ", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)), text(id, R.id.widget4x1Time1));
		assertEquals("Dentist", text(id, R.id.widget4x1Event1));
		assertEquals(String.format("%02d ", trip.get(Calendar.DAY_OF_MONTH)), text(id, R.id.widget4x1Day2));
		assertEquals("All day", text(id, R.id.widget4x1Time2));
		assertEquals("Trip", text(id, R.id.widget4x1Event2));
		// Only two events exist, so the third row is hidden.
		assertEquals(View.INVISIBLE, view(id, R.id.widget4x1Event3).getVisibility());

		int small = place(Widget1x1Provider.class);
		GregorianCalendar today = new GregorianCalendar();
		// The 1x1 day number is not padded, e.g. "5"; the counter expects one event today, the
		// dentist, since the trip is two days later.
		assertEquals("" + today.get(Calendar.DAY_OF_MONTH), text(small, R.id.widget1x1Day));
		assertEquals(DateUtils.getMonthString(today.get(Calendar.MONTH), DateUtils.LENGTH_SHORT), text(small, R.id.widget1x1Month));
		assertEquals("( 1 )", text(small, R.id.widget1x1EventCounter));
	}

	@Test
	public void tapsOpenTheCalendarAndOn4x1aTodaysDay() throws Exception {
		int id = place(Widget4x1Provider.class);
		tap(id, R.id.widget_4x1_all);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(CalendarMain.class.getName(), main.getComponent().getClassName());
		// The whole 4x1 opens CalendarMain with mode 0.
		assertEquals(0, main.getIntExtra("mode", -1));

		int a = place(Widget4x1aProvider.class);
		GregorianCalendar today = new GregorianCalendar();
		assertEquals("" + today.get(Calendar.DAY_OF_MONTH), text(a, R.id.widget4x1aDayNo));
		tap(a, R.id.widget_4x1a_all);
		Intent day = shadowOf(app).getNextStartedActivity();
		assertEquals(Day.class.getName(), day.getComponent().getClassName());
		// Calendar.MONTH counts from 0, the intent's month from 1, e.g. March is 2 here and 3 in
		// the extra.
		assertEquals(today.get(Calendar.MONTH) + 1, day.getIntExtra("month", 0));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), day.getIntExtra("day", 0));
		assertTrue(day.getSerializableExtra("calendars") != null);
		tap(a, R.id.widget4x1aMonthName);
		assertEquals(CalendarMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void the3x1ConfigureRefusesWhileUnregistered() throws Exception {
		place(Widget3x1Provider.class);
		// The 3x1 configure step cancels and explains why in a toast, so the widget gets no
		// RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, lastResult);
		assertEquals(app.getString(R.string.widget_for_registered_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stoppingMonthOrDayRedrawsThePlacedWidgetsThroughTheBinder() throws Exception {
		int id = place(Widget4x2Provider.class);
		// With no events the 4x2 puts the empty message in its second row and hides the first.
		assertEquals("No upcoming events", text(id, R.id.widget4x2Event2));
		assertEquals(View.INVISIBLE, view(id, R.id.widget4x2Event1).getVisibility());

		insertEvent("Dentist", System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, false);
		// Binding to WidgetService from Month or Day now reaches this test's service instance, so
		// their redraw request updates the widgets placed here.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WidgetService.class), service.onBind(new Intent()));
		GregorianCalendar today = new GregorianCalendar();
		Intent shown = new Intent().putExtra("year", today.get(Calendar.YEAR)).putExtra("month", today.get(Calendar.MONTH) + 1)
				.putExtra("day", today.get(Calendar.DAY_OF_MONTH)).putExtra("calendars", new GCalendar(app).readCalendars(true));
		ActivityController<Month> month = Robolectric.buildActivity(Month.class, shown).setup();
		// Waits for the screen's event read before it is paused and stopped; the stop is what
		// triggers the redraw checked next.
		Host.settle(month.get());
		month.pause().stop();
		assertEquals("Dentist", text(id, R.id.widget4x2Event2));

		// The gym at +30 minutes comes before the dentist at +60, and the redraw after Day stops
		// is expected to show it in the first row.
		insertEvent("Gym", System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS / 2, false);
		ActivityController<Day> day = Robolectric.buildActivity(Day.class, shown).setup();
		Host.settle(day.get());
		day.pause().stop();
		assertEquals("Gym", text(id, R.id.widget4x2Event1));
	}

	@Test
	public void theIdListKeepsWholeIdsAndRemovingAWidgetStopsItsAlarm() {
		SharedPreferences prefs = app.getSharedPreferences("widget_4x1Preferences", 0);
		// The duplicate 3 is stored once; each id is followed by the separator "_4gfr4_", so 13, 3
		// and 7 stay whole ids in one string.
		for (int id : new int[] { 13, 3, 7, 3 })
			WidgetService.setAlarm(app, "widget_4x1", id, "widget_4x1_cmd_update");
		assertEquals("13_4gfr4_3_4gfr4_7_4gfr4_", prefs.getString("widgetids4service", null));
		new Widget4x1Provider().onDeleted(app, new int[] { 3 });
		// Deleting widget 3 removes only "3_4gfr4_" and leaves 13 intact, and two alarms remain
		// for 13 and 7.
		assertEquals("13_4gfr4_7_4gfr4_", prefs.getString("widgetids4service", null));
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void titlesAtTheLimitAreCutToItWithDots() throws Exception {
		// long40 has 40 characters and under has 35; the first is expected as its first 33
		// characters plus "...", 36 in all, the second unchanged.
		String long40 = "Quarterly review with the whole sales te", under = "Quarterly review with the whole sal";
		insertEvent(long40, System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, false);
		insertEvent(under, System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS, false);
		int id = place(Widget4x1Provider.class);
		assertEquals(long40.substring(0, 33) + "...", text(id, R.id.widget4x1Event1));
		assertEquals(under, text(id, R.id.widget4x1Event2));
	}
}
