/*
 * Shows one calendar event on a detail screen and lets the user edit it, delete it or move it
 * later in time. onCreate reads the event and the calendar set from the launching intent, then
 * finds the views, applies the theme in initIdentViews, and fills the views through displayEvent.
 * displayEvent rebuilds the reminder and attendee rows on every call, so it runs again when an
 * edit returns and after a move. The options menu either opens the editor for a result, starts a
 * delete whose listener closes this screen, or shows a dialog that shifts the event and saves it
 * at once.
 */
package com.velnero.calendar;

import java.util.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All state is read from the launching intent, so onCreate must succeed in getDataFromIntent
 * before any other method that uses event or calendars runs.
 */
public class EventDetails extends Activity {

	/**
	 * Request code given to startActivityForResult when opening the editor; onActivityResult
	 * matches on it.
	 */
	private static final int REQ_CODE_EDIT_EVENT = 1;
	/**
	 * Dialog ids are separate from request codes, so this one can also be 1; onCreateDialog
	 * switches on it.
	 */
	private static final int DIALOG_MOVE_TO_FUTURE = 1;
	/**
	 * Menu item ids start at Menu.FIRST and go up by one for each entry that onMenuItemSelected
	 * handles.
	 */
	private static final int MENU_EDIT_EVENT = Menu.FIRST;
	private static final int MENU_DELETE_EVENT = Menu.FIRST + 1;
	private static final int MENU_MOVE_TO_FUTURE = Menu.FIRST + 2;
	/**
	 * Item positions in the move-to-future list; the dialog's click handler receives the clicked
	 * position as which and maps it to minutes through these constants.
	 */
	static final int MOVE_EVENT_ITEM_15MIN = 0;
	static final int MOVE_EVENT_ITEM_30MIN = 1;
	static final int MOVE_EVENT_ITEM_1HOUR = 2;
	static final int MOVE_EVENT_ITEM_2HOUR = 3;
	static final int MOVE_EVENT_ITEM_TOMORROW = 4;
	static final int MOVE_EVENT_ITEM_AFTERTOMORROW = 5;
	static final int MOVE_EVENT_ITEM_1WEEK = 6;
	static final int MOVE_EVENT_ITEM_2WEEK = 7;

	/**
	 * Static, so every instance of this activity shares it; it is set in getDataFromIntent and
	 * passed to the editor and to each GCalendar built here.
	 */
	private static GCalendarIds calendars;
	private HEvents event;
	/**
	 * Static as well; it is read from preferences in onCreate and picks the calendar color variant
	 * in displayEvent.
	 */
	private static boolean calColorWWW;
	private TextView tvDateOfEvent;
	private TextView tvTimeOfEvent;
	private TextView tvDayOfWeekOfEvent;
	private TextView tvDuration;
	private Button btnThreeDots;
	private LinearLayout llEvDetailsReminders;
	private LinearLayout llEvDetailsAttendees;
	private RelativeLayout rlEvDetDateTime;
	private RelativeLayout rlEvDetLocBundle;
	private RelativeLayout rlEvDetDescBundle;
	private RelativeLayout rlEvDetRecurrBundle;
	private RelativeLayout rlEvDetRemindersBundle;
	private RelativeLayout rlEvDetAttBundle;
	private TextView tvTitle, tvDesc, tvLocation, tvRecurrence;
	private TextView tvCalendarName;
	private LinearLayout llAdContainer;

	private GCalendar gcal;
	private EventDelete eventDelete;
	/**
	 * Set only by initIdentViews; newText colors every generated row with textColorDark, so the
	 * theme must be applied before displayEvent builds rows.
	 */
	private int textColorLight;
	private int textColorDark;
	/**
	 * Kept so that showToast can cancel the previous message before it shows a new one.
	 */
	private Toast mToast;

