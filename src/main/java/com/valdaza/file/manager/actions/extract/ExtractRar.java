/*
 * Extracts a RAR archive into an output directory on a background thread while a progress dialog
 * counts the entries. execute calls onPreExecute on the caller's thread to show the dialog, then
 * starts run. run creates the output directory if needed, tries RarUtil.extractArchive and falls
 * back to an su shell running the extractor when that fails. The worker reports by posting
 * messages to mHandler and always ends with MSG_ON_POST_EXECUTE. The flags isCancelled,
 * isMinimized and isFinished, set from the dialog buttons or onPostExecute, decide what the worker
 * and handler still report.
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.archives.util.RarUtil.OnExtractFileListener;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Random;

public class ExtractRar extends Thread {
	
	private static final String TAG = "ExtractRar";
	
	/**
	 * Message codes for mHandler. run sends MSG_ON_POST_EXECUTE last, after any cancel or failure
	 * message, so those are handled first.
	 */
	private static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_ADD_FILE_TO_LIST = 1;
	private static final int MSG_CANCELLED = 2;
	private static final int MSG_EXTRACT_FAILED = 3;
	private static final int MSG_ON_POST_EXECUTE = 4;
	
	private static final String KEY_MESSAGE = "msg";
	private static final String KEY_PATH = "path";
	
	private Context mContext;
	private FileList mFileList;
	private File mRarFile;
	private File mOutputDir;
	private EasyDialog mPbarDialog;
	private boolean mExtracted;
	private boolean isCancelled;
	private boolean isMinimized;
	/**
	 * Set in onPostExecute; once it is true, queued progress messages are dropped and the
	 * dismissed dialog is not updated.
	 */
	private boolean isFinished;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_PROGRESS:
				if(!isFinished) {
					String message = msg.getData().getString(KEY_MESSAGE);
					// Each message advances the horizontal bar by one step, showing the entry name
					// as text; the root path sends an empty name.
					mPbarDialog.incrementProgress(message);
				}
				break;
			case MSG_ADD_FILE_TO_LIST:
				Bundle bundle = msg.getData();
				String filename = bundle.getString(KEY_PATH);
				// Lets the file list show the output directory that run has just created.
				mFileList.addFileToList(filename);
				break;
			case MSG_CANCELLED:
				Toast.makeText(
						mContext,
						mContext.getString(
								R.string.tst_cancelled_extracting,
								mRarFile.getName()
						), Toast.LENGTH_LONG
				).show();
				break;
			case MSG_EXTRACT_FAILED:
				OnClickListener onDismissDialog = new OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				};
				new EasyDialog.Builder(mContext)
				    .setTitle(mContext.getString(R.string.dt_error_extracting))
				    .setIcon(R.drawable.tb_extract)
				    .setMessage(mContext.getString(
				    		R.string.dm_error_extracting, mRarFile.getName()
				    ))
				    .setPositiveButton(R.string.db_ok, onDismissDialog)
				    .show();
				break;
			case MSG_ON_POST_EXECUTE:
				onPostExecute();
				break;
			}
		}
	};
	
	/**
	 * zipFile is the RAR archive to extract.
	 */
	public ExtractRar(FileList fileList, File zipFile, File outputDir) {
		mFileList = fileList;
		mContext = mFileList.mContext;
		mRarFile = zipFile;
		mOutputDir = outputDir;
	}
	
	public void execute() {
		// The dialog is shown before the thread starts, so mPbarDialog is set before any message
		// reaches the handler.
		onPreExecute();
		start();
	}
	
	/** Wraps a value in single quotes so the shell takes it literally. */
	private static String quoteForShell(String value) {
		// Each quote inside becomes '\'' so it closes, escapes and reopens the quoting: it's turns
		// into 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public boolean extractRarWithRoot() {
		boolean success = false;
		Runtime runtime = Runtime.getRuntime();
		// The mount states are recorded first, so that mounts that were read-only are set back to
		// read-only after extracting.
		boolean rarReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mRarFile));
		boolean outputReadOnly = Remounter.isMountedRo(Remounter.getMountFromFile(mOutputDir));
		Remounter.remount(mRarFile.getAbsolutePath(), "rw");
		Remounter.remount(mOutputDir.getAbsolutePath(), "rw");
		
		RootHelper helper = new RootHelper(mContext);
		helper.initializeRootUtils();
		// A cancel made before this point returns before the root shell is started.
		if (isCancelled) {
			return false;
		}
		Process process = null;
		try {
			process = runtime.exec("su");
			DataOutputStream stdin = new DataOutputStream(
					process.getOutputStream()
			);
			// exec replaces the su shell with the extractor, so the exit status read below is the
			// extractor's own.
			stdin.writeBytes(
					"exec " + RootUtils.getUnrarUtil() + " x -o+ " +
					quoteForShell(mRarFile.getPath()) + " " + quoteForShell(mOutputDir.getPath()) + "\n"
			);
			stdin.flush();
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to run command " + e.getMessage());
			process = null;
		}
		if (process != null) {
			try {
				// Output is read while the process runs, so progress updates arrive during
				// extraction.
				DataInputStream stdout = new DataInputStream(process.getInputStream());
				try {
					String rawLine;
					while ((rawLine = stdout.readLine()) != null) {
						String line = rawLine.trim();
						Log.i(TAG, "line: " + line);
						// A line such as "Extracting  docs/a.txt  OK" splits into three tokens
						// ending in OK and counts as one finished entry; lines of other shapes are
						// only logged.
						if (line.startsWith("Creating") || line.startsWith("Extracting")) {
							String[] split = line.split("\\s+");
							if (split.length >= 3 && split[split.length - 1].equalsIgnoreCase("OK")) {
								if(!isMinimized) {
									Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
									Bundle bundle = new Bundle();
									bundle.putString(KEY_MESSAGE, "");
									msg.setData(bundle);
									msg.setTarget(mHandler);
									msg.sendToTarget();
								}
							}
						}
					}
					stdout.close();
				} catch (Exception es) {
					Log.e(TAG, es.getMessage());
				}
				int result = process.waitFor();
				// Exit status 0 counts as success; any other status, or an interrupt, leaves
				// success false.
				success = result == 0;
			} catch (InterruptedException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, "runWaitFor " + e.toString());
			}
		}
		// Only mounts that were read-only before are put back to read-only.
		if (rarReadOnly) Remounter.remount(mRarFile.getAbsolutePath(), "ro");
		if (outputReadOnly) Remounter.remount(mOutputDir.getAbsolutePath(), "ro");
		return success;
	}
	
	public void onPostExecute() {
		// Set before dismissing, so that progress messages still queued are ignored.
		isFinished = true;
		mPbarDialog.dismiss();
		// Nothing is shown here on failure or cancel, because earlier messages have already
		// reported those cases.
		if(mExtracted) {
			if(isMinimized) {
				MainUtil.showNotification(
						mContext,
						R.drawable.fb_notification_icon,
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(R.string.fb_n_extract_complete),
						mContext.getString(
								R.string.tst_success_extract,
								mRarFile.getName()
						), new Random().nextInt(1000)
				);
			} else {
				Toast.makeText(mContext, mContext.getString(
								R.string.tst_success_extract,
								mRarFile.getName()
				), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void onPreExecute() {
		// The bar runs from 0 to the count RarUtil.getFileCount returns, one step per progress
		// message.
		int extractCount = RarUtil.getFileCount(mRarFile, false, false);
		OnClickListener onCancelFlash = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the flag; run and extractRarWithRoot read it, and the handler then
				// shows the cancel toast.
				isCancelled = true;
				dialog.dismiss();
			}
		};
		OnClickListener onMinimize = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// While minimized, the worker stops posting progress and onPostExecute uses a
				// notification instead of a toast.
				isMinimized = true;
				dialog.dismiss();
			}
		};
		mPbarDialog = new EasyDialog.Builder(mContext)
		   .setTitle(mContext.getString(R.string.please_wait))
		   .setIcon(R.drawable.tb_extract)
		   .setCanceledOnTouchOutside(false)
		   .setCancelable(false)
		   .setIndeterminateProgress(mContext.getString(
		   		R.string.dt_extracting, mRarFile.getName()
		   )).setHorizontalProgress(extractCount, 0, "")
		   .setPositiveButton(mContext.getString(R.string.db_cancel),
		   		onCancelFlash).setNegativeButton(mContext.getString(R.string.db_minimize),
		   		onMinimize).show();
	}
	
	@Override
	public void run() {
		Looper.prepare();
		if (!mOutputDir.exists()) {
			// If mkdirs fails, the mount is remounted read-write and the directory is made through
			// a shell command.
			if(!mOutputDir.mkdirs()) {
				Remounter.remount(mOutputDir.getAbsolutePath(), "rw");
				ShellCommands.mkdir(mOutputDir.getAbsolutePath());
			}
			// Sent on either creation path, so the list gets the new directory.
			Message msg = mHandler.obtainMessage(MSG_ADD_FILE_TO_LIST);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_PATH, mOutputDir.getAbsolutePath());
			msg.setData(bundle);
			msg.setTarget(mHandler);
			msg.sendToTarget();
		}
		// The plain extractor runs only when the output is writable and the archive readable;
		// otherwise mExtracted stays false and the root path runs.
		if (FileUtils.canWrite(mOutputDir.getAbsolutePath())
				&& FileUtils.canRead(mRarFile.getAbsolutePath())) {
			mExtracted = RarUtil.extractArchive(mRarFile, mOutputDir, new OnExtractFileListener() {
				@Override
				public void OnExtractFile(File file) {
					if(!isMinimized && !isFinished) {
						Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
						Bundle bundle = new Bundle();
						String f = "/" + file.getName();
						// Only the entry's last name segment is shown in the dialog.
						f = new File(f).getName();
						bundle.putString(KEY_MESSAGE, f);
						msg.setData(bundle);
						msg.setTarget(mHandler);
						msg.sendToTarget();
					}
				}
			});
		}
		// The root fallback also runs when RarUtil.extractArchive returned false.
		if (!mExtracted) {
			mExtracted = extractRarWithRoot();
		}
		// Cancel takes precedence over failure, so a cancelled run shows the cancel toast and not
		// the error dialog.
		if(isCancelled) {
			mHandler.sendEmptyMessage(MSG_CANCELLED);
		} else if(!mExtracted) {
			mHandler.sendEmptyMessage(MSG_EXTRACT_FAILED);
		}
		mHandler.sendEmptyMessage(MSG_ON_POST_EXECUTE);
	}
}
