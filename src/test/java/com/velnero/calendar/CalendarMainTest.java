/*
 * Robolectric tests for CalendarMain's start. It hands today's month to Month, which marks the
 * seeded days in its grid. It also handles its chain of permission requests, where a denial shows
 * PermissionDialog and a grant goes on to the next step.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarMainTest {

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The background of the grid cell that shows the given day of the shown month. */
	private static int cellBackground(Activity month, int day) {
		int first = 1;
		while (!((TextView) cell(month, first)).getText().toString().equals("1"))
			first++;
		return shadowOf(((TextView) cell(month, first + day - 1)).getBackground()).getCreatedFromResId();
	}

	private static android.view.View cell(Activity month, int index) {
		// %02d gives ids such as tvDOM_07.
		return month.findViewById(month.getResources().getIdentifier(String.format("tvDOM_%02d", index), "id", month.getPackageName()));
	}

	@Test
	public void startsTheMonthOfTodayWithMarksOnTheSeededDays() throws Exception {
		Host.grantPermissions();
		Activity main = Robolectric.buildActivity(CalendarMain.class, launcher()).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Month.class.getName(), next.getComponent().getClassName());
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), next.getIntExtra("year", 0));
		assertEquals(today.get(Calendar.MONTH) + 1, next.getIntExtra("month", 0));
		assertTrue(main.isFinishing());

		Activity month = Robolectric.buildActivity(Month.class, next).setup().get();
		Host.settle(month);
		// Day 3 serves as the unmarked background. Each seeded day 2, 5, 9 and 20 must look
		// different from it.
		int plain = cellBackground(month, 3);
		for (int day : new int[] { 2, 5, 9, 20 })
			assertNotEquals("day " + day, plain, cellBackground(month, day));
	}

	@Test
	public void aDeniedPermissionShowsTheDialogAndTryAgainGoesOnToTheMonth() {
		Host.grantPermissions();
		// Only READ_CONTACTS is denied, so it is the permission requested. A denied result for
		// request code 4 shows PermissionDialog, and once it is granted, Try again goes on to
		// Month.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		CalendarMain main = Robolectric.buildActivity(CalendarMain.class, launcher()).setup().get();
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		main.onRequestPermissionsResult(4, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PermissionDialog);
		Host.grantPermissions();
		dialog.findViewById(R.id.btnTryAgain).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(Month.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theChainGoesOnPastAnAlreadyGrantedPermissionAfterAGrant() {
		Host.grantPermissions();
		// Only READ_PHONE_STATE is missing. After it is granted with request code 0, the chain
		// skips the permissions already held and starts Month.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		CalendarMain main = Robolectric.buildActivity(CalendarMain.class, launcher()).setup().get();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		main.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Month.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
