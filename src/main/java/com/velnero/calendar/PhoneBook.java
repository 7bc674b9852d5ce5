/*
 * Activity that lists every phone entry from the legacy Contacts.Phones provider, sorted by name,
 * and lets the user pick one to hand back to the caller. onCreate loads the rows into a list of
 * "name\nnumber" strings shown through an ArrayAdapter, and typing in the filter box narrows that
 * adapter. A long press opens a context menu whose single item splits the chosen string back into
 * name and number, returns them as result extras and finishes. The theme setup also stores a text
 * color that the row adapter applies.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PhoneBook extends Activity {
    /**
     * Every change in the filter box refilters the adapter on the full text typed so far.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter();
			adapter.getFilter().filter(s);

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher so the text field no longer calls into this activity's adapter
		// after destruction.
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	/**
	 * initIdentViews runs after setContentView because it looks up views in the inflated layout;
	 * it also sets textColor before any row is drawn.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook);

        lvContactList = (ListView) findViewById(R.id.lvPhoneBList);
        
        filterText = (EditText) findViewById(R.id.editPhoneBFilter);
		filterText.addTextChangedListener(filterTextWatcher);
		
        // select theme
        initIdentViews(Preferences.getPrefTheme(), Preferences.getPrefShowTitlebar());
        
        contactArray = new ArrayList<String>();
        // The context menu offers one item, and its selection is handled in onContextItemSelected.
        lvContactList
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle(getString(R.string.select_option));
						menu.add(1, CTX_MENU_CALL_EV, 0,
								R.string.add_call_event);
					}
				});
        // Get all contact phone numbers, sorted by name
        cursor = getContentResolver().query(Contacts.Phones.CONTENT_URI, null,
				null, null, "name ASC");
		// Ties the cursor's lifecycle to the activity's own.
		startManagingCursor(cursor);

		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex(Contacts.Phones.NUMBER));
			String name = cursor.getString(cursor
					.getColumnIndex(Contacts.Phones.NAME));
			// Rows without a name are skipped. The rest are stored as name, newline, number, for
			// example "Ann\n555 1234", which the context menu later splits apart.
			if (name != null)
				contactArray.add(name + "\n" + number);
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, contactArray);
		lvContactList.setAdapter(adapter);
    }
    
    private EditText filterText = null;
	private ListView lvContactList;

	private ArrayAdapter<String> adapter = null;
    private Cursor cursor;
	private ArrayList<String> contactArray = null;
    /**
     * Set by initIdentViews from the theme and applied to every text view in ContactAdapter rows.
     */
    private int textColor;
    
    /**
     * Holds one contact's number, name and company; note that the constructor takes the number
     * first.
     */
    class ContactEntry {
        String name;
        String number;
        String company;
        
        public ContactEntry(String number, String name, String company){
            this.name = name;
            this.number = number;
            this.company = company;
        }
    }

    /**
     * Draws ContactEntry items with the phonebook_item layout, coloring the number, name and
     * company text with textColor.
     */
    public  class ContactAdapter extends ArrayAdapter<ContactEntry> {
        Activity context;
        ArrayList<ContactEntry> list;
        
        public ContactAdapter(Activity context, ArrayList<ContactEntry> list) {
            super(context, R.layout.phonebook_item, list);
            this.context = context;
            this.list = list;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {          
            // A fresh row is inflated for every position.
            View row = context.getLayoutInflater().inflate(R.layout.phonebook_item, null);  
            ContactEntry contact = list.get(position);
            
            TextView phoneBNumber = (TextView)row.findViewById(R.id.phoneBNumber); 
            phoneBNumber.setTextColor(textColor);         
            TextView phoneBName = (TextView)row.findViewById(R.id.phoneBName);
            phoneBName.setTextColor(textColor);
            TextView phoneBCompany = (TextView)row.findViewById(R.id.phoneBCompany);
            phoneBCompany.setTextColor(textColor);
                
            phoneBNumber.setText(contact.number);
            phoneBName.setText(contact.name);
            phoneBCompany.setText(contact.company);
            
            return row;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()){
        case MENU_MONTH_VIEW:
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Id of the context menu item added in onCreate.
     */
    private static final int CTX_MENU_CALL_EV = 101;

    private static final int MENU_MONTH_VIEW = Menu.FIRST;

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case CTX_MENU_CALL_EV:
              Intent result = new Intent();
              AdapterView.AdapterContextMenuInfo menuInfoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                
              String str = lvContactList.getItemAtPosition(menuInfoEdit.position).toString(); 
              // Example: "Ann\n555 1234" splits into ["Ann", "555 1234"], giving name Ann and
              // number 555 1234. A string with no newline is returned whole as the number. Fields
              // with no value are sent as "___".
              if(str.split("\n").length > 1){
                  result.putExtra("phoneb_number", str.split("\n")[1]);
                  result.putExtra("phoneb_name", str.split("\n")[0]);
                  result.putExtra("phoneb_company", "___");
                } else {
                  result.putExtra("phoneb_number", str);
                  result.putExtra("phoneb_name", "___");
                  result.putExtra("phoneb_company", "___");
                }
              // The caller gets the extras through its activity result, and this screen closes.
              setResult(RESULT_OK, result);
              finish();
              return true;
          default:
            return super.onContextItemSelected(item);            
        }
    }

    private void initIdentViews(int theme, boolean titlebarShown)
    {
        // select colors and strings per theme
        Resources res = this.getResources();
        
        // Theme 1 is the light look, and any other value falls through to the dark look. Only the
        // dark branch varies the title bar image by titlebarShown.
        switch (theme) {
        case 1: // Android Light
            {
                ImageView tmpImageView = (ImageView) findViewById(R.id.titleBar); 
                tmpImageView.setImageResource(R.drawable.b_mvb1);
                LinearLayout llMain = (LinearLayout) findViewById(R.id.llPhoneBookMain);
                llMain.setBackgroundResource(R.drawable.b_mxb1);
                
                textColor = res.getColor(R.color.theme01_normal_text);
                TextView tmpText = (TextView) findViewById(R.id.tvPhoneBInfo0);
                tmpText.setTextColor(res.getColor(R.color.theme01_normal_text));
                setTheme(android.R.style.Theme_Light);
            }
            break;
        
        default: // Android Dark
            {
            ImageView tmpImageView = (ImageView) findViewById(R.id.titleBar); 
            if(titlebarShown) tmpImageView.setImageResource(R.drawable.a_mvb1);
            else tmpImageView.setImageResource(R.drawable.b_mvb1);

            LinearLayout llMain = (LinearLayout) findViewById(R.id.llPhoneBookMain);
            llMain.setBackgroundResource(R.drawable.a_mxb1);
            
            textColor = res.getColor(R.color.theme00_normal_text);
            TextView tmpText = (TextView) findViewById(R.id.tvPhoneBInfo0);
            tmpText.setTextColor(res.getColor(R.color.theme00_normal_text));
            }
            break;
        }
    }
}
