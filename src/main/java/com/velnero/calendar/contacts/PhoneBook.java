/*
 * Shows every phone entry from the contacts provider as a filterable list and lets the user pick
 * one to return to the caller. onCreate applies the theme, queries Contacts.Phones sorted by name,
 * turns each named row into a "name\nnumber" string and gives the strings to an ArrayAdapter. A
 * TextWatcher feeds the filter box text to that adapter's filter. Long-pressing an entry opens a
 * context menu with one action. Choosing it splits the string back into name and number, returns
 * them as extras with RESULT_OK and finishes. The textColor field set by the theme is shared with
 * the ContactAdapter row views.
 */
package com.velnero.calendar.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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

import com.velnero.calendar.Preferences;
import com.velnero.calendar.R;

import java.util.ArrayList;

public class PhoneBook extends Activity
{
    /**
     * MENU_MONTH_VIEW is used both as the group id of the context-menu entry and as an item id
     * checked in onMenuItemSelected. CTX_MENU_CALL_EV is Menu.FIRST + 100, that is 101, which
     * keeps it apart from MENU_MONTH_VIEW.
     */
    private static final int MENU_MONTH_VIEW      = Menu.FIRST;
    private static final int CTX_MENU_CALL_EV      = Menu.FIRST + 100;

    private ListView lvContactList;
    private ArrayList<String> contactArray = null;
    private ArrayAdapter<String> adapter = null;
    /**
     * Used only inside onCreate: the query result is copied in full into contactArray and closed
     * there.
     */
    private Cursor cursor;
    /**
     * Set by initIdentViews from the theme and read by every ContactAdapter row, so the theme must
     * be applied before any row is drawn.
     */
    private int textColor;

    private EditText filterText;
    
    private TextWatcher filterTextWatcher = new TextWatcher() 
    {
    	public void afterTextChanged(Editable s) {}
    	
    	public void beforeTextChanged(CharSequence s, int start, 
    			int count, int after) {}
    	
    	// Each keystroke hands the whole current text to the adapter's filter, which replaces the
    	// shown items when it finishes. Clearing the box shows every entry again.
    	public void onTextChanged(CharSequence s, int start, 
    			int before, int count) {
    		// When user changed the Text
    		adapter.getFilter(); 
    		adapter.getFilter().filter(s);   
    	}
    };    
    
	/**
	 * Must run after setContentView, because it looks up views in the phonebook layout. Theme 1
	 * picks the "c_" title bar and background with light-black text, and any other value falls to
	 * the "a_" set with dark-white text. titleBarShown only chooses between the normal and the
	 * "_null" title image.
	 */
	private void initIdentViews(int theme, boolean titleBarShown)
	{
        Resources res = getResources();
        
    	switch (theme)
    	{
    		case 1:
	        	ImageView tmpImageView = (ImageView) findViewById(R.id.titleBar);
	        	if (titleBarShown)
	        		tmpImageView.setImageResource(R.drawable.c_titlebar);
	        	else
	        		tmpImageView.setImageResource(R.drawable.c_titlebar_null);
	
	        	LinearLayout tmpLayout = (LinearLayout) findViewById(R.id.llPhoneBookMain);
	        	tmpLayout.setBackgroundResource(R.drawable.c_bkg_default);

	            textColor = res.getColor(R.color.my_black_light);
	            TextView tmpText = (TextView)findViewById(R.id.tvPhoneBInfo0);
	            tmpText.setTextColor(textColor);
	        break;
	        
		default:
	        tmpImageView = (ImageView) findViewById(R.id.titleBar);
        	if (titleBarShown)
        		tmpImageView.setImageResource(R.drawable.a_titlebar);
        	else
        		tmpImageView.setImageResource(R.drawable.a_titlebar_null);

        	tmpLayout = (LinearLayout) findViewById(R.id.llPhoneBookMain);
        	tmpLayout.setBackgroundResource(R.drawable.a_bkg_default);

        	textColor = res.getColor(R.color.my_white_dark);
            tmpText = (TextView)findViewById(R.id.tvPhoneBInfo0);
            tmpText.setTextColor(textColor);
	        break;
    	}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.phonebook);
        
        lvContactList = (ListView) findViewById(R.id.lvPhoneBList);
        
        filterText = (EditText) findViewById(R.id.editPhoneBFilter);
        filterText.addTextChangedListener(filterTextWatcher);        

        // Runs before the list is filled so that textColor holds its final value.
        initIdentViews(Preferences.getPrefTheme(), Preferences.getPrefShowTitlebar());
        
        contactArray = new ArrayList<String>(); 

