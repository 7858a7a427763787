/*
 * Hosts the Dropbox backup list on the lv_main layout and passes lifecycle and menu callbacks to a
 * DropboxBackupList. Unlike the Drive screen, it starts load() at creation with no login check.
 * Menu creation and item handling go to the list only once it reports mLoaded.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.data.DropboxBackupList;

public class DropboxListActivity extends SherlockActivity {

	private DropboxBackupList	mDropboxList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both progress features are requested ahead of setContentView, which Android requires for
		// window features.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);

		mDropboxList = new DropboxBackupList(this);
		mDropboxList.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until loading finishes, only the default menu is shown.
		if (mDropboxList.mLoaded) {
			mDropboxList.onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDropboxList.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDropboxList != null && mDropboxList.mLoaded) {
			if (mDropboxList.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDropboxList.onResume();
	}
}
