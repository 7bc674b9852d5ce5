/*
 * Builds the calendar's settings screen in code and provides static getters and setters that the
 * rest of the app uses to read and write the same preference keys. onCreate builds the whole tree
 * of categories, nested screens, list, checkbox and ringtone rows once. onResume registers this
 * activity as a change listener and rewrites every summary from stored values; onPause unregisters
 * it, so summaries only update live between those two calls. For most list rows the code treats
 * the stored string as an index into the row's entries array, and both the summary helpers and the
 * static getters parse it back to an int. Per-calendar alarm, month-view and colour settings live
 * under keys made of a fixed prefix followed by the calendar id.
 */
package com.velnero.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.util.Linkify;

/**
 * Acts as its own OnSharedPreferenceChangeListener, so a value chosen in any row's dialog rewrites
 * that row's summary at once while the screen is resumed.
 */
public class Preferences 
	extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	//
	// Prefs constants
	//
	
	private final static String ZERO_VALUE = "0"; 
	/**
	 * Each PREFS_ key is the SharedPreferences key and its _DFLT is the fallback used on every
	 * read of it. The builders, the summary helpers and the static getters must all use the same
	 * pair, or an unset key would be shown with one default and acted on with another. String
	 * defaults for index-based list rows hold the index as text, so ZERO_VALUE selects the first
	 * entry.
	 */
	public static final String PREFS_TIME_24H = "time_format_24h";
	public static final boolean PREFS_TIME_24H_DFLT = true;
	public static final String PREFS_LINKS_EMAIL = "links_email";
	public static final boolean PREFS_LINKS_EMAIL_DFLT = true;
	public static final String PREFS_LINKS_PHONE = "links_phone";
	public static final boolean PREFS_LINKS_PHONE_DFLT = true;
	public static final String PREFS_LINKS_WWW = "links_www";
	public static final boolean PREFS_LINKS_WWW_DFLT = true;
	public static final String PREFS_LINKS_MAP = "links_map";
	public static final boolean PREFS_LINKS_MAP_DFLT = false;
	public static final String PREFS_CALENDAR_COLOR_WWW = "calendar_color_www";
	public static final boolean PREFS_CALENDAR_COLOR_WWW_DFLT = true;
	public final static String PREFS_DATEFORMAT = "date_format";
	public final static String PREFS_DATEFORMAT_DFLT = ZERO_VALUE;
	public final static String PREFS_FIRSTDOW = "first_dow";
	public final static String PREFS_FIRSTDOW_DFLT = ZERO_VALUE;
	public final static String PREFS_FONT_MONTH_TITLE = "font_month_title";
	public final static String PREFS_FONT_MONTH_DESC = "font_month_desc";
	public final static String PREFS_FONT_DAY_TITLE = "font_day_title";
	public final static String PREFS_FONT_DAY_DESC = "font_day_desc";
	public final static String PREFS_FONT_MONTH_TITLE_DFLT = "16";
	public final static String PREFS_FONT_MONTH_DESC_DFLT = "12";
	public final static String PREFS_FONT_DAY_TITLE_DFLT = "16";
	public final static String PREFS_FONT_DAY_DESC_DFLT = "16";
	/**
	 * No row on this screen edits the screen size keys; getPrefScreenWidth and getPrefScreenHeight
	 * fall back to 240 and 480 when they are unset.
	 */
	public final static String PREFS_SCREEN_WIDTH = "screen_width_pixel";
	public final static String PREFS_SCREEN_HEIGHT = "screen_height_pixel";
	public final static String PREFS_HIGH_RESOLUTION = "screen_resolution_high";
	public final static String PREFS_SAVE_MODE = "save_mode";
	public final static String PREFS_SAVE_MODE_DFLT = ZERO_VALUE; 
	public final static String PREFS_ADD_EVENT_DEF_MODE = "add_event_default_mode";
	public final static String PREFS_ADD_EVENT_DEF_MODE_DFLT = ZERO_VALUE;
	public final static String PREFS_NOTIFICATION_MODE = "notification_mode";
	public final static String PREFS_NOTIFICATION_MODE_DFLT = ZERO_VALUE; 
	public final static String PREFS_REMINDER_TIME = "reminder_time";
	public final static String PREFS_REMINDER_TIME_DFLT = ZERO_VALUE;
	public final static String PREFS_REMINDER_TIME2 = "reminder_time2";
	public final static String PREFS_REMINDER_TIME2_DFLT = ZERO_VALUE;
	public final static String PREFS_REMINDER_TIME3 = "reminder_time3";
	public final static String PREFS_REMINDER_TIME3_DFLT = ZERO_VALUE;
	public final static String PREFS_REMINDER_TIME_ONTIME = "reminder_time_ontime";
	public final static String PREFS_REMINDER_TIME_ONTIME_DFLT = "1";
	public final static String PREFS_REMINDER_TIME_WHEN_ADDED = "reminder_time_when_added";
	public final static String PREFS_REMINDER_TIME_WHEN_ADDED_DFLT = "1";
	public final static String PREFS_DEFAULT_SNOOZE_TIME = "default_snooze_time";
	public final static String PREFS_DEFAULT_SNOOZE_TIME_DFLT = "1";
	/**
	 * Unlike most list rows, vibration mode stores the mode name itself, one of the three
	 * VIBRATE_MODE_ strings. That is why its summary goes through setValueFromList2Arrays and why
	 * the change listener compares the stored value against VIBRATE_MODE_NEVER.
	 */
	public final static String PREFS_REMINDER_VIBRATE_MODE = "reminder_vibrate_mode";
	public final static String PREFS_REMINDER_VIBRATE_MODE_DFLT = "NEVER";
	/**
	 * The event-length default is an index, not minutes; getPrefDefaultEventLen turns index 7 into
	 * 60.
	 */
	public final static String PREFS_DEFAULT_EVENT_LEN = "default_event_len";
	public final static String PREFS_DEFAULT_EVENT_LEN_DFLT = "7"; // 60 minutes
	public final static String VIBRATE_MODE_NEVER = "NEVER";
	public final static String VIBRATE_MODE_ALWAYS = "ALWAYS";
	public final static String VIBRATE_MODE_WHEN_SILENT = "WHEN_SILENT";
	public final static String PREFS_THEME = "theme";
	public final static String PREFS_THEME_DFLT = ZERO_VALUE;
	/**
	 * ASID and MSID are read with a fallback of "0" and have no row on this screen; only MSID has
	 * a setter in this class.
	 */
	public final static String PREFS_ASID = "asid";
	public final static String PREFS_MSID = "msid";
	public final static String PREFS_TITLEBAR_SHOWN = "title_bar_shown";
	public final static boolean PREFS_TITLEBAR_SHOWN_DFLT = true;
	/**
	 * Written by the RingtonePreference row; its default is the system notification sound setting.
	 */
	public final static String PREFS_ALERTS_RINGTONE = "calendar_alerts_ringtone";
	public final static String PREFS_CANCELBUTTON_SHOWN = "cancel_button_shown";
	public final static boolean PREFS_CANCELBUTTON_SHOWN_DFLT = true;
	public final static String PREFS_COLOR1 = "color1";
	public final static String PREFS_COLOR2 = "color2";
	public final static String PREFS_COLOR3 = "color3";
	public final static String PREFS_DEFAULT_VIEW = "default_view";
	public final static String PREFS_CALENDARID_DEFAULT = "calendarid_default";
	/**
	 * Per-calendar keys are the prefix followed by the id, so calendar id 12 gives
	 * calendar_alarm_12. The long and String overloads below build the same key when the String
	 * holds the decimal id.
	 */
	public final static String PREFS_CAL_ALARM_PFX = "calendar_alarm_";
	public final static String PREFS_CAL_MVIEW_PFX = "calendar_mview_";
	public final static String PREFS_CAL_COLOR_IDX_PFX = "calendar_color_idx_";
	public final static String PREFS_CAL_COLOR_VALUE_PFX = "calendar_color_value_";
	/**
	 * Shown as the summary of rows that are disabled when GeminiApp.getAnticFlag returns false.
	 */
	private static String REG_ONLY = "Available in the registered version";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is read once here to decide which rows are disabled. Summaries are not filled
		// in here; onResume, which always follows onCreate, does that through updateSummaries.
		setPreferenceScreen(createPreferenceHierarchy(GeminiApp.getAnticFlag(this)));
	}
	
	/**
	 * Shows the entry at the stored index as the row's summary. arrayValuesId must be the same
	 * entries array the row was built with, or the label will not match the dialog. An index
	 * outside the array falls back to entry 0, so a stored "5" against a four-entry array shows
	 * entry 0. A key with no row on the screen is skipped.
	 */
	private void setValueFromListArray(SharedPreferences prefs, String key, int arrayValuesId, String defaultValue) {
		
		Resources res = getResources();		
		String[] arrayValues = res.getStringArray(arrayValuesId);
		String prefString = prefs.getString(key, defaultValue);
		int idx = Integer.parseInt(prefString);
		if (idx<0 || idx>=arrayValues.length) {
			idx = 0;
		}
		ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
		if (listPref!=null)	{
			listPref.setSummary(arrayValues[idx]);
		}
	}
	
	/**
	 * Replaces whatever summary the row already has with REG_ONLY. It must run after
	 * setValueFromListArray for the same key, because the last setSummary call wins.
	 */
	private void setSummaryRegOnly(SharedPreferences prefs, String key) {
		ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
		if (listPref!=null)	{
			listPref.setSummary(REG_ONLY);
		}
	}
	
	/**
	 * Used by rows that store the value itself instead of an index. It finds the stored string's
	 * position in the values array and shows the label at the same position in the labels array,
	 * so the two arrays must be parallel. A stored string that matches values[2] shows labels[2].
	 * When nothing matches, position 0 is used and the first label appears.
	 */
	private void setValueFromList2Arrays(SharedPreferences prefs, String key, int arrayValuesId1, int arrayValuesId2, String defaultValue) {
		
		Resources res = getResources();		
		String[] arrayValues1 = res.getStringArray(arrayValuesId1);
		String[] arrayValues2 = res.getStringArray(arrayValuesId2);
		String prefString = prefs.getString(key, defaultValue);
		int idx = 0;
		// The first match wins, so a value repeated in the values array always maps to its
		// earliest label.
		for (int i=0; i<arrayValues1.length; i++) {
			if (prefString.equals(arrayValues1[i])) {
				idx = i;
				break;
			}
		}
		ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
		if (listPref!=null)	{
			listPref.setSummary(arrayValues2[idx]);
		}
	}
	
	/**
	 * Shared by updateSummaries and the change listener, so the 24-hour row reads the same whether
	 * it was just toggled or the screen was reopened.
	 */
	private String timeFormatDesc(boolean time24h) {
		return time24h==true? getString(R.string._24_hour_format_13_00_) : getString(R.string._12_hour_format_1_00_pm_);
	}
	
	/**
	 * Reads the flag with the same default the row was built with, so an unset key shows the text
	 * for the default state. It expects the key to belong to a CheckBoxPreference on the current
	 * screen.
	 */
	private void setValueBoolean(SharedPreferences prefs, String key, String forTrue, String forFalse, boolean def) {
		
		boolean boolValue = prefs.getBoolean(key, def);
		CheckBoxPreference checkPref = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
		if (boolValue==true) {
			checkPref.setSummary(forTrue);
		} else {
			checkPref.setSummary(forFalse);
		}
	}
	
	/**
	 * Brings every summary in line with the stored values. onResume calls it, so values changed
	 * while the screen was paused, and rows whose summary still shows the builder's title, are
	 * refreshed. It reads the default SharedPreferences, the same store the rows are bound to.
	 */
	private void updateSummaries() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The three reminder rows and the when-added row share reminder_array as their entries,
		// matching the arrays passed to their builders.
		setValueFromListArray(prefs, PREFS_REMINDER_TIME, R.array.reminder_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_REMINDER_TIME2, R.array.reminder_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_REMINDER_TIME3, R.array.reminder_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_REMINDER_TIME_WHEN_ADDED, R.array.reminder_array, PREFS_REMINDER_TIME_WHEN_ADDED_DFLT);
		setValueFromListArray(prefs, PREFS_REMINDER_TIME_ONTIME, R.array.reminder_ontime_array, PREFS_REMINDER_TIME_ONTIME_DFLT);		
		setValueFromListArray(prefs, PREFS_NOTIFICATION_MODE, R.array.notification_mode_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_DATEFORMAT, R.array.dateformat_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_FIRSTDOW, R.array.firstdow_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_SAVE_MODE, R.array.save_mode_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_ADD_EVENT_DEF_MODE, R.array.add_event_def_mode_array, ZERO_VALUE);
		setValueFromListArray(prefs, PREFS_DEFAULT_SNOOZE_TIME, R.array.defsnoozetime_array, PREFS_DEFAULT_SNOOZE_TIME_DFLT);
		setValueFromListArray(prefs, PREFS_THEME, R.array.theme_array, ZERO_VALUE);
		// Runs after the theme's index summary, so when the flag is false REG_ONLY overrides it.
		if (!GeminiApp.getAnticFlag(this)) {
			setSummaryRegOnly(prefs, PREFS_THEME);
		}
		setValueFromListArray(prefs, PREFS_DEFAULT_EVENT_LEN, R.array.default_event_len_array, PREFS_DEFAULT_EVENT_LEN_DFLT);
		// Title and description font rows use different value arrays but share font_array for
		// labels. The stored size string is matched back to its label.
		setValueFromList2Arrays(prefs, PREFS_FONT_MONTH_TITLE, R.array.fonttitlevalues_array, R.array.font_array, PREFS_FONT_MONTH_TITLE_DFLT);
		setValueFromList2Arrays(prefs, PREFS_FONT_MONTH_DESC, R.array.fontdescvalues_array, R.array.font_array, PREFS_FONT_MONTH_DESC_DFLT);
		setValueFromList2Arrays(prefs, PREFS_FONT_DAY_TITLE, R.array.fonttitlevalues_array, R.array.font_array, PREFS_FONT_DAY_TITLE_DFLT);
		setValueFromList2Arrays(prefs, PREFS_FONT_DAY_DESC, R.array.fontdescvalues_array, R.array.font_array, PREFS_FONT_DAY_DESC_DFLT);
		setValueFromList2Arrays(prefs, PREFS_REMINDER_VIBRATE_MODE, R.array.vibrationmodevalues_array, R.array.vibration_mode_array, PREFS_REMINDER_VIBRATE_MODE_DFLT);
		// Each checkbox call passes both candidate texts; setValueBoolean chooses between them by
		// the stored flag.
		setValueBoolean(prefs, PREFS_TIME_24H, timeFormatDesc(true), timeFormatDesc(false), PREFS_TIME_24H_DFLT);
		setValueBoolean(prefs, PREFS_LINKS_EMAIL, linksDesc(getString(R.string.mail_addresses), true), linksDesc(getString(R.string.mail_addresses), false), PREFS_LINKS_EMAIL_DFLT);
		setValueBoolean(prefs, PREFS_LINKS_PHONE, linksDesc(getString(R.string.phone_numbers), true), linksDesc(getString(R.string.phone_numbers), false), PREFS_LINKS_PHONE_DFLT);
		setValueBoolean(prefs, PREFS_LINKS_WWW, linksDesc(getString(R.string.www_addresses), true), linksDesc(getString(R.string.www_addresses), false), PREFS_LINKS_WWW_DFLT);
		setValueBoolean(prefs, PREFS_LINKS_MAP, linksDesc(getString(R.string.map_coordinates), true), linksDesc(getString(R.string.map_coordinates), false), PREFS_LINKS_MAP_DFLT);
		// When the flag is false both texts are REG_ONLY, so the summary stays the same whatever
		// the checkbox state.
		if (GeminiApp.getAnticFlag(this)) {
			setValueBoolean(prefs, PREFS_CALENDAR_COLOR_WWW, getString(R.string.colors_the_same_as_on_www), getString(R.string.colors_taken_from_internal_table), PREFS_CALENDAR_COLOR_WWW_DFLT);
		} else {
			setValueBoolean(prefs, PREFS_CALENDAR_COLOR_WWW, REG_ONLY, REG_ONLY, PREFS_CALENDAR_COLOR_WWW_DFLT);
		}
		if (GeminiApp.getAnticFlag(this)) {
			setValueBoolean(prefs, PREFS_TITLEBAR_SHOWN, getString(R.string.title_bar_shown), getString(R.string.title_bar_hidden), PREFS_TITLEBAR_SHOWN_DFLT);
		} else {
			setValueBoolean(prefs, PREFS_TITLEBAR_SHOWN, REG_ONLY, REG_ONLY, PREFS_TITLEBAR_SHOWN_DFLT);
		}
		setValueBoolean(prefs, PREFS_CANCELBUTTON_SHOWN, getString(R.string.cancel_button_shown), getString(R.string.cancel_button_hidden), PREFS_CANCELBUTTON_SHOWN_DFLT);		
	}
	
	/**
	 * The three default-reminder rows differ only in key and the number appended to the title, so
	 * no=2 gives the reminder title followed by " 2". As with Preference.setDefaultValue
	 * generally, the default is written only when the key has no stored value yet.
	 */
	private ListPreference buildListPreferenceReminder(String key, int no, String defaultValue) {
		
		ListPreference result = new ListPreference(this);
		result.setEntries(R.array.reminder_array);
		result.setEntryValues(R.array.numbervalues_array32);
		result.setDialogTitle(R.string.default_reminder_time);
		result.setKey(key);
		result.setTitle(getString(R.string.default_reminder_time)+" "+no);
		result.setDefaultValue(defaultValue); 
		return result;		
	}
	
	/**
	 * General list-row builder. entries and entryValues are resource ids of parallel arrays: the
	 * dialog shows entries[i] and stores entryValues[i].
	 */
	private ListPreference buildListPreference(String key, String prefsTitle, String dialogTitle, int entries, int entryValues, String defValue) { 
		
		ListPreference result = new ListPreference(this);
		result.setEntries(entries);
		result.setEntryValues(entryValues);
		result.setDialogTitle(dialogTitle);
		result.setKey(key);
		result.setTitle(prefsTitle);
		result.setDefaultValue(defValue); 
		return result;		
	}
	
	/**
	 * The stored date-format index is later parsed by getPrefDateSpacer and getPrefDayFirst, so
	 * the order of dateformat_array decides which separator and field order each label gets.
	 */
	private ListPreference buildListPreferencesDateFormat(String key, String defaultValue) {
		
		ListPreference result = new ListPreference(this);
		result.setEntries(R.array.dateformat_array);
		result.setEntryValues(R.array.numbervalues_array32);
		result.setDialogTitle(R.string.date_format);
		result.setKey(key);
		result.setTitle(R.string.date_format);
		result.setDefaultValue(defaultValue); 
		return result;		
	}

	/**
	 * getPrefIsFirstDOWMonday treats only index 0 of this row as Monday.
	 */
	private ListPreference buildListPreferencesFirstDOW(String key, String defaultValue) {
		
		ListPreference result = new ListPreference(this);
		result.setEntries(R.array.firstdow_array);
		result.setEntryValues(R.array.numbervalues_array32);
		result.setDialogTitle(R.string.first_day_of_week);
		result.setKey(key);
		result.setTitle(R.string.first_day_of_week);
		result.setDefaultValue(defaultValue); 
		return result;		
	}
	
	/**
	 * Font rows store the chosen value string itself, and the getters parse it straight into an
	 * int size, so every value in the value arrays must be numeric.
	 */
	private ListPreference buildListPreferencesFontSize(String key, String title, int arrayValues, String defaultValue) {
		
		ListPreference result = new ListPreference(this);
		result.setEntries(R.array.font_array);
		result.setEntryValues(arrayValues);
		result.setDialogTitle(title);
		result.setKey(key);
		result.setTitle(title);
		result.setDefaultValue(defaultValue); 
		return result;		
	}
	
	/**
	 * The summary starts as the title; updateSummaries and the change listener replace it with
	 * state-specific text.
	 */
	private CheckBoxPreference buildCheckboxPreferences(String key, String title, boolean defaultValue) {
		CheckBoxPreference result = new CheckBoxPreference(this);
		result.setKey(key);
		result.setTitle(title);
		result.setSummary(title);
		result.setDefaultValue(defaultValue);
		return result;
	}
	
	/**
	 * Assembles the root screen. It holds a General category, two nested screens (reminders and
	 * notifications, event add and edit) that open as separate pages, then date and time,
	 * event-detail links, font-size and other categories. ant carries the GeminiApp.getAnticFlag
	 * value; when it is false the theme, calendar-colour and title-bar rows are disabled. Each
	 * group is attached to its parent before rows are added to it, so the children join the
	 * screen's PreferenceManager.
	 */
	private PreferenceScreen createPreferenceHierarchy(boolean ant) {
		
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
		PreferenceCategory generalPrefCat = new PreferenceCategory(this);
		generalPrefCat.setTitle(R.string.general);
		root.addPreference(generalPrefCat);
		
		// Theme stores an index into theme_array; getPrefTheme returns it unparsed beyond the int
		// conversion.
		ListPreference theme = buildListPreference(PREFS_THEME, getString(R.string.theme_prefs), getString(R.string.set_theme), R.array.theme_array, R.array.numbervalues_array32, ZERO_VALUE);
		if (!ant) {
			theme.setEnabled(false);
			theme.setSummary(REG_ONLY);
		}
		generalPrefCat.addPreference(theme);
		
		// reminders related
		
        PreferenceScreen notificationsScreenPref = getPreferenceManager().createPreferenceScreen(this);
        // Rows inside this nested screen are still found by findPreference on the root, which
        // searches child groups. That lets updateSummaries and the change listener reach them.
        notificationsScreenPref.setKey("notification_screen_prefs");
        notificationsScreenPref.setTitle(R.string.reminders_notifications);
        notificationsScreenPref.setSummary(R.string.default_reminder_times_vibration_reminder_tone_etc_);
        root.addPreference(notificationsScreenPref);
		
		PreferenceCategory notificationsPrefCat = new PreferenceCategory(this);
		notificationsPrefCat.setTitle(R.string.general);
		notificationsScreenPref.addPreference(notificationsPrefCat);
		
		ListPreference notificationMode = buildListPreference(PREFS_NOTIFICATION_MODE, getString(R.string.notification_mode), getString(R.string.turn_alarm_on_or_off), R.array.notification_mode_array, R.array.numbervalues_array32, PREFS_NOTIFICATION_MODE_DFLT);
		notificationsPrefCat.addPreference(notificationMode);
		
		// Entry values come from vibrationmodevalues_array, so the stored value is a mode name
		// such as NEVER, not an index.
		ListPreference vibrate = buildListPreference(PREFS_REMINDER_VIBRATE_MODE, getString(R.string.vibration_mode), getString(R.string.select_vibration_mode), R.array.vibration_mode_array, R.array.vibrationmodevalues_array, PREFS_REMINDER_VIBRATE_MODE_DFLT);
		notificationsPrefCat.addPreference(vibrate);
		
		RingtonePreference notifyTone = new RingtonePreference(this);
        notifyTone.setKey(PREFS_ALERTS_RINGTONE);
        notifyTone.setTitle(R.string.reminder_tone);
        notifyTone.setSummary(R.string.select_reminder_tone_from_list);
        notifyTone.setDefaultValue("content://settings/system/notification_sound");
        // Limits the picker to notification sounds; the chosen sound's URI is stored under
        // PREFS_ALERTS_RINGTONE.
        notifyTone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        notificationsPrefCat.addPreference(notifyTone);
				
		PreferenceCategory defaultRemindersTimePrefCat = new PreferenceCategory(this);
		defaultRemindersTimePrefCat.setTitle(R.string.default_reminders_time);
		notificationsScreenPref.addPreference(defaultRemindersTimePrefCat);
		
		// All three default-reminder times default to index 0.
		ListPreference reminderTime = buildListPreferenceReminder(PREFS_REMINDER_TIME, 1, PREFS_REMINDER_TIME_DFLT);
		defaultRemindersTimePrefCat.addPreference(reminderTime);
		ListPreference reminderTime2 = buildListPreferenceReminder(PREFS_REMINDER_TIME2, 2, PREFS_REMINDER_TIME2_DFLT);
		defaultRemindersTimePrefCat.addPreference(reminderTime2);
		ListPreference reminderTime3 = buildListPreferenceReminder(PREFS_REMINDER_TIME3, 3, PREFS_REMINDER_TIME3_DFLT);
		defaultRemindersTimePrefCat.addPreference(reminderTime3);
		// The when-added row reuses reminder_array but defaults to index 1.
		ListPreference reminderTimeWhenAdded = buildListPreference(PREFS_REMINDER_TIME_WHEN_ADDED, getString(R.string.reminder_when_added), getString(R.string.reminder_when_added), R.array.reminder_array, R.array.numbervalues_array32, PREFS_REMINDER_TIME_WHEN_ADDED_DFLT); 
		defaultRemindersTimePrefCat.addPreference(reminderTimeWhenAdded);
        
        PreferenceCategory snoozeOptionsPrefCat = new PreferenceCategory(this);
        snoozeOptionsPrefCat.setTitle(R.string.snooze_options);
        notificationsScreenPref.addPreference(snoozeOptionsPrefCat);
		ListPreference defaultSnoozeTime = buildListPreference(PREFS_DEFAULT_SNOOZE_TIME, getString(R.string.default_snooze_time), getString(R.string.default_snooze_time), R.array.defsnoozetime_array, R.array.numbervalues_array32, PREFS_DEFAULT_SNOOZE_TIME_DFLT);
		snoozeOptionsPrefCat.addPreference(defaultSnoozeTime);
		
		PreferenceCategory otherRemindersPrefCat = new PreferenceCategory(this);
		otherRemindersPrefCat.setTitle(R.string.other);
		notificationsScreenPref.addPreference(otherRemindersPrefCat);
		ListPreference reminderTimeOnTime = buildListPreference(PREFS_REMINDER_TIME_ONTIME, getString(R.string._on_time_selection), getString(R.string._on_time_selection), R.array.reminder_ontime_array, R.array.numbervalues_array32, PREFS_REMINDER_TIME_ONTIME_DFLT);
		// Disabled, so the user cannot change it here; its stored or default value still drives
		// the summary.
		reminderTimeOnTime.setEnabled(false);
		otherRemindersPrefCat.addPreference(reminderTimeOnTime);
		
        PreferenceScreen eventsAddEditScreenPref = getPreferenceManager().createPreferenceScreen(this);
        eventsAddEditScreenPref.setKey("eventsaddedit_screen_prefs");
        eventsAddEditScreenPref.setTitle(R.string.events_add_edit);
        eventsAddEditScreenPref.setSummary(R.string.options_related_to_events_addedit);
        root.addPreference(eventsAddEditScreenPref);
		
		// getPrefBackButtonCancels reports true only while this row stores "0".
		ListPreference saveMode = buildListPreference(PREFS_SAVE_MODE, getString(R.string.save_mode), getString(R.string.save_mode), R.array.save_mode_array, R.array.numbervalues_array32, PREFS_SAVE_MODE_DFLT);
		eventsAddEditScreenPref.addPreference(saveMode);
		CheckBoxPreference cancelButtonShown = buildCheckboxPreferences(PREFS_CANCELBUTTON_SHOWN, getString(R.string.show_hide_cancel_button), PREFS_CANCELBUTTON_SHOWN_DFLT);
		eventsAddEditScreenPref.addPreference(cancelButtonShown);
		ListPreference addEventDefaultMode = buildListPreference(PREFS_ADD_EVENT_DEF_MODE, getString(R.string.add_event_def_mode), getString(R.string.add_event_def_mode), R.array.add_event_def_mode_array, R.array.numbervalues_array32, PREFS_ADD_EVENT_DEF_MODE_DFLT);
		eventsAddEditScreenPref.addPreference(addEventDefaultMode);

		// The stored index is converted to minutes by getPrefDefaultEventLen, so the order of
		// default_event_len_array must follow that method's switch.
		ListPreference eventLen = buildListPreference(PREFS_DEFAULT_EVENT_LEN, getString(R.string.default_ev_len), getString(R.string.set_default_ev_len), R.array.default_event_len_array, R.array.numbervalues_array32, PREFS_DEFAULT_EVENT_LEN_DFLT);
		eventsAddEditScreenPref.addPreference(eventLen);
		
		// Unlike the two nested screens, this category and the ones after it sit directly on the
		// root page.
		PreferenceCategory datatimePrefCat = new PreferenceCategory(this);
		datatimePrefCat.setTitle(R.string.date_time_format);
		root.addPreference(datatimePrefCat);
		ListPreference dateFormat = buildListPreferencesDateFormat(PREFS_DATEFORMAT, PREFS_DATEFORMAT_DFLT);
		datatimePrefCat.addPreference(dateFormat);
		ListPreference firstDOW = buildListPreferencesFirstDOW(PREFS_FIRSTDOW, PREFS_FIRSTDOW_DFLT);
		datatimePrefCat.addPreference(firstDOW);
		CheckBoxPreference clock24h = buildCheckboxPreferences(PREFS_TIME_24H, getString(R.string._24_hour_time_format), PREFS_TIME_24H_DFLT);
		datatimePrefCat.addPreference(clock24h);
		
		PreferenceCategory evdetailsPrefCat = new PreferenceCategory(this);
		evdetailsPrefCat.setTitle(R.string.event_details_links);
		root.addPreference(evdetailsPrefCat);
        CheckBoxPreference linksEmail = buildCheckboxPreferences(PREFS_LINKS_EMAIL, getString(R.string.e_mail_address_as_link), PREFS_LINKS_EMAIL_DFLT);
        evdetailsPrefCat.addPreference(linksEmail);
        CheckBoxPreference linksPhone = buildCheckboxPreferences(PREFS_LINKS_PHONE, getString(R.string.phone_numbers_as_link), PREFS_LINKS_PHONE_DFLT);
        evdetailsPrefCat.addPreference(linksPhone);
        CheckBoxPreference linksWWW = buildCheckboxPreferences(PREFS_LINKS_WWW, getString(R.string.www_address_as_link), PREFS_LINKS_WWW_DFLT);
        evdetailsPrefCat.addPreference(linksWWW);
        CheckBoxPreference linksMap = buildCheckboxPreferences(PREFS_LINKS_MAP, getString(R.string.map_address_as_link), PREFS_LINKS_MAP_DFLT);
        evdetailsPrefCat.addPreference(linksMap);
        
		PreferenceCategory fontsizesPrefCat = new PreferenceCategory(this);
		fontsizesPrefCat.setTitle(R.string.font_sizes);
		root.addPreference(fontsizesPrefCat);
		ListPreference fontMonthTitle = buildListPreferencesFontSize(PREFS_FONT_MONTH_TITLE, getString(R.string.month_event_title), R.array.fonttitlevalues_array, PREFS_FONT_MONTH_TITLE_DFLT);
		fontsizesPrefCat.addPreference(fontMonthTitle);
		ListPreference fontMonthDesc = buildListPreferencesFontSize(PREFS_FONT_MONTH_DESC, getString(R.string.month_event_description), R.array.fontdescvalues_array, PREFS_FONT_MONTH_DESC_DFLT);
		fontsizesPrefCat.addPreference(fontMonthDesc); 
		ListPreference fontDayTitle = buildListPreferencesFontSize(PREFS_FONT_DAY_TITLE, getString(R.string.day_event_title), R.array.fonttitlevalues_array, PREFS_FONT_DAY_TITLE_DFLT);
		fontsizesPrefCat.addPreference(fontDayTitle);
		ListPreference fontDayDesc = buildListPreferencesFontSize(PREFS_FONT_DAY_DESC, getString(R.string.day_event_description), R.array.fontdescvalues_array, PREFS_FONT_DAY_DESC_DFLT);
		fontsizesPrefCat.addPreference(fontDayDesc);
		
		PreferenceCategory otherPrefCat = new PreferenceCategory(this);
		otherPrefCat.setTitle(R.string.other);
		root.addPreference(otherPrefCat);			
		// A disabled row still shows and keeps its stored value; only editing is blocked.
		CheckBoxPreference calendarColorWWW = buildCheckboxPreferences(PREFS_CALENDAR_COLOR_WWW, getString(R.string.calendar_color), PREFS_CALENDAR_COLOR_WWW_DFLT);
		otherPrefCat.addPreference(calendarColorWWW);
		if (!ant) {
			calendarColorWWW.setEnabled(false);
		}
		CheckBoxPreference titleBarShown = buildCheckboxPreferences(PREFS_TITLEBAR_SHOWN, getString(R.string.show_hide_title_bar), PREFS_TITLEBAR_SHOWN_DFLT);
		if (!ant) {
			titleBarShown.setEnabled(false);
		}
		otherPrefCat.addPreference(titleBarShown);
				
		return root;
	}
	
    @Override
    protected void onResume() {
        // The listener is registered before the summaries are refreshed, so any change from then
        // on updates its row.
        super.onResume();
        
        // Set up a listener for key changes            
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Covers changes made while the screen was paused, when no listener was registered.
        updateSummaries();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; changes made while paused are picked up by
        // updateSummaries on the next resume.
        super.onPause();
        
        // Unregister the listener            
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
	/**
	 * Builds a dialog that cannot be dismissed by back or an outside touch; its single button
	 * cancels it.
	 */
	private void warningDialog(String text) { 
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
			   .setCancelable(false)
			   .setPositiveButton("O.K.", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();		
	    alert.show();
    }
	    
    /**
     * Called for each changed key while registered. Keys without a row on this screen give null
     * from findPreference, which fails both instanceof tests, so nothing happens for them. List
     * rows get the label of the selected entry as their summary, and three keys can also pop up a
     * WarningDialog. Checkbox rows get text from the same helpers updateSummaries uses.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			// getEntry gives the label whose position matches the stored value in entryValues, so
			// entries and entryValues must be parallel.
			pref.setSummary(listPref.getEntry().toString()); 
			
			// Warns when any mode other than NEVER is chosen while AudioManager.shouldVibrate
			// reports that notification vibration is currently off.
			if (key.equals(PREFS_REMINDER_VIBRATE_MODE) && !VIBRATE_MODE_NEVER.equals(listPref.getValue())) {
				if (!((AudioManager) getSystemService(Context.AUDIO_SERVICE)).shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
					WarningDialog dialog = new WarningDialog(this, getString(R.string.vibration_globally_disabled));
					dialog.show();
				}
			}
			// Choosing the stored value "0" for notification mode shows a reminder dialog.
			if (key.equals(PREFS_NOTIFICATION_MODE) && "0".equals(listPref.getValue())) {
				WarningDialog dialog = new WarningDialog(this, getString(R.string.remember_to_disable_notifi));
				dialog.show();
			}
			// Choosing the stored value "0" for the on-time row shows a warning about double
			// notifications.
			if (key.equals(PREFS_REMINDER_TIME_ONTIME) && "0".equals(listPref.getValue())) {
				WarningDialog dialog = new WarningDialog(this, getString(R.string.double_notification_warning));
				dialog.show();
			}
		} else if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference chBoxPref = (CheckBoxPreference) pref;
			// Checkbox keys not listed here keep their current summary.
			if (key.equals(PREFS_TIME_24H)) {
				pref.setSummary(timeFormatDesc(chBoxPref.isChecked()));
			} else if (key.equals(PREFS_LINKS_EMAIL)) {
				pref.setSummary(linksDesc(getString(R.string.mail_addresses), chBoxPref.isChecked()));
			} else if (key.equals(PREFS_LINKS_PHONE)) {
				pref.setSummary(linksDesc(getString(R.string.phone_numbers), chBoxPref.isChecked()));
			} else if (key.equals(PREFS_LINKS_WWW)) {
				pref.setSummary(linksDesc(getString(R.string.www_addresses), chBoxPref.isChecked()));
			} else if (key.equals(PREFS_LINKS_MAP)) {
				pref.setSummary(linksDesc(getString(R.string.map_coordinates), chBoxPref.isChecked()));
			} else if (key.equals(PREFS_CALENDAR_COLOR_WWW)) {
				pref.setSummary(chBoxPref.isChecked() == true ? getString(R.string.colors_the_same_as_on_www) : getString(R.string.colors_taken_from_internal_table));
			} else if (key.equals(PREFS_TITLEBAR_SHOWN)) {
				if (GeminiApp.getAnticFlag(this)) {
					pref.setSummary(chBoxPref.isChecked() == true ? getString(R.string.title_bar_shown) : getString(R.string.title_bar_hidden));
				} else {
					pref.setSummary(REG_ONLY);
				}
			} else if (key.equals(PREFS_CANCELBUTTON_SHOWN)) {
				pref.setSummary(chBoxPref.isChecked() == true ? getString(R.string.cancel_button_shown) : getString(R.string.cancel_button_hidden));
			}
		}        
    }
	
	/**
	 * Joins the item name and a phrase with a space, for example the phone-numbers text followed
	 * by the active-links phrase when isTrue is true.
	 */
	private String linksDesc(String what, boolean isTrue) {
		return isTrue==true? what+" "+getString(R.string.will_turn_into_active_links) : what+" "+getString(R.string.will_be_treated_as_regular_text);	
	}
	
	//
	// static functions
	//

	public static int getPrefDefaultEventLen() {	    
	    // Maps the stored index to minutes. Index 0 gives 0, 7 (the default) gives 60, 12 gives
	    // 360 and 13 gives 480. Any other number, including negatives or values past 13, also
	    // gives 60.
	    SharedPreferences settings = GeminiApp.getPreferences();	    
	    String prefString = settings.getString(PREFS_DEFAULT_EVENT_LEN, PREFS_DEFAULT_EVENT_LEN_DFLT);
	    int prefNumber = Integer.parseInt(prefString);
	    switch (prefNumber) {	    
	    case 0: 
	    	return 0;
	    case 1: 
	    	return 5;
	    case 2: 
	    	return 10;
	    case 3: 
	    	return 15;
	    case 4: 
	    	return 20;
	    case 5: 
	    	return 30;
	    case 6: 
	    	return 45;
	    case 7:
	    	return 60;
	    case 8: 
	    	return 90;
	    case 9: 
	    	return 120;
	    case 10: 
	    	return 150;		    		    		    
	    case 11: 
	    	return 180;		    
	    case 12:		    
	    	return 360;
	    case 13:		    
	    	return 480;
	    default:
	    	return 60;
	    }
	}

	/**
	 * Returns the separator for the stored date-format index. Indexes 0 and 2 give ".", 1 and 3
	 * give "/", 4 and 5 give "-", and anything else gives ".". Read together with getPrefDayFirst,
	 * index 3 means "/" with the day not first.
	 */
	public static String getPrefDateSpacer() {
	    
	    SharedPreferences settings = GeminiApp.getPreferences();	    
	    String prefString = settings.getString(PREFS_DATEFORMAT, PREFS_DATEFORMAT_DFLT);
	    
	    int prefNumber = Integer.parseInt(prefString);
	    switch (prefNumber) {	    
	    case 0: 
	    	return ".";
	    case 1: 
	    	return "/";
	    case 2: 
	    	return ".";		    
	    case 3: 
	    	return "/";
	    case 4: 
	    	return "-";		    
	    case 5: 
	    	return "-";
	    default:
	    	return ".";
	    }
	}

	/**
	 * Returns false only for indexes 2, 3 and 5; every other index, including out-of-range ones,
	 * puts the day first.
	 */
	public static boolean getPrefDayFirst() {
	    
	    SharedPreferences settings = GeminiApp.getPreferences();	    
	    String prefString = settings.getString(PREFS_DATEFORMAT, PREFS_DATEFORMAT_DFLT);
	    
	    int prefNumber = Integer.parseInt(prefString);
	    switch (prefNumber) {	    
	    case 2: 
	    	return false;
	    case 3: 
	    	return false;
	    case 5: 
	    	return false;
	    default:
	    	return true;
	    }
	}
	
	///
	/// Clock
	///

	public static boolean getPrefClock24() {	    
	    // Falls back to 24-hour time when the key is unset.
	    SharedPreferences settings = GeminiApp.getPreferences();
	    boolean result = settings.getBoolean(PREFS_TIME_24H, PREFS_TIME_24H_DFLT);
	    return result;
	}
	
	///
	/// Calendar color taken from www site
	///

	public static boolean getPrefCalendarColorWWW() {	    
	    SharedPreferences settings = GeminiApp.getPreferences();
	    return settings.getBoolean(PREFS_CALENDAR_COLOR_WWW, PREFS_CALENDAR_COLOR_WWW_DFLT);
	}
	
	//
	// Linkify
	//

	public static int getPrefLinkifyMask() {	    
	    // Builds a Linkify mask by OR-ing one flag per enabled link type. With the defaults
	    // (email, phone and web on, map off) it is EMAIL_ADDRESSES 2 | PHONE_NUMBERS 4 | WEB_URLS
	    // 1 = 7. Turning map on adds MAP_ADDRESSES 8 for 15.
	    SharedPreferences settings = GeminiApp.getPreferences();	    
	    int result = 0;    
	    boolean linkEmail = settings.getBoolean(PREFS_LINKS_EMAIL, PREFS_LINKS_EMAIL_DFLT);
	    boolean linkPhone = settings.getBoolean(PREFS_LINKS_PHONE, PREFS_LINKS_PHONE_DFLT);
	    boolean linkWWW = settings.getBoolean(PREFS_LINKS_WWW, PREFS_LINKS_WWW_DFLT);	    
	    boolean linkMap = settings.getBoolean(PREFS_LINKS_MAP, PREFS_LINKS_MAP_DFLT);	   
	    if (linkEmail==true) {
	    	result |= Linkify.EMAIL_ADDRESSES;  
	    }
	    if (linkPhone==true) {
	    	result |= Linkify.PHONE_NUMBERS;  
	    }
	    if (linkWWW==true) {
	    	result |= Linkify.WEB_URLS;  
	    }
	    if (linkMap==true) {
	    	result |= Linkify.MAP_ADDRESSES;
	    }	    
	    return result; 	    
	}

	public static boolean getPrefDoLinks() {
		// False only when all four link types are off and the mask is 0.
		return getPrefLinkifyMask()!=0;
	}
	
	public static boolean getPrefIsFirstDOWMonday() {		
		 SharedPreferences settings = GeminiApp.getPreferences();	    
		 // Only index 0 counts as Monday; every other stored index returns false.
		 String prefString = settings.getString(PREFS_FIRSTDOW, PREFS_FIRSTDOW_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);    	 
		 return prefNumber==0;
	}
	
	public static int getPrefsFontMonthTitle() {
		 SharedPreferences settings = GeminiApp.getPreferences();	    
		 // The stored string is the size value itself, not an index, so it is returned as parsed,
		 // 16 by default.
		 String prefString = settings.getString(PREFS_FONT_MONTH_TITLE, PREFS_FONT_MONTH_TITLE_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);
		 return prefNumber;
	}
	
	public static int getPrefsFontMonthDesc() {
		 SharedPreferences settings = GeminiApp.getPreferences();	    
		 String prefString = settings.getString(PREFS_FONT_MONTH_DESC, PREFS_FONT_MONTH_DESC_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);
		 return prefNumber;
	}

	public static int getPrefsFontDayTitle() {
		 SharedPreferences settings = GeminiApp.getPreferences();	    
		 String prefString = settings.getString(PREFS_FONT_DAY_TITLE, PREFS_FONT_DAY_TITLE_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);
		 return prefNumber;
	}
	
	public static int getPrefsFontDayDesc() {
		 SharedPreferences settings = GeminiApp.getPreferences();	    
		 String prefString = settings.getString(PREFS_FONT_DAY_DESC, PREFS_FONT_DAY_DESC_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);
		 return prefNumber;
	}
	
	public static int getPrefScreenWidth() {
		SharedPreferences settings = GeminiApp.getPreferences();
		// No row on this screen edits these keys, so unless something else stores them the
		// fallback of 240 wide by 480 high is returned.
		int result = settings.getInt(PREFS_SCREEN_WIDTH, 240); 
		return result;	    
	}
	
	public static int getPrefScreenHeight() {
		SharedPreferences settings = GeminiApp.getPreferences();
		int result = settings.getInt(PREFS_SCREEN_HEIGHT, 480); 
		return result;	    
	}

	public static boolean getPrefBackButtonCancels() {
		SharedPreferences settings = GeminiApp.getPreferences();
		String prefString = settings.getString(PREFS_SAVE_MODE, PREFS_SAVE_MODE_DFLT);
		// Compares the raw string without parsing: only a stored "0" returns true.
		return prefString.equals(ZERO_VALUE);
	}
	
	public static int getPrefReminderTime() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 // Returns the stored index into reminder_array, 0 by default; it is the entry index, not
		 // a converted time.
		 String prefString = settings.getString(PREFS_REMINDER_TIME, PREFS_REMINDER_TIME_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);		
		 return prefNumber;
	
	}

	public static int getPrefReminderTime2() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 String prefString = settings.getString(PREFS_REMINDER_TIME2, PREFS_REMINDER_TIME2_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);		
		 return prefNumber;	
	}

	public static int getPrefReminderTime3() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 String prefString = settings.getString(PREFS_REMINDER_TIME3, PREFS_REMINDER_TIME3_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);		
		 return prefNumber;	
	}
	
	public static int getPrefReminderWhenAdded() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 // Same as the reminder getters but defaults to index 1.
		 String prefString = settings.getString(PREFS_REMINDER_TIME_WHEN_ADDED, PREFS_REMINDER_TIME_WHEN_ADDED_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);		
		 return prefNumber;
	
	}
	
	public static boolean getLocalesFromSystem() {		
		 // Returns true regardless of any stored preference.
		 return true;
	}
	
	//
	/// Update settings related (msid & asid)
	//
	public static String getPrefASID() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 // Returns the raw stored string, "0" when unset.
		 String prefString = settings.getString(PREFS_ASID, "0"); 
		 return prefString;
	}
	public static String getPrefMSID() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 String prefString = settings.getString(PREFS_MSID, "0"); 
		 return prefString;
	}

	public static void setPrefMSID(Context ctx, String msid) {
		// Writes through the default SharedPreferences of the given context rather than
		// GeminiApp.getPreferences. commit writes synchronously, and its boolean result is not
		// checked.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);		 
		 SharedPreferences.Editor editor = prefs.edit();
         editor.putString(PREFS_MSID, msid);
         editor.commit();		 
	}

	///
	/// Theme
	///
	public static int getPrefTheme() {		
		 SharedPreferences settings = GeminiApp.getPreferences();		
		 String prefString = settings.getString(PREFS_THEME, PREFS_THEME_DFLT);    	 
		 int prefNumber = Integer.parseInt(prefString);		
		 return prefNumber;
	}

	///
	/// Titlebar
	///
	public static boolean getPrefShowTitlebar() {
	    SharedPreferences settings = GeminiApp.getPreferences();	    
	    boolean result = settings.getBoolean(PREFS_TITLEBAR_SHOWN, PREFS_TITLEBAR_SHOWN_DFLT);
	    return result;
	}
	
	///
	/// Alarms per calendar
	///

	public static boolean getPrefCalendarAlarm(long calendarId) {	    
	    SharedPreferences prefs = GeminiApp.getPreferences();	    
	    // Defaults to true, so a calendar with no stored entry has alarms on; the String overload
	    // below reads the same key when given the decimal id.
	    boolean prefResult = prefs.getBoolean(Preferences.PREFS_CAL_ALARM_PFX+calendarId, true);
	    return prefResult;
	}
	
	public static boolean getPrefCalendarAlarm(String calendarId) {	    
	    SharedPreferences prefs = GeminiApp.getPreferences();	    
	    boolean prefResult = prefs.getBoolean(Preferences.PREFS_CAL_ALARM_PFX+calendarId, true);
	    return prefResult;
	}
	
	public static void setPrefCalendarAlarm(long calendarId, boolean alrm) { 
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so a read right after this returns the new value.
        editor.putBoolean(Preferences.PREFS_CAL_ALARM_PFX+calendarId, alrm);
        editor.commit();		 
	}
	
	///
	/// Month view visibility per calendar
	///
	
	public static boolean getPrefCalendarMView(long calendarId) {	    
	    SharedPreferences prefs = GeminiApp.getPreferences();	    
	    // Defaults to true, so calendars are shown in month view until switched off.
	    boolean prefResult = prefs.getBoolean(Preferences.PREFS_CAL_MVIEW_PFX+calendarId, true);
	    return prefResult;
	}
	
	public static boolean getPrefCalendarMView(String calendarId) {	    
	    SharedPreferences prefs = GeminiApp.getPreferences();	    
	    boolean prefResult = prefs.getBoolean(Preferences.PREFS_CAL_MVIEW_PFX+calendarId, true);
	    return prefResult;
	}
	
	public static void setPrefCalendarMView(long calendarId, boolean mview) { 
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Preferences.PREFS_CAL_MVIEW_PFX+calendarId, mview);
        editor.commit();		 
	}

	///
	/// Calendar Colors 
	///
	
	public static void setPrefCalendarColorIdx(long calendarId, int colorIdx) {
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		SharedPreferences.Editor editor = prefs.edit();
        // Stores the index under the colour-index prefix plus id; getPrefCalendarColorIdx returns
        // 0 when none is stored.
        editor.putInt(Preferences.PREFS_CAL_COLOR_IDX_PFX+calendarId, colorIdx);
        editor.commit();
	}

	public static int getPrefCalendarColorIdx(long calendarId) {
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		int prefResult = prefs.getInt(Preferences.PREFS_CAL_COLOR_IDX_PFX+calendarId, 0);
	    return prefResult;
	}

	public static void setPrefCalendarColorValue(long calendarId, int colorValue) {
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		SharedPreferences.Editor editor = prefs.edit();
        // Stored under a different prefix from the colour index, so a calendar can hold both an
        // index and a raw colour value.
        editor.putInt(Preferences.PREFS_CAL_COLOR_VALUE_PFX+calendarId, colorValue);
        editor.commit();
	}

	public static int getPrefCalendarColorValue(String calendarId) {
		// Only a String overload exists for this read. It matches the key written by
		// setPrefCalendarColorValue when the String is the decimal form of the same id, and
		// returns 0 when none is stored.
		SharedPreferences prefs = GeminiApp.getPreferences();	    
		return prefs.getInt(Preferences.PREFS_CAL_COLOR_VALUE_PFX+calendarId, 0);
	}

}
