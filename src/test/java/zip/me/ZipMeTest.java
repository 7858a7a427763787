/*
 * Drives the ZIP builder's launcher activity through LauncherHarness and reads the queue back with
 * queued(). Tests cover the tutorial toggle, the five-kind add chooser and the Create item that
 * stays disabled while the queue is empty. They also cover each way of queueing: the app picker,
 * the data and system grids, and the file and folder pickers. Finally, queued cells are selected
 * and removed in action mode. tearDown calls RootHelper.destroy after each test.
 */
package zip.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import zip.me.activities.SelAppsActivity;

@RunWith(RobolectricTestRunner.class)
public class ZipMeTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final LauncherHarness mHarness = new LauncherHarness();

	@After
	public void tearDown() {
		com.valdaza.apps.root.RootHelper.destroy();
	}

	@Test
	public void startsOnTheTutorialAndALongPressTogglesIt() throws Exception {
		final Activity activity = mHarness.start();
		assertEquals(View.VISIBLE, mHarness.view(R.id.tutorial).getVisibility());
		assertEquals(View.GONE, mHarness.view(R.id.gridview).getVisibility());
		// the zip helper is copied into the app's files and made executable
		final File zip = new File(activity.getFilesDir(), "zip");
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return zip.canExecute();
			}
		});

		// The first long press hides the tutorial and hello views and stores show_ZIPme_tutorial
		// as false. A second long press brings up the second tutorial view.
		mHarness.view(R.id.launcher_icon).performLongClick();
		assertEquals(View.GONE, mHarness.view(R.id.tutorial).getVisibility());
		assertEquals(View.GONE, mHarness.view(R.id.hello).getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_ZIPme_tutorial", true));
		mHarness.view(R.id.launcher_icon).performLongClick();
		assertEquals(View.VISIBLE, mHarness.view(R.id.tutorial2).getVisibility());
	}

	@Test
	public void addChooserAndMenuOfferTheFiveKinds() {
		Activity activity = mHarness.start();
		LauncherHarness.idle();
		mHarness.view(R.id.launcher_icon).performClick();
		ListView kinds = FileManagerHarness.find(latestDialog().getWindow().getDecorView(), ListView.class);
		// The chooser lists five kinds, indexed 0 (apps) to 4 (folder), matching the indexes
		// LauncherHarness.add takes.
		assertEquals(5, kinds.getAdapter().getCount());
		assertEquals(activity.getString(R.string.menu_folder), ((EasyDialog.ListItem) kinds.getAdapter().getItem(4)).label);

		latestDialog().dismiss();
		// Create waits for a queued item; the action bar shows it disabled
		View create = FileManagerHarness.findText(activity.getWindow().getDecorView(),
				activity.getString(R.string.menu_create));
		assertFalse(create.isEnabled());
		// the menu's Data item opens the same grid as the chooser
		shadowOf(activity).clickMenuItem(4);
		assertEquals(activity.getString(R.string.menu_data), ((TextView) FileManagerHarness.find(
				latestDialog().getWindow().getDecorView(), TextView.class)).getText().toString());
	}

	@Test
	public void addsAppsThroughThePicker() throws Exception {
		File apk = mTemp.newFile("base.apk");
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.picked";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.dataDir = mTemp.newFolder("data").getPath();
		// The package is registered so the app picker has an entry to select.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Activity main = mHarness.start();

		mHarness.add(0);
		// add(0) starts SelAppsActivity for a result. The test builds that activity from the same
		// intent and later hands its result back by hand through receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelAppsActivity.class.getName(), request.intent.getComponent().getClassName());
		SelAppsActivity picker = Robolectric.buildActivity(SelAppsActivity.class, request.intent).setup().get();
		LauncherHarness.idle();
		GridView apps = FileManagerHarness.find(picker.getWindow().getDecorView(), GridView.class);
		// Every entry whose package matches is clicked. The package was installed once, so one
		// entry is expected to be selected.
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			if (((AppInfo) apps.getAdapter().getItem(i)).packageName.equals("com.example.picked")) {
				apps.performItemClick(apps, i, i);
			}
		}
		FileManagerHarness.findText(picker.getWindow().getDecorView(), picker.getString(R.string.db_ok)).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);

		assertEquals(Arrays.asList("com.example.picked"), mHarness.queued());
		// A newly queued app starts unchecked, and the grid becomes visible once the queue has an
		// item.
		assertFalse(((AppInfo) mHarness.grid().getAdapter().getItem(0)).isChecked);
		assertEquals(View.VISIBLE, mHarness.grid().getVisibility());
	}

	@Test
	public void addsDataAndSystemItemsNotQueuedYet() {
		Activity activity = mHarness.start();
		mHarness.add(1);
		GridView items = FileManagerHarness.find(latestDialog().getWindow().getDecorView(), GridView.class);
		// The data grid offers 8 entries. Queueing entries 0 and 7 and reopening leaves 8 - 2 = 6,
		// so queued items are not offered again.
		assertEquals(8, items.getAdapter().getCount());
		items.performItemClick(items, 0, 0);
		items.performItemClick(items, 7, 7);
		latestDialog().getPositiveButton().performClick();
		assertEquals(Arrays.asList(activity.getString(R.string.accounts), activity.getString(R.string.wifi_settings)),
				mHarness.queued());

		mHarness.add(1);
		assertEquals(6, FileManagerHarness.find(latestDialog().getWindow().getDecorView(), GridView.class)
				.getAdapter().getCount());
		latestDialog().getNegativeButton().performClick();

		mHarness.add(2);
		items = FileManagerHarness.find(latestDialog().getWindow().getDecorView(), GridView.class);
		// The system grid offers 6 entries. Picking entry 4 queues hosts after the two data items,
		// at index 2.
		assertEquals(6, items.getAdapter().getCount());
		items.performItemClick(items, 4, 4);
		latestDialog().getPositiveButton().performClick();
		assertEquals(activity.getString(R.string.hosts), mHarness.queued().get(2));
	}

	@Test
	public void addsAFileAndAFolderThroughThePickers() throws Exception {
		File file = mTemp.newFile("picked.txt");
		File folder = mTemp.newFolder("picked_dir");
		new File(folder, "inside.txt").createNewFile();
		mHarness.start();

		mHarness.addFile(file);
		mHarness.addFolder(folder);
		// Queue order follows the order of adding.
		assertEquals(Arrays.asList(file.getPath(), folder.getPath()), mHarness.queued());
	}

	@Test
	public void tapsSelectAndTheActionModeRemoves() throws Exception {
		Activity activity = mHarness.start();
		mHarness.add(2);
		GridView items = FileManagerHarness.find(latestDialog().getWindow().getDecorView(), GridView.class);
		items.performItemClick(items, 0, 0);
		items.performItemClick(items, 1, 1);
		items.performItemClick(items, 2, 2);
		latestDialog().getPositiveButton().performClick();

		// Clicking cell 1 starts action mode with one selected. Select-all makes it 3, and inverse
		// brings it to 0. Clicking cell 0 then selects only that cell, so removing it leaves the
		// original items 1 and 2.
		mHarness.clickCell(1);
		FileManagerHarness.ActionModeMenu menu = new FileManagerHarness.ActionModeMenu(activity);
		assertTrue(menu.texts().contains(activity.getString(R.string.num_selected, 1)));
		menu.click(R.id.menu_do_select_all);
		assertTrue(menu.texts().contains(activity.getString(R.string.num_selected, 3)));
		menu.click(R.id.menu_do_select_inverse);
		mHarness.clickCell(0);
		menu.click(R.id.menu_remove);
		assertEquals(Arrays.asList(activity.getString(R.string.builddotprop), activity.getString(R.string.bootanimations)),
				mHarness.queued());
	}

}
