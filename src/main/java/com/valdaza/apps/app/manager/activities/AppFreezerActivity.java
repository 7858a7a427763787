package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.data.ComponentFreezer;

/**
 * Hosts the component freezer of the package named by the extra "package_name".
 */
public class AppFreezerActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		// Without the extra, getStringExtra gives null, and that null is what load receives.
		new ComponentFreezer(this).load(getIntent().getStringExtra("package_name"));
	}
}
