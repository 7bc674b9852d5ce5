/*
 * Answers the launcher's create-shortcut request. The shortcut kind is read from this activity's
 * own manifest meta-data under SHORTCUT_TYPE_KEY and turned into one of the SHORTCUT_TYPE_*
 * numbers. It is returned as a result intent that carries a name, an icon and an inner intent
 * opening ShortcutLauncher with that number. ShortcutLauncher reads the same key back from the
 * inner intent when the shortcut is tapped, so the key and numbers here must stay in step with its
 * switch. With any other action the activity returns without setting a result or finishing.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

public class ShortcutSetup extends Activity {
	
	/**
	 * Used both as the meta-data key and as the extra key; the int codes below travel as the
	 * extra's value and must match the cases ShortcutLauncher switches on.
	 */
	public static final String SHORTCUT_TYPE_KEY = "com.velnero.calendar.shortcut_type";
	public static final int SHORTCUT_TYPE_ADD_NORMAL = 0;
	public static final int SHORTCUT_TYPE_ADD_FROM_CALLOG = 1;
	public static final int SHORTCUT_TYPE_ADD_FROM_BOOK = 2;
	public static final int SHORTCUT_TYPE_ADD_FAST = 3;	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Intent starting the ShortcutSetup
		Intent intent = getIntent();
		String action = intent.getAction();
		
		// Shortcut setup?
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			int type = SHORTCUT_TYPE_ADD_NORMAL;
			try {
				// GET_META_DATA is needed for ai.metaData to be filled; the value is compared as a
				// string, e.g. "add_fast" gives type 3 and any unlisted string gives 0.
				ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(),
						   PackageManager.GET_META_DATA);
				String valueStr = (String) ai.metaData.get(SHORTCUT_TYPE_KEY);
				if (valueStr.equals("add_from_call_log")) {
					type = SHORTCUT_TYPE_ADD_FROM_CALLOG;
				} else if (valueStr.equals("add_from_book")) {
					type = SHORTCUT_TYPE_ADD_FROM_BOOK;
				} else if (valueStr.equals("add_fast")) {
					type = SHORTCUT_TYPE_ADD_FAST;
				} else {
					type = SHORTCUT_TYPE_ADD_NORMAL;
				}
			
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// If this activity's own component cannot be found, no result is set and the
				// activity is left running.
				return;
			}
			
			setupShortcut(type);
			
			finish();	// Destroy ShortcutSetup 
		}
	}
	
	private void setupShortcut(int type)
	{
		// Setup intent to launch application with mode set
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		// Targets ShortcutLauncher by class name in this package, so tapping the shortcut goes
		// through its type-to-mode mapping rather than straight to CalendarMain.
		shortcutIntent.setClassName(this, ShortcutLauncher.class.getName());
		shortcutIntent.putExtra(SHORTCUT_TYPE_KEY, type);
		
		// Setup intent for call android activity with shortcut details and
		// prepare to return from ShortcutSetup
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		
		// Prepare setup details depending of type
		switch (type)
		{
			case SHORTCUT_TYPE_ADD_FROM_CALLOG:
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.shortcut_icon_label_from_log));
				break;
			case SHORTCUT_TYPE_ADD_FROM_BOOK:
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.shortcut_icon_label_from_book));
				break;
			case SHORTCUT_TYPE_ADD_FAST:
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.shortcut_icon_label_fast));
				break;
			// Unknown type numbers get the normal label, matching the default ShortcutLauncher
			// applies.
			case SHORTCUT_TYPE_ADD_NORMAL:
			default:
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.shortcut_icon_label_normal));
				break;
		}
		 
		// All kinds share this icon; only the label differs.
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				 R.drawable.icon_add);
		 
		// The result is only delivered to the caller once onCreate calls finish() after this
		// method returns.
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Return to android activity returning info about new shortcut
		setResult(RESULT_OK, intent);
	}

}
