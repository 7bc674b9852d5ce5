/*
 * Acts as the launcher activity. It first asks for six runtime permissions one at a time through
 * the inner PermissionsRequired helper. Only once all are granted does it load the calendars and
 * route by the "mode" extra: month view, calendar list, a new event, a call-log pick or a contact
 * pick. The picks come back through onActivityResult, which opens the event editor or finishes.
 * The static calendars and calendarsFromDB and the gcal field are filled in resultOk and are read
 * by the later steps, so nothing else runs before the permission chain ends.
 */
package com.velnero.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnero.calendar.contacts.ContactAccessor;
import com.velnero.calendar.contacts.ContactData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class CalendarMain extends Activity {

	public static final String PREFS_NAME = "CalendarMainPref";
	public static final String MIMETYPE_TEXT = "text/plain";
	public static final String MIMETYPE_EVENT = "vnd.android.cursor.item/event";

	public static final String GEMINI_ACTION_EDIT = "com.velnero.calendar.EDIT";
	public static final String GEMINI_ACTION_VIEW = "com.velnero.calendar.VIEW";

	/**
	 * Values of the "mode" extra read in onCreate; an absent key reads as 0, which is
	 * MODE_CALENDAR_NORMAL and opens the month view.
	 */
	public static final int MODE_CALENDAR_LIST = 90;
	public static final int MODE_CALENDAR_ADD_NORMAL = 91;
	public static final int MODE_CALENDAR_ADD_CALLOG = 92;
	public static final int MODE_CALENDAR_ADD_BOOK = 93;
	public static final int MODE_CALENDAR_ADD_FAST = 94;
	public static final int MODE_CALENDAR_NORMAL = 0;
	
	private int Mode = CalendarMain.MODE_CALENDAR_NORMAL;
	
	// Animations for switch between activities
	public static final int ACTIVITY_ANIMATE_LEFT2RIGHT=0;
	public static final int ACTIVITY_ANIMATE_RIGHT2LEFT=1;
	public static final int ACTIVITY_ANIMATE_OUTWARD=3;	
	public static final int ACTIVITY_ANIMATE_NONE=4;	
	
	private static final String TAG = "Gemini_CalendarMain";
	// Log levels and whether to show verbose logging information
	public static int LOGLEVEL = 0;
	/**
	 * Evaluated once at class initialisation: with LOGLEVEL at 0 both flags are false, and
	 * assigning LOGLEVEL later does not update them.
	 */
	public static boolean WARN = (CalendarMain.LOGLEVEL > 1) ? true : false;
	public static boolean DEBUG = (CalendarMain.LOGLEVEL > 0) ? true : false;

	// result handling
	private static final int REQ_CODE_CALENDAR_LIST = 1;
	/**
	 * Codes for startActivityForResult only; permission requests use their own codes, the index
	 * into perms, and come back through onRequestPermissionsResult instead.
	 */
	private static final int REQ_CODE_ADD_EDIT_EVENT = 2;
	private static final int REQ_CODE_ADD_CALL_LOG = 3;
	private static final int REQ_CODE_CONTACT_PICK = 4;
	private static PermissionsRequired permission;

	/**
	 * calendarsFromDB holds what resultOk read from the provider; calendars is the working set
	 * passed to child activities and replaced when the calendar list returns.
	 */
	private static GCalendarIds calendarsFromDB = null;
	private static GCalendarIds calendars = null;

	public static boolean simulation = false;

	private GCalendar gcal;
	ContactAccessor contactAccessor;
	private Toast mToast;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Intent in = getIntent();
		if(in != null) {
			Bundle bu = in.getExtras();
			// getInt yields 0 for a missing key, so an intent with extras but no "mode" still
			// means the month view.
			if(bu != null) this.Mode = bu.getInt("mode");
		}
		
		permission = new PermissionsRequired(this);
		// All further setup waits on the permission chain; resultOk continues it, possibly from
		// onRequestPermissionsResult long after onCreate has returned.
		permission.start();

	}

	void showToast(String txt) {
		// Cancelling the previous toast makes a new message replace it at once instead of queuing
		// behind it.
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every runtime permission answer goes to the helper, whose request codes are indexes into
		// its perms array.
		permission.result(requestCode, permissions, grantResults);
	}

	private void startWeekView(GCalendarIds cal) {
		Intent i = new Intent(this, Week.class);
		i.putExtra("year", 2010);
		i.putExtra("month", 4);
		i.putExtra("day", 26);
		i.putExtra("calendars", calendars);
		startActivity(i);
		finish();
	}

	// cal ... calendars
	private void startMonthView(GCalendarIds cal) {
		Intent i = new Intent(this, Month.class);
		final Calendar c = Calendar.getInstance();
		i.putExtra("mode", Month.MODE_SET_TODAY);
		i.putExtra("year", c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so the +1 sends 1 to 12; January's 0 becomes 1.
		i.putExtra("month", (c.get(Calendar.MONTH) + 1));
		i.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
		i.putExtra("calendars", cal);
		// Clearing the app-wide clip fields leaves the new month view with nothing to paste.
		GeminiApp.eventClip = null;
		GeminiApp.remindersClip = null;
		startActivity(i);
		// finish removes this launcher activity, so Back from the month view does not return here.
		finish();
	}

	// get the calendar ids from preferences
	public static GCalendarIds getCalendarIds(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(CalendarMain.PREFS_NAME, CalendarMain.MODE_PRIVATE);
		String cal_string = settings.getString("calendars", null);
		GCalendarIds calendars = null;
		// Returns null when nothing was saved yet; otherwise GCalendarIds parses the string that
		// saveCalendarsPrefs wrote with toString.
		if (cal_string != null) {
			calendars = new GCalendarIds(cal_string);
		}
		return calendars;
	}

	private void saveScreenSize( Context ctx )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		
		int oldWidth = prefs.getInt("screen_width_pixel",0);
		int oldHeight = prefs.getInt("screen_height_pixel",0);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// save the metrics in the app object
		GeminiApp.saveMetrics(dm);

		float screenWidth = dm.widthPixels;
		float screenHeight = dm.heightPixels;
		// save default if width or height = 0, this is the case on the android
		// simulator
		if (screenWidth <= 0)
			screenWidth = 240;
		if (screenHeight <= 0)
			screenHeight = 480;
		// Compared as floats but stored rounded; the preferences are written only when the size
		// differs from the saved one, so an unchanged screen costs no commit.
		if( oldWidth != screenWidth || oldHeight != screenHeight)
		{
			editor.putInt("screen_width_pixel", Math.round(screenWidth));
			editor.putInt("screen_height_pixel", Math.round(screenHeight));
			editor.commit();
		}

	}

	private void showCalendarsList( GCalendarIds cal )
	{
		Intent i = new Intent(this,SelectCalendarsActivity.class);
		i.putExtra("calendars", cal);
		startActivityForResult(i, REQ_CODE_CALENDAR_LIST);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		String number, name, duration, time;
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
			case REQ_CODE_CALENDAR_LIST:
				// The returned intent is not used; the visible calendars are read again from the
				// provider through gcal, which resultOk created.
				calendars = gcal.readCalendars(true);
				if (calendars == null) {
					showToast(getString(R.string.no_calendars_found_));
					finish();
				} else {
					saveCalendarsPrefs(calendars);
					startMonthView(calendars);
				}
				break;

			case REQ_CODE_ADD_EDIT_EVENT:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						// Both outcomes of the editor end this activity; only a cancel also shows
						// a toast, and other result codes leave it open.
						finish();
						break;
					case Activity.RESULT_CANCELED:
						showToast(getString(R.string.event_not_saved));
						finish();
						break;
					default:
						break;
				}
				break;

			case REQ_CODE_ADD_CALL_LOG:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						// These four extras are the ones CallLog puts into its RESULT_OK intent; a
						// null name selects the number-only description in windowAddCallLogEvent.
						number = intent.getExtras().getString("call_log_number");
						name = intent.getExtras().getString("call_log_name");
						duration = intent.getExtras().getString("call_log_duration");
						time = intent.getExtras().getString("call_log_time");
						windowAddCallLogEvent(number, name, duration, time);
						break;
					case Activity.RESULT_CANCELED:
						finish();
						break;
				}
				break;

			case REQ_CODE_CONTACT_PICK:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						// contactAccessor is set by windowPhoneBook before the picker starts; if
						// it is null the picked contact is ignored and the activity stays open.
						if (contactAccessor != null)
						{
							// The result URI names the picked contact, whose title, description
							// and location texts prefill a new event.
							ContactData cd = contactAccessor.getContactInfo(intent.getData());
							windowAddContactData(cd);
						}
						break;
					case Activity.RESULT_CANCELED:
						finish();
						break;
				}
				break;

			default:
				break;
		}
	}

	private void windowAddContactData(ContactData cdata)
	{
		HEvents event = new HEvents();
		String title = cdata.getFullTitle(this);
		String desc = cdata.getFullDesc(this);
		String loc = cdata.getFullLoc(this);

		event.setTitle(title);
		event.setDescription(desc);
		event.setLocation(loc);
		windowAddEditEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
	}

	/**
	 * Unlike windowAddEvent, a read-only event or no writable calendar only shows a toast and
	 * keeps this activity open.
	 */
	private void windowAddEditEvent(HEvents event, int mode)
	{
		if( event.isReadOnly() )
		{
			showToast(getString(R.string.this_event_is_read_only_));
			return ;
		}
		// getCalendarsRW counts writable calendars in the selection; zero or less blocks editing.
		if( calendars.getCalendarsRW() <= 0 )
		{
			showToast(getString(R.string.no_writable_calendars_selected_));
			return;
		}
		Intent i = new Intent(this, AddCalendarEvent.class);
		i.setAction(GEMINI_ACTION_EDIT);
		i.putExtra("event", event);
		i.putExtra("calendars", calendars);
		i.putExtra("mode", mode);
		startActivityForResult(i, REQ_CODE_ADD_EDIT_EVENT);
	}

	private void saveCalendarsPrefs(GCalendarIds calendars) {
		SharedPreferences settings = getSharedPreferences(CalendarMain.PREFS_NAME, CalendarMain.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored in the toString form that getCalendarIds parses back.
		editor.putString("calendars", calendars.toString());
		editor.commit();
		gcal.saveCalendarsPrefs(calendars);
	}

	private void windowCallLog() {
		// With no writable calendar the call event could not be saved, so the activity ends before
		// the call list opens.
		if( calendars.getCalendarsRW() <= 0 )
		{
			showToast(getString(R.string.no_writable_calendars_selected_));
			finish();
			return;
		}
		Intent i = new Intent(this, CallLog.class);
		startActivityForResult(i, REQ_CODE_ADD_CALL_LOG);
	}

	private void windowPhoneBook()
	{
		if( calendars.getCalendarsRW() <= 0 )
		{
			showToast(getString(R.string.no_writable_calendars_selected_));
			finish();
			return;
		}

		// Kept in a field because onActivityResult needs it to read the picked contact's data.
		contactAccessor = ContactAccessor.getInstance(this, true, true, true, true, true, true);
		Intent i = contactAccessor.createPickIntent();
		startActivityForResult(i, REQ_CODE_CONTACT_PICK);
	}

	private void windowAddEvent(HEvents event, int mode)
	{
		if( calendars.getCalendarsRW() <= 0 )
		{
			showToast(getString(R.string.no_writable_calendars_selected_));
			finish();
			return;
		}		
		Intent i = new Intent(this, AddCalendarEvent.class);
		i.setAction(GEMINI_ACTION_EDIT);
		i.putExtra("event", event);
		i.putExtra("calendars", calendars);
		i.putExtra("mode", mode);
		startActivityForResult(i, REQ_CODE_ADD_EDIT_EVENT);
	}

	private void windowAddCallLogEvent(String number, String name, String duration, String time)
	{
		HEvents event = new HEvents();
		String title;
		String desc;
		// Without a cached name the number fills the title and the description uses the format
		// without a name, taking only number, time and duration.
		if (name != null) {
			title = String.format(getString(R.string.add_special_title_txt), name);
			desc = String.format(getString(R.string.add_call_log_desc1), name, number, time, duration);
		} else {
			title = String.format(getString(R.string.add_special_title_txt), number);
			desc = String.format(getString(R.string.add_call_log_desc2), number, time, duration);
		}

		event.setTitle(title);
		event.setDescription(desc);
		windowAddEvent(event, AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
	}

	public static String getVersionName(Context ctx)
	{
		PackageManager packageManager = ctx.getPackageManager();
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String s = "??.??.??";
		try {
			PackageInfo pi = packageManager.getPackageInfo("com.velnero.calendar", 0);
			s= pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return s;
	}

	/**
	 * Static, so any activity can call it: builds a smart-banner ad with 5 px top and bottom
	 * padding, adds it to the container, then starts loading.
	 */
	public static void showAd(LinearLayout adContainer, Activity act) {

		// Create an ad.
		AdView adView = new AdView(act);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(act.getString(R.string.banner_ad_unit_id));
		adView.setPadding(0, 5, 0, 5);

		// Add the AdView to the view hierarchy.
		adContainer.addView(adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

	}

	/**
	 * Requests perms strictly in array order, one system dialog at a time, using each permission's
	 * index as its request code; perm_no is the index currently awaited. Granting the last one
	 * leads to resultOk, and any denial leads to the retry dialog.
	 */
	private class PermissionsRequired
	{
		private String perms[] = {	Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS,Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		private int perm_max;
		private int perm_no;
		private int RES_WAIT=0,RES_GRANTED=1;

		Activity ctx;
		PermissionsRequired( Activity context )
		{
			reset();
			ctx = context;
		}

		private void reset()
		{
			perm_no = 0;
			perm_max = perms.length;
		}

		public void start()
		{
			reset();

			int result;
			do
			{
				// Granted permissions are passed over without a request; the first missing one is
				// requested and the loop stops to wait for the callback. For example, with the
				// first two granted, perms[2] is requested with code 2.
				result = checkPermission(perms[perm_no],perm_no);
				if( result == RES_GRANTED )
					perm_no++;
			}
			while( result == RES_GRANTED && perm_no < perm_max );

			// redirect to success when call back
			if( result == RES_GRANTED && perm_no == perm_max )
				resultOk();
		}

		private int checkPermission(String perm,int req_no )
		{
			if( ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(ctx, new String[]{perm}, req_no);
				return RES_WAIT;
			}

			return RES_GRANTED;
		}

		public void result( int requestCode, String[] permissions, int[] grantResults )
		{
			// Codes outside 0 to perm_max-1 did not come from this helper and are ignored.
			if( requestCode < perm_max && requestCode >= 0 )
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if( requestCode < perm_max-1 )
					{
						// perm_no follows requestCode here; when the next permission is already
						// granted, result is re-entered with the same grantResults, which still
						// hold a grant, so the chain keeps advancing.
						perm_no++;
						// an already granted next permission gets no callback: go on with it here
						if( checkPermission(perms[perm_no],perm_no) == RES_GRANTED )
							result( perm_no, permissions, grantResults );
					}
					else {
						resultOk();
					}
				}
				else {
					// An empty result array from a cancelled request and an explicit denial both
					// open the retry dialog.
					resultErr();
				}
			}
		}

		private void resultOk()
		{
			// init antic data
			GeminiApp.setupAnticData( ctx );
			saveScreenSize( ctx );
			// Simulation uses a fixed calendar set and skips the provider, and further down it
			// always opens the month view whatever the mode.
			if( simulation )
				calendars = new GCalendarIds( "A5,1,Test,12345,1,700;" );
			else {
				gcal = new GCalendar( ctx );

				calendarsFromDB = gcal.readCalendars( true );
				// no calendars found
				if ( calendarsFromDB == null ) {
					// No calendar in the provider ends the activity without a message.
					finish();
					return;
				}
				calendars = calendarsFromDB;
			}

			if( simulation )
				startMonthView(calendars);
			else {
				// An unknown mode falls to the default branch and shows the calendar list, the
				// same as MODE_CALENDAR_LIST.
				switch( Mode ) {
				case MODE_CALENDAR_LIST:
					showCalendarsList(calendarsFromDB);
					break;
				case MODE_CALENDAR_NORMAL:
					startMonthView(calendars);
					break;
				case MODE_CALENDAR_ADD_NORMAL:
				case MODE_CALENDAR_ADD_FAST:
					// Mode 94 opens the editor in its short form (ADD_EVENT_MODE_SHORT) and mode
					// 91 in the normal form.
					int fast_mode = (Mode == MODE_CALENDAR_ADD_FAST)?AddCalendarEvent.ADD_EVENT_MODE_SHORT:AddCalendarEvent.ADD_EVENT_MODE_NORMAL;
					windowAddEvent(new HEvents(),fast_mode);
					break;
				case MODE_CALENDAR_ADD_BOOK:
					windowPhoneBook();
					break;
				case MODE_CALENDAR_ADD_CALLOG:
					windowCallLog();
					break;
				default:
					showCalendarsList(calendarsFromDB);
					break;
				}
			}
		}

		private void resultErr()
		{
			showPermissionDialog();
		}

		private void showPermissionDialog()
		{
			PermissionDialog permDialog = new PermissionDialog(ctx,permissionDialogHandler);
			permDialog.show();
		}

		public final Handler permissionDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Trying again restarts from the first permission and re-checks those already
				// granted; any other message closes the activity.
				switch (msg.what) {
				case PermissionDialog.MSG_PERMISSION_TRY_AGAIN:
					start();
					break;
				default:
					finish();
					break;
				}
			}
		};
	}
}
