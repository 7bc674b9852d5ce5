package com.velnero.calendar;

import java.io.Serializable;

import android.text.util.Linkify;

/**
 * Serializable storage of the application configuration
 *
 */
public class Config implements Serializable {
    /**
     * Number of available themes
     */
    private static final int THEME_MAX = 2;

    // Ensure that the serialized values do not change
    static final long serialVersionUID = 115770988209354L;

    /**
     * Flag for title bar
     */
    boolean titleBarShown = true; // default, shown

    /**
     * This defaults to false, so setTheme and setTitleBarShown keep their defaults until this flag
     * is set.
     */
    private boolean antic;
    private boolean backButtonCancels = false; // default

    /**
     * Clock type: 24h / AM/PM
     */
    private boolean clock24h = true; // default 24h
    
    private boolean dayFirst = true; // default day first

    /**
     * String to use as a spacer for date fields, e.g. hyphen or full-stop
     */
    private String dateSpacer = "."; // default full-stop

    /**
     * Whether web pages are shown in a different colour
     */
    private boolean calendarColorWWW = true; // default to WWW color
    
    /**
     * Definition of what is linkable
     */
    private int linksEmail = 0; // default to off
    private int linksPhone = 0; // default to off
    private int linksWWW = 0;   // default to off
    private int linksMap = 0;   // default to off
    
    /*
     * Theme to use
     */
    private int theme;

    /**
     * First day of week to show in calendar
     */
    private boolean firstDOWMonday = true; // default Monday

    /**
     * Font sizes for month and day views
     */
    private int fontMonthTitle = 14;
    private int fontMonthDesc = 10;
    private int fontDayTitle = 14;
    private int fontDayDesc = 10;
    
    /**
     * These defaults apply until setScreenWidth and setScreenHeight are called.
     */
    private int screenWidth = 240;
    private int screenHeight = 480;
    
    private boolean realOnTime = false;

    public void setDateConfig(boolean c24h, boolean dFirst, String spacer) {
        clock24h = c24h;
        dayFirst = dFirst;
        dateSpacer = spacer;
    }
    
    /**
     * Set linkify
     * @param email
     * @param phone
     * @param www
     * @param map
     */
    public void setLinkify(boolean email, boolean phone, boolean www,
            boolean map) {
        // Store the Linkify constant rather than a boolean, so the mask can be built directly from
        // the fields.
        if (email) {
            linksEmail = Linkify.EMAIL_ADDRESSES;
        } else {
            linksEmail = 0;
        }
        if (phone) {
            linksPhone = Linkify.PHONE_NUMBERS;
        } else {
            linksPhone = 0;
        }
        if (www) {
            linksWWW = Linkify.WEB_URLS;
        } else {
            linksWWW = 0;
        }
        if (map) {
            linksMap = Linkify.MAP_ADDRESSES;
        } else {
            linksMap = 0;
        }
    }

    /**
     * @return if any link types are enabled
     */
    public boolean doLinks() {
        // Since each field is 0 or a distinct non-zero flag, this matches getLinkifyMask() != 0.
        return linksEmail != 0 || linksPhone != 0 || linksWWW != 0 || linksMap != 0;
    }

    /**
     * @return bit mask of link types to enable
     */
    public int getLinkifyMask() {
        // Each field holds either 0 or its own Linkify constant, so OR-ing them gives a valid
        // mask. For example, email plus www gives EMAIL_ADDRESSES | WEB_URLS = 2 | 1 = 3.
        return linksEmail | linksPhone | linksWWW | linksMap;
    }

    /**
     * @param def
     *            true if web pages are to be shown in different colour
     */
    public void setCalendarColorWWW(boolean def) {
        calendarColorWWW = def;
    }
    
    public boolean getClock24h() {
        return clock24h;
    }
    
    public boolean getDayFirst() {
        return dayFirst;
    }
    
    public String getDateSpacer() {
        return dateSpacer;
    }

    /**
     * @return true if web pages are to be shown in different colour
     */
    public boolean getCalendarColorWWW() {
        return calendarColorWWW;
    }
    
    /**
     * @param monday true if the week starts on Monday
     */
    public void setFirstDOWMonday(boolean monday) {
        firstDOWMonday = monday;
    }
    
    /**
     * @return true if the week starts on Monday
     */
    public boolean isFirstDOWMonday() {
        return firstDOWMonday;
    }
    
    public void setFontMonth(int title, int desc) {
        fontMonthTitle = title;
        fontMonthDesc = desc;
    }
    
    public int getFontMonthTitle() {
        return fontMonthTitle;
    }
    
    public int getFontMonthDesc() {
        return fontMonthDesc;
    }
    
    public void setFontDay(int title, int desc) {
        fontDayTitle = title;
        fontDayDesc = desc;
    }
    
    public int getFontDayTitle()  {
        return fontDayTitle;
    }
    
    public int getFontDayDesc() {
        return fontDayDesc;
    }
    
    public void setScreenWidth(int width) {
        screenWidth = width;
    }
    
    public void setScreenHeight(int height) {
        screenHeight = height;
    }
    
    public int getScreenWidth() {
        return screenWidth;
    }
    
    public int getScreenHeight() {
        return screenHeight;
    }
    
    public void setRealOnTime(boolean val) {
        realOnTime = val;
    }
    
    public boolean isRealOntime() {
        return realOnTime;
    }
    
    public void setBackButtonCancels(boolean val) {
        backButtonCancels = val;
    }
    
    public boolean getBackButtonCancels() {
        return backButtonCancels;
    }
    
    /**
     * @param anticFlag
     */
    public void setAnticFlag(boolean anticFlag) {
        antic = anticFlag;
    }
    
    /**
     * @return antic flag
     */
    public boolean getAnticFlag() {
        return antic;
    }

    /**
     * This always returns true and has no stored field behind it.
     */
    public boolean getLocalesFromSystem() {
        return true;
    }
    
    /**
     * @param nTheme
     */
    public void setTheme(int nTheme) {
        // The theme is accepted only while the antic flag is set and the value is 0 to THEME_MAX -
        // 1 (0 or 1). Anything else, including a valid value with the flag clear, resets it to 0.
        // The flag is read at call time, so setAnticFlag must come first. Clearing the flag later
        // does not reset a stored theme.
        if (antic && nTheme >= 0 && nTheme < Config.THEME_MAX) {
            theme = nTheme;
        }
        else {
            theme = 0; // invalid theme, use the default
        }
    }
    
    /**
     * @return app theme
     */
    public int getTheme() {
        return theme;
    }

    public void setTitleBarShown(boolean value) {
        // Like setTheme, this depends on the antic flag already being set. Without it the title
        // bar is forced back to shown.
        if (antic) {
            titleBarShown = value;
        }
        else { // Default to title bar shown
            titleBarShown = true;
        }
    }
    
    public boolean getTitleBarShown() {
        return titleBarShown;
    }
}
