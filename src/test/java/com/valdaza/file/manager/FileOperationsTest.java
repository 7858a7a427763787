/*
 * Robolectric tests that run the basic file operations through FileManagerHarness: copy, move,
 * delete, rename, and creating a file and a folder. Each test builds a tree in a temporary folder,
 * starts the browser on it, and triggers the operation through the row menu, the paste bar or the
 * toolbar. Because the operations finish on worker threads, each test then polls both the disk and
 * the list contents until they show the result.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.FileManagerHarness.chooseItem;
import static com.valdaza.file.manager.FileManagerHarness.click;
import static com.valdaza.file.manager.FileManagerHarness.exists;
import static com.valdaza.file.manager.FileManagerHarness.holds;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.listed;
import static com.valdaza.file.manager.FileManagerHarness.longClick;
import static com.valdaza.file.manager.FileManagerHarness.names;
import static com.valdaza.file.manager.FileManagerHarness.settle;
import static com.valdaza.file.manager.FileManagerHarness.shows;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final FileManagerHarness mHarness = new FileManagerHarness();

	/**
	 * Takes a path relative to the temporary root and creates its parent folders first, so nested
	 * paths such as full/inner/b.txt work.
	 */
	private File write(String path, String content) throws Exception {
		File file = new File(mTemp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	@Test
	public void copiesAFileIntoAnotherFolderThroughThePasteBar() throws Exception {
		write("a.txt", "content");
		new File(mTemp.getRoot(), "dest").mkdir();
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "a.txt");
		chooseItem(text(R.string.tb_copy));
		click(list, "dest");
		// After entering dest, the list holds only the parent entry; waiting for it ensures the
		// paste targets dest.
		waitFor(shows(list, ".."));
		mHarness.paste();
		File copy = new File(mTemp.getRoot(), "dest/a.txt");
		waitFor(holds(copy, "content"));
		// The list refreshes to show the pasted file, and for a copy the source stays in place.
		waitFor(listed(list, "a.txt"));
		assertTrue(new File(mTemp.getRoot(), "a.txt").exists());
	}

	@Test
	public void movesAFileIntoAnotherFolder() throws Exception {
		write("a.txt", "content");
		new File(mTemp.getRoot(), "dest").mkdir();
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "a.txt");
		chooseItem(text(R.string.tb_move));
		click(list, "dest");
		waitFor(shows(list, ".."));
		mHarness.paste();
		// For a move the source disappears; the moved file's content is then read directly.
		waitFor(exists(new File(mTemp.getRoot(), "a.txt"), false));
		waitFor(listed(list, "a.txt"));
		assertEquals("content", new String(Files.readAllBytes(new File(mTemp.getRoot(), "dest/a.txt").toPath())));
	}

	@Test
	public void deletesAFolderWithItsFiles() throws Exception {
		write("full/inner/b.txt", "b");
		File full = new File(mTemp.getRoot(), "full");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "full");
		chooseItem(text(R.string.tb_delete));
		// The positive button confirms the delete, which removes the folder and its nested files.
		latestDialog().getPositiveButton().performClick();
		waitFor(exists(full, false));
		waitFor(shows(list, ".."));
	}

	@Test
	public void renamesAFile() throws Exception {
		write("old.txt", "x");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "old.txt");
		chooseItem(text(R.string.tb_rename));
		EasyDialog dialog = latestDialog();
		// The rename dialog starts with the current name filled in.
		assertEquals("old.txt", dialog.getEditText().getText().toString());
		dialog.getEditText().setText("new.txt");
		dialog.getPositiveButton().performClick();
		waitFor(exists(new File(mTemp.getRoot(), "new.txt"), true));
		waitFor(shows(list, "..", "new.txt"));
		assertFalse(new File(mTemp.getRoot(), "old.txt").exists());
	}

	@Test
	public void makesANewFileAndANewFolderFromTheToolbar() throws Exception {
		write("a.txt", "a");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		mHarness.toolbar(ToolbarItem.NEW_FILE);
		// Row 0 of the new-item popup creates a file and row 1 creates a folder.
		mHarness.choosePopupRow(0);
		EasyDialog dialog = latestDialog();
		dialog.getEditText().setText("made.txt");
		// In this dialog the negative button carries the create action.
		dialog.getNegativeButton().performClick();
		waitFor(exists(new File(mTemp.getRoot(), "made.txt"), true));

		mHarness.toolbar(ToolbarItem.NEW_FILE);
		mHarness.choosePopupRow(1);
		dialog = latestDialog();
		dialog.getEditText().setText("made_dir");
		dialog.getNegativeButton().performClick();
		waitFor(exists(new File(mTemp.getRoot(), "made_dir"), true));
		assertTrue(new File(mTemp.getRoot(), "made_dir").isDirectory());
		// The expected order is the parent entry, then folders, then files by name, so made_dir
		// comes before a.txt.
		waitFor(shows(list, "..", "made_dir", "a.txt", "made.txt"));
	}
}
