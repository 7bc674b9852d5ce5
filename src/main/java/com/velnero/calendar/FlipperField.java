package com.velnero.calendar;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * A number shown in a TextView that is stepped by drags on the touch field. The value, its limits
 * and its wrap-around are kept by the caller; this class shows the value and marks the field
 * while it is the one being stepped.
 */
public class FlipperField {

	private TextView tv;

	/**
	 * @param width The least width of the field, in characters
	 */
	public FlipperField(TextView tv, int width) {
		this.tv = tv;
		tv.setMinEms(width);
	}

	public void showValue(int value) {
		tv.setText(Integer.toString(value));
	}

	/**
	 * The field being stepped is underlined.
	 */
	public void setActive() {
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	public void setInactive() {
		tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}
}
