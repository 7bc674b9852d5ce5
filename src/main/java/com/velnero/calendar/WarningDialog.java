/*
 * Title-less dialog showing a given warning text with a single OK button that closes it; the
 * layout is set and filled in the constructor, so the text is in place before show() is called.
 */
package com.velnero.calendar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class WarningDialog extends Dialog implements View.OnClickListener {
	Button okButton;
	TextView txtView;

	public WarningDialog(Context context, String text) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warning_dialog);
		
		okButton = (Button) findViewById(R.id.WarningOkButton);
		txtView = (TextView) findViewById(R.id.WarningText);
		
		okButton.setOnClickListener(this);
		txtView.setText(text);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			dismiss();
		}
	}

}
