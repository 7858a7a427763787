/*
 * Backs up a batch of apps to Box one app at a time, each upload starting only from the callback
 * of the one before. Two notifications run together: an ongoing notification for the whole batch,
 * kept in the inherited mNotifHelper, and a new per-app notification for each upload that shows
 * file progress. A success and a failure are handled the same way, so one failed app does not stop
 * the batch. Once the last app ends, the batch notification is replaced by a finished notification
 * and the finished listener is called.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.graphics.Bitmap;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.box.BoxHelper;

import java.io.File;
import java.util.List;

public class BoxMultiBackup extends BoxMultiAppUtil {

	private AppInfo[] mAppInfos;
	/**
	 * Index of the next app to upload. uploadNext increments it before the upload starts, so while
	 * an app uploads it equals that app's 1-based position.
	 */
	private int mPos;

	public BoxMultiBackup(BoxHelper boxHelper) {
		super(boxHelper);
	}

	/**
	 * Takes the app at mPos and advances the index first, so the listener below compares mPos with
	 * the array length to know whether more apps remain.
	 */
	private void uploadNext() {
		final AppInfo appInfo = mAppInfos[mPos];
		mPos++;
		
		final ProgressNotificationHelper notifHelper = new ProgressNotificationHelper(mContext);
		
		new BoxAppBackup(mBoxHelper, appInfo)
		.setOnUploadBackupListener(new BoxAppBackup.OnUploadBackupListener() {
			
			@Override
			public void onCleanUp() {
				
			}
			
			@Override
			public void onCancelled() {
				// Cancelling dismisses only the batch notification and calls neither uploadNext
				// nor the finished listener, so the rest of the batch is dropped.
				mNotifHelper.dismissOngoingNotification();
			}
			
			@Override
			public void onStartUploading(List<File> toUpload) {
				// With no files to upload, the per-app notification is never started.
				if (toUpload == null || toUpload.isEmpty())
		    		return;
		    	
		    	String appName = appInfo.getAppName(mContext.getPackageManager());
		    	String fileName = toUpload.get(0).getName();
		    	
		    	if (appInfo.getAppIcon() != null) {
		    		Bitmap icon = AppIcon.drawableToBitmap(appInfo.getAppIcon());
		    		notifHelper.setOngoingIcon(icon);
		    	} else {
		    		// Falls back to the Box drawable when the app has no icon.
		    		notifHelper.setOngoingIcon(R.drawable.box);
		    	}
		    	
		    	// mPos has already been incremented, so for the first of three apps this shows
		    	// position 1 of 3.
		    	notifHelper.startOngoingNotification(appName, fileName, mAppInfos.length,
		    			mPos);
				
			}
			
			@Override
			public void onStartUploadFile(File file) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onProgress(File file, long totalWritten) {
				// Progress is the bytes written so far measured against the current file's length
				// on disk.
				notifHelper.updateOngoingNotification(
						file.getName(), file.length(), totalWritten);
				
			}
			
			@Override
			public void onFinished() {
				notifHelper.dismissOngoingNotification();
				// For example, with three apps mPos becomes 3 after the third one starts, so its
				// callback ends the batch.
				if (mPos >= mAppInfos.length) {
					mNotifHelper.dismissOngoingNotification();
					String title = mContext.getString(
							R.string.nt_upload_from_cloud_complete,
							mContext.getString(R.string.box));
					mNotifHelper.showFinishedNotification(title,
							mContext.getString(R.string.nt_upload_complete),
							mContext.getString(R.string.nt_click_to_dismiss));
					if (mOnFinishedListener != null) {
						mOnFinishedListener.onFinished();
					}
				} else {
					String appName = mAppInfos[mPos].getAppName(mContext.getPackageManager());
					mNotifHelper.updateOngoingNotification(appName,
							mAppInfos.length, mPos);
					uploadNext();
				}
				
			}
			
			@Override
			public void onFailed(String message) {
				notifHelper.dismissOngoingNotification();
				// A failed upload takes the same path as a finished one, so the next app still
				// runs.
				if (mPos >= mAppInfos.length) {
					mNotifHelper.dismissOngoingNotification();
					String title = mContext.getString(
							R.string.nt_upload_from_cloud_complete,
							mContext.getString(R.string.box));
					mNotifHelper.showFinishedNotification(title,
							mContext.getString(R.string.nt_upload_complete),
							mContext.getString(R.string.nt_click_to_dismiss));
					if (mOnFinishedListener != null) {
						mOnFinishedListener.onFinished();
					}
				} else {
					String appName = mAppInfos[mPos].getAppName(mContext.getPackageManager());
					mNotifHelper.updateOngoingNotification(appName,
							mAppInfos.length, mPos);
					uploadNext();
				}
				
			}
		})
		.execute();
		
	}

	public void upload(AppInfo... appInfos) {
		mAppInfos = appInfos;
		mPos = 0;
		// At least one app is needed, because the first element is read before any upload begins.
		String appName = mAppInfos[mPos].getAppName(mContext.getPackageManager());
		mNotifHelper = new ProgressNotificationHelper(mContext);
		mNotifHelper.startOngoingNotification(mContext.getString(
				R.string.nt_uploading_apps_to_cloud_service,
				mContext.getString(R.string.box)), appName, mAppInfos.length, mPos);
		uploadNext();
	}

}
