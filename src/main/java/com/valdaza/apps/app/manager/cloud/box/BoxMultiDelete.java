/*
 * Deletes a list of Box backups one at a time, starting each delete from the callback of the one
 * before. A single ongoing notification, the inherited mNotifHelper, shows the label of the
 * current backup and its position in the list. A success and a failure both move on to the next
 * backup. After the last one, a finished notification replaces the ongoing one and the finished
 * listener is called.
 */
package com.valdaza.apps.app.manager.cloud.box;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.box.BoxHelper;

import java.util.List;

public class BoxMultiDelete extends BoxMultiAppUtil {

	private List<CloudApp> mCloudApps;
	/**
	 * Index of the next backup to delete. It is advanced before each delete starts, so reaching
	 * the list size means the last delete has been issued.
	 */
	private int mPos;

	public BoxMultiDelete(BoxHelper boxHelper) {
		super(boxHelper);
	}

	private void deleteNext() {
		final CloudApp cloudApp = mCloudApps.get(mPos);
		mPos++;
		new BoxAppDeleter(mBoxHelper).execute(cloudApp,
				new BoxAppDeleter.BoxAppDeleteListener() {

					@Override
					public void onStart(int numApps) {}

					@Override
					public void onProgress() {}

					@Override
					public void onFinished(CloudApp app) {
						// For example, with two backups, mPos is 2 when the second one's callback
						// runs, so the batch ends here.
						if (mPos >= mCloudApps.size()) {
							mNotifHelper.dismissOngoingNotification();
							String title = mContext.getString(
									R.string.nt_deleting_backups_on_cloud_service,
									mContext.getString(R.string.box));
							mNotifHelper.showFinishedNotification(title,
									mContext.getString(R.string.nt_delete_complete),
									mContext.getString(R.string.nt_click_to_dismiss));
							if (mOnFinishedListener != null) {
								mOnFinishedListener.onFinished();
							}
						} else {
							// mPos already points at the next backup, so the notification shows
							// that backup's label and how many have been handled.
							String fileName = mCloudApps.get(mPos).label;
							mNotifHelper.updateOngoingNotification(fileName,
									mCloudApps.size(), mPos);
							deleteNext();
						}
						
					}

					@Override
					public void onFailed(CloudApp app) {
						// A failed delete is handled exactly like a finished one and does not stop
						// the remaining deletes.
						if (mPos >= mCloudApps.size()) {
							mNotifHelper.dismissOngoingNotification();
							String title = mContext.getString(
									R.string.nt_deleting_backups_on_cloud_service,
									mContext.getString(R.string.box));
							mNotifHelper.showFinishedNotification(title,
									mContext.getString(R.string.nt_delete_complete),
									mContext.getString(R.string.nt_click_to_dismiss));
							if (mOnFinishedListener != null) {
								mOnFinishedListener.onFinished();
							}
						} else {
							String fileName = mCloudApps.get(mPos).label;
							mNotifHelper.updateOngoingNotification(fileName,
									mCloudApps.size(), mPos);
							deleteNext();
						}
						
					}
				});

	}
	
	public void delete(List<CloudApp> cloudApps) {
		mCloudApps = cloudApps;
		mPos = 0;
		// The list needs at least one entry, because its first label is read to start the
		// notification.
		String fileName = mCloudApps.get(mPos).label;
		mNotifHelper = new ProgressNotificationHelper(mContext);
		mNotifHelper.startOngoingNotification(mContext.getString(
				R.string.nt_deleting_backups_on_cloud_service,
				mContext.getString(R.string.box)), fileName, mCloudApps.size(), mPos);
		deleteNext();
	}


}
