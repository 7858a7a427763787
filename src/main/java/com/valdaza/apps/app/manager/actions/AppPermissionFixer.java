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

/**
 * Fixes package file permissions with root, optionally asking for confirmation first, on a
 * background thread.
 */
public class AppPermissionFixer extends AppAction {

	private static final String PREF_CONFIRM_FIX_PERMISSIONS = "confirm_app_action_fix_permissions";
	
	/**
	 * Instantiate the AppPermissionFixer object with the default theme
	 * 
	 * @param context The {@link Context} for this AppPermissionFixer
	 */
	public AppPermissionFixer(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Instantiate the AppPermissionFixer object
	 * 
	 * @param context The {@link Context} for this AppPermissionFixer
	 */
	public AppPermissionFixer(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Fix_Permissions;
		// Confirmation defaults to on until the user ticks the never-show-again box.
		mShowConfirmDialog = mSharedPrefs.getBoolean(PREF_CONFIRM_FIX_PERMISSIONS, true);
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
		return finished > 0 ? R.string.nt_finished_fixing_permissions : R.string.nt_failed_fixing_permissions;
	}
	
	/**
	 * Show an {@link EasyDialog} to confirm the action
	 * 
	 * @param apps A list of the apps you will fix permissions for
	 */
	private void showConfirmationDialog(final AppInfo... apps) {
		new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.dt_confirm)
				.setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_fix_perms, getConfirmMessageStringArg(apps)))
				.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor edit = mSharedPrefs.edit();
						// The stored value is the inverse of the box: ticking it stores false,
						// which stops the dialog in later instances.
						edit.putBoolean(PREF_CONFIRM_FIX_PERMISSIONS, !isChecked);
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
						// Cleared before calling fixPermissions again so the re-entry skips this
						// dialog and starts the work.
						mShowConfirmDialog = false;
						fixPermissions(apps);
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Start the progress bar / show the notification
	 * 
	 * @param apps {@link AppInfo} list to fix permissions
	 */
	private void startProgress(AppInfo... apps) {
		startProgress(R.string.prg_fixing_permissions, R.drawable.ic_action_gear, apps);
	}

	/**
	 * Fix permissions of the AppInfo objects in the list
	 * 
	 * @param apps {@link AppInfo} list to fix permissions
	 */
	public void fixPermissions(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		// Check for root access
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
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
					// Mount the system partition as read/write
					Remounter.mountSystemRw();
					// Fix apps' permissions in a loop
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
						// Runs after the system partition is remounted read/write above. On cancel
						// the loop breaks before this line, so later slots in results stay false.
						results[i] = AppUtils.fixPermissionsWithRoot(mContext, app).success();
						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", 
									mAction.toString(), app.packageName));
							// A single app gets no per-app toast; its outcome is carried by the
							// final notification alone.
							if (appCountTotal > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_fixing_permissions, appName));
							}
						}
						// Update the progress dialog / notification
						onUpdateProgress(R.string.prg_fixing_permissions, appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}
}
