/*
 * Hosts the Google Drive backup list on the lv_main layout and passes activity callbacks (result,
 * menu, resume, destroy) to a GoogleDriveBackupList. The list loads at creation if Drive is
 * already signed in. Otherwise it loads once a sign-in result is handled. The options menu is only
 * built and handled after the list reports mLoaded.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.data.GoogleDriveBackupList;

public class DriveBackupListActivity extends SherlockActivity {

	private GoogleDriveBackupList		mDriveList;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Loads only when the list handled this result, has a Drive helper, and has not loaded
		// yet, so a repeated result does not reload.
		if (mDriveList.onActivityResult(requestCode, resultCode, data)
				&& mDriveList.mDriveHelper != null) {
			if (!mDriveList.mLoaded) {
				mDriveList.load();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, which is why these calls
		// come first.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);

		mDriveList = new GoogleDriveBackupList(this);
		// While signed out nothing is loaded here, and loading waits for onActivityResult after
		// sign-in.
		if (mDriveList.mDriveHelper.isLoggedIn()) {
			mDriveList.load();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mDriveList.mLoaded) {
			mDriveList.onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDriveList.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDriveList != null && mDriveList.mLoaded) {
			if (mDriveList.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDriveList.onResume();
	}
}
