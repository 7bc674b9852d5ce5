/*
 * Turns recurrence rules written as iCalendar "KEY=VALUE;KEY=VALUE" text into a readable,
 * localized description, and builds such rule strings from user choices. For decoding, the
 * constructor splits the rule into key/value pairs and reads the date-format and locale
 * preferences. decodeRepetition then calls fillStates to copy each known key into its own field.
 * It appends a frequency phrase, then the BYDAY, BYMONTH, UNTIL and COUNT phrases, each filled
 * from a string-resource template. The static code* builders write WKST as "MO" or "SU" from
 * mondayfirst and leave out INTERVAL when the interval is below 2. codeUntilDate writes the
 * yyyyMMdd form that formatUntilDate reads back.
 */
package com.velnero.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ICalHelper {

	private static final String  TAG = "ICal";
	
	/**
	 * decodeRepetition returns an empty string unless this is true; the constructor sets it once
	 * parsing is done.
	 */
	private boolean nonstatic = false;
	/**
	 * Private copy of the constructor's date; its day of month, and for YEARLY its month, fill the
	 * MONTHLY and YEARLY text when the rule gives no BY parts.
	 */
	private GregorianCalendar curr_date = null;
	/**
	 * One array per ";"-separated part of the rule: index 0 is the key and index 1, when the part
	 * contains "=", is the value.
	 */
	private ArrayList<String[]> tmpArray = null;
	//tokens
	private String freq_state;
	/**
	 * Like freq_state above, each of these holds the raw value of its rule key after fillStates,
	 * or null when the key is absent.
	 */
	private String wkst_state;
	private String byday_state;
	private String bymonth_state;
	private String bymonthday_state;
	private String interval_state;
	private String until_state;
	private String count_state;
	
	/**
	 * Source of every localized template the decode methods format.
	 */
	private Context ctx;
	/**
	 * Passed to DateHelper whenever a weekday or month name is produced; read from preferences in
	 * the constructor.
	 */
	private boolean systemLocales = true;
	
	//date format preferences
	private boolean dayFirst;
	/**
	 * With dayFirst, formatUntilDate writes day, month, year; otherwise month, day, year, with
	 * this spacer between the parts.
	 */
	private String dateSpacer;
	
	
	
	/**
	 * The date is cloned so later changes by the caller do not move the day used in the monthly
	 * and yearly text. The rule is split into KEY=VALUE pairs, e.g. "FREQ=DAILY;INTERVAL=2" gives
	 * {"FREQ","DAILY"} and {"INTERVAL","2"}; an empty value stays, so "BYDAY=" gives {"BYDAY",""}.
	 * A null rule leaves the list empty, so decodeRepetition returns "".
	 */
	ICalHelper(String rawline, GregorianCalendar cur, Context ctx){
		
		tmpArray	= new ArrayList<String[]>();
		this.curr_date = (GregorianCalendar)cur.clone();
		
		if (rawline!=null){
			//parse string into array
			String[] tmp = rawline.split(";");
			for (String s:tmp){
				tmpArray.add(s.split("=", -1));
			}
		}
		nonstatic = true;
		
		// Preferences are read once here, so later preference changes do not affect text produced
		// by this instance.
		dayFirst = Preferences.getPrefDayFirst();
		dateSpacer = Preferences.getPrefDateSpacer();
		
		systemLocales = Preferences.getLocalesFromSystem();
		
		this.ctx = ctx;
	}
	
	/**
	 * Maps a two-letter iCalendar weekday code to its long localized name; anything else, such as
	 * a code with an ordinal still attached, yields a fixed marker string instead of a name.
	 */
	private String decodeDOW(String dow){
		String result = "";
		if (dow.equals("MO")){
			result = DateHelper.dowLong(Calendar.MONDAY,systemLocales);
		}else if (dow.equals("TU")){
			result = DateHelper.dowLong(Calendar.TUESDAY,systemLocales);
		}else if (dow.equals("WE")){
			result = DateHelper.dowLong(Calendar.WEDNESDAY,systemLocales);
		}else if (dow.equals("TH")){
			result = DateHelper.dowLong(Calendar.THURSDAY,systemLocales);
		}else if (dow.equals("FR")){
			result = DateHelper.dowLong(Calendar.FRIDAY,systemLocales);
		}else if (dow.equals("SA")){
			result = DateHelper.dowLong(Calendar.SATURDAY,systemLocales);
		}else if (dow.equals("SU")){
			result = DateHelper.dowLong(Calendar.SUNDAY,systemLocales);
		}else{
			result = "??1"; //unknown day of week
		}
		return result;
	}
	
	/**
	 * Only the exact strings "1" to "12" are matched, so "03" or a list like "1,2" yields the
	 * marker string rather than a month name.
	 */
	private String decodeMonth(String mon){
		String result = "";
		if (mon.equals("1")){
			result = DateHelper.monShort(Calendar.JANUARY,systemLocales);
		}else if (mon.equals("2")){
			result = DateHelper.monShort(Calendar.FEBRUARY,systemLocales);
		}else if (mon.equals("3")){
			result = DateHelper.monShort(Calendar.MARCH,systemLocales);
		}else if (mon.equals("4")){
			result = DateHelper.monShort(Calendar.APRIL,systemLocales);
		}else if (mon.equals("5")){
			result = DateHelper.monShort(Calendar.MAY,systemLocales);
		}else if (mon.equals("6")){
			result = DateHelper.monShort(Calendar.JUNE,systemLocales);
		}else if (mon.equals("7")){
			result = DateHelper.monShort(Calendar.JULY,systemLocales);
		}else if (mon.equals("8")){
			result = DateHelper.monShort(Calendar.AUGUST,systemLocales);
		}else if (mon.equals("9")){
			result = DateHelper.monShort(Calendar.SEPTEMBER,systemLocales);
		}else if (mon.equals("10")){
			result = DateHelper.monShort(Calendar.OCTOBER,systemLocales);
		}else if (mon.equals("11")){
			result = DateHelper.monShort(Calendar.NOVEMBER,systemLocales);
		}else if (mon.equals("12")){
			result = DateHelper.monShort(Calendar.DECEMBER,systemLocales);
		}else{
			result = "??2"; //unknown month
		}
		return result;
	}
	
	
	/**
	 * Returns "" for a missing or empty BYDAY. Otherwise each comma-separated entry becomes one
	 * phrase followed by a space. A leading digit 1 to 5 picks the matching ordinal template, "-1"
	 * picks the last-weekday template, and any other entry is read as a plain weekday. Example
	 * "2TU,-1FR" gives the second-weekday phrase for Tuesday, then the last-weekday phrase for
	 * Friday.
	 */
	private String decodeBYDAY(){
		String str_tmp_q;
		String str_tmp_p;
		String str_result = "";
		if (byday_state == null){
			
		}else if (byday_state.equals("")){
			
		}else{
			String[] str_daysofweek = byday_state.split(","); //MO,WE,TH 
			for(String s:str_daysofweek){
				
				/*
				 int WEEK_OF_MONTH = 4
				 int DAY_OF_YEAR = 6
				 int WEEK_OF_YEAR = 3
				 int DAY_OF_MONTH = 5
				 int DAY_OF_WEEK = 7	
				 */
		
				//2=MO
				//3=TU
				//4=WE
				//5=TH
				//6=FR
				//7=SA
				//1=SU		
				if (s.indexOf('1')==0){					
					//1MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_first_dow);
					// substring(1) drops the single ordinal digit, so "1MO" passes "MO" to
					// decodeDOW.
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(1)));
				}else if (s.indexOf('2')==0){
					//2MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_second_dow);
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(1)));				
				}else if (s.indexOf('3')==0){
					//3MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_third_dow);
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(1)));								
				}else if (s.indexOf('4')==0){
					//4MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_fourth_dow);
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(1)));									
				}else if (s.indexOf('5')==0){
					//5MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_fifth_dow);
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(1)));										
				}else if (s.indexOf('-')==0 && s.indexOf('1')==1){		
					str_tmp_q = ctx.getString(R.string.ical_byday_on_last_dow);
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s.substring(2)));	
				}else{							
					//every MO
					str_tmp_q = ctx.getString(R.string.ical_byday_on_dow);
					// The whole entry is passed, so a prefix not handled above, such as "-2MO" or
					// "+1MO", reaches decodeDOW unchanged and produces the marker string.
					str_tmp_p = String.format(str_tmp_q,decodeDOW(s));										
				}  
				
				// The trailing space keeps this phrase apart from the next one; a non-empty result
				// therefore ends with a space.
				str_result += (str_tmp_p + " ");
			}			
		}
		return str_result;
	}
	
	/**
	 * Chooses among four cases by which of BYMONTH and BYMONTHDAY are present: neither gives "",
	 * day only, month only, or both through a two-argument template. The BYMONTHDAY value is
	 * inserted as raw text and not checked as a number.
	 */
	private String decodeBYMONTH(){
		String str_tmp_q;
		String str_tmp_p;
		String str_result = "";
		if (bymonth_state == null && bymonthday_state==null){
			
		}else if (bymonth_state==null && bymonthday_state!=null){
			str_tmp_q = ctx.getString(R.string.ical_bymonth_on_day_bymonthday);
			str_tmp_p = String.format(str_tmp_q,bymonthday_state);				
			str_result += (str_tmp_p + " ");
			
		}else if (bymonth_state!=null && bymonthday_state==null){
			str_tmp_q = ctx.getString(R.string.ical_bymonth_on_bymonth);
			str_tmp_p = String.format(str_tmp_q,decodeMonth(bymonth_state));
			str_result += (str_tmp_p + " ");
			
		}else{
			str_tmp_q = ctx.getString(R.string.ical_bymonth_on_all);
			str_tmp_p = String.format(str_tmp_q,decodeMonth(bymonth_state),bymonthday_state);
			str_result += (str_tmp_p + " ");
			
		}
		return str_result;
	}

	
	/**
	 * Only an 8-character value is treated as yyyyMMdd; any other length is returned unchanged.
	 * Example "20080831" with dayFirst and a "/" spacer gives "31/08/2008", and without dayFirst
	 * it gives "08/31/2008".
	 */
	private String formatUntilDate(String d){
		
		//20080831
		if (d.length()==8){
			String year = d.substring(0, 4);
			String month = d.substring(4, 6);
			String day = d.substring(6);

			if (dayFirst){
				d = day+dateSpacer+month+dateSpacer+year;
			}else{
				d = month+dateSpacer+day+dateSpacer+year;
			}				
		}
		return d;
	}
	
	private String decodeUNTIL(){
		String str_tmp_q;
		String str_tmp_p;
		String str_result = "";
		
		if (until_state == null ){
			str_result = "";  
		}else if(until_state.equals("")){
			str_result = "";  
		}else{
			//formatting date first
			String d = until_state.split("T")[0];			
			// The split above keeps only the part before "T", so "20080831T235959Z" is reduced to
			// "20080831" before reformatting.
			d = formatUntilDate(d);
			
			str_tmp_q = ctx.getString(R.string.ical_until);
			str_tmp_p = String.format(str_tmp_q,d);	
			str_result += str_tmp_p;
		} 		
		return str_result;
	}
	
	/**
	 * Starts with ", " so the count attaches to whatever text came before it; it has no trailing
	 * space because decodeRepetition appends it last.
	 */
	private String decodeCOUNT(){
		String str_tmp_q;
		String str_tmp_p;
		String str_result = "";
		if (count_state == null){
			str_result = "";  
		}else if (count_state.equals("")){
			str_result = "";  
		}else{
			str_tmp_q = ctx.getString(R.string.ical_xtimes);
			str_tmp_p = String.format(str_tmp_q, count_state);	
			str_result += (", " + str_tmp_p);
		}
		return str_result;
	}
	
	/**
	 * Parse String into states array - each state could be parsed from the tokens
	 * @return if parsing is ok
	 */
	private boolean fillStates(){
		//init table
		freq_state = null;
		wkst_state = null;
		byday_state = null;
		bymonth_state = null;
		bymonthday_state = null;
		interval_state = null;
		until_state = null;
		
		// Keys are compared case-sensitively and unknown keys are skipped. When a key repeats, the
		// later value overwrites the earlier one.
		for(String[] s:tmpArray){
			if (s[0].equals("FREQ")) freq_state = s[1];
			else if (s[0].equals("WKST")) wkst_state = s[1];
			else if (s[0].equals("BYDAY")) byday_state = s[1];
			else if (s[0].equals("BYMONTH")) bymonth_state = s[1];
			else if (s[0].equals("BYMONTHDAY")) bymonthday_state = s[1];
			else if (s[0].equals("INTERVAL")) interval_state = s[1];
			else if (s[0].equals("UNTIL")) until_state = s[1];	
			else if (s[0].equals("COUNT")) count_state = s[1];
		}
		// Without FREQ no sentence can be built, so decodeRepetition returns "" on false.
		return freq_state == null ? false:true; 
	}
	
	
	/**
	 * Returns "" when the rule was empty or has no FREQ. Otherwise it builds a frequency phrase
	 * from FREQ and INTERVAL, then always appends the BYDAY, BYMONTH, UNTIL and COUNT phrases in
	 * that order. A FREQ other than the four handled values gets no frequency phrase, but those
	 * later parts are still added. Example "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR" gives the
	 * every-x-weeks phrase with "2", then one phrase for Monday and one for Friday.
	 */
	public String decodeRepetition(){
		
		String str_result = "";
		String str_tmp_q;
		
		if (!nonstatic) return "";
		//empty stack
		if (tmpArray.isEmpty()) return "";
		//filling all states
		if(!fillStates()) return "";
		
		//==========================================
		//now processing rules based on parsed states		
		if (freq_state.equals("DAILY")){
			// A missing INTERVAL and an INTERVAL of exactly "1" read the same way; any other text,
			// including "01", goes to the every-x template as a string.
			if (interval_state == null){
				str_result = (ctx.getString(R.string.ical_everyday)+" ");
			}else if (interval_state != null && interval_state.equals("1")){
				str_result = (ctx.getString(R.string.ical_everyday)+" ");
			}else{
				str_tmp_q = ctx.getString(R.string.ical_every_x_days);
				String str_tmp_p = String.format(str_tmp_q,interval_state);
				str_result += (str_tmp_p + " ");
			}		
		}else if(freq_state.equals("WEEKLY")){
			
			if (interval_state == null){
				str_result = (ctx.getString(R.string.ical_every_week) + " ");
			}else if (interval_state != null && interval_state.equals("1")){
				str_result = (ctx.getString(R.string.ical_every_week) + " ");
			}else{
				str_tmp_q = ctx.getString(R.string.ical_every_x_weeks);
				String str_tmp_p = String.format(str_tmp_q,interval_state);
				str_result += (str_tmp_p + " ");
			}		
		}else if(freq_state.equals("MONTHLY")){
			
			if (interval_state == null){
				str_result = (ctx.getString(R.string.ical_every_month)+" ");
			}else if (interval_state != null && interval_state.equals("1")){
				str_result = (ctx.getString(R.string.ical_every_month)+" ");
			}else{
				str_tmp_q = ctx.getString(R.string.ical_every_x_months);
				String str_tmp_p = String.format(str_tmp_q,interval_state);
				str_result += (str_tmp_p + " ");
			}
			//processing additional parameters
			if (bymonth_state == null && bymonthday_state==null && byday_state==null){										
				str_tmp_q = ctx.getString(R.string.ical_every_month_onday);
				String str_tmp_p = String.format(str_tmp_q,curr_date.get(Calendar.DAY_OF_MONTH));
				str_result += (str_tmp_p + " ");
			} 
		}else if(freq_state.equals("YEARLY")){		
			
			if (interval_state == null){
				str_result = (ctx.getString(R.string.ical_every_year)+" ");
			}else if (interval_state != null && interval_state.equals("1")){
				str_result = (ctx.getString(R.string.ical_every_year)+" ");
			}else{
				str_tmp_q = ctx.getString(R.string.ical_every_x_years);
				String str_tmp_p = String.format(str_tmp_q,interval_state);
				str_result += (str_tmp_p + " ");
			}	
			
			// Unlike the monthly case, BYDAY is not checked here, so a yearly rule with only BYDAY
			// still gets the month-and-day phrase from curr_date.
			if (bymonth_state == null && bymonthday_state==null){					
				str_tmp_q = ctx.getString(R.string.ical_yearly_all);
				String str_tmp_p = String.format(str_tmp_q,				
						DateHelper.monShort(curr_date,systemLocales),
						Integer.valueOf(curr_date.get(Calendar.DAY_OF_MONTH))	
						);				
				str_result += (str_tmp_p.toString() + " ");
			}
		}
		
		str_result += decodeBYDAY();
		str_result += decodeBYMONTH();
		str_result += decodeUNTIL();
		str_result += decodeCOUNT();
		
		return str_result;
	}
	
	/**
	 * Turns the date's DAY_OF_WEEK into the two-letter code used in BYDAY.
	 */
	private static String getDOWStr(GregorianCalendar date){
		
		String dow_s = "";
		/*			
	int WEEK_OF_MONTH = 4
	int DAY_OF_YEAR = 6
	int WEEK_OF_YEAR = 3
	int DAY_OF_MONTH = 5
	int DAY_OF_WEEK = 7	
		 */

		//2=MO
		//3=TU
		//4=WE
		//5=TH
		//6=FR
		//7=SA
		//1=SU
		switch(date.get(Calendar.DAY_OF_WEEK)){
		
		
		case Calendar.SUNDAY: dow_s = "SU"; break;
		case Calendar.TUESDAY: dow_s = "TU"; break;
		case Calendar.WEDNESDAY: dow_s = "WE"; break;
		case Calendar.THURSDAY: dow_s = "TH"; break;
		case Calendar.FRIDAY: dow_s = "FR"; break;
		case Calendar.SATURDAY: dow_s = "SA"; break;
		// Monday has no case of its own and is produced by this default, as is any unlisted value.
		default : dow_s = "MO"; break;
		}
		
		return dow_s;
	}
	
	/*
	EVERY DAY
	"FREQ=DAILY;WKST=" + MO/SU
	With repeat every again days
	"FREQ=DAILY;INTERVAL=" + interval + ";WKST=" + MO/SU
	 */
	public static String codeDaily(int interval, boolean mondayfirst){
		
		String result = "";
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
		// Any interval below 2, including 0 or a negative value, writes a plain daily rule; for
		// example 3 with mondayfirst gives "FREQ=DAILY;INTERVAL=3;WKST=MO".
		if (interval < 2){
			result = "FREQ=DAILY;WKST=" + wkst;
		}else{
			result = "FREQ=DAILY;INTERVAL=" + interval + ";WKST=" + wkst;
		}
		
		return result;
	}
	
	
	/*
	EVERY WEEKDAY
	"FREQ=WEEKLY;WKST=" + MO/SU + ";BYDAY=MO,TU,WE,TH,FR"
	 */
	public static String codeWeekday(boolean mondayfirst){
		
		String result = "";
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
		// The weekday list is fixed, Monday to Friday, whatever the week start.
		result = "FREQ=WEEKLY;WKST=" + wkst + ";BYDAY=MO,TU,WE,TH,FR";
					
		return result;
	}
	
	/*
	SELECTED DAYS OF WEEK
	"FREQ=WEEKLY;WKST=" + MO/SU [+ ";BYDAY=" + days] [+ ";INTERVAL=" + interval]
	 */
	public static String codeByDOW(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun, int interval, boolean mondayfirst){
		
		String result = "";
		String wkst;
		String byday = "";
		
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
		// Days are added in a fixed Monday-to-Sunday order, with a comma before each day after the
		// first.
		if (mon){
			if (byday.length() >0 )  byday += ",";
			byday +="MO";
		}
		
		if (tue){
			if (byday.length() >0 )  byday += ",";
			byday +="TU";
		}
		
		if (wed){
			if (byday.length() >0 )  byday += ",";
			byday +="WE";
		}
		
		if (thu){
			if (byday.length() >0 )  byday += ",";
			byday +="TH";
		}
		
		if (fri){
			if (byday.length() >0 )  byday += ",";
			byday +="FR";
		}
		
		if (sat){
			if (byday.length() >0 )  byday += ",";
			byday +="SA";
		}
		
		if (sun){
			if (byday.length() >0 )  byday += ",";
			byday +="SU";
		}
		
		
			// with no day ticked BYDAY is left out, so the week repeats on the start's day
			if (byday.length() > 0) byday = ";BYDAY=" + byday;
			// Here INTERVAL follows BYDAY; for example Monday and Friday, interval 2, mondayfirst
			// gives "FREQ=WEEKLY;WKST=MO;BYDAY=MO,FR;INTERVAL=2".
			if (interval > 1){
				result = "FREQ=WEEKLY;WKST=" + wkst + byday+";INTERVAL=" +interval ;	
			}else{
				result = "FREQ=WEEKLY;WKST=" + wkst + byday;
			}
					
		return result;
	}
	
	/**
	 * Repeats on the weekday of the given date; a Wednesday with interval 1 and mondayfirst false
	 * gives "FREQ=WEEKLY;BYDAY=WE;WKST=SU".
	 */
	public static String codeWeekly(GregorianCalendar date, int interval, boolean mondayfirst){
		
		String result = "";
		String dow_s = getDOWStr(date);
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
			if (interval < 2){				
				result = "FREQ=WEEKLY;BYDAY="+dow_s + ";WKST="+wkst;
			}else{
				result = "FREQ=WEEKLY;INTERVAL="+ interval + ";BYDAY="+dow_s + ";WKST="+wkst;
			}
		
		return result;
	}
	
	/**
	 * decodeBYDAY reads only a leading digit 1 to 5 as the ordinal, so the number from countDOW
	 * must stay a single digit in that range to be described.
	 */
	public static String codeMonthlyDOW(GregorianCalendar date, int interval, boolean mondayfirst){
		String result = "";
		String dow_s = getDOWStr(date);
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		if (interval < 2){

			//BYDAY is the n-th occurrence of this weekday in the month, e.g. 3MO
			result = "FREQ=MONTHLY;WKST="+wkst+";BYDAY="+DateHelper.countDOW(date)+dow_s;						
		}else{
			result = "FREQ=MONTHLY;INTERVAL="+interval+";BYDAY="+DateHelper.countDOW(date)+dow_s+";WKST="+wkst;
		}
										
		return result;
	}
	
