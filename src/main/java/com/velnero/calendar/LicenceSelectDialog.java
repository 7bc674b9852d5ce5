package com.velnero.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shown by Month, once per new version, while the copy is not registered: Buy opens the store page
 * of the unlock package, Register the code registration, Donate the donation dialog, Continue goes
 * on unregistered. Each choice closes this screen; it sets no result and no flag.
 */
public class LicenceSelectDialog extends Activity {

	private Button btnLicenceBuy;
	private Button btnLicenceRegister;
	private Button btnLicenceDonate;
	private Button btnLicenceContinue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence_select);

		btnLicenceBuy = (Button) findViewById(R.id.btnLicenceBuy);
		btnLicenceRegister = (Button) findViewById(R.id.btnLicenceRegister);
		btnLicenceDonate = (Button) findViewById(R.id.btnLicenceDonate);
		btnLicenceContinue = (Button) findViewById(R.id.btnLicenceContinue);

		btnLicenceBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same store page as About and Month's Buy item.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.velnero.calendar.unlock"));
				startActivity(intent);
				finish();
			}
		});

		btnLicenceRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LicenceSelectDialog.this, RegisterDialog.class);
				startActivity(i);
				finish();
			}
		});

		btnLicenceDonate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog belongs to this screen, so the screen closes only when it is gone.
				DonationDialog donation = new DonationDialog(LicenceSelectDialog.this);
				donation.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				donation.show();
			}
		});

		btnLicenceContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
