/*
 * Nothing is sent to a server, so the arguments the library passes on to it (share, params,
 * versionId, action and type) are not read here and change nothing.
 */
package com.box.androidlib;

import android.os.Handler;
import android.os.Looper;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.ResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Box library (see the README): the account's files are kept in a local folder.
 * Each call returns at once, works on a thread of its own and answers on the main looper. Files
 * and folders have ids from an index kept beside the folder (root.ids); id 0 is the root.
 */
public class Box {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final File mRoot;
	private final File mIndex;

	public Box(File root) {
		mRoot = root;
		mIndex = new File(root.getPath() + ".ids");
	}

	public void createFolder(final String token, final long parentId, final String name, boolean share,
			final CreateFolderListener listener) {
		run(token, listener, new Call() {
			public void run() throws IOException {
				File folder = new File(file(parentId), name);
				folder.mkdirs();
				final BoxFolder result = new BoxFolder(id(folder), name);
				post(new Runnable() {
					public void run() {
						listener.onComplete(result, "create_ok");
					}
				});
			}
		});
	}

	public void getAccountTree(final String token, final long folderId, String[] params,
			final GetAccountTreeListener listener) {
		run(token, listener, new Call() {
			public void run() throws IOException {
				File folder = file(folderId);
				if (!folder.isDirectory()) throw new IOException("not a folder: " + folderId);
				final BoxFolder result = new BoxFolder(folderId, folderId == 0 ? "" : folder.getName());
				File[] children = folder.listFiles();
				if (children != null) {
					for (File child : children) {
						// Only plain files are added, so subfolders never appear in the result,
						// unlike the library's tree, which also lists the folders inside.
						if (child.isFile()) result.addFile(new BoxFile(id(child), child));
					}
				}
				post(new Runnable() {
					public void run() {
						listener.onComplete(result, "listing_ok");
					}
				});
			}
		});
	}

	public Utils.Cancelable download(final String token, final long fileId, final File dest, Long versionId,
			final FileDownloadListener listener) {
		final Transfer transfer = new Transfer();
		run(token, listener, new Call() {
			public void run() throws IOException {
				File source = file(fileId);
				if (!source.isFile()) throw new IOException("no file " + fileId);
				final String status = transfer.copy(source, dest, listener) ? "download_ok" : "download_cancelled";
				post(new Runnable() {
					public void run() {
						listener.onComplete(status);
					}
				});
			}
		});
		return transfer;
	}

	public Utils.Cancelable upload(final String token, String action, final File file, final String filename,
			final long folderId, final FileUploadListener listener) {
		final Transfer transfer = new Transfer();
		run(token, listener, new Call() {
			public void run() throws IOException {
				if (!file.isFile()) {
					final FileNotFoundException e = new FileNotFoundException(file.getPath());
					post(new Runnable() {
						public void run() {
							listener.onFileNotFoundException(e);
						}
					});
					return;
				}
				File target = new File(file(folderId), filename);
				final boolean done = transfer.copy(file, target, listener);
				final BoxFile stored = done ? new BoxFile(id(target), target) : null;
				if (!done) target.delete();
				post(new Runnable() {
					public void run() {
						listener.onComplete(stored, done ? "upload_ok" : "upload_cancelled");
					}
				});
			}
		});
		return transfer;
	}

	public void delete(final String token, String type, final long id, final DeleteListener listener) {
		run(token, listener, new Call() {
			public void run() throws IOException {
				File file = file(id);
				// File.delete removes only a file or an empty folder, so deleting a folder that
				// has contents fails here with onIOException, whereas the service deletes the
				// folder together with what it holds.
				if (!file.exists() || !file.delete()) throw new IOException("could not delete " + id);
				post(new Runnable() {
					public void run() {
						listener.onComplete("s_delete_node");
					}
				});
			}
		});
	}

	public void getAccountInfo(final String token, final GetAccountInfoListener listener) {
		run(token, listener, new Call() {
			public void run() throws IOException {
				mRoot.mkdirs();
				// getTotalSpace gives the size of the disk partition that holds the folder, so
				// getSpaceAmount reports that and not the account quota the service answers with.
				final User user = new User(mRoot.getName(), mRoot.getTotalSpace(), size(mRoot));
				post(new Runnable() {
					public void run() {
						listener.onComplete(user, "get_account_info_ok");
					}
				});
			}
		});
	}

	private interface Call {
		void run() throws IOException;
	}

	private void run(final String token, final ResponseListener listener, final Call call) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (token == null) throw new IOException("not signed in");
					call.run();
				} catch (final IOException e) {
					post(new Runnable() {
						public void run() {
							listener.onIOException(e);
						}
					});
				}
			}
		}.start();
	}

	private static void post(Runnable runnable) {
		sMainHandler.post(runnable);
	}

	/** A copy that reports its progress on the main looper and stops when cancelled. */
	private static class Transfer implements Utils.Cancelable {
		private volatile boolean mCancelled;

		public boolean cancel() {
			mCancelled = true;
			return true;
		}

		boolean copy(File source, File target, final Object listener) throws IOException {
			target.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (mCancelled) return false;
					out.write(buffer, 0, read);
					done += read;
					final long bytes = done;
					post(new Runnable() {
						public void run() {
							if (listener instanceof FileDownloadListener) {
								((FileDownloadListener) listener).onProgress(bytes);
							} else {
								((FileUploadListener) listener).onProgress(bytes);
							}
						}
					});
				}
				return !mCancelled;
			} finally {
				in.close();
				out.close();
			}
		}
	}

	private File file(long id) throws IOException {
		if (id == 0) {
			mRoot.mkdirs();
			return mRoot;
		}
		List<String> paths = paths();
		if (id < 1 || id > paths.size()) throw new IOException("unknown id " + id);
		return new File(mRoot, paths.get((int) id - 1));
	}

	/** The id of the file, given one when it has none yet. */
	private synchronized long id(File file) throws IOException {
		String path = mRoot.toURI().relativize(file.toURI()).getPath();
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		List<String> paths = paths();
		int index = paths.indexOf(path);
		if (index >= 0) return index + 1;
		FileWriter writer = new FileWriter(mIndex, true);
		writer.write(path + "\n");
		writer.close();
		return paths.size() + 1;
	}

	private synchronized List<String> paths() throws IOException {
		List<String> paths = new ArrayList<String>();
		if (!mIndex.exists()) return paths;
		BufferedReader reader = new BufferedReader(new FileReader(mIndex));
		try {
			String line;
			while ((line = reader.readLine()) != null) paths.add(line);
		} finally {
			reader.close();
		}
		return paths;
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
