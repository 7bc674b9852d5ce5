package com.velnero.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Only shows the calendarslist layout. CalendarMain opens SelectCalendarsActivity, not this class,
 * for calendar selection.
 */
public class CalendarsList extends Activity {
	
	private GCalendarIds calendarsFromParent;
	
	private ListView lvCalendars;
	private RelativeLayout rlCalListMain;
	
	Button btnCalSave;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarslist);
	}
}