	/**
	 * Returns true only when both event and calendars were obtained; the app's own VIEW action
	 * takes both from serialized extras, an external ACTION_VIEW reads calendars through GCalendar
	 * and builds the event from the intent, and any other action returns false.
	 */
	private boolean getDataFromIntent() {
		boolean ok = false;

		Intent intent = getIntent();
		String action = intent.getAction();
		if ("com.velnero.calendar.VIEW".equals(action)) {
			Bundle bundle = intent.getExtras();
			event = (HEvents) bundle.getSerializable("event");
			calendars = (GCalendarIds) bundle.getSerializable("calendars");
			ok = true;
		} else if (Intent.ACTION_VIEW.equals(action)) {
			// called from external application
			GCalendar gcal = new GCalendar(this);
			calendars = gcal.readCalendars(true);
			if (calendars != null) {
				// The event is built only after readCalendars returned a non-null set; a null set
				// leaves ok false and the screen closes.
				event = new HEvents(this, intent);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Tapping the date block shows the event's time relative to now, as computed by HEvents.
	 */
	private void showTimeToast() {
		showToast(event.getRelativeTime(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventdetails);
		// On failure the screen finishes without touching any view; the else branch is the only
		// path that sets up views and displays the event.
		if (!getDataFromIntent()) {
			showToast(getString(R.string.wrong_intent_data));
			finish();
		} else {
			calColorWWW = Preferences.getPrefCalendarColorWWW();
			tvDateOfEvent = (TextView) findViewById(R.id.tvDateOfEvent);
			tvTimeOfEvent = (TextView) findViewById(R.id.tvTimeOfEvent);
			tvDayOfWeekOfEvent = (TextView) findViewById(R.id.tvDayOfWeekOfEvent);
			tvDuration = (TextView) findViewById(R.id.tvDuration);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			btnThreeDots = (Button) findViewById(R.id.btnThreeDots);
			// The three-dots button opens the same options menu as the hardware menu key.
			btnThreeDots.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			rlEvDetDateTime = (RelativeLayout) findViewById(R.id.rlEvDetailsDates);
			rlEvDetDateTime.setClickable(true);
			rlEvDetDateTime.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					showTimeToast();
				}
			});
			rlEvDetDescBundle = (RelativeLayout) findViewById(R.id.rlEvDetailsDescription);
			tvDesc = (TextView) findViewById(R.id.tvDesc);
			rlEvDetLocBundle = (RelativeLayout) findViewById(R.id.rlEvDetailsLocation);
			tvLocation = (TextView) findViewById(R.id.tvLocation);
			rlEvDetLocBundle.setClickable(true);
			rlEvDetLocBundle.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					// The location text goes into the map query encoded, as typed. The 0,0
					// coordinates leave the search to the query.
					String geoUriString = "geo:0,0?q=" + Uri.encode(tvLocation.getText().toString());
					Uri geoUri = Uri.parse(geoUriString);
					Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
					startActivity(mapCall);
				}
			});
			rlEvDetRecurrBundle = (RelativeLayout) findViewById(R.id.rlEvDetailsRecurrence);
			tvRecurrence = (TextView) findViewById(R.id.tvRecurrence);
			rlEvDetRemindersBundle = (RelativeLayout) findViewById(R.id.rlEvDetailsRemBundle);
			llEvDetailsReminders = (LinearLayout) findViewById(R.id.llEvDetailsReminders);
			rlEvDetAttBundle = (RelativeLayout) findViewById(R.id.rlEvDetailsAttBundle);
			llEvDetailsAttendees = (LinearLayout) findViewById(R.id.llEvDetailsAttendees);
			tvCalendarName = (TextView) findViewById(R.id.tvCalendarName);

			// initializing default and invariable values

			initIdentViews(Preferences.getPrefTheme(), Preferences.getPrefShowTitlebar());

			displayEvent(event);

