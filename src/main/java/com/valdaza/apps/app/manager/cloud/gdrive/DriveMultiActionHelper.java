/*
 * Runs batch Google Drive actions (delete, restore, upload) over a list of apps on a background
 * thread and tracks progress in an ongoing notification. Each public action starts the
 * notification on the calling thread. It then starts a new Thread that loops over the list, calls
 * DriveBackupUtil for each app and advances the count, and it ends with a finished notification
 * and onFinished. The constructor builds the DriveHelper and a DriveBackupUtil that shares it. A
 * listener set through setOnFinishedListener is reached through the static handler.
 */
package com.valdaza.apps.app.manager.cloud.gdrive;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.gdrive.DriveHelper;

import java.io.File;
import java.util.List;

public class DriveMultiActionHelper {

	/**
	 * Created when the class is initialized, so it posts to the Looper of the thread that first
	 * loads the class; onFinished uses it to move the listener call off the worker threads.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Restore state shared between the restore thread and its callbacks: mRestoreProgress counts
	 * finished apps and mMaxApps is the total shown in the notification.
	 */
	private int mRestoreProgress, mMaxApps;
	private Context mContext;
	private DriveHelper mDriveHelper;
	private DriveBackupUtil mDriveUtil;
	private OnFinishedListener mOnFinishedListener;
	private ProgressNotificationHelper mNotifHelper;

	public interface OnFinishedListener {
		public void onFinished();
	}

	public DriveMultiActionHelper(Context context) {
		mNotifHelper = new ProgressNotificationHelper(context);
		mNotifHelper.setOngoingIcon(R.drawable.gdrive);
		mDriveHelper = new DriveHelper(context).init(false);
		mDriveUtil = new DriveBackupUtil(context, mDriveHelper);
		mContext = context;
	}

	/**
	 * Does nothing when no listener is set; otherwise the call is posted rather than made
	 * directly, so it runs on the handler's thread instead of the worker that finished.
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

	/**
	 * The list must not be empty: apps.get(0) supplies the first label and throws on an empty list
	 * before any thread starts.
	 */
	public void delete(final List<CloudApp> apps) {
		mNotifHelper.startOngoingNotification(mContext.getString(R.string.nt_deleting_backups_on_cloud_service,
				mContext.getString(R.string.google_drive)), apps.get(0).label, apps.size(), 0);
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				for (int i = 0; i < apps.size(); i++) {
					CloudApp app = apps.get(i);
					mDriveUtil.delete(app);
					// Shows the label of the next app, clamped to the last one; with 3 apps, after
					// i = 2 the next index stays 2 while the count reads 3 of 3.
					int next = i+1 >= apps.size() ? apps.size()-1 : i+1;
					mNotifHelper.updateOngoingNotification(apps.get(next).label, apps.size(), i+1);
				}
				mNotifHelper.dismissOngoingNotification();
				mNotifHelper.showFinishedNotification(mContext.getString(R.string.nt_delete_on_gdrive, apps.size()),
						mContext.getString(R.string.nt_delete_complete), mContext.getString(R.string.nt_click_to_dismiss));
				onFinished();
			}

		}.start();
	}

	public DriveHelper getService() {
		return mDriveHelper;
	}

	public void restore(final List<CloudApp> apps) {
		mNotifHelper.startOngoingNotification(mContext.getString(R.string.nt_restoring_from_gdrive),
				apps.get(0).label, apps.size(), 0);
		// Reset on every call so a second restore on the same helper starts its count at zero
		// before any callback compares against it.
		mRestoreProgress = 0;
		mMaxApps = apps.size();
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				for (int i = 0; i < apps.size(); i++) {
					CloudApp app = apps.get(i);
					mDriveUtil.restore(app, new DriveBackupUtil.OnCloudAppRestoreListener() {

						@Override
						public void onInstalledApk(CloudApp app) {
						}

						@Override
						public void onFinished(CloudApp app) {
							// Completion is counted here in the callback, not in the loop. With 2
							// apps, the first call makes the count 1 and shows apps[1] as 1 of 2.
							// The second reaches 2 and shows the finished notification and
							// notifies the listener.
							mRestoreProgress++;
							if (mRestoreProgress >= apps.size()) {
								mNotifHelper.dismissOngoingNotification();
								String title = mContext.getString(R.string.nt_restore_from_cloud_complete,
										mContext.getString(R.string.google_drive));
								mNotifHelper.showFinishedNotification(title,
										mContext.getString(R.string.nt_restore_complete),
										mContext.getString(R.string.nt_click_to_dismiss));
								DriveMultiActionHelper.this.onFinished();
							} else {
								String appName = apps.get(mRestoreProgress).label;
								mNotifHelper.updateOngoingNotification(appName, mMaxApps, mRestoreProgress);
							}
						}

						@Override
						public void onStart(CloudApp app) {
						}

						@Override
						public void onRestoredData(CloudApp app) {
						}

					});
				}
			}

		}.start();
	}

	public DriveMultiActionHelper setOnFinishedListener(OnFinishedListener onFinishedListener) {
		mOnFinishedListener = onFinishedListener;
		return this;
	}

	public void upload(final List<AppInfo> apps) {
		final PackageManager pm = mContext.getPackageManager();
		mNotifHelper.startOngoingNotification(mContext.getString(R.string.nt_uploading_apps_to_cloud_service,
				mContext.getString(R.string.google_drive)), apps.get(0).getAppName(pm), apps.size(), 0);
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				for (int i = 0; i < apps.size(); i++) {
					AppInfo app = apps.get(i);
					mDriveUtil.upload(app, new CloudAppHelper.OnUploadListener() {

						@Override
						public void onStart(AppInfo app, File[] files) {
						}

						@Override
						public void onStartUploadFile(File file, int progress) {
						}

						@Override
						public void onFinished(AppInfo app, boolean success) {
						}

						@Override
						public void onProgressUpdate(int progress) {
						}

					});
					// Unlike restore, progress advances as soon as mDriveUtil.upload returns; the
					// upload listener's callbacks are all left empty.
					int next = i+1 >= apps.size() ? apps.size()-1 : i+1;
					mNotifHelper.updateOngoingNotification(apps.get(next).getAppName(pm), apps.size(), i+1);
				}
				mNotifHelper.dismissOngoingNotification();
				mNotifHelper.showFinishedNotification(mContext.getString(R.string.nt_upload_from_cloud_complete,
						mContext.getString(R.string.google_drive)),
						mContext.getString(R.string.nt_upload_complete),
						mContext.getString(R.string.nt_click_to_dismiss));
				onFinished();
			}

		}.start();
	}

}
