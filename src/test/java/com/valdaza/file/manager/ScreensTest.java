/*
 * Robolectric tests for the screens beside the main list: file search, the SQLite table and row
 * viewers, the GIF viewer, the file picker, folder shortcuts, the home folder preference and
 * running a script. Most tests build the activity directly with the intent the app would receive,
 * then poll its views with waitFor because loading happens on worker threads. Where one screen
 * starts another, Robolectric only records the intent. The test takes that intent from the shadow
 * activity and builds the next activity from it by hand.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.FileManagerHarness.click;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.settle;
import static com.valdaza.file.manager.FileManagerHarness.shows;
import static com.valdaza.file.manager.FileManagerHarness.texts;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.sqlite.SqliteTableViewer;
import com.valdaza.file.manager.sqlite.TableListActivity;
import com.valdaza.file.manager.viewer.GifView;
import com.valdaza.file.manager.viewer.GifViewer;
import com.valdaza.file.manager.viewer.GifWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final FileManagerHarness mHarness = new FileManagerHarness();

	@Test
	public void searchFindsFilesByPartOfTheirName() throws Exception {
		new File(mTemp.getRoot(), "deep/er").mkdirs();
		new File(mTemp.getRoot(), "deep/er/my_needle.txt").createNewFile();
		new File(mTemp.getRoot(), "needles.log").createNewFile();
		new File(mTemp.getRoot(), "hay.txt").createNewFile();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSearch.class)
				.putExtra("search_path", mTemp.getRoot().getPath());
		// The search_path extra names the folder the search starts in.
		FileSearch search = Robolectric.buildActivity(FileSearch.class, intent).setup().get();

		((EditText) search.findViewById(R.id.search_bar)).setText("needle");
		final ListView results = (ListView) search.findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two names contain needle, one in a nested folder and one at the root; hay.txt
				// does not.
				return results.getAdapter().getCount() == 2;
			}
		});
		// The nested match is expected first in the results.
		assertEquals("my_needle.txt", ((FileInfo) results.getAdapter().getItem(0)).getFilename());
		assertEquals("needles.log", ((FileInfo) results.getAdapter().getItem(1)).getFilename());
	}

	@Test
	public void showsTheTablesAndRowsOfADatabaseFile() throws Exception {
		File db = new File(mTemp.getRoot(), "data.db");
		SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
		sqlite.execSQL("CREATE TABLE fruit (name TEXT, colour TEXT)");
		// Writes a real SQLite file with one table and two rows for the viewers to read.
		sqlite.execSQL("INSERT INTO fruit VALUES ('apple', 'red'), ('lime', 'green')");
		sqlite.close();
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		click(list, "data.db");
		// Clicking a database file starts another activity. Robolectric records the intent without
		// starting it, so the test builds TableListActivity from it.
		Intent tables = shadowOf(mHarness.mBrowser).getNextStartedActivity();
		final TableListActivity tableList = Robolectric.buildActivity(TableListActivity.class, tables).setup().get();
		final ListView tableRows = (ListView) tableList.findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tableRows.getAdapter() != null && tableRows.getAdapter().getCount() > 0;
			}
		});
		// Looks up the row named fruit rather than assuming its position.
		int fruit = -1;
		for (int i = 0; i < tableRows.getAdapter().getCount(); i++) {
			if ("fruit".equals(tableRows.getAdapter().getItem(i))) fruit = i;
		}
		tableRows.performItemClick(tableRows, fruit, fruit);

		Intent rows = shadowOf(tableList).getNextStartedActivity();
		final SqliteTableViewer viewer = Robolectric.buildActivity(SqliteTableViewer.class, rows).setup().get();
		// Rows load off the main thread, so the viewer's visible texts are polled until both fruit
		// names appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = texts(viewer.getWindow().getDecorView());
				return shown.contains("apple") && shown.contains("lime");
			}
		});
		// The column header is expected in upper case, NAME for the name column; the message
		// argument prints every visible text if it is missing.
		assertTrue(texts(viewer.getWindow().getDecorView()).toString(), texts(viewer.getWindow().getDecorView()).contains("NAME"));
	}

	@Test
	public void gifViewerShowsTheGifInEitherView() throws Exception {
		File gif = mTemp.newFile("dot.gif");
		Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), GifViewer.class)
				.setDataAndType(Uri.fromFile(gif), "image/gif");
		// Without KEY_VIEW, the viewer loads the file into a GifWebView through its file URL.
		Activity web = Robolectric.buildActivity(GifViewer.class, intent).setup().get();
		GifWebView webView = FileManagerHarness.find(web.getWindow().getDecorView(), GifWebView.class);
		assertEquals("file://" + gif.getPath(), shadowOf(webView).getLastLoadedUrl());

		// Setting KEY_VIEW to GIF_DECODER switches the same intent to the decoding view.
		intent.putExtra(GifViewer.KEY_VIEW, GifViewer.GIF_DECODER);
		Activity decoded = Robolectric.buildActivity(GifViewer.class, intent).setup().get();
		// Robolectric decodes no Movie, so only the decoder's view is checked here
		assertTrue(FileManagerHarness.find(decoded.getWindow().getDecorView(), GifView.class) != null);
	}

	@Test
	public void filePickerReturnsTheFileClicked() throws Exception {
		// The file is placed in the external storage folder, where the picker's listing is
		// expected to find it.
		File picked = new File(Environment.getExternalStorageDirectory(), "pick.txt");
		picked.getParentFile().mkdirs();
		picked.createNewFile();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
				.setClass(RuntimeEnvironment.getApplication(), FilePicker.class);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView files = (ListView) dialog.findViewById(R.id.listview);
		// The click happens inside the poll, so it fires once the row has loaded, and the poll
		// then stops.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < files.getAdapter().getCount(); i++) {
					if ("pick.txt".equals(((FileInfo) files.getAdapter().getItem(i)).getFilename())) {
						files.performItemClick(files, i, i);
						return true;
					}
				}
				return false;
			}
		});
		// Clicking a file sets RESULT_OK with the file's URI as data and finishes the picker.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(picked), shadowOf(picker).getResultIntent().getData());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void folderShortcutOpensTheBrowserAtTheFolder() throws Exception {
		// EXTERNAL_STORAGE_PATH is the folder that the shortcut dialog is expected to offer by
		// default.
		File folder = new File(com.valdaza.apps.util.Helpers.EXTERNAL_STORAGE_PATH);
		new File(folder, "in_shortcut").mkdirs();
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(),
				FolderShortcut.class);
		Robolectric.buildActivity(FolderShortcut.class, intent).setup();
		// The dialog appears after posted work runs, so the looper gets time before the dialog is
		// read.
		settle();
		latestDialog().getPositiveButton().performClick();

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The install broadcast is expected to be the latest one sent.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Constants.ACTION_INSTALL_SHORTCUT, install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Constants.BROWSE_TO_ACTION, shortcut.getAction());
		assertEquals(folder.getPath(), shortcut.getStringExtra(Constants.KEY_BROWSE_TO_PATH));

		// Starting the browser with the path from the shortcut intent checks that the shortcut
		// lands in the folder.
		FileList list = mHarness.start(shortcut.getStringExtra(Constants.KEY_BROWSE_TO_PATH));
		waitFor(FileManagerHarness.listed(list, "in_shortcut"));
	}

	@Test
	public void preferencesSetAPanelsHomeFolder() throws Exception {
		final File home = mTemp.getRoot();
		// Stores the first panel's home folder before the screen opens, so the summary of
		// first_panel_dir starts with this path.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fb_home_directory_p1", home.getPath()).commit();
		RootBrowserPrefs prefs = Robolectric.buildActivity(RootBrowserPrefs.class).setup().get();
		PreferenceScreen first = (PreferenceScreen) prefs.getPreferenceScreen().findPreference("first_panel_dir");
		assertEquals(home.getPath(), first.getSummary());
		// sub is made after the screen opens; the chooser reads the folder when it is clicked, so
		// sub still shows.
		new File(home, "sub").mkdir();

		// Calls the click listener directly, which opens a folder chooser dialog.
		first.getOnPreferenceClickListener().onPreferenceClick(first);
		final Dialog dialog = latestDialog();
		final ListView folders = (ListView) dialog.findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < folders.getAdapter().getCount(); i++) {
					if ("sub".equals(((FileInfo) folders.getAdapter().getItem(i)).getFilename())) {
						folders.performItemClick(folders, i, i);
						return true;
					}
				}
				return false;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Inside the empty sub folder the chooser shows a single row, which marks the
				// navigation as done.
				return folders.getAdapter().getCount() == 1;
			}
		});
		// The positive button saves the folder the chooser is in to the same preference key.
		latestDialog().getPositiveButton().performClick();
		assertEquals(new File(home, "sub").getPath(), PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getString("fb_home_directory_p1", null));
	}

	@Test
	public void runsAScriptAndShowsItsOutput() throws Exception {
		File script = new File(mTemp.getRoot(), "hello.sh");
		// The script prints the numeric user id it runs as.
		Files.write(script.toPath(), "echo hello from $(id -u)".getBytes());
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		click(list, "hello.sh");
		// Clicking a script asks for confirmation, and the positive button runs it.
		latestDialog().getPositiveButton().performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The output appears in the latest dialog; a uid of 0 shows that the script ran as
				// the root user.
				return texts(latestDialog().getWindow().getDecorView()).contains("hello from 0");
			}
		});
	}
}
