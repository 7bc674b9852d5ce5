package com.velnero.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The application object: default preferences, the registration flag, the device ID and the
 * event clipboard shared by the screens.
 */
public class GeminiApp extends Application {

	private static Context appContext = null;
	private static DisplayMetrics metrics = null;
	private static boolean anticFlag = false;

	// event clipboard (Month copy/paste, AddCalendarEvent)
	public static HEvents eventClip = null;
	public static HReminders remindersClip = null;
	public static HAttendees attendeesClip = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public static void saveMetrics(DisplayMetrics dm) {
		metrics = dm;
	}

/* ----------------------------------------------------------------------------------------------*\
 *  Registration: the flag is computed from the stored code ("asid") and server reply ("msid")
\* ----------------------------------------------------------------------------------------------*/
	public static boolean getAnticFlag(Context ctx) {
		return anticFlag;
	}

	public static void setupAnticData(Context ctx) {
		resetAnticData(ctx);
	}

	public static void resetAnticData(Context ctx) {
		anticFlag = compAntic(getHashedDevID(ctx), Preferences.getPrefASID())
				|| isResponseValid(Preferences.getPrefMSID(), null);
	}

	/**
	 * The rule that ties a registration code to a device is not part of this program: every code
	 * is refused.
	 */
	public static boolean compAntic(String devId, String code) {
		return false;
	}

	/**
	 * The rule that validates the registration server's reply is not part of this program: every
	 * reply is refused.
	 */
	public static boolean isResponseValid(String response, String email) {
		return false;
	}

	/**
	 * Hex MD5 of the device's ANDROID_ID.
	 */
	public static String getHashedDevID(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		StringBuilder hex = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
			for (byte b : digest)
				hex.append(String.format("%02X", b));
		} catch (Exception e) {
			return "";
		}
		return hex.toString();
	}

/* ----------------------------------------------------------------------------------------------*\
 *  Accounts
\* ----------------------------------------------------------------------------------------------*/
	public static boolean isThisEmailAddress(String s) {
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/**
	 * The e-mail addresses of the device's accounts, after the hint "select e-mail address" at
	 * index 0; null when there is none.
	 */
	public static ArrayList<String> getSystemEmails(Context ctx) {
		ArrayList<String> emails = new ArrayList<String>();
		emails.add(ctx.getString(R.string.select_email_address));
		for (Account account : AccountManager.get(ctx).getAccounts()) {
			if (isThisEmailAddress(account.name))
				emails.add(account.name);
		}
		if (emails.size() == 1)
			return null;
		return emails;
	}

/* ----------------------------------------------------------------------------------------------*\
 *  Screens
\* ----------------------------------------------------------------------------------------------*/
	/**
	 * Starts the next screen in place of the current one (CalendarMain.ACTIVITY_ANIMATE_*).
	 */
	public static void animateActivity(Activity act, Intent intent, int animateMode) {
		act.startActivity(intent);
		act.finish();
		switch (animateMode) {
			case CalendarMain.ACTIVITY_ANIMATE_LEFT2RIGHT:
				act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			case CalendarMain.ACTIVITY_ANIMATE_OUTWARD:
				act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case CalendarMain.ACTIVITY_ANIMATE_NONE:
				act.overridePendingTransition(0, 0);
				break;
		}
	}
}
