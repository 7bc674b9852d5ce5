/*
 * Same as the 4x2 provider, but with the widget_voice_add name and its own update command.
 */
package com.velnero.calendar.widgets;

public class WidgetVoiceAddProvider extends WidgetProvider {
	public WidgetVoiceAddProvider() {
		super("widget_voice_add", "widget_voice_cmd_update");
	}
}
