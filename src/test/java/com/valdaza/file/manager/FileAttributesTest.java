/*
 * Robolectric tests that drive the file list through FileManagerHarness to change a file's
 * attributes and act on it: permission bits, owner, properties, symbolic links, opening and
 * sending with another app, and bookmarks. Each test writes files into a fresh temporary folder,
 * starts the browser there, long-clicks or clicks a row, and picks a menu or dialog item by its
 * string resource. It then polls the real file system or the shadowed Android state until the
 * expected result appears. File changes finish off the main thread, so checks go through waitFor
 * rather than asserting straight after a click.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.FileManagerHarness.chooseItem;
import static com.valdaza.file.manager.FileManagerHarness.chooseItemAt;
import static com.valdaza.file.manager.FileManagerHarness.click;
import static com.valdaza.file.manager.FileManagerHarness.exists;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.longClick;
import static com.valdaza.file.manager.FileManagerHarness.settle;
import static com.valdaza.file.manager.FileManagerHarness.shows;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.texts;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FileAttributesTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final FileManagerHarness mHarness = new FileManagerHarness();

	/**
	 * Writes the text with the platform's default charset, replacing any file of that name, and
	 * returns the file so the test can check it later.
	 */
	private File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	/**
	 * Builds a poll condition for waitFor that reads the POSIX mode through the unix attribute
	 * view. Masking with 07777 drops the file-type bits, so only the permission, setuid, setgid
	 * and sticky bits are compared.
	 */
	private static Callable<Boolean> mode(final File file, final int mode) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Integer) Files.getAttribute(file.toPath(), "unix:mode") & 07777) == mode;
			}
		};
	}

	@Test
	public void setsPermissionsFromTheChecks() throws Exception {
		File file = write(mTemp.getRoot(), "a.sh", "echo");
		// Fixing the starting mode to 0644 makes the expected result independent of the mode the
		// file was created with.
		Files.setAttribute(file.toPath(), "unix:mode", 0644);
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "a.sh");
		chooseItem(text(R.string.tb_permissions));
		EasyDialog dialog = latestDialog();
		((CheckBox) dialog.findViewById(R.id.chkUserExecute)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.chkSetuid)).setChecked(true);
		// User execute plus setuid shows as 's' in the owner's execute slot, and the other bits
		// keep the 0644 pattern, so the label reads rwsr--r--.
		assertEquals("rwsr--r--", ((TextView) dialog.findViewById(R.id.perm_string)).getText().toString());
		dialog.getPositiveButton().performClick();
		// 0644 plus user execute (0100) plus setuid (04000) gives 04744. The change happens on a
		// worker thread, so the test polls until the mode matches.
		waitFor(mode(file, 04744));
		// The success toast is posted after the mode changes, so the looper runs a little longer
		// before the toast is read.
		settle();
		assertEquals(text(R.string.tst_success_perms), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheOwnerAndGroupChosen() throws Exception {
		final File file = write(mTemp.getRoot(), "owned.txt", "x");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "owned.txt");
		chooseItem(text(R.string.tb_ownership));
		EasyDialog dialog = latestDialog();
		Spinner owner = (Spinner) dialog.findViewById(R.id.spinOwner);
		// The loop does not stop at the first match, so if several entries end in ': nobody' the
		// last one is selected.
		for (int i = 0; i < owner.getAdapter().getCount(); i++) {
			if (owner.getAdapter().getItem(i).toString().endsWith(": nobody")) owner.setSelection(i);
		}
		dialog.getPositiveButton().performClick();
		// chown takes the name, so this machine's own nobody becomes the owner
		final int nobody = Integer.parseInt(new String(Files.readAllBytes(new File("/etc/passwd").toPath()))
				.split("\nnobody:[^:]*:")[1].split(":")[0]);
		// The regex finds the passwd line that starts with nobody after a newline and skips its
		// password field, so the first colon-separated field left is the numeric uid. The file's
		// uid is then polled until it matches.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) Files.getAttribute(file.toPath(), "unix:uid") == nobody;
			}
		});
	}

	@Test
	public void showsTheProperties() throws Exception {
		write(mTemp.getRoot(), "p.txt", "hello\n");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "p.txt");
		chooseItem(text(R.string.tb_properties));
		// The properties dialog fills its labels after computing values such as the checksum, so
		// the looper runs before the labels are read.
		settle();
		EasyDialog dialog = latestDialog();
		assertEquals("p.txt", ((TextView) dialog.findViewById(R.id.lblName)).getText().toString());
		// The label holds the nine permission characters without the leading file-type character,
		// which substring(1) removes from the ls-style string.
		assertEquals("-rw-r--r--".substring(1), ((TextView) dialog.findViewById(R.id.lblPermissions)).getText().toString());
		// md5sum of "hello\n"
		assertEquals("b1946ac92492d2347c6235b4d2611184", ((TextView) dialog.findViewById(R.id.lblMD5)).getText().toString());
	}

	@Test
	public void makesASymlinkThroughThePasteBar() throws Exception {
		File target = write(mTemp.getRoot(), "t.txt", "t");
		new File(mTemp.getRoot(), "links").mkdir();
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "t.txt");
		// The shortcut item marks the file for linking, as copy and move do; the link is made only
		// when the paste bar is pressed in the target folder.
		chooseItem(text(R.string.tb_shortcut));
		click(list, "links");
		// Entering the empty folder leaves only the parent entry, which shows that navigation
		// finished before pasting.
		waitFor(shows(list, ".."));
		mHarness.paste();
		File link = new File(mTemp.getRoot(), "links/t.txt");
		waitFor(exists(link, true));
		assertTrue(Files.isSymbolicLink(link.toPath()));
		// The link stores the absolute target path, not one relative to the links folder.
		assertEquals(target.toPath(), Files.readSymbolicLink(link.toPath()));
	}

	@Test
	public void opensAFileWithTheChosenAppAndRemembersIt() throws Exception {
		write(mTemp.getRoot(), "n.txt", "n");
		// Maps the txt extension to text/plain, so the file resolves to the MIME type that the
		// registered viewer declares.
		ShadowMimeTypeMap mimes = shadowOf(android.webkit.MimeTypeMap.getSingleton());
		mimes.addExtensionMimeTypeMapping("txt", "text/plain");
		ComponentName viewer = FileManagerHarness.register(Intent.ACTION_VIEW, "text/plain", "file");
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		click(list, "n.txt");
		EasyDialog dialog = latestDialog();
		// Ticking the dialog's box before choosing tells the browser to keep the chosen app for
		// the next file of this type.
		dialog.getCheckBox().setChecked(true);
		// Only one app is registered, so row 0 is that app.
		chooseItemAt(0);
		Intent started = shadowOf(mHarness.mBrowser).getNextStartedActivity();
		assertEquals(viewer, started.getComponent());
		assertEquals(Uri.parse("file://" + new File(mTemp.getRoot(), "n.txt").getPath()), started.getData());

		// the app chosen with the box ticked opens the next one at once
		click(list, "n.txt");
		// No chooser is shown this time; the click starts the remembered viewer directly.
		assertEquals(viewer, shadowOf(mHarness.mBrowser).getNextStartedActivity().getComponent());
	}

	@Test
	public void sendsAFileOfExternalStorageToTheChosenApp() throws Exception {
		// external storage as the app saw it when its classes loaded
		File dir = new File(com.valdaza.apps.util.Helpers.EXTERNAL_STORAGE_PATH, "send");
		dir.mkdirs();
		File file = write(dir, "s.txt", "s");
		// A null scheme registers the filter without a data scheme, matching a send intent that
		// carries its file in EXTRA_STREAM rather than in its data.
		ComponentName mail = FileManagerHarness.register(Intent.ACTION_SEND, "*/*", null);
		FileList list = mHarness.start(dir.getPath());

		longClick(list, "s.txt");
		chooseItem(text(R.string.tb_send));
		chooseItemAt(0);
		Intent sent = shadowOf(mHarness.mBrowser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mail, sent.getComponent());
		// The stream extra is a file URI built from the absolute path.
		assertEquals(Uri.parse("file://" + file.getAbsolutePath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void bookmarksAFolderAndBrowsesToIt() throws Exception {
		File marked = new File(mTemp.getRoot(), "marked");
		new File(marked, "inside").mkdirs();
		final FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "marked");
		chooseItem(text(R.string.bookmark));
		// Opens the bookmarks list from the toolbar. It is read through ShadowDialog as a plain
		// Dialog, not as an EasyDialog.
		mHarness.toolbar(ToolbarItem.BOOKMARKS);
		Dialog bookmarks = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) bookmarks.findViewById(R.id.listview);
		// Renders the first row and collects its visible texts; the new bookmark is expected
		// there.
		assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("marked"));
		rows.performItemClick(rows, 0, 0);
		// Clicking the bookmark browses into the marked folder, which holds only the inside folder
		// besides the parent entry.
		waitFor(shows(list, "..", "inside"));
	}
}
