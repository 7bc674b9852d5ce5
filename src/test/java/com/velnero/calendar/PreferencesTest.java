/*
 * Drives the settings screen opened from the month view and checks that stored choices come back
 * from the Preferences static getters and take effect on the month screen. setUp follows the real
 * launch path: CalendarMain starts Month, a menu item opens Preferences for a result, and that
 * result intent is kept so the test can later return a cancel to the month. The second test checks
 * the warning dialogs shown when certain settings change and the entries disabled in the
 * unregistered build.
 */
package com.velnero.calendar;

import static com.velnero.calendar.stubs.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.util.Linkify;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private Month month;
	private ShadowActivity.IntentForResult opened;
	private Preferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
		// CalendarMain acts only as the launcher here; the intent it starts is the one that opens
		// Month.
		month = start(Month.class, shadowOf(start(CalendarMain.class, new Intent(Intent.ACTION_MAIN))).getNextStartedActivity());
		// Clearing earlier starts makes the next getNextStartedActivityForResult return the
		// settings intent that the menu click produces.
		shadowOf(month).clearNextStartedActivities();
		shadowOf(month).clickMenuItem(7);
		opened = shadowOf(month).getNextStartedActivityForResult();
		prefs = start(Preferences.class, opened.intent);
	}

	/**
	 * Writes the value through the ListPreference itself, bypassing its selection dialog.
	 */
	private void choose(String key, String value) {
		((ListPreference) prefs.findPreference(key)).setValue(value);
	}

	@Test
	public void changedSettingsAreReadBackByTheGettersAndApplyBackInTheMonth() throws Exception {
		choose("date_format", "3");
		choose("first_dow", "1");
		((CheckBoxPreference) prefs.findPreference("time_format_24h")).setChecked(false);
		choose("default_event_len", "8");
		choose("reminder_time", "2");
		choose("reminder_time2", "3");
		choose("reminder_time3", "4");
		choose("reminder_time_when_added", "5");
		choose("font_month_title", "20");
		choose("font_month_desc", "14");
		choose("font_day_title", "24");
		choose("font_day_desc", "10");
		((CheckBoxPreference) prefs.findPreference("links_email")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("links_map")).setChecked(true);
		choose("save_mode", "1");
		// Format index 3 gives month first with slash separators, which is why the getters below
		// report spacer "/" and day-first false.
		assertEquals("MM/dd/yyyy", prefs.findPreference("date_format").getSummary());
		// default_event_len "8" reads back as 90 minutes, while reminder and font values come back
		// as written; the final false belongs to getPrefBackButtonCancels after save_mode "1".
		assertEquals(Arrays.asList("/", false, false, false, 90, 2, 3, 4, 5, 20, 14, 24, 10, false),
				Arrays.<Object>asList(Preferences.getPrefDateSpacer(), Preferences.getPrefDayFirst(), Preferences.getPrefIsFirstDOWMonday(),
						Preferences.getPrefClock24(), Preferences.getPrefDefaultEventLen(), Preferences.getPrefReminderTime(),
						Preferences.getPrefReminderTime2(), Preferences.getPrefReminderTime3(), Preferences.getPrefReminderWhenAdded(),
						Preferences.getPrefsFontMonthTitle(), Preferences.getPrefsFontMonthDesc(), Preferences.getPrefsFontDayTitle(),
						Preferences.getPrefsFontDayDesc(), Preferences.getPrefBackButtonCancels()));
		// Email linking is off and map linking is on, so the mask holds the phone, web and map
		// bits but not the email bit.
		assertEquals(Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES, Preferences.getPrefLinkifyMask());

		prefs.finish();
		// Returning a cancel to Month sends it back through CalendarMain, whose next start is
		// captured to rebuild the month with the new settings.
		shadowOf(month).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		Month again = start(Month.class, shadowOf(start(CalendarMain.class, shadowOf(month).getNextStartedActivity())).getNextStartedActivity());
		// first_dow "1" makes the week start on Sunday, so the first weekday label is Sunday's
		// short name in upper case.
		assertEquals(DateHelper.dowShort(again, Calendar.SUNDAY, false).toUpperCase(), ((TextView) again.findViewById(R.id.textDOWlabel1)).getText().toString());
	}

	@Test
	public void theThreeWarningsShowAndTheRegisteredOnlyEntriesAreDisabled() {
		choose("reminder_vibrate_mode", "ALWAYS");
		// Together with the vibrate change, the two notification_mode changes and the on-time
		// reminder change must produce exactly three warnings, in the order the list below checks.
		choose("notification_mode", "1");
		choose("notification_mode", "0");
		choose("reminder_time_ontime", "0");
		ArrayList<String> warnings = new ArrayList<String>();
		// Every shown dialog is cast to WarningDialog, so any other kind of dialog shown here
		// fails the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			warnings.add(((TextView) ((WarningDialog) dialog).findViewById(R.id.WarningText)).getText().toString());
		assertEquals(Arrays.asList(prefs.getString(R.string.vibration_globally_disabled), prefs.getString(R.string.remember_to_disable_notifi),
				prefs.getString(R.string.double_notification_warning)), warnings);

		// Keys that only the registered build enables must be disabled and carry this fixed
		// summary.
		for (String key : new String[] { "theme", "calendar_color_www", "title_bar_shown" }) {
			Preference entry = prefs.findPreference(key);
			assertFalse(key, entry.isEnabled());
			assertEquals(key, "Available in the registered version", entry.getSummary());
		}
	}
}
