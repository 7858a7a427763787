/*
 * Backs up installed apps to a Dropbox folder, lists the backups stored there, restores them, and
 * deletes them, using the Dropbox API client passed into each call. A backup is up to four sibling
 * files named after the app: .apk, .tar.gz, .png and .json. Listing reads each .json to build a
 * CloudApp. Restore and upload go through local backup files and keep track of which ones they
 * created, so only those are cleaned up afterwards. Listener callbacks and local broadcasts are
 * posted through one static Handler. The constructor copies preferences into static fields that
 * every instance shares.
 */
package com.valdaza.apps.app.manager.cloud.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.util.FileUtils;
import com.valdaza.apps.util.Helpers;
import com.valdaza.apps.util.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxBackupUtil {

	private static final String TAG = "DropboxBackupUtil";
	
	public static final String KEY_DROPBOX_BACKUP_LOC = "dropbox_backup_location";
	
	private Context mContext;
	/**
	 * Builds icon and JSON temp files and sends backup-complete broadcasts for the files this
	 * class creates.
	 */
	private CloudAppHelper mCloudHelper;
	/**
	 * The request currently in flight; the progress callback aborts it once cancellation is
	 * requested.
	 */
	private DropboxAPI.UploadRequest mUploadRequest;
	private boolean mCancelUpload;
	private PackageManager mPackageManager;
	private static final int UPDATE_INTERVAL = 500;
	
	private boolean mSendBroadcast = true;
	/**
	 * The no-argument constructor binds to the Looper of whichever thread first initializes this
	 * class, so every callback and broadcast below runs on that thread.
	 */
	private static final Handler mHandler = new Handler();
	
	/**
	 * Staging folder for the per-upload icon and JSON files; both are deleted when the upload
	 * ends.
	 */
	private static final File TEMP_DIR = new File(Helpers.EXTERNAL_STORAGE, ".dropbox_backup");
	public static String BACKUP_DIR = "/ValdaZa Apps/Apps/";
	
	/**
	 * Each new instance overwrites the static BACKUP_DIR and the three CloudAppHelper flags from
	 * preferences, so the latest construction wins for all instances.
	 */
	public DropboxBackupUtil(final Context context) {
		mContext = context;
		mCloudHelper = new CloudAppHelper(context);
		Prefs prefs = new Prefs(context);
		BACKUP_DIR = prefs.getString(KEY_DROPBOX_BACKUP_LOC, "/ValdaZa Apps/Apps/");
		// Deletion after upload is the inverse of the keep-local-backups preference.
		CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD = !prefs.getBoolean("cloud_backups_local_backups", false);
		CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING = prefs.getBoolean("cloud_backups_save_when_restoring", false);
		CloudAppHelper.UPLOAD_APPLICATION_DATA = prefs.getBoolean("cloud_backup_app_data", true);
	}

	/**
	 * Every listener helper below does nothing for a null listener and otherwise defers the call
	 * to the Handler's thread.
	 */
	private void onFinished(ListDropboxBackupsListener listener, final List<CloudApp> cloudApps) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(cloudApps);
			}
		});
	}

	private void onFound(ListDropboxBackupsListener listener, final CloudApp dropboxApp) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFound(dropboxApp);
			}
		});
	}

	private void onInstallApkFromCloud(OnCloudAppRestoreListener listener,
			final CloudApp dropboxApp) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInstalledApk(dropboxApp);
			}	
		});
	}

	private void onRestoreDataFromCloud(OnCloudAppRestoreListener listener,
			final CloudApp dropboxApp) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRestoredData(dropboxApp);
			}	
		});
	}

	private void onStartCloudRestore(OnCloudAppRestoreListener listener,
			final CloudApp dropboxApp) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(dropboxApp);
			}	
		});
	}

	private void onFinishCloudRestore(OnCloudAppRestoreListener listener,
			final CloudApp dropboxApp) {
		if (listener == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(dropboxApp);
			}	
		});
	}

    /**
     * The broadcast carries both the original AppInfo and a Dropbox-tagged CloudApp built from it
     * on the Handler's thread.
     */
    private void sendBroadcast(final AppInfo appInfo) {
    	mHandler.post(new Runnable() {

    		@Override
    		public void run() {
    			// Creates CloudApp from AppInfo.
    			CloudApp cloudApp = CloudApp.convertAppInfoToDropboxApp(mContext, appInfo);
    			cloudApp.cloudService = CloudApp.CloudService.Dropbox;
    			Intent intent = new Intent();
    			intent.setAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
    			intent.putExtra("appinfo", appInfo);
    			intent.putExtra("cloud_apps", cloudApp);
    			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    		}

    	});
    }
	
	/**
	 * The flag is read after each file and inside the progress callback of the running upload.
	 */
	public void cancelUpload() {
		mCancelUpload = true;
	}
	
	/**
	 * Any DropboxException becomes false, so callers learn only whether the remote delete went
	 * through.
	 */
	public static boolean delete(DropboxAPI<?> dropboxApi, String remotePath) {
		try {
			dropboxApi.delete(remotePath);
			return true;
		} catch (DropboxException e) {
			return false;
		}
	}

	public boolean delete(DropboxAPI<?> dropboxApi, final CloudApp app) {
		// Slots start as true, so a missing APK or data backup that is never deleted counts as
		// success; the JSON and icon are always attempted.
		boolean[] success = new boolean[] { true, true, true, true };

		success[0] = delete(dropboxApi, app.jsonPath);
		success[1] = delete(dropboxApi, app.iconPath);

		if (app.hasApkBackup)
			success[2] = delete(dropboxApi, app.apkPath);
		if (app.hasDataBackup)
			success[3] = delete(dropboxApi, app.tarPath);

		boolean deleted = true;
		for (boolean bool : success) {
			if (!bool) {
				deleted = false;
				break;
			}
		}

		// The deletion broadcast goes out only when every attempted delete succeeded.
		if (deleted) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
					intent.putExtra("cloud_apps", app);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			});
		}

		return deleted;
	}
	
	/**
	 * A cached local file is tried first; if it is absent or cannot be decoded, a 64x64 PNG
	 * thumbnail is downloaded over it and decoded. Null means both attempts failed.
	 */
	public static Drawable loadIcon(DropboxAPI<?> dropboxApi, File file, String remotePath) {
		Drawable icon = null;
		if (file.exists()) {
			try {
				icon = Drawable.createFromPath(file.getAbsolutePath());
			} catch (Exception e) {
			}
		}
		if (icon == null) {
			try {
				dropboxApi.getThumbnail(remotePath, new FileOutputStream(file), DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.PNG, null);
				icon = Drawable.createFromPath(file.getAbsolutePath());
			} catch (Exception e) {}
		}
		return icon;
	}
	
	/**
	 * Looked up once and cached on first use.
	 */
	protected PackageManager getPackageManager() {
		if (mPackageManager == null)
			mPackageManager = mContext.getPackageManager();
		return mPackageManager;
	}
	
	public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropboxApi) {
		return listBackupsOnDropbox(dropboxApi, false, null);
	}
	
	public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropboxApi, boolean loadIcons) {
		return listBackupsOnDropbox(dropboxApi, loadIcons, null);
	}
	
    /**
     * When BACKUP_DIR is not a folder or has no contents, the listener gets an empty list while
     * the caller gets null. On an exception, the listener and the caller both get the apps parsed
     * so far.
     */
    public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropboxApi, boolean loadIcons, 
    		ListDropboxBackupsListener listener) {

    	List<CloudApp> cloudApps = new ArrayList<CloudApp>();
    	DropboxAPI.Entry existingEntry;
    	try {
    		Log.i(TAG, "Listing dropbox files in " + BACKUP_DIR + " ...");
    		// Get existing remote files
    		existingEntry = dropboxApi.metadata(BACKUP_DIR, 2000, null, true, null);
    		if (!existingEntry.isDir || existingEntry.contents == null) {
    			onFinished(listener, cloudApps);
    			return null;
    		}
    		// Determine the cache path to store json backup files
    		File cacheDir = Helpers.getExternalCacheDir(mContext);
    		File tmpDir = new File(cacheDir, "dropbox");
    		tmpDir.mkdirs();
    		// Only .json entries start a backup record; the .apk and .tar.gz siblings are found by
    		// name in the same listing.
    		for (DropboxAPI.Entry e : existingEntry.contents) {
    			if (e.fileName().endsWith(".json")) {
    				String appName, apkPath, tarPath, iconPath, jsonPath;
    				int idx;
    				try {
    					// For example, "com.foo.json" has length 12, so idx is 7 and appName is
    					// "com.foo".
    					idx = e.fileName().length() - ".json".length();
    					appName = e.fileName().substring(0, idx);
    				} catch (IndexOutOfBoundsException ex) {
    					continue;
    				}
    				apkPath = BACKUP_DIR + File.separator + appName + ".apk";
    				tarPath = BACKUP_DIR + File.separator + appName + ".tar.gz";
    				iconPath = BACKUP_DIR + File.separator + appName + ".png";
    				jsonPath = BACKUP_DIR + File.separator + appName + ".json";
    				// Download the json backup, used to read info about apps
    				FileOutputStream jsonOut = null;
    				try {
    					// Each JSON is downloaded into the external cache "dropbox" folder under
    					// its remote file name, then read back.
    					File file = new File(tmpDir, e.fileName());
    					jsonOut = new FileOutputStream(file);
    					dropboxApi.getFile(e.path, null, jsonOut, null);
    					String json = FileUtils.readFile(file);
    					if (json != null) {
    						try {
    							// A backup whose JSON lacks any of these keys throws JSONException
    							// and is logged and skipped.
    							JSONObject j = new JSONObject(json);
    							String packName = j.getString("package_name");
    							String label = j.getString("label");
    							String versionName = j.getString("version_name");
    							int versionCode = j.getInt("version_code");
    							boolean isSystem = j.getBoolean("system");
    							boolean hasApk = false, hasData = false;
    							long size = 0;
    							// Rescans the whole listing for each JSON. Size is the APK bytes
    							// plus the archive bytes; for example, 3,000,000 and 500,000 give
    							// 3,500,000, and the icon and JSON are not counted.
    							for (DropboxAPI.Entry e1 : existingEntry.contents) {
    								String fileName = e1.fileName();
    								if (fileName.equals(appName + ".apk")) {
    									hasApk = true;
    									size += e1.bytes;
    								}
    								if (fileName.equals(appName + ".tar.gz")) {
    									hasData = true;
    									size += e1.bytes;
    								}

    							}
    							// Stays -1 when the modified date of the JSON entry cannot be
    							// parsed.
    							long lastModified = -1;
    							try {
    								lastModified = RESTUtility.parseDate(e.modified).getTime();
    							} catch (Exception pE) {}

    							CloudApp cloudApp = new CloudApp();

    							cloudApp.cloudService = CloudApp.CloudService.Dropbox;
    							cloudApp.label = label;
    							cloudApp.packageName = packName;
    							cloudApp.versionName = versionName;
    							cloudApp.versionCode = versionCode;
    							cloudApp.isSystemApp = isSystem;
    							cloudApp.apkPath = apkPath;
    							cloudApp.tarPath = tarPath;
    							cloudApp.iconPath = iconPath;
    							cloudApp.jsonPath = jsonPath;
    							cloudApp.hasApkBackup = hasApk;
    							cloudApp.hasDataBackup = hasData;
    							cloudApp.size = size;
    							// Keeps the Dropbox entry of the JSON file on the CloudApp.
    							cloudApp.data = e;
    							cloudApp.lastModified = lastModified;

    							if (loadIcons)
    								cloudApp.loadIcon(mContext);

    							cloudApps.add(cloudApp);

    							onFound(listener, cloudApp);

    						} catch (JSONException je) {
    							Log.e(TAG, "Failed parsing JSON for " + appName, je);
    						}
    					}
    				} catch (DropboxException de) {
    					Log.e(TAG, "Something went wrong while downloading.");
    				} catch (FileNotFoundException fe) {
    					Log.e(TAG, "File not found.");
    				} finally {
    					if (jsonOut != null) {
    						try {
    							jsonOut.close();
    						} catch (IOException ioe) {
    						}
    					}
    				}
    			}
    		}
    	} catch (DropboxException e) {
    		Log.i(TAG, "Dropbox error", e);
    	} catch (Exception e) {
    		Log.i(TAG, "Error listing dropbox directory", e);
    	}

    	onFinished(listener, cloudApps);

    	return cloudApps;
    }
	
	/**
	 * Returns {apkInstalled, dataRestored}. Each stays false when that part is absent, fails to
	 * download, or reports failure.
	 */
	public boolean[] restoreCloudApp(DropboxAPI<?> dropboxApi, CloudApp cloudApp, 
    		OnCloudAppRestoreListener listener) {
    	Context context = mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	FileOutputStream fos = null;
    	// Local destinations come from the same preference-based paths that local backups use.
    	File apkFile = AppUtils.getApkBackupFile(prefs, cloudApp.isSystemApp, cloudApp.packageName);
    	File tarFile = AppUtils.getTarGzBackupFile(prefs, cloudApp.packageName);
    	boolean success1 = false, success2 = false;
    	
    	onStartCloudRestore(listener, cloudApp);
    	
    	// Whether each file existed is recorded before downloading, so cleanup never deletes a
    	// backup the user already had.
    	boolean apkFileExists = apkFile.exists();
    	boolean tarGzFileExists = tarFile.exists();
    	
    	if (cloudApp.hasApkBackup) {
			try {
	    		File apkParent = apkFile.getParentFile();
	    		if (apkParent != null && !apkParent.exists()) apkParent.mkdirs();
	    		fos = new FileOutputStream(apkFile);
				dropboxApi.getFile(cloudApp.apkPath, null, fos, null);
				success1 = AppUtils.installApkWithRoot(apkFile.getAbsolutePath()).success();
				// Fires after a download that did not throw, even if the root install reported
				// failure.
				onInstallApkFromCloud(listener, cloudApp);
			} catch (DropboxException e) {
	    		Log.e(TAG, "Failed restoring " + cloudApp.apkPath, e);
			} catch (FileNotFoundException e) {
	    		Log.e(TAG, "Failed restoring " + cloudApp.apkPath, e);
			}
    	}
    	
    	if (cloudApp.hasDataBackup) {
			try {
	    		File tarParent = tarFile.getParentFile();
	    		if (tarParent != null && !tarParent.exists()) tarParent.mkdirs();
	    		fos = new FileOutputStream(tarFile);
				dropboxApi.getFile(cloudApp.tarPath, null, fos, null);
				success2 = AppUtils.restoreTarGz(mContext, tarFile).success();
				try {
					// After a short pause, permissions are fixed for the restored package; if the
					// package is not installed, this step is silently skipped.
					Thread.sleep(100);
					PackageInfo pkgInfo = getPackageManager().getPackageInfo(cloudApp.packageName, 0);
					AppInfo pkgInfoApp = new AppInfo(pkgInfo);
					AppUtils.fixPermissionsWithRoot(mContext, pkgInfoApp);
				} catch (PackageManager.NameNotFoundException e) {
				} catch (InterruptedException e) {}
				onRestoreDataFromCloud(listener, cloudApp);
			} catch (DropboxException e) {
	    		Log.e(TAG, "Failed restoring " + cloudApp.tarPath, e);
			} catch (FileNotFoundException e) {
	    		Log.e(TAG, "Failed restoring " + cloudApp.tarPath, e);
			}
    	}
    	
    	// Unless restored backups are kept, any file this restore created is deleted again.
    	if (!CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING) {
    		if (!apkFileExists) apkFile.delete();
    		if (!tarGzFileExists) tarFile.delete();
    	}
    	// True only when the APK was newly downloaded and survived the cleanup, which means the
    	// user chose to keep it.
    	if (!apkFileExists && apkFile.exists()) mCloudHelper.sendBackupCompleteBroadcast(apkFile);
    	
    	onFinishCloudRestore(listener, cloudApp);
    	
    	return new boolean[] { success1, success2 };
    }
	
	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public DropboxBackupUtil setSendBroadcast(boolean sendBroadcast) {
		mSendBroadcast = sendBroadcast;
		return this;
	}
	
	/**
	 * The shorter overloads fill in the static CloudAppHelper defaults set by the constructor.
	 */
	public void upload(DropboxAPI<?> dropboxApi, AppInfo appInfo) {
		upload(dropboxApi, appInfo, CloudAppHelper.UPLOAD_APPLICATION_DATA, 
				CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, null);
	}
	
	public void upload(DropboxAPI<?> dropboxApi, AppInfo appInfo,
    		CloudAppHelper.OnUploadListener listener) {
		upload(dropboxApi, appInfo, CloudAppHelper.UPLOAD_APPLICATION_DATA, 
				CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, listener);
	}
	
	public void upload(DropboxAPI<?> dropboxApi, AppInfo appInfo, boolean uploadAppData,
    		CloudAppHelper.OnUploadListener listener) {
		upload(dropboxApi, appInfo, uploadAppData, 
				CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, listener);
	}
	
	/**
	 * Runs synchronously and blocks while each file uploads. Missing local backups are created
	 * first and then uploaded with the icon and JSON.
	 */
	public void upload(DropboxAPI<?> dropboxApi, AppInfo app, boolean uploadAppData, 
			boolean deleteBackupOnUpload, CloudAppHelper.OnUploadListener listener) {
		// Resetting here discards any cancelUpload call made before this upload began.
		mCancelUpload = false;
		Context context = mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean success = true;
    	
    	File apkFile = app.getApkBackupFile(prefs);
		File dataTarGzFile = app.getDataBackupFile(prefs);
		File iconPng = new File(TEMP_DIR, app.packageName + ".png");
		File jsonFile = new File(TEMP_DIR, app.packageName + ".json");
    	
    	// files and extensions are parallel arrays: index i of one pairs with index i of the other
    	// to form the remote name.
    	File[] files = {
    			apkFile,
    			dataTarGzFile,
    			iconPng,
    			jsonFile
    	};
    	String[] extensions = {
    			"apk",
    			"tar.gz",
    			"png",
    			"json"
    	};
    	
    	// These flags record which local backups this call created, so cleanup leaves existing
    	// ones alone.
    	boolean backupCreated = false;
    	boolean dataBackupCreated = false;
    	int fileCount = files.length;
    	
    	CloudAppHelper.onStartUpload(listener, app, files);
    	
    	// Create the backups
    	if (!apkFile.exists()) {
    		AppUtils.backupApk(mContext, app, apkFile);
        	backupCreated = true;
    	}
    	// The data archive is built only when it is missing and app data is being uploaded.
    	if (!dataTarGzFile.exists() && uploadAppData) {
    		AppUtils.backupAppDataToTarGz(mContext, app, dataTarGzFile);
    		dataBackupCreated = true;
    	}
    	
		// Send a broadcast
		if (backupCreated && !deleteBackupOnUpload) {
			mCloudHelper.sendBackupCompleteBroadcast(apkFile);
		}

    	// Save icon to temp file
    	if (!iconPng.exists()) mCloudHelper.saveAppIconToFile(app, iconPng);
    	// Save app data to temp file
    	mCloudHelper.saveAppDataToJSON(app, jsonFile);
    	
    	// Begin uploading
    	if (!apkFile.exists() && !dataTarGzFile.exists()) {
    		success = false;
    	} else {
	    	for (int i = 0; i < fileCount; i++) {
	    		// Reports a 1-based file number, also for files that are then skipped or missing.
	    		CloudAppHelper.onStartUploadingFile(listener, files[i], i + 1);
	    		// Skips upload of dataTarGzFile if uploadAppData is false
	    		if (files[i] == dataTarGzFile && !uploadAppData) continue;
	    		if (files[i].exists()) {
			        // With the default folder, "com.foo" plus "apk" gives "/ValdaZa
			        // Apps/Apps/com.foo.apk"; putFileOverwriteRequest replaces any earlier copy.
			        String path = BACKUP_DIR + app.packageName + "." + extensions[i];
			        try {
				        final long length = files[i].length();
				        final CloudAppHelper.OnUploadListener uploadListener = listener;
				        ProgressListener pl = new ProgressListener() {
							@Override
							public long progressInterval() {
								return UPDATE_INTERVAL;
							}
							@Override
							public void onProgress(long bytesSent, long bytesTotal) {
						        // Progress is based on the local file length and rounded, so 1,234
						        // of 10,000 bytes gives 12.34 + 0.5, which truncates to 12.
						        int progress = (int) (100.0 * (double) bytesSent / (double) length + 0.5);
								CloudAppHelper.onUploadProgressUpdate(uploadListener, progress);
								// Cancellation aborts the request in flight; the resulting
								// exception is caught below and marks the upload failed.
								if (mCancelUpload && mUploadRequest != null)
									mUploadRequest.abort();
							}
						};
						InputStream in = new FileInputStream(files[i]);

				        mUploadRequest = dropboxApi.putFileOverwriteRequest(path, in, length, pl);
						
				        if (mUploadRequest != null) mUploadRequest.upload();
			        } catch (Exception e) {
			        	success = false;
			        }
		        }
	        	// Checked after each file, so a cancel stops the loop even between files.
	        	if (mCancelUpload) {
	        		success = false;
	        		break;
	        	}
	    	}
    	}

    	CloudAppHelper.onFinishedUpload(listener, app, success);
        
        // The uploaded-app broadcast is sent only for a successful upload when broadcasting is
        // enabled.
        if (mSendBroadcast && success) sendBroadcast(app);
        
        // Cleanup temp files
        iconPng.delete();
        jsonFile.delete();
        // Local backups are removed only when this call created the APK backup; a data archive
        // created here is removed only in that same case.
        if (backupCreated && deleteBackupOnUpload) {
        	if (dataBackupCreated) dataTarGzFile.delete();
        	apkFile.delete();
        }
    }
	
	/**
	 * onFound is posted once for each parsed backup, and onFinished once for each listing call.
	 */
	public static interface ListDropboxBackupsListener {
		public void onFound(CloudApp cloudApp);
		public void onFinished(List<CloudApp> cloudApps);
	}
	
	/**
	 * Posted in this order: onStart, then onInstalledApk and onRestoredData for each part
	 * downloaded without an exception, then always onFinished.
	 */
	public static interface OnCloudAppRestoreListener {
		public void onStart(CloudApp cloudApp);
		public void onInstalledApk(CloudApp cloudApp);
		public void onRestoredData(CloudApp cloudApp);
		public void onFinished(CloudApp cloudApp);
	}
	
}
