/*
 * Configuration activity for a 1x1 home-screen widget. onCreate reads the widget id, sets a
 * canceled result, asks WidgetService to update the widget, then replaces that with an OK result
 * and finishes at once, so no screen is shown. onActivityResult handles a calendar-list result. On
 * OK it saves the chosen calendars under a key built from the widget id, triggers an update and
 * returns OK; on cancel it shows a toast and returns canceled.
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

public class Widget1x1Configure extends Activity {
  
  public static final String PREFS_NAME = "Widget1x1Preferences";

  private static final int REQ_CODE_CALENDAR_LIST = 1;
  
  /**
   * The activity itself, kept as a Context for the service and preference calls.
   */
  private Context self = this; 
  private int mAppWidgetId;
  private Toast mToast;
  private GCalendarIds calendars;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // If the intent has no extras, mAppWidgetId keeps its field default of 0.
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
          AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    Intent cancelResultValue = new Intent();
    cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    // Setting a canceled result first means that if the activity stops before it reaches the OK
    // result, the host treats the configuration as canceled.
    setResult(RESULT_CANCELED, cancelResultValue);
    
    WidgetService.fireUpdate(self, "widget_1x1", mAppWidgetId, "update_1x1");
    
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_OK, resultValue);
    finish();
  }
  
  void showToast(String txt){
    // Cancelling the previous toast keeps messages from queuing up one after another.
    if (mToast != null) mToast.cancel();
    mToast = Toast.makeText(Widget1x1Configure.this, txt, Toast.LENGTH_SHORT);
    mToast.show();
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

    switch(requestCode){
    case REQ_CODE_CALENDAR_LIST:
      // Result codes other than OK and canceled set no result and leave the activity open.
      switch(resultCode){
      case RESULT_OK:
        calendars = (GCalendarIds) data.getExtras().getSerializable("calendars");
        SharedPreferences settings = self.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key is "calendars" plus the widget id, for example calendars7 for widget 7, so each
        // widget instance keeps its own selection.
        editor.putString("calendars"+mAppWidgetId, calendars.toString());
        editor.commit();
        
        PendingIntent updatepending = WidgetService.makeControlPendingIntent(self, "widget_1x1", mAppWidgetId, "update_1x1");
        try {
          // Sending the pending intent asks WidgetService to redraw with the saved calendars; if
          // the intent was canceled, only the stack trace is printed.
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
      }

    }
  }

}
