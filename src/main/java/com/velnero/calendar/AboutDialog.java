/*
 * Shows an about screen whose content depends on a flag read from GeminiApp. When the flag is set
 * it shows a registered layout with changelog and OK buttons; otherwise it shows an unregistered
 * layout with buy, register and OK buttons. onCreate resets the GeminiApp data, reads the flag and
 * looks up every view. It then fills in the version, hashed device ID, contact and translator
 * text, and shows one of the two button groups and wires its listeners. Each button that opens
 * another screen also finishes this activity.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutDialog extends Activity {

    private boolean registered;
    private TextView tvVersionNo;
	private TextView tvVersionRegLabel;
    private TextView tvDeviceID;
    private TextView tvAboutText1;
    private TextView tvAboutText2;
    private TextView tvAboutText3;
	
	private RelativeLayout rlUnregisteredVersion;
	private Button btnUnregBuy;
	private Button btnUnregOK;
	private Button btnUnregRegister;
	
	private RelativeLayout rlRegisteredVersion;
	private Button btnRegChangelog;
	private Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, and the left icon drawable is
		// set only after the feature is requested, so these three calls must keep this order.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.about_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
			android.R.drawable.ic_dialog_info);
		
		// The flag is read only after this reset, so registered reflects the data as it stands
		// after resetAnticData.
		GeminiApp.resetAnticData(this);
		registered = GeminiApp.getAnticFlag(this);
		
		tvVersionNo = (TextView)findViewById(R.id.tvVersionNo);
		tvVersionRegLabel = (TextView)findViewById(R.id.tvVersionRegLabel);
		
		tvDeviceID = (TextView)findViewById(R.id.tvDeviceID);
		tvAboutText1 = (TextView)findViewById(R.id.tvAboutText1);
		tvAboutText2 = (TextView)findViewById(R.id.tvAboutText2);
		tvAboutText3 = (TextView)findViewById(R.id.tvAboutText3);
		
		rlUnregisteredVersion = (RelativeLayout)findViewById(R.id.rlUnregisteredVersion);
		btnUnregBuy = (Button)findViewById(R.id.btnUnregBuy);
		btnUnregOK = (Button)findViewById(R.id.btnUnregOK);
		btnUnregRegister = (Button)findViewById(R.id.btnUnregRegister);
		
		rlRegisteredVersion = (RelativeLayout)findViewById(R.id.rlRegisteredVersion);
		btnRegChangelog = (Button)findViewById(R.id.btnRegChangelog);
		btnOK = (Button)findViewById(R.id.btnOK);
		
		tvAboutText1.setText("  http://calendar-maker.example\n  info@calendar-maker.example");
		// Linkify makes the web and email parts of the text just set tappable; it must run after
		// setText, because a later setText would replace the linked text.
		Linkify.addLinks(tvAboutText1, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		tvVersionNo.setText(CalendarMain.getVersionName(this));
		tvDeviceID.setText(GeminiApp.getHashedDevID(this));
		tvDeviceID.setTextColor(getResources().getColor(R.color.my_orange));

		// Exactly one of the two layouts is made visible; the other is set GONE so it takes no
		// space in the dialog.
		if (registered) {
			rlUnregisteredVersion.setVisibility(View.GONE);
			rlRegisteredVersion.setVisibility(View.VISIBLE);
			
			tvVersionRegLabel.setText("  "+getString(R.string.ver_registered_label));
			tvVersionRegLabel.setTextColor(getResources().getColor(R.color.my_green));
			tvAboutText2.setText(getString(R.string.ver_registered_disclaimer));
			
			btnRegChangelog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(AboutDialog.this, Changelog.class);
					startActivity(i);
					// Finishing here means returning from the changelog does not come back to this
					// dialog.
					finish();
				}
			});
			
			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			rlUnregisteredVersion.setVisibility(View.VISIBLE);
			rlRegisteredVersion.setVisibility(View.GONE);
			
			tvVersionRegLabel.setText("  "+getString(R.string.ver_unregistered_label));
			tvVersionRegLabel.setTextColor(getResources().getColor(R.color.my_red));
			tvAboutText2.setText(getString(R.string.ver_unregistered_disclaimer));
			// Only web URLs are linked in the unregistered disclaimer, unlike the contact text
			// above.
			Linkify.addLinks(tvAboutText2, Linkify.WEB_URLS);
			
			btnUnregBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ACTION_VIEW with a market URI lets the system pick a handler; if none is
					// installed, startActivity throws ActivityNotFoundException.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.velnero.calendar.unlock"));
					startActivity(intent);
					finish();
				}
			});
			
			btnUnregRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(AboutDialog.this, ServerRegActivity.class);
					startActivity(i);
					finish();
				}
			});
			
			btnUnregOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// The translator credits start with a localized heading and add one newline-terminated
		// line per language; the text does not depend on the registration flag.
		String translators=getString(R.string.translations_)+"\n";
		translators += "español:   user_es \n";
		translators += "deutsch:   user_de \n";
		translators += "安智网汉化    (bbs.goapk.com)\n";
		translators += "安智網中文化    (bbs.goapk.com)\n";
		translators += "polski:   (calendar-maker.example)\n";
		translators += "svenska:   Sven Testsson\n";
		translators += "nederlands:   Piet Voorbeeld\n";
		translators += "dansk:   Lars Eksempel\n";
		translators += "suomennos:   Matti Esimerkki\n";
		translators += "magyar:   Janos Minta\n";
		translators += "český:   Petr Vzor\n";
		translators += "italiano:   user_it\n";
		translators += "Norske:   user_no\n";
		translators += "slovenský:   Juraj Vzorka\n";
		translators += "русский:   Ivan Primerov\n";
		translators += "Portuguese: Joao Exemplo\n";
		translators += "française: Marie Exemple\n";
		translators += "hebrew: Dana Dugma\n";
		
		tvAboutText3.setText(translators);
		Linkify.addLinks(tvAboutText3, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); 
	}
}
