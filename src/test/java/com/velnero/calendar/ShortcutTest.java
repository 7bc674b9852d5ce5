/*
 * Asks the package manager for every activity that answers the create-shortcut action and runs
 * each one as ShortcutSetup, checking that it finishes at once with a result carrying the add
 * icon. Each result's shortcut intent is then given to ShortcutLauncher, which must start
 * CalendarMain with a mode extra. The sorted name and mode pairs pin down the four expected
 * shortcuts.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void eachShortcutTypeIsOfferedAndOpensTheCalendarInItsMode() {
		List<ResolveInfo> offered = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		ArrayList<String> results = new ArrayList<String>();
		for (ResolveInfo info : offered) {
			// The create intent names the offered component, so the runs differ only in the
			// component each was started as.
			Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			Activity setup = Robolectric.buildActivity(ShortcutSetup.class, create).setup().get();
			assertTrue(setup.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
			Intent result = shadowOf(setup).getResultIntent();
			Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			assertEquals(setup.getResources().getResourceName(R.drawable.icon_add), icon.resourceName);

			// The shortcut's own intent is launched through ShortcutLauncher, as the home screen
			// would launch it.
			Activity launcher = Robolectric.buildActivity(ShortcutLauncher.class,
					(Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().get();
			Intent main = shadowOf(launcher).getNextStartedActivity();
			assertEquals(CalendarMain.class.getName(), main.getComponent().getClassName());
			results.add(result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " " + main.getIntExtra("mode", 0));
		}
		// Sorting removes any dependence on the order in which queryIntentActivities returns
		// entries.
		Collections.sort(results);
		assertEquals("[Add event 91, Event from call 92, Event from contact 93, Quick event 94]", results.toString());
	}
}
