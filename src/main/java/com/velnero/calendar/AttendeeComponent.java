/*
 * Keeps an editable list of attendee rows inside a given LinearLayout, each row a RelativeLayout
 * holding a remove button and the email text. Rows and the att list grow together in the same
 * order, so a child index of the layout is also an index into att. Removing a row only hides it:
 * the name and email getters return null for hidden rows, while getAttendeeCnt still counts them.
 * The changed flag is set by adds and removes and cleared after fillAttendees loads an event.
 */
package com.velnero.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AttendeeComponent {

	/**
	 * Entries are never taken out of att except by fillAttendees; index i matches the i-th child
	 * of llAttendees.
	 */
	private ArrayList<AttendeeItem> att;
	private Context ctx;
	private boolean flchAttendees=false;
	private Toast mToast;
	private LinearLayout llAttendees;
	/**
	 * Counts every row added since the last fill, hidden ones included, whereas
	 * attendeesCntVisible counts only shown rows and is what the limit is checked against, so add
	 * and remove cycles can push this above attendeesMax.
	 */
	private int attendeesCnt;
	private int attendeesCntVisible;
	private int attendeesMax;
	private int drawIdentButtonIx = R.drawable.c_ix;
	
	static final int ATTENDEES_MAX=8;
	
	private class AttendeeItem {
		AttendeeItem(String n,String e) {
			name=n;
			email=e;
		}
		String name;
		String email;
	}

	public AttendeeComponent(Context context, LinearLayout layout,int eventAttendeesMax) {
		llAttendees=layout;
		att = new ArrayList<AttendeeItem>();
		ctx=context;
		attendeesCnt=0;
		attendeesCntVisible=0;
		attendeesMax=eventAttendeesMax;
	}
	
	private RelativeLayout prepareLayout() {
		RelativeLayout rlayout = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlayout.setLayoutParams(layout_params);
		
		return rlayout;
	}

	public void setImageResources(int drawIdentButtonIx) {
		this.drawIdentButtonIx = drawIdentButtonIx;
	}
	
	private Button prepareButton() {
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout_params.topMargin=5;
		layout_params.rightMargin=50;

		Button btn = new Button(ctx);
		// Ids start at 1 (the third row gets 3) and differ per row, so the email text can align
		// its baseline to this button.
		btn.setId(attendeesCnt+1);
		btn.setBackgroundResource(drawIdentButtonIx);
		btn.setLayoutParams(layout_params);
		btn.setPadding(0, 3, 0, 0);
		
		// Removing hides the attendee row; the entry itself stays in the list
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This guard keeps the visible count from going negative.
				if ( attendeesCntVisible >= 1 ) {
					flchAttendees=true;
					((RelativeLayout)v.getParent()).setVisibility(View.GONE);
					attendeesCntVisible--;
				}
			}
		});
		
		return btn;
	}
	
	public boolean isChanged() {
		return flchAttendees;
	}
	
	private TextView prepareEmailText(String email,int btn_id) {
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT	);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout_params.addRule(RelativeLayout.ALIGN_BASELINE, btn_id);
		layout_params.topMargin=5;
		// A right margin of 100 keeps the text clear of the button, which sits at the right edge
		// with a margin of 50.
		layout_params.rightMargin=100;
		
		TextView txt = new TextView(ctx);
		txt.setText(email);
		txt.setTextSize(16);
		txt.setLayoutParams(layout_params);
		
		return txt;
	}
	
	private void showToast(String txt) {
		// Cancelling the previous toast makes a new message replace it instead of queueing behind
		// it.
		if(mToast!=null)
			mToast.cancel();
		mToast = Toast.makeText(ctx, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	public boolean addNewAttendee(String nameStr,String emailStr) {
		boolean rV = false;
		
		// An empty or null email, or a full visible list, leaves everything unchanged and returns
		// false.
		if (!TextUtils.isEmpty(emailStr) && attendeesCntVisible < attendeesMax) {
			flchAttendees=true;
			RelativeLayout rlayout = prepareLayout();
			Button btn = prepareButton();
			TextView tvEmail = prepareEmailText(emailStr,btn.getId());
			
			att.add(new AttendeeItem(nameStr,emailStr));
			
			rlayout.addView(btn);
			rlayout.addView(tvEmail);
			llAttendees.addView(rlayout);

			attendeesCnt++;
			attendeesCntVisible++;

			// Returns whether another attendee still fits: with a limit of 8 and 6 visible, adding
			// makes 7 and returns true, and the next add makes 8 and returns false.
			rV = (attendeesCntVisible < attendeesMax) ? true : false;
		}

		return rV;
	}

	/**
	 * Rows, list and counters restart empty. Every event attendee goes through addNewAttendee, so
	 * empty emails and those past the limit are skipped.
	 */
	public void fillAttendees(HEvents event) {
		att.clear();
		llAttendees.removeAllViews();
		attendeesCnt=0;
		attendeesCntVisible=0;
		HAttendees hatt = new HAttendees();
		int cnt = hatt.loadAttendeeData(ctx,event);
		if ( cnt > 0 ) {
			for (int i=0;i<cnt;i++) {
				addNewAttendee(hatt.getName(i),hatt.getEmail(i));
			}
		}
		// Cleared after the loop because each addNewAttendee call sets the flag, and loading an
		// event's existing attendees is not treated as a change.
		flchAttendees=false;
	}

	public int getAttendeeCnt() {
		return attendeesCnt;
	}
	
	public String getAttendeeName(int idx) {
		String s=null;
		// The bound is attendeesCnt, not the visible count, so hidden rows keep their index and
		// yield null.
		if ( idx >= 0 && idx < attendeesCnt ) {
			RelativeLayout child=(RelativeLayout)llAttendees.getChildAt(idx);
			if (child != null && child.getVisibility()==View.VISIBLE)
				s=att.get(idx).name;			
		}
		return s;
	}
	
	public String getAttendeeEmail(int idx) {
		String s=null;
		if ( idx >= 0 && idx < attendeesCnt ) {
			RelativeLayout child=(RelativeLayout)llAttendees.getChildAt(idx);
			if (child != null && child.getVisibility()==View.VISIBLE)
				s=att.get(idx).email;
		}
		return s;
	}

}
