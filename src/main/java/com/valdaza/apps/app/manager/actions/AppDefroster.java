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
 * Enables each selected package with root on a background thread, reporting progress and a final
 * notification through the AppAction hooks.
 */
public class AppDefroster extends AppAction {
	
	/**
	 * Instantiate the AppDefroster object with the default theme
	 * 
	 * @param context The {@link Context} for this AppDefroster
	 */
	public AppDefroster(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Instantiate the AppDefroster object
	 * 
	 * @param context The {@link Context} for this AppDefroster
	 */
	public AppDefroster(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Defrost;
	}
	
	/**
	 * Get the integer id of the appropriate message to use in the Notification
	 * 
	 * @param results The results of the previous action
	 * @return the finished message id if more apps succeeded than failed, otherwise the failed message id
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			// Each success adds one and each failure subtracts one, so two successes and one
			// failure give 1 and report finished, while an even split gives 0 and reports failed.
			// Slots left false by a cancel count as failures.
			finished += results[i] ? 1 : -1;
		}
		return finished > 0 ? R.string.nt_finished_defrosting : R.string.nt_failed_defrosting;
	}

	/**
	 * Start the progress bar / show the notification
	 * 
	 * @param apps {@link AppInfo} list to defrost
	 */
	private void startProgress(AppInfo... apps) {
		startProgress(R.string.prg_defrosting, R.drawable.ic_action_freeze, apps);
	}

	/**
	 * Defrost the AppInfo objects in the list
	 * 
	 * @param apps {@link AppInfo} list to defrost
	 */
	public void defrost(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		// Check for root access
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else {
			startProgress(apps);
			new Thread() {
				@Override
				public void run() {
					// The worker needs a Looper before the AppAction callbacks run on it.
					Looper.prepare();
					onBeforeAction(apps);
					int appCountTotal = apps.length;
					boolean[] results = new boolean[appCountTotal];
					for (int i = 0; i < appCountTotal; i++) {
						AppInfo app = apps[i];
						String appName = app.getAppName(getPackageManager());
						int appCount = i + 1;
						// Check to see if action was canceled by user
						if (mCanceled) {
							Log.i("AppAction", String.format("Canceled %s action on app #%d of %d (%s)", 
									mAction.toString(), appCount, appCountTotal, app.packageName));
							break;
						}
						// On cancel the loop breaks before this line, so later slots in results
						// stay false.
						results[i] = AppUtils.enablePackageWithRoot(app.packageName).success();
						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", 
									mAction.toString(), app.packageName));
							// A single app gets no per-app toast; its outcome is carried by the
							// final notification alone.
							if (appCountTotal > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_defrosting, appName));
							}
						}
						// Update the progress dialog / notification
						onUpdateProgress(R.string.prg_defrosting, appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}

}
