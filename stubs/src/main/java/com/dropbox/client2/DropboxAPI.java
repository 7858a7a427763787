/*
 * Every failure, even an unlinked session or a missing path, comes as a plain DropboxException,
 * never as the SDK's DropboxUnlinkedException or DropboxServerException.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Dropbox SDK 1.x (see the README): the account's files are kept in the
 * session's local folder, and each remote path p is the file new File(root, p). Every call
 * fails while the session is not linked.
 */
public class DropboxAPI<S extends AndroidAuthSession> {

	private final S mSession;

	public DropboxAPI(S session) {
		mSession = session;
	}

	public S getSession() {
		return mSession;
	}

	public enum ThumbSize {
		ICON_64x64
	}

	public enum ThumbFormat {
		PNG
	}

	public static class Account {
		public String displayName;
		public long quota;
		public long quotaNormal;
	}

	public static class Entry {
		public boolean isDir;
		public List<Entry> contents;
		public String path;
		public long bytes;
		public String modified;

		public String fileName() {
			return new File(path).getName();
		}
	}

	/** An upload that runs when upload() is called. */
	public class UploadRequest {
		private final File mTarget;
		private final InputStream mIn;
		private final long mLength;
		private final ProgressListener mListener;
		private volatile boolean mAborted;

		UploadRequest(File target, InputStream in, long length, ProgressListener listener) {
			mTarget = target;
			mIn = in;
			mLength = length;
			mListener = listener;
		}

		public Entry upload() throws DropboxException {
			try {
				mTarget.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(mTarget);
				try {
					byte[] buffer = new byte[8192];
					long sent = 0;
					long lastReport = 0;
					int read;
					while ((read = mIn.read(buffer)) != -1) {
						if (mAborted) throw new DropboxException("upload aborted");
						out.write(buffer, 0, read);
						sent += read;
						long now = System.currentTimeMillis();
						if (mListener != null && now - lastReport >= mListener.progressInterval()) {
							lastReport = now;
							mListener.onProgress(sent, mLength);
						}
					}
					if (mListener != null) mListener.onProgress(sent, mLength);
				} finally {
					out.close();
					mIn.close();
				}
				if (mAborted) {
					mTarget.delete();
					throw new DropboxException("upload aborted");
				}
				return entry(mTarget, false);
			} catch (IOException e) {
				throw new DropboxException(e);
			}
		}

		public void abort() {
			mAborted = true;
		}
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		// fileLimit, hash and rev are ignored; the SDK answers an unchanged hash with a 304
		// DropboxServerException and can return an older revision.
		File file = existing(path);
		return entry(file, list);
	}

	public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
			throws DropboxException {
		copy(existing(path), out, listener);
	}

	public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format,
			ProgressListener listener) throws DropboxException {
		// The file is copied as it is and size and format are ignored, whereas the SDK sends a
		// scaled image.
		copy(existing(path), out, listener);
	}

	public void delete(String path) throws DropboxException {
		File file = existing(path);
		if (!deleteAll(file)) throw new DropboxException("could not delete " + path);
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream in, long length,
			ProgressListener listener) throws DropboxException {
		return new UploadRequest(file(path), in, length, listener);
	}

	public Account accountInfo() throws DropboxException {
		File root = root();
		Account account = new Account();
		account.displayName = root.getName();
		// This is the size of the disk partition, not the account quota the SDK reports.
		account.quota = root.getTotalSpace();
		account.quotaNormal = size(root);
		return account;
	}

	private File root() throws DropboxException {
		if (!mSession.isLinked()) throw new DropboxException("not linked");
		File root = mSession.getRoot();
		root.mkdirs();
		return root;
	}

	private File file(String path) throws DropboxException {
		return new File(root(), path);
	}

	private File existing(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) throw new DropboxException("not found: " + path);
		return file;
	}

	private Entry entry(File file, boolean list) throws DropboxException {
		Entry entry = new Entry();
		String rootPath = root().getAbsolutePath();
		String path = file.getAbsolutePath().substring(rootPath.length());
		entry.path = path.length() == 0 ? "/" : path;
		entry.isDir = file.isDirectory();
		entry.bytes = file.isDirectory() ? 0 : file.length();
		entry.modified = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US).format(new Date(file.lastModified()));
		if (entry.isDir && list) {
			entry.contents = new ArrayList<Entry>();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) entry.contents.add(entry(child, false));
			}
		}
		return entry;
	}

	private static void copy(File file, OutputStream out, ProgressListener listener) throws DropboxException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
				}
				// Progress is reported once, after the copy, and not every progressInterval during
				// it as in the SDK.
				if (listener != null) listener.onProgress(done, file.length());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	private static boolean deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteAll(child);
		}
		return file.delete();
	}

	private static long size(File file) {
		if (file.isFile()) return file.length();
		long total = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) total += size(child);
		}
		return total;
	}
}
