/*
 * Sets up Robolectric tests of the app manager. The constructor points the backup folder
 * preference into a temp dir. install registers a package with the shadow package manager, backed
 * by an aapt-built APK and a data folder, and open launches that package's AppInfoActivity. Tests
 * then find and tap action rows by label, confirm dialogs, and wait for the finished broadcast,
 * with each broadcast Intent returned at most once. Other helpers start the action service
 * directly, build small zips, and run a local HTTP server whose address is fed into system
 * properties.
 */
package com.valdaza.apps.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.service.AppActionService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.root.StandIns;
import com.valdaza.file.manager.FileManagerHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Installs test packages into Robolectric's package manager, with a real APK file and data folder
 * in a temp dir, opens their app-info screen and taps its action rows as a person would.
 */
public class AppManagerHarness {

	public final Application mApp = RuntimeEnvironment.getApplication();
	public final File mDir;
	public final File mBackups;
	/**
	 * This set compares by identity, so a broadcast returned once is skipped even if an equal
	 * Intent is sent later.
	 */
	private final java.util.Set<Intent> mSeen = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<Intent, Boolean>());

	public AppManagerHarness(File tempDir) {
		StandIns.require();
		mDir = tempDir;
		mBackups = new File(tempDir, "backups");
		// commit, not apply, so the folder is saved before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("backup_folder", mBackups.getPath())
				.commit();
	}

	/** Installs a user app with a launcher activity, an APK that aapt builds and some data. */
	public PackageInfo install(String pkg) throws Exception {
		File apk = new File(mDir, pkg + ".apk");
		// Every install overwrites this one manifest file, which is safe because the APK is built
		// from it straight away.
		File manifest = new File(mDir, "AndroidManifest.xml");
		java.nio.file.Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"1\"><application/></manifest>").getBytes());
		// Runs aapt on the host against the framework resources; a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		File data = new File(mDir, "data/" + pkg);
		new File(data, "cache").mkdirs();
		new File(data, "files").mkdirs();
		// One file is put in files/ so the data folder has content.
		java.nio.file.Files.write(new File(data, "files/notes.txt").toPath(), "kept".getBytes());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.versionCode = 1;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.dataDir = data.getPath();
		// A fixed uid, so every package installed here gets the same one.
		info.applicationInfo.uid = 10123;
		info.applicationInfo.enabled = true;
		// The label uses the last name part, so "com.example.other" gives "Sample other".
		info.applicationInfo.nonLocalizedLabel = "Sample " + pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(mApp.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		// Registering pkg.Main with a MAIN/LAUNCHER filter makes the app show up as launchable to
		// intent queries.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		return info;
	}

	public static void zip(File file, int method, String... names) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			ZipEntry entry = new ZipEntry(name);
			byte[] bytes = ("content of " + name).getBytes();
			entry.setMethod(method);
			// STORED entries need their size and CRC set before putNextEntry, or ZipOutputStream
			// rejects them.
			if (method == ZipEntry.STORED) {
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(bytes);
				entry.setSize(bytes.length);
				entry.setCrc(crc.getValue());
			}
			out.putNextEntry(entry);
			out.write(bytes);
			out.closeEntry();
		}
		out.close();
	}

	public Activity open(String pkg) {
		Intent intent = new Intent(mApp, AppInfoActivity.class).putExtra("package_name", pkg);
		// setup drives the activity through create, start, resume and visible before returning it.
		return Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
	}

	/** The row of the action with this label, in either list of the screen. */
	public static View row(Activity screen, int labelId) {
		String label = screen.getString(labelId);
		// The normal action list is searched first, then the advanced one, and the first row whose
		// label matches is returned.
		for (int id : new int[] { R.id.app_actions_layout, R.id.app_actions_adv_layout }) {
			ViewGroup rows = (ViewGroup) screen.findViewById(id);
			for (int i = 0; i < rows.getChildCount(); i++) {
				// Each child must hold a TextView with id R.id.label, or this line throws.
				TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.label);
				if (label.equals(text.getText().toString())) return rows.getChildAt(i);
			}
		}
		return null;
	}

	public static void tap(Activity screen, int labelId) {
		View row = row(screen, labelId);
		// A missing row fails with the label in the message rather than a null pointer.
		assertNotNull("no action " + screen.getString(labelId), row);
		row.performClick();
	}

	/** Answers the latest confirmation dialog with its positive button. */
	public static void confirm() {
		// Acts on whichever dialog the file manager harness saw last, so call it right after the
		// tap that opens one.
		FileManagerHarness.latestDialog().getPositiveButton().performClick();
	}

	/** Waits for the action's finished broadcast and gives its results, one per app. */
	public boolean[] finished(final AppAction.Action action) throws Exception {
		final Intent[] found = new Intent[1];
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
				for (Intent intent : sent) {
					// Only broadcasts not returned before count, so two calls for the same action
					// return two different broadcasts.
					if (AppAction.ACTION_FINISHED.equals(intent.getAction()) && mSeen.add(intent)
							&& action.toString().equals(intent.getStringExtra(AppAction.KEY_ACTION_NAME))) {
						found[0] = intent;
						return true;
					}
				}
				return false;
			}
		});
		return found[0].getBooleanArrayExtra(AppAction.KEY_SUCCESSES);
	}

	public boolean finishedOne(AppAction.Action action) throws Exception {
		boolean[] results = finished(action);
		// Fails unless the action reported a result for exactly one app.
		assertEquals(1, results.length);
		return results[0];
	}

	public Intent nextStarted() {
		// Each call removes the next recorded started intent from the shadow's list, or returns
		// null when none is left.
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** Installs a second app and gives both, as a list screen would hand them to the service. */
	public ArrayList<AppInfo> twoApps() throws Exception {
		// Only the second app is installed here; "com.example.sample" must already have been
		// installed.
		install("com.example.other");
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		apps.add(new AppInfo(mApp, "com.example.sample"));
		apps.add(new AppInfo(mApp, "com.example.other"));
		return apps;
	}

	/** Starts the action service with its explicit intent, the action, the list of apps and the options turned off. */
	public ServiceController<AppActionService> runService(String action, ArrayList<AppInfo> apps, String... off) {
		Intent intent = new Intent(mApp, AppActionService.class)
				.setAction("com.valdaza.apps.app.manager.service.ACTION_" + action)
				.putParcelableArrayListExtra("app_list", apps);
		// Each named option is sent as false; options not named are left out of the intent.
		for (String option : off) intent.putExtra(option, false);
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(AppActionService.class, intent).create().startCommand(0, 1);
	}

	/** Starts the local store, details and shortener server on a data folder; gives its address. */
	public static Process serve(File data, String[] base) throws Exception {
		// Port 0 leaves the choice of port to the server, which is why its address has to be read
		// back.
		Process server = new ProcessBuilder("java", "stubs/server/LocalServices.java", data.getPath(), "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		base[0] = line.substring(line.indexOf("http://"));
		System.setProperty("app.details.api", base[0]);
		System.setProperty("url.shortener.api", base[0]);
		// The package id is appended to this prefix to form a store details request.
		System.setProperty("store.details.url", base[0] + "/store/details?id=");
		return server;
	}
}