			// ad-put
			llAdContainer = (LinearLayout) findViewById(R.id.llAdContainer);
			// The ad container is passed to CalendarMain.showAd only when the GeminiApp flag check
			// returns false.
			if (!GeminiApp.getAnticFlag(this)) CalendarMain.showAd(llAdContainer, this);
		}
	}

	/**
	 * Theme 1 uses the c_ drawables and any other theme value uses the a_ ones; titleBarShown
	 * picks the full or empty title bar image in both. The default branch also recolors the
	 * description, location and recurrence text and the section labels, while theme 1 only sets
	 * the two colors used for generated rows.
	 */
	private void initIdentViews(int theme, boolean titleBarShown) {
		Resources res = getResources();
		switch (theme) {
		case 1:
			ImageView tmpImageView = (ImageView) findViewById(R.id.titleBar);
			if (titleBarShown) {
				tmpImageView.setImageResource(R.drawable.c_titlebar);
			} else {
				tmpImageView.setImageResource(R.drawable.c_titlebar_null);
			}

			RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsTitle);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_title);

			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsDates);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_dates);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsDescription);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_descr);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsLocation);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_loc);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsRemBundle);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_alarm);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsAttBundle);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_att);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsRecurrence);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_recc);

			rlLayout = (RelativeLayout) findViewById(R.id.rlEventDetMain);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_default);

			// In theme 1 these colors reach only the rows built later by newText; static text
			// keeps its layout colors.
			textColorLight = res.getColor(R.color.my_grey_light);

			textColorDark = res.getColor(R.color.my_black_light);

			ImageView img = (ImageView) findViewById(R.id.imgIconDesc);
			img.setImageResource(R.drawable.c_icon_desc_label);
			img = (ImageView) findViewById(R.id.imgIconLoc);
			img.setImageResource(R.drawable.c_icon_loc_label);
			img = (ImageView) findViewById(R.id.imgIconRem);
			img.setImageResource(R.drawable.c_icon_alarm_label);
			img = (ImageView) findViewById(R.id.imgIconAtt);
			img.setImageResource(R.drawable.c_icon_att_label);
			img = (ImageView) findViewById(R.id.imgIconRecc);
			img.setImageResource(R.drawable.c_icon_recc_label);

			break;
		default:
			tmpImageView = (ImageView) findViewById(R.id.titleBar);
			if (titleBarShown) {
				tmpImageView.setImageResource(R.drawable.a_titlebar);
			} else {
				tmpImageView.setImageResource(R.drawable.a_titlebar_null);
			}

			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsTitle);
			rlLayout.setBackgroundResource(R.drawable.c_bkg_bundle_title);

			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsDates);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_dates);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsDescription);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_descr);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsLocation);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_loc);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsRemBundle);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_alarm);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsAttBundle);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_att);
			rlLayout = (RelativeLayout) findViewById(R.id.rlEvDetailsRecurrence);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_bundle_recc);

			rlLayout = (RelativeLayout) findViewById(R.id.rlEventDetMain);
			rlLayout.setBackgroundResource(R.drawable.a_bkg_details_all);

			// For the default theme, light is used for body text and dark for the section labels
			// and generated rows.
			textColorLight = res.getColor(R.color.my_white_dark);

			textColorDark = res.getColor(R.color.my_white);
			tvDesc.setTextColor(textColorLight);
			tvLocation.setTextColor(textColorLight);
			tvRecurrence.setTextColor(textColorLight);

			img = (ImageView) findViewById(R.id.imgIconDesc);
			img.setImageResource(R.drawable.a_icon_desc_label);
			TextView tmpTV = (TextView) findViewById(R.id.tvLabelDesc);
			tmpTV.setTextColor(textColorDark);
			img = (ImageView) findViewById(R.id.imgIconLoc);
			img.setImageResource(R.drawable.a_icon_loc_label);
			tmpTV = (TextView) findViewById(R.id.tvLabelLocation);
			tmpTV.setTextColor(textColorDark);
			img = (ImageView) findViewById(R.id.imgIconRem);
			img.setImageResource(R.drawable.a_icon_rem_label);
			tmpTV = (TextView) findViewById(R.id.tvLabelReminders);
			tmpTV.setTextColor(textColorDark);
			img = (ImageView) findViewById(R.id.imgIconAtt);
			img.setImageResource(R.drawable.a_icon_att_label);
			tmpTV = (TextView) findViewById(R.id.tvLabelAttendee);
			tmpTV.setTextColor(textColorDark);
			img = (ImageView) findViewById(R.id.imgIconRecc);
			img.setImageResource(R.drawable.a_icon_recc_label);
			tmpTV = (TextView) findViewById(R.id.tvLabelRecurr);
			tmpTV.setTextColor(textColorDark);

			break;
		}
	}

	/**
	 * Container for one reminder or attendee row: fills the list's width and is only as tall as
	 * its content.
	 */
	private RelativeLayout prepareRLayout() {
		RelativeLayout rLayout = new RelativeLayout(this);
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		return rLayout;
	}

	/**
	 * Id counter for generated views, starting at 1000 and only ever incremented. RIGHT_OF and
	 * BELOW rules refer to these ids, so each view in a row needs a distinct one.
	 */
	private int viewId = 1000;

	/**
	 * Icon pinned to the row's left edge, 10 px in and 2 px down, with 3 px of top padding so it
	 * lines up with the first text line.
	 */
	private ImageView prepareImage(int imgId) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.topMargin = 2;
		layoutParams.leftMargin = 10;
		ImageView img = new ImageView(this);
		img.setImageResource(imgId);
		img.setLayoutParams(layoutParams);
		img.setPadding(0, 3, 0, 0);
		img.setId(viewId++);
		return img;
	}

	/**
	 * Shared by the text helpers: the size is in scaled pixels, the color is the theme's dark
	 * color, and each call takes a new id so that later views can be placed relative to this one.
	 */
	private TextView newText(String text, RelativeLayout.LayoutParams layoutParams, int textSize) {
		TextView txt = new TextView(this);
		txt.setLayoutParams(layoutParams);
		txt.setTextSize(textSize);
		txt.setText(text);
		txt.setTextColor(textColorDark);
		txt.setId(viewId++);
		return txt;
	}

	/**
	 * Left-aligned text with a caller-chosen left margin; reminder rows pass 30 so the text clears
	 * the icon, which sits at a 10 px margin.
	 */
	private TextView prepareText(String text, int margin) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.topMargin = 2;
		layoutParams.leftMargin = margin;
		return newText(text, layoutParams, 16);
	}

	/**
	 * Text placed right of the given view and top-aligned with it, 5 px away, at 16 sp.
	 */
	private TextView prepareTextRightOf(String text, int id) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, id);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, id);
		layoutParams.topMargin = 2;
		layoutParams.leftMargin = 5;
		return newText(text, layoutParams, 16);
	}

	/**
	 * Second line of an attendee row: right of the icon and under the name, at a smaller 14 sp.
	 */
	private TextView prepareTextRightOfBelow(String text, int idRight, int idBelow) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, idRight);
		layoutParams.addRule(RelativeLayout.BELOW, idBelow);
		layoutParams.topMargin = 2;
		layoutParams.leftMargin = 5;
		return newText(text, layoutParams, 14);
	}

	/**
	 * Both icon and text are aligned to the row's left edge, and only their margins (10 and 30)
	 * keep them apart.
	 */
	private void reminderAddNew(String text) {
		RelativeLayout rlayout = prepareRLayout();
		ImageView img = prepareImage(R.drawable.a_icon_point);
		TextView txt = prepareText(text, 30);
		rlayout.addView(img);
		rlayout.addView(txt);
		llEvDetailsReminders.addView(rlayout);
	}

	/**
	 * The icon follows the decoded status, and any status not listed gets the same icon as an
	 * invited attendee. With a name, the row shows the name with the email under it; with an empty
	 * or null name, the email alone sits beside the icon. In both cases the email is linkified.
	 */
	private void attendeeAddNew(String name, String mail, int status) {
		RelativeLayout rlayout = prepareRLayout();
		ImageView img;
		switch (HAttendees.decodeStatus(status)) {
		case HAttendees.STATUS_ACCEPTED:
			img = prepareImage(R.drawable.yes_16);
			break;
		case HAttendees.STATUS_DECLINED:
			img = prepareImage(R.drawable.no_16);
			break;
		case HAttendees.STATUS_INVITED:
			img = prepareImage(R.drawable.none_16);
			break;
		case HAttendees.STATUS_TENTATIVE:
			img = prepareImage(R.drawable.maybe_16);
			break;
		default:
			img = prepareImage(R.drawable.none_16);
			break;
		}
		rlayout.addView(img);
		if (!TextUtils.isEmpty(name)) {
			TextView txtName = prepareTextRightOf(name, img.getId());
			rlayout.addView(txtName);
			TextView txtEMail = prepareTextRightOfBelow(mail, img.getId(), txtName.getId());
			Linkify.addLinks(txtEMail, Linkify.EMAIL_ADDRESSES);
			rlayout.addView(txtEMail);
		} else {
			TextView txtEMail = prepareTextRightOf(mail, img.getId());
			Linkify.addLinks(txtEMail, Linkify.EMAIL_ADDRESSES);
			rlayout.addView(txtEMail);
		}
		llEvDetailsAttendees.addView(rlayout);
	}

	/**
	 * A one-day event shows one date plus a weekday; a timed one shows start and end time on two
	 * lines. A multi-day event shows start and end dates on two lines and hides the weekday. Every
	 * optional section is hidden when it has no content, so a second call also clears sections
	 * that are now empty.
	 */
	private void displayEvent(HEvents event) {
		if (event.getOneDay()) {
			if (event.getAllDay()) {
				tvTimeOfEvent.setText(R.string.all_day);
			} else {
				tvTimeOfEvent.setText(
						DateHelper.getTimeFormatted(event.getStartTime(), Preferences.getPrefClock24()) + '\n' +
								DateHelper.getTimeFormatted(event.getEndTime(), Preferences.getPrefClock24())
				);
			}
			tvDateOfEvent.setText(DateHelper.getDateStartFormattedNice(this, event));
			tvDayOfWeekOfEvent.setVisibility(View.VISIBLE);
			tvDayOfWeekOfEvent.setText(
					DateHelper.dowLong(event.getStartTime().get(Calendar.DAY_OF_WEEK), Preferences.getLocalesFromSystem())
			);
			// The duration is wrapped in parentheses, for example "(" + "1 h" + ")".
			tvDuration.setText('(' + event.getDurationString() + ')');
		} else {
			tvDayOfWeekOfEvent.setVisibility(View.GONE);
			tvDateOfEvent.setText(
					DateHelper.getDateStartFormattedNice(this, event) + '\n' +
							DateHelper.getDateEndFormattedNice(this, event)
			);
			if (event.getAllDay()) {
				tvTimeOfEvent.setText(R.string.all_day);
			} else {
				tvTimeOfEvent.setText(
						DateHelper.getTimeFormatted(event.getStartTime(), Preferences.getPrefClock24()) + '\n' +
								DateHelper.getTimeFormatted(event.getEndTime(), Preferences.getPrefClock24())
				);
			}
			tvDuration.setText('(' + event.getDurationString() + ')');
		}

		// Clearing first matters because displayEvent runs again after an edit or a move; without
		// it the rows would pile up under the old ones.
		llEvDetailsReminders.removeAllViews();
		HReminders rem = new HReminders();
		// The count returned by loadReminderData drives both the loop and the visibility; zero
		// hides the whole reminder section.
		int count = rem.loadReminderData(this, event);
		if (count > 0) {
			rlEvDetRemindersBundle.setVisibility(RelativeLayout.VISIBLE);
			for (int i = 0; i < count; i++) {
				// The leading space keeps the reminder text slightly off the bullet icon.
				reminderAddNew(" " + rem.getMinutesStr(this, i));
			}
		} else {
			rlEvDetRemindersBundle.setVisibility(RelativeLayout.GONE);
		}

		llEvDetailsAttendees.removeAllViews();
		HAttendees att = new HAttendees();
		// The count is reused for attendees, and the same rule applies: zero hides the section.
		count = att.loadAttendeeData(this, event);
		if (count > 0) {
			rlEvDetAttBundle.setVisibility(RelativeLayout.VISIBLE);
			for (int i = 0; i < count; i++) {
				attendeeAddNew(att.getName(i), att.getEmail(i), att.getStatus(i));
			}
		} else {
			rlEvDetAttBundle.setVisibility(RelativeLayout.GONE);
		}

		tvTitle.setText(event.getTitle());
		// Links are added only when the preference is on, using the preference's mask to decide
		// which kinds of text become links.
		if (Preferences.getPrefDoLinks()) {
			Linkify.addLinks(tvTitle, Preferences.getPrefLinkifyMask());
		}
		if (event.hasDesc()) {
			rlEvDetDescBundle.setVisibility(RelativeLayout.VISIBLE);
			tvDesc.setText(event.getDesc());
			if (Preferences.getPrefDoLinks()) {
				Linkify.addLinks(tvDesc, Preferences.getPrefLinkifyMask());
			}
		} else {
			rlEvDetDescBundle.setVisibility(RelativeLayout.GONE);
		}

		if (event.hasLocation()) {
			rlEvDetLocBundle.setVisibility(RelativeLayout.VISIBLE);
			tvLocation.setText(event.getLocation());
			if (Preferences.getPrefDoLinks()) {
				Linkify.addLinks(tvLocation, Preferences.getPrefLinkifyMask());
			}
		} else {
			rlEvDetLocBundle.setVisibility(RelativeLayout.GONE);
		}

		// The recurrence text is built by ICalHelper from the event's rule and start time; events
		// that do not recur hide the section.
		if (event.isRecurrent()) {
			ICalHelper ical = new ICalHelper(event.getRecurrence(), event.getStartTime(), this);
			rlEvDetRecurrBundle.setVisibility(RelativeLayout.VISIBLE);
			tvRecurrence.setText(ical.decodeRepetition());
		} else {
			rlEvDetRecurrBundle.setVisibility(RelativeLayout.GONE);
		}

		// The calendar label gets the color variant chosen by calColorWWW as its background.
		tvCalendarName.setText(getString(R.string.calendar_) + ' ' + event.getCalendarName());
		tvCalendarName.setBackgroundColor(event.getCalendarColor(calColorWWW));
	}

	// create menu to edit, delete or move event
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The move entry is still added for recurring events, but disabled, so the move dialog can
		// only be opened for single events.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_EDIT_EVENT, 0, R.string.edit_event);
		menu.add(0, MENU_DELETE_EVENT, 0, R.string.delete_event);
		if (!event.isRecurrent()) {
			menu.add(0, MENU_MOVE_TO_FUTURE, 0, R.string.move_ev_to_future_menu);
		} else {
			menu.add(0, MENU_MOVE_TO_FUTURE, 0, R.string.move_ev_to_future_menu).setEnabled(false);
		}
		return true;
	}

	// Handle menu selection manipulation
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Editing is refused with a toast when the event is read-only or when calendars reports no
		// writable calendars. Otherwise the editor gets the event, the calendars and the normal
		// mode, and its answer arrives in onActivityResult.
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_EDIT_EVENT:
			if (event.isReadOnly()) {
				showToast(getString(R.string.this_event_is_read_only_));
			} else if (calendars.getCalendarsRW() <= 0) {
				showToast(getString(R.string.no_writable_calendars_selected_));
			} else {
				Intent intent = new Intent(this, AddCalendarEvent.class);
				intent.setAction("com.velnero.calendar.EDIT");
				intent.putExtra("event", event);
				intent.putExtra("calendars", calendars);
				intent.putExtra("mode", AddCalendarEvent.ADD_EVENT_MODE_NORMAL);
				startActivityForResult(intent, REQ_CODE_EDIT_EVENT);
			}
			break;
		case MENU_DELETE_EVENT:
			// A new GCalendar is built for the current calendar set, and the listener given to
			// EventDelete finishes this screen on dismissal.
			gcal = new GCalendar(this, calendars);
			eventDelete = new EventDelete(this, event, gcal, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					EventDetails.this.finish();
				}
			});
			eventDelete.show();
			break;
		case MENU_MOVE_TO_FUTURE:
			// showDialog calls onCreateDialog once for this id and reuses the same dialog on later
			// calls.
			showDialog(DIALOG_MOVE_TO_FUTURE);
			break;
		default:
			// Any id not handled here goes to the base class, and its return value is passed back.
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * Cancelling the previous toast stops rapid taps from queueing several messages.
	 */
	private void showToast(String txt) {
		if (mToast != null) mToast.cancel();
		mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}

	// get return data from edit/create/delete event
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// RESULT_OK with an event replaces the shown one and redraws the screen, RESULT_CANCELED
		// only shows a toast, and any other result code is ignored.
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQ_CODE_EDIT_EVENT:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// A null event leaves the current event and display as they are.
				HEvents edited = (HEvents) intent.getSerializableExtra("event");
				if (edited != null) {
					event = edited;
					displayEvent(event);
				}
				break;
			case Activity.RESULT_CANCELED:
				showToast(getString(R.string.event_not_saved));
				break;
			}
			break;
		// A result for request code 2 closes this screen whatever the result code is.
		case 2:
			finish();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_MOVE_TO_FUTURE returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MOVE_TO_FUTURE:
			dialog = new AlertDialog.Builder(EventDetails.this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog1) {
							finish();
						}
					})
					.setTitle(R.string.move_ev_to_future_title)
					.setItems(R.array.dialog_event_move_to_future, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The picked position becomes an offset in minutes: tomorrow is 24 *
							// 60 = 1440, one week 7 * 24 * 60 = 10080, two weeks 20160. A position
							// not listed leaves min at 0, so the event is saved unchanged.
							int min = 0;
							HReminders rem = new HReminders();
							switch (which) {
							case MOVE_EVENT_ITEM_15MIN:
								min = 15;
								break;
							case MOVE_EVENT_ITEM_30MIN:
								min = 30;
								break;
							case MOVE_EVENT_ITEM_1HOUR:
								min = 60;
								break;
							case MOVE_EVENT_ITEM_2HOUR:
								min = 120;
								break;
							case MOVE_EVENT_ITEM_TOMORROW:
								min = 24 * 60;
								break;
							case MOVE_EVENT_ITEM_AFTERTOMORROW:
								min = 2 * 24 * 60;
								break;
							case MOVE_EVENT_ITEM_1WEEK:
								min = 7 * 24 * 60;
								break;
							case MOVE_EVENT_ITEM_2WEEK:
								min = 2 * 7 * 24 * 60;
								break;
							}
							// The event is moved first, then its reminders are loaded for the
							// moved event and passed to saveEvent with it. Only after that is the
							// screen redrawn, so the display shows the new times.
							event.moveEventByMinutes(min);
							gcal = new GCalendar(EventDetails.this, calendars);
							rem.loadReminderData(EventDetails.this, event);
							gcal.saveEvent(event, rem, null);
							displayEvent(event);
							showToast(getString(R.string.move_ev_to_future_toast));
						}
					})
					.create();
		}
		return dialog;
	}
}
