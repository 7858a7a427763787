/*
 * Restores backed-up apps: the APK, the app's data archive and its Google Play record, and each
 * part can be switched on or off. restore is the entry point. Without root it hands each backup
 * APK to the system installer by intent. With root it first shows a confirmation dialog when the
 * stored preference asks for one, then works through every app on a worker thread and reports
 * through the AppAction callbacks onBeforeAction, onUpdateProgress, onAfterAction and onFinished.
 * showRestoreDialog builds a fresh instance from the choice made for a single app.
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
import com.valdaza.apps.app.manager.util.VendingDbHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.theme.ThemeUtil;

import java.io.File;

public class AppRestore extends AppAction {

	/**
	 * Preference key that decides whether restore asks for confirmation; the dialog's
	 * never-show-again box writes its inverse.
	 */
	private static final String PREF_CONFIRM_RESTORE = "confirm_app_action_restore";

	public static final String PREF_INSTALLER_PACKAGE_NAME = "installer_package_name";
	public static final String PREF_INSTALL_LOCATION = "app_restore_location_flag";

	/**
	 * Used only to add each restored app back to the Play Store database when that link is being
	 * restored.
	 */
	private VendingDbHelper mGooglePlayHelper;

	/**
	 * All four default to true; mKillOnRestore is reloaded from preferences in the constructor and
	 * passed on to the permission fix.
	 */
	private boolean mRestoreAppData = true, mRestoreGooglePlayLink = true, mRestoreApk = true, mKillOnRestore = true;

	private String mInstallLocationFlag, mInstallerPackageName;

	public AppRestore(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AppRestore(Context context, int themeId) {
		super(context, themeId);
		mAction = Action.Restore;
		mShowConfirmDialog = mSharedPrefs.getBoolean(PREF_CONFIRM_RESTORE, true);
		mGooglePlayHelper = new VendingDbHelper(context);

		// Defaults to the Play Store as installer; an empty location preference gives no flag,
		// "PHONE" gives -f and "SDCARD" gives -s.
		mInstallerPackageName = mSharedPrefs.getString(PREF_INSTALLER_PACKAGE_NAME, "com.android.vending");
		String locationPref = mSharedPrefs.getString(PREF_INSTALL_LOCATION, "");
		mKillOnRestore = mSharedPrefs.getBoolean("kill_app_on_restore", true);
		if (locationPref.equals("")) {
			mInstallLocationFlag = "";
		} else if (locationPref.equals("PHONE")) {
			mInstallLocationFlag = "-f";
		} else if (locationPref.equals("SDCARD")) {
			mInstallLocationFlag = "-s";
		}
	}

	/**
	 * Each success counts +1 and each failure -1, so the finished message needs a strict majority:
	 * three apps with two successes give 1 and "finished", two apps with one each give 0 and
	 * "failed". Entries left false after a cancel count as failures.
	 */
	private int getFinishedMessageStringId(boolean[] success) {
		int s = 0;
		for (int i = 0; i < success.length; i++) {
			s += (success[i] == true) ? 1 : -1;
		}
		boolean desc = s > 0;
		return (desc ? R.string.nt_finished_restoring : R.string.nt_failed_restoring);
	}

	private void showConfirmationDialog(final AppInfo... apps) {
		new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.dt_confirm).setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_ac_restore, getConfirmMessageStringArg(apps)))
				.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor edit = mSharedPrefs.edit();
						// Ticking "never show again" stores false, so later instances skip the
						// dialog.
						edit.putBoolean(PREF_CONFIRM_RESTORE, !isChecked);
						edit.commit();
					}
				}).setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag before calling restore again makes that call start the
						// work instead of reopening this dialog.
						mShowConfirmDialog = false;
						restore(apps);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Offers restore choices for one app based on its backup type; nothing is shown when there is
	 * no backup. Each choice builds a new AppRestore, so no shared instance's settings are
	 * changed.
	 */
	public static void showRestoreDialog(final Context context, final AppInfo appInfo) {
		if (appInfo.getBackupType(context) != AppUtils.BackupType.None) {
			if (appInfo.getBackupType(context) == AppUtils.BackupType.Apk) {
				final String s = appInfo.getAppName(context.getPackageManager());
				new EasyDialog.Builder(context).setIcon(R.drawable.ic_action_install_apk).setTitle(R.string.btn_restore)
						.setMessage(context.getString(R.string.dm_confirm_ac_restore, s))
						.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

							// An APK-only backup has no data to restore, so data is switched off
							// and the second confirmation is skipped.
							public void onClick(DialogInterface dialog, int which) {
								AppRestore appRestore = new AppRestore(context);
								appRestore.setShowConfirmDialog(false);
								appRestore.setRestoreAppData(false);
								appRestore.restore(appInfo);
								dialog.dismiss();
							}
						}).show();
			} else if (appInfo.getBackupType(context) == AppUtils.BackupType.Apk_and_Data) {
				final String s = appInfo.getAppName(context.getPackageManager());
				new EasyDialog.Builder(context).setTitle(s).setIcon(R.drawable.ic_action_install_apk)
						.setMessage(R.string.dm_app_restore)
						.setNegativeButton(R.string.db_data_only, new DialogInterface.OnClickListener() {

							// Data only: the APK install and the Play link are skipped, so only
							// the archive restore and the permission fix run.
							public void onClick(DialogInterface dialog, int which) {
								AppRestore appRestore = new AppRestore(context);
								appRestore.setRestoreGooglePlayLink(false);
								appRestore.setRestoreApk(false);
								appRestore.restore(appInfo);
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.db_app_only, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int arg1) {
								AppRestore appRestore = new AppRestore(context);
								appRestore.setRestoreAppData(false);
								appRestore.restore(appInfo);
								dialog.dismiss();
							}
						})
						.setPositiveButton(R.string.db_app_and_data, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								new AppRestore(context).restore(appInfo);
								dialog.dismiss();
							}
						}).show();
			}
		}
	}

	private void startProgress(AppInfo... apps) {
		startProgress(R.string.prg_restoring, R.drawable.ic_action_install_apk, apps);
	}

	public void restore(final AppInfo... apps) {
		if (apps == null || apps.length == 0) return;
		// Without root the APKs go to the system installer one by one, with no confirmation,
		// progress or data restore on this path.
		if (!isRooted()) {
			for (AppInfo app : apps) {
				AppUtils.installApkByIntent(mContext, app.getApkBackupFile(mSharedPrefs).getAbsolutePath());
			}
		} else {
			if (mShowConfirmDialog) {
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
						final String currentPackage = mContext.getPackageName();
						for (int i = 0; i < appCount; i++) {
							AppInfo app = apps[i];
							final String label = app.getAppName(getPackageManager());
							int index = i + 1;
							// A cancel stops the loop, and the remaining entries of success stay
							// false.
							if (mCanceled) {
								Log.i("AppAction",
										String.format("Canceled %s action on app #%d of %d (%s)", mAction.toString(),
												index, appCount, app.packageName));
								break;
							}

							// Get the apks and data to be restored
							File apkFile = app.getApkBackupFile(mSharedPrefs);
							File dataFile = app.getDataBackupFile(mSharedPrefs);
							// Each app starts as a success, and any step that is skipped leaves
							// its flag true.
							success[i] = true;
							boolean apkRestored = true, dataRestored = true, googlePlayLink = true;

							// The running app's own package is never reinstalled or overwritten,
							// so it counts as a success.
							if (!app.packageName.equals(currentPackage)) {
								if (mRestoreApk && apkFile.exists()) {
									apkRestored = AppUtils.installApkWithRoot(true, mInstallLocationFlag,
											mInstallerPackageName, apkFile.getAbsolutePath()).success();
								}
								if (mRestoreAppData && dataFile.exists()) {
									dataRestored = AppUtils.restoreTarGz(mContext, dataFile).success();
									try {
										// Short pause between unpacking the data and fixing its
										// permissions; an interruption is ignored and the fix
										// still runs.
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
									AppUtils.fixPermissionsWithRoot(mContext, app, mKillOnRestore);
								}
								if (mRestoreGooglePlayLink) {
									// The Play Store process is stopped before its database is
									// changed.
									RootHelper.executeAsRoot(new String[] { "killall com.android.vending" });
									googlePlayLink = mGooglePlayHelper.addPackageToVendingDb(app);
								}
							}

							// If any of them failed, make it a fail
							if (!apkRestored || !dataRestored || !googlePlayLink) success[i] = false;

							if (!success[i]) {
								Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
								// With one app the final message already reports the failure, so
								// the per-app toast is shown only for batches.
								if (appCount > 1) {
									ThemeUtil.showShortToast(mHandler, mContext,
											getString(R.string.nt_failed_restoring, label));
								}
							}
							onUpdateProgress(R.string.prg_restoring, label, index, apps);
						}
						onAfterAction(success, apps);
						onFinished(getFinishedMessageStringId(success), apps);
					}
				}.start();
			}
		}
	}

	/**
	 * The setters return this so calls can be chained, and they must run before restore because
	 * the worker reads the flags.
	 */
	public AppRestore setRestoreApk(boolean restore) {
		mRestoreApk = restore;
		return this;
	}

	public AppRestore setRestoreAppData(boolean restore) {
		mRestoreAppData = restore;
		return this;
	}

	public AppRestore setRestoreGooglePlayLink(boolean restore) {
		mRestoreGooglePlayLink = restore;
		return this;
	}
}
