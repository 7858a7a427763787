/*
 * Checks the app info screen and the app grid. The info screen, opened by the harness for a
 * package, shows the label, fills its storage sizes later and starts the settings, store and
 * launch intents from its rows; a package that isn't installed closes it. Freeze and Defrost rows
 * are offered by the app's enabled state, each run is written to the actions history, and the icon
 * loader keeps a frozen app's gray icon apart from its own.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.confirm;
import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction.Action;
import com.valdaza.apps.app.manager.actions.AppActionsDatabase;
import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.activities.MarketDetailsActivity;
import com.valdaza.apps.app.manager.activities.TestAppDetailsActivity;
import com.valdaza.apps.app.manager.appicon.AppIconLoader;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppInfoScreenTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppManagerHarness mHarness;

	@Before
	public void setUp() throws Exception {
		// Nothing is installed here, so each test installs what it needs and one can open a
		// package that is absent.
		mHarness = new AppManagerHarness(mTemp.getRoot());
	}

	@Test
	public void showsTheAppAndOpensItsSettingsStorePageAndLauncher() throws Exception {
		mHarness.install("com.example.sample");
		Activity screen = mHarness.open("com.example.sample");
		// An installed package keeps the screen open, unlike the unknown one in
		// anUnknownPackageClosesTheScreen.
		assertFalse(screen.isFinishing());
		assertEquals("Sample sample", ((com.actionbarsherlock.app.SherlockActivity) screen).getSupportActionBar().getTitle());
		// the storage table is filled from the package's sizes
		final TextView total = (TextView) screen.findViewById(R.id.value_total_size);
		// The sizes arrive after the screen shows, so the test polls until the total row has its
		// text.
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return total.getText().toString().startsWith("Total: ");
			}
		});

		tap(screen, R.string.btn_app_details);
		// nextStarted gives the intents the screen started in order, so each tap is checked right
		// after it.
		Intent settings = mHarness.nextStarted();
		assertEquals("com.android.settings", settings.getComponent().getPackageName());
		// The settings intent carries the package in its data string, in the form asserted here.
		assertEquals("pkg:com.example.sample", settings.getDataString());
		tap(screen, R.string.btn_google_play);
		assertEquals("market://details?id=com.example.sample", mHarness.nextStarted().getDataString());
		tap(screen, R.string.btn_open);
		assertEquals("com.example.sample.Main", mHarness.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theAppGridOpensAnAppsInfoOnATapAndItsStoreDetailsOnALongPress() throws Exception {
		mHarness.install("com.example.sample");
		Activity grid = Robolectric.buildActivity(TestAppDetailsActivity.class).setup().get();
		// The grid is the first child of the activity's content view.
		final GridView apps = (GridView) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count of 2 includes a package besides the sample, so the sample's position
				// is searched for below rather than assumed.
				return apps.getAdapter() != null && apps.getAdapter().getCount() == 2;
			}
		});
		int sample = 0;
		while (!"com.example.sample".equals(((PackageInfo) apps.getAdapter().getItem(sample)).packageName)) sample++;
		apps.performItemClick(apps, sample, sample);
		Intent info = mHarness.nextStarted();
		assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("com.example.sample", info.getStringExtra("package_name"));
		// The long-press listener is called directly with a null view, so it has to work from the
		// position alone.
		apps.getOnItemLongClickListener().onItemLongClick(apps, null, sample, sample);
		Intent store = mHarness.nextStarted();
		assertEquals(MarketDetailsActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("com.example.sample", store.getStringExtra("package_name"));
	}

	@Test
	public void anUnknownPackageClosesTheScreen() {
		assertTrue(mHarness.open("com.example.missing").isFinishing());
	}

	@Test
	public void freezesThroughPmAndOffersDefrostForAFrozenApp() throws Exception {
		mHarness.install("com.example.sample");
		Activity screen = mHarness.open("com.example.sample");
		// row returns null when the screen has no row with that label; an enabled app offers
		// Freeze and not Defrost.
		assertNull(AppManagerHarness.row(screen, R.string.btn_defrost));
		tap(screen, R.string.btn_freeze);
		confirm();
		assertTrue(mHarness.finishedOne(Action.Freeze));
		// the action's history row
		AppActionsDatabase history = new AppActionsDatabase(screen).open(false);
		Cursor rows = history.fetchAll();
		assertTrue(rows.moveToLast());
		// Column 1 holds the action name, column 2 a detail string that begins with the package
		// and true, column 3 the status.
		assertEquals("Freeze", rows.getString(1));
		assertTrue(rows.getString(2).startsWith("com.example.sample:true:"));
		assertEquals("completed", rows.getString(3));
		rows.close();
		history.close();

		android.content.pm.PackageInfo frozen = mHarness.install("com.example.frozen");
		// The app is marked disabled through the PackageInfo that install returned, before its
		// screen is opened.
		frozen.applicationInfo.enabled = false;
		screen = mHarness.open("com.example.frozen");
		// A frozen app offers Defrost instead of Freeze, and Defrost runs with no confirm.
		assertNull(AppManagerHarness.row(screen, R.string.btn_freeze));
		tap(screen, R.string.btn_defrost);
		assertTrue(mHarness.finishedOne(Action.Defrost));

		// a frozen app's gray icon is kept apart from its own icon
		final AppInfo app = new AppInfo(mHarness.mApp, "com.example.frozen");
		// The app's own icon is taken first so the checks below can tell whether loading the
		// frozen icon replaced it.
		android.graphics.drawable.Drawable own = app.getAppIcon();
		final android.widget.ImageView view = new android.widget.ImageView(screen);
		new AppIconLoader(screen).setAppIconImageView(true, view, app);
		// The loader sets the image later, hence the wait for a drawable.
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
		// assertSame checks identity: the own icon is the same object as before, and the view
		// shows the object held as the frozen icon.
		assertSame(own, app.getAppIcon());
		assertSame(view.getDrawable(), app.getFrozenIcon());
	}
}
