/*
 * Lists the phone's calls from the last seven days, newest first, and lets the user pick one
 * through a context menu. onCreate copies each call-log row into a LogEntry in logArray and closes
 * the cursor. CallLogAdapter then draws the rows from that list in the theme's text colour.
 * Choosing "add call event" returns the row's number, name, duration and formatted time as
 * RESULT_OK extras and finishes. Leaving any other way gives the caller RESULT_CANCELED.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * This activity display the call log of the activated phone
 * 
 *
 */
public class CallLog extends Activity
{
    /**
     * Offset by 100 from Menu.FIRST so the context item id differs from MENU_MONTH_VIEW in the
     * options menu.
     */
    private static final int CTX_MENU_CALL_EV = Menu.FIRST + 100;
    private static final int MENU_MONTH_VIEW = Menu.FIRST;
    
	private ListView lvCallList;
	private Cursor cursor;
	private ArrayList<LogEntry> logArray = null;
	
	/**
	 * Set by initIdentViews and read by every adapter row, so the theme must be applied before
	 * rows are drawn.
	 */
	private int textColor;
	
	// parameters from preferences
	private boolean clock24h;
	private boolean dayFirst;
	private String dateSpacer;
	
	/**
	 * Only themes 0 and 1 are handled; any other value leaves the views as laid out and textColor
	 * at its default of 0.
	 */
	private void initIdentViews( int Theme, boolean titleBarShown )
	{
		Resources res = getResources();

		switch( Theme )
		{
		case 0: // a
			ImageView tmpImageView = (ImageView) findViewById( R.id.titleBar );
			if( titleBarShown ) tmpImageView.setImageResource( R.drawable.a_titlebar );
			else tmpImageView.setImageResource( R.drawable.a_titlebar_null );		
			LinearLayout tmpLl1 = (LinearLayout) findViewById(R.id.llCalLogMain);
			tmpLl1.setBackgroundResource(R.drawable.a_bkg_default);
			
			textColor=res.getColor(R.color.my_white_dark);
			TextView tmpText = (TextView) findViewById(R.id.tvCallogInfo0); 
			tmpText.setTextColor(textColor);
			
			break;
			
		case 1: // c
			tmpImageView = (ImageView) findViewById( R.id.titleBar );
			if( titleBarShown ) tmpImageView.setImageResource( R.drawable.c_titlebar );
			else tmpImageView.setImageResource( R.drawable.c_titlebar_null );		
			tmpLl1 = (LinearLayout) findViewById(R.id.llCalLogMain);
			tmpLl1.setBackgroundResource(R.drawable.c_bkg_default);
			
			textColor=res.getColor(R.color.my_black_light);
			tmpText = (TextView) findViewById(R.id.tvCallogInfo0); 
			tmpText.setTextColor(textColor);
			
			break;
		}

		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.callog);
		lvCallList = (ListView) findViewById(R.id.lvCallList);
		
		// Read once before the loop because every row's date string is formatted with them.
		clock24h = Preferences.getPrefClock24();
		dayFirst = Preferences.getPrefDayFirst();
		dateSpacer = Preferences.getPrefDateSpacer();
		
		initIdentViews(Preferences.getPrefTheme(),Preferences.getPrefShowTitlebar());
		
		// display last 7 days
		GregorianCalendar weekAgo = new GregorianCalendar();
		// 168 hours is 7 days of 24 hours back from now.
		weekAgo.add(GregorianCalendar.HOUR_OF_DAY, -168);
		
		logArray = new ArrayList<CallLog.LogEntry>();
		
		// The selection keeps rows newer than that instant in milliseconds, and "date DESC" puts
		// the newest first; the null projection returns all columns.
		cursor = getContentResolver().query( Calls.CONTENT_URI, null, "date>"+weekAgo.getTimeInMillis(), null, "date DESC");
		
