package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.confirm;
import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction.Action;
import com.valdaza.apps.app.manager.actions.AppActionsDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoScreenTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppManagerHarness mHarness;

	@Before
	public void setUp() throws Exception {
		mHarness = new AppManagerHarness(mTemp.getRoot());
	}

	@Test
	public void showsTheAppAndOpensItsSettingsStorePageAndLauncher() throws Exception {
		mHarness.install("com.example.sample");
		Activity screen = mHarness.open("com.example.sample");
		assertFalse(screen.isFinishing());
		assertNotNull(((TextView) screen.findViewById(R.id.value_total_size)).getText());

		tap(screen, R.string.btn_app_details);
		Intent settings = mHarness.nextStarted();
		assertEquals("com.android.settings", settings.getComponent().getPackageName());
		assertEquals("pkg:com.example.sample", settings.getDataString());
		tap(screen, R.string.btn_google_play);
		assertEquals("market://details?id=com.example.sample", mHarness.nextStarted().getDataString());
		tap(screen, R.string.btn_open);
		assertEquals("com.example.sample.Main", mHarness.nextStarted().getComponent().getClassName());
	}

	@Test
	public void anUnknownPackageClosesTheScreen() {
		assertTrue(mHarness.open("com.example.missing").isFinishing());
	}

	@Test
	public void freezesThroughPmAndOffersDefrostForAFrozenApp() throws Exception {
		mHarness.install("com.example.sample");
		Activity screen = mHarness.open("com.example.sample");
		assertNull(AppManagerHarness.row(screen, R.string.btn_defrost));
		tap(screen, R.string.btn_freeze);
		confirm();
		assertTrue(mHarness.finishedOne(Action.Freeze));
		// the action's history row
		AppActionsDatabase history = new AppActionsDatabase(screen).open(false);
		Cursor rows = history.fetchAll();
		assertTrue(rows.moveToLast());
		assertEquals("Freeze", rows.getString(1));
		assertTrue(rows.getString(2).startsWith("com.example.sample:true:"));
		assertEquals("completed", rows.getString(3));
		rows.close();
		history.close();

		android.content.pm.PackageInfo frozen = mHarness.install("com.example.frozen");
		frozen.applicationInfo.enabled = false;
		screen = mHarness.open("com.example.frozen");
		assertNull(AppManagerHarness.row(screen, R.string.btn_freeze));
		tap(screen, R.string.btn_defrost);
		assertTrue(mHarness.finishedOne(Action.Defrost));
	}
}
