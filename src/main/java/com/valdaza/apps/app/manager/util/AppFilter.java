/*
 * Narrows a list of AppInfo to those matching one criterion: storage location, install location,
 * backup type, frozen or system state, presence of a launcher activity, or appearance among recent
 * tasks or running processes. Each filter builds and returns a new list and leaves the input list
 * unchanged. The simple predicate filters keep the input order. The launcher, recent and running
 * filters follow the order of the system or loader list they walk, and match apps to it by package
 * name. FilterType pairs each available filter with the string resource shown for it.
 */
package com.valdaza.apps.app.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;

import java.util.ArrayList;
import java.util.List;

public class AppFilter {

	/**
	 * Several constants share one label: the three backup types share a label, and so do the three
	 * install locations. That means getStringId alone cannot tell those constants apart.
	 */
	public static enum FilterType {
		All_Apps(R.string.filter_all_apps), Backup_Type_None(
				R.string.filter_by_backup_type), Backup_Type_Apk(
				R.string.filter_by_backup_type), Backup_Type_Full(
				R.string.filter_by_backup_type), Downloaded_Apps(
				R.string.filter_downloaded_apps), System_Apps(
				R.string.filter_system_apps), Internal_Storage_Apps(
				R.string.filter_internal_storage_apps), External_Storage_Apps(
				R.string.filter_external_storage_apps), Frozen_Apps(
				R.string.filter_frozen_apps), Defrosted_Apps(
				R.string.filter_defrosted_apps), Auto_Install_Location(
				R.string.filter_by_install_location), Internal_Install_Location(
				R.string.filter_by_install_location), External_Install_Location(
				R.string.filter_by_install_location), Recently_Used_Apps(
				R.string.filter_recently_used_apps), Apps_With_Launcher_Intent(
				R.string.filter_launcher_apps), Running_Apps(
				R.string.filter_running_apps), App_Group(
				R.string.filter_by_app_group), All_Backups(
				R.string.filter_all_backups), User_Backups(
				R.string.filter_user_apps), Sys_Backups(
				R.string.filter_system_apps), Installed_Backups(
				R.string.filter_installed), UnInstalled_Backups(
				R.string.filter_not_installed), SameAsInstalled_Backups(
				R.string.filter_same_as_installed), OlderThanInstalled_Backups(
				R.string.filter_older_than_installed), NewerThanInstalled_Backups(
				R.string.filter_newer_than_installed), ApkOnly_Backups(
				R.string.filter_app_backup), ApkData_Backups(
				R.string.filter_app_data_backup), Custom_Backup_Filter(
				R.string.filter_custom_filter);

		private int stringId;

		private FilterType(int stringId) {
			this.stringId = stringId;
		}

		public int getStringId() {
			return stringId;
		}
	}

