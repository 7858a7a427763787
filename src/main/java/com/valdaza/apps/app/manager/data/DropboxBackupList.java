/*
 * Lists app backups stored on Dropbox in the shared CloudAppList view and runs single deletes and
 * restores against Dropbox. load starts a worker thread that calls listBackupsOnDropbox.
 * mDropboxListener adds each app it finds to mCloudApps and re-sorts the list, then ends the
 * progress state and sets mLoaded when the listing finishes. Single deletes and restores each run
 * on their own thread behind a progress dialog, while batch deletes and restores are sent to
 * DropboxBackupService as Intents. Every Dropbox call passes mDropboxHelper.mApi, and login
 * checks, login and resume go to that same helper.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.service.DropboxBackupService;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;

import java.util.ArrayList;
import java.util.List;

public class DropboxBackupList extends CloudAppList {
	public static String	PREF_SORT_TYPE		= "dropbox_list_sort_type";
	public static String	PREF_FILTER_TYPE	= "dropbox_list_filter_type";

	public DropboxHelper mDropboxHelper;
	public DropboxBackupUtil mDropboxUtil;
	
	/**
	 * Each onFound appends to mCloudApps and re-sorts at once, so rows appear while the listing is
	 * still running; onFinished hides the progress, marks the list loaded and, if an activity is
	 * attached, hides its progress bar and rebuilds its options menu.
	 */
	private DropboxBackupUtil.ListDropboxBackupsListener mDropboxListener = new DropboxBackupUtil.ListDropboxBackupsListener() {
		
		@Override
		public void onFound(CloudApp app) {
			mCloudApps.add(app);
			sortAndFilter();
		}
		
		@Override
		public void onFinished(List<CloudApp> cloudApps) {
			hideProgress();
			showList();
			toggleEmptyList();
			mLoaded = true;
			SherlockActivity act = getSherlockActivity();
			if (act != null) {
				act.setSupportProgressBarVisibility(false);
				act.invalidateOptionsMenu();
			}
		}
	};

	/**
	 * Uses the root view of the activity's content view as the container.
	 */
	public DropboxBackupList(Activity act) {
		this(act, (ViewGroup) act.findViewById(android.R.id.content).getRootView());
	}

	public DropboxBackupList(Context context, ViewGroup rootContainer) {
		super(context, rootContainer);
		
		// Tags this list with the Dropbox service through the field inherited from CloudAppList.
		CLOUD_SERVICE = CloudApp.CloudService.Dropbox;
		mDropboxHelper = DropboxHelper.getInstance(context);
		mDropboxUtil = new DropboxBackupUtil(context);
	}
	
	@Override
	protected void delete(final CloudApp app) {
		// The positive button only dismisses the dialog, so the user can hide it while the
		// deletion keeps running on the thread below.
		final EasyDialog progressDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.please_wait)
				.setIcon(R.drawable.ic_action_delete)
				.setIndeterminateProgress(R.string.prg_deleting)
				.setIndeterminateHorizontalProgress(app.label)
				.setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();
		
		new Thread() {
			public void run() {
				// Looper.prepare throws if called twice on one thread; a fresh Thread per call
				// means each worker prepares exactly once.
				Looper.prepare();
				final boolean deleted = mDropboxUtil.delete(mDropboxHelper.mApi, app);
				// The outcome goes through mHandler rather than being shown from the worker; a
				// failed delete adds a long toast naming app.label, a successful one only closes
				// the dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (!deleted) {
							String message = getString(R.string.nt_failed_deleting, app.label);
							Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	protected void deleteSelected(ArrayList<CloudApp> items) {
		// Batch deletes are handed to DropboxBackupService with this action string and the list
		// under the extra key CLOUD_APPS, so the service must read the same action and key.
		Intent i = new Intent(mContext, DropboxBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.DELETE_CLOUD_APPS");
		i.putParcelableArrayListExtra("CLOUD_APPS", items);
		mContext.startService(i);
	}

	@Override
	public boolean isLoggedIn() {
		return mDropboxHelper.isLoggedIn();
	}

	public void load() {
		// Progress is shown before the thread starts and is cleared only by
		// mDropboxListener.onFinished.
		showProgress();
		showList();
		SherlockActivity act = getSherlockActivity();
		if (act != null) act.setSupportProgressBarVisibility(true);
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mDropboxUtil.listBackupsOnDropbox(mDropboxHelper.mApi, false, mDropboxListener);
			}
		}.start();
	}

	@Override
	public void logIn() {
		mDropboxHelper.logIn();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only forwards resume to the helper; nothing is rebuilt here.
	 */
	public void onResume() {
		mDropboxHelper.onActivityResume();
	}
	
	@Override
	protected void restore(final CloudApp app) {
		final EasyDialog progressDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.please_wait)
				.setIcon(R.drawable.ic_action_install_apk)
				.setIndeterminateProgress(R.string.prg_restoring)
				.setIndeterminateHorizontalProgress(app.label)
				.setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();
		
		new Thread() {
			public void run() {
				Looper.prepare();
				// The dialog turns into two steps only when the backup has both an APK and data:
				// onStart sets max 2 and value 0 labelled with the APK name, onInstalledApk moves
				// it to 1 labelled with the tar name, and onRestoredData moves it to 2. A backup
				// with only one part keeps the indeterminate bar until onFinished dismisses the
				// dialog.
				mDropboxUtil.restoreCloudApp(mDropboxHelper.mApi, app, new DropboxBackupUtil.OnCloudAppRestoreListener() {
					@Override
					public void onStart(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							// Keeps the text after the last slash, e.g. "/backups/app.apk" gives
							// "app.apk"; with no slash lastIndexOf returns -1, so the whole path
							// is kept.
							String name = cloudApp.apkPath.substring(cloudApp.apkPath.lastIndexOf("/") + 1);
							progressDialog.getBuilder().setHorizontalProgress(2, 0, name);
							progressDialog.rebuild();
						}
					}
					
					@Override
					public void onInstalledApk(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							String name = cloudApp.tarPath.substring(cloudApp.tarPath.lastIndexOf("/") + 1);
							progressDialog.incrementProgress(name);
						}
					}
					
					@Override
					public void onRestoredData(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							progressDialog.incrementProgress();
						}
					}
					
					@Override
					public void onFinished(CloudApp cloudApp) {
						progressDialog.dismiss();
					}
				});
			}
		}.start();
	}

	@Override
	protected void restoreSelected(ArrayList<CloudApp> items) {
		// Batch restore uses the same service and CLOUD_APPS key as deleteSelected, with the
		// restore action instead.
		Intent i = new Intent(mContext, DropboxBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.RESTORE_CLOUD_APPS");
		i.putParcelableArrayListExtra("CLOUD_APPS", items);
		mContext.startService(i);
	}
}
