package com.valdaza.apps.app.manager.types;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppStats;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.AppUtils.BackupType;
import com.valdaza.apps.app.manager.util.AppUtils.InstallLocation;
import com.valdaza.apps.app.manager.util.InvalidApkException;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Wraps a package's PackageInfo and caches values derived from it; -1 for sizes and null for
 * Boolean or String fields mean "not loaded yet".
 */
public class AppInfo implements Parcelable {

    private static final String TAG = "AppInfo";
    public static final String DATE_FORMAT = "MMM dd, yyyy KK:mm:ss a";
    public ApplicationInfo applicationInfo;
    private File apkBackupFile;
    private long apkSize = -1;
    public String packageName;
    private Drawable appIcon;
    private long lastModified = -1;
    private String lastModifiedDate;
    public String apkPath;
    public String dataDir;
    private Boolean isSystemApp;
    private Boolean isSysBackup;
    private Boolean isUserBackup;
    private String appName;
    public boolean isChecked;
    private long dataSize = -1;
    private long cacheSize = -1;
    private long appSize = -1;
    private long dexSize = -1;
    private String dexPath;
    private Boolean loadedDexPath;
    public PackageInfo packageInfo;
    public boolean isFromFile;
    private Boolean isFrozen;
    private Drawable frozenIcon;

    private Boolean isPrivateApp;
    private long totalSize = -1;

    private Boolean isInstalledToExternalStorage;
    private Boolean isBackup;
    private String appSizeStr;
    private File tarBackupFile;
    private String versionName;
    private String displayVersion;
    private InstallLocation installLocation;

