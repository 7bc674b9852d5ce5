/*
 * Robolectric tests for the About dialog, the licence choice shown when the running version
 * differs from the stored one, the register dialog, the changelog, and the Month menu items that
 * copy the device id and open the store. Each test installs the providers, loads the seed and
 * grants permissions first. month() reaches Month the way the launcher does, through CalendarMain.
 * started() reads what a screen launched last, and the tests compare it with a class name or a
 * URI.
 */
package com.velnero.calendar;

import static com.velnero.calendar.stubs.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLicenceTest {

	/**
	 * The store page that every buy button and the Month buy item are expected to open.
	 */
	private static final String MARKET = "market://details?id=com.velnero.calendar.unlock";

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
	}

	/**
	 * Starts CalendarMain with ACTION_MAIN, then starts Month from the intent CalendarMain
	 * started. Month therefore sees whatever version CalendarMain has stored so far.
	 */
	private static Month month() throws Exception {
		return start(Month.class, shadowOf(start(CalendarMain.class, new Intent(Intent.ACTION_MAIN))).getNextStartedActivity());
	}

	/**
	 * The preferences that hold the last seen version, which the tests read back under "lastver"
	 * and "lastver_donation".
	 */
	private static SharedPreferences lastVer() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CalendarMainPref", 0);
	}

	/**
	 * Returns the class name for an explicit intent and the data string, such as a store or web
	 * URI, for anything else. It expects the screen to have started an activity.
	 */
	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	@Test
	public void aboutShowsVersionDeviceIdAndTheUnregisteredPanel() throws Exception {
		Month month = month();
		// On a first run Month has already started the licence choice, so that intent is cleared
		// first. Without this, the intent from menu item 1 would not be the next one.
		shadowOf(month).clearNextStartedActivities();
		shadowOf(month).clickMenuItem(1);
		Intent about = shadowOf(month).getNextStartedActivity();
		AboutDialog screen = start(AboutDialog.class, about);
		assertEquals("1.0.0", ((TextView) screen.findViewById(R.id.tvVersionNo)).getText().toString());
		assertEquals(GeminiApp.getHashedDevID(screen), ((TextView) screen.findViewById(R.id.tvDeviceID)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rlUnregisteredVersion).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.rlRegisteredVersion).getVisibility());

		screen.findViewById(R.id.btnUnregBuy).performClick();
		assertEquals(MARKET, started(screen));
		// Each button is clicked on a fresh AboutDialog built from the same intent, so no click
		// lands on a screen that an earlier button has finished.
		screen = start(AboutDialog.class, about);
		screen.findViewById(R.id.btnUnregRegister).performClick();
		assertEquals(ServerRegActivity.class.getName(), started(screen));
		screen = start(AboutDialog.class, about);
		screen.findViewById(R.id.btnUnregOK).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aNewVersionShowsTheLicenceChoiceThenTheChangelogOnce() throws Exception {
		Month month = month();
		// With no stored version, Month starts the licence choice for a result. Month's next step
		// depends on that result.
		ShadowActivity.IntentForResult choice = shadowOf(month).getNextStartedActivityForResult();
		assertEquals(LicenceSelectDialog.class.getName(), choice.intent.getComponent().getClassName());
		// Buttons and expected launches are paired by index. A null entry means no launch is
		// checked right after the click: donate first opens a dialog, and continue only finishes.
		String[] buttons = { "btnLicenceBuy", "btnLicenceRegister", "btnLicenceDonate", "btnLicenceContinue" };
		String[] results = { MARKET, RegisterDialog.class.getName(), null, null };
		for (int i = 0; i < buttons.length; i++) {
			LicenceSelectDialog licence = start(LicenceSelectDialog.class, choice.intent);
			licence.findViewById(licence.getResources().getIdentifier(buttons[i], "id", licence.getPackageName())).performClick();
			if (results[i] != null)
				assertEquals(results[i], started(licence));
			if (i == 2) {
				// Donate keeps the licence screen open behind DonationDialog. Its OK needs the
				// looper settled before the web page launch can be seen.
				DonationDialog donation = (DonationDialog) ShadowDialog.getLatestDialog();
				assertFalse(licence.isFinishing());
				donation.findViewById(R.id.btnOK).performClick();
				Host.settle(licence);
				assertTrue(started(licence).startsWith("https://www.paypal.com/"));
			}
			assertTrue(buttons[i], licence.isFinishing());
		}

		// A cancelled licence result makes Month open the changelog and store "1.0.0" under both
		// keys. A second Month started through CalendarMain then launches nothing, so each screen
		// shows once per version.
		shadowOf(month).receiveResult(choice.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Changelog.class.getName(), started(month));
		assertEquals("1.0.0", lastVer().getString("lastver", null));
		assertEquals("1.0.0", lastVer().getString("lastver_donation", null));
		shadowOf(month).clearNextStartedActivities();
		assertNull(shadowOf(month()).getNextStartedActivity());
	}

	@Test
	public void anotherStoredVersionCountsAsNew() throws Exception {
		// A stored "0.9" differs from the running "1.0.0", so Month starts the licence choice
		// again.
		lastVer().edit().putString("lastver_donation", "0.9").commit();
		assertEquals(LicenceSelectDialog.class.getName(), started(month()));
	}

	@Test
	public void registerDialogRefusesEveryCodeAndStoresNothing() throws Exception {
		// Every code is refused. Typing one sets the error label, OK shows the error toast and
		// finishes, and neither "asid" nor the flag read after resetAnticData is set.
		RegisterDialog register = start(RegisterDialog.class, new Intent());
		assertEquals(GeminiApp.getHashedDevID(register), ((TextView) register.findViewById(R.id.tvDeviceID)).getText().toString());
		((EditText) register.findViewById(R.id.editRegCode)).setText("ABCDEF123456789012");
		assertEquals(register.getString(R.string.label_registered_error), ((TextView) register.findViewById(R.id.tvRegCodeComment)).getText().toString());
		register.findViewById(R.id.btnRegOK).performClick();
		assertEquals(register.getString(R.string.toast_registered_error), ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		assertFalse(GeminiApp.getPreferences().contains("asid"));
		GeminiApp.resetAnticData(register);
		assertFalse(GeminiApp.getAnticFlag(register));
	}

	@Test
	public void changelogListsItsVersions() throws Exception {
		Changelog changelog = start(Changelog.class, new Intent());
		LinearLayout changes = (LinearLayout) changelog.findViewById(R.id.llChanges);
		// The first version line sits at child 1 and reads 2.13. The last, 1.0.01, is child 38 of
		// 39.
		assertEquals(39, changes.getChildCount());
		assertTrue(((TextView) changes.getChildAt(1)).getText().toString().startsWith("2.13"));
		assertTrue(((TextView) changes.getChildAt(38)).getText().toString().startsWith("1.0.01"));
		changelog.findViewById(R.id.buttOK).performClick();
		assertTrue(changelog.isFinishing());
	}

	@Test
	public void copyDeviceIdAndBuyFromTheMonthMenu() throws Exception {
		Month month = month();
		shadowOf(month).clearNextStartedActivities();
		// Item 16 puts the hashed device id on the clipboard and shows a toast. Item 14 opens the
		// store page.
		shadowOf(month).clickMenuItem(16);
		ClipboardManager clipboard = (ClipboardManager) month.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(GeminiApp.getHashedDevID(month), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(month.getString(R.string.deviceid_in_clippboard), ShadowToast.getTextOfLatestToast());
		shadowOf(month).clickMenuItem(14);
		assertEquals(MARKET, started(month));
	}
}
