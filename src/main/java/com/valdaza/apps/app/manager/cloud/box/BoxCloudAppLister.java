/*
 * Lists app backups kept in a Box.com backup folder. list makes sure the folder exists, fetches a
 * one-level listing, and groups files by package name: each .json file starts an entry that must
 * also have a matching .apk and may have a .tar.gz and a .png. Each entry's JSON is downloaded
 * into a local cache directory and parsed on its own thread into a CloudApp, which is reported by
 * onFound. A per-package download record and a once-only flag let the last thread to finish send
 * onFinished with the collected list.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.util.FileUtils;
import com.valdaza.apps.util.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxCloudAppLister {
	private static final String TAG = "Box.com";
	/**
	 * Static handler bound to the looper of the thread that first loads the class; onFound and
	 * onFinished are posted through it.
	 */
	static final Handler mHandler = new Handler();
	private BoxHelper mBoxHelper;
	private Context mContext;
	private BoxFolder mFolder;
	private File mBoxCacheDir;
	private List<CloudApp> mCloudApps;
	private AppIconCache mAppIconCache;
	/**
	 * Maps a package name to whether its JSON download has ended; a missing or false entry counts
	 * as still pending.
	 */
	private HashMap<String, Boolean> mDownloadHistory;
	private List<BoxAppInfo> mBoxAppList;
	private OnListCloudAppListener mOnListCloudAppListener;
	/**
	 * Once folder creation fails, later list calls fail at once without retrying.
	 */
	private boolean mFailedCreatingDir;
	private boolean mSentFinished;
	
	/**
	 * One backup entry: its package name, a four-slot array holding the JSON, APK, archive and
	 * icon files in that order (null where absent), and the local path its JSON is downloaded to.
	 */
	static class BoxAppInfo
	{
		public File jsonFile;
		public BoxFile[] boxFiles;
		public String packageName;
		
		public BoxAppInfo(String packageName, BoxFile[] boxFiles, File jsonFile) {
			this.packageName = packageName;
			this.boxFiles = boxFiles;
			this.jsonFile = jsonFile;
		}
	}
	
	public interface OnListCloudAppListener {
		public void onFound(CloudApp app);
		public void onFinished(List<CloudApp> list);
		public void onFailed();
	}

	public BoxCloudAppLister(BoxHelper helper) {
		mBoxHelper = helper;
		mContext = helper.getContext();
		mBoxCacheDir = new File(Helpers.getExternalCacheDir(mContext), "box.com");
		mAppIconCache = AppIconCache.getInstance();
		mDownloadHistory = new HashMap<>();
		mCloudApps = new ArrayList<>();
		mBoxCacheDir.mkdirs();
	}

	/**
	 * Check if there are any applications still downloading from Box.com.
	 * @return true if there is at least one
	 */
	private boolean isAnyStillDownloading() {

		// A missing or empty list counts as still downloading, so checkFinished cannot fire before
		// entries exist; loadCloudApps reports an empty folder itself.
		if (mBoxAppList == null || mBoxAppList.isEmpty()) {
			return true;
		} else {
			
			for (BoxAppInfo app : mBoxAppList) {
				Object o = mDownloadHistory.get(app.packageName);

				if (o == null || (o instanceof Boolean && !(Boolean) o)) return true;
			}

		}
		
		return false;
	}

	/**
	 * Send the finished callback once, when no app is still downloading.
	 */
	private void checkFinished() {
		synchronized (this) {
			// Several loader threads reach this at once, so the check and the set share one lock
			// and onFinished is posted at most once.
			if (mSentFinished || isAnyStillDownloading()) return;
			mSentFinished = true;
		}

		mHandler.post(new Runnable() {

			public void run() {
				mOnListCloudAppListener.onFinished(mCloudApps);
			}

		});
	}

	/**
	 * Load data for backups using JSON files.
	 * @param packageName the package name of the app.
	 */
	private void loadCloudApp(final String packageName, final File jsonFile, final BoxFile[] boxFiles) {

		new Thread() {

			public void run() {
				Looper.prepare();

				// A null read skips parsing, but the thread still reaches checkFinished below.
				String data = FileUtils.readFile(jsonFile);

				if (data != null) {

					try {
						BoxFile jsonFile = boxFiles[0];
						BoxFile apkFile = boxFiles[1];
						BoxFile tarGzFile = boxFiles[2];
						BoxFile iconFile = boxFiles[3];

						// The keys package_name, label, version_name, version_code and system are
						// all required; a missing one throws JSONException, which drops this app
						// with a log entry.
						JSONObject json = new JSONObject(data);
						String appPackageName = json.getString("package_name");
						String label = json.getString("label");
						String versionName = json.getString("version_name");
						int versionCode = json.getInt("version_code");
						boolean isSystemApp = json.getBoolean("system");
						boolean hasApkBackup = apkFile != null;
						boolean hasDataBackup = tarGzFile != null;
						// Size sums the APK and archive sizes, for example 4,000,000 plus
						// 1,500,000 gives 5,500,000 bytes; the icon and JSON are not counted.
						long size = 0;
						
						if (apkFile != null) {
							size += apkFile.getSize();
						}

						if (tarGzFile != null) {
							size += tarGzFile.getSize();
						}

						// apkFile is non-null here because loadCloudApps drops entries without an
						// APK, so its update time serves as the backup time.
						long lastModified = apkFile.getDAOUpdated();
						final CloudApp backup = new CloudApp();
						backup.cloudService = CloudApp.CloudService.Box;
						backup.label = label;
						backup.packageName = appPackageName;
						backup.versionName = versionName;
						backup.versionCode = versionCode;
						backup.isSystemApp = isSystemApp;
						backup.hasApkBackup = hasApkBackup;
						backup.hasDataBackup = hasDataBackup;
						backup.size = size;
						// This file array and the decimal id strings below are what BoxAppRestore
						// reads back to find the files to download.
						backup.data = boxFiles;
						backup.lastModified = lastModified;
						// The icon is looked up by the package name taken from the file name, not
						// the one in the JSON.
						backup.icon = mAppIconCache.get(mContext.getResources(), packageName);
						
						if (apkFile != null) {
							backup.apkPath = Long.toString(apkFile.getId());
							backup.apkSize = apkFile.getSize();
						}
						
						if (tarGzFile != null) {
							backup.tarPath = Long.toString(tarGzFile.getId());
							backup.tarSize = tarGzFile.getSize();
						}
						
						if (iconFile != null) {
							backup.iconPath = Long.toString(iconFile.getId());
							backup.pngSize = iconFile.getSize();
						}
						
						if (jsonFile != null) {
							backup.jsonPath = Long.toString(jsonFile.getId());
							backup.jsonSize = jsonFile.getSize();
						}
						
						// Loader threads run concurrently, so additions lock on the lister, which
						// is the same lock checkFinished uses.
						synchronized (BoxCloudAppLister.this) {
							mCloudApps.add(backup);
						}
						Log.d(TAG, "Added " + label + " to list");

						mHandler.post(new Runnable() {

							public void run() {
								mOnListCloudAppListener.onFound(backup);
							}

						});
					} catch (JSONException e) {
						Log.e(TAG, "Failed parsing JSON for " + packageName, e);
					}
					
				}
				
				checkFinished();

			}
			
		}.start();

	}

	/**
	 * Search the folder for files and add them to {@link #mBoxAppList} so each
	 * entry gets read.
	 * @param folder
	 */
	private void loadCloudApps(BoxFolder folder) {
		Iterator<? extends BoxFile> i = folder.getFilesInFolder().iterator();
		mBoxAppList = new ArrayList<>();
		
		while (i.hasNext()) {
			BoxFile file = i.next();

			// Only .json files start an entry; for example "com.example.notes.json" gives the
			// package name "com.example.notes".
			if (file.getFileName().endsWith(".json")) {
				String packageName;

				try {
					packageName = file.getFileName().substring(0, file.getFileName().length() - ".json".length());
				} catch (IndexOutOfBoundsException e) {
					continue;
				}

				BoxFile[] boxFiles = new BoxFile[4];
				boxFiles[0] = file;
				
				// The folder is scanned again for files named after that package; the early break
				// happens only on a non-matching file once all three companions have been found.
				for (BoxFile f : folder.getFilesInFolder()) {
					String fileName = f.getFileName();

					if (fileName.equals(packageName + ".apk")) {
						boxFiles[1] = f;
					} else if (fileName.equals(packageName + ".tar.gz")) {
						boxFiles[2] = f;
					} else if (fileName.equals(packageName + ".png")) {
						boxFiles[3] = f;
					} else if (boxFiles[1] != null && boxFiles[2] != null && boxFiles[3] != null) {
						break;
					}
					
				}
				
				// Entries without an APK are skipped, so every listed backup has at least an APK.
				if (boxFiles[1] == null) {
					Log.d(TAG, "APK file missing for " + packageName + " Box.com backup");
					continue;
				}
				
				File fakeJsonFile = new File(mBoxCacheDir, packageName + ".json");
				mBoxAppList.add(new BoxAppInfo(packageName, boxFiles, fakeJsonFile));
			}

		}

		// With no entries no loader runs, so onFinished is called here directly instead of being
		// posted.
		if (mBoxAppList.isEmpty()) {
			mOnListCloudAppListener.onFinished(mCloudApps);
		} else {
			
			for (BoxAppInfo boxApp : mBoxAppList) {
				readApp(boxApp);
			}

		}

	}

	/**
	 * Download the JSON file of an app backup and load it.
	 * @param boxApp the backup to read
	 */
	private void readApp(final BoxAppInfo boxApp) {
		Log.d(TAG, "Reading data for " + boxApp.packageName);

		mBoxHelper.getApi().download(mBoxHelper.getAuthToken(), boxApp.boxFiles[0].getId(), boxApp.jsonFile, null,
				new FileDownloadListener() {

					public void onComplete(String status) {
						// The package is marked done before the status is checked, whatever the
						// status, so checkFinished counts it as settled; only an ok status leads
						// to parsing.
						mDownloadHistory.put(boxApp.packageName, true);

						if (status.equals("download_ok")) {
							loadCloudApp(boxApp.packageName, boxApp.jsonFile, boxApp.boxFiles);
						} else if (status.equals("download_cancelled")) {
							checkFinished();
						}

					}

					// An I/O failure also settles the package, so the listing can still finish
					// without it.
					public void onIOException(IOException e) {
						mDownloadHistory.put(boxApp.packageName, true);
						checkFinished();
					}

					public void onProgress(long bytesDownloaded) {

					}
					
				});

	}

	/**
	 * List the app backups in the Box.com backup folder, creating the folder
	 * first if needed.
	 * @param listener
	 */
	public void list(final OnListCloudAppListener listener) {
		final Box api = mBoxHelper.getApi();
		final String authToken = mBoxHelper.getAuthToken();
		mOnListCloudAppListener = listener;

		// Goes ahead when the folder is known or creation has not yet failed; after a failure the
		// listener is told at once.
		if (mFolder != null || !mFailedCreatingDir) {
			
			if (mFolder == null) {
				// The backup folder is created at the account root (folder id 0); on success it is
				// stored and list runs again to take the listing branch.
				mBoxHelper.getApi().createFolder(mBoxHelper.getAuthToken(), 0, BoxAppBackup.BOX_BACKUP_FOLDER, false,
						new CreateFolderListener() {

					public void onComplete(BoxFolder result, String status) {
						Log.d(TAG, "Created " + BoxAppBackup.BOX_BACKUP_FOLDER + " on Box.com (status:" + status + ")");
						if (result == null) {
							mFailedCreatingDir = true;
							mOnListCloudAppListener.onFailed();
							return;
						}
						mFolder = result;
						list(mOnListCloudAppListener);
					}

					public void onIOException(IOException e) {
						Log.e(TAG, "Failed creating " + BoxAppBackup.BOX_BACKUP_FOLDER, e);
						mFailedCreatingDir = true;
						mOnListCloudAppListener.onFailed();
					}

				});
			} else {
				Log.d("Box.com", "Listing " + BoxAppBackup.BOX_BACKUP_FOLDER + " on Box.com ...");
				// A one-level listing of the folder; any status other than listing_ok is treated
				// as failure.
				api.getAccountTree(
						authToken,
						mFolder.getId(),
						new String[] { "onelevel", "show_path_ids", "show_path_names" }, new GetAccountTreeListener() {
							public void onComplete(BoxFolder result, String status) {
								Log.d("Box.com", "folder: " + (result != null ? result.getFolderName() : null) + " status: " + status);

								if (!status.equals("listing_ok")) {
									mOnListCloudAppListener.onFailed();
								} else {
									loadCloudApps(result);
								}

							}

							public void onIOException(IOException e) {
								Log.e("Box.com", "Failed listing " + BoxAppBackup.BOX_BACKUP_FOLDER, e);
								mOnListCloudAppListener.onFailed();
							}

						});
			}

		} else {
			listener.onFailed();
		}

	}
	
}
