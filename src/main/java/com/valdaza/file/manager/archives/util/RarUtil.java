/*
 * Opens a rar archive with junrar and walks its file headers, either to count them, to extract all
 * of them, or to extract one named entry. Every public method opens its own Archive, catches any
 * failure, logs it and closes the archive in finally, so callers only ever get a count or a
 * boolean. Entry names are normalised from backslashes to slashes. Each target is checked by
 * canonical path to lie inside the destination folder before write creates parent folders and
 * streams the entry out.
 */
package com.valdaza.file.manager.archives.util;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and extracts rar archives with junrar.
 */
public class RarUtil {

	private static final String TAG = "RarUtil";

	/**
	 * Called once for each file extractArchive has fully written, with that file.
	 */
	public interface OnExtractFileListener {
		void OnExtractFile(File file);
	}

	/**
	 * Counts the archive's entries; directories and encrypted entries only when asked. 0 on error.
	 */
	public static int getFileCount(File rar, boolean countDirectories, boolean countEncrypted) {
		int count = 0;
		Archive archive = null;
		try {
			archive = new Archive(rar);
			for (FileHeader header : archive.getFileHeaders()) {
				if (header.isDirectory() && !countDirectories) continue;
				if (header.isEncrypted() && !countEncrypted) continue;
				count++;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed reading " + rar, e);
			// A failure partway through discards the partial count, so the result is 0 rather than
			// the entries seen so far.
			count = 0;
		} finally {
			close(archive);
		}
		return count;
	}

	/**
	 * Extracts every entry that is not encrypted to destDir, keeping the paths inside the archive.
	 * True only when every entry was written.
	 */
	public static boolean extractArchive(File rar, File destDir, OnExtractFileListener listener) {
		boolean success = true;
		Archive archive = null;
		try {
			archive = new Archive(rar);
			for (FileHeader header : archive.getFileHeaders()) {
				if (header.isEncrypted()) continue;
				File target = new File(destDir, entryPath(header));
				// An entry whose path resolves outside destDir, such as "../x", is skipped and not
				// written.
				if (!isInside(destDir, target)) continue;
				if (header.isDirectory()) {
					// A directory that already exists counts as success; mkdirs only runs when it
					// is missing.
					success &= target.isDirectory() || target.mkdirs();
					continue;
				}
				// One failed file marks the whole run as failed, but the loop goes on with the
				// remaining entries.
				if (!write(archive, header, target)) {
					success = false;
					continue;
				}
				if (listener != null) listener.OnExtractFile(target);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed extracting " + rar, e);
			success = false;
		} finally {
			close(archive);
		}
		return success;
	}

	/**
	 * Writes the entry entryPath ("dir/name", as FileLister lists it) to destDir/entryPath.
	 */
	public static boolean unrarSingleFile(File rar, File destDir, String entryPath) {
		Archive archive = null;
		try {
			archive = new Archive(rar);
			for (FileHeader header : archive.getFileHeaders()) {
				// Only the first file entry whose normalised path equals entryPath is written. If
				// nothing matches, the loop ends and the method falls through to false.
				if (header.isDirectory() || !entryPath(header).equals(entryPath)) continue;
				File target = new File(destDir, entryPath);
				return isInside(destDir, target) && write(archive, header, target);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed extracting " + entryPath + " from " + rar, e);
		} finally {
			close(archive);
		}
		return false;
	}

	private static String entryPath(FileHeader header) {
		// Backslashes become slashes, for example "dir\a.txt" becomes "dir/a.txt". This is the
		// form unrarSingleFile compares against and File accepts.
		return header.getFileName().replace('\\', '/');
	}

	private static boolean isInside(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/out2" from passing as inside "/out".
		if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static boolean write(Archive archive, FileHeader header, File target) {
		File parent = target.getParentFile();
		// Missing parent folders are created first; if that fails, the entry is not written and
		// false is returned.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(target));
			archive.extractFile(header, out);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed writing " + target, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	private static void close(Archive archive) {
		if (archive == null) return;
		try {
			archive.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}
}
