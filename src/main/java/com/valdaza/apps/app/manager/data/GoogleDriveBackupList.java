/*
 * Lists app backups stored on Google Drive in the shared CloudAppList view and runs single deletes
 * and restores against Drive. All Drive work goes through mBackupUtil, which wraps mDriveHelper.
 * Both are rebuilt on resume, and the util is also rebuilt when the helper handles an activity
 * result, so the worker threads read whichever util is current when they run. load runs
 * listCloudApps on a worker thread whose callbacks show progress, add each app to mCloudApps and
 * finally set mLoaded. Single deletes and restores run on their own threads behind a progress
 * dialog, while batch deletes and restores are sent to DriveBackupService as Intents.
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
import com.valdaza.apps.app.manager.cloud.gdrive.DriveBackupUtil;
import com.valdaza.apps.app.manager.service.DriveBackupService;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.gdrive.DriveFile;
import com.valdaza.apps.gdrive.DriveHelper;

import java.util.ArrayList;
import java.util.List;

public class GoogleDriveBackupList extends CloudAppList {
	public DriveHelper			mDriveHelper;
	public DriveBackupUtil		mBackupUtil;
	
	public GoogleDriveBackupList(Activity act) {
		this(act, (ViewGroup) act.findViewById(android.R.id.content).getRootView());
	}

	public GoogleDriveBackupList(Context context, ViewGroup rootContainer) {
		super(context, rootContainer);
		
		CLOUD_SERVICE = CloudApp.CloudService.GoogleDrive;
		// The helper is built with init() here, while onResume builds a fresh one with
		// init(false); the util always takes the helper current when it is created.
		mDriveHelper = new DriveHelper(context).init();
		mBackupUtil = new DriveBackupUtil(mContext, mDriveHelper);
	}

	@Override
	public void delete(final CloudApp app) {
		final EasyDialog progressDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.please_wait)
				.setIcon(R.drawable.ic_action_delete)
				.setIndeterminateProgress(R.string.prg_deleting)
				.setIndeterminateHorizontalProgress(app.label)
				.setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();

		new Thread() {
			public void run() {
				Looper.prepare();
				
				// mBackupUtil is read only when the thread runs, so a util replaced by onResume or
				// onActivityResult in the meantime is the one used. On failure the posted runnable
				// adds a long toast naming app.label; on success it only dismisses the dialog.
				final boolean deleted = mBackupUtil.delete(app);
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
	protected void deleteSelected(ArrayList<CloudApp> cloudApps) {
		// Drive batches use their own action strings, DELETE_GDRIVE_APPS here, but the same
		// CLOUD_APPS extra key as the Dropbox list.
		Intent i = new Intent(mContext, DriveBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.DELETE_GDRIVE_APPS");
		i.putParcelableArrayListExtra("CLOUD_APPS", cloudApps);
		mContext.startService(i);
	}

	@Override
	public boolean isLoggedIn() {
		return mDriveHelper.isLoggedIn();
	}

	/**
	 * No progress is shown until the util calls onStartListingDrive, so the view stays as it was
	 * while the listing starts.
	 */
	public void load() {
		new Thread() {
			public void run() {
				Looper.prepare();
				// A failure in the listing hides the progress, shows a message and leaves
				// mLoaded false.
				try {
					mBackupUtil.listCloudApps(false,
							new DriveBackupUtil.OnListCloudAppListener() {
								
								@Override
								public void onStartListingDrive() {
									showSupportProgress(true);
									showProgress();
									showList();
								}
								
								@Override
								public void onParsingFiles(List<DriveFile> files) {}
								
								@Override
								public void onFinishedListingDrive(List<CloudApp> cloudApps) {
									hideProgress();
									showList();
									toggleEmptyList();
									showSupportProgress(false);
									mLoaded = true;
									SherlockActivity act = getSherlockActivity();
									if (act != null) {
										act.invalidateOptionsMenu();
									}
								}
								
								@Override
								public void onAddedCloudApp(CloudApp cloudApp) {
									// Each app is added and the list re-sorted as it arrives, so
									// the list fills progressively.
									mCloudApps.add(cloudApp);
									sortAndFilter();
								}
							});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideProgress();
							showSupportProgress(false);
							Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void logIn() {
		mDriveHelper.logIn();
	}

	/**
	 * Returns true only when the helper took the result, and then also rebuilds the util from the
	 * same helper; any other result returns false so the caller can pass it elsewhere.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		boolean handled = mDriveHelper.onActivityResult(requestCode, resultCode, data);
		if (handled) {
			mBackupUtil = new DriveBackupUtil(mContext, mDriveHelper);
			return true;
		}
		return false;
	}

	public void onResume() {
		// A new helper is made here, so the util is rebuilt to use it.
		mDriveHelper = new DriveHelper(mContext).init(false);
		mBackupUtil = new DriveBackupUtil(mContext, mDriveHelper);
	}

	@Override
	public void restore(final CloudApp app) {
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
				// The dialog becomes two steps only when both an APK and data backup exist:
				// onStart sets max 2 and value 0 labelled with the APK file name, onInstalledApk
				// moves it to 1 labelled with the tar name, and onRestoredData moves it to 2.
				// onFinished always dismisses the dialog.
				mBackupUtil.restore(app, new DriveBackupUtil.OnCloudAppRestoreListener() {
					@Override
					public void onInstalledApk(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							String name = cloudApp.tarPath.substring(cloudApp.tarPath.lastIndexOf("/") + 1);
							progressDialog.incrementProgress(name);
						}
					}
					
					@Override
					public void onFinished(CloudApp cloudApp) {
						progressDialog.dismiss();
					}
					
					@Override
					public void onRestoredData(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							progressDialog.incrementProgress();
						}
					}
					
					@Override
					public void onStart(CloudApp cloudApp) {
						if (cloudApp.hasApkBackup && cloudApp.hasDataBackup) {
							// The text after the last slash names the step, e.g.
							// "/backups/app.apk" gives "app.apk".
							String name = cloudApp.apkPath.substring(cloudApp.apkPath.lastIndexOf("/") + 1);
							progressDialog.getBuilder().setHorizontalProgress(2, 0, name);
							progressDialog.rebuild();
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void restoreSelected(ArrayList<CloudApp> cloudApps) {
		Intent i = new Intent(mContext, DriveBackupService.class);
		// RESTORE_GDRIVE_APPS pairs with the delete action above; the list still travels under
		// CLOUD_APPS.
		i.setAction("com.valdaza.apps.app.manager.service.RESTORE_GDRIVE_APPS");
		i.putParcelableArrayListExtra("CLOUD_APPS", cloudApps);
		mContext.startService(i);
	}
}
