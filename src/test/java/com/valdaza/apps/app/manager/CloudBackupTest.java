/*
 * Runs backup, listing, restore and delete for Dropbox, Box and Drive through the app's screens,
 * list activities and backup services, with each service's files kept in a subfolder of a cloud
 * folder under the app's files directory that the tests read directly. setUp clears two static
 * singletons by reflection, the Dropbox session and the app loader, so one test's state can't
 * reach the next, and sets restored APKs to be kept as local backups. In the backup chooser, row 1
 * is Box, row 2 Dropbox and row 3 Drive. The helpers back an app up from its screen, poll the
 * cloud folder and the list views, and restore then delete from a list's rows or its multi-select
 * menu.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.confirm;
import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.chooseItem;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.texts;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.activities.DriveBackupListActivity;
import com.valdaza.apps.app.manager.activities.DropboxListActivity;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.data.BoxBackupList;
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.app.manager.service.DriveBackupService;
import com.valdaza.apps.app.manager.service.DropboxBackupService;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Cloud backup through the screens and services, against the local replacements in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppManagerHarness mHarness;
	/**
	 * One subfolder per service name, named as in stored().
	 */
	private File mCloud;

	@Before
	public void setUp() throws Exception {
		mHarness = new AppManagerHarness(mTemp.getRoot());
		mHarness.install("com.example.sample");
		mCloud = new File(mHarness.mApp.getFilesDir(), "cloud");
		// restored APKs stay as local backups, where the tests find them
		android.preference.PreferenceManager.getDefaultSharedPreferences(mHarness.mApp).edit()
				.putBoolean("cloud_backups_save_when_restoring", true).commit();
		// The static field is set along with the preference, so restored APKs are kept whichever
		// of the two is read.
		CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING = true;
		// the one Dropbox session of the app belongs to this test's application
		java.lang.reflect.Field session = DropboxHelper.class.getDeclaredField("sInstance");
		session.setAccessible(true);
		session.set(null, null);
		// no app picker ran before: no list of installed apps is loaded
		java.lang.reflect.Field apps = com.valdaza.apps.app.manager.util.AppLoader.class.getDeclaredField("theAppLoader");
		apps.setAccessible(true);
		apps.set(null, null);
	}

	/**
	 * Calls the preference's click listener as a tap would; a missing key or listener ends in a
	 * NullPointerException.
	 */
	private static void click(CloudBackupPreferences screen, String key) {
		Preference preference = screen.getPreferenceScreen().findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * The title switches between the log-in and log-out text as the sign-in state changes.
	 */
	private static String title(CloudBackupPreferences screen, String key) {
		return screen.getPreferenceScreen().findPreference(key).getTitle().toString();
	}

	private static void waitForDialogText(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll reads the latest dialog again, so a dialog that replaces an earlier
				// one is still seen; a text only has to contain the wanted string.
				for (String shown : texts(latestDialog().getWindow().getDecorView())) {
					if (shown.contains(text)) return true;
				}
				return false;
			}
		});
	}

	@Test
	public void signsInAndOutOfEachServiceAndShowsItsAccount() throws Exception {
		ActivityController<CloudBackupPreferences> controller = Robolectric.buildActivity(CloudBackupPreferences.class)
				.setup();
		CloudBackupPreferences screen = controller.get();
		// Dropbox and Box sign in from the click itself; Drive starts an account chooser for a
		// result, answered below with an account name.
		click(screen, "login_to_dropbox");
		click(screen, "login_to_box");
		click(screen, "login_to_gdrive");
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
		controller.pause().resume();
		assertEquals(text(R.string.pt_logout_of_dropbox), title(screen, "login_to_dropbox"));
		assertEquals(text(R.string.pt_logout_of_box), title(screen, "login_to_box"));
		assertEquals(text(R.string.pt_logout_of_gdrive), title(screen, "login_to_gdrive"));

		// Each account dialog shows text from the service's local copy, which may load after the
		// dialog opens, hence the waits.
		click(screen, "dropbox_account_info");
		waitForDialogText("Name: dropbox");
		click(screen, "box_account_info");
		waitForDialogText("Login: box");
		click(screen, "gdrive_account_info");
		waitForDialogText("Total quota: ");

		// A second click on each row signs out, and the titles go back to their log-in text.
		click(screen, "login_to_dropbox");
		click(screen, "login_to_box");
		click(screen, "login_to_gdrive");
		assertEquals(text(R.string.pt_login_to_dropbox), title(screen, "login_to_dropbox"));
		assertEquals(text(R.string.pt_login_to_box), title(screen, "login_to_box"));
		assertEquals(text(R.string.pt_login_to_gdrive), title(screen, "login_to_gdrive"));
	}

	/** Backs the app up from its screen to the cloud row of the chooser, without its data. */
	private void backUp(String pkg, int service) throws Exception {
		tap(mHarness.open(pkg), R.string.btn_backup);
		android.app.Dialog chooser = latestDialog();
		// With the box unchecked no data is uploaded, so each app leaves three files: the APK, a
		// JSON file and a PNG icon.
		latestDialog().getCheckBox().setChecked(false);
		FileManagerHarness.chooseItemAt(service);
		// signed in, the upload shows its progress until it has ended, clean-up included
		final android.app.Dialog progress = latestDialog();
		// When not signed in, no progress dialog opens and the latest dialog is still the chooser,
		// so there is nothing to wait for.
		if (progress != chooser) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !progress.isShowing();
				}
			});
		}
	}

	/** The names of the files that the service's local replacement keeps. */
	private List<String> stored(String service) {
		List<String> names = new ArrayList<String>();
		collect(new File(mCloud, service), names);
		// Sorted so the list can be compared with a fixed expected order.
		java.util.Collections.sort(names);
		return names;
	}

	/**
	 * Walks subfolders depth first and keeps only file names, so a name stored in two folders
	 * counts twice; a missing folder gives null from listFiles and adds nothing.
	 */
	private static void collect(File folder, List<String> names) {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) collect(files[i], names);
			else names.add(files[i].getName());
		}
	}

	@Test
	public void backingUpUnsignedAsksToSignInFirst() throws Exception {
		// With no Box sign-in the backup shows a toast and opens the cloud settings screen instead
		// of uploading.
		backUp("com.example.sample", 1);
		assertEquals(text(R.string.tst_login_first), ShadowToast.getTextOfLatestToast());
		assertEquals(CloudBackupPreferences.class.getName(), mHarness.nextStarted().getComponent().getClassName());
	}

	private static ListView waitForRows(Activity screen, final int count) throws Exception {
		final ListView rows = (ListView) screen.findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An exact count, so the same wait also covers rows going away after a delete.
				return rows.getAdapter() != null && rows.getAdapter().getCount() == count;
			}
		});
		return rows;
	}

	/**
	 * Static, so the test is passed in for the callable to call stored() on.
	 */
	private static void waitForStored(final CloudBackupTest test, final String service, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return test.stored(service).size() == count;
			}
		});
	}

	/** Waits until the restored APK, kept as a local backup, holds all of the app's APK. */
	private File waitForRestored(String pkg) throws Exception {
		final File restored = new File(mHarness.mBackups, "App_Backups/user_apps/" + pkg + ".apk");
		final byte[] apk = Files.readAllBytes(new File(mTemp.getRoot(), pkg + ".apk").toPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Comparing every byte, not just existence, keeps a partly written file from
				// ending the wait.
				return restored.exists() && java.util.Arrays.equals(apk, Files.readAllBytes(restored.toPath()));
			}

			// A readable form of the pending condition, giving the file's current size against the
			// APK's.
			public String toString() {
				return restored + " holding the " + apk.length + " bytes of the APK, has " + restored.length();
			}
		});
		return restored;
	}

	/** Restores the listed backup from its row; the app keeps the downloaded APK as a local backup. */
	private void restoreAndDelete(Activity screen, ListView rows, String service) throws Exception {
		// The only listed backup is in row 0 at this point.
		assertEquals("Sample sample", ((CloudApp) rows.getAdapter().getItem(0)).label);
		// Each tap opens the row's menu: first for restore, then, after the restore, for delete.
		rows.performItemClick(rows, 0, 0);
		chooseItem(text(R.string.btn_restore));
		waitForRestored("com.example.sample");

		rows.performItemClick(rows, 0, 0);
		chooseItem(text(R.string.db_delete));
		confirm();
		// The wait ends once all three files of the backup are gone from the service's folder, and
		// then the list must be empty.
		waitForStored(this, service, 0);
		waitForRows(screen, 0);
	}

	@Test
	public void backsUpToDropboxListsRestoresAndDeletesTheBackup() throws Exception {
		DropboxHelper.getInstance(mHarness.mApp).logIn();
		backUp("com.example.sample", 2);
		// Three files for one app, named as the list below expects.
		waitForStored(this, "dropbox", 3);
		assertEquals(java.util.Arrays.asList("com.example.sample.apk", "com.example.sample.json", "com.example.sample.png"),
				stored("dropbox"));
		Activity screen = Robolectric.buildActivity(DropboxListActivity.class).setup().get();
		ListView rows = waitForRows(screen, 1);
		// another app's broadcasts change nothing: one with no extras, one that names the listed app
		Intent forged = new Intent(CloudApp.ACTION_DELETED_CLOUD_APP);
		mHarness.mApp.sendBroadcast(forged);
		mHarness.mApp.sendBroadcast(forged.putExtra("cloud_apps", (CloudApp) rows.getAdapter().getItem(0)));
		// Running the main looper lets any receiver handle both broadcasts before the row count is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());
		restoreAndDelete(screen, rows, "dropbox");
	}

	@Test
	public void backsUpToDriveListsRestoresAndDeletesTheBackup() throws Exception {
		// A saved account name is all Drive needs here to count as signed in.
		android.preference.PreferenceManager.getDefaultSharedPreferences(mHarness.mApp).edit()
				.putString("gdrive_account_name", "tester@example.com").commit();
		backUp("com.example.sample", 3);
		waitForStored(this, "gdrive", 3);
		Activity screen = Robolectric.buildActivity(DriveBackupListActivity.class).setup().get();
		restoreAndDelete(screen, waitForRows(screen, 1), "gdrive");
	}

	@Test
	public void backsUpToBoxListsRestoresAndDeletesTheBackup() throws Exception {
		new BoxHelper(mHarness.mApp).logIn();
		backUp("com.example.sample", 1);
		waitForStored(this, "box", 3);
		// Box has no list screen of its own, so BoxHost gives the list view and BoxBackupList
		// loads into it.
		Activity screen = Robolectric.buildActivity(BoxHost.class).setup().get();
		new BoxBackupList(screen).load();
		restoreAndDelete(screen, waitForRows(screen, 1), "box");
	}

	@Test
	public void anUploadThatMadeTheApkBackupKeepsTheDataBackupThatWasThereBefore() throws Exception {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mHarness.mApp);
		prefs.edit().putString("gdrive_account_name", "tester@example.com").commit();
		new BoxHelper(mHarness.mApp).logIn();
		DropboxHelper.getInstance(mHarness.mApp).logIn();
		final File apk = AppUtils.getApkBackupFile(prefs, false, "com.example.sample");
		File data = AppUtils.getTarGzBackupFile(prefs, "com.example.sample");
		// A one-byte data backup is made before any upload, and it must still exist after each of
		// the three.
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), new byte[] { 1 });
		for (int service = 1; service <= 3; service++) {
			backUp("com.example.sample", service);
			// Each upload removes the APK backup it made, and the wait ends once that file is
			// gone.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !apk.exists();
				}
			});
			assertTrue("service " + service, data.exists());
		}
	}

	/** The Box list has no screen of its own: a plain host for it, as for the other lists. */
	public static class BoxHost extends com.actionbarsherlock.app.SherlockActivity {
		@Override
		protected void onCreate(android.os.Bundle state) {
			// setTheme comes before super.onCreate and setContentView, so the layout is built with
			// that theme.
			setTheme(R.style.ValdaZaAppsTheme_Holo);
			super.onCreate(state);
			setContentView(R.layout.lv_main);
		}
	}

	/** Two apps backed up to the service of the chooser's row, and its list. */
	private Activity listTwo(int row, String service) throws Exception {
		mHarness.install("com.example.other");
		backUp("com.example.sample", row);
		// Waiting for 3 and then 6 files makes the first upload end before the second one starts,
		// since each app adds three.
		waitForStored(this, service, 3);
		backUp("com.example.other", row);
		waitForStored(this, service, 6);
		Activity screen;
		// Row 2 is listed by the Dropbox screen, row 3 by the Drive screen, and any other row by a
		// Box host that loads its list.
		if (row == 2) {
			screen = Robolectric.buildActivity(DropboxListActivity.class).setup().get();
		} else if (row == 3) {
			screen = Robolectric.buildActivity(DriveBackupListActivity.class).setup().get();
		} else {
			screen = Robolectric.buildActivity(BoxHost.class).setup().get();
			new BoxBackupList(screen).load();
		}
		waitForRows(screen, 2);
		return screen;
	}

	private Activity listTwoOnDropbox() throws Exception {
		DropboxHelper.getInstance(mHarness.mApp).logIn();
		return listTwo(2, "dropbox");
	}

	private static List<String> labels(ListView rows) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) labels.add(((CloudApp) rows.getAdapter().getItem(i)).label);
		return labels;
	}

	@Test
	public void filtersSortsAndSearchesTheList() throws Exception {
		Activity screen = listTwoOnDropbox();
		ListView rows = (ListView) screen.findViewById(R.id.listview);
		// Both backups are user apps, so the system filter empties the list and the user filter
		// brings both back before sorting.
		shadowOf(screen).clickMenuItem(R.id.menu_filter_system_apps);
		assertEquals(java.util.Arrays.asList(), labels(rows));
		shadowOf(screen).clickMenuItem(R.id.menu_filter_user_apps);
		shadowOf(screen).clickMenuItem(R.id.menu_sort_name_desc);
		assertEquals(java.util.Arrays.asList("Sample sample", "Sample other"), labels(rows));
		shadowOf(screen).clickMenuItem(R.id.menu_sort_name_asc);
		assertEquals(java.util.Arrays.asList("Sample other", "Sample sample"), labels(rows));

		// the action bar's menu, as the window builds it, holds the search box
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(screen);
		((DropboxListActivity) screen).onCreateOptionsMenu(menu);
		// The search item's action view is an EditText; setting its text filters the rows by label
		// with no key press.
		android.widget.EditText search = (android.widget.EditText) menu.findItem(R.id.menu_search).getActionView();
		search.setText("other");
		assertEquals(java.util.Arrays.asList("Sample other"), labels(rows));
	}

	/** A Dropbox backup of an app this device never had, as another device stored it. */
	private File storeBackupOfAnAppNeverInstalled() throws Exception {
		// The folder layout the Dropbox list reads, holding the JSON details, APK and PNG icon of
		// one app.
		File folder = new File(mCloud, "dropbox/ValdaZa Apps/Apps");
		folder.mkdirs();
		Files.write(new File(folder, "com.example.gone.json").toPath(), ("{\"package_name\":\"com.example.gone\","
				+ "\"label\":\"Gone\",\"version_name\":\"2.0\",\"version_code\":2,\"system\":false}").getBytes());
		// The sample's APK is copied in as the APK of an app this device doesn't have.
		Files.copy(new File(mTemp.getRoot(), "com.example.sample.apk").toPath(), new File(folder, "com.example.gone.apk").toPath());
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", new File(folder, "com.example.gone.png"));
		return folder;
	}

	@Test
	public void theInstallStateFiltersCompareWithTheInstalledApps() throws Exception {
		DropboxHelper.getInstance(mHarness.mApp).logIn();
		// a label with a quote and a backslash is stored and read back as it is
		android.content.pm.PackageInfo sample = mHarness.mApp.getPackageManager().getPackageInfo("com.example.sample", 0);
		// The label is set on the installed package again before the backup, so the JSON stores
		// it.
		sample.applicationInfo.nonLocalizedLabel = "Sample \"sample\" \\";
		shadowOf(mHarness.mApp.getPackageManager()).installPackage(sample);
		backUp("com.example.sample", 2);
		waitForStored(this, "dropbox", 3);
		storeBackupOfAnAppNeverInstalled();
		Activity screen = Robolectric.buildActivity(DropboxListActivity.class).setup().get();
		ListView rows = waitForRows(screen, 2);
		// The not-installed filter compares with the device's packages and leaves only the backup
		// of the absent app.
		shadowOf(screen).clickMenuItem(R.id.menu_filter_not_installed);
		assertEquals(java.util.Arrays.asList("Gone"), labels(rows));
		// a list opened with the saved filter "Installed"
		android.preference.PreferenceManager.getDefaultSharedPreferences(mHarness.mApp).edit()
				.putString("cloud_list_filter_type", "Installed").commit();
		// A new list opened with the saved filter shows only the installed app, its label read
		// back unchanged.
		rows = waitForRows(Robolectric.buildActivity(DropboxListActivity.class).setup().get(), 1);
		assertEquals(java.util.Arrays.asList("Sample \"sample\" \\"), labels(rows));
	}

	@Test
	public void aRowShowsTheIconStoredWithTheBackup() throws Exception {
		DropboxHelper.getInstance(mHarness.mApp).logIn();
		File folder = storeBackupOfAnAppNeverInstalled();
		ListView rows = waitForRows(Robolectric.buildActivity(DropboxListActivity.class).setup().get(), 1);
		final CloudApp gone = (CloudApp) rows.getAdapter().getItem(0);
		// Building the row's view starts loading its icon into the external cache, under dropbox/.
		rows.getAdapter().getView(0, null, rows);
		File cached = new File(com.valdaza.apps.util.Helpers.getExternalCacheDir(mHarness.mApp), "dropbox/com.example.gone.png");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gone.icon != null;
			}
		});
		// The cached icon holds the same bytes as the icon stored with the backup.
		assertArrayEquals(Files.readAllBytes(new File(folder, "com.example.gone.png").toPath()),
				Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void multiSelectRestoresAndDeletesThroughTheServices() throws Exception {
		// Dropbox and Drive pick both rows through the multi-select menu, Box through the rows'
		// checkboxes.
		restoreAndDeleteBoth(listTwoOnDropbox(), "dropbox", DropboxBackupService.class, "RESTORE_CLOUD_APPS",
				"DELETE_CLOUD_APPS", true);
		android.preference.PreferenceManager.getDefaultSharedPreferences(mHarness.mApp).edit()
				.putString("gdrive_account_name", "tester@example.com").commit();
		restoreAndDeleteBoth(listTwo(3, "gdrive"), "gdrive", DriveBackupService.class, "RESTORE_GDRIVE_APPS",
				"DELETE_GDRIVE_APPS", true);
		new BoxHelper(mHarness.mApp).logIn();
		restoreAndDeleteBoth(listTwo(1, "box"), "box", BoxBackupService.class, "RESTORE_BOX_APPS", "DELETE_BOX_APPS",
				false);
	}

	/**
	 * Picks both listed backups, through the menu's multi-select or the rows' boxes, restores them,
	 * then deletes them, each through the intent that the list sends to the service.
	 */
	private void restoreAndDeleteBoth(Activity screen, String service, Class<? extends android.app.Service> type,
			String restore, String delete, boolean byMenu) throws Exception {
		ListView rows = (ListView) screen.findViewById(R.id.listview);
		FileManagerHarness.ActionModeMenu menu = new FileManagerHarness.ActionModeMenu(screen);
		for (String action : new String[] { restore, delete }) {
			if (byMenu) {
				shadowOf(screen).clickMenuItem(R.id.menu_multi_select);
				// After multi-select starts, the action-mode item at index 2 picks both rows.
				menu.click(2);
			} else {
				for (int i = 0; i < 2; i++) rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkbox).performClick();
			}
			// == compares references, which holds here since action comes from the array built of
			// these same strings; item 4 restores and item 5 deletes.
			menu.click(action == restore ? 4 : 5);
			confirm();
			// The list only sends the intent; the test takes it from the started services and runs
			// the service itself with it.
			Intent sent = shadowOf(mHarness.mApp).getNextStartedService();
			assertEquals("com.valdaza.apps.app.manager.service." + action, sent.getAction());
			assertEquals(2, sent.getParcelableArrayListExtra("CLOUD_APPS").size());
			Robolectric.buildService(type, sent).create().startCommand(0, 1);
		}
		// Each restored APK is deleted once found, so the next service's restores can't pass on
		// files left from this one.
		for (String pkg : new String[] { "com.example.other", "com.example.sample" }) waitForRestored(pkg).delete();
		// Both deletes leave nothing in the service's folder.
		waitForStored(this, service, 0);
	}
}
