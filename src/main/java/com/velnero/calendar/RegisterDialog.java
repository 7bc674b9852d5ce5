/*
 * Shows a hashed device identifier and opens a purchase page in the browser with that identifier
 * appended. It validates the entered registration code against the identifier through
 * GeminiApp.compAntic after every edit. The last check's outcome is kept in registered. The OK
 * button stores the code under "asid" in the default shared preferences and calls
 * GeminiApp.resetAnticData only when registered is true; otherwise it shows an error toast. A
 * context menu on the code field can search the clipboard for a valid code.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RegisterDialog extends Activity
{
	
	private TextView tvDeviceID, tvRegCodeComment;
	private EditText editRegCode;
	private Button btnGetRegCode, btnRegCancel, btnRegOK;
	private String devID;
	private boolean registered=false;
	Toast mToast;
	
	/**
	 * Empty input counts as invalid without calling compAntic; the result updates both the status
	 * label and the registered flag that the OK button reads.
	 */
	private void checkCode()
	{
		boolean codeOk;
		String enteredC = editRegCode.getText().toString();
		
		if (!TextUtils.isEmpty(enteredC))
		  codeOk = GeminiApp.compAntic(devID, enteredC);
		else codeOk = false;
		
		if (codeOk)
		{ 
		  tvRegCodeComment.setText( getString(R.string.label_registered_success) );
          tvRegCodeComment.setTextColor( getResources().getColor(R.color.my_green) ); 
          registered = true;
		}
		else 
        {
		  tvRegCodeComment.setText( getString(R.string.label_registered_error) );
          tvRegCodeComment.setTextColor( getResources().getColor(R.color.my_red) );
          registered = false;
        }
	}
	
	private final String PAYPAL_FORM_LINK="http://shop.example/buy/index.html?os1=";
	
	/**
	 * Cancelling the previous toast makes a new message replace it at once instead of queueing
	 * behind it.
	 */
	private void showToast(String txt)
	{
	  if (mToast != null) mToast.cancel();

	  mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
	  mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, and the feature drawable can only
        // be set after the content view exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.register_dialog);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_lock_idle_lock);        
	
        btnGetRegCode = (Button) findViewById(R.id.btnGetRegCode);
        
        // devID is computed before any listener is attached because the purchase link, the label
        // and every code check use it.
        devID=GeminiApp.getHashedDevID(this);
        
        btnGetRegCode.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
             // The device identifier is appended as the query value, so the purchase page receives
             // it.
             Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
        		 Uri.parse(PAYPAL_FORM_LINK+devID) );
        	 startActivity(browserIntent);
          }
        });
        
        tvDeviceID = (TextView) findViewById(R.id.tvDeviceID);
        tvDeviceID.setText(devID);
        
        editRegCode = (EditText) findViewById(R.id.editRegCode);
        editRegCode.addTextChangedListener(new TextWatcher()
        {
          @Override
          public void afterTextChanged(Editable s)
          {
            // Validating on every change keeps the label and registered in step with the current
            // text.
            checkCode();
          }
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after){}
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // A long press on the code field opens the context menu holding the paste item.
        registerForContextMenu(editRegCode);

        tvRegCodeComment = (TextView) findViewById(R.id.tvRegCodeComment);
        
        btnRegCancel = (Button) findViewById(R.id.btnRegCancel);
        btnRegOK = (Button) findViewById(R.id.btnRegOK);
        
        btnRegCancel.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
        	  // Cancel reports the unregistered state and closes without writing anything.
        	  showToast( getString(R.string.toast_registered_error) );
        	  finish();
          }
        });
        
        btnRegOK.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
        	 if (registered)
        	 {
 	           // write ASID to preferences file and close
 	           String enteredC = editRegCode.getText().toString();
 	           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RegisterDialog.this);
     	       SharedPreferences.Editor editor = prefs.edit();
     	       
     	       editor.putString("asid", enteredC);
     	       // commit writes synchronously, so the code is stored before resetAnticData runs and
     	       // the activity closes.
     	       editor.commit();
     	       
     	       GeminiApp.resetAnticData(RegisterDialog.this);
     	       
     	       showToast( getString(R.string.toast_registered_success) );
        	 }
        	 else 
        		 showToast( getString(R.string.toast_registered_error) );
        	 
        	 // The dialog closes after OK in both branches.
        	 finish(); 	  
          }
        });
        
        // One initial check gives the label a state before any typing; with an empty field it
        // shows the error text.
        checkCode();
	}
	

    /**
     * Menu item id added in onCreateContextMenu and matched in onContextItemSelected.
     */
    final static int MENU_ITEM_PASTE = 555;
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
       menu.add(0, MENU_ITEM_PASTE, 0, getString(R.string.paste_register_code));
    }    	

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
       switch (item.getItemId())
       {	
         case MENU_ITEM_PASTE:
        	 
         // item - paste from system clipboard  
        	 
         // * check if there is valid registration code * 
         ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      	 CharSequence clipText = clipboardManager.getText();
      	 // A null clipboard becomes an empty string, so the search loop does not run and the
      	 // not-found toast appears.
      	 String strClip = (clipText != null) ? clipText.toString() : "";
      	 
      	 String strCode;
      	 boolean foundRegCode=false;
      	 
      	 // registration codes are 18 characters long
      	 while (strClip.length()>=18)
      	 {
      		// Sliding window over the clipboard text: each pass tests the first 18 characters,
      		// then drops one leading character, so a 24-character clip is tested at 7 start
      		// positions (0..6).
      		strCode = strClip.substring(0, 18); 
      		
      		if ( GeminiApp.compAntic(devID,strCode) )
      		{
      			foundRegCode=true;
      			// setText fires the TextWatcher, so checkCode runs and sets registered for the
      			// pasted code.
      			editRegCode.setText(strCode);
      			break;
      		}
      		
      		strClip=strClip.substring(1);
      	 }

      	 if (!foundRegCode)
      		 showToast(getString(R.string.register_code_not_found));
      	 
            break;
       }

       // Every selected item is reported as handled.
       return true;
    }
	
}
