package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the old AdMob library (see the README): an ad banner that no ad network fills, so
 * every request ends with NO_FILL and the app shows its own banner. It never holds an ad, so it
 * takes no room.
 */
public class AdView extends View implements Ad {

	private AdListener mAdListener;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// Failure is reported at once, inside this call; AdMob reports it later.
		if (mAdListener != null) mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}
}
