/*
 * Loads color strings from a resource array and converts one, chosen by index, into a color int.
 */
package com.velnero.calendar;

import android.content.Context;
import android.graphics.Color;

public class CalendarColors {
	String colorvalues[];
	
	public CalendarColors(Context ctx) {
		colorvalues = ctx.getResources().getStringArray(R.array.colorvalues_array);
	}

	public int getLen() {
		return colorvalues.length;
	}

	public int getColorInt(int ix) {
		// Throws if ix is out of range or the string is not a parseable color.
		return Color.parseColor(colorvalues[ix]);
	}

}