/**
 * The "-1" prefix is the form decodeBYDAY reads as the last weekday; a Friday with interval 3 and
 * mondayfirst false gives "FREQ=MONTHLY;INTERVAL=3;BYDAY=-1FR;WKST=SU".
 */
public static String codeMonthlyDOWLast(GregorianCalendar date, int interval, boolean mondayfirst){
		
		String result = "";
		String dow_s = getDOWStr(date);
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		if (interval < 2){	
			result = "FREQ=MONTHLY;WKST="+wkst+";BYDAY=-1"+dow_s;						
		}else{
			result = "FREQ=MONTHLY;INTERVAL="+interval+";BYDAY=-1"+dow_s+";WKST="+wkst;
		}
										
		return result;
	}

	/**
	 * BYMONTHDAY is the day of month without zero padding, for example "BYMONTHDAY=5";
	 * decodeBYMONTH describes it with the by-month-day template.
	 */
	public static String codeMonthly(GregorianCalendar date, int interval, boolean mondayfirst){
		
		String result = "";
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
		if (interval < 2){			
			result = "FREQ=MONTHLY;WKST="+wkst+";BYMONTHDAY="+date.get(Calendar.DAY_OF_MONTH); 													
		}else{
			result = "FREQ=MONTHLY;INTERVAL="+interval+";WKST="+wkst+";BYMONTHDAY="+date.get(Calendar.DAY_OF_MONTH);
		}
										
		return result;
	}
	
	/**
	 * No BYMONTH or BYMONTHDAY is written, so decodeRepetition takes the month and day for the
	 * yearly text from the date given to the constructor.
	 */
	public static String codeYearly(int interval, boolean mondayfirst){
		String result = "";
		String wkst;
		
		if (mondayfirst){
			wkst = "MO";
		}else{
			wkst = "SU";
		}
		
		if (interval < 2){	
			result = "FREQ=YEARLY;WKST="+wkst;						
		}else{
			result = "FREQ=YEARLY;INTERVAL="+interval+";WKST="+wkst;
		}
		return result;
	}
	
	/**
	 * The result has no leading ";", so a ";" is needed between it and the rule it is appended to.
	 */
	public String codeUntil(GregorianCalendar date){
		String result="UNTIL=";
		result+=codeUntilDate(date);
		return result;
	}
	
	/**
	 * Builds yyyyMMdd: MONTH is zero-based, hence the +1, and month and day are zero-padded to two
	 * digits. For example 31 August 2008 (MONTH 7) gives "20080831", the 8-character form
	 * formatUntilDate reformats. A year below 1000 makes the string shorter, and formatUntilDate
	 * then leaves it unchanged.
	 */
	public String codeUntilDate(GregorianCalendar date){
		
		String year = date.get(Calendar.YEAR)+"";
		int month_i = date.get(Calendar.MONTH)+1;
		String month;
		if (month_i<10){
			month = "0"+month_i;
		}else{
			month = month_i+"";
		}
		
		int day_i = date.get(Calendar.DAY_OF_MONTH);
		String day;
		if (day_i<10){
			day = "0"+day_i;
		}else{
			day = day_i+"";
		}
		
		return (year+month+day);
		
		
	}
	
	
	
	
	
	
	
	
}
