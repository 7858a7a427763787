/*
 * Clears app data with root on a worker thread, first asking for confirmation unless the user
 * opted out; without root it opens each app's settings page instead. Confirming re-enters
 * clearDataWithRoot with the dialog turned off for this instance, which then runs the loop with
 * progress, cancel checks and per-app results. The app's own package is never passed to the clear
 * command and is reported as done.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.widget.CompoundButton;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.theme.ThemeUtil;

/**
 * Clears the data of each app: with root directly, otherwise on the app's settings page. This app's own data is kept.
 */
public class AppDataCleaner extends AppAction {

	private static final String PREF_CONFIRM = "confirm_app_action_clear_data";


	public AppDataCleaner(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppDataCleaner(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Clear_Data;
		// Read once at construction from the stored preference; true when the key has never been
		// written.
		mShowConfirmDialog = mSharedPrefs.getBoolean(PREF_CONFIRM, true);
	}

	/**
	 * The finished message when more apps succeeded than failed, otherwise the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		// A tie such as one success and one failure sums to 0 and picks the failed message.
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			finished += results[i] ? 1 : -1;
		}
		return finished > 0 ? R.string.nt_finished_clearing_data : R.string.nt_failed_clearing_data;
	}

	private void showConfirmationDialog(final AppInfo... apps) {
		new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.dt_confirm)
				.setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_clear_data, getConfirmMessageStringArg(apps)))
				.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor edit = mSharedPrefs.edit();
						// Stores the inverse of the box, so checking never show again saves false
						// and later instances skip the dialog.
						edit.putBoolean(PREF_CONFIRM, !isChecked);
						edit.commit();
					}
				})
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the flag only on this instance before re-entering, so the second
						// call goes straight to the work; the stored preference is untouched here.
						mShowConfirmDialog = false;
						clearDataWithRoot(apps);
						dialog.dismiss();
					}
				})
				.show();
	}

	private void openSettings(AppInfo... apps) {
		for (AppInfo app : apps) {
			AppUtils.openAppDetailsInSettings(mContext, app.packageName);
		}
	}

	public void clearData(AppInfo... apps) {
		if (isRooted()) {
			clearDataWithRoot(apps);
		} else {
			openSettings(apps);
		}
	}

	public void clearDataWithRoot(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		if (!isRooted()) {
			openSettings(apps);
			return;
		}
		// Confirmation is asked only on the rooted path; the settings fallback above never asks.
		if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
		} else {
			startProgress(R.string.prg_clearing_data, R.drawable.ic_action_delete, apps);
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
						// The own package counts as a success without running anything, so it
						// never lowers the tally.
						if (app.packageName.equals(mContext.getPackageName())) {
							results[i] = true;
						} else {
							// Only the package name is passed here, unlike the cache and backup
							// helpers, which also take the context.
							results[i] = AppUtils.clearPackageWithRoot(app.packageName).success();
						}

						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
							if (appCountTotal > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_clearing_data, appName));
							}
						}
						onUpdateProgress(R.string.prg_clearing_data, appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}
}
