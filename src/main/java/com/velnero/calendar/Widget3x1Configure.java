/*
 * Completes the configuration step for a 3x1 home-screen widget in one pass. onCreate reads the
 * widget id from the launching intent and asks WidgetService to refresh that widget. It accepts
 * the placement only when GeminiApp.getAnticFlag() is true; otherwise it shows a message and keeps
 * the cancelled result. onActivityResult handles a calendar list returned under request code 1 by
 * storing it for this widget, sending an update, and finishing.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class Widget3x1Configure extends Activity 
{
	/**
	 * Stays 0 when the intent has no extras at all, and becomes INVALID_APPWIDGET_ID when extras
	 * exist but lack the id.
	 */
	private int mAppWidgetId;
	private Context self = this;
	private Toast mToast;
	private GCalendarIds calendars;
	/**
	 * Preference keys in this file are "calendars" followed by the widget id, so widget 42 is
	 * stored under "calendars42".
	 */
	public static final String PREFS_NAME = "Widget3x1Preferences";
	private static final int REQ_CODE_CALENDAR_LIST = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The cancelled result is set first, so the host sees a cancellation unless a later
		// setResult replaces it. By the AppWidgetManager contract, a cancelled configure result
		// makes the host drop the new widget.
		setResult(RESULT_CANCELED, resultValue);
		WidgetService.fireUpdate(self, "widget_3x1", mAppWidgetId, "widget_3x1_cmd_update");
		Intent resultValue2 = new Intent();
		resultValue2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// only the registered version may place this widget
		if (GeminiApp.getAnticFlag()){
			// Replaces the cancelled result; when the flag is false, RESULT_CANCELED stays in
			// force.
			setResult(RESULT_OK, resultValue2);
		}else{
			showToast(getString(R.string.widget_for_registered_version));
		}
		finish();
	}
	void showToast(String txt) {
		// Cancelling the previous toast stops rapid messages from queuing behind each other.
		if (mToast != null) mToast.cancel();
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		PendingIntent updatepending = null;
	    switch(requestCode) {
	        case REQ_CODE_CALENDAR_LIST:
	            switch(resultCode) {
	                case RESULT_OK:
	                	
	                	// Expects non-null data carrying a serialized GCalendarIds under the extra
	                	// "calendars".
	                	calendars = (GCalendarIds)data.getExtras().getSerializable("calendars");

	        			SharedPreferences settings = self.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putString("calendars"+mAppWidgetId, calendars.toString());
	        			// commit writes synchronously, so the list is stored before the update
	        			// below is sent.
	        			editor.commit();
	        			
        				updatepending = WidgetService.makeControlPendingIntent(self, "widget_3x1", mAppWidgetId, "widget_3x1_cmd_update");
        				try {
        					updatepending.send();
        				} catch (PendingIntent.CanceledException e) {
        					e.printStackTrace();
        				}
        				setResult(RESULT_OK, resultValue);
        				finish();
	        	        break;
	                case RESULT_CANCELED:
	                	showToast("Canceled");
	        			setResult(RESULT_CANCELED, resultValue);
	        			finish();
	                    break;
	               // Any other result code leaves both the result and the activity untouched.
	               default:

	            }
	            break;
	    }
	}
}
