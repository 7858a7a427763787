/*
 * Restores a list of apps from Box one at a time, starting each restore from the callback of the
 * one before. The inherited mNotifHelper tracks the whole batch, and each app also gets its own
 * notification, with an icon and a download byte count. A success and a failure both move on to
 * the next app, while a cancel stops the batch. After the last app, a finished notification is
 * shown and the finished listener is called.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.graphics.Bitmap;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.box.BoxHelper;

import java.util.List;

public class BoxMultiRestore extends BoxMultiAppUtil {
	
	private List<CloudApp> mCloudApps;
	/**
	 * Index of the next app to restore. It is advanced before each restore starts, and reaching
	 * the list size marks the final app.
	 */
	private int mPos;

	public BoxMultiRestore(BoxHelper boxHelper) {
		super(boxHelper);
	}
	
	private void restoreNext() {
		final CloudApp cloudApp = mCloudApps.get(mPos);
		mPos++;
		// The icon for the per-app notification is picked in order: the backup's own icon, then a
		// cached bitmap for its package name, then the Box drawable.
		final ProgressNotificationHelper notification = new ProgressNotificationHelper(mContext);
		if (cloudApp.icon != null) {
			notification.setOngoingIcon(AppIcon.drawableToBitmap(cloudApp.icon));
		} else {
			Bitmap icon = AppIconCache.getInstance().get(cloudApp.packageName);
			if (icon != null) {
				notification.setOngoingIcon(icon);
			} else {
				notification.setOngoingIcon(R.drawable.box);
			}
		}
		new BoxAppRestore(mBoxHelper).execute(cloudApp, new BoxAppRestore.OnRestoreListener() {
			
			@Override
			public void onRestoreFiles() {}
			
			@Override
			public void onProgress(long written, long total) {
				// Arguments are passed as total then written, so the notification shows the bytes
				// written out of the download size.
				notification.updateOngoingNotification(cloudApp.packageName, total, written);
				
			}
			
			@Override
			public void onFinished() {
				notification.dismissOngoingNotification();
				// For example, with three backups mPos is 3 once the third restore reports back,
				// which ends the batch.
				if (mPos >= mCloudApps.size()) {
					mNotifHelper.dismissOngoingNotification();
					String title = mContext.getString(
							R.string.nt_restore_from_cloud_complete,
							mContext.getString(R.string.box));
					mNotifHelper.showFinishedNotification(title,
							mContext.getString(R.string.nt_restore_complete),
							mContext.getString(R.string.nt_click_to_dismiss));
					if (mOnFinishedListener != null) {
						mOnFinishedListener.onFinished();
					}
				} else {
					String fileName = mCloudApps.get(mPos).label;
					mNotifHelper.updateOngoingNotification(fileName,
							mCloudApps.size(), mPos);
					restoreNext();
				}
				
			}
			
			@Override
			public void onFailed() {
				// A failed restore follows the same path as a finished one, so the remaining apps
				// are still restored.
				notification.dismissOngoingNotification();
				if (mPos >= mCloudApps.size()) {
					mNotifHelper.dismissOngoingNotification();
					String title = mContext.getString(
							R.string.nt_restore_from_cloud_complete,
							mContext.getString(R.string.box));
					mNotifHelper.showFinishedNotification(title,
							mContext.getString(R.string.nt_restore_complete),
							mContext.getString(R.string.nt_click_to_dismiss));
					if (mOnFinishedListener != null) {
						mOnFinishedListener.onFinished();
					}
				} else {
					String fileName = mCloudApps.get(mPos).label;
					mNotifHelper.updateOngoingNotification(fileName,
							mCloudApps.size(), mPos);
					restoreNext();
				}
				
			}
			
			@Override
			public void onDownloadStarted(int files, int totalFiles) {
				// The per-app notification starts only when the download begins, with 0 and 0 as
				// its counts, because a single app has no batch position.
				notification.startOngoingNotification(cloudApp.label, cloudApp.packageName, 0, 0);
			}
			
			@Override
			public void onCancelled() {
				// Cancelling removes both notifications and calls neither restoreNext nor the
				// finished listener.
				mNotifHelper.dismissOngoingNotification();
				notification.dismissOngoingNotification();
			}
		});
	}
	
	public void restore(List<CloudApp> cloudApps) {
		mCloudApps = cloudApps;
		mPos = 0;
		// The list needs at least one entry, because its first label is read to start the batch
		// notification.
		String fileName = mCloudApps.get(mPos).label;
		mNotifHelper = new ProgressNotificationHelper(mContext);
		mNotifHelper.startOngoingNotification(mContext.getString(
				R.string.nt_restoring_from_box), fileName, mCloudApps.size(), mPos);
		restoreNext();
	}

}
