/*
 * Shows market details for one package, named by the "package_name" extra, using the
 * market_details layout. A MarketDetails object loads the data and takes the activity's result,
 * menu, pause and resume callbacks. For each menu call the helper goes first, and the superclass
 * handles it only when the helper returns false.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.info.MarketDetails;

public class MarketDetailsActivity extends SherlockActivity {

	private MarketDetails					mMarketDetails;
	public static final String			EXTRA_PACKAGE_NAME = "package_name";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mMarketDetails.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_details);
		String pkgName = null;
		try {
			// With no extras, getExtras() returns null. The resulting NullPointerException is
			// caught, so pkgName stays null and is still passed to load.
			pkgName = getIntent().getExtras().getString(EXTRA_PACKAGE_NAME);
		} catch (NullPointerException e) {

		}
		mMarketDetails = new MarketDetails(this);
		mMarketDetails.load(pkgName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Because of short-circuit evaluation, the superclass menu is only built when the helper
		// returns false.
		return mMarketDetails.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mMarketDetails.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMarketDetails.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMarketDetails.onResume();
	}
}
