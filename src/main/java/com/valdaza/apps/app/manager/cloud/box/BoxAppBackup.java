package com.valdaza.apps.app.manager.cloud.box;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.Utils.Cancelable;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.util.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up one app to Box: builds any missing local apk/data files, writes the icon and JSON into
 * TEMP_DIR, then uploads each existing file in turn into BOX_BACKUP_FOLDER.
 */
public class BoxAppBackup {
	public static String BOX_BACKUP_FOLDER = "ValdaZa Apps";

	/**
	 * Created when the class is first loaded, so it is tied to the looper of the thread that loads
	 * the class; listener callbacks posted here run on that thread.
	 */
	private static final Handler mHandler = new Handler();
	public static final String PREF_BACKUP_FOLDER = "box_backup_location";
	static final File TEMP_DIR = new File(Helpers.EXTERNAL_STORAGE, ".box_backup");
	/** Back up and upload the application data if this is set to true **/
	private boolean mBackupData = true;
	/** Delete the local apk and data.tar.gz after they're uploaded **/
	private boolean mDeleteLocalBackup = true;
	/** The app to back up **/
	private AppInfo mAppInfo;
	/** The BoxHelper instance reference **/
	private BoxHelper mBoxHelper;
	/** Application context **/
	private Context mContext;
	/** Helper utility for the cloud app manager **/
	private CloudAppHelper mHelper;
	private SharedPreferences mSharedPrefs;
	/** The local apk, data, icon and json paths; a missing apk or data backup is created first **/
	private File mApkFile, mTarGzFile, mPngFile, mJsonFile;
	/** A list of File objects we have to upload to the cloud (data, apk, icon, & json) **/
	private List<File> mFilesToUpload;
	private boolean mPerformedLocalBackup;
	private boolean mPerformedDataBackup;
	private Cancelable mUpload;
	private OnUploadBackupListener mOnUploadBackupListener;
	private int mUploadPos;
	private BoxFolder mBoxFolder;
	private BoxFile mApkBoxFile, mTarGzBoxFile, mPngBoxFile, mJsonBoxFile;
	private boolean mCancelUpload;

	public BoxAppBackup(BoxHelper boxHelper, AppInfo appInfo) {
		mAppInfo = appInfo;
		mBoxHelper = boxHelper;
		mContext = mBoxHelper.getContext();
		mHelper = new CloudAppHelper(mContext);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mApkFile = mAppInfo.getApkBackupFile(mSharedPrefs);
		mTarGzFile = mAppInfo.getDataBackupFile(mSharedPrefs);
		mPngFile = new File(TEMP_DIR, mAppInfo.packageName + ".png");
		mJsonFile = new File(TEMP_DIR, mAppInfo.packageName + ".json");
		mFilesToUpload = new ArrayList<File>();

		mBackupData = CloudAppHelper.UPLOAD_APPLICATION_DATA;
		mDeleteLocalBackup = CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD;

		// Rewrites the static field for every instance, so the folder name used by makeBackupDir
		// is whatever the most recently constructed backup read from preferences.
		BOX_BACKUP_FOLDER = mSharedPrefs.getString(BoxAppBackup.PREF_BACKUP_FOLDER, "ValdaZa Apps");
	}

	/**
	 * The icon and JSON in TEMP_DIR are always removed; the apk and data archive are removed only
	 * when this run created the apk, and the data archive only when this run also created it.
	 */
	private void cleanUp() {
		mUpload = null;

		mPngFile.delete();
		mJsonFile.delete();

		// mPerformedLocalBackup is set only when the apk was missing, so a pre-existing user
		// backup is never deleted here.
		if (mPerformedLocalBackup && mDeleteLocalBackup) {
			if (mPerformedDataBackup) {
				mTarGzFile.delete();
			}
			mApkFile.delete();
		}
	}

