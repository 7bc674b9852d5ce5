/*
 * Stand-in for the ads SDK's AdView (com.google.android.gms.ads), which is not served here.
 * A plain, empty view: it loads and shows no ad. Only the members CalendarMain.showAd calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * No ad is loaded, so only the padding takes room (a plain View would take all the height that
	 * its container offers and hide the screen's list).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getPaddingTop() + getPaddingBottom());
	}
}
