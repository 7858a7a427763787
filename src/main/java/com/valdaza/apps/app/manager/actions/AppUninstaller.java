/*
 * Uninstalls one or more apps, either with root on a worker thread or through the system uninstall
 * intent. uninstall first asks for confirmation when the stored preference wants it. The dialog's
 * yes button clears that flag and calls uninstall again, which then picks the root or intent path.
 * The root path reports progress and results through the AppAction callbacks onBeforeAction,
 * onUpdateProgress, onAfterAction and onFinished.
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
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.theme.ThemeUtil;

public class AppUninstaller extends AppAction {

	private static final String PREF_CONFIRM_UNINSTALL = "confirm_app_action_uninstall";

	public AppUninstaller(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppUninstaller(Context context, int themeId) {
		super(context, themeId);
		mAction = Action.Uninstall;
		mShowConfirmDialog = mSharedPrefs.getBoolean(PREF_CONFIRM_UNINSTALL, true);
	}

	/**
	 * Each success counts +1 and each failure -1, so one success and one failure give 0 and the
	 * failed message; apps not reached after a cancel count as failures.
	 */
	private int getFinishedMessageStringId(boolean[] success) {
		int s = 0;
		for (int i = 0; i < success.length; i++) {
			s += (success[i] == true) ? 1 : -1;
		}
		boolean desc = s > 0;
		return (desc ? R.string.nt_finished_uninstalling : R.string.nt_failed_uninstalling);
	}

	private void showConfirmationDialog(final AppInfo ... apps) {
		new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.dt_confirm).setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_uninstall, getConfirmMessageStringArg(apps)))
				.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor edit = mSharedPrefs.edit();
						// A ticked "never show again" box stores false, which turns the dialog off
						// for later instances.
						edit.putBoolean(PREF_CONFIRM_UNINSTALL, !isChecked);
						edit.commit();
					}
				}).setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Cleared first so the repeated uninstall call acts instead of showing the
						// dialog again.
						mShowConfirmDialog = false;
						uninstall(apps);
						dialog.dismiss();
					}
				}).show();
	}

	private void startProgress(AppInfo ... apps) {
		startProgress(R.string.prg_uninstalling, R.drawable.ic_action_delete, apps);
	}

	/**
	 * Uninstall an app(s) using root or standard intent
	 */
	public void uninstall(final AppInfo ... apps) {
		if (apps == null || apps.length == 0) return;
		if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
		} else if (isRooted()) {
			uninstallWithRoot(apps);
		} else {
			uninstallWithIntent(apps);
		}
	}

	/**
	 * Opens one system uninstall request per app, and system apps are skipped on this path.
	 */
	public void uninstallWithIntent(final AppInfo ... apps) {
		if (apps == null || apps.length == 0) return;
		if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
		} else {
			for (AppInfo app : apps) {
				if (!app.isSystemApp()) AppUtils.uninstallAppByIntent(mContext, app.packageName);
			}
		}
	}

	/**
	 * Uninstalling an app using root
	 * 
	 * @param apps
	 *            The apps to be uninstalled
	 */
	public void uninstallWithRoot(final AppInfo ... apps) {
		if (apps == null || apps.length == 0) return;
		// Without root this falls back to the intent path, which still honours the confirmation
		// flag.
		if (!isRooted()) {
			uninstallWithIntent(apps);
		} else if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
		} else {
			startProgress(apps);
			new Thread() {

				@Override
				public void run() {
					// The worker thread gets its own Looper before the callbacks run on it.
					Looper.prepare();
					onBeforeAction(apps);
					final int appCount = apps.length;
					boolean[] success = new boolean[appCount];
					// The system partition is remounted read-write once, before the loop, rather
					// than once for each app.
					Remounter.mountSystemRw();
					for (int i = 0; i < appCount; i++) {
						AppInfo app = apps[i];
						final String label = app.getAppName(getPackageManager());
						int index = i + 1;
						if (mCanceled) {
							Log.i("AppAction",
									String.format("Canceled %s action on app #%d of %d (%s)", mAction.toString(),
											index, appCount, app.packageName));
							break;
						}
						success[i] = AppUtils.uninstallAppWithRoot(app.applicationInfo).success();
						if (!success[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
							// A single app's failure is left to the finished message, so toasts
							// are shown only for batches.
							if (appCount > 1) {
								ThemeUtil.showShortToast(mHandler, mContext,
										getString(R.string.nt_failed_uninstalling, label));
							}
						}
						onUpdateProgress(R.string.prg_uninstalling, label, index, apps);
					}
					onAfterAction(success, apps);
					onFinished(getFinishedMessageStringId(success), apps);
				}
			}.start();
		}
	}
}
