/*
 * Drives a file list through a test harness over a temporary folder: listing, sorting, entering
 * and leaving a folder, hiding dot files through preferences, and rebuilding settings. The second
 * test cuts the panel pager to one page and back to two. Folder loads finish later, so each step
 * that changes the folder waits for the expected names before asserting.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.FileManagerHarness.click;
import static com.valdaza.file.manager.FileManagerHarness.names;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valdaza.apps.R;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.toolbar.FileListToolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final FileManagerHarness mHarness = new FileManagerHarness();

	@Test
	public void browsesIntoAFolderAndBackWithSortingAndHiddenFiles() throws Exception {
		File root = mTemp.getRoot();
		new File(root, "b_dir").mkdir();
		new File(root, "b_dir/inner.txt").createNewFile();
		new File(root, "a.txt").createNewFile();
		new File(root, "c.txt").createNewFile();
		new File(root, ".hidden").createNewFile();

		final FileList list = mHarness.start(root.getPath());
		// ".." comes first and folders before files; files sort by name, so ".hidden" precedes
		// "a.txt" since '.' sorts before letters.
		assertEquals(Arrays.asList("..", "b_dir", ".hidden", "a.txt", "c.txt"), names(list));

		list.setSortType(FileSorter.SortTypes.NAME_DESC);
		// Descending order reverses only the files; ".." and the folder keep their places.
		assertEquals(Arrays.asList("..", "b_dir", "c.txt", "a.txt", ".hidden"), names(list));

		click(list, "b_dir");
		// Entering a folder loads its contents later, so this polls until the child shows up.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(list).contains("inner.txt");
			}
		});
		assertEquals(Arrays.asList("..", "inner.txt"), names(list));

		click(list, "..");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(list).contains("b_dir");
			}
		});

		// commit writes synchronously, so the reload below already sees hidden files turned off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("fb_show_hidden_files", false).commit();
		list.reloadPreferences(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !names(list).contains(".hidden");
			}
		});
		// the preferences' sort order is back, and the ".." row stays
		assertEquals(Arrays.asList("..", "b_dir", "a.txt", "c.txt"), names(list));

		// a setting changed through the builder leaves the others as they were
		FileListToolbar.ToolbarItem[] main = list.mMainToolbarItems;
		FileListPrefBuilder builder = new FileListPrefBuilder(list);
		// Only the last folder is set, so the build must keep the same toolbar array instance.
		builder.setLastDir(list.mPath);
		builder.build();
		assertSame(main, list.mMainToolbarItems);
		list.onBackPressed();
		// Back at this point shows a toast instead of leaving.
		assertEquals(text(R.string.tst_on_back_pressed), ShadowToast.getTextOfLatestToast());
		click(list, "b_dir");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(list).contains("inner.txt");
			}
		});
		// Once inside b_dir, the view tagged with the root path plus "/" must react to clicks.
		assertTrue(mHarness.mBrowser.getWindow().getDecorView().findViewWithTag(root.getPath() + "/").hasOnClickListeners());
	}

	@Test
	public void thePanelsCanBeCutToOneAndBackToTwo() throws Exception {
		mHarness.start(mTemp.getRoot().getPath());
		RootBrowser.FileListerAdapter panels = (RootBrowser.FileListerAdapter) mHarness.mBrowser.mPager.getAdapter();
		panels.setCount(1);
		assertEquals(1, panels.getCount());
		panels.setCount(2);
		// After growing back to two pages, the pager is expected to show the second one, index 1.
		assertEquals(1, mHarness.mBrowser.mPager.getCurrentItem());
	}
}
