/*
 * Checks the device's account email addresses against a remote endpoint and reports the outcome. A
 * click on the check button runs ServerRegThread on a new thread. That thread queries each address
 * in turn through getServerResponse and posts one Message to threadHandler, which updates the UI
 * on the main thread. Entry 0 of systemEmails is treated as a prompt and is never queried. On a
 * valid response, the response is stored and the screen shows success. Otherwise the response is
 * stored too, and the screen switches to a form that asks for a previously used address and sends
 * a prefilled email instead of rechecking.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerRegActivity extends Activity {
    private static final String TAG = "Gemini ServerRegAct";
    /**
     * Base URL for the lookup; the encoded email address is appended directly after "var1=".
     */
    private static final String CHECK_DB_LINK = "http://www.vendor.example/register/checkdb.php?var1=";

    /**
     * When true, a fixed list of example addresses replaces the device's accounts.
     */
    private static boolean DEBUG_DUMMY_EMAILS = false;

    private ProgressBar progressBar;
    private ArrayList<String> systemEmails;//system emails
    private Spinner spnEmailAddresses;
    private Button btnCancel;
    private Button btnCheck;
    private EditText editPreviousEmail;
    private LinearLayout llEmailFields;
    private TextView tvText1;
    private TextView tvText2;
    private ArrayAdapter<String> adapterEmailAddresses;
    /**
     * Index into systemEmails chosen in the spinner; 0 is the prompt entry and is rejected by the
     * email form.
     */
    private int selectedSystemEmailIdx;
    private Thread thr;
    private ServerRegThread sThr;
    
    private Toast mToast;
    
    private final String dummyEmail1 = "user1@mail.example";
    private final String dummyEmail2 = "user2@mail.example";
    private final String dummyEmail3 = "user3@mail.example";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_reg_activity);

        tvText1 = (TextView) findViewById(R.id.tvText1);
        tvText1.setText(Html.fromHtml(getString(R.string.register_activity_expl1)));
        
        tvText2 = (TextView) findViewById(R.id.tvText2);
        tvText2.setText(Html.fromHtml(getString(R.string.register_activity_expl2)));
        
        llEmailFields = (LinearLayout)findViewById(R.id.llEmailFields);
        llEmailFields.setVisibility(View.INVISIBLE);
        
        
        spnEmailAddresses = (Spinner)findViewById(R.id.spnEmailAddresses);
        if (DEBUG_DUMMY_EMAILS)
        	systemEmails = getDummyEmails();//for test purposes
		else
	        systemEmails = GeminiApp.getSystemEmails(this);

        // A null list ends the activity right after the toast, so none of the views below are
        // wired.
        if (systemEmails == null){//means that no working email accounts were found in acc manager
        	showToast(getString(R.string.no_google_accounts));
        	finish();
        }else{
        selectedSystemEmailIdx = 0;
        adapterEmailAddresses = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,systemEmails);
        adapterEmailAddresses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnEmailAddresses.setAdapter(adapterEmailAddresses);
        spnEmailAddresses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int idx,
					long id) {
				selectedSystemEmailIdx = idx;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}});

        editPreviousEmail = (EditText)findViewById(R.id.editPreviousEmail);
        
        btnCancel = (Button) findViewById(R.id.buttCancel);
        btnCancel.setOnClickListener( new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // One runnable is shared by every check, and each click wraps it in a fresh Thread.
        sThr = new ServerRegThread(threadHandler);
        
        btnCheck = (Button) findViewById(R.id.buttCheckNow);
        btnCheck.setOnClickListener( new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				// The button stays unclickable until threadHandler receives the thread's result,
				// which blocks overlapping checks.
				progressBar.setVisibility(View.VISIBLE);
				btnCheck.setClickable(false);
    			thr = new Thread(sThr);
    			thr.start();
       		}
    	});

      }
    }


    /**
     * Created with no Looper argument while the activity is being built, so it binds to the main
     * thread's looper and can touch views.
     */
    final public Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// This runs for every result type, so the progress bar and the button are restored
        	// even after a network failure.
        	progressBar.setVisibility(View.INVISIBLE);//this is to turn off progressbar
			btnCheck.setClickable(true);
        	switch ( msg.what ){
        	case ServerRegThread.MSG_THREAD_ERROR:{
        		checkResult0((String)msg.obj);
        		break;
        	}
        	case ServerRegThread.MSG_THREAD_NETWORKF:{
        		showToast(getString(R.string.could_not_connect));
        		break;
        	}
        	case ServerRegThread.MSG_THREAD_ERROR0:{
        		checkResult1((String)msg.obj);//obj holds the valid response
        		break;
        	}
        	}
        }
    };
    
    private class ServerRegThread implements Runnable {
        /**
         * The constant names do not match their meaning; the trailing comments give what each one
         * signals, and handleMessage dispatches on these.
         */
        public static final int MSG_THREAD_ERROR = 0;//no valid response for any email
        public static final int MSG_THREAD_NETWORKF = 1;//couldn't get to the server
        public static final int MSG_THREAD_ERROR0 = 2;//the server gave a valid response
        Handler handler;

        public ServerRegThread(Handler h){
        	handler = h;
        }
        
		@Override
		public void run() {
			Message msg = new Message();
			// Network access runs here, off the main thread, and can block for every address in
			// the list.
			ServerResponse srvResp = checkSystemEMailsOnServer();
			
			// A network failure takes priority; only when it did not happen is the validity flag
			// consulted.
			if (srvResp.getNetworkFailure()){
			    msg.what = MSG_THREAD_NETWORKF;
			}else if (srvResp.getISV()){
			    msg.what = MSG_THREAD_ERROR0;
			    msg.obj = srvResp.getResponse();
			}else{
			    msg.what = MSG_THREAD_ERROR;
			    msg.obj = srvResp.getResponse();
			}
		    handler.sendMessage(msg);
		}
    }

	/**
	 * Success path: the screen shows the OK message, the check button is removed and Cancel
	 * becomes the close button before GeminiApp.resetAnticData runs.
	 */
	private void checkResult1(String response) {
        Preferences.setPrefMSID(this, response);//store for future comparison
		tvText1.setText(Html.fromHtml(getString(R.string.server_reg_result_ok)));
		tvText2.setText(" ");
		tvText2.setVisibility(View.INVISIBLE);
		btnCheck.setVisibility(View.GONE);
    	btnCancel.setText("O.K");
    	GeminiApp.resetAnticData(this);
	}
	
	
	/**
	 * Failure path: the response is still saved, the email fields are revealed and the check
	 * button is relabelled.
	 */
	private void checkResult0(String response) {
        Preferences.setPrefMSID(this, response);//store for future comparison
        	
		tvText1.setText(Html.fromHtml(getString(R.string.server_reg_result_err1)));
		tvText2.setText(Html.fromHtml(getString(R.string.server_reg_result_err2)));
		llEmailFields.setVisibility(View.VISIBLE);
		btnCheck.setText(getString(R.string.server_reg_btn1_label2));
        // This replaces the server-check listener, so from now on the button validates the form
        // and sends an email instead.
        btnCheck.setOnClickListener( new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    	        // The checks run in order: a real account must be picked, the typed text must pass
    	        // GeminiApp.isThisEmailAddress, and it must differ from every address already
    	        // checked.
    	        if ( selectedSystemEmailIdx == 0){
    	        	showToast(getString(R.string.select_the_current_email));
    	        }else if (!GeminiApp.isThisEmailAddress(editPreviousEmail.getText().toString())){
    	        	showToast(getString(R.string.fill_the_email_field));
    	        }else if(isThisOneOfSystemEmails(editPreviousEmail.getText().toString())){
    	        	showToast(getString(R.string.we_have_already_checked_this_email));
    	        }else{
    	        	sendRegisteringEmail();
    	        }
    		}
    	});
        
}

	/**
	 * Builds an ACTION_SEND email that carries the chosen account, the previously used address,
	 * the app version and the hashed device id.
	 */
	private void sendRegisteringEmail() {
 	      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	   
	        String dev_id = GeminiApp.getHashedDevID(this);
	        String ver = CalendarMain.getVersionName(this);
                
	   
	        String[] recipients = new String[]{"sales@vendor.example", ""};
	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
	        
	         // Add the subject.
	         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Registration request"); // Subject

	        emailIntent .putExtra(android.content.Intent.EXTRA_TEXT,"Hi,\n" +
	        			"Register my copy of Gemini for my main email address below:\n\n" + 
        				systemEmails.get(selectedSystemEmailIdx)+"\n\n" + 
        				"Email address that was used during the registration in the past:\n\n" +
        				editPreviousEmail.getText().toString() + "\n" +
        				"\nOther info about my registration:\n" +
        				"Gemini Version: " + ver + "\n" +
        				"Current DeviceID: " + dev_id + "\n" +
        				"Original DeviceID: ____________ (optional, type the DeviceID that was used in the last registration) "
        				);

	        // The message/rfc822 type limits the chooser to apps that handle email.
	        emailIntent .setType("message/rfc822");

	        try {
	            startActivity(Intent.createChooser(emailIntent,getString(R.string.send_email_prompt)));
	        } catch (ActivityNotFoundException ex) {
	        	showToast(getString(R.string.no_email_clients_installed));
	        }
	        
	        // The activity finishes whether or not the chooser could be started.
	        finish();
	}


	/**
	 * The previous toast is cancelled so that quick repeated messages do not queue up.
	 */
	private void showToast(String txt) {
		if (mToast != null){
			mToast.cancel();
		}
      mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
	  mToast.show();
	}

	/**
	 * Mirrors the real list's layout, with the prompt string at index 0.
	 */
	private ArrayList<String> getDummyEmails(){
		ArrayList<String> emailList = new ArrayList<String>();
		emailList.add(getString(R.string.select_email_address));
		emailList.add(dummyEmail1);
		emailList.add(dummyEmail2);
		emailList.add(dummyEmail3);
		return emailList;
	}

    /**
     * For example, with [prompt, a@x, b@y], a@x is queried, and b@y only if a@x was neither valid
     * nor a network failure. The last response obtained is returned, so a failure on a@x stops the
     * loop. Entries of three characters or fewer are skipped.
     */
    private ServerResponse checkSystemEMailsOnServer() {
    	ServerResponse srvResp = null;
    	int idx = 0;
    	for (String email:systemEmails){
    		if (idx==0){
    			idx++;
    			continue;// get rid of the hint string "Select email address"
    		}
    		if ( email != null && email.length() > 3){
    			srvResp = getServerResponse(email);
    			if ( srvResp.getISV() || srvResp.getNetworkFailure())
				         break;
    		}
    		idx++;
    	}
    	return srvResp;
	}

	/**
	 * Uses exact, case-sensitive equals against every entry, the prompt included.
	 */
	private boolean isThisOneOfSystemEmails(String email){
    	for (String em:systemEmails){
    		if (email.equals(em)){
    			return true;
    		}
    	}
    	return false;
	}
	
    private ServerResponse getServerResponse(String emailAddr) {
    	HEc encoder = new HEc();
    	DefaultHttpClient http = new DefaultHttpClient();
        // A system property of that name, when set, replaces the base URL.
        String httplink = System.getProperty("com.velnero.calendar.checkdb", CHECK_DB_LINK) + encoder.ec(emailAddr);
        ServerResponse result = new ServerResponse(emailAddr);//this is email_query

        try {
            HttpGet http_get = new HttpGet(httplink);
            HttpResponse res = http.execute(http_get);
            InputStream is = res.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder str = new StringBuilder();
            String line = null;
            // Only the first line of the body is kept; any further lines are ignored.
            line = reader.readLine();
            if (line!=null)
            	str.append(line);

            result.setResponse(str.toString());
            is.close();
        } catch (Exception e) {
        	result.setNetworkFailure();
            Log.e(TAG, "HttpResponse error:" + e.getMessage());
        	}

	    return result;
    }

    /**
     * Holds the outcome of one lookup: the address queried, the trimmed response, and whether it
     * was valid or failed to connect.
     */
    private class ServerResponse {
    	boolean network_failure;
    	String response_data;
    	String email_query;
    	boolean isv;
    	
    	ServerResponse(String email){
    		network_failure = false;
    		response_data = null;
    		email_query = email;
    		isv = false;
    	}
    	
    	public void setResponse(String response){
    		// For example, "abc token " becomes "token". The validity flag is recomputed from this
    		// trimmed text and the queried address.
    		response_data = response.substring(3).trim();//drop the first 3 characters and trim
    		isv = GeminiApp.isResponseValid(response_data, email_query);
    	}
    	
    	public String getResponse(){
    		return response_data;
    	}
    	
    	public void setNetworkFailure(){
    		network_failure = true;
    	}
    	
    	public boolean getNetworkFailure(){
    		return network_failure;
    	}
    	
    	public boolean getISV(){
    		return isv;
    	}
    }
}
