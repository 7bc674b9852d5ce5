package com.velnero.calendar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The calendars read from the provider, in provider order; passed between the screens as the
 * extra "calendars". toString() gives records "A5,<id>,<name>,<color>,<selected 1/0>,<access>;"
 * that GCalendarIds(String) reads back.
 */
public class GCalendarIds implements Serializable {
	static final long serialVersionUID = 11589L;

	private static final String RECORD_TAG = "A5";

	private ArrayList<HCalendars> list = new ArrayList<HCalendars>();

	public GCalendarIds() {
	}

	public GCalendarIds(String s) {
		for (String record : s.split(";")) {
			String[] f = record.split(",");
			if (f.length == 6 && f[0].equals(RECORD_TAG))
				add(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[5]), f[4].equals("1"));
		}
	}

	public void add(String id, String name, int color, int access, boolean selected) {
		list.add(new HCalendars(id, name, color, access, selected, list.size()));
	}

	/**
	 * The selected calendars; without the read-only ones when withReadOnly is false.
	 */
	public ArrayList<HCalendars> getActiveCalendars(boolean withReadOnly) {
		ArrayList<HCalendars> active = new ArrayList<HCalendars>();
		for (HCalendars cal : list) {
			if (cal.isSelected() && (withReadOnly || !cal.isCalendarRO()))
				active.add(cal);
		}
		return active;
	}

	public ArrayList<String> getActiveCalendarsNames(boolean withReadOnly) {
		ArrayList<String> names = new ArrayList<String>();
		for (HCalendars cal : getActiveCalendars(withReadOnly))
			names.add(cal.getName());
		return names;
	}

	/**
	 * The number of selected calendars that can be written.
	 */
	public int getCalendarsRW() {
		return getActiveCalendars(false).size();
	}

	public ArrayList<String> getArrayIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (HCalendars cal : list)
			ids.add(cal.getId());
		return ids;
	}

	public boolean isActive(int idx) {
		return list.get(idx).isSelected();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (HCalendars cal : list) {
			s.append(RECORD_TAG).append(',').append(cal.getId()).append(',').append(cal.getName())
			 .append(',').append(cal.getCalendarColor(true)).append(',').append(cal.isSelected() ? "1" : "0")
			 .append(',').append(cal.getAccessMode()).append(';');
		}
		return s.toString();
	}
}
