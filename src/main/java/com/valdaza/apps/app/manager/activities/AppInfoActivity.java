/*
 * Opens the details screen for one installed package: it resolves the package named in the intent,
 * puts the app's name and icon in the action bar, fills the storage and process sections, then
 * adds the action slider under the same content root.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.info.AppActionsSlider;
import com.valdaza.apps.app.manager.info.AppDetails;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;

/**
 * The details of the app named by the extra "package_name", and its actions.
 */
public class AppInfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_info);
		AppInfo app;
		// A package the package manager cannot find closes the activity at once, and the return
		// keeps the rest of onCreate from running without an app.
		try {
			app = new AppInfo(this, getIntent().getStringExtra("package_name"));
		} catch (PackageManager.NameNotFoundException e) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(app.getAppName(getPackageManager()));
		getSupportActionBar().setIcon(app.getAppIcon(this));
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		AppDetails details = new AppDetails(this, root);
		details.load(app.packageInfo);
		// The process section is filled only when the task list has an entry for this package, and
		// false keeps its extra details hidden.
		Task task = TaskLoader.getTaskFromList(app.packageName);
		if (task != null) details.loadProcessInfo(task, false);
		new AppActionsSlider(this, root).load(app);
	}
}
