/*
 * Moves one or more apps to internal storage on a background thread, after a root check and an
 * optional confirmation step. move2phone does one of three things: it shows the root-needed
 * dialog, shows the confirmation dialog (whose Yes button clears the flag and calls move2phone
 * again), or starts progress and runs a worker thread. That thread moves each app in order, checks
 * for cancellation before each one, and reports progress, per-app failures and a final summary
 * message. The confirm flag is read from shared preferences in the constructor and is shared by
 * the dialog and move2phone.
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
 * A class to move apps to internal storage.
 * 
 * @see #move2phone(AppInfo...)
 */
public class App2PhoneMover extends AppAction {
	
	/**
	 * Preference key whose boolean decides whether new movers ask for confirmation. It defaults to
	 * true when absent and is written false when the never-show-again box is checked.
	 */
	private static final String PREF_CONFIRM_MOVE_2_PHONE = "confirm_app_action_move_2_phone";

	/**
	 * Creates a new {@link App2PhoneMover}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 */
	public App2PhoneMover(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Creates a new {@link App2PhoneMover}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 * @param themeId A theme identifier used for the dialogs
	 */
	public App2PhoneMover(Context context, int themeId) {
		super(context, themeId);
		mAction = Action.Move_To_Internal_Storage;
		mShowConfirmDialog = mSharedPrefs.getBoolean(
				PREF_CONFIRM_MOVE_2_PHONE, true);
	}
	
	/**
	 * Adds 1 for each success and subtracts 1 for each failure, and picks the success message only
	 * when the sum is positive. For example, true,true,false gives 1 (finished), while one success
	 * and one failure gives 0 (failed), as does an empty array.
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
								// Stores the inverse of the checkbox, so checking it turns
								// confirmation off for movers built later. This instance keeps its
								// current flag.
								editor.putBoolean(PREF_CONFIRM_MOVE_2_PHONE,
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
						// Clearing the flag before calling move2phone again makes that call skip
						// the dialog and start the move instead of reopening the dialog.
						mShowConfirmDialog = false;
						move2phone(appInfos);
						dialog.dismiss();
					}
				}).show();
	}
	
	private void startProgress(AppInfo... appInfos) {
		startProgress(R.string.prg_moving_to_internal_storage, R.drawable.ic_action_gear, appInfos);
	}

	/**
	 * Move package(s) to internal storage
	 * 
	 * @param appInfos The {@link AppInfo} object(s) to move
	 */
	public void move2phone(final AppInfo... appInfos) {
		if (appInfos == null || appInfos.length == 0)
			return;
		// When the action needs root and the device lacks it, only the root dialog is shown and
		// nothing is moved.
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
						boolean[] results = new boolean[total];
						for (int i = 0; i < total; i++) {
							AppInfo appInfo = appInfos[i];
							String appName = appInfo
									.getAppName(getPackageManager());
							int app = i + 1;
							// Cancellation is checked before each app. After a break, the
							// remaining results entries stay false and count as failures in the
							// final message.
							if (mCanceled) {
								Log.i("AppAction", String
										.format("Canceled %s action on app #%d of %d (%s)",
												mAction.toString(), app, total,
												appInfo.packageName));
								break;
							}
							results[i] = AppUtils.moveAppToInternalStorage(mContext,
											appInfo);
							if (!results[i]) {
								Log.i("AppAction", String.format("Failed to %s %s",
										mAction.toString(), appInfo.packageName));
								// The per-app toast is shown only for batches; a single app's
								// failure is reported by the final message alone.
								if (total > 1)
									ThemeUtil.showShortToast(mHandler, mContext,
											getString(R.string.nt_failed_moving, appName));
							}
							onUpdateProgress(R.string.prg_moving_to_internal_storage,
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
