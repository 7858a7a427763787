/*
 * Drives the per-app actions of the app manager through the info screen that the harness opens for
 * one installed sample package, and through the actions dialog, the freezer screen and the batch
 * service. Each action test taps a row by its label, confirms when the action asks first, and
 * checks through the harness that the action finished. The service test starts one service run per
 * intent action, each on the same two apps, and expects one success per app and a service that
 * stopped itself.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.confirm;
import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction.Action;
import com.valdaza.apps.app.manager.activities.AppFreezerActivity;
import com.valdaza.apps.app.manager.actions.AppZipalign;
import com.valdaza.apps.app.manager.fragments.AppActionsDialog;
import com.valdaza.apps.app.manager.service.AppActionService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.file.manager.FileManagerHarness;
import com.valdaza.file.manager.filelist.FileInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;

@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

	/**
	 * A fresh folder per test, under which the harness keeps the APKs and data folders that the
	 * tests read, such as com.example.stored.apk and data/com.example.sample.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppManagerHarness mHarness;
	private Activity mScreen;

	@Before
	public void setUp() throws Exception {
		// setUp runs before every test, so each one starts with the sample installed and its info
		// screen open.
		mHarness = new AppManagerHarness(mTemp.getRoot());
		mHarness.install("com.example.sample");
		mScreen = mHarness.open("com.example.sample");
	}

	@Test
	public void theActionsDialogShowsItsAppAgainWhenRecreated() throws Exception {
		// setup() takes the host through create, start and resume, so the dialog has a live
		// fragment manager to show in.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		AppActionsDialog.newInstance(new AppInfo(mHarness.mApp, "com.example.sample"))
				.show(host.get().getSupportFragmentManager(), "actions");
		// show only queues the transaction; running it now makes the dialog exist before the host
		// is recreated.
		host.get().getSupportFragmentManager().executePendingTransactions();
		// recreate destroys and rebuilds the activity, and the dialog is found again by its tag,
		// so the title check passes only if the rebuilt dialog gets its app back.
		host.recreate();
		View shown = host.get().getSupportFragmentManager().findFragmentByTag("actions").getView();
		assertEquals("Sample sample", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void clearsDataAfterConfirmingAndClearsTheCache() throws Exception {
		tap(mScreen, R.string.btn_clear_data);
		// Clear data asks first, so confirm() is needed; clear cache runs straight from its tap.
		confirm();
		assertTrue(mHarness.finishedOne(Action.Clear_Data));
		tap(mScreen, R.string.btn_clear_cache);
		assertTrue(mHarness.finishedOne(Action.Clear_Cache));
	}

	@Test
	public void uninstallsThroughPmAfterConfirming() throws Exception {
		tap(mScreen, R.string.btn_uninstall);
		confirm();
		assertTrue(mHarness.finishedOne(Action.Uninstall));
	}

	@Test
	public void fixesTheOwnerOfTheApkAndData() throws Exception {
		tap(mScreen, R.string.btn_fix_permissions);
		confirm();
		assertTrue(mHarness.finishedOne(Action.Fix_Permissions));
		File notes = new File(mTemp.getRoot(), "data/com.example.sample/files/notes.txt");
		// The owner is read through the unix attribute view, so this check needs a file system
		// that supports it.
		assertEquals(10123, Files.getAttribute(notes.toPath(), "unix:uid"));
	}

	@Test
	public void zipalignPassesAnAlignedApkAndFailsOneItCannotRealign() throws Exception {
		tap(mScreen, R.string.btn_zipalign_apk);
		// The sample APK as installed passes zipalign.
		assertTrue(mHarness.finishedOne(Action.Zipalign));

		// a stored entry whose data starts at byte 31 is not 4-byte aligned
		mHarness.install("com.example.stored");
		AppManagerHarness.zip(new File(mTemp.getRoot(), "com.example.stored.apk"), ZipEntry.STORED, "a");
		// Two apps in one call give one result each, in the order passed: the sample is expected
		// to pass and the stored-entry APK to fail.
		new AppZipalign(mScreen).zipalign(new AppInfo(mScreen, "com.example.sample"),
				new AppInfo(mScreen, "com.example.stored"));
		assertArrayEquals(new boolean[] { true, false }, mHarness.finished(Action.Zipalign));
	}

	@Test
	public void exploresTheApkEntriesAndTheDataFolder() throws Exception {
		tap(mScreen, R.string.btn_explore_apk);
		// Explore APK opens a dialog that lists the APK's entries; the wait ends once
		// AndroidManifest.xml is among them.
		waitForRows("AndroidManifest.xml");
		tap(mScreen, R.string.btn_explore_app_data);
		waitForRows("cache", "files");
	}

	/**
	 * Polls the latest dialog's list until it contains every given name, with other names allowed;
	 * each poll rebuilds the names from scratch because the adapter may still be missing or being
	 * filled.
	 */
	private void waitForRows(final String... names) throws Exception {
		final ListView rows = (ListView) latestDialog().findViewById(R.id.listview);
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				// The null check sits in the loop condition, so a list with no adapter yet counts
				// as empty instead of throwing.
				for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
					shown.add(((FileInfo) rows.getAdapter().getItem(i)).getFilename());
				}
				return shown.containsAll(java.util.Arrays.asList(names));
			}
		});
	}

	@Test
	public void componentFreezerAndConversionAskForThePremiumVersion() throws Exception {
		tap(mScreen, R.string.btn_advanced_freeze);
		// The harness hands back the intent the tap started, and the freezer screen is then built
		// from that intent.
		Intent freezer = mHarness.nextStarted();
		assertEquals(AppFreezerActivity.class.getName(), freezer.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(AppFreezerActivity.class, freezer).setup().get();
		// The premium dialog shows as soon as the freezer screen opens.
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(text(R.string.dt_premium_version)));
		final ListView components = (ListView) screen.findViewById(R.id.listview);
		// Waits for more than one component row so that position 1 exists to be clicked.
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return components.getAdapter() != null && components.getAdapter().getCount() > 1;
			}
		});
		latestDialog().dismiss();
		// Tapping a component row asks for the premium version again.
		components.performItemClick(components, 1, 1);
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(text(R.string.dt_premium_version)));

		latestDialog().dismiss();
		// Converting to a system app is premium-only too, and asks straight from the tap.
		tap(mScreen, R.string.btn_convert_to_system_app);
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(text(R.string.dt_premium_version)));
	}

	@Test
	public void theServiceRunsEachActionOnItsAppsAndStops() throws Exception {
		ArrayList<AppInfo> apps = mHarness.twoApps();
		// Each pair holds the intent action the service is started with and the Action constant
		// whose results are checked; valueOf throws if a name matches no constant.
		String[][] actions = { { "MOVE_APPS_TO_SDCARD", "Move_To_External_Storage" },
				{ "MOVE_APPS_TO_PHONE", "Move_To_Internal_Storage" }, { "FREEZE_APPS", "Freeze" },
				{ "DEFROST_APPS", "Defrost" }, { "CLEAR_APP_DATA", "Clear_Data" }, { "CLEAR_APP_CACHE", "Clear_Cache" },
				{ "FIX_PERMISSIONS", "Fix_Permissions" }, { "ZIPALIGN_APPS", "Zipalign" },
				{ "UNINSTALL_APPS", "Uninstall" } };
		for (String[] action : actions) {
			ServiceController<AppActionService> service = mHarness.runService(action[0], apps);
			// Both apps must report success, in list order; the intent action is the assertion
			// message, so a failure names the action.
			assertArrayEquals(action[0], new boolean[] { true, true }, mHarness.finished(Action.valueOf(action[1])));
			// settle lets pending work finish before the check that the service stopped itself.
			FileManagerHarness.settle();
			assertTrue(action[0], shadowOf(service.get()).isStoppedBySelf());
		}
	}
}
