/*
 * Shows one week as seven per-day event lists. onCreate reads year, month, day and the calendar
 * ids from the intent, then copies display preferences into static fields used by the row adapter.
 * It then starts a GCalendarThread, given threadHandler, on a new Thread to read the week's
 * events. setEventsInWeek spreads a list of events over the seven DayOfWeek slots by the days each
 * event covers in the week starting at dayOfWeek[0]'s date. DOWEventAdapter draws each event as a
 * row with colour, start time, title, description and alarm and repeat icons.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Week extends Activity
{
	private GCalendar gcal;
	private GCalendarThread gThr;
	private Thread thr;
	/**
	 * Index 0 is the first day of the week; setEventsInWeek uses its date as the week's start.
	 */
	private DayOfWeek dayOfWeek[];
	
	private static final int MENU_MONTH_VIEW = Menu.FIRST + 0;
	

	private int Year, Month, Day;
	/**
	 * Static so the inner adapter reads them directly; they are refreshed from Preferences on
	 * every onCreate.
	 */
	private static boolean clock24h = true;
	private static boolean calColorWWW;
	private static GCalendarIds calendars;
	private static boolean firstDOWMonday = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.week);

		// month is 1-based here, as buildWeek subtracts one for Calendar.MONTH.
		Year=getIntent().getExtras().getInt("year");
        Month=getIntent().getExtras().getInt("month");
        Day=getIntent().getExtras().getInt("day");
        calendars = (GCalendarIds)getIntent().getExtras().getSerializable("calendars");

        clock24h = Preferences.getPrefClock24(); 
        calColorWWW = Preferences.getPrefCalendarColorWWW();
        firstDOWMonday = Preferences.getPrefIsFirstDOWMonday();
        gcal = new GCalendar(this, calendars);
	       
        // The thread object is built once; each readEventsForWeek call wraps it in a new Thread.
        gThr = new GCalendarThread(gcal, threadHandler);
        dayOfWeek = new DayOfWeek[7];
        
        buildWeek(Year, Month, Day);
        readEventsForWeek(calendars, Year, Month, Day);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_MONTH_VIEW, 0, "Month View").setIcon(R.drawable.ic_menu_month);
        return true;
    }
	
	public final Handler threadHandler = new Handler() 
    {
            @Override
            public void handleMessage(Message msg) 
            {
                    switch (msg.what) 
                    {
                    }
            }
    };
    
    
	private void buildDayOfWeek(int idx, GregorianCalendar day, int id1, int id2, int lv_id)        
	{
		dayOfWeek[idx] = new DayOfWeek(day, id1, id2, lv_id);
	}
	
	private void buildWeek(int year, int month, int day)
	{
		GregorianCalendar cal = new GregorianCalendar();
		// Four minimal days plus the chosen first weekday set week numbering; Monday with four
		// days is the ISO 8601 rule.
		cal.setMinimalDaysInFirstWeek(4);

		if (firstDOWMonday)
			cal.setFirstDayOfWeek(Calendar.MONDAY);
		else
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
		
        cal.set(Calendar.YEAR, year);
        // E.g. month 3 becomes Calendar.MONTH 2, March; the calendar is then set to the first of
        // that month.
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DAY_OF_MONTH,1);
	}
	
	private void readEventsForWeek(GCalendarIds calendars, int year, int month, int day)
	{
		gThr.readDataWeek(year, month, day);
		// A fresh Thread is made each time, since a Java Thread can be started only once.
		thr = new Thread(gThr);
		thr.start();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {   
	    switch (item.getItemId()) {
	        case MENU_MONTH_VIEW:
	        	windowMonth();
	            return true;
	    }
	    return super.onMenuItemSelected(featureId, item);
	}
	
    void windowMonth()
    {
    }
    
	private void setEventsInWeek(ArrayList<HEvents> array)
	{
		evArrayHelper[] evHelper = new evArrayHelper[7];

		for (int i=0; i<array.size(); i++)
		{
			HEvents ev = array.get(i);
			// Day indices from the HEvents helpers are 1-based; subtracting one from the first
			// makes the loop cover 0-based slots, e.g. an event on days 2 to 4 lands in slots 1, 2
			// and 3.
			int evDayStart = ev.getFirstEventDayInWeek(dayOfWeek[0].calendar, true)-1;
			int evDayEnd = ev.getLastEventDayInWeek(dayOfWeek[0].calendar, true);
			for (int j=evDayStart; j<evDayEnd; j++)
			{
				// Slot lists are made only for days with events, so untouched days stay null and
				// get cleared below.
				if (evHelper[j] == null)
					evHelper[j] = new evArrayHelper();
				evHelper[j].addEvent(ev);				
			}
		}
		
		// Every day is set or cleared, so days that lost all their events don't keep showing old
		// rows.
		for (int i=0; i<7; i++)
		{
			if (evHelper[i] != null)
				dayOfWeek[i].setEventList(evHelper[i].getArray());
			else 
				dayOfWeek[i].clrEventList();
		}
	}
	
	class evArrayHelper
	{
		ArrayList<HEvents> evListForDay;
		public evArrayHelper()
		{
			evListForDay = new ArrayList<HEvents>();
		}
		
		public void addEvent(HEvents ev)
		{
			evListForDay.add(ev);
		}
		
		public ArrayList<HEvents> getArray()
		{
			return evListForDay;
		}
		
		
	}

	private class DayOfWeek
	{
		GregorianCalendar calendar;
		private ListView lv;
		private ArrayList<HEvents> eventArray = null;
		
		public DayOfWeek(GregorianCalendar date, int img_high_id, int img_low_id, int lv_id)
		{
			// Cloned so later changes to the caller's calendar don't move this day.
			calendar = (GregorianCalendar) date.clone();	            
			// Uses the Week activity's findViewById, so the layout must already be set when a
			// DayOfWeek is made.
			lv = (ListView) findViewById(lv_id);
		}
		
		public void setEventList(ArrayList<HEvents> array)
		{
			eventArray = array;
			// A new adapter replaces any earlier one on each call.
			lv.setAdapter(new DOWEventAdapter(Week.this, eventArray));
			recalcEvents();
		}

		public void clrEventList()
		{
			// Clears the stored list in place; the adapter from setEventList still holds this same
			// list, so it is told of the change.
			if (eventArray != null) {
				eventArray.clear();
				((DOWEventAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
			recalcEvents();
		}
		
	    public void recalcEvents() {
	    }
		
	}
	
	
	private class  DOWEventAdapter extends ArrayAdapter<HEvents> {
	   
		Activity context;
		ArrayList<HEvents> list;
		 	        
		DOWEventAdapter(Activity context, ArrayList<HEvents> list) {
			super(context, R.layout.week_event, list);	
		 	this.context = context;
		 	this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {    	
 			// A new row is inflated on each call, so nothing carries over from a recycled view.
 			LayoutInflater inflater = context.getLayoutInflater();
			View row=inflater.inflate(R.layout.week_event, null);

			HEvents event = list.get(position);
			
			GregorianCalendar time_start = event.getStartTime();			
			ImageView iv3 = (ImageView)row.findViewById(R.id.dom_icon3);
			iv3.setImageResource(R.drawable.icon_empty);

			String str;
			// All-day events show no time.
			if (event.getAllDay()) 
				str = "";
			else
			{
				if (clock24h)
				{
					String shour;
					// 24-hour times are zero-padded, e.g. 9:05 shows as 09:05.
					if (time_start.get(Calendar.HOUR_OF_DAY) < 10)
						shour = "0" + time_start.get(Calendar.HOUR_OF_DAY);
					else shour = time_start.get(Calendar.HOUR_OF_DAY)+"";
					
					String smin;
					if (time_start.get(Calendar.MINUTE) < 10)
						smin = "0" + time_start.get(Calendar.MINUTE);
				    else smin = time_start.get(Calendar.MINUTE)+"";

					str = shour + ":" + smin; 
				}
				else
				{
					String shour;
					String ampm;
					// The 12-hour form uses a one-letter suffix and no hour padding: 0 becomes
					// 12a, 12 becomes 12p, 15:07 becomes 3:07p.
					int curr_hour24 = time_start.get(Calendar.HOUR_OF_DAY); 
					if (curr_hour24 == 0)
					{
						shour = "12";
						ampm = "a";
					}
					else if (curr_hour24 < 12)
					{
						shour = ""+curr_hour24;
						ampm = "a";
					}
					else if (curr_hour24 == 12)
					{
						shour = ""+curr_hour24;
						ampm = "p";
					}
					else
					{
						shour = (curr_hour24 - 12)+"" ;
						ampm = "p";
					}
						
					
					String smin;
					if (time_start.get(Calendar.MINUTE) < 10)
						smin = "0" + time_start.get(Calendar.MINUTE);
				    else smin = time_start.get(Calendar.MINUTE)+"";

					str = shour + ":" + smin + ampm; 

				}
			}
	    	
			TextView tvcalendar = (TextView)row.findViewById(R.id.calendarColorDOM);
			tvcalendar.setBackgroundColor(event.getCalendarColor(calColorWWW));
			
			TextView tvtime = (TextView)row.findViewById(R.id.time_item);
			tvtime.setText(str);
			
			str = event.getTitle();
			TextView tvtitle = (TextView)row.findViewById(R.id.title_item);
			// All-day titles are capped at 225 pixels wide.
			if (event.getAllDay())
				tvtitle.setMaxWidth(225);
			
			// A title gets two lines only when there is no description to show below it.
			if (event.hasDesc())
				tvtitle.setMaxLines(1);
			else tvtitle.setMaxLines(2);
			tvtitle.setText(str);
			
			str = event.getDesc();
			TextView tvdescr = (TextView)row.findViewById(R.id.description_item);
			tvdescr.setMaxLines(1);
			tvdescr.setText(str);
			
			ImageView iv1 = (ImageView)row.findViewById(R.id.dom_icon1);
			if (event.hasAlarms())
				iv1.setImageResource(R.drawable.a_icon_alarm);
			else
				iv1.setImageResource(R.drawable.icon_empty);

			ImageView iv2 = (ImageView)row.findViewById(R.id.dom_icon2);
			if (event.isRecurrent())
				iv2.setImageResource(R.drawable.a_icon_recc);
			else
				iv2.setImageResource(R.drawable.icon_empty);

			
			return(row);
	     
		}
	}	
		
}
