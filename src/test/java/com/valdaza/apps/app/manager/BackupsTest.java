/*
 * Drives the app manager's backup jobs end to end under Robolectric. Each test installs
 * com.example.sample through AppManagerHarness and backs it up to the harness's backup folder. It
 * then restores, sends or deletes that backup, either by tapping rows on the app's screen or by
 * handing lists of apps to the service. The backup file paths and the store database built in
 * setUp are available to every test, and vendingRow reads that database back to check what restore
 * and link jobs left in it.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.confirm;
import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction.Action;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppManagerHarness mHarness;
	/**
	 * Where a backup of the sample app is expected to land: the APK under user_apps and the data
	 * as a gzip tar under app_data, both below the harness's backup root.
	 */
	private File mApk, mData;

	@Before
	public void setUp() throws Exception {
		mHarness = new AppManagerHarness(mTemp.getRoot());
		mHarness.install("com.example.sample");
		mApk = new File(mHarness.mBackups, "App_Backups/user_apps/com.example.sample.apk");
		mData = new File(mHarness.mBackups, "App_Backups/app_data/com.example.sample.tar.gz");
		// the store app's database, as the device has it
		File vending = mTemp.newFile("localappstate.db");
		// newFile only reserves a fresh name inside the temporary folder; deleting it lets
		// openOrCreateDatabase create the database file itself.
		vending.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(vending, null);
		db.execSQL("CREATE TABLE appstate (package_name TEXT PRIMARY KEY, auto_update INTEGER)");
		db.close();
		// The path is handed over through a JVM system property. vendingRow reads it back from
		// there, and tearDown clears it so a later test in the same JVM does not see a file that
		// TemporaryFolder has removed.
		System.setProperty("vending.db", vending.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("vending.db");
	}

	/** Backs the app up from its screen through the backup chooser's first row, this device. */
	private Activity backUp() throws Exception {
		Activity screen = mHarness.open("com.example.sample");
		tap(screen, R.string.btn_backup);
		FileManagerHarness.chooseItemAt(0);
		assertTrue(mHarness.finishedOne(Action.Backup));
		// Returns a freshly opened screen rather than the one tapped, so callers act on a screen
		// opened after the backup job finished.
		return mHarness.open("com.example.sample");
	}

	private String vendingRow() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(System.getProperty("vending.db"), null, 0);
		Cursor rows = db.rawQuery("SELECT package_name, auto_update FROM appstate", null);
		// Only the first row is read. The result looks like "com.example.sample:0", package then
		// auto_update, or null when appstate has no rows at all.
		String row = rows.moveToFirst() ? rows.getString(0) + ":" + rows.getInt(1) : null;
		rows.close();
		db.close();
		return row;
	}

	@Test
	public void backsUpTheApkAndDataThenRestoresTheAppWithItsStoreLink() throws Exception {
		Activity screen = backUp();
		// The backed-up APK must match, byte for byte, the APK file the harness keeps at the
		// temporary root for the installed app.
		assertArrayEquals(Files.readAllBytes(new File(mTemp.getRoot(), "com.example.sample.apk").toPath()),
				Files.readAllBytes(mApk.toPath()));
		// tar tzf lists the archive's entry names without extracting; reading its output to end of
		// stream waits for the whole listing.
		Process list = new ProcessBuilder("tar", "tzf", mData.getPath()).start();
		String entries = new String(list.getInputStream().readAllBytes());
		assertTrue(entries, entries.contains("com.example.sample/files/notes.txt"));
		// No entry may come from a cache folder, so the data backup must leave the app's cache
		// out.
		assertFalse(entries, entries.contains("/cache/"));

		File notes = new File(mTemp.getRoot(), "data/com.example.sample/files/notes.txt");
		// Overwriting the note after the backup lets the restore be checked: it must bring back
		// the backed-up text "kept".
		Files.write(notes.toPath(), "changed".getBytes());
		tap(screen, R.string.btn_restore);
		// Picks the restore choice for app and data in the dialog the restore button opened.
		FileManagerHarness.findText(latestDialog().getWindow().getDecorView(), FileManagerHarness.text(R.string.db_app_and_data)).performClick();
		confirm();
		assertTrue(mHarness.finishedOne(Action.Restore));
		assertEquals("kept", new String(Files.readAllBytes(notes.toPath())));
		// The restore also writes the store link: one appstate row for the app, with auto_update
		// 0.
		assertEquals("com.example.sample:0", vendingRow());
	}

	@Test
	public void sendsTheBackupFilesToTheChosenApp() throws Exception {
		Activity screen = backUp();
		FileManagerHarness.register(Intent.ACTION_SEND_MULTIPLE, "*/*", null);
		tap(screen, R.string.btn_send_backup);
		FileManagerHarness.chooseItemAt(0);
		Intent sent = mHarness.nextStarted();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		// EXTRA_STREAM must carry file URIs for both backup files, the APK and the data archive.
		List<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(files.contains(Uri.fromFile(mApk)));
		assertTrue(files.contains(Uri.fromFile(mData)));
	}

	@Test
	public void deletesTheBackupAfterConfirming() throws Exception {
		Activity screen = backUp();
		tap(screen, R.string.btn_delete_backup);
		confirm();
		assertTrue(mHarness.finishedOne(Action.Delete_Backup));
		assertFalse(mApk.exists());
		assertFalse(mData.exists());
		// With no backup left, the app's screen no longer offers a restore row.
		assertNull(AppManagerHarness.row(mHarness.open("com.example.sample"), R.string.btn_restore));
	}

	@Test
	public void theServiceBacksUpRestoresLinksAndDeletesAListOfApps() throws Exception {
		ArrayList<AppInfo> apps = mHarness.twoApps();
		mHarness.runService("BACKUP_APPS", apps);
		// finished gives one flag per app in the list passed; two apps here, so two flags, both
		// true.
		assertArrayEquals(new boolean[] { true, true }, mHarness.finished(Action.Backup));
		assertTrue(mApk.exists());
		assertTrue(new File(mHarness.mBackups, "App_Backups/user_apps/com.example.other.apk").exists());
		mHarness.runService("RESTORE_APPS", apps, "restore_data", "restore_google_play_link");
		assertArrayEquals(new boolean[] { true, true }, mHarness.finished(Action.Restore));

		// subList is copied into a new ArrayList because runService is given ArrayLists of apps.
		// Only the first app, the sample, is linked.
		mHarness.runService("LINK_APPS_TO_GOOGLE_PLAY", new ArrayList<AppInfo>(apps.subList(0, 1)));
		assertTrue(mHarness.finishedOne(Action.Link_To_Google_Play));
		mHarness.runService("FORCE_AUTO_UPDATES", new ArrayList<AppInfo>(apps.subList(0, 1)));
		assertTrue(mHarness.finishedOne(Action.Force_Auto_Update));
		// Forcing auto updates turns the sample's auto_update to 1 in the row the earlier steps
		// left.
		assertEquals("com.example.sample:1", vendingRow());
		mHarness.runService("BREAK_GOOGLE_PLAY_LINKS", new ArrayList<AppInfo>(apps.subList(0, 1)));
		assertTrue(mHarness.finishedOne(Action.Break_Google_Play_Link));
		// vendingRow returns null only when appstate is empty, so breaking the sample's link must
		// leave no row for either app.
		assertNull(vendingRow());

		mHarness.runService("DELETE_APP_BACKUPS", apps);
		assertArrayEquals(new boolean[] { true, true }, mHarness.finished(Action.Delete_Backup));
		assertFalse(mApk.exists());
	}
}
