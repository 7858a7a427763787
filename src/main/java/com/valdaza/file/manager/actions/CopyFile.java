/*
 * Copies either one file or directory to a destination, or a list of files into one directory, on
 * a background thread while a progress dialog is shown. copy() picks the path from the constructor
 * used; copySingle may first ask about overwriting, and copyMulti loops over the files. Each copy
 * goes through copyFile, which tries a normal copy, falls back to a root shell copy, and then
 * applies ownership and mode. The worker posts messages to mHandler, which updates the dialogs,
 * calls the per-file listener and, on POST_EXECUTE, runs onPostExecute to close the dialogs and
 * report the result.
 */
package com.valdaza.file.manager.actions;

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
import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class CopyFile {
	
	private static final String TAG = "CopyFile";
	
	/**
	 * Message codes that worker threads post to mHandler; the Bundle keys below carry each
	 * message's text, per-file result and destination path.
	 */
	private static final int UPDATE_PROGRESS_MESSAGE = 0;
	private static final int UPDATE_PROGRESS = 1;
	private static final int COPIED_OVER = 2;
	private static final int POST_EXECUTE = 3;
	
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_RESULT = "result";
	private static final String KEY_PATH = "path";
	
	private int mDialogThemeId = EasyDialog.THEME_DEFAULT;
	
	private OnFinishedListener mOnFinishedListener;
	private OnCopiedFileListener mOnCopiedFileListener;
	
	/**
	 * Set only by the array constructor. In that mode mSrFile holds the target directory rather
	 * than a source, and mDtFile stays null.
	 */
	private boolean isMultiCopy = false;
	private Context mContext;
	private File mDtFile;
	private File mSrFile;
	private File[] mFiles;
	private EasyDialog mSingleProgressDialog;
	private EasyDialog mMultiProgressDialog;
	private boolean mShowNotification;
	
	/**
	 * When false, copyMulti renames each target through FileUtils.getCopyName instead of writing
	 * over an existing name; copySingle does not read this flag.
	 */
	private boolean overwriteFiles;
	private String permissionMode;
	
	/**
	 * Both flags are set from dialog button clicks and read by worker threads. isCancelled is
	 * checked only between files, so a file already being copied still finishes.
	 */
	private boolean isCancelled;
	private boolean isMinimized;
	
	public CopyFile(Context context, File srcFile, File dtFile) {
		mContext = context;
		mSrFile = srcFile;
		mDtFile = dtFile;
	}

	public CopyFile(Context context, File[] files, File toDirectory) {
		isMultiCopy = true;
		mContext = context;
		mFiles = files;
		// The destination directory is stored in mSrFile, and copyMulti builds each target as a
		// child of it.
		mSrFile = toDirectory;
	}
	
	public void copy() {
		if (isMultiCopy) {
			copyMulti();
		} else {
			copySingle(true);
		}
	}
	
	/**
	 * Returns whether the last copy attempt succeeded. The ownership and mode step after the copy
	 * runs whether or not it succeeded.
	 */
	public boolean copyFile(File fromFile, File toFile) {
		boolean success = false;
		// The normal copy runs only if the source is readable and the destination's parent is
		// writable; otherwise success stays false and the root path below is used.
		if (FileUtils.canRead(fromFile.getAbsolutePath())
				&& FileUtils.canWrite(toFile.getParent())) {
			if (fromFile.isDirectory()) {
				try {
					FileUtils.copyDirectory(fromFile, toFile, new FileUtils.OnCopiedFileListener() {
						
						@Override
						public void OnCopied(File fromFile, File toFile) {
							// Per-file progress from a directory copy is sent only while the
							// dialog is not minimized; the handler also drops it once the dialog
							// is no longer showing.
							if (!isMinimized) {
								Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_MESSAGE);
								Bundle data = new Bundle();
								data.putString(KEY_MESSAGE, toFile.getName());
								msg.setData(data);
								msg.setTarget(mHandler);
								msg.sendToTarget();
							}
						}
						
					});
					// Any exception from copyDirectory, IOException or otherwise, leaves success
					// false, so the root fallback takes over.
					success = true;
				} catch (IOException e) {
					success = false;
				} catch (Exception e) {
					success = false;
				}
			} else {
				success = FileUtils.copyFile(fromFile, toFile);
			}
		}
		
		// If the copy was unsuccessful, try again with root
		if (!success) {
			// Remounting the destination's path read-write comes before the shell copy, which then
			// decides the final result.
			Remounter.remount(toFile.getAbsolutePath(), "rw");
			success = ShellCommands.copy(fromFile, toFile);
		}
		
		// Files on external storage skip the ownership and mode steps entirely.
		if (!FileUtils.isFileOnExternalStorage(toFile)) {
			// update the copied file's permissions
			Permissions.FilePermission fromFilePerm = Permissions.getFilePermission(fromFile);
			if (fromFilePerm != null) {
				// The source's mode, group and owner are copied onto the target in that order. If
				// no permission info can be read for the source, this step is skipped.
				ShellCommands.chmod(toFile, fromFilePerm.mode);
				ShellCommands.chgrp(toFile, fromFilePerm.gid);
				ShellCommands.chown(toFile, fromFilePerm.uid);
			}
			
			// change the copied file's permissions if told to
			if (permissionMode != null) {
				// A mode set through setPermissionMode is applied last, so it overrides the mode
				// just copied from the source.
				ShellCommands.chmod(toFile, permissionMode);
			}
		}
		
		return success;
	}
	
	public void copyMulti() {
		// The bar's maximum is the number of files, and each UPDATE_PROGRESS message advances it
		// by one. Cancel stops the loop before the next file; Minimize only hides the dialog.
		mMultiProgressDialog = new EasyDialog.Builder(mContext, mDialogThemeId)
				.setTitle(R.string.please_wait)
				.setMessage(R.string.dm_copying)
				.setTitleBarProgress(true)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setHorizontalProgress(mFiles.length, 0, "")
				.setNegativeButton(mContext.getString(R.string.db_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCancelled = true;
						dialog.dismiss();
					}
				})
				.setPositiveButton(mContext.getString(R.string.db_minimize),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isMinimized = true;
						dialog.dismiss();
					}
				})
				.show();
		new Thread() {

			@Override
			public void run() {
				// Prepares a Looper for this worker thread; the loop itself is never run here.
				Looper.prepare();
				boolean success = true;
				for (File file : mFiles) {
					if (isCancelled) {
						Log.i(TAG, "Cancelled copying over files");
						break;
					}
					// Each target keeps the source's name inside the destination directory, e.g.
					// /x/a.txt copied into /sdcard/dir becomes /sdcard/dir/a.txt.
					File copyTo = new File(mSrFile, file.getName());
					if (!overwriteFiles) {
						copyTo = FileUtils.getCopyName(copyTo.getAbsolutePath(), "Copy");
					}
					// success stays false once any file fails, so POST_EXECUTE reports the
					// overall result; with an empty list it stays true.
					boolean copied = copyFile(file, copyTo);
					success = success && copied;
					// COPIED_OVER is posted before UPDATE_PROGRESS, so the listener hears about a
					// file before the bar advances for it. A failed file is reported too, with
					// result false.
					Message copiedOverMsg = mHandler.obtainMessage(COPIED_OVER);
					Bundle copiedOverData = new Bundle();
					copiedOverData.putString(KEY_PATH, copyTo.getAbsolutePath());
					copiedOverData.putBoolean(KEY_RESULT, copied);
					copiedOverMsg.setData(copiedOverData);
					copiedOverMsg.setTarget(mHandler);
					copiedOverMsg.sendToTarget();

					Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
					Bundle data = new Bundle();
					data.putString(KEY_MESSAGE, file.getName());
					msg.setData(data);
					msg.setTarget(mHandler);
					msg.sendToTarget();
				}
				
				// POST_EXECUTE is sent even after a cancel, so onPostExecute always runs. A
				// cancelled run with no failures so far still reports success.
				Message finishedMsg = mHandler.obtainMessage(POST_EXECUTE);
				Bundle finishedData = new Bundle();
				finishedData.putBoolean(KEY_RESULT, success);
				finishedMsg.setData(finishedData);
				finishedMsg.setTarget(mHandler);
				finishedMsg.sendToTarget();
			}
			
		}.start();
	}
	
	/**
	 * With confirm true, an existing destination triggers a dialog and the copy waits for the
	 * user's choice. The buttons call back with confirm false, so the question is not asked again.
	 */
	public void copySingle(boolean confirm) {
		// Copying a file onto its own path always gets a new name instead of a prompt: source and
		// destination /sdcard/a.txt become a destination from getCopyName(..., "Copy").
		if (mDtFile.getPath().equals(mSrFile.getPath())) {
			mDtFile = FileUtils.getCopyName(mDtFile.getAbsolutePath(), "Copy");
		} else if (confirm && mDtFile.exists()) {
			new EasyDialog.Builder(mContext)
					.setIcon(R.drawable.tb_move)
					.setTitle(mContext.getString(R.string.dt_confirm_overwrite))
					.setMessage(mContext.getString(R.string.dm_overwrite_file, mDtFile.getName()))
					.setNegativeButton(mContext.getString(R.string.db_no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setNeutralButton(mContext.getString(R.string.db_keep_both), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Keep both renames the destination before copying, so the existing
							// file is left in place.
							mDtFile = FileUtils.getCopyName(mDtFile.getAbsolutePath(), "Copy");
							copySingle(false);
						}
					})
					.setPositiveButton(mContext.getString(R.string.db_yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							copySingle(false);
						}
					})
					.show();
			// Nothing is copied yet; the copy only starts from the Keep both or Yes button.
			return;
		}
		// Only Minimize is offered here, and it sets mShowNotification so the finish is announced
		// by notification instead of a toast.
		mSingleProgressDialog = new EasyDialog.Builder(mContext, mDialogThemeId)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_copying)
				.setTitleBarProgress(true)
				.setIcon(R.drawable.tb_copy)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(R.string.db_minimize, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mShowNotification = true;
						isMinimized = true;
					}
				})
				.show();
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				// The single copy uses mDtFile as it stands after any renaming above, and that
				// same path is reported in COPIED_OVER.
				boolean success = copyFile(mSrFile, mDtFile);
				
				Message copiedOverMsg = mHandler.obtainMessage(COPIED_OVER);
				Bundle copiedOverData = new Bundle();
				copiedOverData.putString(KEY_PATH, mDtFile.getAbsolutePath());
				copiedOverData.putBoolean(KEY_RESULT, success);
				copiedOverMsg.setData(copiedOverData);
				copiedOverMsg.setTarget(mHandler);
				copiedOverMsg.sendToTarget();
				
				Message msg = mHandler.obtainMessage(POST_EXECUTE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, success);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			
		}.start();
	}
	
	/**
	 * The handler is created with the Looper of the thread that constructs CopyFile, so the dialog
	 * and listener work in handleMessage runs there and not on the worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Directory copies send this once per copied entry. The multi dialog only changes
				// its message text; the bar moves only on UPDATE_PROGRESS, once per top-level
				// file.
				case UPDATE_PROGRESS_MESSAGE:
					if (isMultiCopy) {
						if (!isMinimized
								&& mMultiProgressDialog != null
								&& mMultiProgressDialog.isShowing()) {
							String message = msg.getData().getString(KEY_MESSAGE);
							mMultiProgressDialog.updateProgressMessage(message);
						}
					} else {
						if (!isMinimized 
								&& mSingleProgressDialog != null
								&& mSingleProgressDialog.isShowing()) {
							String message = msg.getData().getString(KEY_MESSAGE);
							mSingleProgressDialog.setMessage(message);
						}
					}
					break;
				case UPDATE_PROGRESS:
					String message = msg.getData().getString(KEY_MESSAGE);
					if (mMultiProgressDialog != null && !isMinimized) {
						mMultiProgressDialog.incrementProgress(message);
					}
					break;
				// The path travels as a string in the Bundle and is rebuilt as a File for the
				// listener.
				case COPIED_OVER:
					if (mOnCopiedFileListener != null) {
						boolean success = msg.getData().getBoolean(KEY_RESULT);
						String path = msg.getData().getString(KEY_PATH);
						File copiedOver = new File(path);
						mOnCopiedFileListener.OnCopiedFile(success, copiedOver);
					}
					break;
				case POST_EXECUTE:
					boolean success = msg.getData().getBoolean(KEY_RESULT);
					onPostExecute(success);
					break;
			}
		}
	};
	
	/**
	 * Both dialogs are dismissed before OnFinished is called, then the user gets either a
	 * notification or a toast.
	 */
	public void onPostExecute(boolean success) {
		if (mSingleProgressDialog != null) {
			mSingleProgressDialog.dismiss();
		}
		if (mMultiProgressDialog != null) {
			mMultiProgressDialog.dismiss();
		}
		if (mOnFinishedListener != null) {
			mOnFinishedListener.OnFinished(success);
		}
		if (success) {
			if (isMultiCopy) {
				if (mShowNotification) {
					// Each notification gets a random id from 0 to 999.
					MainUtil.showNotification(mContext,
							R.drawable.fb_notification_icon,
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.tst_success_multi_copy),
							new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, R.string.tst_success_multi_copy, Toast.LENGTH_LONG).show();
				}
			} else {
				if (mShowNotification) {
					MainUtil.showNotification(mContext,
							R.drawable.fb_notification_icon,
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.fb_n_copy_complete),
							mContext.getString(R.string.tst_success_copy, mDtFile.getName()),
							new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.tst_success_copy, mDtFile.getName()),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// A failure is always shown as a toast, even when the progress dialog was minimized.
			Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The interface that receives notification of when the copy operation has
	 * been completed.
	 * 
	 * @see #setOnFinishedListener(OnFinishedListener)
	 */
	public interface OnFinishedListener {
		/**
		 * Called when CopyFile has completed the copy operation.
		 * 
		 * @param success
		 * 		true if the operation succeeded, false if otherwise
		 */
		public void OnFinished(boolean success);
	}
	
	/**
	 * The interface that receives notification when a file has been copied
	 * over. The destination file is given whether the copy succeeded or not.
	 * 
	 * @see #setOnCopiedFileListener(OnCopiedFileListener)
	 */
	public interface OnCopiedFileListener {
		/**
		 * Called when a file is copied over.
		 * 
		 * @param success
		 * 		true if the operation succeeded, false if otherwise
		 * @param copiedOver
		 * 		the file that was copied over
		 */
		public void OnCopiedFile(boolean success, File copiedOver);
	}
	
	/**
	 * Sets the dialog theme to use when progress dialogs are shown.
	 * 
	 * @param themeId
	 * 		an {@link EasyDialog} theme id
	 */
	public void setDialogTheme(int themeId) {
		mDialogThemeId = themeId;
	}

	/**
	 * Sets whether to overwrite files that already have the
	 * same name or make a copy of them.
	 * 
	 * @param overwriteFiles
	 * 		true to overwrite existing files, false to give the
	 * 		copies a new name
	 */
	public void setOverwriteFiles(boolean overwriteFiles) {
		this.overwriteFiles = overwriteFiles;
	}

	/**
	 * Specifies a permission mode for the new copied file(s).
	 * 
	 * @param mode
	 * 		the new mode of the file
	 */
	public void setPermissionMode(String mode) {
		this.permissionMode = mode;
	}
	
	/**
	 * Sets a {@link OnFinishedListener} for copy completion notification.
	 * 
	 * @see OnFinishedListener
	 * 
	 * @param onFinishedListener
	 * 		the OnFinishedListener
	 */
	public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
		mOnFinishedListener = onFinishedListener;
	}
	
	/**
	 * Sets a {@link OnCopiedFileListener} for copied file notification.
	 * The callback's {@link OnCopiedFileListener#OnCopiedFile(boolean, File)}
	 * is invoked for each file that is copied over, not for the completion
	 * of the whole operation.
	 * 
	 * @see OnCopiedFileListener
	 * 
	 * @param onCopiedFileListener
	 * 		the OnCopiedFileListener
	 */
	public void setOnCopiedFileListener(OnCopiedFileListener onCopiedFileListener) {
		mOnCopiedFileListener = onCopiedFileListener;
	}
}
