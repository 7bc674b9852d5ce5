/*
 * Builds a variable list of reminder rows inside a supplied LinearLayout; each row is a
 * RelativeLayout with a spinner of preset lead times and a remove button. Removing a row only
 * hides it. reminderCnt therefore counts every row created, while reminderCntVisible counts the
 * shown rows and is capped by remindersMax. spinners and strangeMin are parallel lists indexed by
 * row order. minutesToSelection and selectionToMinutes translate between minutes and spinner
 * positions, with position 20 standing for a minute value outside the presets. fillSpinners seeds
 * rows from preference defaults or existing reminders, getReminderMin reads minutes back per row,
 * and flchReminders records any add or remove.
 */
package com.velnero.calendar;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class ReminderComponent
{
	/**
	 * Number of preset spinner entries; positions 0..19 are the cases mapped in
	 * selectionToMinutes.
	 */
	private static final int REMINDER_SPINNER_SIZE=20;		
	static final int REMINDERS_MAX=8;
	
	LinearLayout llReminders;
	ArrayList<Spinner> spinners;
	ArrayList<Integer> strangeMin;
	
	Context ctx;
	
	private Toast mToast;
	
	private int reminderCnt, remindersMax;
	/**
	 * Spinner positions used as defaults; fillSpinners treats 0 as "no default reminder".
	 */
	private int defReminderSel, defReminderSel2, defReminderSel3, defReminderWhenAddedSel;
	private boolean flchReminders=false;
	
	private int reminderCntVisible;
	/**
	 * Background for remove buttons; prepareButton reads it when a button is created, so
	 * setImageResources affects only rows added afterwards.
	 */
	private int drawIdentButtonIx=R.drawable.c_ix;
	
	public ReminderComponent(Context ctx, LinearLayout layout, int remindersMax)
	{
		llReminders = layout;
		spinners = new ArrayList<Spinner>();
		strangeMin = new ArrayList<Integer>();
		
		this.ctx = ctx;
		
		reminderCnt=0;
		reminderCntVisible=0;
		
		this.remindersMax = remindersMax;
		
		// Stored positions outside 0..19 fall back to 0; e.g. a stored 25 becomes 0.
		defReminderSel = Preferences.getPrefReminderTime();
		if ( (defReminderSel<0) || (defReminderSel>=REMINDER_SPINNER_SIZE) )
			defReminderSel=0;
		
		defReminderSel2 = Preferences.getPrefReminderTime2();
		if ( (defReminderSel2<0) || (defReminderSel2>=REMINDER_SPINNER_SIZE) )
		  defReminderSel2=0;

		defReminderSel3 = Preferences.getPrefReminderTime3();
		if ( (defReminderSel3<0) || (defReminderSel3>=REMINDER_SPINNER_SIZE) )
		  defReminderSel3=0;

		defReminderWhenAddedSel = Preferences.getPrefReminderWhenAdded();
		if ( (defReminderWhenAddedSel<0) || (defReminderWhenAddedSel>=REMINDER_SPINNER_SIZE) )
		  defReminderWhenAddedSel=0;
		
	}
	
	public void setImageResources(int btnIx)
	{
		drawIdentButtonIx=btnIx;
	}
	
	private RelativeLayout prepareLayout()
	{
		RelativeLayout layout = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
				                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layout.setLayoutParams(lp);
		return layout;
	}
	
	private Button prepareButton()
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The button is pinned right while the spinner keeps a 150 right margin, leaving room for
		// it.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin=5;
		lp.rightMargin=+50;

		Button btn = new Button(ctx);
		btn.setBackgroundResource( drawIdentButtonIx );
		btn.setLayoutParams( lp );
		btn.setPadding(0, 3, 0, 0);
		
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			  // The row is hidden rather than removed, so child indexes, spinners and strangeMin
			  // stay aligned by row; the guard keeps the visible count from going negative.
			  if (reminderCntVisible>=1)
			  {				  
			    flchReminders=true;
				
				RelativeLayout parentLayout = (RelativeLayout) v.getParent();
				parentLayout.setVisibility(View.GONE);
				
				reminderCntVisible--;
			  }
			}
		});
		
		return btn;
	}
	
	public boolean isChanged()
	{
		return flchReminders;
	}
	
	private Spinner prepareSpinner(int sel, int strangeMinutes)
	{
			
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.rightMargin=+150;
		
		ArrayAdapter<CharSequence> adapter;		
		int selection=sel;
		
		// Positions 0..19 use the standard array; position 20 gets a 21-entry copy whose extra
		// last entry shows the raw minutes, e.g. 7 minutes gives entry 20 as "7 " plus the minutes
		// string, and that entry is selected.
		if (sel<REMINDER_SPINNER_SIZE)
		  adapter = new ArrayAdapter<CharSequence>(ctx,
		          android.R.layout.simple_spinner_item,
		          ctx.getResources().getStringArray(R.array.reminder_array));
		else
		{
			String tableTmp[] = new String[REMINDER_SPINNER_SIZE+1];
			System.arraycopy(ctx.getResources().getStringArray(R.array.reminder_array),0,tableTmp,0,REMINDER_SPINNER_SIZE);
			tableTmp[REMINDER_SPINNER_SIZE] = Integer.toString(strangeMinutes)+" "+ctx.getString(R.string.minutes);
			
		    adapter = new ArrayAdapter<CharSequence>(ctx,
			          android.R.layout.simple_spinner_item, tableTmp);
		    
		    selection=REMINDER_SPINNER_SIZE;
		}
		
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner spin = new Spinner(ctx);
		spin.setPrompt(ctx.getString(R.string.set_reminder_time_));
		spin.setAdapter(adapter);
		spin.setSelection(selection, true);
		
		spin.setLayoutParams(lp);

		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
	             showToast(ctx.getString(R.string.you_did_not_select_anything));			 			
			}
		});
		
		return spin;
	}
	
	private void showToast(String txt)
	{
	  if (mToast != null) mToast.cancel();

	  mToast = Toast.makeText(ctx, txt, Toast.LENGTH_SHORT);
	  mToast.show();
	}
	
	/**
	 * Returns true only if room remains for another row after this one; e.g. with remindersMax 8
	 * and 7 visible, the 8th is added and false is returned. At the cap nothing is added and false
	 * is returned.
	 */
	private boolean addNewReminder(int defaultSelection, int strangeMinutes)
	{
		boolean res=false;
		
		if (reminderCntVisible<remindersMax)
		{
		  flchReminders=true;
			
		  final RelativeLayout rlayout = prepareLayout();
		  
		  Button btn = prepareButton();		  
		  Spinner spin = prepareSpinner(defaultSelection, strangeMinutes);
		  
		  spinners.add(spin);
		  
		  rlayout.addView(btn);
		  rlayout.addView(spin);
		  
		  llReminders.addView(rlayout);
		  
		  reminderCnt++;
		  reminderCntVisible++;
		  
		  // strangeMin grows in step with spinners so selectionToMinutes can read a row's original
		  // minutes by index.
		  strangeMin.add(strangeMinutes);
		  
		  if (reminderCntVisible<remindersMax)
			  res=true;
		}
		
	    return res; 
	}
	
	public boolean addNewDefaultReminder()
	{
		// strangeMinutes is 0 because a preference position is always in the preset range.
		return addNewReminder(defReminderWhenAddedSel,0);
	}
	
	public void removeSpinner(int spinner)
	{
		
	}
  
	public void fillSpinners(HEvents event, HReminders nfHandler)
	{
		// Counters restart at zero before rows are added for this event.
		reminderCnt=0;
		reminderCntVisible=0;
		
		if ( (event.isNewEvent()) || (event.isCopy()) )
		{
		  // A new, non-copied event gets up to three default rows, skipping any default set to
		  // position 0.
		  if ( (event.isNewEvent()) && (!event.isCopy()) )
		  {
			if (defReminderSel != 0)
			 addNewReminder(defReminderSel, 0);

		 	if (defReminderSel2 != 0)
		 	 addNewReminder(defReminderSel2, 0);

		 	if (defReminderSel3 != 0)
		 	 addNewReminder(defReminderSel3, 0);
		  }
		  else
		  if ( (event.isNewEvent()) && (event.isCopy()) && (nfHandler != null) )
		  {
			  int cnt = nfHandler.getRemindersCount();
			  
			  if (cnt>0)
			  {
 			    for (int i=0;i<cnt;i++)
			    {
			  	 	int minutes=nfHandler.getMinutes(i);
			  	 	int selection=minutesToSelection(minutes);
			  	 	
			  	 	addNewReminder(selection, minutes);
			     }
			  }
		  }
		}
		else
		{
			// An existing event loads its stored reminders; the returned count drives the loop.
			HReminders nfHandler2 = new HReminders();
			int cnt=nfHandler2.loadReminderData(ctx,event);
			
			if (cnt>0)
			{
		 	  for (int i=0;i<cnt;i++)
			  {
			  	 int minutes=nfHandler2.getMinutes(i);
			  	 int selection=minutesToSelection(minutes);
			  	 
			  	 addNewReminder(selection, minutes);
			  }
			}
		}
	}

	public int getReminderCnt()
	{
		return reminderCnt;
	}
	
	// reminder = 0,..reminderCnt-1 
	public int getReminderMin(int reminder)
	{
		// Out-of-range indexes return -1; hidden rows and position 0 also yield -1.
		if ( (reminder<0) || (reminder>=reminderCnt) ) 
		  return -1;
		
		// Row i is taken as child i of llReminders, which holds while every child of that layout
		// is a reminder row added here.
		RelativeLayout parentLayout = (RelativeLayout) llReminders.getChildAt(reminder);
		
		if ( (parentLayout != null) && (parentLayout.getVisibility()==View.VISIBLE) )
		{			
		  Spinner lastSpinner = spinners.get(reminder);        
		  int selection = lastSpinner.getSelectedItemPosition();
		
		  int minutes = selectionToMinutes(reminder,selection);
		  
		  return minutes;
		} 
		else return -1;
	}	
	
	private int selectionToMinutes(int spinner, int sel)
	{
		int minutes=0;
		
		// Worked example: position 9 gives 60 minutes and position 14 gives 1440 (one day);
		// position 0 gives -1.
		switch (sel)
		{	
		  case 0:		     minutes=-1;          break;			
		  case 1:                minutes=1;		  break;
		  case 2:                minutes=5;		  break;
		  case 3:                minutes=10;		  break;
		  case 4:                minutes=15;		  break;
		  case 5:                minutes=20;		  break;
		  case 6:                minutes=25;		  break;
		  case 7:                minutes=30;		  break;
		  case 8:                minutes=45;		  break;
		  case 9:                minutes=60;		  break;
		  case 10:               minutes=90;		  break;
		  case 11:		     minutes=120;		  break;
		  case 12:		     minutes=180;		  break;
		  case 13:		     minutes=720;		  break;
		  case 14:		     minutes=1440;		  break;
		  case 15:		     minutes=2880;		  break;
		  case 16:		     minutes=4320;		  break;
		  case 17:		     minutes=10080;        break;
		  case 18:		     minutes=20160;		  break;
		  case 19:		     minutes=30240;		  break;
		  
		  // Position 20 exists only on spinners built with the extra entry, so strangeMin holds
		  // that row's original minutes.
		  default: minutes=strangeMin.get(spinner); break;
		}
		
		return minutes;
	}
	
	private int minutesToSelection(int minutes)
	{
		int selection=0;
		
		// Inverse of selectionToMinutes; any unlisted value, e.g. 7, maps to 20 so prepareSpinner
		// adds the custom entry.
		switch (minutes)
		{
		  case -1: selection=0;	break;				
		  case 1: selection=1;	break;
		  case 5: selection=2;	break;
		  case 10: selection=3;	break;
		  case 15: selection=4;	break;
		  case 20: selection=5;	break;
		  case 25: selection=6;	break;
		  case 30: selection=7;	break;
		  case 45: selection=8;	break;
		  case 60: selection=9;	break;
		  case 90: selection=10;	break;
		  case 120: selection=11;	break;
		  case 180: selection=12;	break;
		  case 720: selection=13;	break;
		  case 1440: selection=14;	break;
		  case 2880: selection=15;	break;
		  case 4320: selection=16;	break;
		  case 10080: selection=17;	break;
		  case 20160: selection=18;	break;
		  case 30240: selection=19;	break;
		  default: selection=20; break;
		}
		
		return selection;
	}

	
}