	private void finishBackup() {
		new Thread() {
			@Override
			public void run() {
				// Looper.prepare gives this worker thread a looper for any Handler created on it
				// during cleanup.
				Looper.prepare();
				cleanUp();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onFinished();
						}
					}
				});
			}
		}.start();
	}

	private void makeBackupDir() {
		// Parent folder id 0 with the share flag false; failures arriving through onIOException
		// are reported to the listener as failures.
		mBoxHelper.getApi().createFolder(mBoxHelper.getAuthToken(), 0, BOX_BACKUP_FOLDER,
				false, new CreateFolderListener() {
					@Override
					public void onComplete(BoxFolder folder, String status) {
						// A cancel that arrives while the folder is being created is only honoured
						// here, before the first upload starts.
						if (mCancelUpload) {
							if (mOnUploadBackupListener != null) {
								mOnUploadBackupListener.onCancelled();
							}
						} else if (folder == null) {
							if (mOnUploadBackupListener != null) {
								mOnUploadBackupListener.onFailed("Error creating folder: " + status);
							}
							cleanUp();
						} else {
							if (mOnUploadBackupListener != null) {
								mOnUploadBackupListener.onStartUploading(mFilesToUpload);
							}
							mBoxFolder = folder;
							mUploadPos = 0;
							uploadNext();
						}
					}

					@Override
					public void onIOException(IOException e) {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onFailed("Error creating folder: "
									+ e.getMessage());
						}
						cleanUp();
					}
				});
	}

	private void sendUploadedBroadcast() {
		try {
			// Any exception while building or sending the broadcast is swallowed, so a failed
			// notification never stops finishBackup.
			CloudApp cloudApp = CloudApp.convertAppInfoToDropboxApp(mContext, mAppInfo);
			cloudApp.cloudService = CloudApp.CloudService.Box;

			if (mApkBoxFile != null) {
				// Box file ids are stored as decimal strings in the path fields; BoxAppDeleter
				// parses them back with Long.parseLong.
				cloudApp.apkPath = Long.toString(mApkBoxFile.getId());
				cloudApp.apkSize = mApkBoxFile.getSize();
			}
			if (mTarGzBoxFile != null) {
				cloudApp.tarPath = Long.toString(mTarGzBoxFile.getId());
				cloudApp.tarSize = mTarGzBoxFile.getSize();
			}
			if (mPngBoxFile != null) {
				cloudApp.iconPath = Long.toString(mPngBoxFile.getId());
				cloudApp.pngSize = mPngBoxFile.getSize();
			}
			if (mJsonBoxFile != null) {
				cloudApp.jsonPath = Long.toString(mJsonBoxFile.getId());
				cloudApp.jsonSize = mJsonBoxFile.getSize();
			}
			
			Intent intent = new Intent();
			intent.setAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
			intent.putExtra("appinfo", mAppInfo);
			intent.putExtra("cloud_apps", cloudApp);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the worker thread started by execute; local archiving and file writes happen here,
	 * off the handler's thread.
	 */
	private void startBackup() {
		mCancelUpload = false;
		if (!mApkFile.exists()) {
			AppUtils.backupApk(mContext, mAppInfo, mApkFile);
			mPerformedLocalBackup = true;
		}
		// The data archive is only built when data backup is enabled, yet an archive already on
		// disk is still uploaded by the loop below.
		if (!mTarGzFile.exists() && mBackupData) {
			AppUtils.backupAppDataToTarGz(mContext, mAppInfo, mTarGzFile);
			mPerformedDataBackup = true;
		}
		if (!mPngFile.exists()) {
			mHelper.saveAppIconToFile(mAppInfo, mPngFile);
		}

		// The JSON is always rewritten, even when a file already exists, so it reflects the
		// current AppInfo.
		mHelper.saveAppDataToJSON(mAppInfo, mJsonFile);

		// Order here (apk, data, icon, JSON) is the upload order; files that failed to be created
		// are skipped rather than uploaded.
		for (File f : new File[] { mApkFile, mTarGzFile, mPngFile, mJsonFile }) {
			if (f.exists()) {
				mFilesToUpload.add(f);
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelUpload) {
					if (mOnUploadBackupListener != null) {
						mOnUploadBackupListener.onCancelled();
					}
				} else {
					// The local backup is announced only when it will be kept; otherwise it is
					// deleted in cleanUp after uploading.
					if (mPerformedLocalBackup && !mDeleteLocalBackup) {
						mHelper.sendBackupCompleteBroadcast(mApkFile);
					}
					makeBackupDir();
				}
			}
		});
	}

	/**
	 * Precondition: mUploadPos < mFilesToUpload.size(). With no files, get(0) throws, because
	 * makeBackupDir calls this without checking.
	 */
	private void uploadNext() {
		final File file = mFilesToUpload.get(mUploadPos);
		mUploadPos++;

		Box api = mBoxHelper.getApi();
		String authToken = mBoxHelper.getAuthToken();
		String fileName = file.getName();
		long folderId = mBoxFolder.getId();

		if (mOnUploadBackupListener != null) {
			mOnUploadBackupListener.onStartUploadFile(file);
		}

		mUpload = api.upload(authToken, "upload", file, fileName, folderId,
				new FileUploadListener() {
					@Override
					public void onComplete(BoxFile boxFile, String status) {
						if (status.equals("upload_ok")) {
							// Identity comparison works because mFilesToUpload holds the same File
							// instances as the fields.
							if (file == mApkFile) {
								mApkBoxFile = boxFile;
							} else if (file == mTarGzFile) {
								mTarGzBoxFile = boxFile;
							} else if (file == mPngFile) {
								mPngBoxFile = boxFile;
							} else if (file == mJsonFile) {
								mJsonBoxFile = boxFile;
							}
							// mUploadPos was already advanced, so with 4 files the broadcast fires
							// after the 4th success, when mUploadPos is 4.
							if (mUploadPos >= mFilesToUpload.size()) {
								sendUploadedBroadcast();
								finishBackup();
							} else {
								uploadNext();
							}
						} else if (status.equals("upload_cancelled")) {
							if (mOnUploadBackupListener != null) {
								mOnUploadBackupListener.onCancelled();
							}
						} else {
							if (mOnUploadBackupListener != null) {
								mOnUploadBackupListener.onFailed("Error uploading: " + status);
							}
						}
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e) {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onFailed(file + " not found.");
						}
						cleanUp();
					}

					@Override
					public void onIOException(IOException e) {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onFailed("Error while uploading "
									+ file
									+ ": "
									+ e.getMessage());
						}
						cleanUp();
					}

					@Override
					public void onMalformedURLException(MalformedURLException e) {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onFailed("Malformed URL: " + e.getMessage());
						}
						cleanUp();
					}

					@Override
					public void onProgress(long bytesSent) {
						if (mOnUploadBackupListener != null) {
							mOnUploadBackupListener.onProgress(file, bytesSent);
						}
					}
				});
	}

	/**
	 * Sets the flag checked before the folder is created and cancels any upload that is running;
	 * an upload that already completed is unaffected.
	 */
	public void cancel() {
		mCancelUpload = true;
		if (mUpload != null) {
			mUpload.cancel();
		}
	}

	/**
	 * onStart is called on the caller's thread before any work; later callbacks come from the
	 * handler or the Box library's threads.
	 */
	public void execute() {
		if (mOnUploadBackupListener != null) {
			mOnUploadBackupListener.onStart();
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				startBackup();
			}
		}.start();
	}

	/**
	 * Set whether or not to upload application data to the cloud
	 * 
	 * @param b
	 *        True to backup application data, false to not
	 * @return self reference
	 */
	public BoxAppBackup setBackupData(boolean b) {
		mBackupData = b;
		return this;
	}

	/**
	 * Set whether or not to delete local backup files after they have been uploaded to the cloud
	 * 
	 * @param b
	 *        True to delete files, false to not
	 * @return self reference
	 */
	public BoxAppBackup setDeleteLocalBackup(boolean b) {
		mDeleteLocalBackup = b;
		return this;
	}

	/**
	 * Set the listener for this backup task
	 * 
	 * @param listener
	 *        The listener which will receive the upload progress and results
	 * @return self reference
	 */
	public BoxAppBackup setOnUploadBackupListener(OnUploadBackupListener listener) {
		mOnUploadBackupListener = listener;
		return this;
	}

	public interface OnUploadBackupListener {
		public void onCancelled();

		public void onCleanUp();

		public void onFailed(String errorMessage);

		public void onFinished();

		public void onProgress(File file, long bytesSent);

		public void onStart();

		public void onStartUploadFile(File file);

		public void onStartUploading(List<File> filesToUpload);
	}
}
