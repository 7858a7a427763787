/*
 * Backs up, lists, restores and deletes app backups kept in a Drive folder, where each app is a
 * set of up to four files named after the package with .apk, .tar.gz, .png and .json suffixes.
 * Listing downloads each .json file, pairs it by name with its sibling files and builds CloudApp
 * records. Upload makes local backups, inserts or updates them on Drive and broadcasts the result.
 * Restore downloads into the local backup paths and installs with root. Drive calls run on the
 * calling thread, while listener callbacks and broadcasts are posted to one static Handler, and a
 * static file list shared by all instances is replaced on each listing or upload.
 */
package com.valdaza.apps.app.manager.cloud.gdrive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.gdrive.DriveFile;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.util.FileUtils;
import com.valdaza.apps.util.Helpers;
import com.valdaza.apps.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveBackupUtil {

	private static final String TAG = "DriveBackupUtil";

	private DriveHelper mService;
	private Context mContext;
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that first loads
	 * this class, and every posted callback and broadcast runs there.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Holds the icon and JSON written during upload; both are deleted again when an upload
	 * finishes normally.
	 */
	private static final File TEMP_DIR = new File(Helpers.EXTERNAL_STORAGE,
			".gdrive_backups");
	private CloudAppHelper mCloudHelper;
	/**
	 * Shared across instances and replaced under the class lock by listCloudApps and upload.
	 */
	private static List<DriveFile> mDriveFiles = new ArrayList<DriveFile>();

	/**
	 * Callbacks arrive through mHandler in this order: start, parsing with the raw file list, one
	 * added call per app built, then finished with the full list.
	 */
	public static interface OnListCloudAppListener {
		public void onStartListingDrive();

		public void onParsingFiles(final List<DriveFile> files);

		public void onFinishedListingDrive(final List<CloudApp> cloudApps);

		public void onAddedCloudApp(final CloudApp app);
	}

	/**
	 * onInstalledApk and onRestoredData fire only when their download succeeded, even if the
	 * install or extract then failed; onStart and onFinished always fire.
	 */
	public static interface OnCloudAppRestoreListener {
		public void onStart(final CloudApp app);

		public void onInstalledApk(final CloudApp app);

		public void onRestoredData(final CloudApp app);

		public void onFinished(final CloudApp app);
	}

	/**
	 * Writes static flags on CloudAppHelper, so each new instance overwrites them for every user
	 * of those flags; for example, cloud_backups_local_backups set to false makes
	 * DELETE_BACKUP_AFTER_UPLOAD true.
	 */
	public DriveBackupUtil(Context context, DriveHelper service) {
		Prefs prefs = new Prefs(context);
		CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD = !prefs.getBoolean("cloud_backups_local_backups", false);
		CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING = prefs.getBoolean("cloud_backups_save_when_restoring", false);
		CloudAppHelper.UPLOAD_APPLICATION_DATA = prefs.getBoolean("cloud_backup_app_data", true);
		mCloudHelper = new CloudAppHelper(context);
		mContext = context;
		mService = service;
	}

	/**
	 * This and the seven helpers below ignore a null listener and otherwise post the call to
	 * mHandler, so the listener runs later on the handler's thread, not inside the calling method.
	 */
	private void onStartCloudRestore(
			final OnCloudAppRestoreListener listener, final CloudApp app) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart(app);
				}
			});
		}
	}

	private void onInstallApkFromCloud(
			final OnCloudAppRestoreListener listener, final CloudApp app) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInstalledApk(app);
				}
			});
		}
	}

	private void onRestoreDataFromCloud(
			final OnCloudAppRestoreListener listener, final CloudApp app) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRestoredData(app);
				}
			});
		}
	}

	private void onFinishCloudRestore(final OnCloudAppRestoreListener listener,
			final CloudApp app) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished(app);
				}
			});
		}
	}

	private void onStartListingDrive(final OnListCloudAppListener listener) {
		if (listener != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStartListingDrive();
				}
			});
	}

	private void onParsingFiles(final OnListCloudAppListener listener,
			final List<DriveFile> files) {
		if (listener != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onParsingFiles(files);
				}
			});
	}

	private void onFinishedListingDrive(final OnListCloudAppListener listener,
			final List<CloudApp> apps) {
		if (listener != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinishedListingDrive(apps);
				}
			});
	}

	private void onAddedCloudApp(final OnListCloudAppListener listener,
			final CloudApp app) {
		if (listener != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAddedCloudApp(app);
				}
			});
	}

	/**
	 * Deletes in the order APK, archive, icon, JSON and tries all four even after one fails; a
	 * null path counts as success, so with only tarPath null and the other three deleted it
	 * returns true and posts the DELETED_CLOUD_APP broadcast.
	 */
	public boolean delete(final CloudApp cloudApp) {
		boolean[] success = new boolean[] { true, true, true, true };
		String[] paths = new String[] { cloudApp.apkPath, cloudApp.tarPath,
				cloudApp.iconPath, cloudApp.jsonPath };
		for (int i = 0; i < paths.length; i++)
			if (paths[i] != null)
				success[i] = DriveHelper.deleteFile(mService, paths[i]);
		boolean isDeleted = success[0] && success[1] && success[2]
				&& success[3];
		if(isDeleted) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
					intent.putExtra("cloud_apps", cloudApp);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			});
		}
		return isDeleted;
	}

	public List<CloudApp> listCloudApps(boolean includeIcon) {
		return listCloudApps(includeIcon, null);
	}

	/**
	 * Returns an empty list if the folder or file listing fails, yet still reports finished to the
	 * listener.
	 */
	public List<CloudApp> listCloudApps(boolean includeIcon,
			OnListCloudAppListener listener) {
		List<CloudApp> cloudApps = new ArrayList<CloudApp>();
		onStartListingDrive(listener);

		try {
			String appsFolderId = DriveHelper.createValdaZaAppsFolder(mService);

			// Locks the class while swapping the field; later reads of the new list are not guarded.
			synchronized (DriveBackupUtil.class) {
				mDriveFiles = DriveHelper.getFiles(mService, appsFolderId);
			}
			// A null list skips parsing, but the finished callback below still fires with the
			// empty result.
			if (mDriveFiles != null) {
				onParsingFiles(listener, mDriveFiles);
				AppIconCache iconCache = AppIconCache.getInstance();
				Resources r = mContext.getResources();
				File cacheDir = new File(
						Helpers.getExternalCacheDir(mContext), "gdrive");
				cacheDir.mkdirs();

				// Only .json files start an entry; the other three kinds are found by the inner
				// scan.
				for (DriveFile jsonFile : mDriveFiles) {
					if (jsonFile.title.endsWith(".json")) {
						String fileWord;
						try {
							// strip the ".json" extension
							fileWord = jsonFile.title.substring(0,
									jsonFile.title.length() - 5);
						} catch (IndexOutOfBoundsException e) {
							continue;
						}
						DriveFile apkFile = null;
						DriveFile dataFile = null;
						DriveFile pngFile = null;

						// For "com.x.json" the base is "com.x", matched exactly against
						// "com.x.apk", "com.x.tar.gz" and "com.x.png"; the break is reached only
						// on a file matching none of the three after all three are found.
						for (DriveFile file : mDriveFiles) {
							if (file.title.equals(fileWord + ".apk")) {
								apkFile = file;
								continue;
							}
							if (file.title.equals(fileWord + ".tar.gz")) {
								dataFile = file;
								continue;
							}
							if (file.title.equals(fileWord + ".png")) {
								pngFile = file;
								continue;
							}
							if (apkFile != null && dataFile != null
									&& pngFile != null)
								break;
						}

						// An entry without an APK on Drive is skipped even when its JSON and
						// archive exist.
						if (apkFile != null) {
							// The cached JSON is overwritten on each listing.
							File dest = new File(cacheDir, fileWord + ".json");
							boolean ok = false;
							try {
								ok = DriveHelper.downloadFile(mService,
										jsonFile.downloadUrl, dest);
							} catch (IOException e) {
								Log.e(TAG, "Failed downloading JSON from Drive",
										e);
							}

							if (ok) {
								String jsonData = FileUtils.readFile(dest);
								if (jsonData != null) {
									try {
										// Any missing key throws JSONException, which logs and
										// skips just this entry while the loop continues.
										JSONObject json = new JSONObject(
												jsonData);
										String packageName = json
												.getString("package_name");
										String label = json.getString("label");
										String versionName = json
												.getString("version_name");
										int versionCode = json
												.getInt("version_code");
										boolean isSystemApp = json
												.getBoolean("system");
										boolean hasApkBackup = apkFile != null;
										boolean hasDataBackup = dataFile != null;
										// Counts only the APK and archive, so a 1000-byte APK plus
										// a 500-byte archive gives 1500; icon and JSON sizes are
										// left out.
										long size = 0;
										if (apkFile != null)
											size += apkFile.size;
										if (dataFile != null)
											size += dataFile.size;
										long lastModified = apkFile.modifiedDate;
										// Slots are APK, archive, icon, JSON, the same order
										// restore reads and upload fills.
										String[] downloadUrls = new String[4];

										CloudApp.DriveCloudApp data = new CloudApp.DriveCloudApp();
										data.apk = apkFile;
										data.tarGz = dataFile;
										data.png = pngFile;
										data.json = jsonFile;

										CloudApp cloudApp = new CloudApp();

										if (apkFile != null) {
											downloadUrls[0] = apkFile.downloadUrl;
											cloudApp.apkPath = apkFile.fileId;
										}

										if (dataFile != null) {
											downloadUrls[1] = dataFile.downloadUrl;
											cloudApp.tarPath = dataFile.fileId;
										}

										if (pngFile != null) {
											downloadUrls[2] = pngFile.downloadUrl;
											cloudApp.iconPath = pngFile.fileId;
										}

										if (jsonFile != null) {
											downloadUrls[3] = jsonFile.downloadUrl;
											cloudApp.jsonPath = jsonFile.fileId;
										}

										cloudApp.cloudService = CloudApp.CloudService.GoogleDrive;
										cloudApp.label = label;
										cloudApp.packageName = packageName;
										cloudApp.versionName = versionName;
										cloudApp.versionCode = versionCode;
										cloudApp.isSystemApp = isSystemApp;
										cloudApp.hasApkBackup = hasApkBackup;
										cloudApp.hasDataBackup = hasDataBackup;
										cloudApp.size = size;
										cloudApp.data = data;
										cloudApp.lastModified = lastModified;
										cloudApp.downloadUrls = downloadUrls;
										// The cache is keyed by the base name taken from the file
										// title.
										cloudApp.icon = iconCache
												.get(r, fileWord);

										// The icon is loaded only on a cache miss and only when
										// the caller asked for icons.
										if (includeIcon && cloudApp.icon == null) {
											cloudApp.loadIcon(mContext);
										}

										onAddedCloudApp(listener, cloudApp);

										cloudApps.add(cloudApp);
									} catch (JSONException e) {
										Log.e(TAG,
												"Failed parsing JSON for "
														+ fileWord, e);
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops the scan, but apps collected so far are still reported and
			// returned.
			Log.e(TAG, "Error reading Drive", e);
		}

		onFinishedListingDrive(listener, cloudApps);

		return cloudApps;
	}

	/**
	 * Returns {apkInstalled, tarInstalled}. It downloads into the normal local backup paths. If
	 * the APK download returns false, the APK is not installed, and the data restore, cleanup of
	 * new files and finished callback still happen.
	 */
	public boolean[] restore(CloudApp cloudApp, OnCloudAppRestoreListener listener) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		File apkBackup = AppUtils.getApkBackupFile(prefs,
				cloudApp.isSystemApp, cloudApp.packageName);
		File tarBackup = AppUtils.getTarGzBackupFile(prefs,
				cloudApp.packageName);

		// Existence is recorded before downloading so cleanup removes only files this restore
		// created, and the broadcast fires only for a newly created APK.
		boolean apkExists = apkBackup.exists();
		boolean tarExists = tarBackup.exists();

		boolean apkInstalled = false;
		boolean tarInstalled = false;

		String apkUrl = cloudApp.downloadUrls[0];
		String tarUrl = cloudApp.downloadUrls[1];

		onStartCloudRestore(listener, cloudApp);

		if (cloudApp.hasApkBackup) {
			try {// Download APK
				File parent = apkBackup.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				boolean downloaded = DriveHelper.downloadFile(mService, apkUrl,
						apkBackup);
				if (downloaded) {
					// The install result decides the first return value, but the installed
					// callback is posted whenever the download succeeded.
					apkInstalled = AppUtils
							.installApkWithRoot(apkBackup.getAbsolutePath())
							.success();

					onInstallApkFromCloud(listener, cloudApp);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed restoring " + cloudApp.apkPath, e);
			}
		}

		if (cloudApp.hasDataBackup) {
			try {// Download TAR.GZ
				File parent = tarBackup.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				boolean downloaded = DriveHelper.downloadFile(mService, tarUrl,
						tarBackup);
				if (downloaded) {
					tarInstalled = AppUtils.restoreTarGz(mContext, tarBackup)
							.success();
					try {// Fix permissions of the restored data
						// A package that cannot be found skips the permission fix silently, and
						// the data callback still fires.
						Thread.sleep(100);
						PackageInfo packageInfo = mContext.getPackageManager()
								.getPackageInfo(cloudApp.packageName, 0);
						AppInfo appInfo = new AppInfo(packageInfo);
						AppUtils.fixPermissionsWithRoot(mContext, appInfo);
					} catch (PackageManager.NameNotFoundException | InterruptedException e) {
					}
					onRestoreDataFromCloud(listener, cloudApp);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed restoring " + cloudApp.apkPath, e);
			}
		}
		
		// Backups that existed before the restore are always kept; new ones are removed unless the
		// save-when-restoring flag is set.
		if(!CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING) {
			if(!apkExists)
				apkBackup.delete();
			if(!tarExists)
				tarBackup.delete();
		}
		
		// Reached only when the new APK was kept, which announces it as a local backup.
		if(!apkExists && apkBackup.exists())
			mCloudHelper.sendBackupCompleteBroadcast(apkBackup);
		
		onFinishCloudRestore(listener, cloudApp);

		return new boolean[] { apkInstalled, tarInstalled };
	}

	/**
	 * Uses the static flags last set by a constructor.
	 */
	public void upload(AppInfo appInfo) {
		upload(appInfo, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, CloudAppHelper.UPLOAD_APPLICATION_DATA, null);
	}
	
	public void upload(AppInfo appInfo, CloudAppHelper.OnUploadListener onUploadListener) {
		upload(appInfo, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, CloudAppHelper.UPLOAD_APPLICATION_DATA, onUploadListener);
	}
	
	public void upload(AppInfo appInfo, boolean deleteAfterUpload,
			boolean uploadAppData) {
		upload(appInfo, deleteAfterUpload, uploadAppData, null);
	}

	public void upload(final AppInfo appInfo, boolean deleteAfterUpload,
			boolean uploadAppData, CloudAppHelper.OnUploadListener onUploadListener) {
		
		// Slot order APK, archive, icon, JSON is shared by files, driveFiles and the CloudApp
		// built for the broadcast.
		String[] names = new String[] { 
				appInfo.packageName + ".apk",
				appInfo.packageName + ".tar.gz", 
				appInfo.packageName + ".png",
				appInfo.packageName + ".json",
		};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final File apk = appInfo.getApkBackupFile(prefs);
		final File data = appInfo.getDataBackupFile(prefs);
		final File png = new File(TEMP_DIR, names[2]);
		final File json = new File(TEMP_DIR, names[3]);
		File[] files = new File[] { apk, data, png, json };

		final DriveFile[] driveFiles = new DriveFile[names.length];

		boolean apkBackedUp = false;
		boolean uploadSuccess = false;
		boolean cut = false;
		// Captured before any backup runs, so cleanup deletes only an archive created by this
		// call.
		final boolean dataExists = data.exists();

		// Removal of local files is decided by the static flag rather than the deleteAfterUpload
		// argument, and only when no APK backup existed beforehand.
		if (CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD && !apk.exists()) {
			cut = true;
		}
		
		CloudAppHelper.onStartUpload(onUploadListener, appInfo, files);
		
		// If the APK backup fails, the method reports failure and returns before the temp icon and
		// JSON are written or deleted.
		if (!apk.exists()) {
			boolean success = AppUtils.backupApk(mContext, appInfo, apk)
					.success();
			// A failed APK backup reports a failed finish and returns without removing temp
			// files.
			if (!success) {
				CloudAppHelper.onFinishedUpload(onUploadListener, appInfo, false);
				return;
			}
			apkBackedUp = true;
		}

		// The result of the data backup is not checked; if no archive is produced, the upload loop
		// finds no file and skips that slot.
		if (!data.exists() && uploadAppData) {
			AppUtils.backupAppDataToTarGz(mContext, appInfo, data, true,
					new String[0]);
		}
		
		// Announces a freshly made APK as a local backup only when the caller keeps local copies.
		if(apkBackedUp && !deleteAfterUpload)
			mCloudHelper.sendBackupCompleteBroadcast(apk);
		
		// An icon left in the temp folder is reused; the JSON is rewritten every time.
		if(!png.exists())
			mCloudHelper.saveAppIconToFile(appInfo, png);
		
		mCloudHelper.saveAppDataToJSON(appInfo, json);

		try {
			String jroid = DriveHelper.createValdaZaAppsFolder(mService);

			if (jroid != null) {
				synchronized (DriveBackupUtil.class) {
					mDriveFiles = DriveHelper.getFiles(mService, jroid);
				}
				if (mDriveFiles != null) {
					// Titles are matched exactly, and a later duplicate title overwrites an
					// earlier match.
					for (DriveFile file : mDriveFiles)
						for (int i = 0; i < names.length; i++) {
							if (file.title.equals(names[i])) {
								driveFiles[i] = file;
							}
						}

					for (int i = 0; i < names.length; i++) {
						// Progress is reported with a 1-based index for every slot, including ones
						// skipped below.
						CloudAppHelper.onStartUploadingFile(onUploadListener, files[i], i + 1);
						if (files[i].exists()) {
							// Compares by reference to detect the data slot.
							if(files[i] == data && !uploadAppData)
								continue;
							// An existing Drive file with the same title is updated in place;
							// otherwise a new file is inserted into the folder. Either way the
							// returned DriveFile replaces the slot.
							if (driveFiles[i] == null) {
								driveFiles[i] = DriveHelper.insertFile(mService, jroid,
										files[i]);
							} else {
								final DriveFile file = driveFiles[i];
								driveFiles[i] = DriveHelper.updateFile(mService,
										file.fileId, file.title,
										file.description, file.mimeType,
										files[i].getAbsolutePath(), false);
							}
						}
					}
					
					// Runs on the handler thread, reading driveFiles after the loop; a slot not
					// uploaded keeps its earlier Drive entry or stays null.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CloudApp cloudApp = CloudApp.convertAppInfoToDropboxApp(mContext, appInfo);
							cloudApp.cloudService = CloudApp.CloudService.GoogleDrive;
							CloudApp.DriveCloudApp data = new CloudApp.DriveCloudApp();
							data.apk = driveFiles[0];
							data.tarGz = driveFiles[1];
							data.png = driveFiles[2];
							data.json = driveFiles[3];
							String[] urls = new String[4];
							if (data.apk != null) {
								urls[0] = data.apk.downloadUrl;
								cloudApp.apkPath = data.apk.fileId;
							}

							if (data.tarGz != null) {
								urls[1] = data.tarGz.downloadUrl;
								cloudApp.tarPath = data.tarGz.fileId;
							}

							if (data.png != null) {
								urls[2] = data.png.downloadUrl;
								cloudApp.iconPath = data.png.fileId;
							}

							if (data.json != null) {
								urls[3] = data.json.downloadUrl;
								cloudApp.jsonPath = data.json.fileId;
							}
							cloudApp.downloadUrls = urls;
            				Intent uploadIntent = new Intent();
            				uploadIntent.setAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
            				uploadIntent.putExtra("appinfo", appInfo);
            				uploadIntent.putExtra("cloud_apps", cloudApp);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(uploadIntent);
						}
					});
					// True only when the folder id and file list were non-null and the loop
					// finished without an IOException.
					uploadSuccess = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Temp files are removed on every path that reaches here, whether or not the upload
		// succeeded.
		png.delete();
		json.delete();
		if (cut) {
			apk.delete();
			if (!dataExists)
				data.delete();
		}
		CloudAppHelper.onFinishedUpload(onUploadListener, appInfo, uploadSuccess);
	}

}
