package com.velnero.calendar;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Reads the events of a month or a week off the UI thread. The caller sets the request with
 * readDataMonth or readDataWeek and then runs this object on a new Thread. The handler gets
 * MSG_EVENTS_READ with the list of events, then MSG_READ_END.
 */
public class GCalendarThread implements Runnable {

	public static final int MSG_EVENTS_READ = 99;
	public static final int MSG_READ_END = -2;

	private static final int READ_MONTH = 0;
	private static final int READ_WEEK = 1;

	private GCalendar gcal;
	private Handler handler;

	private int readMode;
	private int year, month, day;

	public GCalendarThread(GCalendar gcal, Handler handler) {
		this.gcal = gcal;
		this.handler = handler;
	}

	/**
	 * @param month Month number, starting at 1
	 */
	public synchronized void readDataMonth(int year, int month) {
		readMode = READ_MONTH;
		this.year = year;
		this.month = month;
	}

	/**
	 * @param month Month number, starting at 1
	 * @param day First day of the week
	 */
	public synchronized void readDataWeek(int year, int month, int day) {
		readMode = READ_WEEK;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void run() {
		// The same object runs on several threads when reads overlap, so each run copies the
		// request and fills its own list.
		int mode, y, m, d;
		synchronized (this) {
			mode = readMode;
			y = year;
			m = month;
			d = day;
		}
		ArrayList<HEvents> events = new ArrayList<HEvents>();

		// Both messages are sent even when the read fails: the first hides the progress bar.
		try {
			if (mode == READ_WEEK) {
				gcal.readEventsForWeek(y, m, d, events);
			} else {
				gcal.readEventsForMonth(y, m, events);
			}
		} finally {
			Message msg = new Message();
			msg.what = MSG_EVENTS_READ;
			msg.obj = events;
			handler.sendMessage(msg);

			msg = new Message();
			msg.what = MSG_READ_END;
			handler.sendMessage(msg);
		}
	}
}
