/*
 * A WidgetProvider set up with "widget_4x1a" and "widget_4x1a_cmd_update"; everything else is
 * inherited.
 */
package com.velnero.calendar.widgets;

public class Widget4x1aProvider extends WidgetProvider {
	public Widget4x1aProvider() {
		super("widget_4x1a", "widget_4x1a_cmd_update");
	}
}
