/*
 * Clears app caches: on a rooted device it runs the root clear for each app on a worker thread
 * with progress, cancel checks and per-app results; otherwise it opens each app's settings page so
 * the user can clear it there. The final message is chosen by tallying successes against failures.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.theme.ThemeUtil;

/**
 * Clears the cache of each app: with root directly, otherwise on the app's settings page.
 */
public class AppCacheCleaner extends AppAction {

	public AppCacheCleaner(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppCacheCleaner(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Clear_Cache;
	}

	/**
	 * The finished message when more apps succeeded than failed, otherwise the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		// Example: {false, false, true} sums to -1, so the failed message is shown; only more
		// successes than failures give the finished message.
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			finished += results[i] ? 1 : -1;
		}
		return finished > 0 ? R.string.nt_finished_clearing_cache : R.string.nt_failed_clearing_cache;
	}

	/**
	 * Opens one settings screen per app in array order; no progress or result is recorded on this
	 * path.
	 */
	private void openSettings(AppInfo... apps) {
		for (AppInfo app : apps) {
			AppUtils.openAppDetailsInSettings(mContext, app.packageName);
		}
	}

	public void clearCache(AppInfo... apps) {
		if (isRooted()) {
			clearCacheWithRoot(apps);
		} else {
			openSettings(apps);
		}
	}

	public void clearCacheWithRoot(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		// Checked again because this public method can be called directly, not only through
		// clearCache.
		if (!isRooted()) {
			openSettings(apps);
			return;
		}
		startProgress(R.string.prg_clearing_cache, R.drawable.ic_action_delete, apps);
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
					if (mCanceled) {
						Log.i("AppAction", String.format("Canceled %s action on app #%d of %d (%s)",
								mAction.toString(), appCount, appCountTotal, app.packageName));
						break;
					}
					// The result is whatever success the root clear reports; no file check
					// follows.
					results[i] = AppUtils.clearPackageCacheWithRoot(mContext, app.packageName).success();

					if (!results[i]) {
						Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
						if (appCountTotal > 1) {
							ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_clearing_cache, appName));
						}
					}
					onUpdateProgress(R.string.prg_clearing_cache, appName, appCount, apps);
				}
				onAfterAction(results, apps);
				onFinished(getFinishedMessageStringId(results), apps);
			}
		}.start();
	}
}
