/*
 * Writes the local side of a cloud backup for one installed app: a small JSON file describing the
 * package and a PNG of its icon. It also announces a finished backup by broadcast. Static
 * forwarders pass upload events to an OnUploadListener by posting them to one shared Handler, so
 * listener methods run on that Handler's thread rather than on the uploading thread. An instance
 * fetches the PackageManager from its Context on first use and reuses it for labels, icons and
 * archive parsing.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.InvalidApkException;
import com.valdaza.apps.util.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CloudAppHelper {

    protected Context mContext;
    private PackageManager mPackageManager;

    /**
     * Process-wide switches: being static and non-final, a change made anywhere affects every
     * later upload; uploadToDrive, for one, passes DELETE_BACKUP_AFTER_UPLOAD straight through.
     */
    public static boolean DELETE_BACKUP_AFTER_UPLOAD = true;
    public static boolean SAVE_BACKUP_WHEN_RESTORING = false;
    public static boolean UPLOAD_APPLICATION_DATA = true;

    public static final String KEY_CREATE_LOCAL_BACKUP = "cloud_backups_local_backups";
    public static final String KEY_SAVE_WHEN_RESTORING = "cloud_backups_save_when_restoring";
    public static final String KEY_UPLOAD_APP_DATA = "cloud_backup_app_data";
    /**
     * Created with the no-argument constructor when the class is first initialized, so it binds to
     * that thread's Looper and everything posted here runs there; initializing the class first on
     * a thread without a Looper throws.
     */
    static final Handler mHandler = new Handler();
    private static final String TAG = "CloudAppHelper";
    public static final String ACTION_BACKUP_COMPLETE = "com.valdaza.apps.app.manager.actions.BACKUP_COMPLETE";
    public static final String EXTRA_APPINFO = "appinfo";

    public CloudAppHelper(Context context) {
        mContext = context;
    }

    /**
     * Creates missing parent directories before a file is opened for writing; a path with no
     * parent is left alone, and a failed mkdirs only surfaces when the stream is opened.
     */
    private static void createParent(File f) {
        final File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }


    /**
     * Each event forwarder does nothing for a null listener; otherwise it captures its arguments
     * in finals and posts the call, so the listener gets events in posting order, after the
     * forwarder has returned.
     */
    public static void onFinishedUpload(final OnUploadListener o,
            final AppInfo appInfo, final boolean success) {
        if (o != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    o.onFinished(appInfo, success);
                }
            });
        }
    }

    public static void onStartUpload(final OnUploadListener o,
            final AppInfo appInfo, final File[] files) {
        if (o != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    o.onStart(appInfo, files);
                }
            });
        }
    }

    public static void onStartUploadingFile(final OnUploadListener o,
            final File file, final int count) {
        if (o != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    o.onStartUploadFile(file, count);
                }
            });
        }
    }

    public static void onUploadProgressUpdate(final OnUploadListener o,
            final int progress) {
        if (o != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    o.onProgressUpdate(progress);
                }
            });
        }
    }

    public PackageManager getPackageManager() {
        if (mPackageManager == null) {
            mPackageManager = mContext.getPackageManager();
        }
        return mPackageManager;
    }

    /**
     * Gathers the five fields first, then writes one JSON object. On API level 11 exactly, it
     * streams through JsonWriter and returns true; an IOException there is logged, and execution
     * falls through to the hand-built fallback, which rewrites the whole file. Every other API
     * level goes straight to the fallback, whose result is what FileUtils.writeNewFile returns.
     */
    public boolean saveAppDataToJSON(AppInfo appInfo, File jsonFile) {
        String pkgName = appInfo.packageName;
        String appName = appInfo.getAppName(getPackageManager());
        String versionName = appInfo.packageInfo.versionName;
        int versionCode = appInfo.packageInfo.versionCode;
        boolean isSystemApp = appInfo.isSystemApp();
        createParent(jsonFile);
        if (Build.VERSION.SDK_INT == 11) {
            try {
                FileOutputStream fos = new FileOutputStream(jsonFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                JsonWriter writer = new JsonWriter(osw);
                writer.setIndent("\t");
                writer.beginObject();
                writer.name(JsonKeys.PACKAGE_NAME).value(pkgName);
                writer.name(JsonKeys.LABEL).value(appName);
                writer.name(JsonKeys.VERSION_NAME).value(versionName);
                writer.name(JsonKeys.VERSION_CODE).value(versionCode);
                writer.name(JsonKeys.SYSTEM).value(isSystemApp);
                writer.endObject();
                writer.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Failed writing data to " + jsonFile, e);
            }
        }
        // fallback
        StringBuilder sb = new StringBuilder();
        // Version code and system flag are written as bare number and boolean literals. Only the
        // three string fields are quoted; the label and version name, which may hold quotes or
        // backslashes, are escaped too.
        String JVERSION_CODE = Integer.toString(versionCode);
        String JSYSTEM = isSystemApp ? "true" : "false";
        sb.append("{\n\t\"" + JsonKeys.PACKAGE_NAME + "\": \"" + pkgName + "\",");
        sb.append("\n\t\"" + JsonKeys.LABEL + "\": " + JSONObject.quote(appName) + ",");
        sb.append("\n\t\"" + JsonKeys.VERSION_NAME + "\": " + JSONObject.quote(String.valueOf(versionName)) + ",");
        // With versionCode 42 and a non-system app, the tail reads "version_code": 42, then
        // "system": false, with the closing brace on its own line.
        sb.append("\n\t\"" + JsonKeys.VERSION_CODE + "\": " + JVERSION_CODE + ",");
        sb.append("\n\t\"" + JsonKeys.SYSTEM + "\": " + JSYSTEM + "\n}");
        return FileUtils.writeNewFile(jsonFile, sb.toString());
    }

    /**
     * Renders the icon Drawable to a Bitmap and writes it as PNG, for which the quality argument
     * 100 has no effect. Returns false when no bitmap is produced, or when any exception occurs
     * while creating the directory, opening the file or compressing.
     */
    public boolean saveAppIconToFile(AppInfo appInfo, File iconFile) {
        Drawable drawable = appInfo.getAppIcon(mContext.getResources(), getPackageManager());
        Bitmap bitmap = AppIcon.drawableToBitmap(drawable);
        if (bitmap != null) {
            try {
                createParent(iconFile);
                FileOutputStream fos = new FileOutputStream(iconFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed saving the app icon to " + iconFile, e);
            }
        }
        return false;
    }

    /**
     * Parses the saved APK on the calling thread, so the broadcast carries an AppInfo built from
     * the archive rather than from the installed package, then posts the send to the shared
     * Handler. An archive that AppLoader rejects produces no broadcast and no log.
     */
    public void sendBackupCompleteBroadcast(File apkfile) {
        try {
            final AppInfo backupInfo = AppLoader.getAppArchiveInfo(
                    getPackageManager(), apkfile, PackageManager.GET_PERMISSIONS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_BACKUP_COMPLETE);
                    intent.putExtra(EXTRA_APPINFO, backupInfo);
                    mContext.sendBroadcast(intent);
                }
            });
        } catch (InvalidApkException ignored) {
        }
    }

    /**
     * Events one upload reports: its start with the file list, each file's start with a count,
     * progress values and a final success flag.
     */
    public interface OnUploadListener {
        public void onFinished(AppInfo appInfo, boolean success);

        public void onProgressUpdate(int progress);

        public void onStart(AppInfo appInfo, File[] files);

        public void onStartUploadFile(File f, int count);
    }

    /**
     * Field names of the backup JSON; renaming one changes the format saveAppDataToJSON writes,
     * and APPINFO is not among the fields it writes.
     */
    public static final class JsonKeys {
        public static final String PACKAGE_NAME = "package_name";
        public static final String APPINFO = "appinfo";
        public static final String LABEL = "label";
        public static final String VERSION_NAME = "version_name";
        public static final String VERSION_CODE = "version_code";
        public static final String SYSTEM = "system";
    }

}
