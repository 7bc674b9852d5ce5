/*
 * Shows a dialog without a title that asks for a donation. The OK button opens the donation page
 * in whatever activity handles a web URL view and then dismisses the dialog, while Cancel only
 * dismisses. Web URLs in the second text view are made tappable.
 */
package com.velnero.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DonationDialog extends Dialog {
    LinearLayout llChanges;
    
    private Button btnOk;
    private Button btnCancel;
    /**
     * Context used to start the browser activity from the OK button.
     */
    Context ctx;
    private TextView text2;

    private final String PAYPAL_DONATION_LINK = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
    
    public DonationDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, and content is set later in
        // onCreate, so this call stays in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        btnOk = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnOk.setOnClickListener(new OKListener());
        btnCancel.setOnClickListener(new CancelListener());
        
        text2 = (TextView) findViewById(R.id.textDonation2);
        // Turns any web URLs in that text into tappable links.
        Linkify.addLinks(text2, Linkify.WEB_URLS);
    }
    
    private void openWWW()
    {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(PAYPAL_DONATION_LINK));
        ctx.startActivity(intent);
    }
    
    private void finishOK()
    {
        dismiss(); 
    }
    
    private void finishCancel()
    {
        dismiss(); 
    }
    
    private class OKListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            // The page is launched before the dialog is dismissed; startActivity goes through the
            // context passed to the constructor.
            openWWW();
            finishOK();
        }
    }

    private class CancelListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            finishCancel();
        }
    }
}