	public static List<AppInfo> filterAppsOnExternalStorage(List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isInstalledToExternalStorage()) {
				filteredApps.add(app);
			}
		}
		return filteredApps;
	}

	public static List<AppInfo> filterAppsOnInternalStorage(List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isInstalledToExternalStorage()) {
				filteredApps.add(app);
			}
		}
		return filteredApps;
	}

	/**
	 * Asking for Apk also matches apps whose backup type is Apk_and_Data, so an app with both
	 * kinds of backup appears under the Apk filter. Every other type needs an exact match.
	 */
	public static List<AppInfo> filterByBackupType(Context ctx,
			List<AppInfo> apps, AppUtils.BackupType type) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			AppUtils.BackupType appType = app.getBackupType(ctx);
			if (type == AppUtils.BackupType.Apk) {
				if (appType == AppUtils.BackupType.Apk
						|| appType == AppUtils.BackupType.Apk_and_Data) {
					filteredApps.add(app);
				}
			} else if (app.getBackupType(ctx) == type) {
				filteredApps.add(app);
			}
		}
		return filteredApps;
	}

	/**
	 * Exact match on the location each app reports for the given context; apps reporting any other
	 * location are dropped.
	 */
	public static List<AppInfo> filterByInstallLocation(Context context,
			AppUtils.InstallLocation location, List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.getInstallLocation(context) == location) {
				filteredApps.add(app);
			}
		}
		return filteredApps;
	}

	public static List<AppInfo> filterDefrostedApps(PackageManager pm,
			List<AppInfo> apps) {
		List<AppInfo> defrosted = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isFrozen(pm)) {
				defrosted.add(app);
			}
		}
		return defrosted;
	}

	/**
	 * "Downloaded" here simply means not flagged as a system app, the exact complement of
	 * filterSystemApps.
	 */
	public static List<AppInfo> filterDownloadedApps(List<AppInfo> apps) {
		List<AppInfo> downloaded = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isSystemApp()) {
				downloaded.add(app);
			}
		}
		return downloaded;
	}

	public static List<AppInfo> filterFrozenApps(PackageManager pm,
			List<AppInfo> apps) {
		List<AppInfo> frozen = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isFrozen(pm)) {
				frozen.add(app);
			}
		}
		return frozen;
	}

	/**
	 * Asks the PackageManager for every activity that handles MAIN with the LAUNCHER category,
	 * then keeps each app that owns at least one of them.
	 */
	public static List<AppInfo> filterInAppDrawer(PackageManager pm,
			List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> launchableApps = pm.queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo info : launchableApps) {
			for (AppInfo app : apps) {
				// A package can have several launcher activities; the contains check stops the app
				// from being added once per activity. The break only ends the search for the
				// current activity.
				if (app.packageName.equals(info.activityInfo.packageName)
						&& !filteredApps.contains(app)) {
					filteredApps.add(app);
					break;
				}
			}
		}
		return filteredApps;
	}

	/**
	 * Walks the tasks returned by the ActivityManager and keeps apps whose package owns a task's
	 * base activity. There is no duplicate check, so a package with two tasks is added twice.
	 */
	public static List<AppInfo> filterRecentApps(Context ctx,
			List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info : tasks) {
			for (AppInfo app : apps) {
				if (app.packageName.equals(info.baseActivity.getPackageName())) {
					filteredApps.add(app);
					break;
				}
			}
		}
		return filteredApps;
	}

	/**
	 * Reads shared state from the TaskLoader singleton rather than querying the system. It prefers
	 * the loader's task list and otherwise uses its running-process list. With no loader, or with
	 * neither list present, the result is empty.
	 */
	public static List<AppInfo> filterRunningApps(ActivityManager am,
			List<AppInfo> apps) {
		List<AppInfo> running = new ArrayList<AppInfo>();
		TaskLoader loader = TaskLoader.getTaskLoader();
		if (loader != null) {
			List<Task> tasks = loader.mTaskList;
			if (tasks == null) {
				List<ActivityManager.RunningAppProcessInfo> runningProcesses = loader.mRunningProcesses;
				if (runningProcesses == null) {
					return running;
				}
				// The list is locked while it is iterated. This excludes only code that also
				// synchronizes on that same list object.
				synchronized (runningProcesses) {
					for (ActivityManager.RunningAppProcessInfo app : runningProcesses) {
						for (AppInfo info : apps) {
							// A process is matched by comparing its process name to the package
							// name, so only processes named exactly after their package match.
							if (app.processName.equals(info.packageName)) {
								running.add(info);
								break;
							}
						}
					}
				}
			} else {
				synchronized (tasks) {
					for (Task task : tasks) {
						for (AppInfo info : apps) {
							if (task.packageName.equals(info.packageName)) {
								running.add(info);
								break;
							}
						}
					}
				}
			}
		}
		return running;
	}

	public static List<AppInfo> filterSystemApps(List<AppInfo> apps) {
		List<AppInfo> systemApps = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isSystemApp()) {
				systemApps.add(app);
			}
		}
		return systemApps;
	}

}
