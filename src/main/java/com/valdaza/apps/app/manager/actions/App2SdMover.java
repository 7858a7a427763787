/*
 * Moves one or more apps to external storage on a worker thread once the root and confirmation
 * checks pass. move2sd routes either to a root-needed dialog, to a confirmation dialog whose Yes
 * button clears the confirm flag and calls move2sd again, or to the move itself. The move starts
 * progress, walks the apps in order, stops early on cancellation and ends with a summary message.
 * The confirm flag comes from shared preferences when the mover is built, and it is the state that
 * the dialog and move2sd share.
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
 * A class to move apps to external storage.
 * 
 * @see #move2sd(AppInfo...)
 */
public class App2SdMover extends AppAction {
	
	/**
	 * Key of the stored confirm setting. It is read with a default of true, so confirmation stays
	 * on until the never-show-again box is checked.
	 */
	private static final String PREF_CONFIRM_MOVE_2_SD = "confirm_app_action_move_2_sd";

	/**
	 * Creates a new {@link App2SdMover}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 */
	public App2SdMover(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Creates a new {@link App2SdMover}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 * @param themeId A theme identifier used for the dialogs
	 */
	public App2SdMover(Context context, int themeId) {
		super(context, themeId);
		mAction = Action.Move_To_External_Storage;
		mShowConfirmDialog = mSharedPrefs.getBoolean(
				PREF_CONFIRM_MOVE_2_SD, true);
	}
	
	/**
	 * The score is successes minus failures, and only a positive score picks the finished message.
	 * Two of three moved gives 2-1=1 and the finished message; one of two gives 0 and the failed
	 * message; an empty array also gives 0 and the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		int res = 0;
		for (int i = 0; i < results.length; i++) {
			res += results[i] ? 1 : -1;
		}
		return res > 0 ? R.string.nt_finished_moving: R.string.nt_failed_moving;
	}
	
	private void showConfirmationDialog(final AppInfo... appInfos) {
		String args = getConfirmMessageStringArg(appInfos);
		new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.dt_confirm).setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_move, args))
				.setCheckBox(R.string.cb_never_show_again, false,
						new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								SharedPreferences.Editor editor = mSharedPrefs
										.edit();
								// Writes the negation of the checkbox, so a checked box stores
								// false. It only affects movers constructed afterwards, since the
								// flag is read in the constructor.
								editor.putBoolean(PREF_CONFIRM_MOVE_2_SD,
										!isChecked);
								editor.commit();
							}
						})
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Must be cleared first, or the repeated move2sd call would just show this
						// dialog again.
						mShowConfirmDialog = false;
						move2sd(appInfos);
						dialog.dismiss();
					}
				}).show();
	}
	
	private void startProgress(AppInfo... appInfos) {
		startProgress(R.string.prg_moving_to_external_storage, R.drawable.ic_action_gear, appInfos);
	}

	/**
	 * Move package(s) to external storage
	 * 
	 * @param appInfos The {@link AppInfo} object(s) to move
	 */
	public void move2sd(final AppInfo... appInfos) {
		if (appInfos == null || appInfos.length == 0)
			return;
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else {
			if (mShowConfirmDialog) {
				showConfirmationDialog(appInfos);
			} else {
				startProgress(appInfos);
				Thread t = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						onBeforeAction(appInfos);
						int total = appInfos.length;
						// One slot per app, all false at first, so apps skipped by cancellation
						// count as failures in the summary.
						boolean[] results = new boolean[total];
						for (int i = 0; i < total; i++) {
							AppInfo appInfo = appInfos[i];
							String appName = appInfo
									.getAppName(getPackageManager());
							int app = i + 1;
							if (mCanceled) {
								Log.i("AppAction", String
										.format("Canceled %s action on app #%d of %d (%s)",
												mAction.toString(), app, total,
												appInfo.packageName));
								break;
							}
							results[i] = AppUtils.moveAppToExternalStorage(mContext,
											appInfo);
							if (!results[i]) {
								Log.i("AppAction", String.format("Failed to %s %s",
										mAction.toString(), appInfo.packageName));
								// Failed apps get their own toast only when more than one app is
								// being moved; otherwise the summary message covers the failure.
								if (total > 1)
									ThemeUtil.showShortToast(mHandler, mContext,
											getString(R.string.nt_failed_moving, appName));
							}
							onUpdateProgress(R.string.prg_moving_to_external_storage,
									appName, app, appInfos);
						}
						onAfterAction(results, appInfos);
						int msgId = getFinishedMessageStringId(results);
						onFinished(msgId, appInfos);
					}
				};
				t.start();
			}
		}
	}

}
