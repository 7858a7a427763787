/*
 * Checks the file manager's archive support through its list UI. Zip, tar and RAR archives open
 * like folders, and a single entry extracts to Constants.EXTRACTED_DIR. The whole archive extracts
 * by long-clicking it, choosing extract and pasting into the current folder, which yields a folder
 * named pack. A folder is also compressed into a new zip. The test writes its own archives;
 * writeStoredRar builds a minimal RAR from raw header blocks using block, fileHeader and le.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.FileManagerHarness.chooseItem;
import static com.valdaza.file.manager.FileManagerHarness.click;
import static com.valdaza.file.manager.FileManagerHarness.holds;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.listed;
import static com.valdaza.file.manager.FileManagerHarness.longClick;
import static com.valdaza.file.manager.FileManagerHarness.shows;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * A new harness per test, since JUnit makes a new instance of the class for each test method.
	 */
	private final FileManagerHarness mHarness = new FileManagerHarness();

	@Test
	public void browsesAZipAndExtractsOneEntryAndTheWhole() throws Exception {
		File zip = new File(mTemp.getRoot(), "pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("dir/inner.txt"));
		out.write("inner".getBytes());
		out.putNextEntry(new ZipEntry("top.txt"));
		out.write("top".getBytes());
		out.close();
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		click(list, "pack.zip");
		// Opening the archive lists its top level like a folder, with .. to leave it.
		waitFor(shows(list, "..", "dir", "top.txt"));
		click(list, "dir");
		waitFor(shows(list, "..", "inner.txt"));
		click(list, "inner.txt");
		chooseItem(text(R.string.extract));
		// A single entry extracts under its name alone, straight into EXTRACTED_DIR.
		File single = new File(Constants.EXTRACTED_DIR, "inner.txt");
		waitFor(holds(single, "inner"));

		click(list, "..");
		waitFor(listed(list, "top.txt"));
		click(list, "..");
		waitFor(listed(list, "pack.zip"));
		longClick(list, "pack.zip");
		chooseItem(text(R.string.extract));
		// Extracting the whole archive goes through the clipboard: paste puts it into the folder
		// being shown, as a folder named after the archive without its extension.
		mHarness.paste();
		File whole = new File(mTemp.getRoot(), "pack/dir/inner.txt");
		waitFor(holds(whole, "inner"));
		waitFor(holds(new File(mTemp.getRoot(), "pack/top.txt"), "top"));
		waitFor(listed(list, "pack"));
	}

	@Test
	public void browsesATarAndExtractsANestedEntryAndTheWhole() throws Exception {
		File tar = new File(mTemp.getRoot(), "pack.tar");
		TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar));
		byte[] data = "nested".getBytes();
		// An explicit directory entry, so the archive has a dir entry to list.
		out.putArchiveEntry(new TarArchiveEntry("dir/"));
		out.closeArchiveEntry();
		TarArchiveEntry entry = new TarArchiveEntry("dir/nested.txt");
		// The size must be set before writing, since TarArchiveOutputStream refuses more bytes
		// than the entry declares.
		entry.setSize(data.length);
		out.putArchiveEntry(entry);
		out.write(data);
		out.closeArchiveEntry();
		out.close();
		// For a tar, the single entry lands in EXTRACTED_DIR as nested.txt, without its folder.
		extractsAnEntryOfDirAndTheWhole("pack.tar", "nested.txt", "nested", "nested.txt");
	}

	/**
	 * Opens the archive, extracts dir/name from inside it (to the extraction folder's path given),
	 * then extracts the whole archive beside it.
	 */
	private void extractsAnEntryOfDirAndTheWhole(String archive, String name, String content, String extracted)
			throws Exception {
		FileList list = mHarness.start(mTemp.getRoot().getPath());
		click(list, archive);
		waitFor(shows(list, "..", "dir"));
		click(list, "dir");
		waitFor(shows(list, "..", name));
		click(list, name);
		chooseItem(text(R.string.extract));
		// extracted is relative to EXTRACTED_DIR because the formats differ: nested.txt for the
		// tar, dir/r.txt for the RAR.
		waitFor(holds(new File(Constants.EXTRACTED_DIR, extracted), content));

		click(list, "..");
		waitFor(shows(list, "..", "dir"));
		click(list, "..");
		waitFor(listed(list, archive));
		longClick(list, archive);
		chooseItem(text(R.string.extract));
		mHarness.paste();
		// Both callers name their archive pack, so the whole extraction lands in a folder named
		// pack.
		waitFor(holds(new File(mTemp.getRoot(), "pack/dir/" + name), content));
	}

	@Test
	public void browsesARarAndExtractsIt() throws Exception {
		File rar = new File(mTemp.getRoot(), "pack.rar");
		writeStoredRar(rar, "dir", "dir/r.txt", "from rar");
		extractsAnEntryOfDirAndTheWhole("pack.rar", "r.txt", "from rar", "dir/r.txt");
	}

	@Test
	public void compressesAFolderIntoANewZip() throws Exception {
		File folder = new File(mTemp.getRoot(), "docs");
		new File(folder, "sub").mkdirs();
		Files.write(new File(folder, "sub/d.txt").toPath(), "d".getBytes());
		FileList list = mHarness.start(mTemp.getRoot().getPath());

		longClick(list, "docs");
		chooseItem(text(R.string.tb_archive));
		EasyDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.archive_name)).setText("docs_archive");
		dialog.getPositiveButton().performClick();
		File zip = new File(mTemp.getRoot(), "docs_archive.zip");
		waitFor(listed(list, "docs_archive.zip"));
		List<String> names = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(zip);
		for (ZipEntry entry : Collections.list(zipFile.entries())) names.add(entry.getName());
		zipFile.close();
		// Entry names keep the chosen folder's own name as their first part.
		assertTrue(names.toString(), names.contains("docs/sub/d.txt"));
	}

	/** Writes a RAR 4 archive holding a folder and one stored (uncompressed) file in it. */
	private static void writeStoredRar(File rar, String dir, String name, String content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		// Each header after the fixed opening bytes is written by block; this one has a body of
		// six zero bytes.
		block(out, 0x73, 0, new byte[6]);
		block(out, 0x74, 0x8000 | 0xe0, fileHeader(dir, new byte[0], 040755));
		byte[] data = content.getBytes();
		// The file header is followed directly by its data, stored as is.
		block(out, 0x74, 0x8000, fileHeader(name, data, 0100644));
		out.write(data);
		block(out, 0x7b, 0x4000, new byte[0]);
		Files.write(rar.toPath(), out.toByteArray());
	}

	private static byte[] fileHeader(String name, byte[] data, int mode) throws Exception {
		byte[] nameBytes = name.getBytes();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Packed and unpacked sizes are both the data length, since stored data is not compressed.
		le(file, data.length, 4);
		le(file, data.length, 4);
		file.write(3); // unix
		CRC32 crc = new CRC32();
		crc.update(data);
		// CRC32 of the file's data, not of the header.
		le(file, crc.getValue(), 4);
		le(file, (2020 - 1980) << 25 | 1 << 21 | 1 << 16, 4);
		file.write(20);
		file.write(0x30); // stored
		le(file, nameBytes.length, 2);
		le(file, mode, 4);
		file.write(nameBytes);
		return file.toByteArray();
	}

	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(type);
		le(head, flags, 2);
		// The header size counts the 7 fixed bytes (2 CRC, 1 type, 2 flags, 2 size) plus rest, so
		// an empty rest gives 7.
		le(head, 7 + rest.length, 2);
		head.write(rest);
		CRC32 crc = new CRC32();
		crc.update(head.toByteArray());
		// The CRC is taken over type through rest, and only its low 16 bits are written, placed
		// ahead of those bytes.
		le(out, crc.getValue() & 0xffff, 2);
		out.write(head.toByteArray());
	}

	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		// Writes the low `bytes` bytes of value, least significant first; le(out, 0x1234, 2)
		// writes 0x34 then 0x12.
		for (int i = 0; i < bytes; i++) out.write((int) (value >> (8 * i)) & 0xff);
	}
}
