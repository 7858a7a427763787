/*
 * Tests building a signed, flashable update zip in three ways: through the launcher UI (queueing a
 * file and a folder, choosing a destination, accepting the beta warning), by cancelling a long
 * build partway, and by calling UpdateZipper directly with an app and a busybox item. The checks
 * then read the archive: each content entry must be signed, entry paths are stored as absolute
 * paths without the leading slash, and the updater script extracts files, sets permissions,
 * restores the app and creates busybox symlinks. tearDown calls RootHelper.destroy after every
 * test.
 */
package zip.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import com.valdaza.apps.app.manager.types.AppInfo;
import org.robolectric.RuntimeEnvironment;

import zip.me.content.ZipMeView;
import zip.me.util.UpdateZipper;

@RunWith(RobolectricTestRunner.class)
public class CreateZipTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own harness and
	 * activity.
	 */
	private final LauncherHarness mHarness = new LauncherHarness();

	@After
	public void tearDown() {
		com.valdaza.apps.root.RootHelper.destroy();
	}

	/** Queues a file and a folder, then opens Create's destination dialog on the output folder. */
	private EasyDialog pickDestination(File file, File folder, File outDir) throws Exception {
		mHarness.start();
		mHarness.addFile(file);
		mHarness.addFolder(folder);
		// Menu item 1 opens Create's destination dialog. The file and folder are queued first, so
		// Create has something to work on.
		shadowOf(mHarness.mActivity).clickMenuItem(1);
		EasyDialog destination = latestDialog();
		EditText location = (EditText) destination.findViewById(R.id.et_location);
		// The defaults are a location ending in "/" and the name update.zip. Replacing them with
		// outDir/ and "made" is expected to produce outDir/made.zip, so the extension is added by
		// the app.
		assertTrue(location.getText().toString().endsWith("/"));
		assertEquals("update.zip", ((EditText) destination.findViewById(R.id.et_filename)).getText().toString());
		location.setText(outDir.getPath() + "/");
		((EditText) destination.findViewById(R.id.et_filename)).setText("made");
		return destination;
	}

	@Test
	public void createsASignedZipWithTheUpdaterScript() throws Exception {
		File file = mTemp.newFile("payload.txt");
		Files.write(file.toPath(), "payload".getBytes());
		File folder = mTemp.newFolder("bundle");
		Files.write(new File(folder, "inner.txt").toPath(), "inner".getBytes());
		File outDir = mTemp.newFolder("out");
		final File dest = new File(outDir, "made.zip");
		Activity activity;

		pickDestination(file, folder, outDir).getPositiveButton().performClick();
		activity = mHarness.mActivity;
		// two items: the beta warning, its never-again box ticked
		EasyDialog warning = latestDialog();
		// The warning opens with its never-again box ticked, so accepting it stores
		// show_zipme_beta_warning as false.
		assertTrue(warning.getCheckBox().isChecked());
		warning.getPositiveButton().performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_zipme_beta_warning", true));
		// Zipping runs off the main thread, so the test polls until the destination exists and the
		// grid's queue has been emptied.
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dest.exists() && mHarness.queued().isEmpty();
			}
		});

		// Opening with verify set to true checks each entry against the signature as it is read.
		// getCodeSigners is only filled once an entry has been read to its end, which is why each
		// stream is drained first.
		JarFile zip = new JarFile(dest, true);
		List<String> names = new ArrayList<String>();
		for (JarEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
			InputStream in = zip.getInputStream(entry);
			while (in.read() != -1) {
				// reading the whole entry checks its digest
			}
			in.close();
			// The signature block files and the manifest are the signature itself and carry no
			// signers, so only the other files are required to have them.
			if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/CERT")
					&& !entry.getName().equals("META-INF/MANIFEST.MF")) {
				assertNotNull("unsigned: " + entry.getName(), entry.getCodeSigners());
			}
		}
		// Entries keep the absolute path minus its first character. For example,
		// /tmp/j1/payload.txt is stored as tmp/j1/payload.txt.
		assertTrue(names.toString(), names.contains(file.getPath().substring(1)));
		assertTrue(names.toString(), names.contains(new File(folder, "inner.txt").getPath().substring(1)));
		assertTrue(names.contains("META-INF/com/google/android/update-binary"));
		assertTrue(names.contains("META-INF/CERT.RSA"));
		String script = new String(readAll(zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script"))));
		zip.close();
		// For /tmp/j1/payload.txt, splitting on "/" gives "", "tmp", …, so top is "tmp". The
		// script extracts that whole tree back to /tmp.
		String top = file.getPath().split("/")[1];
		assertTrue(script, script.contains("package_extract_dir(\"" + top + "\", \"/" + top + "\");"));
		// Files are expected to get mode 0644 and folders 0755, both owned by uid and gid 0.
		assertTrue(script, script.contains("set_perm(0, 0, 0644, \"" + file.getPath() + "\");"));
		assertTrue(script, script.contains("set_perm(0, 0, 0755, \"" + folder.getPath() + "\");"));
	}

	@Test
	public void cancelClearsTheQueue() throws Exception {
		// a file big enough that zipping it takes a while
		File file = mTemp.newFile("a.bin");
		// 16 << 20 is 16 MiB of random bytes (seed 1). Random data barely compresses, so the
		// zipping step lasts long enough to be cancelled partway.
		byte[] noise = new byte[16 << 20];
		new java.util.Random(1).nextBytes(noise);
		Files.write(file.toPath(), noise);
		File folder = mTemp.newFolder("b");
		File outDir = mTemp.newFolder("out");
		// Turning the warning off beforehand makes Create go straight to the progress dialog.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_zipme_beta_warning", false).commit();

		pickDestination(file, folder, outDir).getPositiveButton().performClick();
		final EasyDialog progress = latestDialog();
		// once the worker is zipping, a cancel is seen at its next check
		final File filesDir = mHarness.mActivity.getFilesDir();
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This waits until the progress message switches to the zipping text, the point at
				// which the worker checks for a cancel.
				return "Запаковка в zip...".equals(progress.getHorizontalProgressMessageText().getText().toString());
			}
		});
		// The dialog closes and the queue empties right away, before the worker has stopped.
		progress.getNegativeButton().performClick();
		assertFalse(progress.isShowing());
		assertTrue(mHarness.queued().isEmpty());
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FileManagerHarness.findText(mHarness.mActivity.getWindow().getDecorView(), "Отменяю...") != null;
			}
		});
		// the worker stops after zipping, deletes its temporary zip and writes no destination
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The worker's temporary zip lives in the app's files directory. The wait ends
				// once no .zip file remains there, and list returning null counts as none.
				String[] names = filesDir.list();
				for (int i = 0; names != null && i < names.length; i++) {
					if (names[i].endsWith(".zip")) return false;
				}
				return true;
			}
		});
		// This lets outstanding work finish, so a late write to the destination would show up
		// before the final check.
		FileManagerHarness.settle();
		assertFalse(new File(outDir, "made.zip").exists());
	}

	@Test
	public void scriptRestoresAnAppFromItsApkAndSymlinksBusybox() throws Exception {
		com.valdaza.apps.root.StandIns.require();
		// The apk sits in a folder named after the package with a "-1" suffix, under a folder
		// called asec.
		File apk = new File(mTemp.newFolder("asec", "com.example.moved-1"), "pkg.apk");
		Files.write(apk.toPath(), "apk".getBytes());
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "com.example.moved";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.dataDir = mTemp.newFolder("data").getPath();
		info.applicationInfo.theme = 7; // the apk and its odex only
		ZipMeView.AppDataItem busybox = new ZipMeView.AppDataItem();
		busybox.id = R.string.busybox;
		File dest = new File(mTemp.getRoot(), "app.zip");
		List<Object> items = new ArrayList<Object>();
		items.add(new AppInfo(info));
		items.add(busybox);

		// zipit runs on the calling thread with a listener that ignores every callback. The
		// archive is opened right after it returns.
		new UpdateZipper(RuntimeEnvironment.getApplication()).setDestination(dest).setItems(items)
				.zipit(new RecordingListener());
		ZipFile zip = new ZipFile(dest);
		String script = new String(readAll(zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script"))));
		assertNotNull(zip.getEntry(apk.getPath().substring(1)));
		zip.close();
		assertTrue(script, script.contains("package_extract_file(\"" + apk.getPath().substring(1)
				+ "\", \"/data/app/com.example.moved.apk\");"));
		assertTrue(script, script.contains("delete(\"/data/dalvik-cache/" + apk.getPath().substring(1).replace('/', '@')
				+ "@classes.dex\""));
		// The busybox item resolves to stubs/bin/busybox. The script must symlink applets such as
		// cat and ls in that same directory.
		String stand = new File("stubs/bin/busybox").getAbsolutePath();
		assertTrue(script, script.contains("symlink(\"" + stand + "\", \"" + new File(stand).getParent() + "/cat\""));
		assertTrue(script, script.contains(", \"" + new File(stand).getParent() + "/ls\","));
	}

	/**
	 * Every callback is a no-op, since this test reads only the finished archive.
	 */
	private static class RecordingListener implements UpdateZipper.UpdateZipListener {
		public void onStart(File dest) { }
		public void onFinished(boolean success) { }
		public void onFailed() { }
		public void onCreatingScript() { }
		public void onListingPermissions(String item) { }
		public void onZipping(int numFiles) { }
		public void onZipped(String path) { }
		public void onSigning() { }
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then closes it. An empty stream
	 * yields an empty array.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
		in.close();
		return out.toByteArray();
	}
}
