/*
 * Extracts a tar archive, plain or gzip-compressed, into a destination directory on a worker
 * thread and reports progress in a dialog. execute first runs onPreExecute on the caller's thread,
 * which counts the archive's file entries to size the progress bar, and then starts the thread.
 * run tries extractTar, which uses Commons Compress, and falls back to extractTarWithRoot, which
 * runs busybox tar through su, if the first returns false. The worker never touches the UI
 * directly: it posts messages to mHandler, which updates progress, adds the new destination
 * directory to the file list, shows cancel or failure notices and finally calls onPostExecute. The
 * dialog buttons set the isCancelled and isMinimized flags, and the worker reads them.
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ExtractTar extends Thread {

	public enum CompressionType {
		NONE, GZIP
	}

	/**
	 * Size in bytes of both the copy buffer and the output stream's buffer.
	 */
	private static final int BUFFER = 2048;
	private static final String TAG = "ExtractTar";

	private File mTarFile;
	private File mDestinationPath;

	private EasyDialog mPbarDialog;
	private Context mContext;
	private FileList mFileList;

	private CompressionType mCompression;

	/**
	 * Set by the dialog buttons. isCancelled stops the entry loop, and isMinimized suppresses
	 * progress messages and turns the completion toast into a notification.
	 */
	private boolean isCancelled, isMinimized;
	private boolean mExtracted;

	public ExtractTar(FileList fileList, File tarFile, File destination) {
		mFileList = fileList;
		mContext = fileList.mContext;
		mTarFile = tarFile;
		mDestinationPath = destination;
		mCompression = CompressionType.NONE;

		// Only a ".gz" suffix selects gzip, so "backup.tgz" is read as an uncompressed tar.
		if (tarFile.getName().endsWith(".gz")) {
			mCompression = CompressionType.GZIP;
		}
	}

	/**
	 * The dialog has to exist before the thread starts, because the thread's progress messages
	 * call mPbarDialog.
	 */
	public void execute() {
		onPreExecute();
		start();
	}

	/**
	 * Reads every entry header without extracting anything. If an exception occurs, the count
	 * reached so far is returned, so an archive that is corrupt after five files yields 5. If the
	 * file cannot be opened, tar stays null, the failed close is swallowed, and the result is 0.
	 */
	public static int getTarFileCount(File tarFile, CompressionType compression, boolean countDirectories) {
		int count = 0;
		TarArchiveInputStream tar = null;
		try {
			if (compression == CompressionType.GZIP) {
				tar = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarFile))));
			} else {
				tar = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
			}
			TarArchiveEntry entry = null;
			while ( (entry = tar.getNextTarEntry()) != null) {
				if (countDirectories || !entry.isDirectory()) {
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				tar.close();
			} catch (Exception ignored) {

			}
		}
		return count;
	}

	/**
	 * Returns false on any exception, which makes run try the root path. A cancel ends the loop
	 * and still returns true, so no root fallback follows a cancel.
	 */
	public boolean extractTar() {
		BufferedOutputStream dest = null;
		TarArchiveInputStream tar = null;
		TarArchiveEntry entry = null;
		try {
			if (mCompression == CompressionType.GZIP) {
				tar = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(mTarFile))));
			} else {
				tar = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(mTarFile)));
			}
			// The file list is told only when this call itself creates the directory.
			if (!mDestinationPath.exists()) {
				mDestinationPath.mkdirs();
				Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
				Bundle data = new Bundle();
				data.putString(KEY_PATH, mDestinationPath.getAbsolutePath());
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			while ( (entry = tar.getNextTarEntry()) != null) {
				if (isCancelled) break;
				File extracted = new File(mDestinationPath, entry.getName());
				// For example, an entry named "../../x" resolves outside the destination, so it is
				// logged and skipped.
				if (!isWithinDirectory(mDestinationPath, extracted)) {
					Log.w(TAG, "Skipping entry outside of destination: " + entry.getName());
					continue;
				}

				if (entry.isDirectory()) {
					if (!extracted.exists()) {
						extracted.mkdirs();
					}
				} else {
					byte data[] = new byte[BUFFER];
					// Creates the parent directories, because an archive may list a file before,
					// or without, its directory entry.
					extracted.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(extracted);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive, so each file receives only its own bytes.
					while ( (count = tar.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();

					// report progress with the name of the extracted file
					if (!isMinimized) {
						Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
						Bundle data1 = new Bundle();
						// Prefixing "/" makes getName return the last path component, so
						// "dir/a.txt" is shown as "a.txt".
						data1.putString(KEY_MESSAGE, new File("/" + entry.getName()).getName());
						msg.setData(data1);
						msg.setTarget(mHandler);
						msg.sendToTarget();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the stream of a file that was interrupted mid-copy, as well as the archive.
			try {
				if (dest != null) {
					dest.flush();
					dest.close();
				}
				tar.close();
			} catch (Exception ignored) {

			}
		}

		return true;
	}

	/**
	 * Records whether each mount was read-only, remounts both mounts read-write, and runs tar as
	 * root. Success means only that the tar process exited with status 0.
	 */
	public boolean extractTarWithRoot() {
		Runtime runtime = Runtime.getRuntime();
		Process p = null;
		boolean success = false;

		// remount the archive and the output dir as read-write
		boolean tarReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mTarFile));
		boolean destinationReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mDestinationPath));
		Remounter.remount(mTarFile.getAbsolutePath(), "rw");
		Remounter.remount(mDestinationPath.getAbsolutePath(), "rw");

		if (!mDestinationPath.exists()) {
			ShellCommands.mkdir(mDestinationPath);
			Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
			Bundle data = new Bundle();
			data.putString(KEY_PATH, mDestinationPath.getAbsolutePath());
			msg.setData(data);
			msg.setTarget(mHandler);
			msg.sendToTarget();
		}

		// A cancel that arrives before the command starts ends here with false. run then reports
		// the cancel, because it checks isCancelled before the failure.
		if (isCancelled) return false;

		// "z" adds gzip decompression. "v" makes tar print each extracted path on stdout, and
		// those lines drive the progress messages.
		String options = mCompression == CompressionType.GZIP ? "zxvf" : "xvf";

		try {
			p = runtime.exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// "exec" replaces the su shell with tar, so the process's exit status is tar's own.
			String command = "exec " + RootUtils.getBusyboxUtil() + " tar " + options + " "
					+ shellQuote(mTarFile) + " -C " + shellQuote(mDestinationPath) + "\n";
			os.writeBytes(command);
			os.flush();
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to run command " + e.getMessage());
			p = null;
		}

		if (p != null) {
			try {
				// Output is read while tar runs, before waiting for it to exit, so a long verbose
				// listing cannot fill the pipe buffer and stall tar.
				DataInputStream shellOut = new DataInputStream(p.getInputStream());
				try {
					// Each line of the verbose listing is read as tar writes it, so progress is
					// reported while the extraction runs.
					String line;
					while ((line = shellOut.readLine()) != null) {
						String text = line.trim();
						if (!isMinimized) {
							// report progress with the name of the extracted file
							Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
							Bundle data = new Bundle();
							data.putString(KEY_MESSAGE, new File("/" + text).getName());
							msg.setData(data);
							msg.setTarget(mHandler);
							msg.sendToTarget();
						}
					}
					shellOut.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				// Reached only after stdout closes. Exit code 0 is treated as success, and any
				// other code as failure.
				success = p.waitFor() == 0;
			} catch (InterruptedException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			}
		}

		// A mount that was read-only before is set back to read-only whatever the outcome,
		// including when su could not be started.
		if (tarReadOnly) Remounter.remount(mTarFile.getAbsolutePath(), "ro");
		if (destinationReadOnly) Remounter.remount(mDestinationPath.getAbsolutePath(), "ro");

		return success;
	}

	/**
	 * Returns true if the file resolves to a location inside the given directory.
	 */
	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		// Canonical paths resolve ".." and symlinks before the prefix test.
		String dirPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps "/sdcard/out2" from matching the destination "/sdcard/out".
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	/**
	 * Wraps a path in single quotes for the shell, escaping embedded single quotes.
	 */
	private static String shellQuote(File file) {
		// For example, it's becomes 'it'\''s': the quote is closed, an escaped quote is added, and
		// the quote is reopened.
		return "'" + file.getPath().replace("'", "'\\''") + "'";
	}

	/**
	 * Runs on mHandler's thread after the MSG_ON_POST_EXECUTE message. Nothing is shown on failure
	 * or cancel, because those cases were already reported by earlier messages.
	 */
	public void onPostExecute() {
		mPbarDialog.dismiss();
		if (mExtracted && !isCancelled) {
			if (isMinimized) {
				MainUtil.showNotification(
						mContext,
						R.drawable.fb_notification_icon,
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(R.string.tst_success_extract, mTarFile.getName()),
						new Random().nextInt(1000)
						);
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.tst_success_extract, mTarFile.getName()), Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	public void onPreExecute() {
		// Directories are excluded because only file entries send MSG_UPDATE_PROGRESS. This reads
		// the whole archive on the calling thread before the dialog appears.
		final int count = getTarFileCount(mTarFile,
				mCompression, false);
		mPbarDialog = new EasyDialog.Builder(mContext)
		.setTitle(mContext.getString(R.string.please_wait))
		.setIcon(R.drawable.tb_extract)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setIndeterminateProgress(mContext.getString(R.string.dt_extracting, mTarFile.getName()))
		.setHorizontalProgress(count, 0, "")
		.setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the flag. The worker checks it between entries, so the file in
				// progress finishes writing.
				isCancelled = true;
				dialog.dismiss();
			}
		})
		.setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Extraction continues. Later file entries send no progress messages, and success
				// is reported as a notification.
				isMinimized = true;
				dialog.dismiss();
			}
		})
		.show();
	}

	@Override
	public void run() {
		Looper.prepare();
		// Java extraction runs first, and the su path is tried only when it returns false.
		mExtracted = extractTar();
		if (!mExtracted) {
			mExtracted = extractTarWithRoot();
		}
		// Cancel takes precedence over failure. MSG_ON_POST_EXECUTE is always posted last, so the
		// dialog is dismissed in every case.
		if (isCancelled) {
			mHandler.sendEmptyMessage(MSG_CANCELLED);
		} else if (!mExtracted) {
			mHandler.sendEmptyMessage(MSG_EXTRACT_FAILED);
		}
		mHandler.sendEmptyMessage(MSG_ON_POST_EXECUTE);
	}

	/**
	 * Handler for thread messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_UPDATE_PROGRESS:
				String text = message.getData().getString(KEY_MESSAGE);
				// Advances the horizontal bar by one step, with the last extracted file name as
				// its text.
				mPbarDialog.incrementProgress(text);
				break;
			case MSG_ADD_FILE_TO_LIST:
				if (mFileList != null) {
					String path = message.getData().getString(KEY_PATH);
					mFileList.addFileToList(path);
				}
				break;
			case MSG_CANCELLED:
				Toast.makeText(
						mContext,
						mContext.getString(R.string.tst_cancelled_extracting, mTarFile.getName()),
						Toast.LENGTH_LONG
						)
						.show();
				break;
			case MSG_EXTRACT_FAILED:
				new EasyDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.dt_error_extracting))
				.setIcon(R.drawable.tb_extract)
				.setMessage(mContext.getString(R.string.dm_error_extracting, mTarFile.getName()))
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				break;
			case MSG_ON_POST_EXECUTE:
				onPostExecute();
				break;
			default:
				break;
			}
		}
	};

	// message parameter keys
	private static final String KEY_PATH = "path";
	private static final String KEY_MESSAGE = "msg";

	// message codes
	private static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_ADD_FILE_TO_LIST = 1;
	private static final int MSG_CANCELLED = 2;
	private static final int MSG_EXTRACT_FAILED = 3;
	private static final int MSG_ON_POST_EXECUTE = 4;
}
