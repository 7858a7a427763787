/*
 * Backs up apps one at a time on a worker thread after the root check and the start of the
 * progress display. For each app it saves the APK when enabled, announcing the finished file
 * through the cloud helper, and archives the app's data when enabled and the device is rooted.
 * Per-app results feed the shared AppAction callbacks and a final message picked by tallying
 * successes against failures.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.theme.ThemeUtil;

import java.io.File;

/**
 * Backs up the APK and, with root, the data of each app to the backup folder.
 */
public class AppBackup extends AppAction {

	private boolean mBackupApk = true, mBackupData = true;


	public AppBackup(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppBackup(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Backup;
	}

	/**
	 * The finished message when more apps succeeded than failed, otherwise the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		// Adds one per success and subtracts one per failure: {true, false, true} gives 1, the
		// finished message; {true, false} gives 0, the failed message. Apps skipped after a cancel
		// stay false and count as failures.
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			finished += results[i] ? 1 : -1;
		}
		return finished > 0 ? R.string.nt_finished_backing_up : R.string.nt_failed_backing_up;
	}

	public AppBackup setBackupApk(boolean backupApk) {
		mBackupApk = backupApk;
		return this;
	}

	public AppBackup setBackupData(boolean backupData) {
		mBackupData = backupData;
		return this;
	}

	public void backup(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else {
			startProgress(R.string.prg_backing_up, R.drawable.ic_action_archive, apps);
			// Made on the calling thread, whose looper the cloud helper's static handler binds to.
			final CloudAppHelper cloudHelper = new CloudAppHelper(mContext);
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					onBeforeAction(apps);
					int appCountTotal = apps.length;
					boolean[] results = new boolean[appCountTotal];
					for (int i = 0; i < appCountTotal; i++) {
						AppInfo app = apps[i];
						String appName = app.getAppName(getPackageManager());
						int appCount = i + 1;
						// Checked before each app, so a cancel stops the loop between apps, never
						// in the middle of one.
						if (mCanceled) {
							Log.i("AppAction", String.format("Canceled %s action on app #%d of %d (%s)",
									mAction.toString(), appCount, appCountTotal, app.packageName));
							break;
						}
						boolean success = true;
						if (mBackupApk) {
							File apk = app.getApkBackupFile(mSharedPrefs);
							// Success needs both the reported result and the APK file on disk;
							// with APK backup off, success stays true for this step.
							success = AppUtils.backupApk(mContext, app, apk).success() && apk.exists();
							if (success) cloudHelper.sendBackupCompleteBroadcast(apk);
						}
						if (mBackupData && isRooted()) {
							// Without root the data step is skipped and does not count as a
							// failure; &= still runs the data backup even when the APK step
							// failed.
							success &= AppUtils.backupAppDataToTarGz(mContext, app).success()
									&& app.getDataBackupFile(mSharedPrefs).exists();
						}
						results[i] = success;

						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
							// Per-app toasts appear only for batches; a single app is reported by
							// the finish message alone.
							if (appCountTotal > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_backing_up, appName));
							}
						}
						onUpdateProgress(R.string.prg_backing_up, appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}
}
