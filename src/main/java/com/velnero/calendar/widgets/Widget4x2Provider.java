/*
 * Gives WidgetProvider the name and command it passes to WidgetService on every widget update and
 * deletion.
 */
package com.velnero.calendar.widgets;

public class Widget4x2Provider extends WidgetProvider {
	public Widget4x2Provider() {
		super("widget_4x2", "widget_4x2_cmd_update");
	}
}
