/*
 * Configures a 1x1 widget. It reads the widget id from the launching intent, asks WidgetService to
 * refresh that widget, then reports success to the host and closes straight away. onActivityResult
 * handles a calendar-list result code. On OK it stores the chosen calendars as a string under a
 * per-widget key in a private preferences file, then sends a pending update intent. On cancel it
 * shows a toast. Both paths return the widget id and finish.
 */
package com.velnero.calendar.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.velnero.calendar.GCalendarIds;

public class Widget1x1Configure extends Activity
{
	public static final String PREFS_NAME = "Widget1x1Preferences";

	private static final int REQ_CODE_CALENDAR_LIST = 1;

	private int mAppWidgetId;
	private Context self = this; 
	private GCalendarIds calendars;
	private Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// If the extras lack the id, INVALID_APPWIDGET_ID is used. With no extras at all, the
		// field keeps its default value of 0.
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	
		// A canceled result is set first. If anything fails before the OK result below, the host
		// receives a cancel and does not keep the widget.
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
	
		WidgetService.fireUpdate(self, "widget_1x1", mAppWidgetId, "update_1x1");
		
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // This replaces the earlier cancel result, and finish hands it to the host immediately.
        setResult(RESULT_OK, resultValue);
        finish();
	}
	
	/**
	 * Cancels any toast still showing, so that quick repeated calls replace it instead of queuing
	 * behind it.
	 */
	void showToast(String txt)
	{
        if(mToast != null)
        	mToast.cancel();

        mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
        mToast.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        
        switch (requestCode)
        {
        case REQ_CODE_CALENDAR_LIST:
                switch(resultCode){
                // Expects the returned intent to carry a serializable "calendars" extra. The key
                // combines that name with the widget id, so id 42 gives "calendars42" and each
                // placed widget keeps its own list.
                case RESULT_OK:
                        // Serialization
                        calendars = (GCalendarIds) intent.getExtras().getSerializable("calendars");   
                        
                        // Create a new SharedPreferences object in private mode, meaning only 
                        // the application associated with this object can access its content
                        SharedPreferences settings = self.getSharedPreferences(
                			PREFS_NAME, MODE_PRIVATE);
                        
                        // To be able to change the content of the object, edit it
                        SharedPreferences.Editor editor = settings.edit();
                        
                        // Content : key-value pairs
                        // appWidgetId ties to a widgetId allowing to use the same widget type
                        // more than one time
                        editor.putString("calendars"+mAppWidgetId, calendars.toString());                        

                        // commit writes synchronously before the update is sent, so the stored
                        // list is already saved when the refresh is requested.
                        editor.commit(); // save the settings
                        
                        // Send an Update intent to the service to refresh the widget with
                        // the new calendars list
                        PendingIntent updatepending = 
                        	WidgetService.makeControlPendingIntent(
                        		self, "widget_1x1", mAppWidgetId, "update_1x1");
                        // If the pending intent has been canceled, the exception is printed and
                        // the OK result is still returned.
                        try{
                              updatepending.send();
                        } catch (CanceledException e) 
                        {
							e.printStackTrace();
                        }

                        setResult(RESULT_OK, resultValue);
                		finish();
                        
                        break;

                // A result code other than OK or CANCELED matches neither case, so no result is
                // set and the activity stays open.
                case RESULT_CANCELED:
                		showToast("Canceled");

                        setResult(RESULT_CANCELED, resultValue);
                        finish();
                        break;
                }
                break;
        }
	}
}