		lvCallList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	         @Override
	         public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	             menu.setHeaderTitle(R.string.select_option);
	             menu.add(1, CTX_MENU_CALL_EV, 0, R.string.add_call_event);
	         }
		});
		

        while( cursor.moveToNext() ) {
            GregorianCalendar date = new GregorianCalendar();
            
            String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME ));      
            String duration = cursor.getString(cursor.getColumnIndex(Calls.DURATION));

            long timeInMilis = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
            date.setTimeInMillis(timeInMilis);

            // Calls from today show only the time; older ones get the date in front, e.g. a call
            // from yesterday becomes date, comma, time.
            String dateStr = DateHelper.getTimeFormatted(date,clock24h);
            if( !DateUtils.isToday(timeInMilis) ) 
        	{
                // add also the datum
            	dateStr =  DateHelper.getDateFormatted(date,dayFirst,dateSpacer) + ", " + dateStr;
        	}

            
            int type = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            logArray.add(new LogEntry(type,number,name,duration,dateStr));
        }
        
        // Closed right after copying; the list and the context menu work only from logArray
        // afterwards.
        cursor.close();
        
        // add all the data here
        lvCallList.setAdapter(new CallLogAdapter(this, logArray));

	}	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case CTX_MENU_CALL_EV:
        	Intent result = new Intent();
    		AdapterView.AdapterContextMenuInfo menuInfoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		// The menu position indexes logArray directly, because the adapter shows logArray in
    		// the same order.
    		String num = logArray.get(menuInfoEdit.position).number;
    		String name = logArray.get(menuInfoEdit.position).name;
    		String time = logArray.get(menuInfoEdit.position).dateStr;
    		String duration = logArray.get(menuInfoEdit.position).duration;
    		
			result.putExtra("call_log_number", num);
			result.putExtra("call_log_name", name);
			result.putExtra("call_log_duration", duration);
			result.putExtra("call_log_time", time);
			// The extra keys match those CalendarMain reads for REQ_CODE_ADD_CALL_LOG; time
			// carries the already formatted date string, not a timestamp.
			setResult(RESULT_OK, result);
			finish();
	        return true;
	
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu( menu );
		menu.add(0, MENU_MONTH_VIEW, 0,R.string.month_view).setIcon(R.drawable.ic_menu_month);
		return true;
	}


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) 
        {
            case MENU_MONTH_VIEW:
                // Returning true marks the item as handled, so the superclass does not process it.
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }    
	/**
	 * One call-log row, holding the values copied from the cursor, with the date already formatted
	 * for display.
	 */
	class LogEntry {
		int type;
		String name;
		String number;
		String duration;
		String dateStr;
		
		public LogEntry( int type, String number, String name, String duration, String dateStr)
		{
			this.type= type;
			this.name = name;
			this.number = number;
			this.duration = duration;
			this.dateStr = dateStr;
		}
	}
	
	public class CallLogAdapter extends ArrayAdapter<LogEntry> {
		ArrayList<LogEntry> list;
		Activity context;
		
	    public CallLogAdapter(Activity context, ArrayList<LogEntry> list) {
	        super(context,R.layout.callog_item,list);

	        this.context=context;
	        this.list=list;
	    }
	    
	    /**
	     * Each row is coloured with the activity's textColor, gets an icon by call type, and shows
	     * the name, duration and date string.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row;
	        row=context.getLayoutInflater().inflate(R.layout.callog_item,null);

	        LogEntry log;
	        log=list.get(position);
	         
	        TextView callogNumberName = (TextView) row.findViewById(R.id.callogNumberName);
	        callogNumberName.setTextColor(textColor);
	        TextView callogDuration = (TextView) row.findViewById(R.id.callogDuration);
	        callogDuration.setTextColor(textColor);
	        TextView callogDateTime = (TextView) row.findViewById(R.id.callogDateTime);
	        callogDateTime.setTextColor(textColor);	        
	        ImageView icon = (ImageView) row.findViewById(R.id.callogIcon);
	        
            // Types other than incoming, outgoing and missed get no icon set by this code.
            switch (log.type) {
            case Calls.INCOMING_TYPE:
                icon.setImageResource(R.drawable.call_inc);
            	break;
            case Calls.OUTGOING_TYPE:
                icon.setImageResource(R.drawable.call_out);
            	break;
            case Calls.MISSED_TYPE:
                icon.setImageResource(R.drawable.call_missed);
            	break;
            }
	        
            // The cached name is null for numbers without a stored name, so the number is shown
            // instead.
            if( log.name != null )
            	callogNumberName.setText(log.name);
            else callogNumberName.setText(log.number);
	        
            String duration = log.duration;
            callogDuration.setText(duration);
            callogDateTime.setText(log.dateStr);

	        return row;
	    }
	}	

}
