/*
 * A WidgetProvider set up with "widget_1x1" and "update_1x1"; everything else is inherited.
 */
package com.velnero.calendar.widgets;

public class Widget1x1Provider extends WidgetProvider {
	public Widget1x1Provider() {
		super("widget_1x1", "update_1x1");
	}
}
