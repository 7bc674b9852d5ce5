/*
 * Shows a dialog with no title and two buttons, and reports the choice to the Handler given at
 * construction. onCreate sets the layout, colours its views and attaches one listener to each
 * button. A click sends a Message whose what is MSG_PERMISSION_NO_EXIT or
 * MSG_PERMISSION_TRY_AGAIN, then dismisses the dialog.
 */
package com.velnero.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PermissionDialog extends Dialog {
	
	Context ctx = null;
	
	/**
	 * Values placed in Message.what so the receiving Handler can tell which button was pressed.
	 */
	public static final int MSG_PERMISSION_NO_EXIT = 1;
	public static final int MSG_PERMISSION_TRY_AGAIN = 2;
	private Handler handler;
	
	private Button btnNoExit;
	private Button btnTryAgain;
	
	private int textColorLabel;
	
	
	
	public PermissionDialog(Context context, Handler callback) {
		super(context);
		// The window feature has to be requested before setContentView, which runs later in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		ctx = context;
		handler = callback;
	}
	

	
	/**
	 * Looks views up by id, so it works only after setContentView has inflated the layout.
	 */
	private void initIdentViews(){
		
		Resources res = ctx.getResources();
		
		RelativeLayout rlTmp = null;
		TextView tvTmp = null;		
		
		rlTmp = (RelativeLayout) findViewById(R.id.rlPermDialogMain);
		rlTmp.setBackgroundResource(R.drawable.c_bkg_default);
			
		textColorLabel = res.getColor(R.color.my_grey_dark);
	
		
		tvTmp = (TextView)findViewById(R.id.tvCannotRun1);
		tvTmp.setTextColor(textColorLabel);
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.permdialog);
		
		initIdentViews();
		
		btnNoExit = (Button) findViewById(R.id.btnNoExit);
		btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
		
		btnNoExit.setOnClickListener(new NoExitListener());
		btnTryAgain.setOnClickListener(new TryAgainListener());		
	}
	
	private void finishNoExit(){
		Message msg = new Message();
		msg.what = MSG_PERMISSION_NO_EXIT;
		// sendMessage queues the message on the handler's thread, so the caller reacts after this
		// click handler has returned.
		handler.sendMessage(msg);
		dismiss();
	}
	
	private void finishTryAgain(){
		Message msg = new Message();
		msg.what = MSG_PERMISSION_TRY_AGAIN;
		handler.sendMessage(msg);
		dismiss();
	}
	
	
	private class NoExitListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			finishNoExit();
			
		}
	}
	
	private class TryAgainListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			finishTryAgain();
		}
	}
	

}