        // Long-pressing a list entry builds this header and the single action, and choosing the
        // action is handled in onContextItemSelected.
        lvContactList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {

        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(getString(R.string.select_option));
                menu.add(MENU_MONTH_VIEW, CTX_MENU_CALL_EV, 0, R.string.add_call_event);
        	}
        });
        
        // Asks for every column of every phone row, with no selection, ordered by name.
        cursor = getContentResolver().query(Contacts.Phones.CONTENT_URI,null,null,null, "name ASC");

        while (cursor.moveToNext()) {
            String number= cursor.getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // Rows with a null name are dropped. A null number is still added and is shown as
            // "name\nnull".
            if (name != null)
            	contactArray.add(name + "\n" + number);
        }
        cursor.close();
        
        // Each string is shown as a single text item, and the newline puts the number under the
        // name.
        adapter = new ArrayAdapter<String>(PhoneBook.this, 
                android.R.layout.simple_list_item_1, contactArray); 

        lvContactList.setAdapter(adapter);

	}
    
	
    
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean b = true;

        switch (item.getItemId())
        {
	        case CTX_MENU_CALL_EV:
	        {
				Intent result = new Intent();
                AdapterView.AdapterContextMenuInfo menuInfoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The position refers to the adapter's current list, which may be filtered, so the
                // string is the entry that was long-pressed.
                String str = lvContactList.getItemAtPosition(menuInfoEdit.position).toString();
                // Example: "Ann Lee\n555 0100" gives the name "Ann Lee" and the number "555 0100".
                if (str.split("\n").length > 1)
                {
                	result.putExtra("phoneb_number", str.split("\n")[1]);
                	result.putExtra("phoneb_name", str.split("\n")[0]);
                	// The list strings hold no company, so "___" is always sent for it.
                	result.putExtra("phoneb_company", "___");
                }
                else
                {
                	// A string with no newline is returned whole as the number, with "___" as the
                	// name.
                	result.putExtra("phoneb_number", str);
                  	result.putExtra("phoneb_name", "___");
                	result.putExtra("phoneb_company", "___");
                }
				
				// The caller receives these extras with RESULT_OK, and the screen closes at once.
				setResult(RESULT_OK, result);
				finish();
				
	        }
	        break;
	        
			default:
				b = super.onContextItemSelected(item);
	        break;
        }
        return b;
	}    
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        return true;
    }


    /* Handles item selections */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean b = true;

        switch (item.getItemId())
        {
	        // This id is consumed here and returns true, so it never reaches the superclass.
	        case MENU_MONTH_VIEW:
	        {
	        }
	        break;
	        
			default:
				b = super.onMenuItemSelected(featureId, item);
	        break;
        }
        return b;
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaches the watcher so that no more filter calls reach the adapter once the activity is
		// destroyed.
		filterText.removeTextChangedListener(filterTextWatcher);
	}
    
    /**
     * Holds the number, name and company of one contact, for display by ContactAdapter.
     */
    class ContactEntry 
    {
		String name;
		String number;
		String company;
		  
		public ContactEntry(String number, String name, String company) 
		{
		      this.name = name;
		      this.number = number;
		      this.company = company;
		}    
    }
    
    /**
     * Row adapter over ContactEntry items. Each getView call inflates a new phonebook_item view
     * and does not reuse convertView. It colors the three text views with the activity's textColor
     * and fills them from the entry at that position.
     */
    public class ContactAdapter extends ArrayAdapter<ContactEntry> 
    {
    	 
		Activity context;
    	ArrayList<ContactEntry> list;
    	 
    	public ContactAdapter(Activity context, ArrayList<ContactEntry> contact)
    	{
    		super(context,R.layout.phonebook_item,contact);
    		this.context=context;
    		this.list=contact;
    	}
    	 
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
    	  LayoutInflater inflater=context.getLayoutInflater();
    	   
    	  View item=inflater.inflate(R.layout.phonebook_item,null);

    	  ContactEntry contact = list.get(position);
    	  
    	  TextView phoneBNumber = (TextView) item.findViewById(R.id.phoneBNumber);
    	  phoneBNumber.setTextColor(textColor);
    	  TextView phoneBName = (TextView) item.findViewById(R.id.phoneBName);
    	  phoneBName.setTextColor(textColor);
    	  TextView phoneBCompany = (TextView) item.findViewById(R.id.phoneBCompany);
    	  phoneBCompany.setTextColor(textColor);
    	  
    	  phoneBNumber.setText(contact.number);
    	  phoneBName.setText(contact.name);       
    	  phoneBCompany.setText(contact.company);       

    	  return(item);
    	 }
    } 
    
    
}
