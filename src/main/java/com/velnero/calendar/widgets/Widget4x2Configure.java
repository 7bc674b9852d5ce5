/*
 * Configures a 4x2 widget. It gets the widget id from the launching intent, requests a
 * WidgetService update for it, then returns OK and finishes at once. onActivityResult handles a
 * calendar-list result code. On OK it stores the calendars string under a per-widget key in a
 * private preferences file and sends a pending update intent. On cancel it shows a toast. Both
 * paths include the widget id in the result and finish.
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

public class Widget4x2Configure extends Activity
{
	public static final String PREFS_NAME = "Widget4x2Preferences";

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
		// An id missing from the extras becomes INVALID_APPWIDGET_ID. Missing extras leave the
		// field at 0.
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	
		// The cancel result comes first so that the host gets a cancel, and discards the widget,
		// if execution stops before the OK result below.
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
	
		WidgetService.fireUpdate(self, "widget_4x2", mAppWidgetId, "widget_4x2_cmd_update");
		
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the cancel result with OK, which finish returns to the host immediately.
        setResult(RESULT_OK, resultValue);
        finish();
	}
	
	/**
	 * Cancels the previous toast if it still exists, so repeated messages replace each other.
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
                // Relies on a serializable "calendars" extra in the returned intent. The key ends
                // with the widget id, for example "calendars3" for id 3, so each 4x2 widget has
                // its own entry.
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
                        // list is in place when the refresh is requested.
                        editor.commit(); // save the settings
                        
                        // Send an Update intent to the service to refresh the widget with
                        // the new calendars list
                        PendingIntent updatepending = 
                        	WidgetService.makeControlPendingIntent(
                        			self, "widget_4x2", mAppWidgetId, "widget_4x2_cmd_update");
                        // A canceled pending intent only prints the exception, and the OK result
                        // is returned anyway.
                        try{
                              updatepending.send();
                        } catch (CanceledException e) 
                        {
							e.printStackTrace();
                        }

                        setResult(RESULT_OK, resultValue);
                		finish();
                        
                        break;

                // Result codes outside OK and CANCELED are not handled, so no result is set and
                // the activity remains open.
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
