/*
 * The launcher screen. It sets the main layout and hands the options menu, item selections and
 * activity results to a ZipMeView it creates.
 */
package zip.me.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import zip.me.R;
import zip.me.content.ZipMeView;

/**
 * The launcher screen: hosts the update-zip builder's view and hands it the menu and results.
 */
public class MainActivity extends SherlockActivity {

	private ZipMeView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zipper_main);
		// The menu and result callbacks below all use this field. The framework calls them only
		// after onCreate, so it is set by then.
		mView = new ZipMeView(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mView.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mView.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the view, whatever its request code, after the base class has seen
		// it.
		mView.onActivityResult(requestCode, resultCode, data);
	}
}
