/*
 * Records a spoken phrase through the platform speech recognizer and saves it as a five-minute
 * calendar event. onCreate reads the target calendar, day choice, time, reminder and dialog flag
 * from string extras, then starts recognition. onActivityResult takes the first match and either
 * saves at once or shows VoiceAddEventDialog. That dialog's buttons come back as messages to
 * dialogHandler to save, record again or quit. The phrase is kept in recordedDescription between
 * the result and the dialog's answer.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class VoiceAddEvent extends Activity
{
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 4489;
	
    /**
     * Taken from the "calendar_id" extra and used as the id of the calendar the event is put in.
     */
    String calendar_id;
    String wname;
    /**
     * date_id picks the day in saveEvent (0 today, 1 tomorrow, 2 the day after, 3 to 9 the next
     * Monday through Sunday); reminder_min of -1 means no alarm.
     */
    int date_id, hour, min, reminder_min;
    /**
     * When true, the recognized text is shown for confirmation before saving.
     */
    boolean dialogFlag = false;
    
    private Toast mToast;
	/**
	 * Holds the latest recognition result until the dialog's OK message arrives.
	 */
	private String recordedDescription;
    
	/**
	 * Receives the dialog's button messages; a what value not listed falls into the OK branch and
	 * saves.
	 */
	public final Handler dialogHandler = new Handler() 
    {
    	@Override
        public void handleMessage(Message msg) 
        {
    		switch (msg.what) 
    		{
    			case VoiceAddEventDialog.MSG_VOICE_EVENT_ADD_CANCEL:
    			{
    				finish();
    				break;
    			}
    			case VoiceAddEventDialog.MSG_VOICE_EVENT_ADD_AGAIN:
    			{
    				// Records again; the activity stays open and the new result comes back through
    				// onActivityResult.
    				startVoiceRecognitionActivity();
    				break;
    			}
    			default:
    			case VoiceAddEventDialog.MSG_VOICE_EVENT_ADD_OK:
    			{
    				saveEvent(recordedDescription);
    				finish();
    				break;
    			}
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Start voice recognizer
        
        Bundle bundle =  getIntent().getExtras();
        calendar_id =  bundle.getString("calendar_id");
        wname =  bundle.getString("title");
        // time is expected as "H:MM", e.g. "9:30" gives hour 9 and min 30.
        String[] time_tab = bundle.getString("time").split(":");
        
        try {
        	date_id = Integer.parseInt(bundle.getString("date"));
	        hour = Integer.parseInt(time_tab[0]);
	        min = Integer.parseInt(time_tab[1]);
	        reminder_min = Integer.parseInt(bundle.getString("reminder_min"));
	        dialogFlag = ((Integer.parseInt(bundle.getString("dialog_flag")) == 1) ? true : false);
        } catch (NumberFormatException e) {
        	// Any unparsable number resets all five values together, even ones already parsed, so
        	// a bad reminder_min also drops the time back to 10:00 today with a 5-minute reminder
        	// and no dialog.
        	date_id = 0;
	        hour = 10;
	        min = 0;
	        reminder_min = 5;
	        dialogFlag = false;
        }

		// Recognition starts straight away; if no recognizer exists only a toast is shown and the
		// activity stays open.
		startVoiceRecognitionActivity();
    }
    


	private void showToast(String txt) 
    {
    	// Cancelling the previous toast keeps repeated messages from queueing behind each other.
    	if (mToast != null) 
    		mToast.cancel();
    	
        mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
        mToast.show(); 
    }
    
    private void startVoiceRecognitionActivity() 
    {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);		
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Only the best match is asked for, which is why onActivityResult reads index 0.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						"Gemini Calendar Voice Event");

		try {
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		} catch (ActivityNotFoundException ex) {
			showToast(getString(R.string.no_speech_recognition_in_device)); 
		}
	}
	
	/**
	 * Builds the event from the fields set in onCreate; an empty or null description saves
	 * nothing.
	 */
	private void saveEvent(String description)
	{
		HReminders reminders = new HReminders();

		// do not save empty description
		if ( TextUtils.isEmpty(description) == false )
		{
			HEvents event = new HEvents();
            GCalendar gcal = new GCalendar(this);

            // determine calendar for event
     		HCalendars calendar = new HCalendars(calendar_id, "default",0,700, true, 0);
     		event.setCalendar(calendar);
     			             			             			             			         
            // Create start and end date 
            GregorianCalendar dateStart = new GregorianCalendar();     
            // Start is today at the chosen hour and minute; seconds and milliseconds keep the
            // current clock values.
            dateStart.set(Calendar.HOUR_OF_DAY, hour);
            dateStart.set(Calendar.MINUTE, min);
            
            switch (date_id)
            {
            	case 0:
            		// Today do nothing
            	break;
            	
            	case 1:
            		// Tomorow
            		dateStart.add(Calendar.DATE, 1);
            	break;
            	
            	case 2:
            		// Day after tomorow
            		dateStart.add(Calendar.DATE, 2);
            	break;
            
            	// Weekday cases step forward a day at a time until the weekday matches, so if
            	// today is already that weekday the event stays today; e.g. case 3 on a Friday
            	// adds three days.
            	case 3:
            		// On next Monday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.MONDAY) 
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 4:
            		// On next Tuesday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.TUESDAY)
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 5:
            		// On next Wednesday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.WEDNESDAY)
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 6:
            		// On next Thursday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.THURSDAY)
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 7:
            		// On next Friday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.FRIDAY)
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 8:
            		// On next Saturday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.SATURDAY)
            			dateStart.add(Calendar.DATE, 1);
            	break;
            	case 9:
            		// On next Sunday
            		while(dateStart.get(Calendar.DAY_OF_WEEK) !=
            			Calendar.SUNDAY)
            			dateStart.add(Calendar.DATE, 1);
           		break;
            }

            // Cloned so adding to the end time leaves the start untouched; every voice event lasts
            // five minutes.
            GregorianCalendar dateEnd = (GregorianCalendar) dateStart.clone();
            dateEnd.add(GregorianCalendar.MINUTE, 5);

            event.initTimes(dateStart, dateEnd, false, false, false);

            // Long phrases are cut for the title, e.g. a 25-character phrase becomes its first 19
            // characters plus "...", while one of 20 or fewer is kept whole; the full phrase
            // always goes to the description.
            if ( description.length() > 20)
            	event.setTitle(description.substring(0, 19) + "...");
            else
            	event.setTitle(description);

			event.setDescription(description);
            
			// Create alarm if required
			if (reminder_min != -1)
			{
				// The reminder list is handed to executeAddEditEvent together with the event.
				reminders.addReminder(reminder_min);
				event.setHasAlarms(true);
			}
			else
				event.setHasAlarms(false);
			
			event.setHasAttendees(false);
			
			// Save event to data base and set to alarm if required
			gcal.executeAddEditEvent(event, reminders, null);
			gcal.displayMessage();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
		// Only the recognizer's request code is handled; a cancelled or failed recognition closes
		// the activity without saving.
		case VOICE_RECOGNITION_REQUEST_CODE: 
		{
			if (resultCode == RESULT_OK) 
			{
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				recordedDescription = matches.get(0);
				
				// With the dialog shown, the activity stays open and the decision arrives later
				// via dialogHandler.
				if (dialogFlag == true)
				{
					VoiceAddEventDialog veaDialog = new VoiceAddEventDialog(this, dialogHandler, recordedDescription);
					veaDialog.show();
				}
				else
				{
					saveEvent(recordedDescription);	
					super.onActivityResult(requestCode, resultCode, data);
                	finish();
				}
			}
			else
			{
                super.onActivityResult(requestCode, resultCode, data);
                finish();
			}
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
