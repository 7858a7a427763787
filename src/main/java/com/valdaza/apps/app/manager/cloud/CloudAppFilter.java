/*
 * Narrows a list of cloud backups to those matching one filter: the system flag, the backup
 * contents, or how each backup's versionCode compares with the installed app of the same package.
 * Each method returns a new list and leaves its input unchanged; filter dispatches to the helpers
 * and copies their output into its own result.
 */
package com.valdaza.apps.app.manager.cloud;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;

import java.util.ArrayList;
import java.util.List;

public class CloudAppFilter {

	public enum Filter {
		All, Downloaded, System, Not_Installed, Installed, Same_As_Installed, Older_Than_Installed, Newer_Than_Installed, App_And_Data, App_Only;
	}

	public enum InstallType {
		Not_Installed, Installed, Same_As_Installed, Older_Than_Installed, Newer_Than_Installed;
	}

	/**
	 * All copies the input, and every other case delegates to a helper. The five install-based
	 * filters pass the current AppLoader list as the installed reference.
	 */
	public static List<CloudApp> filter(Filter filter, List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		switch (filter) {
			case All:
				result.addAll(apps);
				break;
			case Downloaded:
				result.addAll(filterDownloadedApps(apps));
				break;
			case System:
				result.addAll(filterSystemApps(apps));
				break;
			case Not_Installed:
				// The installed-app filters compare against the list from AppLoader, which the
				// cloud list loads when no list is loaded yet.
				result.addAll(filterByInstallType(InstallType.Not_Installed,
						AppLoader.getTheAppList(), apps));
				break;
			case Installed:
				result.addAll(filterByInstallType(InstallType.Installed,
						AppLoader.getTheAppList(), apps));
				break;
			case Same_As_Installed:
				result.addAll(filterByInstallType(InstallType.Same_As_Installed,
						AppLoader.getTheAppList(), apps));
				break;
			case Older_Than_Installed:
				result.addAll(filterByInstallType(InstallType.Older_Than_Installed,
						AppLoader.getTheAppList(), apps));
				break;
			case Newer_Than_Installed:
				result.addAll(filterByInstallType(InstallType.Newer_Than_Installed,
						AppLoader.getTheAppList(), apps));
				break;
			case App_And_Data:
				result.addAll(filterAppAndDataBackups(apps));
				break;
			case App_Only:
				result.addAll(filterAppOnlyBackups(apps));
				break;
		}
		return result;
	}

	public static List<CloudApp> filterSystemApps(List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.isSystemApp) {
				result.add(app);
			}
		}
		return result;
	}

	/**
	 * Downloaded means simply not flagged as a system app.
	 */
	public static List<CloudApp> filterDownloadedApps(List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (!app.isSystemApp) {
				result.add(app);
			}
		}
		return result;
	}

	/**
	 * Both backup flags must be set. Apk-only entries go to filterAppOnlyBackups, and data-only
	 * entries match neither filter.
	 */
	public static List<CloudApp> filterAppAndDataBackups(List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.hasApkBackup && app.hasDataBackup) {
				result.add(app);
			}
		}
		return result;
	}

	public static List<CloudApp> filterAppOnlyBackups(List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.hasApkBackup && !app.hasDataBackup) {
				result.add(app);
			}
		}
		return result;
	}

	/**
	 * Matches each backup to the first installed app with the same package name by linear scan. A
	 * null or empty installed list returns an empty result for every type, Not_Installed included.
	 * Installed takes every matched backup, and the version cases split the matched ones by
	 * versionCode, e.g. installed 12 against backup 10 is Older_Than_Installed, and against backup
	 * 14 it is Newer_Than_Installed.
	 */
	public static List<CloudApp> filterByInstallType(InstallType type,
			List<AppInfo> theAppList, List<CloudApp> apps) {
		final List<CloudApp> result = new ArrayList<CloudApp>();
		if (theAppList != null && !theAppList.isEmpty()) {
			for (CloudApp app : apps) {
				AppInfo match = null;
				for (AppInfo appInfo : theAppList) {
					if (appInfo.packageName.equals(app.packageName)) {
						match = appInfo;
						break;
					}
				}
				if (match == null) {
					if (type == InstallType.Not_Installed) {
						result.add(app);
					}
				} else if (type == InstallType.Installed) {
					result.add(app);
				} else if (match.packageInfo.versionCode == app.versionCode) {
					if (type == InstallType.Same_As_Installed) {
						result.add(app);
					}
				} else if (match.packageInfo.versionCode > app.versionCode) {
					if (type == InstallType.Older_Than_Installed) {
						result.add(app);
					}
				} else if (match.packageInfo.versionCode < app.versionCode) {
					if (type == InstallType.Newer_Than_Installed) {
						result.add(app);
					}
				}
			}
		}
		return result;
	}
}
