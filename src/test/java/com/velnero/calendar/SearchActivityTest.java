/*
 * Opens the search screen the way a user does, from the month view's options menu. It then types
 * queries, checks which event titles the result list shows, and taps the first hit to open its
 * details. find reads the list adapter right after each setText, so the list is expected to update
 * as the text changes, without a submit step.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** The titles the list shows after typing text. */
	private static List<String> find(Activity search, String text) {
		((EditText) search.findViewById(R.id.editSearchText)).setText(text);
		// The adapter is read straight after setText, so results must already be filtered by the
		// time the text change returns.
		ListAdapter list = ((ListView) search.findViewById(R.id.lvSearchResults)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((TextView) list.getView(i, null, null).findViewById(android.R.id.text1)).getText().toString());
		return titles;
	}

	@Test
	public void typedTextListsTheMatchingEventsAndATapOpensOne() throws Exception {
		Host.installProviders();
		Host.seed("/seed.txt");
		Host.grantPermissions();
		Activity main = Robolectric.buildActivity(CalendarMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Month month = Robolectric.buildActivity(Month.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The month is settled before its menu is built and item 17 is chosen, and that choice
		// starts the search screen.
		Host.settle(month);
		RoboMenu menu = new RoboMenu(month);
		month.onCreateOptionsMenu(menu);
		month.onMenuItemSelected(0, menu.findItem(17));
		Activity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(month).getNextStartedActivity()).setup().get();

		assertEquals("[Lunch with Ann]", find(search, "lunch").toString());
		// Capital STATUS still matches, and the repeating meeting yields several rows that all
		// carry one title, so the set holds a single name.
		List<String> weekly = find(search, "STATUS");
		assertTrue(weekly.size() > 1);
		assertEquals("[Team meeting]", new TreeSet<String>(weekly).toString());
		assertEquals("[]", find(search, "no such thing").toString());
		// Locations are searched too: "street" finds the event whose location is Main Street 5.
		assertEquals("[Dentist]", find(search, "street").toString());

		ListView list = (ListView) search.findViewById(R.id.lvSearchResults);
		// Position 0 is the single Dentist hit left by the last query.
		list.performItemClick(null, 0, 0);
		Activity details = Robolectric.buildActivity(EventDetails.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("Dentist", ((TextView) details.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Main Street 5", ((TextView) details.findViewById(R.id.tvLocation)).getText().toString());
	}
}