    /**
     * Only packageInfo crosses the parcel, so cached sizes, icons, checked state and isFromFile
     * are rebuilt or lost on the receiving side.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        public AppInfo createFromParcel(Parcel source) {
            PackageInfo packageInfo = source.readParcelable(AppInfo.class
                    .getClassLoader());
            return new AppInfo(packageInfo);
        }

        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public AppInfo(Context context, String packageName)
            throws NameNotFoundException {
        this(context.getPackageManager(), packageName, 0);
    }

    public AppInfo(Context context, String packageName, int flags)
            throws NameNotFoundException {
        this(context.getPackageManager().getPackageInfo(packageName, flags));
    }

    public AppInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        applicationInfo = packageInfo.applicationInfo;
        packageName = packageInfo.packageName;
        apkPath = packageInfo.applicationInfo.sourceDir;
        dataDir = packageInfo.applicationInfo.dataDir;
    }

    public AppInfo(PackageManager pkgMgr, File packageFile)
            throws InvalidApkException {
        this(pkgMgr, packageFile, 0);
    }

    public AppInfo(PackageManager pkgMgr, File packageFile, int flags)
            throws InvalidApkException {
        this(AppLoader.getPackageArchiveInfo(pkgMgr, packageFile, flags));
        isFromFile = true;
    }

    public AppInfo(PackageManager pkgMgr, String packageName)
            throws NameNotFoundException {
        this(pkgMgr, packageName, 0);
    }

    public AppInfo(PackageManager pkgMgr, String packageName, int flags)
            throws NameNotFoundException {
        this(pkgMgr.getPackageInfo(packageName, flags));
    }

    /**
     * Reset to -1 so the next getter recomputes. appSize and the cached size string are not
     * cleared here and keep their old values.
     */
    public void clearSizes() {
        apkSize = -1;
        dexSize = -1;
        dataSize = -1;
        cacheSize = -1;
        totalSize = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The path is cached on first call, so a later change to the backup directory preference has
     * no effect on this instance.
     */
    public File getApkBackupFile(SharedPreferences pref) {
        if (apkBackupFile == null) {
            String backupDir = AppUtils.getBackupDir(pref);
            if (isSystemApp()) {
                File backupDirFile = new File(backupDir
                        + "/App_Backups/system_apps");
                apkBackupFile = new File(backupDirFile, packageName + ".apk");
            } else {
                File backupDirFile = new File(backupDir
                        + "/App_Backups/user_apps");
                apkBackupFile = new File(backupDirFile, packageName + ".apk");
            }
        }
        return apkBackupFile;
    }

    public long getApkSize() {
        if (apkSize == -1) {
            apkSize = AppStats.getApkSize(apkPath);
        }
        return apkSize;
    }

    /**
     * Get the cached app icon. If it has not been loaded yet then loadAppIcon
     * should be called.
     * 
     * @return The AppInfo's icon
     */
    public Drawable getAppIcon() {
        return appIcon;
    }

    /**
     * Get the cached app icon if already loaded, otherwise loads and caches the
     * icon and then returns.
     * 
     * @return The AppInfo's icon
     */
    public Drawable getAppIcon(Context context) {
        if (appIcon == null) {
            loadAppIcon(context);
        }
        return appIcon;
    }

    /**
     * Get the cached app icon if already loaded, otherwise loads and caches the
     * icon and then returns.
     * 
     * @return The AppInfo's icon
     */
    public Drawable getAppIcon(Resources res, PackageManager pm) {
        if (appIcon == null) {
            loadAppIcon(res, pm);
        }
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Get the cached app name if already loaded, otherwise loads and caches the
     * name and then returns.
     * 
     * @return The AppInfo's name
     */
    public String getAppName(PackageManager pm) {
        if (appName == null) {
            loadAppName(pm);
        }
        return appName;
    }

    /**
     * Cached sum of APK and code sizes, for example 4,000,000 + 1,000,000 = 5,000,000 bytes.
     */
    public long getAppSize() {
        if (appSize == -1) {
            appSize = getApkSize() + getDexSize();
        }
        return appSize;
    }

    /**
     * Backups show the size of their backup files on disk, and installed apps show APK plus code
     * size. The string is cached once.
     */
    public String getAppSizeStr(Context context) {
        if (appSizeStr == null) {
            if (isBackup()) {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(context);
                appSizeStr = Formatter.formatFileSize(context,
                        getBackupSize(pref));
            } else {
                appSizeStr = Formatter.formatFileSize(context, getAppSize());
            }
        }
        return appSizeStr;
    }

    /**
     * Get the size of AppInfo's backup files created from App Manager
     * 
     * @param pref
     *            Used to determine the backup storage directory
     * @return the total package backup size
     */
    public long getBackupSize(SharedPreferences pref) {
        long size = 0;
        File apkFile = getApkBackupFile(pref);
        File dataFile = getDataBackupFile(pref);
        if (apkFile.exists()) {
            size += apkFile.length();
        }
        if (dataFile.exists()) {
            size += dataFile.length();
        }
        return size;
    }

    /**
     * Get the type of backup that exists for this app
     * 
     * @param context
     *            A Context needed to create {@code SharedPreferences} object
     * @return an instance of {@link BackupType}
     */
    public BackupType getBackupType(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getBackupType(pref);
    }

    public BackupType getBackupType(SharedPreferences pref) {
        File apkFile = getApkBackupFile(pref);
        File dataFile = getDataBackupFile(pref);
        boolean hasApk = apkFile.exists();
        boolean hasData = dataFile.exists();

        // A data archive with no APK still gives None; only the APK decides whether a backup
        // exists.
        if (hasApk && hasData)
            return BackupType.Apk_and_Data;
        else if (hasApk)
            return BackupType.Apk;
        else
            return BackupType.None;
    }

    public long getCacheSize(Context context) {
        if (cacheSize == -1) {
            cacheSize = AppStats.getCacheSize(dataDir);
        }
        return cacheSize;
    }

    /**
     * Data backups share one app_data folder for system and user apps, unlike the APK backups.
     */
    public File getDataBackupFile(SharedPreferences pref) {
        if (tarBackupFile == null) {
            String backupDir = AppUtils.getBackupDir(pref);
            File backupDirFile = new File(backupDir + "/App_Backups/app_data");
            String backupFile = packageName + ".tar.gz";
            tarBackupFile = new File(backupDirFile, backupFile);
        }
        return tarBackupFile;
    }

    public String getDataDir() {
        // The fallback path is used only here; the size getters read the dataDir field directly
        // and do not call this.
        if (dataDir == null) {
            dataDir = "/data/data/" + packageName;
        }
        return dataDir;
    }

    /**
     * Cache is taken out of the raw data size, for example 10,000,000 - 2,000,000 = 8,000,000
     * bytes. A zero data size is left at 0 so the result cannot go negative.
     */
    public long getDataSize(Context context) {
        if (dataSize == -1) {
            dataSize = AppStats.getDataSize(dataDir);
            long cacheSize = getCacheSize(context);
            if (dataSize != 0) {
                dataSize = dataSize - cacheSize;
            }
        }
        return dataSize;
    }

    public String getDexPath() {
        // The Boolean flag records that a lookup was made, so a null dexPath after a failed lookup
        // is not searched again.
        if (loadedDexPath == null) {
            loadedDexPath = true;
            File odexFile = AppUtils.getDexFile(apkPath);
            if (odexFile != null) {
                dexPath = odexFile.getAbsolutePath();
            }
        }
        return dexPath;
    }

    public long getDexSize() {
        if (dexSize == -1) {
            dexSize = AppStats.getCodeSize(apkPath);
        }
        return dexSize;
    }

    /**
     * Get the cached app's frozen icon. (a grayscaled app icon) If it has not
     * been loaded yet then loadFrozenIcon should be called.
     * 
     * @return The AppInfo's icon
     * @see #loadFrozenIcon(Context)
     */
    public Drawable getFrozenIcon() {
        return frozenIcon;
    }

    /**
     * Get the cached app's frozen icon. (a grayscaled app icon) If it has not
     * been loaded yet then loadFrozenIcon will be called.
     * 
     * @return The AppInfo's icon
     * @see #loadFrozenIcon(Context)
     */
    public Drawable getFrozenIcon(Context context) {
        if (frozenIcon == null) {
            loadFrozenIcon(context);
        }
        return frozenIcon;
    }

    /**
     * Get the cached app's frozen icon. (a grayscaled app icon) If it has not
     * been loaded yet then loadFrozenIcon will be called.
     * 
     * @return The AppInfo's icon
     * @see #loadFrozenIcon(Resources, PackageManager)
     */
    public Drawable getFrozenIcon(Resources res, PackageManager pm) {
        if (frozenIcon == null) {
            loadFrozenIcon(res, pm);
        }
        return frozenIcon;
    }

    public String getFullVersionName() {
        return packageInfo.versionName;
    }

    /**
     * Determine if app is installed on internal or external (sdcard) storage
     * 
     * @return the app's install location
     */
    public InstallLocation getInstallLocation(Context context) {
        if (installLocation == null) {
            loadInstallLocation(context);
        }
        return installLocation;
    }

    /**
     * Get the last modified time of the package as a long value. Call
     * {@link #loadLastModified()} to refresh the cached value.
     * 
     * @return Last modified time
     */
    @TargetApi(9)
    public long getLastModified() {
        if (lastModified == -1)
            loadLastModified();
        return lastModified;
    }

    public String getLastModifiedDate() {
        if (lastModifiedDate == null) {
            loadLastModifiedDate();
        }
        return lastModifiedDate;
    }

    /**
     * Get the last modified date of the package as a string. Call
     * {@link #loadLastModifiedDate(String)} to refresh the cached date.
     * 
     * @return Last modified date
     */
    public String getLastModifiedDate(String dateFormat) {
        // A new formatter is built on each call and the result is not cached; only
        // loadLastModifiedDate stores it.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(getLastModified());
    }

    public String getShortVersionName() {
        if (displayVersion == null) {
            displayVersion = AppUtils.getShortDisplayVersionName(packageInfo);
        }
        return displayVersion;
    }

    /**
     * Code, data and cache are added together. Because getDataSize already took the cache out, the
     * cache is counted only once here.
     */
    public long getTotalSize(Context context) {
        if (totalSize == -1) {
            totalSize = getAppSize() + getDataSize(context)
                    + getCacheSize(context);
        }
        return totalSize;
    }

    public int getUid(PackageManager pm) {
        int uid = applicationInfo.uid;
        // A uid of 0 or -1 is read as unknown and looked up again. If the package is not
        // installed, the original value is returned.
        if (uid == -1 || uid == 0) {
            try {
                uid = pm.getApplicationInfo(packageName, 0).uid;
            } catch (NameNotFoundException e) {
            }
        }
        return uid;
    }

    public String getUidStr(PackageManager pm) {
        return Integer.toString(getUid(pm));
    }

    public String getVersionName() {
        if (versionName == null) {
            loadVersionName();
        }
        return versionName;
    }

    public boolean hasOdexFile() {
        return AppUtils.getOdexFile(apkPath).exists();
    }

    /**
     * Returns whether or not the AppInfo was created from a backup
     * 
     * @return true if the app's apk is an App Manager backup package
     */
    public boolean isBackup() {
        if (isBackup == null) {
            // Any APK path that contains the App_Backups folder counts as a backup. The check is
            // on the path only.
            if (apkPath.contains("/App_Backups")) {
                isBackup = true;
            } else {
                isBackup = false;
            }
        }
        return isBackup;
    }

    public Boolean isFrozen() {
        return isFrozen;
    }

    public boolean isFrozen(PackageManager pm) {
        if (isFrozen == null) {
            loadIsFrozen(pm);
        }
        // Unboxing here is safe because loadIsFrozen always assigns a value.
        return isFrozen;
    }

    public boolean isInstalledToExternalStorage() {
        if (isInstalledToExternalStorage == null) {
            isInstalledToExternalStorage = ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
        }
        return isInstalledToExternalStorage;
    }

    /**
     * Determine if the app is a private app
     * 
     * @return true if the app's apk can not be read (backup or normal)
     */
    public boolean isPrivateApp() {
        if (isPrivateApp == null) {
            isPrivateApp = !(new File(apkPath).canRead());
        }
        return isPrivateApp;
    }

    public boolean isSysBackup() {
        if (isSysBackup == null) {
            isSysBackup = apkPath.contains("/App_Backups/system_apps");
        }
        return isSysBackup;
    }

    public boolean isSystemApp() {
        if (isSystemApp == null) {
            // For a backup, being a system app is decided by the backup folder, not by the flags
            // of the archive.
            if (isBackup()) {
                isSystemApp = apkPath.contains("/App_Backups/system_apps");
            } else {
                isSystemApp = ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            }
        }
        return isSystemApp;
    }

    public boolean isUserBackup() {
        if (isUserBackup == null) {
            isUserBackup = apkPath.contains("/App_Backups/user_apps");
        }
        return isUserBackup;
    }

    /**
     * Load the app's icon and cache for later access with getAppIcon. Uses
     * AppIconCache to load icons if previously cached.
     * 
     * @param context
     *            for accessing Resources and PackageManager
     * @return the app's icon
     */
    public Drawable loadAppIcon(Context context) {
        return loadAppIcon(context.getResources(), context.getPackageManager());
    }

    /**
     * The bitmap cache is shared by package name. On a miss, the icon is loaded and stored there
     * for other instances.
     */
    public Drawable loadAppIcon(Resources res, PackageManager pm) {
        AppIconCache appIconCache = AppIconCache.sAppIconCache;
        Bitmap bitmap = appIconCache.get(packageName);

        if (bitmap != null) {
            appIcon = new BitmapDrawable(res, bitmap);
        } else {
            appIcon = AppIcon.loadAppIcon(res, pm, applicationInfo);
            appIconCache.put(packageName, appIcon);
        }

        return appIcon;
    }

    /**
     * Load the app's name, cache and return.
     * 
     * @param pm
     *            a PackageManager needed to load the app's label
     * @return the app's name
     */
    public String loadAppName(PackageManager pm) {
        appName = applicationInfo.loadLabel(pm).toString();
        return appName;
    }

    /**
     * Load the app's frozen icon. (a grayscaled app icon)<br>
     * <b>Use getFrozenIcon to access the app's frozen icon later.
     * 
     * @param context
     *            for accessing Resources and PackageManager
     * @return the app's frozen icon (a grayscaled app icon)
     */
    public Drawable loadFrozenIcon(Context context) {
        return loadFrozenIcon(context.getResources(), context.getPackageManager());
    }

    /**
     * Load the app's frozen icon. (a grayscaled app icon)<br>
     * <b>Use getFrozenIcon to access the app's frozen icon later.
     * 
     * @param res
     *            for accessing Resources
     * @param pm
     *            for accessing PackageManager
     * @return the app's frozen icon (a grayscaled app icon)
     */
    public Drawable loadFrozenIcon(Resources res, PackageManager pm) {
        try {
            String key = packageName + "::frozen";
            // Even when a cached frozen icon is found, it is replaced below by a newly built
            // grayscale icon.
            Drawable d = AppIconCache.sAppIconCache.get(res, key);
            if (d != null) {
                frozenIcon = d;
            }
            // The cast requires the app icon to be a BitmapDrawable. Any other type is caught
            // below, and frozenIcon keeps its previous value.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getAppIcon(res, pm);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmap = AppIcon.toGrayscale(bitmap);
            frozenIcon = new BitmapDrawable(res, bitmap);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error loading frozen icon for " + packageName);
        } catch (Exception e) {
            Log.e(TAG, "Error loading frozen icon for " + packageName);
        }
        return frozenIcon;
    }

    /**
     * Determine if app is installed on internal or external (sdcard) storage
     * 
     * @return the app's install location
     */
    public InstallLocation loadInstallLocation(Context context) {
        installLocation = AppUtils.getInstallLocation(context, applicationInfo);
        return installLocation;
    }

    public boolean loadIsFrozen(PackageManager pm) {
        // A package read from an archive file is never treated as frozen.
        if (isFromFile) {
            isFrozen = false;
        } else {
            isFrozen = AppUtils.isPackageFrozen(packageInfo, pm);
        }
        return isFrozen;
    }

    /**
     * Get the last modified date of the package as a long value.
     * 
     * @return Last modified date
     */
    @TargetApi(9)
    public long loadLastModified() {
        // lastUpdateTime exists only from API 9. If it is missing or not positive, the APK file's
        // modification time is used.
        if (Build.VERSION.SDK_INT >= 9) {
            lastModified = packageInfo.lastUpdateTime;
        }
        if (lastModified <= 0)
            lastModified = new File(apkPath).lastModified();
        return lastModified;
    }

    /**
     * Load the last modified date of the package as a string and cache it for
     * later access with {@link #getLastModifiedDate()}
     * 
     * @return the last modified date
     */
    public String loadLastModifiedDate() {
        return loadLastModifiedDate(DATE_FORMAT);
    }

    /**
     * Load the last modified date of the package as a string and cache it for
     * later access with {@link #getLastModifiedDate()}
     * 
     * @return String
     */
    public String loadLastModifiedDate(String s) {
        lastModifiedDate = getLastModifiedDate(s);
        return lastModifiedDate;
    }

    public String loadVersionName() {
        versionName = AppUtils.getDisplayVersionName(packageInfo);
        return versionName;
    }

    /**
     * Set the app's icon for later access
     * 
     * @param appIcon
     *            the app's icon
     */
    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Set the app's frozen icon for later access
     * 
     * @param frozenIcon
     *            the app's frozen icon
     */
    public void setFrozenIcon(Drawable frozenIcon) {
        this.frozenIcon = frozenIcon;
    }

    public void setIsFromFile(boolean b) {
        isFromFile = b;
    }

    public void setIsFrozen(Boolean isFrozen) {
        this.isFrozen = isFrozen;
    }

    public void toggleChecked() {
        isChecked = !isChecked;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Must stay in step with CREATOR, which reads back exactly this one parcelable.
        dest.writeParcelable(packageInfo, 0);
    }

}
