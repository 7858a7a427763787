/*
 * Extracts a zip archive into an output directory on a worker thread while a progress dialog on
 * the constructing thread shows each file. execute() builds the dialog, then starts the thread;
 * run() tries plain Java extraction first and falls back to busybox unzip through su when that
 * fails and no cancel was requested. The worker reports folder creation, per-file progress,
 * cancel, failure and completion as messages to mHandler, which performs all dialog, toast and
 * file-list work. The Cancel and Minimize buttons set flags that the worker reads between entries
 * and before each progress update.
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
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtractZip extends Thread {
	
	/**
	 * Message codes dispatched by mHandler's switch; the worker only sends them and never touches
	 * views itself.
	 */
	private static final int MSG_UPDATE_PROGRESS = 0,
							 MSG_ADD_FILE_TO_LIST = 1,
							 MSG_CANCELLED = 2,
							 MSG_EXTRACT_FAILED = 3,
							 MSG_ON_POST_EXECUTE = 4;
	private static final String TAG = "ExtractZip",
								KEY_MESSAGE = "msg",
								KEY_PATH = "path";
	
	private static final int BUFFER = 2048;
	
	private Context mContext;
	private FileList mFileList;
	private File mZipFile,
				 mOutputDir;
	private EasyDialog mPbarDialog;
	/**
	 * Set by the dialog's Cancel and Minimize buttons and read by the worker thread; mExtracted is
	 * written by run() and read later in onPostExecute.
	 */
	private boolean isCancelled,
					isMinimized,
					mExtracted;
	
	/**
	 * The file list is used to show a newly created output folder; the Context-only constructor
	 * leaves it null, so that step is skipped.
	 */
	public ExtractZip(FileList fileList, File zipFile, File outputDir) {
		mFileList = fileList;
		mContext = fileList.mContext;
		mZipFile = zipFile;
		mOutputDir = outputDir;
	}
	
	public ExtractZip(Context context, File zipFile, File outputDir) {
		mContext = context;
		mZipFile = zipFile;
		mOutputDir = outputDir;
	}
	
	/**
     * @param onExtractListener the listener to set
     */
    public void setOnExtractListener(OnExtractListener onExtractListener) {
        this.mOnExtractListener = onExtractListener;
    }

    /**
     * The dialog is built on the calling thread before the worker starts, so mPbarDialog exists
     * before any progress message arrives; calling start() alone would leave it null when
     * MSG_UPDATE_PROGRESS is handled.
     */
    public void execute() {
    	onPreExecute();
    	start();
	}

    /**
     * Returns true only when every entry was read without an exception. A cancel stops the loop
     * early and returns false. Entries that resolve outside mOutputDir are skipped rather
     * than failing the run.
     */
    public boolean extractZip() {
    	try {
			ZipFile zipFile = new ZipFile(mZipFile);
			Enumeration<?> enu = zipFile.entries();
			// A newly created output folder is announced to the file list on the handler's thread,
			// since the worker must not change views.
			if (!mOutputDir.exists()) {
				mOutputDir.mkdirs();
				Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
				Bundle data = new Bundle();
				data.putString(KEY_PATH, mOutputDir.getAbsolutePath());
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			while (enu.hasMoreElements() && !isCancelled) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();
				String name = zipEntry.getName();
				File file = new File(mOutputDir, name);
				// Zip entry names can contain ".." or absolute parts, so each resolved target is
				// checked before anything is written.
				if (!isInsideDir(mOutputDir, file)) {
					Log.w(TAG, "Skipping entry outside of output directory: " + name);
					continue;
				}
				File parent = file.getParentFile();
				// Parents are created for every entry, because archives may list a file before its
				// directory entry or have no directory entries at all.
				if (parent != null && !parent.exists())
					parent.mkdirs();
				if (!zipEntry.isDirectory()) {
					BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					int size = 0;
					byte[] buffer = new byte[BUFFER];
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER);
					while ((size = is.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}
					bos.flush();
					bos.close();
					is.close();
					// When minimized, the dialog is gone, so per-file progress is not posted; the
					// final notification still comes from onPostExecute.
					if (!isMinimized) {
						Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
						Bundle data = new Bundle();
						// Only the last path segment is shown, e.g. "docs/img/a.png" becomes
						// "a.png".
						data.putString(KEY_MESSAGE, new File("/" + name).getName());
						msg.setData(data);
						msg.setTarget(mHandler);
						msg.sendToTarget();
					}
				}
			}
			zipFile.close();
			return !isCancelled;
		} catch (Exception e) {
			Log.i(TAG, "Failed to extract " + mZipFile, e);
		}
		return false;
    }

	/**
	 * Compares canonical paths so ".." and symlinks are resolved first. Example: base
	 * "/sdcard/out" with entry "../x" gives "/sdcard/x", which fails the prefix "/sdcard/out/".
	 * The appended separator also stops "/sdcard/outside/a" from matching "/sdcard/out".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(Object arg) {
		// Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote, and
		// reopens the quote.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	public boolean extractZipWithRoot() {
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		DataOutputStream os = null;
		DataInputStream in = null;
		boolean success = false;
		
		// Each mount's read-only state is recorded before both are forced to rw, so only mounts
		// that were read-only are set back to ro at the end.
		boolean zipReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mZipFile));
		boolean outputReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mOutputDir));
		Remounter.remount(mZipFile.getAbsolutePath(), "rw");
		Remounter.remount(mOutputDir.getAbsolutePath(), "rw");
		
		File tmpDir = new File(Constants.TEMP_STORAGE);
		File tmpZip = new File(Constants.TEMP_STORAGE, "tmp.zip");
		tmpDir.mkdirs();
		
		// The zip utility's -F option repairs the archive into tmp.zip. The repaired copy is then
		// unzipped in place of the archive, which mZipFile keeps naming.
		File source = mZipFile;
		// The repaired copy is used only when the repair command reports success and the output
		// file exists; otherwise the original archive is unzipped.
		if (new Shell.RootShell().run(RootUtils.getZipUtil() + " -F " + shellQuote(mZipFile) + " " + "--out " + shellQuote(tmpZip)).success()) {
			if (tmpZip.exists()) {
				source = tmpZip;
			}
		}
		if (!mOutputDir.exists()) {
			ShellCommands.mkdir(mOutputDir.getAbsolutePath());
			Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
			Bundle data = new Bundle();
			data.putString(KEY_PATH, mOutputDir.getAbsolutePath());
			msg.setData(data);
			msg.setTarget(mHandler);
			msg.sendToTarget();
		}
		
		if (!isCancelled) {
			try {
				process = runtime.exec("su");
				os = new DataOutputStream(process.getOutputStream());
				// exec replaces the su shell with busybox unzip, so the process exit code is
				// unzip's own. -o overwrites existing files without prompting.
				os.writeBytes("exec " + RootUtils.getBusyboxUtil()
						+ " unzip -o " + shellQuote(source) + " -d " + shellQuote(mOutputDir) + " 2>&1\n");
				os.flush();
			} catch (Exception e) {
				Log.e(TAG, "Exception while trying to run command " + e.getMessage());
				process = null;
			}
			if (process != null) {
				try {
					// Output, with stderr merged into stdout, is read until the process closes it,
					// and the exit code is collected afterwards.
					in = new DataInputStream(process.getInputStream());
					try {
						String line = "";
						while ((line = in.readLine()) != null) {
							line = line.trim();
							// busybox unzip prints lines such as "inflating: a/b.txt"; the second
							// whitespace-separated token is the path, shown as "b.txt".
							if (line.startsWith("creating") || line.startsWith("inflating")) {
								String [] args = line.split("\\s+");
								if (args.length >= 2) {
									String name = args[1];
									if (!isMinimized) {
										Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
										Bundle data = new Bundle();
										data.putString(KEY_MESSAGE, new File("/" + name).getName());
										msg.setData(data);
										msg.setTarget(mHandler);
										msg.sendToTarget();
									}
								}
							}
						}
						in.close();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
					// Success depends only on a zero exit status, not on how many progress lines
					// were seen.
					success = process.waitFor() == 0;
				} catch (InterruptedException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				} catch (NullPointerException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				}
			}
			// Removes the repaired copy from temp storage so a later run starts without it.
			if (tmpZip.exists()) {
				tmpZip.delete();
			}
			if (zipReadOnly) Remounter.remount(mZipFile, "ro");
			if (outputReadOnly) Remounter.remount(mOutputDir, "ro");
		}
		
		return success;
	}

	
	public interface OnExtractListener {
		public void OnExtracted(boolean success);
	}
	
	private OnExtractListener mOnExtractListener;
	
	/**
	 * Created during construction, so it is bound to the constructing thread's Looper and every
	 * case runs there, not on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_FILE_TO_LIST:
				if (mFileList != null) {
					String path = msg.getData().getString(KEY_PATH);
					mFileList.addFileToList(path);
				}
				break;
			case MSG_CANCELLED:
				Toast.makeText(mContext, mContext.getString(R.string.tst_cancelled_extracting, mZipFile.getName()), Toast.LENGTH_LONG).show();
				break;
			case MSG_ON_POST_EXECUTE:
				onPostExecute();
				break;
			case MSG_EXTRACT_FAILED:
				new EasyDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.dt_error_extracting))
				.setIcon(R.drawable.tb_extract)
				.setMessage(mContext.getString(R.string.dm_error_extracting, mZipFile.getName()))
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				break;
			case MSG_UPDATE_PROGRESS:
				String name = msg.getData().getString(KEY_MESSAGE);
				// Each handled message advances the horizontal bar by one, against the total set
				// in onPreExecute.
				mPbarDialog.incrementProgress(name);
				break;
			}
			
		}
	};

	/**
	 * A registered listener replaces the built-in success toast or notification. On failure
	 * nothing more is shown here, because the error dialog was already queued before this message.
	 */
	public void onPostExecute() {
		mPbarDialog.dismiss();
		if (mOnExtractListener != null) {
			mOnExtractListener.OnExtracted(mExtracted);
		} else {
			if (mExtracted) {
				// A minimized run has no dialog left to watch, so success is reported as a
				// notification with a random id from 0 to 999.
				if (isMinimized)
					MainUtil.showNotification(mContext, R.drawable.fb_notification_icon, 
							mContext.getString(R.string.fb_n_extract_complete), mContext.getString(R.string.fb_n_extract_complete), 
							mContext.getString(R.string.tst_success_extract, mZipFile.getName()), new Random().nextInt(1000));
				else
					Toast.makeText(mContext, mContext.getString(R.string.tst_success_extract, mZipFile.getName()), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onPreExecute() {
		// The entry count sets the horizontal bar's maximum, which progress messages step toward
		// one file at a time.
		int totalFiles = ArchiveUtil.zipEntryCount(mZipFile, false);
		mPbarDialog = new EasyDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.please_wait))
				.setIcon(R.drawable.tb_extract)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setIndeterminateProgress(mContext.getString(R.string.dt_extracting, mZipFile.getName()))
				.setHorizontalProgress(totalFiles, 0, "")
				.setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isCancelled = true;
						dialog.dismiss();
					}
				}).setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isMinimized = true;
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void run() {
		Looper.prepare();
		// Looper.prepare() lets this thread own a Looper, but all messages go to mHandler, which
		// belongs to the constructing thread.
		mExtracted = extractZip();
		if (!mExtracted) {
			// The root fallback is skipped once a cancel has stopped the Java extraction.
			if (!isCancelled)
				mExtracted = extractZipWithRoot();
		}
		// Cancel and failure messages are queued before MSG_ON_POST_EXECUTE, so the toast or error
		// dialog is handled before the progress dialog is dismissed and the listener is called.
		if (isCancelled) {
			mHandler.sendEmptyMessage(MSG_CANCELLED);
		} else if (!mExtracted) {
			mHandler.sendEmptyMessage(MSG_EXTRACT_FAILED);
		}
		mHandler.sendEmptyMessage(MSG_ON_POST_EXECUTE);
	}
	
}
