/*
 * Configures a 3x1 widget. It takes the widget id from the launching intent, fires a WidgetService
 * update for it, then closes. It returns OK only when GeminiApp.getAnticFlag allows it; otherwise
 * it shows a message and leaves the cancel result. onActivityResult handles a calendar-list result
 * code. On OK it saves the calendars string under a per-widget key in its own preferences file and
 * sends a pending update intent. On cancel it shows a toast.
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
import com.velnero.calendar.GeminiApp;
import com.velnero.calendar.R;

public class Widget3x1Configure extends Activity
{
	public static final String PREFS_NAME = "Widget3x1Preferences";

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
		// When the extras lack the id, INVALID_APPWIDGET_ID is stored. When there are no extras,
		// the field stays 0.
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	
		// The cancel result is set early so that it is what the host gets unless the OK result
		// below is set.
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
	
		// The update is fired before the flag check, so it is sent whichever result follows.
		WidgetService.fireUpdate(self, "widget_3x1", mAppWidgetId, "widget_3x1_cmd_update");
		
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		
		// Only when the flag is true is the OK result set. When it is false, the toast appears and
		// finish returns the earlier cancel result, so the host drops the widget.
		if (GeminiApp.getAnticFlag(this))
			setResult(RESULT_OK, resultValue);
		else
			showToast(getString(R.string.widget_for_registered_version));
        
		finish();
	}
	
	/**
	 * Cancels a toast still showing before the new one is made, so messages replace each other.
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
                // Needs a serializable "calendars" extra in the returned intent. The key appends
                // the widget id, for example "calendars7" for id 7, so several 3x1 widgets keep
                // separate lists.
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
                        // The synchronous commit happens before the update is sent, so the new
                        // list is saved before the refresh is requested.
                        editor.commit(); // save the settings
                        
                        // Send an Update intent to the service to refresh the widget with
                        // the new calendars list
                        PendingIntent updatepending = 
                        	WidgetService.makeControlPendingIntent(
                        			self, "widget_3x1", mAppWidgetId, "widget_3x1_cmd_update");
                        // A canceled pending intent only prints its exception, and the OK result
                        // below is still set.
                        try{
                              updatepending.send();
                        } catch (CanceledException e) 
                        {
							e.printStackTrace();
                        }

                        setResult(RESULT_OK, resultValue);
                		finish();
                        
                        break;

                // Result codes other than OK and CANCELED fall through both cases, so no result is
                // set and the activity is not finished.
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
