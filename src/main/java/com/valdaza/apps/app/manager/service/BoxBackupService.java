/*
 * Runs Box cloud operations in the background. A start intent names delete, restore or upload, and
 * handleCommand builds a BoxHelper, checks that it is logged in, and passes the intent's list to
 * the matching multi-item utility. A static process counter rises for each started operation and
 * falls in the shared finish listener, which stops the service once the count is zero or below. An
 * intent that starts nothing stops the service only when no operation is counted.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valdaza.apps.app.manager.cloud.box.BoxMultiAppUtil;
import com.valdaza.apps.app.manager.cloud.box.BoxMultiBackup;
import com.valdaza.apps.app.manager.cloud.box.BoxMultiDelete;
import com.valdaza.apps.app.manager.cloud.box.BoxMultiRestore;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;

import java.util.ArrayList;
import java.util.List;

public class BoxBackupService extends Service {


	public static final String ACTION_DELETE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.DELETE_BOX_APPS";
	public static final String ACTION_RESTORE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.RESTORE_BOX_APPS";
	public static final String ACTION_UPLOAD_APPS_TO_BOX = "com.valdaza.apps.app.manager.service.UPLOAD_TO_BOX";
	
	public static final String EXTRA_APPS = "APPS";
	public static final String EXTRA_CLOUD_APPS = "CLOUD_APPS";

	private static final String TAG = "BoxBackupService";
	/**
	 * Set to this instance in onCreate, which the system runs before any start command, and passed
	 * to each new BoxHelper.
	 */
	private static Service service;
	private static int sNumProcesses = 0;
	
	/**
	 * Shared by the delete, restore and upload utilities. Each finish lowers the count, and the
	 * service stops once nothing remains.
	 */
	private BoxMultiAppUtil.OnFinishedListener mFinishedListener = new BoxMultiAppUtil.OnFinishedListener() {

		@Override
		public void onFinished() {
			sNumProcesses--;
			if (sNumProcesses <= 0) {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		service = this;
		sNumProcesses = 0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		sNumProcesses = 0;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_STICKY;
	}
	
	@SuppressWarnings("unchecked")
	private void handleCommand(Intent intent) {
		
		if (intent == null) {
			// A sticky restart can deliver a null intent; the service then stops unless an
			// operation is still counted.
			if (sNumProcesses <= 0) stopSelf();
			return;
		}
		BoxHelper helper = new BoxHelper(service);
		String action = intent.getAction();
		Log.i(TAG, "Action: " + action);

		// Every branch needs a logged-in helper. When the helper is not logged in, the command
		// falls through to the last branch and starts nothing. Delete and restore read the cloud
		// app list from EXTRA_CLOUD_APPS.
		if (action.equals(ACTION_DELETE_CLOUD_APPS) && helper.isLoggedIn()) {
			sNumProcesses++;
			BoxMultiDelete delete = new BoxMultiDelete(helper);
			ArrayList cloudApps = intent.getExtras()
					.getParcelableArrayList(EXTRA_CLOUD_APPS);
			delete.setOnFinishedListener(mFinishedListener);
			delete.delete(cloudApps);
		} else if (action.equals(ACTION_RESTORE_CLOUD_APPS) && helper.isLoggedIn()) {
			sNumProcesses++;
			BoxMultiRestore restore = new BoxMultiRestore(helper);
			ArrayList cloudApps = intent.getExtras()
					.getParcelableArrayList(EXTRA_CLOUD_APPS);
			restore.setOnFinishedListener(mFinishedListener);
			restore.restore(cloudApps);
		} else if (action.equals(ACTION_UPLOAD_APPS_TO_BOX) && helper.isLoggedIn()) {
			sNumProcesses++;
			BoxMultiBackup backup = new BoxMultiBackup(helper);
			List<AppInfo> apps = intent.getExtras()
					.getParcelableArrayList(EXTRA_APPS);
			backup.setOnFinishedListener(mFinishedListener);
			backup.upload(apps.toArray(new AppInfo[]{}));
		} else if (sNumProcesses <= 0) {
			stopSelf();
		}
		
	}
	
}
