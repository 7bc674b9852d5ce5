/*
 * The dialog is built in two steps: the constructor keeps the handler and removes the title, and
 * onCreate loads the selectdate layout, sets the picker to today and wires both buttons. Only OK
 * reaches the handler, through finishOK.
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
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Title-less dialog for picking a date, starting at today. OK posts MSG_GOTO_DATE with the chosen
 * date as a GregorianCalendar to the handler given at construction; Cancel only dismisses.
 */
public class GoToDate extends Dialog {

	public static final int MSG_GOTO_DATE = 2;
	private Handler handler;

	private DatePicker dpGoToDate;
	private Button btnOK;
	private Button btnCancel;

	public GoToDate(Context context, Handler callback) {
		super(context);
		// Window features must be requested before any content is set, so this runs here, ahead of
		// setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectdate);

		dpGoToDate = (DatePicker) findViewById(R.id.dpGoToDate);
		GregorianCalendar today = new GregorianCalendar();
		dpGoToDate.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		btnOK = (Button) findViewById(R.id.btnGoToOK);
		btnCancel = (Button) findViewById(R.id.btnGoToCancel);

		btnOK.setOnClickListener(new OKListener());
		btnCancel.setOnClickListener(new CancelListener());
	}

	private void finishOK() {
		// DatePicker counts months from 0, as GregorianCalendar does.
		Message msg = new Message();
		msg.what = MSG_GOTO_DATE;
		// The time of day is midnight in the default time zone: a pick of 5 March gives 5 March
		// 00:00:00.000.
		msg.obj = new GregorianCalendar(dpGoToDate.getYear(), dpGoToDate.getMonth(), dpGoToDate.getDayOfMonth());
		handler.sendMessage(msg);
		// sendMessage only queues the message, so dismissing right after does not cancel it.
		dismiss();
	}

	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			finishOK();
		}
	}

	private class CancelListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			dismiss();
		}
	}
}
