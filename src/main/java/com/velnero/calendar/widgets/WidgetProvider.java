package com.velnero.calendar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen end of one widget type: a placed widget gets the hourly update alarm and its id
 * registered in WidgetService's list, a removed one loses both. The widget name and update command
 * are those its configure activity sends.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
	private final String widgetName;
	private final String command;

	protected WidgetProvider(String widgetName, String command) {
		this.widgetName = widgetName;
		this.command = command;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds)
			WidgetService.setAlarm(context, widgetName, widgetId, command);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds)
			WidgetService.clrAlarm(context, widgetName, widgetId, command);
	}
}
