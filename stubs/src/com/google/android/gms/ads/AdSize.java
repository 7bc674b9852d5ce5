/*
 * Stand-in for the ads SDK's AdSize (com.google.android.gms.ads): only the size CalendarMain.showAd names.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
