/*
 * Runs batch operations on installed apps in the background. Each start intent carries an action
 * name and a list of AppInfo. handleCommand picks the matching action class, sets it to show
 * progress only in the status bar, and hands it the apps as an array. A static counter tracks how
 * many operations are still running: it rises once per accepted command, falls in the shared
 * finish listener, and the service stops itself when it reaches zero. A command with no apps or an
 * unknown action name leaves the counter unchanged once handling ends. Binding is not offered.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valdaza.apps.app.manager.actions.App2PhoneMover;
import com.valdaza.apps.app.manager.actions.App2SdMover;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.actions.AppCacheCleaner;
import com.valdaza.apps.app.manager.actions.AppDataCleaner;
import com.valdaza.apps.app.manager.actions.AppDefroster;
import com.valdaza.apps.app.manager.actions.AppFreezer;
import com.valdaza.apps.app.manager.actions.AppPermissionFixer;
import com.valdaza.apps.app.manager.actions.AppRestore;
import com.valdaza.apps.app.manager.actions.AppUninstaller;
import com.valdaza.apps.app.manager.actions.AppZipalign;
import com.valdaza.apps.app.manager.actions.DeleteBackup;
import com.valdaza.apps.app.manager.actions.GooglePlayLinker;
import com.valdaza.apps.app.manager.actions.SystemAppConverter;
import com.valdaza.apps.app.manager.actions.UserAppConverter;
import com.valdaza.apps.app.manager.types.AppInfo;

import java.util.ArrayList;

public class AppActionService extends Service {


	/**
	 * Action names accepted by handleCommand; each one picks a single action class and method
	 * below.
	 */
	public static final String ACTION_BACKUP_APPS = "com.valdaza.apps.app.manager.service.ACTION_BACKUP_APPS";
	public static final String ACTION_BREAK_GOOGLE_PLAY_LINKS = "com.valdaza.apps.app.manager.service.ACTION_BREAK_GOOGLE_PLAY_LINKS";
	public static final String ACTION_CLEAR_APP_CACHE = "com.valdaza.apps.app.manager.service.ACTION_CLEAR_APP_CACHE";
	public static final String ACTION_CLEAR_APP_DATA = "com.valdaza.apps.app.manager.service.ACTION_CLEAR_APP_DATA";
	public static final String ACTION_CONVERT_TO_SYSTEM_APPS = "com.valdaza.apps.app.manager.service.ACTION_CONVERT_TO_SYSTEM_APPS";
	public static final String ACTION_CONVERT_TO_USER_APPS = "com.valdaza.apps.app.manager.service.ACTION_CONVERT_TO_USER_APPS";
	public static final String ACTION_DEFROST_APPS = "com.valdaza.apps.app.manager.service.ACTION_DEFROST_APPS";
	public static final String ACTION_DELETE_APP_BACKUPS = "com.valdaza.apps.app.manager.service.ACTION_DELETE_APP_BACKUPS";
	public static final String ACTION_FIX_PERMISSIONS = "com.valdaza.apps.app.manager.service.ACTION_FIX_PERMISSIONS";
	public static final String ACTION_FORCE_AUTO_UPDATES = "com.valdaza.apps.app.manager.service.ACTION_FORCE_AUTO_UPDATES";
	public static final String ACTION_FREEZE_APPS = "com.valdaza.apps.app.manager.service.ACTION_FREEZE_APPS";
	public static final String ACTION_LINK_APPS_TO_GOOGLE_PLAY = "com.valdaza.apps.app.manager.service.ACTION_LINK_APPS_TO_GOOGLE_PLAY";
	public static final String ACTION_MOVE_APPS_TO_PHONE = "com.valdaza.apps.app.manager.service.ACTION_MOVE_APPS_TO_PHONE";
	public static final String ACTION_MOVE_APPS_TO_SDCARD = "com.valdaza.apps.app.manager.service.ACTION_MOVE_APPS_TO_SDCARD";
	public static final String ACTION_RESTORE_APPS = "com.valdaza.apps.app.manager.service.ACTION_RESTORE_APPS";
	public static final String ACTION_UNINSTALL_APPS = "com.valdaza.apps.app.manager.service.ACTION_UNINSTALL_APPS";
	public static final String ACTION_ZIPALIGN_APPS = "com.valdaza.apps.app.manager.service.ACTION_ZIPALIGN_APPS";

	/**
	 * Extra keys. Every action needs the app list and honours the hide flag. The backup and
	 * restore flags are read only by their own action, and each defaults to true.
	 */
	public static final String EXTRA_APP_LIST = "app_list";
	public static final String EXTRA_BACKUP_APK = "backup_apk";
	public static final String EXTRA_BACKUP_DATA = "backup_data";
	public static final String EXTRA_HIDE_PROGRESS = "hide_statusbar_progress";
	public static final String EXTRA_RESTORE_APK = "restore_apk";
	public static final String EXTRA_RESTORE_DATA = "restore_data";
	public static final String EXTRA_RESTORE_GOOGLE_PLAY_LINK =
			"restore_google_play_link";
	
	private static final String TAG = "AppActionService";
	/**
	 * Number of operations started but not yet finished. It is static, and it is set back to zero
	 * whenever the service is created or destroyed.
	 */
	private static int numRunningActions = 0;
	
	/**
	 * Every action started here shares this listener, so each finish lowers the count whatever the
	 * action was. For example, two commands raise the count from 0 to 1 to 2. The first finish
	 * brings it to 1 and the service keeps running; the second brings it to 0 and stopSelf is
	 * called.
	 */
	private AppAction.OnFinishedListener mOnActionFinishedListener =
			new AppAction.OnFinishedListener() {
		
		@Override
		public void onFinished() {
			numRunningActions--;
			checkStopService();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only, and returning null tells the system that binding is not
		// offered.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		numRunningActions = 0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		numRunningActions = 0;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Called on platforms that use onStart instead of onStartCommand. Because onStartCommand
		// is overridden without calling super, each start runs handleCommand only once.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service after it is killed. Such a restart can
		// deliver a null intent, which handleCommand ignores.
		return START_STICKY;
	}
	
	/**
	 * Stops the service only when nothing is running. It is called after each finish and after any
	 * command that starts nothing.
	 */
	private void checkStopService() {
		if (numRunningActions == 0) {
			stopSelf();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void handleCommand(Intent intent) {
		
		// Null intents and intents with no action are dropped without changing the counter or
		// stopping the service.
		if (intent == null) return;
		if (intent.getAction() == null) return;
		
		String action = intent.getAction();
		Log.i(TAG, "action:" + action);

		// Both extras come from the intent's bundle. The progress flag defaults to false, so
		// progress is shown unless the sender asks to hide it.
		ArrayList<AppInfo> apps =
				intent.getExtras().getParcelableArrayList(EXTRA_APP_LIST);
		boolean hideStatusBarProgress = intent.getExtras()
				.getBoolean(EXTRA_HIDE_PROGRESS, false);

		// A missing or empty list starts nothing, so the service stops here unless an earlier
		// operation is still running.
		if (apps == null || apps.isEmpty()) {
			checkStopService();
			return;
		}
		
		Log.i(TAG, "count:" + apps.size());

		// The count is raised before dispatch so the listener's decrement always has a matching
		// increment, even if an action finishes during the call below.
		numRunningActions++;
		
		if (action.equals(ACTION_MOVE_APPS_TO_PHONE)) {
			App2PhoneMover mover = new App2PhoneMover(this);
			// Every branch repeats this setup: status-bar progress only, hidden on request, the
			// shared finish listener, then the action's method with the list copied into an array.
			mover.setOnlyUseStatusBarProgress(true);
			mover.setShowNoProgress(hideStatusBarProgress);
			mover.setOnFinishedListener(mOnActionFinishedListener);
			mover.move2phone(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_MOVE_APPS_TO_SDCARD)) {
			App2SdMover mover = new App2SdMover(this);
			mover.setOnlyUseStatusBarProgress(true);
			mover.setShowNoProgress(hideStatusBarProgress);
			mover.setOnFinishedListener(mOnActionFinishedListener);
			mover.move2sd(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_BACKUP_APPS)) {
			// The APK and the data are each backed up unless the sender sets that flag to false.
			boolean backupApk = intent.getExtras().getBoolean(EXTRA_BACKUP_APK, true);
			boolean backupData = intent.getExtras().getBoolean(EXTRA_BACKUP_DATA, true);
			AppBackup backup = new AppBackup(this);
			backup.setBackupApk(backupApk);
			backup.setBackupData(backupData);
			backup.setOnlyUseStatusBarProgress(true);
			backup.setShowNoProgress(hideStatusBarProgress);
			backup.setOnFinishedListener(mOnActionFinishedListener);
			backup.backup(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_CLEAR_APP_CACHE)) {
			AppCacheCleaner cleaner = new AppCacheCleaner(this);
			cleaner.setOnlyUseStatusBarProgress(true);
			cleaner.setShowNoProgress(hideStatusBarProgress);
			cleaner.setOnFinishedListener(mOnActionFinishedListener);
			cleaner.clearCacheWithRoot(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_CLEAR_APP_DATA)) {
			AppDataCleaner cleaner = new AppDataCleaner(this);
			cleaner.setOnlyUseStatusBarProgress(true);
			cleaner.setShowNoProgress(hideStatusBarProgress);
			cleaner.setOnFinishedListener(mOnActionFinishedListener);
			cleaner.clearDataWithRoot(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_DEFROST_APPS)) {
			AppDefroster defroster = new AppDefroster(this);
			defroster.setOnlyUseStatusBarProgress(true);
			defroster.setShowNoProgress(hideStatusBarProgress);
			defroster.setOnFinishedListener(mOnActionFinishedListener);
			defroster.defrost(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_FREEZE_APPS)) {
			AppFreezer freezer = new AppFreezer(this);
			freezer.setOnlyUseStatusBarProgress(true);
			freezer.setShowNoProgress(hideStatusBarProgress);
			freezer.setOnFinishedListener(mOnActionFinishedListener);
			freezer.freeze(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_FIX_PERMISSIONS)) {
			AppPermissionFixer fixer = new AppPermissionFixer(this);
			fixer.setOnlyUseStatusBarProgress(true);
			fixer.setShowNoProgress(hideStatusBarProgress);
			fixer.setOnFinishedListener(mOnActionFinishedListener);
			fixer.fixPermissions(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_RESTORE_APPS)) {
			// Restore reads three flags, each defaulting to true: the APK, the app data and the
			// Google Play link.
			boolean restoreApk = intent.getExtras().getBoolean(EXTRA_RESTORE_APK, true);
			boolean restoreData = intent.getExtras().getBoolean(EXTRA_RESTORE_DATA, true);
			boolean restoreGoogleLink = intent.getExtras().getBoolean(EXTRA_RESTORE_GOOGLE_PLAY_LINK, true);
			AppRestore restore = new AppRestore(this);
			restore.setRestoreApk(restoreApk);
			restore.setRestoreAppData(restoreData);
			restore.setRestoreGooglePlayLink(restoreGoogleLink);
			restore.setOnlyUseStatusBarProgress(true);
			restore.setShowNoProgress(hideStatusBarProgress);
			restore.setOnFinishedListener(mOnActionFinishedListener);
			restore.restore(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_UNINSTALL_APPS)) {
			AppUninstaller uninstaller = new AppUninstaller(this);
			uninstaller.setOnlyUseStatusBarProgress(true);
			uninstaller.setShowNoProgress(hideStatusBarProgress);
			uninstaller.setOnFinishedListener(mOnActionFinishedListener);
			uninstaller.uninstall(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_ZIPALIGN_APPS)) {
			AppZipalign zipalign = new AppZipalign(this);
			zipalign.setOnlyUseStatusBarProgress(true);
			zipalign.setShowNoProgress(hideStatusBarProgress);
			zipalign.setOnFinishedListener(mOnActionFinishedListener);
			zipalign.zipalign(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_DELETE_APP_BACKUPS)) {
			DeleteBackup backup = new DeleteBackup(this);
			backup.setOnlyUseStatusBarProgress(true);
			backup.setShowNoProgress(hideStatusBarProgress);
			backup.setOnFinishedListener(mOnActionFinishedListener);
			backup.delete(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_LINK_APPS_TO_GOOGLE_PLAY)) {
			// Three action names share GooglePlayLinker and differ only in the method called:
			// link, break the link, or force auto updates.
			GooglePlayLinker linker = new GooglePlayLinker(this);
			linker.setOnlyUseStatusBarProgress(true);
			linker.setShowNoProgress(hideStatusBarProgress);
			linker.setOnFinishedListener(mOnActionFinishedListener);
			linker.linkToGooglePlayStore(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_BREAK_GOOGLE_PLAY_LINKS)) {
			GooglePlayLinker linker = new GooglePlayLinker(this);
			linker.setOnlyUseStatusBarProgress(true);
			linker.setShowNoProgress(hideStatusBarProgress);
			linker.setOnFinishedListener(mOnActionFinishedListener);
			linker.breakGooglePlayLink(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_FORCE_AUTO_UPDATES)) {
			GooglePlayLinker linker = new GooglePlayLinker(this);
			linker.setOnlyUseStatusBarProgress(true);
			linker.setShowNoProgress(hideStatusBarProgress);
			linker.setOnFinishedListener(mOnActionFinishedListener);
			linker.forceAutoUpdates(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_CONVERT_TO_SYSTEM_APPS)) {
			SystemAppConverter converter = new SystemAppConverter(this);
			converter.setOnlyUseStatusBarProgress(true);
			converter.setShowNoProgress(hideStatusBarProgress);
			converter.setOnFinishedListener(mOnActionFinishedListener);
			converter.convertToSystemApp(apps.toArray(new AppInfo[]{}));
		} else if (action.equals(ACTION_CONVERT_TO_USER_APPS)) {
			UserAppConverter converter = new UserAppConverter(this);
			converter.setOnlyUseStatusBarProgress(true);
			converter.setShowNoProgress(hideStatusBarProgress);
			converter.setOnFinishedListener(mOnActionFinishedListener);
			converter.convertToUserApp(apps.toArray(new AppInfo[]{}));
		} else {
			// An unknown action name reverses the increment above, which keeps the counter
			// balanced and lets the service stop.
			numRunningActions--;
			checkStopService();
		}
	}

}
