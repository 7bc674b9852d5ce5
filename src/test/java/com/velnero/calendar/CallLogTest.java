/*
 * Robolectric tests for CallLog, opened from Month's "Add special" menu or from CalendarMain mode
 * 92. It lists recent calls with a name or number and a direction icon, and choosing add on a call
 * returns data that the caller turns into an editor with the call's title and description.
 * addFromCall plays the whole round trip from the caller's request to the editor.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	@Before
	public void setUp() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
		// a call of eight days ago: outside the list
		ContentValues old = new ContentValues();
		old.put(Calls.NUMBER, "+1 555 0111");
		old.put(Calls.DATE, System.currentTimeMillis() - 8 * 86400000L);
		old.put(Calls.TYPE, Calls.MISSED_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, old);
	}

	/** Chooses the entry with that id in the "Add special" submenu of the menu Month makes. */
	static void addSpecial(Month month, int id) {
		// Month's options menu is built into a RoboMenu, the item titled add_special_ is found,
		// and its submenu entry with that id is selected through onMenuItemSelected.
		RoboMenu menu = new RoboMenu(month);
		month.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (month.getString(R.string.add_special_).equals(menu.getItem(i).getTitle()))
				month.onMenuItemSelected(0, menu.getItem(i).getSubMenu().findItem(id));
	}

	/** The row at position of the shown call log, as its adapter draws it. */
	private static View row(Activity callLog, int position) {
		// getView with no view to reuse draws the row fresh from the adapter.
		ListView list = (ListView) callLog.findViewById(R.id.lvCallList);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Opens CallLog from the caller's request, chooses "add" on the call at position and hands the
	 * result back; returns the editor the caller then opens.
	 */
	private static AddCalendarEvent addFromCall(Activity caller, final int position) {
		// CallLog is built from the caller's own request. Its context item Menu.FIRST + 100 is
		// chosen on the row, and its result goes back to the caller, which starts the editor.
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		Activity callLog = Robolectric.buildActivity(CallLog.class, request.intent).setup().get();
		final View row = row(callLog, position);
		// The context item needs menu info naming the pressed row and its position, so getMenuInfo
		// is overridden.
		callLog.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 100) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, position, 0);
			}
		});
		shadowOf(caller).receiveResult(request.intent, shadowOf(callLog).getResultCode(), shadowOf(callLog).getResultIntent());
		return Robolectric.buildActivity(AddCalendarEvent.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	@Test
	public void monthListsTheWeeksCallsAndAddsAnEventFromOne() throws Exception {
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Month month = Robolectric.buildActivity(Month.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.settle(month);
		addSpecial(month, 10);
		// Peeking leaves the request in place for addFromCall to take later.
		IntentForResult request = shadowOf(month).peekNextStartedActivityForResult();
		Activity callLog = Robolectric.buildActivity(CallLog.class, request.intent).setup().get();
		ListView list = (ListView) callLog.findViewById(R.id.lvCallList);
		// Two calls are listed, and the eight-day-old call from setUp is not one of them.
		assertEquals(2, list.getAdapter().getCount());
		View first = row(callLog, 0), second = row(callLog, 1);
		// A cached name is shown in place of the number. The icon shows incoming for the first
		// call and outgoing for the second.
		assertEquals("Ann Smith", text(first, R.id.callogNumberName));
		assertEquals("+1 555 0199", text(second, R.id.callogNumberName));
		assertEquals(R.drawable.call_inc, shadowOf(((ImageView) first.findViewById(R.id.callogIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.call_out, shadowOf(((ImageView) second.findViewById(R.id.callogIcon)).getDrawable()).getCreatedFromResId());

		AddCalendarEvent editor = addFromCall(month, 0);
		// The title is "Call: " and the name. The description adds the number, the date as the row
		// shows it, and the duration 95.
		assertEquals("Call: Ann Smith", text(editor.getWindow().getDecorView(), R.id.editTitle));
		assertEquals("Call with Ann Smith (+1 555 0100) on " + text(first, R.id.callogDateTime) + ", duration 95",
				text(editor.getWindow().getDecorView(), R.id.editDesc));
	}

	/** CalendarMain mode 92, a call without a cached name: the number stands for it. */
	@Test
	public void aCallWithoutANameGivesTheNumberFromTheShortcut() {
		// Mode 92 makes CalendarMain open the call log itself. The call at position 1 has no name,
		// so its number appears in both fields.
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent().putExtra("mode", 92)).setup().get();
		AddCalendarEvent editor = addFromCall(main, 1);
		View screen = editor.getWindow().getDecorView();
		assertEquals("Call: +1 555 0199", text(screen, R.id.editTitle));
		assertEquals(true, text(screen, R.id.editDesc).matches("Call with \\+1 555 0199 on .+, duration 30"));
	}
}
