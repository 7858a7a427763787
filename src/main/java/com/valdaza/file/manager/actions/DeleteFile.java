/*
 * Deletes one file or directory, or a list of them, on a background thread while a progress dialog
 * is shown, asking for confirmation first when askDelete is used. Directories are removed depth
 * first through mFileLister, and each single delete tries File.delete before a root shell delete.
 * Results reach mHandler as messages: per-file text, successful deletions for the listener, and a
 * final POST_EXECUTE that runs onPostExecute to close the dialogs and report the outcome.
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
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;
import java.util.List;
import java.util.Random;

public class DeleteFile {
	
	private static final String TAG = "DeleteFile";
	
	private static final int UPDATE_PROGRESS_MESSAGE = 0;
	private static final int UPDATE_PROGRESS = 1;
	/**
	 * Message codes that worker threads post to mHandler; the Bundle keys below carry each
	 * message's text, per-file result and deleted path.
	 */
	private static final int DELETED_FILE = 2;
	private static final int POST_EXECUTE = 3;
	
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_RESULT = "result";
	private static final String KEY_PATH = "path";
	
	/**
	 * Receives only successful deletions, because DELETED_FILE is posted only when a delete
	 * returns true.
	 */
	private OnDeleteListener mOnDeleteListener;
	
	private boolean isMultiDelete = false;
	private Context mContext;
	private File mFile;
	private File[] mFiles;
	private FileLister mFileLister;
	private EasyDialog mSingleProgressDialog;
	private EasyDialog mMultiProgressDialog;
	private boolean mShowNotification;
	
	/**
	 * isCancelled is checked only between top-level files. isFinished is set in onPostExecute, and
	 * from then on the handler ignores progress messages.
	 */
	private boolean isCancelled;
	private boolean isFinished;
	private boolean isMinimized;
	
	public DeleteFile(Context context, FileInfo fileInfo) {
		this(context, fileInfo.getFile());
	}
	
	public DeleteFile(Context context, File file) {
		mContext = context;
		mFile = file;
		mFileLister = new FileLister(mContext);
	}
	
	/**
	 * Copies each FileInfo's File into mFiles. An empty list gives an empty array, so deleteMulti
	 * does nothing and reports success.
	 */
	public DeleteFile(Context context, List<FileInfo> fileList) {
		isMultiDelete = true;
		mContext = context;
		mFileLister = new FileLister(mContext);
		int len = fileList.size();
		mFiles = new File[len];
		for (int i = 0; i < len; i++) {
			mFiles[i] = fileList.get(i).getFile();
		}
	}
	
	public DeleteFile(Context context, File[] files) {
		isMultiDelete = true;
		mContext = context;
		mFiles = files;
		mFileLister = new FileLister(mContext);
	}
	
	/**
	 * Wraps deleteFile with a callback that runs on the worker thread for every attempted delete,
	 * including each child of a directory. It posts the file name as progress text and, only on
	 * success, a DELETED_FILE message.
	 */
	private boolean deleteFile(File file) {
		return deleteFile(file,
				new OnDeleteListener() {

					@Override
					public void OnDelete(boolean result,
							File file) {
						Log.i(TAG, "OnDelete " + result);
						Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_MESSAGE);
						Bundle data = new Bundle();
						data.putString(KEY_MESSAGE, file.getName());
						msg.setData(data);
						msg.setTarget(mHandler);
						msg.sendToTarget();
						if (result) {
							Message deletedFileMsg = mHandler.obtainMessage(DELETED_FILE);
							Bundle deleteData = new Bundle();
							deleteData.putBoolean(KEY_RESULT, result);
							deleteData.putString(KEY_PATH, file.getAbsolutePath());
							deletedFileMsg.setData(deleteData);
							deletedFileMsg.setTarget(mHandler);
							deletedFileMsg.sendToTarget();
						}
					}
				});
	}
	
	/**
	 * Treats a path as a link when its absolute and canonical forms differ. If resolving the
	 * canonical path throws, the answer is false, so the directory is recursed into.
	 */
	private boolean isSymlink(File file) {
		try {
			return !(file.getAbsolutePath().equals(file.getCanonicalPath()));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Yes starts delete(); No just closes the dialog.
	 */
	public void askDelete() {
		String message = "";
		if (isMultiDelete)
			message = mContext.getString(R.string.dm_confirm_delete_sel_files);
		else
			message = mContext.getString(R.string.dm_confirm_delete, mFile.getName());
		new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.tb_delete)
				.setTitle(R.string.dt_confirm_delete)
				.setMessage(message)
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						delete();
					}
				})
				.show();
	}
	
	public void delete() {
		if (isMultiDelete)
			deleteMulti();
		else
			deleteSingle();
	}
	
	/**
	 * Calls the listener once per attempt with the final result, success or not, then returns that
	 * same result.
	 */
	public boolean delete(File file, OnDeleteListener onDeleteListener) {
		boolean success = false;
		// A plain delete is tried only on a writable file. If it is not writable or the delete
		// fails, the path is remounted read-write and a root shell delete decides the result.
		if (file.canWrite()) {
			success = file.delete();
		}
		Log.i(TAG, "delete: " + file + " | " + success);
		if (!success) {
			Remounter.remount(file.getAbsolutePath(), "rw");
			success = ShellCommands.delete(file);
		}
		onDeleteListener.OnDelete(success, file);
		return success;
	}
	
	/**
	 * Children are deleted before the directory itself, so it is empty when delete(dir) runs. A
	 * link is not recursed into, so only the link is removed and the directory it points to is
	 * kept. Failures inside are not collected; only the result for dir itself is returned.
	 */
	public boolean deleteDirectory(File dir, OnDeleteListener onDeleteListener) {
		if (dir.isDirectory()) {
			if (!isSymlink(dir)) {
				for (FileInfo file : mFileLister.listFiles(dir.getAbsolutePath())) {
					// Entries with a null FileInfo or a null path are skipped rather than deleted.
					if (file != null && file.getPath() != null) {
						if (file.isDirectory()) {
							deleteDirectory(file.getFile(), onDeleteListener);
						} else {
							delete(file.getFile(), onDeleteListener);
						}
					}
				}
			}
		}
		return delete(dir, onDeleteListener);
	}

	/**
	 * Recursion happens only for a writable directory. An unwritable one goes straight to
	 * delete(), which then uses the root shell path.
	 */
	public boolean deleteFile(File file, OnDeleteListener onDeleteListener) {
		if (file.canWrite()) {
			if (file.isDirectory()) {
				return deleteDirectory(file, onDeleteListener);
			}
		}
		return delete(file, onDeleteListener);
	}
	
	/**
	 * The bar's maximum is the number of files, and each UPDATE_PROGRESS advances it by one.
	 * Minimize sets isMinimized, which stops further dialog updates.
	 */
	public void deleteMulti() {
		mMultiProgressDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.please_wait)
				.setMessage(R.string.dm_deleting)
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
				Looper.prepare();
				// success is false if any file failed; an empty list reports true.
				boolean success = true;
				for (File file : mFiles) {
					if (isCancelled) {
						break;
					}
					// deleteFile is on the left of the && so it is not skipped by short-circuit
					// evaluation once success is already false.
					success = deleteFile(file) && success;
					Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
					Bundle data = new Bundle();
					data.putString(KEY_MESSAGE, file.getName());
					msg.setData(data);
					msg.setTarget(mHandler);
					msg.sendToTarget();
				}
				
				// POST_EXECUTE is sent even after a cancel, so onPostExecute always runs and the
				// dialogs are closed.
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
	 * Minimize here only dismisses the dialog and sets mShowNotification; later progress text is
	 * dropped by the isShowing check.
	 */
	public void deleteSingle() {
		mSingleProgressDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_deleting)
				.setTitleBarProgress(true)
				.setIcon(R.drawable.tb_delete)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(R.string.db_minimize, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mShowNotification = true;
					}
				})
				.show();
		new Thread() {

			@Override
			public void run() {
				// Prepares a Looper for this worker thread; the loop itself is never run here.
				Looper.prepare();
				boolean success = deleteFile(mFile);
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
	 * Created with the Looper of the thread that constructs DeleteFile, so the dialog updates and
	 * listener calls in handleMessage run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
				// Sent for every delete attempt, including nested ones. It only changes the text,
				// in whichever dialog is active, and only while that dialog is showing.
				case UPDATE_PROGRESS_MESSAGE:
					if (isMultiDelete) {
						if (!isMinimized && !isFinished 
								&& mMultiProgressDialog != null
								&& mMultiProgressDialog.isShowing()) {
							String message = msg.getData().getString(KEY_MESSAGE);
							mMultiProgressDialog.updateProgressMessage(message);
						}
					} else {
						if (!isMinimized && !isFinished 
								&& mSingleProgressDialog != null
								&& mSingleProgressDialog.isShowing()) {
							String message = msg.getData().getString(KEY_MESSAGE);
							mSingleProgressDialog.setMessage(message);
						}
					}
					break;
				case UPDATE_PROGRESS:
					// Advances the multi dialog's bar by one for each finished top-level file.
					if (!isFinished) {
						String message = msg.getData().getString(KEY_MESSAGE);
						if (mMultiProgressDialog != null
								&& !isMinimized) {
							mMultiProgressDialog.incrementProgress(message);
						}
					}
					break;
				case DELETED_FILE:
					if (mOnDeleteListener != null) {
						boolean result = msg.getData().getBoolean(KEY_RESULT);
						String path = msg.getData().getString(KEY_PATH);
						File deletedFile = new File(path);
						// result is always true here, since only successful deletions are posted.
						mOnDeleteListener.OnDelete(result, deletedFile);
					}
					break;
				case POST_EXECUTE:
					boolean success = msg.getData().getBoolean(KEY_RESULT);
					onPostExecute(success);
					break;
			}
		}
	};
	
	public void onPostExecute(boolean success) {
		// Set first so that progress messages still queued behind this one no longer touch the
		// dismissed dialogs.
		isFinished = true;
		if (mSingleProgressDialog != null) {
			mSingleProgressDialog.dismiss();
		}
		if (mMultiProgressDialog != null) {
			mMultiProgressDialog.dismiss();
		}
		// On success, a minimized single delete is announced by notification with a random id from
		// 0 to 999; otherwise a toast is shown. Any failure shows the generic failure toast.
		if (success) {
			if (isMultiDelete) {
				if (mShowNotification) {
					MainUtil.showNotification(mContext,
						R.drawable.fb_notification_icon, 
						mContext.getString(R.string.fb_n_delete_complete),
						mContext.getString(R.string.fb_n_delete_complete),
						mContext.getString(R.string.tst_success_multi_delete),
						new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, 
						mContext.getString(R.string.tst_success_multi_delete), 
						Toast.LENGTH_LONG).show();
				}
			} else {
				if (mShowNotification) {
					MainUtil.showNotification(mContext,
							R.drawable.fb_notification_icon,
							mContext.getString(R.string.fb_n_delete_complete),
							mContext.getString(R.string.fb_n_delete_complete),
							mContext.getString(R.string.tst_success_delete, mFile.getName()),
							new Random().nextInt(1000));
				} else {
					Toast.makeText(mContext, 
							mContext.getString(R.string.tst_success_delete, mFile.getName()), 
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Registers a callback to be invoked when a file has been deleted.
	 * 
	 * @param onDeleteListener 
	 * 		the onDeleteListener
	 */
	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		mOnDeleteListener = onDeleteListener;
	}
	
	/**
	 * The interface that receives notification when a file has been deleted.
	 * 
	 * @see #setOnDeleteListener(OnDeleteListener)
	 */
	public interface OnDeleteListener {
		/**
		 * Called after DeleteFile has tried to delete a file.
		 * 
		 * @param success
		 * 		true if the operation succeeded, false if otherwise
		 * @param deleted
		 * 		the file that was deleted
		 */
		public void OnDelete(boolean success, File deleted);
	}
}
