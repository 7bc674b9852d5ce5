/*
 * Asks the user how to delete a calendar event and carries out the choice through GCalendar. The
 * constructor reads the event's sync id at once. show() then either toasts that the event is
 * read-only or builds a dialog whose items depend on whether the event recurs and whether a sync
 * id was found. Each choice either deletes the event through GCalendar or edits it and saves it,
 * then toasts the result.
 */
package com.velnero.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class EventDelete {

	Context ctx;
	HEvents ev_delete;
	GCalendar gcal;
	AlertDialog.Builder dialogBuilder;
	DialogInterface.OnDismissListener dismissListener;
	Dialog dialog;
	private String sync_id;

	public EventDelete(Context ctx, HEvents ev_delete, GCalendar gcal, DialogInterface.OnDismissListener dismissListener) {
		this.ctx = ctx;
		this.ev_delete = ev_delete;
		this.gcal = gcal;
		this.dismissListener = dismissListener;
		// Read once here; a null result makes show() offer the not-synced menu for recurrent
		// events.
		sync_id = GCalendar.executeReadSyncId (ctx, ev_delete);
    }

	public void show () {
		if (ev_delete.isReadOnly()) {
			showToast(ctx, ctx.getString(R.string.this_event_is_read_only_));
		}
		else {
			dialogBuilder = new AlertDialog.Builder(ctx);
			if (ev_delete.isRecurrent()) {
				dialogBuilder.setTitle(R.string.recurrent_event_delete_);
				if (sync_id != null) {
					// Synced menu: index 0 deletes only this occurrence, 1 the whole series, 2
					// this and future, 3 previous ones; any other index also deletes only this
					// occurrence.
					dialogBuilder.setItems(R.array.dialog_recurr_ev_items_synced, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch (which) {
							case 1:
								deleteAllEventsInSeries();
								break;
							case 2:
								deleteThisAndAllFuture();
								break;
							case 3:
								deleteAllPrevious();
								break;
							case 0:
							default:
								deleteOnlyThis();
								break;
							}
							
						}
					});
				}
				else {
					// This menu has no item for only this occurrence, so index 0 and any unknown
					// index delete the whole series.
					dialogBuilder.setItems(R.array.dialog_recurr_ev_items_not_synced, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 1:
								deleteThisAndAllFuture();
								break;
							case 2:
								deleteAllPrevious();
								break;
							case 0:
							default:
								deleteAllEventsInSeries();
								break;
							}

						}
					});
				}
			}
			else {
				dialogBuilder.setTitle(R.string.delete_event_);
				dialogBuilder.setItems(R.array.dialog_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Index 0 confirms the delete; index 1 or any other just lets the dialog
						// close with nothing changed.
						case 0:
							gcal.deleteEvent(ev_delete);
							showToast(ctx, ctx.getString(R.string.event_deleted));
							break;
						case 1:
						default:
							break;
						}
					}
				});
			}
			
			dialog = dialogBuilder.create();
			// Set before showing, so the caller's listener runs however the dialog closes, after a
			// choice or a cancel.
			dialog.setOnDismissListener(dismissListener);
	        dialog.show();
		}
	}
	
	private void deleteAllEventsInSeries() {
		gcal.deleteEvent(ev_delete);
		showToast(ctx, ctx.getString(R.string.all_events_deleted));
	}
	
	private void deleteThisAndAllFuture() {
		// if the series cannot be cut at this occurrence, delete the whole series
		if (!ev_delete.makeUntil(ev_delete.getStartTime())) {
			deleteAllEventsInSeries();
		}
		else {
			// Saves the event with its series cut at this occurrence's start.
			gcal.saveEvent(ev_delete, null, null);
			showToast(ctx, ctx.getString(R.string.this_and_future_events_deleted));
		}
	}
	
	private void deleteAllPrevious() {
		// Rebuilds the times from this occurrence's start, end and all-day values before the save.
		ev_delete.initTimes(ev_delete.getStartTime(), ev_delete.getEndTime(), ev_delete.getAllDay(), false, false);
		gcal.saveEvent(ev_delete, null, null);
		showToast(ctx, ctx.getString(R.string.all_previous_events_deleted));
	}

	private void deleteOnlyThis() {
        // Only the synced menu reaches this method, so sync_id is never null here.
        ev_delete.makeCancelled(sync_id);
		gcal.saveEvent(ev_delete, null, null);
		showToast(ctx, ctx.getString(R.string.event_deleted));
	}
	
	private static void showToast(Context ctx, String txt) {

        final Toast mToast = Toast.makeText(ctx, txt, Toast.LENGTH_SHORT);

        mToast.show();
    }
}
