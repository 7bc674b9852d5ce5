package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Finds the events of the active calendars whose title, description or location holds the typed
 * text, from 90 days before to 90 days after today; the list follows every change of the text.
 * A tapped event opens its details. Opened from Month with the extra "calendars".
 */
public class SearchActivity extends Activity {

	private static final int REQ_CODE_EVENT_DETAILS = 1;

	private GCalendarIds calendars;
	private ArrayList<HEvents> eventArray = new ArrayList<HEvents>();

	private EditText editSearchText;
	private ListView lvSearchResults;

	// parameters from preferences
	private boolean clock24h;
	private boolean dayFirst;
	private String dateSpacer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		calendars = (GCalendarIds) getIntent().getExtras().getSerializable("calendars");
		clock24h = Preferences.getPrefClock24();
		dayFirst = Preferences.getPrefDayFirst();
		dateSpacer = Preferences.getPrefDateSpacer();

		editSearchText = (EditText) findViewById(R.id.editSearchText);
		lvSearchResults = (ListView) findViewById(R.id.lvSearchResults);

		editSearchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		lvSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(SearchActivity.this, EventDetails.class);
				intent.setAction(CalendarMain.GEMINI_ACTION_VIEW);
				intent.putExtra("event", eventArray.get(position));
				intent.putExtra("calendars", calendars);
				startActivityForResult(intent, REQ_CODE_EVENT_DETAILS);
			}
		});
	}

	/**
	 * The event may have been edited or deleted in the details, so the search runs again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQ_CODE_EVENT_DETAILS) {
			search(editSearchText.getText().toString());
		}
	}

	/**
	 * An empty text finds nothing. The cursor has no calendar column, so each active calendar is
	 * searched on its own and its events get that calendar.
	 */
	private void search(String text) {
		eventArray = new ArrayList<HEvents>();
		if (text.length() > 0) {
			for (HCalendars cal : calendars.getActiveCalendars(true)) {
				GCalendarIds oneCalendar = new GCalendarIds();
				oneCalendar.add(cal.getId(), cal.getName(), cal.getCalendarColor(true), cal.getAccessMode(), true);

				Cursor cursor = new GCalendar(this, oneCalendar).searchCursor(text, true);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						eventArray.add(new HEvents(cursor, cal));
					}
					cursor.close();
				}
			}
		}
		lvSearchResults.setAdapter(new SearchEventAdapter(eventArray));
	}

	/**
	 * A row shows the title, and below it the start date with its time (the date alone for an
	 * all-day event).
	 */
	private class SearchEventAdapter extends ArrayAdapter<HEvents> {

		SearchEventAdapter(ArrayList<HEvents> list) {
			super(SearchActivity.this, android.R.layout.simple_list_item_2, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			HEvents ev = getItem(position);

			String when = DateHelper.getDateFormatted(ev.getStartTime(), dayFirst, dateSpacer);
			if (!ev.getAllDay()) {
				when += ", " + DateHelper.getTimeFormatted(ev.getStartTime(), clock24h);
			}
			((TextView) row.findViewById(android.R.id.text1)).setText(ev.getTitle());
			((TextView) row.findViewById(android.R.id.text2)).setText(when);
			return row;
		}
	}
}
