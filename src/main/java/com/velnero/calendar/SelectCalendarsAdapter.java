/*
 * Shows each calendar row from a cursor with its name, account, read-only marker, a colour chip
 * and three checkboxes (visible, alarm, monthly view), plus a colour spinner. bindView reads the
 * stored values, but the per-position override arrays win once the user has changed a box in this
 * adapter. Toggles are written straight away. Visibility goes to the calendar provider through the
 * ContentResolver, while alarm, monthly view and colour choice go to Preferences. When
 * GeminiApp.getAnticFlag is false, the alarm, monthly-view and colour controls are greyed and
 * their touches are swallowed with a toast, and the alarm and monthly-view listeners also undo any
 * change.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectCalendarsAdapter extends CursorAdapter {
    private final ContentResolver mResolver;
    private final LayoutInflater mInflater;

    // Cache of the user's checkbox changes per cursor position; null means
    // the stored value has not been overridden yet.
    private Boolean[] mIsCalendarChecked = null;
    /**
     * Same rule as mIsCalendarChecked: indexed by cursor position, with null meaning "use the
     * value from Preferences". Entries are only ever set to CHECKED or UNCHECKED.
     */
    private Boolean[] mIsAlarmChecked = null;
    private Boolean[] mIsMViewChecked = null;
    private int[] mColors = null;

    // A ContentValues object used to update calendar settings.
    private final ContentValues mValues = new ContentValues();

    private Toast mToast;

    /**
     * Static, so it is shared by every adapter instance; the most recently constructed adapter
     * sets the text colour for all of them.
     */
    private static int textColor;

    private Activity activity;
    
    private final Context contextGlobal;

    /**
     * Alpha masks for ARGB ints: the first strips the alpha byte, the others put a fixed alpha
     * byte back on (0xFF opaque, 0xB4 and 0x96 partly transparent).
     */
    private static final int CLEAR_ALPHA_MASK = 0x00FFFFFF;
    private static final int SET_FULL_ALPHA = 0xFF000000;
    private static final int MED_ALPHA = 0xB4000000;
    private static final int LOW_ALPHA = 0x96000000;
    private static final int HIGH_ALPHA = 0xFF000000;

    /**
     * setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
     * only the right-hand corners get a radius of 5.
     */
    private static final float[] CORNERS = new float[] { 0, 0, 5, 5, 5, 5, 0, 0 };

    private static final String TAG = "Calendar";

    /**
     * The cache only ever stores these two shared instances, which is why bindView can compare
     * entries with == instead of equals.
     */
    private static final Boolean CHECKED = true;
    private static final Boolean UNCHECKED = false;

    /**
     * The cursor must be non-null here, because its count sizes the override arrays before the
     * first bind.
     */
    public SelectCalendarsAdapter(Context context, Cursor c, int _textColor, Activity a) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResolver = context.getContentResolver();
        updateIsCheckedArray(c.getCount());
        textColor = _textColor;
        activity = a;
        contextGlobal = context;
    }

    private void updateIsCheckedArray(int cursorCount) {
        mIsCalendarChecked = new Boolean[cursorCount];
        mIsAlarmChecked = new Boolean[cursorCount];
        mIsMViewChecked = new Boolean[cursorCount];
        mColors = new int[cursorCount];
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.calendar_item, parent, false);// inflate
                                                                        // from
                                                                        // XML
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The access level only decides whether the "(ro)" marker is shown.
        int rw = cursor.getInt(HCalendars.COLUMN_IDX_ACCESS_LEVEL);
        setText(view, R.id.calendar_name, cursor.getString(HCalendars.COLUMN_IDX_DISPLAY_NAME));
        // The account name is read only when the cursor actually has a column at that index, so
        // narrower projections do not throw.
        if (cursor.getColumnCount() > HCalendars.COLUMN_IDX_ACCOUNT_NAME){
        	setText(view, R.id.calendar_account, cursor.getString(HCalendars.COLUMN_IDX_ACCOUNT_NAME));
        }
        if (HCalendars.isCalendarRO(rw)){
        	setText(view, R.id.calendar_romode, "(ro)");
        }else{
        	// A single space rather than an empty string, because setText ignores empty text; this
        	// makes a recycled row drop an earlier "(ro)".
        	setText(view, R.id.calendar_romode, " ");        	
        }

        // This is the checkbox that shows whether the calendar is visible and
        // which allows the user to change the setting.
        CheckBox cBox = (CheckBox) view.findViewById(R.id.calendar_checkbox);

        long calendarId = cursor.getLong(HCalendars.COLUMN_IDX_ID);

        // Initialize the calendar color square.
        Drawable colorChip;

        // The chip is built from the calendar's own colour column, not from the colour chosen in
        // the spinner.
        colorChip = getColorChip(cursor.getInt(HCalendars.COLUMN_IDX_COLOR));
        View c = view.findViewById(R.id.calendar_color);
        c.setBackgroundDrawable(colorChip);

        int idx;

        // The arrays are reallocated when the cursor size changes, for example after a requery.
        // That throws away every cached override, so all rows fall back to their stored values.
        int ccount = cursor.getCount();// if the adapter was updated
                                       // (and cursor size changed)
        if (ccount != mIsCalendarChecked.length) {
            updateIsCheckedArray(ccount);
        }
        boolean check;

        /***** Initialize the calendar's visible checkbox *****/
        // Check to see if the initial "is visible" state has not been set yet.
        // If so, set it to the current value of the "visible" field.
        idx = cursor.getPosition();
        // No override at this position means the row shows the provider's selected column, where
        // nonzero means checked.
        if (mIsCalendarChecked[idx] == null)
            check = cursor.getInt(HCalendars.COLUMN_IDX_SELECTED) != 0;
        else
            check = (mIsCalendarChecked[idx] == CHECKED);

        // The listener is detached first so that setChecked on a recycled view does not fire the
        // previous row's listener and write its calendar.
        cBox.setOnCheckedChangeListener(null);
        cBox.setChecked(check);
        // The listener captures the calendar id and cursor position now, because the cursor moves
        // on to other rows later.
        cBox.setOnCheckedChangeListener(new CalendarCheckBoxListener(calendarId, idx));
        /***** Initialize the calendar's alarm checkbox *****/
        if (mIsAlarmChecked[idx] == null)
            check = Preferences.getPrefCalendarAlarm(calendarId);
        else
            check = (mIsAlarmChecked[idx] == CHECKED);

        // The alarm state follows the same override-then-stored rule, with
        // Preferences.getPrefCalendarAlarm as the stored source.
        CheckBox cAlarmBox = (CheckBox) view.findViewById(R.id.alarm_checkbox);
        cAlarmBox.setTextColor(textColor);// of other elements
        cAlarmBox.setOnCheckedChangeListener(null);
        cAlarmBox.setChecked(check);
        cAlarmBox.setOnCheckedChangeListener(new AlarmCheckBoxListener(calendarId, idx));

        // The flag is checked on every bind, so a row rebound after the flag changes is still
        // greyed; disableInUnreg never undoes itself.
        if (!GeminiApp.getAnticFlag(contextGlobal)){
	        disableInUnreg(cAlarmBox);
        }

        /***** Initialize the calendar's "Show in Monthly View" checkbox *****/
        if (mIsMViewChecked[idx] == null){
            check = Preferences.getPrefCalendarMView(calendarId);
        }else{
            check = mIsMViewChecked[idx] == CHECKED;
        	}

        CheckBox cMViewBox = (CheckBox) view.findViewById(R.id.mview_checkbox);
        cMViewBox.setTextColor(textColor);// of other elements
        cMViewBox.setOnCheckedChangeListener(null);
        cMViewBox.setChecked(check);
        cMViewBox.setOnCheckedChangeListener(new MViewCheckBoxListener(calendarId, idx));
        
        if (!GeminiApp.getAnticFlag(contextGlobal)){
	        disableInUnreg(cMViewBox);
        }

        /***** Find color spinner and attach logic *****/
        Spinner spnColor = (Spinner) view.findViewById(R.id.color_spinner);

        // A new spinner adapter is built per bind, with item 0 being this calendar's provider
        // colour.
        CustomSpinnerAdapter spinnerArrayAdapter = new CustomSpinnerAdapter(context,
                cursor.getInt(HCalendars.COLUMN_IDX_COLOR));
        spnColor.setAdapter(spinnerArrayAdapter);
        // The stored index is only used when it is below the spinner's item count; otherwise item
        // 0, the original colour, is selected.
        idx = Preferences.getPrefCalendarColorIdx(calendarId);
        if (idx < spnColor.getCount()){
        	spnColor.setSelection(idx);
        }else{
        	spnColor.setSelection(0);
        	}
        
        // The listener is attached after setSelection and gets the context for building
        // CalendarColors on each selection.
        spnColor.setOnItemSelectedListener(new CalendarColorSelectedListener(calendarId,context));

        if (!GeminiApp.getAnticFlag(contextGlobal)){
        	disableInUnreg(spnColor);
        }
    }

    /**
     * Greys the view and swallows all its touches, so the widget itself never changes state from a
     * tap.
     */
    void disableInUnreg(View v){
        v.setBackgroundColor(Color.GRAY);
        
        v.setOnTouchListener( new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The toast appears only on ACTION_UP so that one tap gives one toast. Returning
				// true for every action is what keeps the touch from reaching the widget.
				if (event.getAction()==MotionEvent.ACTION_UP){
        		showToast(contextGlobal.getString(R.string.feature_available_in_the_registered_version));
				}
				return true;
			}
        	
        });    	
    }
    
    /**
     * Each call makes a new Toast and keeps only the newest one in mToast.
     */
    private void showToast(String txt) {
        mToast = Toast.makeText(contextGlobal, txt, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    /**
     * Null or empty text leaves the TextView untouched, including its colour.
     */
    private static void setText(View view, int id, String text) {
        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView) view.findViewById(id);
            textView.setText(text);
            textView.setTextColor(textColor);
        }
    }

    /**
     * Creates a drawable for a little colored round-corner rectangle to be used
     * next to a calendar's name.
     * 
     * @param color
     *            the calendar color
     * @return The drawable
     */
    private Drawable getColorChip(int color) {
        // For example, 0x80336699 becomes 0x00336699, giving gradient stops 0xFF336699, 0xB4336699
        // and 0x96336699 from left to right.
        color = color & CLEAR_ALPHA_MASK;
        int colors[] = new int[] {
                color | HIGH_ALPHA, color | MED_ALPHA, color | LOW_ALPHA };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gd.setCornerRadii(CORNERS);
        return gd;
    }

    // A listener for making updates when a calendar's checkbox is touched.
    private class CalendarCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        private final long mCalendarId;
        private final int mPosition;

        private CalendarCheckBoxListener(long calId, int idx) {
            mPosition = idx;
            mCalendarId = calId;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            String tmp = HCalendars.getCalendarContentString();
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://" + tmp + "/" + "calendars" + "/"), mCalendarId);
            // mValues is shared by all row listeners, so it is cleared first to avoid sending a
            // key left over from an earlier update.
            mValues.clear();
            mValues.put(HCalendars.getCalendarsSelected(), isChecked ? 1 : 0);
            mResolver.update(uri, mValues, null, null);
            // The override is recorded after the provider update, so a rebind of this position
            // shows the user's choice even if the cursor has not reloaded.
            mIsCalendarChecked[mPosition] = isChecked ? CHECKED : UNCHECKED;
        }
    }

    private class AlarmCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        private final long mCalendarId;
        private final int mPosition;

        private AlarmCheckBoxListener(long calId, int idx) {
            mPosition = idx;
            mCalendarId = calId;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // When the flag is true, the change is cached and saved to Preferences. When it is
            // false, the box is flipped back and nothing is stored.
            if (GeminiApp.getAnticFlag(contextGlobal)){
            mIsAlarmChecked[mPosition] = isChecked ? CHECKED : UNCHECKED;
            Preferences.setPrefCalendarAlarm(mCalendarId, isChecked);
            } else {
            	checkBox.setChecked(!isChecked);
            }
        }
    }

    private class MViewCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        private final long mCalendarId;
        private final int mPosition;

        private MViewCheckBoxListener(long calId, int idx) {
            mPosition = idx;
            mCalendarId = calId;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Same gate as the alarm listener, but it stores the monthly-view preference.
            if (GeminiApp.getAnticFlag(contextGlobal)){
            mIsMViewChecked[mPosition] = isChecked ? CHECKED : UNCHECKED;
            Preferences.setPrefCalendarMView(mCalendarId, isChecked);
            } else {
            	checkBox.setChecked(!isChecked);
            }
        }
    }


    private class CalendarColorSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    	
        private final long mCalendarId;
        private final Context mCtx;

        private CalendarColorSelectedListener(long calId, Context ctx) {
            mCalendarId = calId;
            mCtx = ctx;
        }

		@Override
		// when spinner selection changes
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The spinner position is saved as chosen. Position 0 stores colour value 0, and any
			// other position p stores colour table entry p-1; for example, position 3 stores
			// getColorInt(2), matching CustomSpinnerAdapter's one-item offset.
			Preferences.setPrefCalendarColorIdx(mCalendarId, position);
			CalendarColors colorvalues = new CalendarColors(mCtx);	
			if (position == 0){// if item selected is #0
				Preferences.setPrefCalendarColorValue(mCalendarId, 0);// set default color
			}else{
				Preferences.setPrefCalendarColorValue(mCalendarId, colorvalues.getColorInt(position-1));
			}
		}
		
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    }


    /**
     * Holds the calendar's original colour at position 0 followed by every CalendarColors entry,
     * so table entry i sits at position i+1. BaseAdapter's drop-down rows reuse getView.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    	private final ArrayList<CalColor> colors;

        public CustomSpinnerAdapter(Context ctx, int origColor) {
        	CalendarColors colorvalues = new CalendarColors(ctx);
        	colors = new ArrayList <CalColor>();
        	// The provider colour is forced opaque, for example 0x00336699 becomes 0xFF336699.
        	// Only this entry has a non-empty name.
        	colors.add(new CalColor(SET_FULL_ALPHA | origColor,"www"));// first item is always reserved for original color
        	for (int i=0;i<colorvalues.getLen();i++){// rest of colors are from colorTable
        		colors.add( new CalColor(colorvalues.getColorInt(i)));
        	}
        }

        @Override
        public CalColor getItem(int position) {
            return colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, which are stable because the list is fixed when it is
            // built.
            return position;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are inflated with the owning activity's inflater and no parent. Both the new
            // and the recycled paths repaint the background, because a recycled row may come from
            // another position.
            LayoutInflater inflater = activity.getLayoutInflater();
            CalColor currentEntry = colors.get(position);
            if (convertView == null) {
                row = inflater.inflate(R.layout.color_spinner_item, null);
                row.setBackgroundColor(currentEntry.getColor());
            }else{
                row.setBackgroundColor(currentEntry.getColor());
            }

            TextView colorName = (TextView) row.findViewById(R.id.spinnerEntryColorName);
            colorName.setText(currentEntry.getItemName());

            return row;
        }

        /**
         * An ARGB colour plus the label shown on its spinner row; table colours get an empty
         * label.
         */
        public class CalColor{
        	int color;
        	String name;
        	public CalColor(int pcolor){
        		color = pcolor;
        		name = "";
        	}
        	public CalColor(int pcolor, String pname){
        		color = pcolor;
        		name = pname;
        	}
        	public String getItemName(){
        		return name;
        	}
        	public int getColor(){
        		return color;
        	}
        }
    }    

}
