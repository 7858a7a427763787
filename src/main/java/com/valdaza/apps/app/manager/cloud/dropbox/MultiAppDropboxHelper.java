/*
 * Runs Dropbox delete, restore and upload operations over lists of apps on a worker thread while
 * keeping one ongoing progress notification current, then swaps it for a finished notification and
 * tells an optional listener. Each public operation starts the notification on the caller's thread
 * using the first item's label, then spawns a thread that walks the list calling DropboxBackupUtil
 * with DropboxHelper's API object. Delete and upload advance progress as each call returns.
 * Restore advances only when the util reports an app finished, counted in shared fields.
 * Completion reaches the listener through a static Handler.
 */
package com.valdaza.apps.app.manager.cloud.dropbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.dropbox.DropboxHelper;

import java.io.File;
import java.util.List;

public class MultiAppDropboxHelper {

    private Context mContext;
    private DropboxHelper mHelper;
    private DropboxBackupUtil mDropboxUtil;
    private ProgressNotificationHelper mNotifHelper;
    private OnFinishedListener mOnFinishedListener;
    /**
     * Being static, this Handler is created when the class is initialized and bound to that
     * thread's Looper, so listener callbacks posted through it run there rather than on a worker
     * thread.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Count of apps that restore has reported finished. It is reset at the start of each restore
     * and shared with that restore's callbacks, so overlapping restores on one instance share one
     * counter.
     */
    private int mRestoreProgress;
    private int mMaxApps;

    public MultiAppDropboxHelper(Context context) {
        mHelper = DropboxHelper.getInstance(context);
        mDropboxUtil = new DropboxBackupUtil(context);
        mNotifHelper = new ProgressNotificationHelper(context);
        mNotifHelper.setOngoingIcon(R.drawable.dropbox);
        mContext = context;
    }

    /**
     * The listener is read at completion time, so one set after an operation starts but before it
     * ends is still called.
     */
    private void onFinished() {
        if (mOnFinishedListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnFinishedListener.onFinished();
                }
            });
        }
    }

    public void delete(final List<CloudApp> apps) {
        // The first item's label is read here, so an empty list throws before any thread starts.
        mNotifHelper.startOngoingNotification(mContext
                .getString(R.string.nt_deleting_backups_on_cloud_service, mContext
                        .getString(R.string.dropbox)), apps.get(0).label, apps.size(), 0);
        new Thread() {
            @Override
            public void run() {
                // Gives the worker thread a Looper before any util calls run on it.
                Looper.prepare();
                for (int i = 0; i < apps.size(); i++) {
                    CloudApp app = apps.get(i);
                    mDropboxUtil.delete(mHelper.mApi, app);
                    // The label shown is the next app to process, and the index clamps on the last
                    // pass. For example, with 3 apps, i=2 gives j=2 and progress 3 of 3.
                    int j = i + 1 >= apps.size() ? apps.size() - 1 : i + 1;
                    CloudApp current = apps.get(j);
                    mNotifHelper.updateOngoingNotification(current.label, apps.size(), i + 1);
                }
                mNotifHelper.dismissOngoingNotification();
                mNotifHelper.showFinishedNotification(
                        mContext.getString(R.string.nt_delete_on_dropbox, apps.size()),
                        mContext.getString(R.string.nt_delete_complete),
                        mContext.getString(R.string.nt_click_to_dismiss));
                onFinished();
            }
        }.start();
    }

    public void restore(final List<CloudApp> apps) {
        mNotifHelper.startOngoingNotification(
                mContext.getString(R.string.nt_restoring_from_dropbox), apps.get(0).label,
                apps.size(), 0);
        mRestoreProgress = 0;
        mMaxApps = apps.size();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                for (int i = 0; i < apps.size(); i++) {
                    CloudApp app = apps.get(i);
                    mDropboxUtil.restoreCloudApp(mHelper.mApi, app,
                            new DropboxBackupUtil.OnCloudAppRestoreListener() {
                                @Override
                                public void onStart(CloudApp app) {

                                }

                                @Override
                                public void onRestoredData(CloudApp app) {

                                }

                                @Override
                                public void onInstalledApk(CloudApp app) {

                                }

                                @Override
                                public void onFinished(CloudApp app) {
                                    mRestoreProgress++;
                                    // Completion needs as many onFinished callbacks as there are
                                    // apps. With 3 apps, the third callback raises the counter to
                                    // 3 and shows the finished notification.
                                    if (mRestoreProgress >= apps.size()) {
                                        mNotifHelper.dismissOngoingNotification();
                                        String resId = mContext.getString(
                                                R.string.nt_restore_from_cloud_complete,
                                                mContext.getString(R.string.dropbox));
                                        mNotifHelper.showFinishedNotification(resId, mContext
                                                .getString(R.string.nt_restore_complete),
                                                mContext.getString(R.string.nt_click_to_dismiss));
                                        // Qualified because the anonymous class's own
                                        // onFinished(CloudApp) hides the outer no-argument method
                                        // from a plain call.
                                        MultiAppDropboxHelper.this.onFinished();
                                    } else {
                                        // The counter doubles as the index of the next app. After
                                        // the first of 3 finishes, it shows apps[1] with progress
                                        // 1 of 3.
                                        CloudApp current = apps.get(mRestoreProgress);
                                        mNotifHelper.updateOngoingNotification(current.label,
                                                mMaxApps, mRestoreProgress);
                                    }
                                }
                            });
                }
            }
        }.start();
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public MultiAppDropboxHelper setOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListener = listener;
        return this;
    }

    public void upload(final List<AppInfo> apps) {
        final PackageManager pm = mContext.getPackageManager();
        mNotifHelper.startOngoingNotification(mContext.getString(
                R.string.nt_uploading_apps_to_cloud_service,
                mContext.getString(R.string.dropbox)), apps.get(0).getAppName(pm), apps.size(), 0);
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                for (int i = 0; i < apps.size(); i++) {
                    AppInfo app = apps.get(i);
                    // The listener's callbacks do nothing, so an upload's success or failure has
                    // no effect on progress, which advances once this call returns.
                    mDropboxUtil.upload(mHelper.mApi, app, new CloudAppHelper.OnUploadListener() {
                        @Override
                        public void onStart(AppInfo app, File[] files) {

                        }

                        @Override
                        public void onProgressUpdate(int percent) {

                        }

                        @Override
                        public void onStartUploadFile(File file, int filesLeft) {

                        }

                        @Override
                        public void onFinished(AppInfo app, boolean success) {

                        }
                    });
                    // Same clamp as in delete: the next app's name is shown, and on the last item
                    // it stays on that item.
                    int j = i + 1 >= apps.size() ? apps.size() - 1 : i + 1;
                    AppInfo current = apps.get(j);
                    mNotifHelper.updateOngoingNotification(current.getAppName(pm), apps.size(),
                            i + 1);
                }
                mNotifHelper.dismissOngoingNotification();
                mNotifHelper.showFinishedNotification(mContext.getString(
                        R.string.nt_upload_from_cloud_complete,
                        mContext.getString(R.string.dropbox)),
                        mContext.getString(R.string.nt_upload_complete),
                        mContext.getString(R.string.nt_click_to_dismiss));
                onFinished();
            }
        }.start();
    }

    /**
     * Called once per delete, restore or upload batch, after its finished notification is shown.
     */
    public static interface OnFinishedListener {
        public void onFinished();
    }
}
