/*
 * Lists the app backups stored in Box and runs delete and restore on them, either one at a time or
 * in batches, on top of CloudAppList. load() asks a BoxCloudAppLister, built on the shared
 * BoxHelper, to stream the apps it finds into mCloudApps and re-sorts after each one. Success and
 * failure both end in initList. Single delete and restore run here, with a progress dialog driven
 * by listener callbacks. Batch work goes to BoxBackupService through an intent tagged with an
 * action. onActivityResult and onResume pass through to BoxHelper, and a handled result replaces
 * the lister so later loads use the new login.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.box.BoxAppDeleter;
import com.valdaza.apps.app.manager.cloud.box.BoxAppRestore;
import com.valdaza.apps.app.manager.cloud.box.BoxCloudAppLister;
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;

import java.util.ArrayList;
import java.util.List;

public class BoxBackupList extends CloudAppList {
	public BoxHelper mBoxHelper;
	public BoxCloudAppLister mLister;
	
	/**
	 * Uses the root of the window's content view as the parent for the list views.
	 */
	public BoxBackupList (Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}
	
	public BoxBackupList (Context context, ViewGroup parent) {
		super(context, parent);
		// Marks this list as backed by Box in the inherited CLOUD_SERVICE field before the helper
		// and lister are built.
		CLOUD_SERVICE = CloudApp.CloudService.Box;
		mBoxHelper = new BoxHelper(context);
		mLister = new BoxCloudAppLister(mBoxHelper);
	}
	
	/**
	 * Shared end point for both listing outcomes: it swaps the spinner for the list, shows the
	 * empty state if needed, sets mLoaded, and rebuilds the options menu, skipping that last step
	 * when no activity is available.
	 */
	private void initList () {
		hideProgress();
		showList();
		toggleEmptyList();
		showSupportProgress(false);
		mLoaded = true;
		
		SherlockActivity activity = getSherlockActivity();
		if (activity != null) activity.invalidateOptionsMenu();
	}

	@Override
	public void delete(final CloudApp item) {
		// The dialog starts indeterminate until onStart reports the step count; the minimize
		// button only closes the dialog, and nothing here stops the deleter.
		BoxAppDeleter deleter = new BoxAppDeleter(mBoxHelper);
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
				.setTitle(item.label)
				.setIcon(item.icon)
				.setIndeterminateProgress(R.string.prg_deleting)
				.setIndeterminateHorizontalProgress("")
				.setPositiveButton(R.string.db_minimize,
						EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();

		deleter.execute(item, new BoxAppDeleter.BoxAppDeleteListener() {
			@Override
			public void onFailed(CloudApp item) {
				dialog.dismiss();
			}

			@Override
			public void onFinished(CloudApp item) {
				dialog.dismiss();
			}

			@Override
			public void onProgress() {
				dialog.incrementProgress();
			}
			
			@Override
			public void onStart(int maxProgress) {
				// Switches to a horizontal bar with maxProgress steps; each onProgress call below
				// then advances it by exactly one step.
				dialog.getBuilder().setHorizontalProgress(maxProgress, 0, "");
				dialog.rebuild();
			}
		});
		
	}
	
	@Override
	protected void deleteSelected(ArrayList<CloudApp> items) {
		// Batch deletion runs in the service, which must read the same action string and the
		// "CLOUD_APPS" parcelable list key.
		Intent intent = new Intent(mContext, BoxBackupService.class);
		intent.setAction("com.valdaza.apps.app.manager.service.DELETE_BOX_APPS");
		intent.putParcelableArrayListExtra("CLOUD_APPS", items);
		mContext.startService(intent);
	}

	@Override
	public boolean isLoggedIn() {
		return mBoxHelper.isLoggedIn();
	}

	public void load() {
		showSupportProgress(true);
		showProgress();
		showList();
		
		// onFinished ignores its list because every app has already been added one by one through
		// onFound.
		mLister.list(new BoxCloudAppLister.OnListCloudAppListener() {
			@Override
			public void onFailed() {
				initList();
			}
			
			@Override
			public void onFinished(List<CloudApp> apps) {
				initList();
			}
			@Override
			public void onFound(CloudApp app) {
				mCloudApps.add(app);
				sortAndFilter();
			}
		});
	}
	
	@Override
	public void logIn() {
		mBoxHelper.logIn();
	}
	
	/**
	 * Returns whether BoxHelper consumed the result, so the caller can fall back to its own
	 * handling.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = mBoxHelper.onActivityResult(requestCode, resultCode, data);
		if (handled) {
			// recreate the lister with the updated login
			mLister = new BoxCloudAppLister(mBoxHelper);
		}
		return handled;
	}

	public void onResume() {
		mBoxHelper.onResume();
	}

	@Override
	public void restore(final CloudApp item) {
		final BoxAppRestore restore = new BoxAppRestore(mBoxHelper);
		// Cancel stops the restore task and closes the dialog; the task then reports through
		// onCancelled, which shows a toast.
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
				.setTitle(item.label)
				.setIcon(item.icon)
				.setIndeterminateProgress(R.string.prg_restoring)
				.setIndeterminateHorizontalProgress("")
				.setPositiveButton(R.string.db_minimize,
						EasyDialog.DIALOG_DISMISS_LISTENER)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restore.cancel();
						dialog.dismiss();
					}
				})
				.show();
		restore.execute(item, new BoxAppRestore.OnRestoreListener() {
			@Override
			public void onCancelled() {
				dialog.dismiss();
				Toast.makeText(mContext, "Cancelled restoring " + item.label, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onDownloadStarted(int totalProgress, int fileCount) {
				// The bar uses a fixed scale of 100 and ignores totalProgress and fileCount;
				// onProgress then redraws it from byte counts.
				dialog.getBuilder().setHorizontalProgress(100, 0, "");
				dialog.rebuild();
			}

			@Override
			public void onFailed() {
				dialog.dismiss();
				Toast.makeText(mContext, getString(R.string.nt_failed_restoring, item.label), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
				dialog.dismiss();
			}

			@Override
			public void onProgress(long downloadBytes, long totalBytes) {
				// A byte count of -1 is skipped so the bar keeps its last value; both longs are
				// narrowed to int for the dialog.
				if (downloadBytes != -1) {
					dialog.updateProgressAsFileSize((int) downloadBytes, (int) totalBytes);
				}
			}

			@Override
			public void onRestoreFiles() {
				// After the download the bar goes back to indeterminate with a please-wait label
				// while the files are restored.
				dialog.getBuilder().setIndeterminateHorizontalProgress(getString(R.string.please_wait));
				dialog.rebuild();
			}
			
		});
	}

	@Override
	protected void restoreSelected(ArrayList<CloudApp> items) {
		// Same hand-off as deleteSelected, but with the restore action, so the service can tell
		// the two requests apart.
		Intent intent = new Intent(mContext, BoxBackupService.class);
		intent.setAction("com.valdaza.apps.app.manager.service.RESTORE_BOX_APPS");
		intent.putParcelableArrayListExtra("CLOUD_APPS", items);
		mContext.startService(intent);
	}

}
