/*
 * Serializable value holding one reminder: a delivery method code, a lead time in minutes, and the
 * moment the reminder fires. Each constructor and normalizeTime compute that moment as the event
 * time minus the lead time. The subtraction works on a copy of the event calendar, so the caller's
 * calendar is not changed. clone copies another reminder into this one.
 */
package com.velnero.calendar;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class Reminders implements Serializable {
    /**
     * The %s is filled, through String.format, with a provider authority to form the reminders
     * content URI.
     */
    public static final String CONTENT_URI_FORMAT = "content://%s/reminders";
    
    public static final int REMINDER_METHOD_DEFAULT = 0;
    public static final int REMINDER_METHOD_ALERT = 1;
    public static final int REMINDER_METHOD_EMAIL = 2;
    public static final int REMINDER_METHOD_SMS = 3;

    /**
     * Lead times in minutes; for example, 1440 is 24 × 60, one day before.
     */
    public static final int REMINDER_BEFORE_NONE = -1;
    public static final int REMINDER_BEFORE_ONTIME = 1;
    public static final int REMINDER_BEFORE_5MIN = 5;
    public static final int REMINDER_BEFORE_10MIN = 10;
    public static final int REMINDER_BEFORE_15MIN = 15;
    public static final int REMINDER_BEFORE_20MIN = 20;
    public static final int REMINDER_BEFORE_25MIN = 25;
    public static final int REMINDER_BEFORE_30MIN = 30;
    public static final int REMINDER_BEFORE_45MIN = 45;
    public static final int REMINDER_BEFORE_1HOUR = 60;
    public static final int REMINDER_BEFORE_1_5HOUR = 90;
    public static final int REMINDER_BEFORE_2HOUR = 120;
    public static final int REMINDER_BEFORE_3HOUR = 180;
    public static final int REMINDER_BEFORE_12HOUR = 720;
    public static final int REMINDER_BEFORE_1DAY = 1440;
    public static final int REMINDER_BEFORE_2DAY = 2880;
    public static final int REMINDER_BEFORE_7DAY = 10080;
    
    int method;
    int minutes;
    GregorianCalendar time;
    
    static final long serialVersionUID = 11588;
    
    public Reminders(int method, int minutes, GregorianCalendar evtime){
        this.method = method;
        this.minutes = minutes;
        if (evtime != null){
            this.time = (GregorianCalendar) evtime.clone();    
        } else {
            this.time = new GregorianCalendar();    
        }
        
        // Example: an event at 10:00 with minutes 15 gives 9:45. With REMINDER_BEFORE_NONE (-1),
        // the subtraction adds a minute, giving 10:01. A null event time starts from the current
        // time.
        this.time.add(GregorianCalendar.MINUTE, -minutes);
    }
    
    public Reminders(){
        this.method = Reminders.REMINDER_METHOD_ALERT;
        this.minutes = Reminders.REMINDER_BEFORE_ONTIME;
        
        this.time = new GregorianCalendar();    
        this.time.add(GregorianCalendar.MINUTE, -minutes);
    }
    
    /**
     * An overload taking a source, not Object.clone: it overwrites this instance and copies the
     * calendar so the two reminders do not share it.
     */
    public void clone (Reminders orig){
        this.method = orig.method;
        this.minutes = orig.minutes;
        this.time = (GregorianCalendar) orig.time.clone();
    }
    
    /**
     * Recomputes time from a new event time while keeping the method and lead time; time does not
     * change by any other path after construction.
     */
    public void normalizeTime(GregorianCalendar evtime){
        if (evtime != null){
            this.time = (GregorianCalendar) evtime.clone();    
        } else {
            this.time = new GregorianCalendar();    
        }
        
        this.time.add(GregorianCalendar.MINUTE, -this.minutes);
    }
   
}
