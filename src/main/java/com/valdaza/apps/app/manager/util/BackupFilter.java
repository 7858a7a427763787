/*
 * Narrows a list of backed-up apps to those matching the criteria a user picks. Each filter builds
 * a new list and leaves its input list as it was. Installed-state filters match a backup to an
 * installed app by package name and then compare their versionCode. filterCustomBackupFilter runs
 * one scope filter, one install filter and one type filter on the same input and keeps only the
 * entries that are in all three results.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class BackupFilter {

	/**
	 * Each constant holds the string resource id of its display label, which getStringId returns.
	 */
	public static enum FilterType {
		All_Backups(R.string.filter_all_backups),
		User_Backups(R.string.filter_user_apps),
		Sys_Backups(R.string.filter_system_apps),
		Installed_Backups(R.string.filter_installed),
		UnInstalled_Backups(R.string.filter_not_installed),
		SameAsInstalled_Backups(R.string.filter_same_as_installed),
		OlderThanInstalled_Backups(R.string.filter_older_than_installed),
		NewerThanInstalled_Backups(R.string.filter_newer_than_installed),
		ApkOnly_Backups(R.string.filter_app_backup),
		ApkData_Backups(R.string.filter_app_data_backup);

		private int stringId;

		FilterType(int stringId) {
			this.stringId = stringId;
		}

		public int getStringId() {
			return stringId;
		}
	}

	/**
	 * Keeps the entries whose getBackupType, called with the given context, is Apk_and_Data, in
	 * input order.
	 */
	public static List<AppInfo> filterApkAndDataBackups(Context context, List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps)
			if (info.getBackupType(context) == AppUtils.BackupType.Apk_and_Data)
				filteredApps.add(info);
		return filteredApps;
	}

	/**
	 * Keeps only backups of type Apk, so an entry can appear in this result or in
	 * filterApkAndDataBackups, never in both.
	 */
	public static List<AppInfo> filterApkOnlyBackups(Context context, List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps)
			if (info.getBackupType(context) == AppUtils.BackupType.Apk)
				filteredApps.add(info);
		return filteredApps;
	}

	/**
	 * The three option strings must be non-null, because equals is called on each of them.
	 */
	public static List<AppInfo> filterCustomBackupFilter(Context context, List<AppInfo> apps,
			List<AppInfo> installedApps, String scope, String install, String type) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		List<AppInfo> scopedApps = new ArrayList<AppInfo>();
		List<AppInfo> subsetApps = new ArrayList<AppInfo>();
		List<AppInfo> typeApps = new ArrayList<AppInfo>();
		// A scope other than the three listed leaves scopedApps empty, so the whole result is
		// empty.
		if (scope.equals("--allBackups"))
			scopedApps.addAll(apps);
		else if (scope.equals("--userBackups"))
			scopedApps.addAll(filterUserBackups(apps));
		else if (scope.equals("--sysBackups"))
			scopedApps.addAll(filterSysBackups(apps));
		// There is no option that accepts every install state here, so install must be one of
		// these five values or nothing passes.
		if (install.equals("--installed"))
			subsetApps.addAll(filterInstalledBackups(apps, installedApps));
		else if (install.equals("--notInstalled"))
			subsetApps.addAll(filterUnInstalledBackups(apps, installedApps));
		else if (install.equals("--sameAsInstalled"))
			subsetApps.addAll(filterSameAsInstalledBackups(apps, installedApps));
		else if (install.equals("--olderThanInstalled"))
			subsetApps.addAll(filterOlderThanInstalledBackups(apps, installedApps));
		else if (install.equals("--newerThanInstalled"))
			subsetApps.addAll(filterNewerThanInstalledBackups(apps, installedApps));
		if (type.equals("--allTypes"))
			typeApps.addAll(apps);
		else if (type.equals("--appOnlyBackups"))
			typeApps.addAll(filterApkOnlyBackups(context, apps));
		else if (type.equals("--appAndDataBackups"))
			typeApps.addAll(filterApkAndDataBackups(context, apps));
		// Keeps the order of apps and tests membership with List.contains, which relies on
		// AppInfo's equals.
		for (AppInfo info : apps)
			if (scopedApps.contains(info) && subsetApps.contains(info) && typeApps.contains(info))
				filteredApps.add(info);
		return filteredApps;
	}

	/**
	 * A backup passes if any installed app has the same package name; the break stops it being
	 * added twice when installedApps holds a name more than once.
	 */
	public static List<AppInfo> filterInstalledBackups(List<AppInfo> apps,
			List<AppInfo> installedApps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps) {
			for (AppInfo app : installedApps) {
				if (app.packageName.equals(info.packageName)) {
					filteredApps.add(info);
					break;
				}
			}
		}
		return filteredApps;
	}

	/**
	 * Only the first installed entry with the same package name is compared, for example installed
	 * 5 and backup 7 passes, while installed 7 and backup 7 does not.
	 */
	public static List<AppInfo> filterNewerThanInstalledBackups(List<AppInfo> apps,
			List<AppInfo> installedApps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps) {
			for (AppInfo app : installedApps) {
				if (app.packageName.equals(info.packageName)) {
					if (app.packageInfo.versionCode < info.packageInfo.versionCode)
						filteredApps.add(info);
					break;
				}
			}
		}
		return filteredApps;
	}

	/**
	 * Passes when the installed versionCode is higher, for example installed 9 and backup 4;
	 * backups with no installed match are left out.
	 */
	public static List<AppInfo> filterOlderThanInstalledBackups(List<AppInfo> apps,
			List<AppInfo> installedApps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps) {
			for (AppInfo app : installedApps) {
				if (app.packageName.equals(info.packageName)) {
					if (app.packageInfo.versionCode > info.packageInfo.versionCode)
						filteredApps.add(info);
					break;
				}
			}
		}
		return filteredApps;
	}

	/**
	 * Passes only on equal versionCode; with an empty installedApps the result is empty.
	 */
	public static List<AppInfo> filterSameAsInstalledBackups(List<AppInfo> apps,
			List<AppInfo> installedApps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps) {
			for (AppInfo app : installedApps) {
				if (app.packageName.equals(info.packageName)) {
					if (app.packageInfo.versionCode == info.packageInfo.versionCode)
						filteredApps.add(info);
					break;
				}
			}
		}
		return filteredApps;
	}

	public static List<AppInfo> filterSysBackups(List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps)
			if (info.isSysBackup())
				filteredApps.add(info);
		return filteredApps;
	}

	/**
	 * Complement of filterInstalledBackups on package name, so an empty installedApps returns
	 * every entry of apps.
	 */
	public static List<AppInfo> filterUnInstalledBackups(List<AppInfo> apps,
			List<AppInfo> installedApps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps) {
			boolean contains = false;
			for (AppInfo app : installedApps) {
				if (app.packageName.equals(info.packageName)) {
					contains = true;
					break;
				}
			}
			if (!contains)
				filteredApps.add(info);
		}
		return filteredApps;
	}

	public static List<AppInfo> filterUserBackups(List<AppInfo> apps) {
		List<AppInfo> filteredApps = new ArrayList<AppInfo>();
		for (AppInfo info : apps)
			if (info.isUserBackup())
				filteredApps.add(info);
		return filteredApps;
	}
}
