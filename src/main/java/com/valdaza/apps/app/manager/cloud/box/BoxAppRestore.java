/*
 * Restores one app backup stored on Box.com by downloading its APK and, when it has one, its
 * tar.gz data archive into the local backup locations, then installing and unpacking them with
 * root on a worker thread. execute is re-entered after each successful download, so the downloaded
 * flags work as a small state machine: prepare once, fetch the APK, fetch the archive if it has an
 * id, then restore. All progress and outcomes go to one OnRestoreListener, and cancel stops the
 * active download and sets a flag checked between restore steps.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.Utils.Cancelable;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;

import java.io.File;
import java.io.IOException;

public class BoxAppRestore {
	
	/**
	 * Callbacks in the order a restore reports them: onDownloadStarted once per file, onProgress
	 * while it streams, onRestoreFiles before installing, then onFinished, with onFailed or
	 * onCancelled ending the run early.
	 */
	public interface OnRestoreListener {
		public void onCancelled();
		public void onDownloadStarted(int totalFilesToDownload, int currentPos);
		public void onProgress(long totalBytes, long bytesDownloaded);
		public void onRestoreFiles();
		public void onFailed();
		public void onFinished();
	}
	
	/**
	 * Static handler bound to the looper of the thread that first loads this class; callbacks from
	 * the restore worker thread are posted through it.
	 */
	private static final Handler mHandler = new Handler();
	private Context mContext;
	private Box mApi;
	private String mAuthToken;
	private BoxHelper mBoxHelper;
	private CloudAppHelper mHelper;
	private SharedPreferences mSharedPrefs;

	private CloudApp mCloudApp;
	private OnRestoreListener mOnRestoreListener;
	private boolean mRestoreData = true;
	private File mApkFile;
	private File mTarGzFile;
	/**
	 * Recorded before any download so cleanup deletes only files this restore created and leaves
	 * an existing local backup in place.
	 */
	private boolean mApkExistedBeforeDownload;
	private boolean mTarGzExistedBeforeDownload;
	private boolean mDownloadedTarGz;
	private boolean mDownloadedApk;
	private Cancelable mDownload;
	/**
	 * Box file ids, where -1 means unknown; an APK id still at -1 after preparation makes execute
	 * fail.
	 */
	private long mApkFileId;
	private long mTarGzFileId;
	private long mApkTotalSize;
	private long mTarGzTotalSize;
	/**
	 * Total file count and zero-based index passed to onDownloadStarted; for an APK plus an
	 * archive the calls report (2, 0) and then (2, 1).
	 */
	private int mTotalFilesToDownload, mCurrentDownloadPos;
	private boolean mCancel;
	private boolean mSaveBackupWhenRestoring;
	
	public BoxAppRestore(BoxHelper helper) {
		mBoxHelper = helper;
		mContext = helper.getContext();
		mHelper = new CloudAppHelper(mContext);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mApi = mBoxHelper.getApi();
		mAuthToken = mBoxHelper.getAuthToken();
		mSaveBackupWhenRestoring = CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING;
	}
	
	/**
	 * Check if this process has been cancelled.
	 * @return true if cancelled
	 */
	private boolean checkCancelled() {

		if (mCancel) {

			mHandler.post(new Runnable() {

				public void run() {
					mOnRestoreListener.onCancelled();
				}

			});
		}

		return mCancel;
	}

	/**
	 * Cancel this process including cancelling the download if there is one.
	 */
	public void cancel() {
		mCancel = true;
		
		if (mDownload != null) mDownload.cancel();
	}

	/**
	 * Download application APK.
	 */
	private void downloadApk() {
		mOnRestoreListener.onDownloadStarted(mTotalFilesToDownload, mCurrentDownloadPos);
		mCurrentDownloadPos++;
		// The APK is fetched even when a local copy exists; the earlier existence check only
		// decides cleanup.
		mDownload = mApi.download(mAuthToken, mApkFileId, mApkFile, null,
				new FileDownloadListener() {

					public void onComplete(String status) {

						// On success the flag is set and the handle cleared before re-entering
						// execute, which moves on to the archive or the restore; any status other
						// than ok or cancelled counts as failure.
						if (status.equals("download_ok")) {
							mDownloadedApk = true;
							mDownload = null;
							execute(mCloudApp, mOnRestoreListener);
						} else if (status.equals("download_cancelled")) {
							mOnRestoreListener.onCancelled();
						} else {
							mOnRestoreListener.onFailed();
						}

					}

					public void onIOException(IOException e) {
						mOnRestoreListener.onFailed();
					}

					public void onProgress(long bytesDownloaded) {
						mOnRestoreListener.onProgress(mApkTotalSize, bytesDownloaded);
					}
				});
	}
	
	/**
	 * Download application's tar.gz backup file.
	 */
	private void downloadTarGz() {
		mOnRestoreListener.onDownloadStarted(mTotalFilesToDownload, mCurrentDownloadPos);
		mCurrentDownloadPos++;
		// Same flow as downloadApk, but progress is measured against the archive size and success
		// marks the archive as done.
		mDownload = mApi.download(mAuthToken, mTarGzFileId, mTarGzFile, null,
				new FileDownloadListener() {

					public void onComplete(String status) {

						if (status.equals("download_ok")) {
							mDownloadedTarGz = true;
							mDownload = null;
							execute(mCloudApp, mOnRestoreListener);
						} else if (status.equals("download_cancelled")) {
							mOnRestoreListener.onCancelled();
						} else {
							mOnRestoreListener.onFailed();
						}

					}

					public void onIOException(IOException e) {
						mOnRestoreListener.onFailed();
					}

					public void onProgress(long bytesDownloaded) {
						mOnRestoreListener.onProgress(mTarGzTotalSize, bytesDownloaded);
					}
				});
	}
	
	/**
	 * Resolves local targets and Box ids, first from the four-slot file array the lister stores in
	 * CloudApp.data (index 1 the APK, index 2 the archive), and otherwise by parsing the decimal
	 * ids in apkPath and tarPath.
	 */
	private void prepareRestore() {
		mApkFile = AppUtils.getApkBackupFile(mSharedPrefs, mCloudApp.isSystemApp, mCloudApp.packageName);
		mTarGzFile = AppUtils.getTarGzBackupFile(mSharedPrefs, mCloudApp.packageName);
		mApkExistedBeforeDownload = mApkFile.exists();
		mTarGzExistedBeforeDownload = mTarGzFile.exists();
		mApkFileId = -1;
		mTarGzFileId = -1;
		mApkTotalSize = -1;
		mTarGzTotalSize = -1;
		
		if (mCloudApp.data != null && mCloudApp.data instanceof BoxFile[]) {
			BoxFile[] data = (BoxFile[]) mCloudApp.data;

			if (data.length == 4) {
				mApkFileId = data[1].getId();
				mTarGzFileId = data[2] != null ? data[2].getId() : -1;
				mApkTotalSize = data[1].getSize();
				mTarGzTotalSize = data[2] != null ? data[2].getSize() : -1;
			}

		}
		
		if (mApkFileId == -1) {

			try {
				// An apkPath that is not a number leaves the APK id at -1, which execute reports
				// as failure.
				mApkFileId = Long.parseLong(mCloudApp.apkPath);
				mTarGzFileId = Long.parseLong(mCloudApp.tarPath);
				mApkTotalSize = mCloudApp.apkSize;
				mTarGzTotalSize = mCloudApp.tarSize;
			} catch (NumberFormatException e) { }
			
		}
		
		mTotalFilesToDownload = 1;
		mCurrentDownloadPos = 0;
		if (mTarGzFileId != -1) mTotalFilesToDownload++;
	}
	
	/**
	 * Restore using the downloaded files.
	 */
	private void restoreBackup() {
		mOnRestoreListener.onRestoreFiles();
		
		new Thread()
		{
			public void run() {
				Looper.prepare();
				
				// Cancellation is checked only between steps, so an install already under way
				// completes before the worker stops.
				if (checkCancelled()) return;
				if (mApkFile.exists()) AppUtils.installApkWithRoot(mApkFile.getAbsolutePath());
			
				if (checkCancelled()) return;
				// The archive is restored only when it exists locally, has a Box id and data
				// restore is on.
				if (mTarGzFile.exists() && mTarGzFileId != -1 && mRestoreData) {
					
					// After a successful unpack the installed package is looked up to fix its
					// permissions; if it is not installed, NameNotFoundException skips this
					// silently.
					if (AppUtils.restoreTarGz(mContext, mTarGzFile).success()) {
						
						try {
							Thread.sleep(100);
							PackageInfo p = mContext.getPackageManager().getPackageInfo(mCloudApp.packageName, 0);
							AppInfo app = new AppInfo(p);
							AppUtils.fixPermissionsWithRoot(mContext, app);
						} catch (PackageManager.NameNotFoundException | InterruptedException e) { }

					}
					
				}
				
				if (!mSaveBackupWhenRestoring) {

					if (!mApkExistedBeforeDownload) mApkFile.delete();
					if (!mTarGzExistedBeforeDownload) mTarGzFile.delete();
				
				}
				
				// The broadcast is sent only for an APK this restore downloaded and kept, which is
				// now a new local backup.
				if (!mApkExistedBeforeDownload && mApkFile.exists()) {
					mHelper.sendBackupCompleteBroadcast(mApkFile);
				}

				mHandler.post(new Runnable() {

					public void run() {
						mOnRestoreListener.onFinished();
					}

				});
			}
		}.start();
	}
	
	/**
	 * Restore the app by downloading files if needed
	 * or automatically restoring once files have downloaded.
	 * @param cloudApp - cloud app object
	 * @param listener - callback for important events
	 */
	public void execute(CloudApp cloudApp, OnRestoreListener listener) {
		mCloudApp = cloudApp;
		mOnRestoreListener = listener;
		
		// mApkFile stays null until the first call, so preparation runs only on the first call to
		// this instance.
		if (mApkFile == null) {
			prepareRestore();
			
			if (mApkFileId == -1) {
				mOnRestoreListener.onFailed();
				return;
			}
		}
		
		// Download files if needed
		if (!mDownloadedApk) {
			downloadApk();
		} else if (!mDownloadedTarGz && mTarGzFileId != -1 && mRestoreData) {
			downloadTarGz();
		} else {
			// Files have been downloaded - time to restore them
			restoreBackup();
		}
		
	}

}
