/*
 * Converts one or more apps to user apps with root, on a background thread that reports progress.
 * convertToUserApp returns early on empty input or missing root; unlike the system-app conversion,
 * it has no premium check. When confirmation is enabled, it shows a dialog whose Yes button clears
 * mShowConfirmDialog and calls convertToUserApp again so the work starts. Otherwise it runs the
 * inherited hooks onBeforeAction, onUpdateProgress per app, onAfterAction and onFinished, in that
 * order.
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

public class UserAppConverter extends AppAction {

	/**
	 * Defaults to true when absent, so the dialog keeps showing until the user ticks never show
	 * again.
	 */
	private static final String PREF_CONFIRM_CONVERT_TO_USER_APP = "confirm_app_action_convert_to_user_app";

	public UserAppConverter(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public UserAppConverter(Context context, int theme) {
		super(context, theme);
		mAction = Action.Convert_To_User_App;
		mShowConfirmDialog = mSharedPrefs.getBoolean(PREF_CONFIRM_CONVERT_TO_USER_APP, true);
	}

	/**
	 * A tie counts as failure: converting 2 of 4 scores 0 and picks the failed message, while 3 of
	 * 4 scores 2 and picks finished.
	 */
	private int getFinishedMessageStringId(boolean[] success) {
		int successFail = 0;
		for (int i = 0; i < success.length; i++) successFail+= (success[i] ? 1 : -1);
		boolean overallSuccess = (successFail > 0);
		return (overallSuccess ?
				R.string.nt_finished_converting : R.string.nt_failed_converting);
	}

	private void showConfirmationDialog(final AppInfo... apps) {
		final CompoundButton.OnCheckedChangeListener onConfirmCheckChanged = new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	SharedPreferences.Editor e = mSharedPrefs.edit();
		    	// Ticked means never ask, so the stored confirm flag is the inverse. commit writes
		    	// synchronously.
		    	e.putBoolean(PREF_CONFIRM_CONVERT_TO_USER_APP, !isChecked);
		    	e.commit();
		    }
		};
		final DialogInterface.OnClickListener onConfirmClick = new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface d, int which) {
				mShowConfirmDialog = false;
				convertToUserApp(apps);
				d.dismiss();
			}
		};
		final DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface d, int which) { 
				d.dismiss();
			}
		};
		new EasyDialog.Builder(mContext, mThemeId)
		.setTitle(R.string.dt_confirm)
		.setIcon(R.drawable.warning)
		.setMessage(getString(R.string.dm_confirm_ac_convert, getConfirmMessageStringArg(apps)))
		.setCheckBox(R.string.cb_never_show_again, false, onConfirmCheckChanged)
		.setNegativeButton(R.string.db_no, onCancelClick)
		.setPositiveButton(R.string.db_yes, onConfirmClick)
		.show();
	}

	private void startProgress(AppInfo... apps) {
		startProgress(R.string.prg_converting_to_data_app, R.drawable.ic_action_gear, apps);
	}

	public void convertToUserApp(final AppInfo... apps) {
		if (apps == null || apps.length == 0) return;

		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
			return;
		}

		if (mShowConfirmDialog) {
			showConfirmationDialog(apps);
		} else {
			startProgress(apps);

			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					onBeforeAction(apps);
					int appCount = apps.length;
					boolean[] success = new boolean[appCount];
					for (int i = 0; i < appCount; i++) {
						AppInfo app = apps[i];
						String appName = app.getAppName(getPackageManager());
						int appNum = i + 1;

						// Check canceled
						if (mCanceled) {
							Log.i("AppAction",
									String.format("Canceled %s action on app #%d of %d (%s)",
											mAction.toString(), appNum, appCount, app.packageName));
							break;
						}

						success[i] = AppUtils.convertToUserAppWithRoot(mContext, app);

						if (!success[i]) {
							Log.i("AppAction",
									String.format("Failed to %s %s",
											mAction.toString(), app.packageName));
							// Per-app failure toasts appear only for batches; a single app's
							// failure shows in the finished message.
							if (appCount > 1) {
								ThemeUtil.showShortToast(mHandler, mContext, getString(R.string.nt_failed_converting, appName));
							}
						}

						// Reported after each app, whether it succeeded or not.
						onUpdateProgress(R.string.prg_converting_to_data_app, appName, appNum, apps);
					}

					onAfterAction(success, apps);
					onFinished(getFinishedMessageStringId(success), apps);
				}
			}.start();
		} 
	}

}
