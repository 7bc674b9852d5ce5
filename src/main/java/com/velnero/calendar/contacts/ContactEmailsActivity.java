/*
 * Lets the user pick e-mail addresses from the device contacts and hands the picks back to the
 * calling activity. onCreate starts a background thread that loads every contact through
 * ContactAccessor while a progress dialog shows; the thread posts MSG_THREAD_END to threadHandler,
 * which runs on the main thread, dismisses the dialog, builds the ContactAdapter and only then
 * attaches the filter text watcher. Each row shows one checkbox per e-mail, and toggling one
 * updates the contact's own flag, contactsSelected, the counter and the comma-separated name
 * string together. OK returns contactsSelected as the "contacts_selected" extra with RESULT_OK,
 * while Cancel finishes without setting a result.
 */
package com.velnero.calendar.contacts;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnero.calendar.R;

import java.util.ArrayList;

public class ContactEmailsActivity extends ListActivity {

	private final static String TAG = "ContactEmails";
	
	public final static int MSG_THREAD_ERROR = -1;
	/**
	 * Sent by getContacts when loading ends, and the only code threadHandler's switch acts on.
	 */
	public final static int MSG_THREAD_END = 0; 

	/**
	 * Written on the background thread and read by threadHandler only after the end message
	 * arrives.
	 */
	private ArrayList<ContactData> contactsAll = null;
	/**
	 * E-mails picked so far, and the object returned to the caller on OK.
	 */
	private ContactDataList contactsSelected = null;
	private ContactAccessor contactAccessor;
	private ProgressDialog progressDialog = null;
	private ContactAdapter contactAdapter = null;
	private Runnable viewContacts = null;
	private EditText filterText = null;
	/**
	 * Each text change re-runs the adapter filter with the whole current text, so it needs
	 * contactAdapter to exist and is registered only in threadHandler.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			contactAdapter.getFilter().filter(s.toString());
		}
	};

	private Button btnOK;
	private Button btnCancel;
	private TextView tvSelCounter;
	private TextView tvEmailsSelected;
	/**
	 * Goes up on each accepted add to contactsSelected and down on each accepted remove, and is
	 * never below zero.
	 */
	private int selectedCnt;
	/**
	 * Names of selected entries joined with ", ", shown in tvEmailsSelected.
	 */
	private String contactsSelectedStr = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactemails);
		
		contactsSelected = new ContactDataList();
		
		tvSelCounter = (TextView) findViewById(R.id.tvCounter);
		tvEmailsSelected = (TextView) findViewById(R.id.tvEmailsSelected);

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("contacts_selected", contactsSelected);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No setResult here, so the caller receives the default RESULT_CANCELED.
				finish();
			}
		});

		getListView().setTextFilterEnabled(true);
		contactAccessor = ContactAccessor.getInstanceEmails(this);

		// Prepare the thread for retrieving all contacts
		viewContacts = new Runnable() {

			@Override
			public void run() {
				getContacts(true);
			}
		};
		Thread thread = new Thread(null, viewContacts, "ContactReadBackground");
		thread.start();
		// The dialog is assigned before threadHandler can run, because the handler's messages are
		// processed on the main thread only after onCreate returns.
		progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving contacts ...", true);

		selectedCnt = 0;
		tvSelCounter.setText(String.format(getString(R.string.selected_), selectedCnt));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// filterText stays null when the activity closes before contacts finish loading, so there
		// is no watcher to remove.
		if (filterText != null) {
			filterText.removeTextChangedListener(filterTextWatcher);
		}
	}
	
	/**
	 * With inThread false only contactsAll is filled; with true the handler is told so it can
	 * build the list on the main thread.
	 */
	private void getContacts(boolean inThread) {
		contactsAll = contactAccessor.getContactInfo();
		if(inThread) {
			Message msg = new Message();
			msg.what = MSG_THREAD_END;
			threadHandler.sendMessage(msg);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	public final Handler threadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {

				// Thread job completed
				case MSG_THREAD_END:
					
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				    // contactsAll becomes both the full and the filtered list of the adapter.
				    contactAdapter = new ContactAdapter(ContactEmailsActivity.this, R.layout.contactemails_item, contactsAll);
				    setListAdapter(contactAdapter);
				    
				    // Prepare contact's text-filter
				    filterText = (EditText) findViewById(R.id.editContactFilter);
				    filterText.addTextChangedListener(filterTextWatcher);

				break;
			}
		}
	};

	@SuppressLint("ParserError")
	public class ContactAdapter extends ArrayAdapter<ContactData> implements Filterable {
		
		private final Object mLock = new Object();
		private ArrayList<ContactData> mItems;
		private ArrayList<ContactData> mItemsFiltered;
		private ItemsFilter mFilter;

		/**
		 * Both lists start as the same object; ItemsFilter later replaces mItemsFiltered with
		 * either mItems or a new list.
		 */
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactData> items) {
			super(context, textViewResourceId, items);
			this.mItems = items;
			this.mItemsFiltered = items;
		}

		private CheckBox prepareCheckBox(Context ctx, String text) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			CheckBox chkb = new CheckBox(ctx);
			chkb.setLayoutParams(layoutParams);
			chkb.setText(text);
			
			return chkb;
		}
		
		/**
		 * Ignores convertView and inflates a new row each call; checkbox states come from the
		 * flags stored on each ContactData, so they survive scrolling and filtering.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.contactemails_item, null);
			
			ContactData contact = mItemsFiltered.get(position);
			
			if (contact != null) {
				TextView name = (TextView)view.findViewById(R.id.contactemailsName);
				name.setText(contact.getContactName());
				
				LinearLayout llContactEmailsCheckboxes = (LinearLayout)view.findViewById(R.id.llContactEmailsCheckboxes);
				for(int i = 0; i < contact.getContactEmailCount(); i++) {
					
					CheckBox chkb = prepareCheckBox(ContactEmailsActivity.this, contact.getContactEmail(i));
					// The state is restored before the listener is attached, so redrawing a row
					// does not count as a user toggle.
					chkb.setChecked(contact.getContactEmailSelected(i));
					chkb.setOnCheckedChangeListener(new OnItemCheckedChangeListener(contact, i));
					llContactEmailsCheckboxes.addView(chkb);
				}
			}
			return view;
		}
		
		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ItemsFilter();
			}
			return mFilter;
		}
		
		@Override
		public int getCount() {
			// Count, item lookup and position all use the filtered list so indexes match the
			// visible rows.
			return mItemsFiltered.size();
		}
		
		@Override
		public ContactData getItem(int position) {
			return mItemsFiltered.get(position);
		}
		
		@Override
		public int getPosition(ContactData item) {
			return mItemsFiltered.indexOf(item);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is the position in the current filtered list, so it changes when the filter
			// changes.
			return position;
		}
		
		/**
		 * Bound to one contact and one e-mail index, so each checkbox updates exactly its own
		 * address.
		 */
		private class OnItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
			
			ContactData contact;
			int index;

			OnItemCheckedChangeListener(ContactData contact, int idx) {
				this.contact = contact;
				this.index = idx;
			}

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				
				contact.setContactEmailSelected(index, checked);
				if(checked) {
					addToSelected(contact, index);
				}
				else {
					removeFromSelected(contact, index);
				}
				tvSelCounter.setText(String.format(getString(R.string.selected_), selectedCnt));
				tvEmailsSelected.setText(contactsSelectedStr);
			}

			void addToSelected(ContactData contact, int emailIdx) {
				contact.setContactEmailSelected(emailIdx, true);
				// The counter and name string change only when addContactEmail reports that it
				// added the entry.
				if(contactsSelected.addContactEmail(contact, emailIdx)) {
					addNameToSelected(contact.getContactName());
					selectedCnt++;
				}
			}
				
			void removeFromSelected(ContactData contact, int emailIdx) {
				contact.setContactEmailSelected(emailIdx, false);
				if(contactsSelected.removeContactEmail(contact, emailIdx)) {
					removeNameFromSelected(contact.getContactName());
					selectedCnt--;
					// Keeps the counter from going negative.
					if(selectedCnt < 0) selectedCnt = 0;
				}
			}
			
			/**
			 * Example: "" plus "Ann" gives "Ann", then plus "Bob" gives "Ann, Bob".
			 */
			void addNameToSelected(String name) {
				if(TextUtils.isEmpty(contactsSelectedStr)) {
					contactsSelectedStr = name;
				}
				else {
					contactsSelectedStr += ", " + name;
				}
			}
			
			void removeNameFromSelected(String name) {
				if(TextUtils.isEmpty(contactsSelectedStr)) {
					return; // do nothing
				}
				// One whole entry is removed with its separator. Example: "Ann, Bob" minus "Ann"
				// gives "Bob".
				ArrayList<String> names = new ArrayList<String>(java.util.Arrays.asList(contactsSelectedStr.split(", ")));
				// Only the first equal entry is removed, so "Ann, Ann" minus "Ann" gives "Ann".
				names.remove(name);
				contactsSelectedStr = TextUtils.join(", ", names);
			}
		}
		
		/**
		 * performFiltering runs on a Filter worker thread and publishResults on the main thread,
		 * per the Filter class.
		 */
		private class ItemsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {

				// Initiate our results object
				FilterResults results = new FilterResults();

				// If there is no filtered list yet, copy the actual items array
				if (mItemsFiltered == null) {
					synchronized (mLock) {
						mItemsFiltered = new ArrayList<ContactData>(mItems);
					}
				}

				// No prefix is sent to filter by so we're going to send back the original array
				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						results.values = mItems;
						results.count = mItems.size();
					}
				} else {
					// Matching is lower-cased substring search, not prefix: "an" matches "Joanna".
					String prefixString = prefix.toString().toLowerCase();

					ArrayList<ContactData> items = mItems;
					int count = items.size();
					
					ArrayList<ContactData> newItems = new ArrayList<ContactData>(count);
	
					for (int i = 0; i < count; i++) {
						ContactData item = items.get(i);
						String itemName = item.getContactName().toString().toLowerCase();
						// Match against the name first, then against the first e-mail
						if (itemName.contains(prefixString)) {
							newItems.add(item);
						} else {
							// Only the first e-mail of a contact is compared.
							String itemEmail = item.getContactEmail(0).toString().toLowerCase();
							if (itemEmail.contains(prefixString)) {
								newItems.add(item);
							}
						}
					}
					results.values = newItems;
					results.count = newItems.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// Since we have no separate array we simply replace the filter list with our new array!
				mItemsFiltered = (ArrayList<ContactData>) results.values;
				// An empty result invalidates the list instead of only refreshing it.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

		}
	}
}
