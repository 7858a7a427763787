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
 * A class to install .apk files.
 * 
 * @see #install(AppInfo...)
 */
public class ApkInstaller extends AppAction {
	
	/**
	 * Confirm install app action shared preference
	 */
	private static final String PREF_CONFIRM_INSTALL = "confirm_app_action_apk_install";
	
	/**
	 * Install option passed to the root installer
	 * 
	 * @see #setInstallOption(String)
	 */
	private String mInstallOption;
	
	/**
	 * Installer package name passed to the root installer.
	 * 
	 * @see #setInstallerPackageName(String)
	 */
	private String mInstallerPackageName = "com.android.vending";
	
	/**
	 * Whether the root installer should reinstall an existing package
	 * 
	 * @see #setReinstall(boolean)
	 */
	private boolean mReinstall = true;

	/**
	 * Creates a new {@link ApkInstaller}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 */
	public ApkInstaller(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Creates a new {@link ApkInstaller}
	 * 
	 * @param context Context to use for toast messages and dialogs
	 * @param themeId A theme identifier used for the dialogs
	 */
	public ApkInstaller(Context context, int themeId) {
		super(context, themeId);
		mAction = Action.Install_Apk;
		// The confirmation dialog is shown unless the user has turned it off, which is read from
		// shared preferences once here.
		mShowConfirmDialog = mSharedPrefs.getBoolean(
				PREF_CONFIRM_INSTALL, true);
	}

	/**
	 * Each success counts +1 and each failure -1, so the success message is shown only when
	 * successes outnumber failures. Three installs with two successes give 1 and report success;
	 * one of two gives 0 and reports failure. After a cancel, the untouched entries stay false and
	 * count as failures.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		int res = 0;
		for (int i = 0; i < results.length; i++) {
			res += results[i] ? 1 : -1;
		}
		return res > 0 ? R.string.nt_finished_installing
				: R.string.nt_failed_installing;
	}
	
	private void showConfirmationDialog(final AppInfo... appInfos) {
		String args = getConfirmMessageStringArg(appInfos);
		new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.dt_confirm).setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_install, args))
				.setCheckBox(R.string.cb_never_show_again, false,
						new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								SharedPreferences.Editor editor = mSharedPrefs
										.edit();
								// The preference means "show the dialog", so ticking "never show
								// again" stores false. It only affects instances created later,
								// because the constructor reads it once.
								editor.putBoolean(PREF_CONFIRM_INSTALL,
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
						// Clearing the flag before calling install again makes that call skip this
						// dialog and go straight to the root install thread instead of asking
						// again.
						mShowConfirmDialog = false;
						install(appInfos);
						dialog.dismiss();
					}
				}).show();
	}
	
	private void startProgress(AppInfo... appInfos) {
		startProgress(R.string.prg_installing, R.drawable.ic_action_install_apk, appInfos);
	}

	/**
	 * Install package(s)
	 * 
	 * @param appInfos The {@link AppInfo} object(s) to install
	 */
	public void install(final AppInfo... appInfos) {
		if (appInfos == null || appInfos.length == 0)
			return;
		// Without root, each non-system app is handed to the system installer by intent, with no
		// confirmation, progress or result message. System apps are skipped silently on this path.
		if (!isRooted()) {
			for (AppInfo appInfo : appInfos)
				if (!appInfo.isSystemApp())
					AppUtils.installApkByIntent(mContext,
					appInfo.applicationInfo.sourceDir);
		} else {
			if (mShowConfirmDialog) {
				showConfirmationDialog(appInfos);
			} else {
				startProgress(appInfos);
				Thread t = new Thread() {
					@Override
					public void run() {
						// A Looper is prepared on this worker thread before any of the callbacks
						// below run on it.
						Looper.prepare();
						onBeforeAction(appInfos);
						int total = appInfos.length;
						boolean[] results = new boolean[total];
						for (int i = 0; i < total; i++) {
							AppInfo appInfo = appInfos[i];
							String appName = appInfo
									.getAppName(getPackageManager());
							int app = i + 1;
							// Cancellation is checked only before each app starts, so an install
							// already in progress runs to completion. Breaking out leaves the
							// remaining results false.
							if (mCanceled) {
								Log.i("AppAction", String
										.format("Canceled %s action on app #%d of %d (%s)",
												mAction.toString(), app, total,
												appInfo.packageName));
								break;
							}
							results[i] = AppUtils.installApkWithRoot(
										mReinstall, mInstallOption, mInstallerPackageName, appInfo.apkPath).success();
							if (!results[i]) {
								Log.i("AppAction", String.format("Failed to %s %s",
										mAction.toString(), appInfo.packageName));
								// A failure toast is shown per app only in a batch; for a single
								// app the final message already reports the failure.
								if (total > 1)
									ThemeUtil.showShortToast(mHandler, mContext,
											getString(R.string.nt_failed_installing, appName));
							}
							onUpdateProgress(R.string.prg_installing, appName, app,
									appInfos);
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

	/**
	 * Manually set the install option to pass to the root installer.
	 * 
	 * @param option The install option
	 * @return The {@link ApkInstaller} object
	 */
	public ApkInstaller setInstallOption(String option) {
		mInstallOption = option;
		return this;
	}
	
	/**
	 * Manually set the installer package name to pass to the root installer.
	 * 
	 * @param packageName The installer package name
	 * @return The {@link ApkInstaller} object
	 */
	public ApkInstaller setInstallerPackageName(String packageName) {
		mInstallerPackageName = packageName;
		return this;
	}

	/**
	 * Sets whether the root installer reinstalls a package that is already installed. Defaults to
	 * true.
	 */
	public ApkInstaller setReinstall(boolean reinstall) {
		mReinstall = reinstall;
		return this;
	}

}
