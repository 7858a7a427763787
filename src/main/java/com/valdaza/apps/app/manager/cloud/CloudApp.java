/*
 * Holds one app backup stored on Dropbox, Box or Google Drive, with its metadata, per-service file
 * references and a lazily loaded icon. Dropbox entries can be built from a local AppInfo and point
 * at fixed paths under the Dropbox backup folder. Icons are looked up first in the shared
 * AppIconCache, then in a per-service file in the external cache directory, then downloaded from
 * the service, and finally replaced by the default app icon. Instances are passed as Parcelables,
 * so writeToParcel and CREATOR must write and read the same fields in the same order.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.ImageView;

import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.dropbox.client2.DropboxAPI;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveFile;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.util.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class CloudApp implements Parcelable {

	/**
	 * Orders by label ignoring case; every compared app needs a non-null label.
	 */
	public static final Comparator<CloudApp> CLOUD_APPNAME_COMPARATOR = new Comparator<CloudApp>() {
		@Override
		public int compare(CloudApp lhs, CloudApp rhs) {
			return lhs.label.compareToIgnoreCase(rhs.label);
		}
	};

	public static final String ACTION_UPLOADED_CLOUD_APP = "com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP";
	public static final String EXTRA_APPINFO = "appinfo";

	public static final String ACTION_DELETED_CLOUD_APP = "com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP";
	public static final String EXTRA_CLOUD_APP = "cloud_apps";

	public enum CloudService {
		Dropbox, Box, GoogleDrive;
	}

	/**
	 * Groups the four Drive files of one backup. The varargs constructor fills the fields only
	 * when exactly four files arrive, in the order apk, tar.gz, png, json; any other count leaves
	 * all four null.
	 */
	public static class DriveCloudApp {

		public DriveFile apk;
		public DriveFile tarGz;
		public DriveFile png;
		public DriveFile json;

		public DriveCloudApp() {
		}

		public DriveCloudApp(DriveFile... files) {
			if (files.length == 4) {
				this.apk = files[0];
				this.tarGz = files[1];
				this.png = files[2];
				this.json = files[3];
			}
		}
	}

	public CloudService cloudService;
	public Object data;
	public String label;
	public String packageName;
	public String versionName;
	public int versionCode;
	public boolean isSystemApp;
	public long size;
	public long lastModified;
	public Drawable icon;
	public boolean hasApkBackup;
	public boolean hasDataBackup;
	public String apkPath;
	public String tarPath;
	/**
	 * For Dropbox this is a remote path whose last segment names the cached icon file; for Box it
	 * is parsed as a numeric file id.
	 */
	public String iconPath;
	public String jsonPath;
	/**
	 * loadIconFromDrive reads this only when it holds exactly four entries, taking the icon URL
	 * from index 2.
	 */
	public String[] downloadUrls; // used by google drive
	public long apkSize;
	public long tarSize;
	public long pngSize;
	public long jsonSize;
	public boolean checked;

	/**
	 * Lazily built display strings; once set they are returned unchanged.
	 */
	private String sizeStr;
	private String dateStr;

	/**
	 * Formats size once with the platform's file-size formatter and reuses the string afterward.
	 */
	public String getSizeStr(Context context) {
		if (sizeStr == null) {
			sizeStr = Formatter.formatFileSize(context, size);
		}
		return sizeStr;
	}

	/**
	 * The default pattern gives the month abbreviation, day, year and a 12-hour clock (hours
	 * 00-11) with an AM/PM marker.
	 */
	public String getDateStr() {
		return getDateStr("MMM dd, yyyy KK:mm:ss a");
	}

	public String getDateStr(String format) {
		if (dateStr == null) {
			dateStr = new SimpleDateFormat(format).format(lastModified);
		}
		return dateStr;
	}

	/**
	 * Calls loadIcon only while no icon is held; because loadIcon falls back to the default app
	 * icon, later calls usually reuse the stored drawable.
	 */
	public Drawable getIcon(Context context) {
		if (icon == null) {
			loadIcon(context);
		}
		return icon;
	}

	/**
	 * Builds a Dropbox entry from a locally backed-up app. The backup flags reflect whether the
	 * local apk and data files exist. Remote paths are fixed under DropboxBackupUtil.BACKUP_DIR,
	 * e.g. package com.example.app gives BACKUP_DIR/com.example.app.apk, .tar.gz, .png and .json.
	 * lastModified is the time of conversion, not a file time.
	 */
	public static CloudApp convertAppInfoToDropboxApp(Context context, AppInfo appInfo) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final CloudApp app = new CloudApp();
		app.cloudService = CloudService.Dropbox;
		app.icon = appInfo.getAppIcon();
		app.label = appInfo.getAppName(context.getPackageManager());
		app.packageName = appInfo.packageName;
		app.versionName = appInfo.getVersionName();
		app.versionCode = appInfo.packageInfo.versionCode;
		app.isSystemApp = appInfo.isSystemApp();
		app.size = appInfo.getBackupSize(settings);
		app.lastModified = new Date().getTime();
		app.hasApkBackup = appInfo.getApkBackupFile(settings).exists();
		app.hasDataBackup = appInfo.getDataBackupFile(settings).exists();
		app.apkPath = DropboxBackupUtil.BACKUP_DIR + File.separator + appInfo.packageName + ".apk";
		app.tarPath = DropboxBackupUtil.BACKUP_DIR + File.separator + appInfo.packageName
				+ ".tar.gz";
		app.iconPath = DropboxBackupUtil.BACKUP_DIR + File.separator + appInfo.packageName
				+ ".png";
		app.jsonPath = DropboxBackupUtil.BACKUP_DIR + File.separator + appInfo.packageName
				+ ".json";
		// A backup size of 0 falls back to the installed app's size, so the entry shows the app's
		// own size instead.
		if (app.size == 0) {
			app.size = appInfo.getAppSize();
		}
		return app;
	}

	/**
	 * Tries the shared AppIconCache first and returns its drawable directly; otherwise it asks the
	 * loader for the entry's service. cloudService must be set, since the switch reads it.
	 */
	public Drawable loadIcon(Context context) {
		Drawable d = AppIconCache.getInstance().get(context, packageName);
		if (d != null) {
			return (this.icon = d);
		}
		switch (cloudService) {
			case Dropbox:
				icon = loadIconFromDropbox(context);
				break;
			case Box:
				icon = loadIconFromBox(context);
				break;
			case GoogleDrive:
				DriveHelper driveHelper = DriveHelper.getInstance(context);
				// Without a Drive helper no download is attempted and the default icon below is
				// used.
				if (driveHelper != null) {
					icon = loadIconFromDrive(driveHelper, context);
				}
				break;
		}
		// Every source failed or, for Box, is still downloading in the background, so the bundled
		// default icon fills in.
		if (icon == null) {
			icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
		}
		return icon;
	}

	/**
	 * Reads a cached copy named after the last segment of iconPath, e.g.
	 * /backup/com.example.app.png gives com.example.app.png in the dropbox cache folder. On a
	 * miss, and only while logged in, it fetches a 64x64 PNG thumbnail into that file and decodes
	 * it. Errors are dropped and give null.
	 */
	public Drawable loadIconFromDropbox(Context context) {
		Drawable icon = null;
		File cacheDir = Helpers.getExternalCacheDir(context);
		File dropboxCacheDir = new File(cacheDir, "dropbox");
		String iconPathName = iconPath.substring(iconPath.lastIndexOf("/") + 1);
		File iconCacheFile = new File(dropboxCacheDir, iconPathName);
		if (iconCacheFile.exists()) {
			try {
				icon = Drawable.createFromPath(iconCacheFile.getAbsolutePath());
			} catch (Exception e) {
			}
		}
		if (icon == null) {
			try {
				DropboxHelper helper = DropboxHelper.getInstance(context);
				if (helper.isLoggedIn()) {
					// The stream is closed in finally before decoding, so the file is complete and
					// the handle is released even if the thumbnail call throws.
					FileOutputStream fos = new FileOutputStream(iconCacheFile);
					try {
						helper.mApi.getThumbnail(iconPath, fos, DropboxAPI.ThumbSize.ICON_64x64,
								DropboxAPI.ThumbFormat.PNG, null);
					} finally {
						fos.close();
					}
					icon = Drawable.createFromPath(iconCacheFile.getAbsolutePath());
				}
			} catch (Exception e) {
			}
		}
		return icon;
	}

	/**
	 * The cache file is gdrive/<packageName>.png under the external cache directory; a failed
	 * download or decode returns null.
	 */
	public Drawable loadIconFromDrive(DriveHelper helper, Context context) {
		Drawable icon = null;
		File cacheDir = Helpers.getExternalCacheDir(context);
		File driveCacheDir = new File(cacheDir, "gdrive");
		File iconCacheFile = new File(driveCacheDir, packageName + ".png");
		if (iconCacheFile.exists()) {
			try {
				icon = Drawable.createFromPath(iconCacheFile.getAbsolutePath());
			} catch (Exception e) {
				Log.e("CloudApp", "Failed getting icon from cache for " + label, e);
			}
		}
		if (icon == null) {
			try {
				// A cached file that exists but did not decode is deleted before downloading
				// again; otherwise the folder is created so the download has a target.
				if (iconCacheFile.exists()) {
					iconCacheFile.delete();
				} else {
					iconCacheFile.getParentFile().mkdirs();
				}
				if (downloadUrls != null && downloadUrls.length == 4) {
					if (DriveHelper.downloadFile(helper, downloadUrls[2], iconCacheFile)) {
						icon = Drawable.createFromPath(iconCacheFile.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				Log.e("CloudApp", "Failed getting the icon for " + label + " on Drive", e);
			}
		}
		return icon;
	}

	public Drawable loadIconFromBox(final Context context) {
		return loadIconFromBox(context, null);
	}

	/**
	 * Box icons download asynchronously. When no cached file decodes and the user is logged in,
	 * this returns null; onComplete later stores the decoded icon in this object and, if given,
	 * pushes it to imageView. When logged out it returns the current icon or the default one.
	 */
	public Drawable loadIconFromBox(final Context context, final ImageView imageView) {
		Drawable icon = null;
		File cacheDir = Helpers.getExternalCacheDir(context);
		final File iconCacheFile = new File(new File(cacheDir, "box.com"), packageName + ".png");
		if (iconCacheFile.exists()) {
			try {
				icon = Drawable.createFromPath(iconCacheFile.getAbsolutePath());
			} catch (Exception e) {
				Log.e("CloudApp", "Failed getting icon from cache for " + label, e);
			}
		}
		if (icon == null) {
			try {
				final BoxHelper helper = new BoxHelper(context);
				if (!helper.isLoggedIn()) {
					if (this.icon != null) {
						icon = this.icon;
					} else {
						icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
					}
				} else {
					if (iconCacheFile.exists()) {
						iconCacheFile.delete();
					} else {
						iconCacheFile.getParentFile().mkdirs();
					}
					// For Box, iconPath holds the numeric file id, so a non-numeric value throws
					// here and is logged.
					helper.getApi().download(helper.getAuthToken(),
							Long.parseLong(iconPath), iconCacheFile, null,
							new FileDownloadListener() {

								@Override
								public void onProgress(long bytesDownloaded) {
								}

								@Override
								public void onIOException(IOException e) {
								}

								@Override
								public void onComplete(String status) {
									// Runs after the file is written. A failed decode still passes
									// null to imageView but leaves the held icon untouched.
									Drawable d = Drawable.createFromPath(iconCacheFile
											.getAbsolutePath());
									if (d != null) {
										CloudApp.this.icon = d;
									}
									if (imageView != null) {
										imageView.setImageDrawable(d);
									}
								}
							});
				}
			} catch (Exception e) {
				Log.e("CloudApp", "Failed getting the icon for " + label + " on Drive", e);
			}
		}
		return icon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match createFromParcel exactly. data, icon and the cached strings are
	 * not written, so a rebuilt instance reloads its icon on demand.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is sent by ordinal, so both sides must share the same CloudService order; a
		// null cloudService cannot be written.
		dest.writeInt(cloudService.ordinal());
		dest.writeString(label);
		dest.writeString(packageName);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeInt(isSystemApp ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(lastModified);
		dest.writeInt(hasApkBackup ? 1 : 0);
		dest.writeInt(hasDataBackup ? 1 : 0);
		dest.writeString(apkPath);
		dest.writeString(tarPath);
		dest.writeString(iconPath);
		dest.writeString(jsonPath);
		dest.writeInt(checked ? 1 : 0);
		// The count goes first and the array follows only when it is non-empty, e.g. 4 URLs write
		// 4 and then the array, while null or empty writes just 0. The reader mirrors this.
		dest.writeInt(downloadUrls != null ? downloadUrls.length : 0);
		if (downloadUrls != null && downloadUrls.length > 0) {
			dest.writeStringArray(downloadUrls);
		}
		dest.writeLong(apkSize);
		dest.writeLong(tarSize);
		dest.writeLong(pngSize);
		dest.writeLong(jsonSize);
	}

	public static final Parcelable.Creator<CloudApp> CREATOR = new Parcelable.Creator<CloudApp>() {
		public CloudApp createFromParcel(Parcel in) {
			CloudApp app = new CloudApp();
			app.cloudService = CloudService.values()[in.readInt()];
			app.label = in.readString();
			app.packageName = in.readString();
			app.versionName = in.readString();
			app.versionCode = in.readInt();
			app.isSystemApp = in.readInt() == 1;
			app.size = in.readLong();
			app.lastModified = in.readLong();
			app.hasApkBackup = in.readInt() == 1;
			app.hasDataBackup = in.readInt() == 1;
			app.apkPath = in.readString();
			app.tarPath = in.readString();
			app.iconPath = in.readString();
			app.jsonPath = in.readString();
			app.checked = in.readInt() == 1;
			// A count of zero leaves downloadUrls null, so an empty array on the sending side
			// arrives as null.
			final int numUrls = in.readInt();
			if (numUrls >= 1) {
				app.downloadUrls = new String[numUrls];
				in.readStringArray(app.downloadUrls);
			}
			app.apkSize = in.readLong();
			app.tarSize = in.readLong();
			app.pngSize = in.readLong();
			app.jsonSize = in.readLong();
			return app;
		}

		public CloudApp[] newArray(int size) {
			return new CloudApp[size];
		}
	};
}
