/*
 * A WidgetProvider set up with "widget_3x1" and "widget_3x1_cmd_update"; everything else is
 * inherited.
 */
package com.velnero.calendar.widgets;

public class Widget3x1Provider extends WidgetProvider {
	public Widget3x1Provider() {
		super("widget_3x1", "widget_3x1_cmd_update");
	}
}
