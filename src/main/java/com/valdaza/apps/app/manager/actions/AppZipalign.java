/*
 * Zipaligns app APKs on a worker thread once root is confirmed, remounting the system partition
 * read-write a single time before the loop. Each app's result comes straight from the root
 * zipalign helper, failures in a batch get a toast, and the final message depends on whether
 * successes outnumber failures.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.theme.ThemeUtil;

/**
 * Zipaligns the APK of each app with root, the system partition mounted read-write.
 */
public class AppZipalign extends AppAction {

	public AppZipalign(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppZipalign(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Zipalign;
	}

	/**
	 * The finished message when more apps succeeded than failed, otherwise the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		// Example: three apps with two successes sum to 1 and give the finished message;
		// cancelling before the first app leaves every result false and gives the failed message.
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			finished += results[i] ? 1 : -1;
		}
		return finished > 0 ? R.string.nt_finished_zipaligning : R.string.nt_failed_zipaligning;
	}

	public void zipalign(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else {
			startProgress(R.string.prg_zipaligning, R.drawable.ic_action_gear, apps);
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					onBeforeAction(apps);
					// Done once for the whole batch and before any cancel check, so it happens
					// even if the run is cancelled at once.
					Remounter.mountSystemRw();
					int appCountTotal = apps.length;
					boolean[] results = new boolean[appCountTotal];
					for (int i = 0; i < appCountTotal; i++) {
						AppInfo app = apps[i];
						String appName = app.getAppName(getPackageManager());
						int appCount = i + 1;
						if (mCanceled) {
							Log.i("AppAction", String.format("Canceled %s action on app #%d of %d (%s)",
									mAction.toString(), appCount, appCountTotal, app.packageName));
							break;
						}
						// Takes the helper's boolean directly, with no file check afterwards.
						results[i] = AppUtils.zipalignApkWithRoot(mContext, app);

						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
							if (appCountTotal > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_zipaligning, appName));
							}
						}
						onUpdateProgress(R.string.prg_zipaligning, appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}
}
