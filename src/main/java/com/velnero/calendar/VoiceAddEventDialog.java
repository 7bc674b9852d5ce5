/*
 * Title-less dialog that shows the recognized phrase with OK, Again and Cancel buttons. Each
 * button sends its MSG_VOICE_EVENT_ADD_* code as the what of a new Message to the handler passed
 * in, then dismisses the dialog, leaving the decision to the owner. The background is chosen from
 * the theme preference when the dialog is created.
 */
package com.velnero.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VoiceAddEventDialog extends Dialog
{
	private Button btnOk;
	private Button btnAgain;
	private Button btnCancel;
	private TextView tvRecordedText;
	
	/**
	 * These codes are what the owner's handler switches on; changing one needs the matching case
	 * changed there.
	 */
	public static final int MSG_VOICE_EVENT_ADD_OK = 1;
	public static final int MSG_VOICE_EVENT_ADD_CANCEL = 2;
	public static final int MSG_VOICE_EVENT_ADD_AGAIN = 3;
	
	LinearLayout llChanges;
	
	Context ctx;
	private Handler handler;
	private String text;

	public VoiceAddEventDialog(Context context,  Handler handler, String text) 
	{			
		super(context);
		
		// Must be requested before the content view is set, so it is done here in the constructor
		// rather than in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.ctx = context;
		this.handler = handler;
		// Kept until onCreate, where it fills the text view.
		this.text = text;
	}
	
	private void initIdentViews(int theme)
	{
		RelativeLayout tmpRelView;
	
		tmpRelView = (RelativeLayout)findViewById(R.id.rlVoiceEventAddDialogMain);
		
		// Theme 1 uses the c background; every other value, including unknown ones, uses the a
		// background.
		switch(theme)
		{
	        default:
	        	tmpRelView.setBackgroundResource(R.drawable.a_bkg_default);
   		break;
   		case 1:
   			tmpRelView.setBackgroundResource(R.drawable.c_bkg_default); 
     	break;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.voice_ev_add_dialog);
    	// Called after setContentView, since findViewById in initIdentViews needs the inflated
    	// layout.
    	initIdentViews(Preferences.getPrefTheme());
    	
        btnOk = (Button)findViewById(R.id.btnOK);
        btnAgain = (Button)findViewById(R.id.btnAgain);
        btnCancel = (Button)findViewById(R.id.btnCancel);
    	tvRecordedText = (TextView)findViewById(R.id.recordedText);
    	    	
    	tvRecordedText.setText(text);
    	    	
    	 // set button listeners    	
		btnOk.setOnClickListener(new OKListener());
		btnAgain.setOnClickListener(new AgainListener()); 
		btnCancel.setOnClickListener(new CancelListener()); 
		
    }
	
	private void finishOK()
	{
		Message msg = new Message();
		msg.what = MSG_VOICE_EVENT_ADD_OK;
        // sendMessage only queues the message, so the handler acts on it after this click has been
        // processed, not during this call.
        handler.sendMessage(msg);
		dismiss();
	}
	
	private void finishAgain()
	{
		Message msg = new Message();
		msg.what = MSG_VOICE_EVENT_ADD_AGAIN;
        handler.sendMessage(msg);
		dismiss();
	}
	
	private void finishCancel()
	{
		Message msg = new Message();
		msg.what = MSG_VOICE_EVENT_ADD_CANCEL;
        handler.sendMessage(msg);
		dismiss();		
	}
	
	/**
	 * Each listener only forwards to its finish method.
	 */
	private class OKListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finishOK();
		}
	}
	
	private class AgainListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finishAgain();
		}
	}
	
	private class CancelListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finishCancel();
		}
	}
}
