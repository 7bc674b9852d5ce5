/*
 * A WidgetProvider set up with "widget_4x1" and "widget_4x1_cmd_update"; everything else is
 * inherited.
 */
package com.velnero.calendar.widgets;

public class Widget4x1Provider extends WidgetProvider {
	public Widget4x1Provider() {
		super("widget_4x1", "widget_4x1_cmd_update");
	}
}
