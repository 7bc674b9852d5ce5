package com.velnero.calendar;

import android.os.Debug;

public class SpeedTest {

	/**
	 * Trace file name used by the no-argument start.
	 */
	static String fileName = "geminical";	
	
	 // These methods are used to turn profiling on and off.
	public static void speedTestStart() {
		Debug.startMethodTracing(fileName);
	}
	
	public static void speedTestStart(String fname) {
		Debug.startMethodTracing(fname);
	}
	
	/**
	 * Ends the trace started by either speedTestStart overload.
	 */
	public static void speedTestEnd() {  
		Debug.stopMethodTracing();
	}
}
