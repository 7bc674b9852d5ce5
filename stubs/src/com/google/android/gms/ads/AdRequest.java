/*
 * Stand-in for the ads SDK's AdRequest (com.google.android.gms.ads): an empty request, built as CalendarMain.showAd builds it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
