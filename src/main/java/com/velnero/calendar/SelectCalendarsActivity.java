package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * The list of every calendar of the provider, opened by CalendarMain (mode 90). A row's visible box
 * is written to the provider at once; its alarm, month-view and colour settings go to the
 * preferences (registered only). Save or Back returns the visible calendars as the extra
 * "calendars".
 */
public class SelectCalendarsActivity extends Activity {
	
	private GCalendarIds calendarsFromParent;
	
	private ListView lvCalendars;
	private RelativeLayout rlCalListMain;
	
	Button btnCalSave;
	
	private Cursor cursor;
	private int textColor;
	
	/**
	 * Theme 1 has the light background with dark text; any other value the default theme.
	 */
	private void initIdentViews(int Theme) {
		Resources res = getResources();
		
		switch (Theme) {
		case 1: // c
			rlCalListMain.setBackgroundResource(R.drawable.c_bkg_default);
			textColor = res.getColor(R.color.my_black_light);
			break;
		default: // a
			rlCalListMain.setBackgroundResource(R.drawable.a_bkg_default);
			textColor = res.getColor(R.color.my_white_dark);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarslist);
		
		lvCalendars = (ListView) findViewById(R.id.lvCalendars);
		rlCalListMain = (RelativeLayout) findViewById(R.id.rlCalListMain);
		btnCalSave = (Button) findViewById(R.id.btnCalSave);
		
		// textColor must be set before the adapter is made, since the adapter takes it.
		initIdentViews(Preferences.getPrefTheme());
		
		// All calendars, not only the visible ones: the list is where they are made visible.
		cursor = getContentResolver().query(HCalendars.getUri(null), HCalendars.getCalendarFields(),
				null, null, HCalendars.getCalendarsDefaultOrder());
		lvCalendars.setAdapter(new SelectCalendarsAdapter(this, cursor, textColor, this));
		
		btnCalSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndQuit();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0) {
			saveAndQuit();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * The boxes are already written, so the visible calendars are read back from the provider.
	 */
	private void saveAndQuit() {
		Intent result = new Intent();
		result.putExtra("calendars", new GCalendar(this).readCalendars(true));
		setResult(RESULT_OK, result);
		finish();
	}
}
