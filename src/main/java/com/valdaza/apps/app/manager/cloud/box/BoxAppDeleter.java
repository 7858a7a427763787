/*
 * Deletes a backed-up app's files from Box one at a time. The first call to execute gathers the
 * file ids into mFileIds. Each completed delete calls execute again, and the shared mPos picks the
 * next id. After the last id, a local broadcast is sent and the listener is told the app is
 * finished, so each instance serves a single app.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.box.BoxHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BoxAppDeleter {
	private Box mBox;
	private String mAuthToken;
	private Context mContext;
	/**
	 * A value of -1 means no id was found for that file, and the file is then skipped.
	 */
	private long mApkFileId = -1;
	private long mTarGzFileId = -1;
	private long mPngFileId = -1;
	private long mJsonFileId = -1;
	private List<Long> mFileIds;
	private int mPos;

	/**
	 * Create a new Box application deleter
	 * 
	 * @param helper
	 *        The BoxHelper instance
	 */
	public BoxAppDeleter(BoxHelper helper) {
		mBox = helper.getApi();
		mAuthToken = helper.getAuthToken();
		mContext = helper.getContext();
	}

	/**
	 * Deletes an app's files from Box and sends a broadcast after deleting
	 * 
	 * @param cloudApp
	 *        The CloudApp to delete
	 * @param listener
	 *        The Listener for informing the activity the application has been deleted
	 */
	public void execute(final CloudApp cloudApp, final BoxAppDeleteListener listener) {
		// The id list is built only on the first call; recursive calls from the delete callback
		// skip this block and go on from mPos.
		if (mFileIds == null) {
			mFileIds = new ArrayList<Long>();
			mPos = 0;

			// Paths hold Box file ids; otherwise fall back to the BoxFile array (json, apk, tar, png)
			try {
				// Long.parseLong throws NumberFormatException for a null or non-numeric path, so
				// control moves to the BoxFile array fallback, which uses index 0 for json, 1 for
				// apk, 2 for tar and 3 for png.
				mJsonFileId = Long.parseLong(cloudApp.jsonPath);
			} catch (NumberFormatException e) {
				if (cloudApp.data != null && cloudApp.data instanceof BoxFile[]) {
					mJsonFileId = ((BoxFile[]) cloudApp.data)[0].getId();
				}
			}
			try {
				mApkFileId = Long.parseLong(cloudApp.apkPath);
			} catch (NumberFormatException e) {
				if (cloudApp.data != null && cloudApp.data instanceof BoxFile[]) {
					mApkFileId = ((BoxFile[]) cloudApp.data)[1].getId();
				}
			}
			try {
				mTarGzFileId = Long.parseLong(cloudApp.tarPath);
			} catch (NumberFormatException e) {
				if (cloudApp.data != null && cloudApp.data instanceof BoxFile[]
						&& ((BoxFile[]) cloudApp.data)[2] != null) {
					mTarGzFileId = ((BoxFile[]) cloudApp.data)[2].getId();
				}
			}
			try {
				mPngFileId = Long.parseLong(cloudApp.iconPath);
			} catch (NumberFormatException e) {
				if (cloudApp.data != null && cloudApp.data instanceof BoxFile[]
						&& ((BoxFile[]) cloudApp.data)[3] != null) {
					mPngFileId = ((BoxFile[]) cloudApp.data)[3].getId();
				}
			}

			// Files are deleted in the order json, apk, tar, png.
			if (mJsonFileId != -1) {
				mFileIds.add(mJsonFileId);
			}
			if (mApkFileId != -1) {
				mFileIds.add(mApkFileId);
			}
			if (mTarGzFileId != -1) {
				mFileIds.add(mTarGzFileId);
			}
			if (mPngFileId != -1) {
				mFileIds.add(mPngFileId);
			}

			// For example, with no tar id and no png id this reports 2.
			listener.onStart(mFileIds.size());
		}

		// This is true at once when no ids were found, so the broadcast and onFinished happen
		// without any delete.
		if (mPos >= mFileIds.size()) {
			Intent intent = new Intent("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
			intent.putExtra("cloud_apps", cloudApp);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			listener.onFinished(cloudApp);
		} else {
			long fileId = mFileIds.get(mPos);
			mPos++;

			// The status string passed to onComplete is not checked, so every completion counts as
			// progress.
			mBox.delete(mAuthToken, "file", fileId, new DeleteListener() {
				@Override
				public void onComplete(String s) {
					listener.onProgress();
					execute(cloudApp, listener);
				}

				@Override
				public void onIOException(IOException e) {
					// The chain ends here, and the remaining ids are not tried.
					listener.onFailed(cloudApp);
				}
			});
		}
	}

	public interface BoxAppDeleteListener {
		public void onFailed(CloudApp cloudApp);

		public void onFinished(CloudApp cloudApp);

		public void onProgress();

		public void onStart(int filesToDelete);
	}
}
