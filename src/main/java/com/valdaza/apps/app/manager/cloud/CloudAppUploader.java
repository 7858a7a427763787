/*
 * Starts a backup upload of one app to Dropbox, Box or Google Drive from a UI Context. Each path
 * first checks that service's login state; when logged out, it shows a toast and opens
 * CloudBackupPreferences instead of uploading. When logged in, it shows a non-cancelable
 * EasyDialog with a Minimize button, runs the service's uploader and updates or dismisses the
 * dialog from the upload callbacks. setBackupData must be called before upload to take effect.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.cloud.box.BoxAppBackup;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.cloud.gdrive.DriveBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.util.FileUtils;

import java.io.File;
import java.util.List;

public class CloudAppUploader {

    private Context mContext;
    /**
     * Defaults to false and is handed to the service's uploader at the moment an upload starts.
     */
    private boolean mBackupData;

    public CloudAppUploader(Context context) {
        mContext = context;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public CloudAppUploader setBackupData(boolean b) {
        mBackupData = b;
        return this;
    }

    /**
     * A null service throws NullPointerException from the switch.
     */
    public void upload(CloudApp.CloudService cloudService, AppInfo appInfo) {
        switch (cloudService) {
            case Dropbox:
                uploadToDropbox(appInfo);
                break;
            case Box:
                uploadToBox(appInfo);
                break;
            case GoogleDrive:
                uploadToDrive(appInfo);
                break;
        }
    }

    /**
     * Box runs its work through execute() and reports through OnUploadBackupListener, so no thread
     * is started here. The dialog's Cancel button asks the uploader to cancel and closes the
     * dialog at once; onCancelled then dismisses it again and shows the cancelled toast.
     */
    public void uploadToBox(AppInfo info) {
        final BoxHelper boxHelper = new BoxHelper(mContext);
        if (!boxHelper.isLoggedIn()) {
            Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
            mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
        } else {
            final BoxAppBackup uploader = new BoxAppBackup(boxHelper, info)
                    .setBackupData(mBackupData);
            String appName = info.getAppName(mContext.getPackageManager());
            final EasyDialog dialog = new EasyDialog.Builder(mContext)
                    .setTitle(R.string.box).setIcon(R.drawable.box).setCancelable(false)
                    .setIndeterminateProgress(
                            mContext.getString(R.string.prg_uploading_app, appName))
                    .setIndeterminateHorizontalProgress("")
                    .setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploader.cancel();
                            dialog.dismiss();
                        }
                    }).show();

            uploader.setOnUploadBackupListener(new BoxAppBackup.OnUploadBackupListener() {
                @Override
                public void onCancelled() {
                    dialog.dismiss();
                    Toast.makeText(mContext, R.string.tst_cancelled_upload, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCleanUp() {
                    // Replaces the horizontal message with the please-wait text, then rebuilds the
                    // dialog so the builder change is applied.
                    dialog.getBuilder().setIndeterminateHorizontalProgress(
                            mContext.getString(R.string.please_wait));
                    dialog.rebuild();
                }

                @Override
                public void onFailed(String error) {
                    dialog.dismiss();
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinished() {
                    dialog.dismiss();
                }

                @Override
                public void onProgress(File file, long totalBytesUploaded) {
                    // Shows the bytes sent against the current file's length, with both narrowed
                    // to int.
                    dialog.updateProgressAsFileSize((int) file.length(),
                            (int) totalBytesUploaded);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onStartUploadFile(File file) {
                    dialog.getHorizontalProgressMessageText().
                            setText(FileUtils.getExtension(file).toUpperCase());
                }

                @Override
                public void onStartUploading(List<File> files) {
                    // Expects a non-empty list: the bar is sized to the first file's length and
                    // starts at 0 with its name, and get(0) throws on an empty list.
                    File firstFile = files.get(0);
                    dialog.getBuilder().setHorizontalProgress(
                            (int) firstFile.length(), 0, firstFile.getName());
                    dialog.rebuild();
                }
            }).execute();
        }
    }

    /**
     * The upload runs on a new plain thread, where Looper.prepare gives the thread a Looper so
     * code it calls can create Handlers there. This path passes the shared
     * DELETE_BACKUP_AFTER_UPLOAD flag and offers no Cancel button.
     */
    public void uploadToDrive(final AppInfo appInfo) {
        final DriveBackupUtil driveUtil;
        DriveHelper mDriveHelper = new DriveHelper(mContext).init(false);
        if (!mDriveHelper.isLoggedIn() || mDriveHelper == null) {
            Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
            mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
        } else {
            driveUtil = new DriveBackupUtil(mContext, mDriveHelper);
            String mAppName = appInfo.getAppName(mContext.getPackageManager());
            final EasyDialog dialog = new EasyDialog.Builder(mContext)
                    .setTitle(R.string.please_wait).setIcon(R.drawable.gdrive)
                    .setCancelable(false)
                    .setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
                    .setIndeterminateProgress(
                            mContext.getString(R.string.prg_uploading_app, mAppName))
                    .setIndeterminateHorizontalProgress(appInfo.packageName).show();
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    driveUtil.upload(
                            appInfo,
                            CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD,
                            mBackupData, new CloudAppHelper.OnUploadListener() {

                                @Override
                                public void onFinished(AppInfo appInfo, boolean success) {
                                    // Dismisses whether or not the upload succeeded; the Drive
                                    // dialog shows no per-file progress, because the other
                                    // callbacks are empty.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onProgressUpdate(int progress) {

                                }

                                @Override
                                public void onStart(AppInfo appInfo, File[] files) {

                                }

                                @Override
                                public void onStartUploadFile(File f, int count) {

                                }
                            });
                }
            }.start();
        }
    }

    /**
     * Uses the shared DropboxHelper instance and its mApi client. The Cancel button shows the
     * cancelled toast and dismisses the dialog before asking the util to cancel the upload.
     */
    public void uploadToDropbox(final AppInfo appInfo) {
        final DropboxHelper dropboxHelper = DropboxHelper.getInstance(mContext);
        if (!dropboxHelper.isLoggedIn()) {
            Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
            mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
        } else {
            final DropboxBackupUtil util = new DropboxBackupUtil(mContext);
            String appName = appInfo.getAppName(mContext.getPackageManager());
            final EasyDialog dialog = new EasyDialog.Builder(mContext)
                    .setTitle(R.string.please_wait).setIcon(R.drawable.dropbox)
                    .setCancelable(false)
                    .setIndeterminateProgress(
                            mContext.getString(R.string.prg_uploading_app, appName))
                    .setIndeterminateHorizontalProgress(appInfo.packageName)
                    .setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, R.string.tst_cancelled_upload, Toast.LENGTH_LONG)
                                    .show();
                            dialog.dismiss();
                            util.cancelUpload();
                        }

                    }).show();

            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    util.upload(
                            dropboxHelper.mApi,
                            appInfo,
                            mBackupData,
                            new CloudAppHelper.OnUploadListener() {

                                @Override
                                public void onFinished(AppInfo appInfo, boolean success) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onProgressUpdate(int progress) {
                                    // Treats progress as a percentage: a value of 40 is passed to
                                    // updateProgress and also sets the bar to 40 of 100.
                                    dialog.updateProgress(progress);
                                    dialog.setProgress(100, progress);
                                }

                                @Override
                                public void onStart(AppInfo appInfo, File[] files) {

                                }

                                @Override
                                public void onStartUploadFile(File f, int count) {
                                    // Resets the bar to 0 of 100 and labels it with the new file's
                                    // name, so the percentage restarts for each file.
                                    dialog.getBuilder().setHorizontalProgress(100, 0, f.getName());
                                    dialog.rebuild();
                                }
                            });
                }
            }.start();
        }
    }

}
