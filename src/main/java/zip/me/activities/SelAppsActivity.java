/*
 * Fills a grid with the installed apps through ZipMeView's GridAdapter, and each tap toggles an
 * app's checked flag. Choosing the menu action returns the checked apps as a parcelable list under
 * "selectedApps" with RESULT_OK, then finishes. Checked flags are cleared before the apps are
 * returned.
 */
package zip.me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.ArrayList;

import zip.me.R;
import zip.me.content.ZipMeView;

/**
 * Lists the installed apps in a grid; the apps ticked are handed back under "selectedApps".
 */
public class SelAppsActivity extends SherlockActivity {

	private ZipMeView.GridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Auto-fit columns 80 dp wide, so the column count follows the screen width.
		grid.setColumnWidth(ThemeUtil.dpToPx(80, this));
		grid.setHorizontalSpacing(ThemeUtil.dpToPx(1, this));
		grid.setVerticalSpacing(ThemeUtil.dpToPx(1, this));
		// setListItems returns the adapter, which lets construction and the empty list chain in
		// one line.
		mAdapter = new ZipMeView.GridAdapter(this).setListItems(new ArrayList<Object>());
		mAdapter.addApps(new AppLoader(this).getInstalledApplications());
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((AppInfo) mAdapter.getItem(position)).toggleChecked();
				mAdapter.notifyDataSetChanged();
			}
		});
		setContentView(grid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.db_ok).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The only item added is OK, so any menu selection returns the result.
		ArrayList<AppInfo> selected = new ArrayList<AppInfo>();
		for (AppInfo app : mAdapter.getAppList()) {
			if (app.isChecked) {
				// the main grid draws checked apps as selected
				app.setChecked(false);
				selected.add(app);
			}
		}
		// If nothing was ticked, an empty list is still returned with RESULT_OK.
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedApps", selected));
		finish();
		return true;
	}
}
