package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutLauncher extends Activity {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Intent intent = getIntent();
		// A missing type extra falls back to the normal shortcut, so a shortcut built without the
		// key still opens the app.
		int type = intent.getIntExtra(ShortcutSetup.SHORTCUT_TYPE_KEY,
									  ShortcutSetup.SHORTCUT_TYPE_ADD_NORMAL);
		
		int mode;
		// Maps each shortcut type to the value sent to CalendarMain as the "mode" extra. Unknown
		// types also get MODE_CALENDAR_ADD_NORMAL.
		switch (type) {
			case ShortcutSetup.SHORTCUT_TYPE_ADD_FROM_CALLOG:
				mode = CalendarMain.MODE_CALENDAR_ADD_CALLOG;
				break;
			case ShortcutSetup.SHORTCUT_TYPE_ADD_FROM_BOOK:
				mode = CalendarMain.MODE_CALENDAR_ADD_BOOK;
				break;
			case ShortcutSetup.SHORTCUT_TYPE_ADD_FAST:
				mode = CalendarMain.MODE_CALENDAR_ADD_FAST;
				break;
			default:
				mode = CalendarMain.MODE_CALENDAR_ADD_NORMAL;
				break;
		}

		startApplicationInMode(mode);		
	}

	private void startApplicationInMode(int mode)
	{
		// Launch application with mode set
        Intent gemintent = new Intent(this, CalendarMain.class);
        gemintent.putExtra("mode", mode);
        startActivity(gemintent);
        
        // Finishes right after launching so this activity does not stay in the back stack.
        finish();
	}
}
