/*
 * Static helpers that back up, install, uninstall, move, convert and repair Android apps, mostly
 * by building shell command strings and running them through RootHelper, with or without root.
 * Paths placed in commands usually go through shellQuote, and results come back either as the
 * shell's CommandResult or as a boolean taken from its success. Every backup location is built
 * from getBackupDir (a preference with a default) plus fixed subpaths, so getApkBackupFile,
 * getTarGzBackupFile, getBackupType and getNumApkBackups all agree on one layout. The move and
 * convert operations share one scratch file, "tmp.apk" in the app's files directory, and follow
 * the same order: copy the APK, check it opens as a zip, uninstall, then reinstall or move the
 * copy. Because of that shared file, those calls must not run at the same time.
 */
package com.valdaza.apps.app.manager.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Consts;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.apps.task.manager.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no instance state: every member is static, and callers share only the filesystem paths these
 * methods touch.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	/**
	 * Mirrors the integer installLocation attribute of a manifest; getInstallLocation returns the
	 * constant whose code matches the parsed value, and Unknown when nothing matches or nothing
	 * can be read.
	 */
	public static enum InstallLocation {

		Auto (0),
		Internal (1),
		External (2),
		Unknown (-1);

		/**
		 * Numeric code compared with the parsed manifest value, e.g. 2 selects External.
		 */
		private int location;

		InstallLocation(int location) {
			this.location = location;
		}

		public int getLocation() {
			return location;
		}

	}

	/**
	 * Backup status as shown to the user, each value carrying the drawable resource id drawn for
	 * it; getBackupType chooses the value from which backup files exist.
	 */
	public static enum BackupType {

		None (R.drawable.warning),
		Apk (R.drawable.android_guy),
		Apk_and_Data (R.drawable.android_folder);

		private int drawableId;

		BackupType(int drawableId) {
			this.drawableId = drawableId;
		}

		public int getDrawableId() {
			return drawableId;
		}

	}

	/**
	 * Returned by getMostCommonInstallerName only on SDK levels below 5, where installer names are
	 * not queried.
	 */
	public static final String GOOGLE_INSTALLER_NAME = "com.google.android.feedback";
	/**
	 * Fallback installer passed to "pm install -i" by the short installApkWithRoot overloads and
	 * by both move methods.
	 */
	public static final String DEFAULT_INSTALLER_NAME = "com.android.vending";
	/**
	 * Flags installApkWithRoot accepts as its option; any other option string is dropped from the
	 * pm command.
	 */
	public static final String INSTALL_OPTION_INTERNAL = "-f";
	public static final String INSTALL_OPTION_EXTERNAL = "-s";
	/**
	 * Resolved once when the class loads, so a storage change later is not seen here.
	 */
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DALVIK_CACHE_DIR = "/data/dalvik-cache/";
	/**
	 * Preference key holding the user's chosen backup root; getBackupDir reads it.
	 */
	public static final String KEY_BACKUP_DIR = "backup_folder";
	/*
	 * Backup constants
	 */
	public static final String BASE_BACKUP_DIR = "/App_Backups";
	/**
	 * Subpaths are joined under the backup root, e.g. root "/sdcard/X" and package "a.b" give
	 * "/sdcard/X/App_Backups/user_apps/a.b.apk" for a user app.
	 */
	public static final String APP_DATA_BACKUP_PATH = BASE_BACKUP_DIR + "/app_data";
	public static final String APP_INFO_BACKUP_PATH = BASE_BACKUP_DIR + "/backup_info";
	public static final String SYS_APP_BACKUP_PATH = BASE_BACKUP_DIR + "/system_apps";
	public static final String USER_APP_BACKUP_PATH = BASE_BACKUP_DIR + "/user_apps";
	/**
	 * Backup root used when the KEY_BACKUP_DIR preference is unset.
	 */
	public static final String DEFAULT_BACKUP_DIR = Consts.EXTERNAL_STORAGE_DIR + "/App_Manager";
	/**
	 * Parent of each package's external data directory; getExternalDataDirectory appends the
	 * package name.
	 */
	public static final File EXTERNAL_APP_STORAGE_DIR = new File(EXTERNAL_STORAGE, "/Android/data/");
	/*
	 * Installed app vs App backup states
	 */
	public static final int BACKUP_SAME_AS_INSTALLED = 0;
	public static final int BACKUP_OLDER_THAN_INSTALLED = 1;
	public static final int BACKUP_NEWER_THAN_INSTALLED = 2;
	public static final int BACKUP_NOT_INSTALLED = 3;
	/*
	 * Install locations
	 */
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL = 1;
	public static final int INSTALL_LOCATION_EXTERNAL = 2;
	public static final int INSTALL_LOCATION_UNKNOWN = -1;
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes; by default, external data larger than this is left out
	 * of data backups.
	 */
	public static final long DEFAULT_EXTERNAL_DATA_BACKUP_SIZE = 32 * 1024 * 1024;
	/**
	 * Opened through the target package's AssetManager in getInstallLocation.
	 */
	public static final String ANDROID_MANIFEST = "AndroidManifest.xml";

	/**
	 * Copies an APK to output by trying four commands in turn (busybox cp, cp -f, cat with
	 * redirect, dd) and stops at the first that both succeeds and leaves output on disk. If this
	 * process can read the APK, the commands run without root; otherwise they run as root. The
	 * result returned is that of the last command tried, so on total failure it is the dd
	 * attempt's result.
	 */
	public static Shell.CommandResult backupApk(Context c, AppInfo info, File output) {
		// An APK under /system triggers a read-write remount before any copy is tried.
		if (info.apkPath.startsWith("/system")) {
			Remounter.mountSystemRw();
		}
		final String busyboxPath = RootUtils.getBusyboxUtil(c);
		final File apkFile = new File(info.apkPath);
		final String[] commands = new String[] {
				busyboxPath + " cp " + shellQuote(apkFile) + " " + shellQuote(output),
				busyboxPath + " cp -f " + shellQuote(apkFile) + " " + shellQuote(output),
				"cat " + shellQuote(apkFile) + " > " + shellQuote(output),
				"dd if=" + shellQuote(apkFile) + " of=" + shellQuote(output)
		};
		// The parent directory is made with Java first; only when mkdirs fails does it fall back
		// to ShellCommands.mkdir.
		final File backupDir = output.getParentFile();
		if (!backupDir.exists() && !backupDir.mkdirs()) {
			ShellCommands.mkdir(backupDir);
		}
		Shell.CommandResult result = null;
		if (apkFile.canRead()) {
			for (String command : commands) {
				result = RootHelper.execute(command);
				// Requiring both the exit status and the output file means a command that reports
				// success without writing the file moves on to the next fallback.
				if (result.success() && output.exists()) {
					break;
				}
			}
		} else {
			for (String command : commands) {
				result = RootHelper.executeAsRoot(command);
				if (result.success() && output.exists()) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes to the path AppInfo.getDataBackupFile gives for the default preferences, includes
	 * external data up to 32 MiB, and excludes "cache".
	 */
	public static Shell.CommandResult backupAppDataToTarGz(Context c, AppInfo app) {
		return backupAppDataToTarGz(c, app, app.getDataBackupFile(PreferenceManager.getDefaultSharedPreferences(c)), true, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, "cache");
	}

	public static Shell.CommandResult backupAppDataToTarGz(Context c, AppInfo app, File output) {
		return backupAppDataToTarGz(c, app, output, true, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, "cache");
	}

	public static Shell.CommandResult backupAppDataToTarGz(Context c, AppInfo app, File output, String... ignore) {
		return backupAppDataToTarGz(c, app, output, true, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, ignore);
	}

	public static Shell.CommandResult backupAppDataToTarGz(Context c, AppInfo app, File output, boolean external, String... ignore) {
		return backupAppDataToTarGz(c, app, output, external, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, ignore);
	}

	/**
	 * Builds a single root command of the form "tar -czf out --exclude=p ... dataDir
	 * [externalDir]". The external directory is added only when it exists and the limit is not
	 * positive or its measured size fits. For example, with the 32 MiB default and external data
	 * of 40 MiB, only the internal data directory is archived. The size is measured by
	 * getExternalDataDirectorySize using the same ignore names, so excluded entries don't count
	 * toward the limit.
	 */
	public static Shell.CommandResult backupAppDataToTarGz(Context c, AppInfo app, File output, boolean external, long maxExternalSize, String... ignore) {
		final String busyboxPath = RootUtils.getBusyboxUtil(c);
		final File backupDir = output.getParentFile();
		if (!backupDir.exists() && !backupDir.mkdirs()) {
			ShellCommands.mkdir(backupDir);
		}
		final StringBuilder command = new StringBuilder();
		command.append(busyboxPath + " tar -czf " + shellQuote(output) + " ");
		// An explicit null varargs array means no exclusions.
		if (ignore != null) {
			for (String path : ignore) {
				command.append("--exclude=" + shellQuote(path) + " ");
			}
		}
		command.append(shellQuote(app.dataDir));
		if (external) {
			final File externalData = getExternalDataDirectory(app.packageName);
			// A non-positive limit means the external data is always included
			if (externalData.exists() && !(maxExternalSize > 0 && getExternalDataDirectorySize(externalData, ignore) > maxExternalSize)) {
				command.append(" " + shellQuote(externalData.getAbsolutePath()));
			}
		}
		return RootHelper.executeAsRoot(command.toString());
	}

	/**
	 * Returns true when the running build is not premium, meaning the caller should treat the
	 * feature as gated. The upgrade dialog appears only the first time for each preference key,
	 * because the key is set to false and committed before the dialog is shown. For premium builds
	 * it returns false and leaves preferences untouched.
	 */
	public static boolean checkPremiumFeature(Context c, String preferenceKey) {
		if (!isPremiumVersion(c)) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			if (prefs.getBoolean(preferenceKey, true)) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(preferenceKey, false);
				editor.commit();
				showPremiumVersionDialog(c);
			}
			return true;
		}
		return false;
	}

	/**
	 * Recursively deletes /data/data/<package>/cache as root; expects a plain package name, since
	 * the name is appended without quoting.
	 */
	public static Shell.CommandResult clearPackageCacheWithRoot(Context c, String packageName) {
		final String busyboxPath = RootUtils.getBusyboxUtil(c);
		return RootHelper.executeAsRoot(busyboxPath + " rm -rf /data/data/" + packageName + "/cache");
	}

	/**
	 * Same as the Context overload but resolves busybox with the no-argument RootUtils lookup.
	 */
	public static Shell.CommandResult clearPackageCacheWithRoot(String packageName) {
		final String busyboxPath = RootUtils.getBusyboxUtil();
		return RootHelper.executeAsRoot(busyboxPath + " rm -rf /data/data/" + packageName + "/cache");
	}

	/**
	 * Runs one root shell snippet: "pm clear" first, and only if it exits non-zero, the whole
	 * /data/data/<package> directory is removed with rm -rf.
	 */
	public static Shell.CommandResult clearPackageWithRoot(String packageName) {
		String cmd = "if ! pm clear " + packageName + " ; then ";
		final String busyboxPath = RootUtils.getBusyboxUtil();
		cmd += busyboxPath + " rm -rf /data/data/" + packageName + " ; fi";
		return RootHelper.executeAsRoot(cmd);
	}

	/**
	 * Returns true without changes for apps already flagged as system. Otherwise: copy the APK to
	 * tmp.apk as root, check it opens as a zip, uninstall while keeping data, remount /system
	 * read-write, stage the copy as /system/.tmp.apk, remove any existing
	 * /system/app/<package>.apk, and mv the staged file into place. If the remount or the final mv
	 * fails, the app is reinstalled from tmp.apk as a user app. The result is false when the copy
	 * is not a zip, the uninstall fails, the remount fails, or the mv fails.
	 */
	public static boolean convertToSystemAppWithRoot(Context context, AppInfo app) {
		boolean result = true;
		if (app.isSystemApp()) {
			Log.i(TAG, app.packageName + " already is a system app.");
		} else {
			final String busyboxPath = RootUtils.getBusyboxUtil(context);
			final File tmpApk = new File(context.getFilesDir(), "tmp.apk");
			final File sysApk = new File("/system/app/" + app.packageName + ".apk");
			final File tmpSysApk = new File("/system/.tmp.apk");
			Shell.CommandResult info = RootHelper.executeAsRoot(busyboxPath + " cp \"" + app.apkPath + "\" \"" + tmpApk + "\"", busyboxPath + " chmod 0644 \"" + tmpApk + "\"");
			// The zip check runs before the uninstall, so a copy that is missing or broken never
			// leads to removing the installed app.
			if (info.success() && isZip(tmpApk.getAbsolutePath())) {
				result = uninstallAppWithRoot(true, app.applicationInfo).success();
				if (result) {
					result = Remounter.mountSystemRw();
					if (result) {
						RootHelper.executeAsRoot(busyboxPath + " cp \"" + tmpApk + "\" \"" + tmpSysApk + "\"", busyboxPath + " chmod 0644 \"" + tmpSysApk + "\"");
						if (sysApk.exists()) {
							RootHelper.executeAsRoot(busyboxPath + " rm \"" + sysApk + "\"");
						}
						info = RootHelper.executeAsRoot(busyboxPath + " mv \"" + tmpSysApk + "\" \"" + sysApk + "\"");
						result = info.success();
						if (!result) {
							// Reinstalls from the scratch copy so the app isn't left uninstalled
							// when it can't be placed in /system.
							installApkWithRoot(tmpApk.getAbsolutePath());
						}
						tmpApk.delete();
					} else {
						Log.d(TAG, "Failed mounting the system read/write");
						installApkWithRoot(tmpApk.getAbsolutePath());
						tmpApk.delete();
					}
				} else {
					Log.d(TAG, "Failed uninstalling the app to convert");
				}
			} else {
				Log.d(TAG, "Failed creating tmp apk file.");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns true unchanged for apps not flagged as system. Otherwise it copies the APK to
	 * tmp.apk as root and checks it opens as a zip. Next it remounts /system, deletes the APK and
	 * its .odex sibling from /system, and installs the copy with "pm install -r" using the default
	 * installer. Only the install's success decides the result; the remount and rm outcomes are
	 * not checked.
	 */
	public static boolean convertToUserAppWithRoot(Context context, AppInfo app) {
		boolean result = true;
		if (!app.isSystemApp()) {
			Log.i(TAG, app.packageName + " already is a user app.");
		} else {
			final String busyboxPath = RootUtils.getBusyboxUtil(context);
			final File tmpApk = new File(context.getFilesDir(), "tmp.apk");
			final File odex = getOdexFile(app.apkPath);
			Shell.CommandResult info = RootHelper.executeAsRoot(busyboxPath + " cp \"" + app.apkPath + "\" \"" + tmpApk + "\"", busyboxPath + " chmod 0644 \"" + tmpApk + "\"");
			if (info.success() && isZip(tmpApk.getAbsolutePath())) {
				Remounter.mountSystemRw();
				RootHelper.executeAsRoot(busyboxPath + " rm \"" + app.apkPath + "\"", busyboxPath + " rm \"" + odex.getPath() + "\"");
				info = AppUtils.installApkWithRoot(tmpApk.getAbsolutePath());
				tmpApk.delete();
				result = info.success();
			} else {
				Log.d(TAG, "Failed creating tmp apk file.");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Runs "pm disable" as root on the unquoted name.
	 */
	public static Shell.CommandResult disablePackageWithRoot(String packageName) {
		return RootHelper.executeAsRoot("pm disable " + packageName);
	}

	/**
	 * Runs "pm enable" as root on the unquoted name.
	 */
	public static Shell.CommandResult enablePackageWithRoot(String packageName) {
		return RootHelper.executeAsRoot("pm enable " + packageName);
	}

	/**
	 * Kills the app after the permissions are fixed.
	 */
	public static Shell.CommandResult fixPermissionsWithRoot(Context context, AppInfo appInfo) {
		return fixPermissionsWithRoot(context, appInfo, true);
	}

	/**
	 * Builds one list of commands and runs it as root in a single call. If getUidStr returns "-1",
	 * nothing runs and an empty CommandResult is returned. APK ownership and mode: system app
	 * root:root 0644; private app 1000:<uid> 0640; any other app 1000:1000 0644. The data
	 * directory gets 0755 and <uid>:<uid>. Each subfolder from getDataFolders gets 0771 and <uid>
	 * ownership for itself and its direct files, with per-folder exceptions below.
	 */
	public static Shell.CommandResult fixPermissionsWithRoot(Context context, AppInfo appInfo, boolean killApp) {
		final List<String> commands = new ArrayList<String>();
		final String busyboxPath = RootUtils.getBusyboxUtil(context);
		final String apk = appInfo.apkPath;
		final String dir = appInfo.getDataDir();
		final String appUid = appInfo.getUidStr(context.getPackageManager());
		final String[] folders = getDataFolders(busyboxPath, dir);
		String apkFile = apk;
		// For a backup entry, apkFile is switched to the installed package's sourceDir; if the
		// package isn't installed, the exception is swallowed and the backup's own path stays.
		if (appInfo.isBackup()) {
			try {
				final PackageManager manager = context.getPackageManager();
				apkFile = manager.getApplicationInfo(appInfo.packageName, 0).sourceDir;
			} catch (PackageManager.NameNotFoundException ignored) { }
		}
		// Set APK and data directory permissions
		if (!appUid.equals("-1")) {
			String user;
			String group;
			String dirMode;
			String fileMode;
			// APKs under /mnt/asec sit on a separate mount, which is remounted read-write before
			// chown and chmod.
			if (apkFile.startsWith("/mnt/asec")) {
				Remounter.remount(apkFile, "rw");
			}
			if (appInfo.isSystemApp()) {
				user = "0";
				group = "0";
				fileMode = "0644";
				commands.add(busyboxPath + " chown " + user + " \"" + apkFile + "\"");
				commands.add(busyboxPath + " chown :" + group + " \"" + apkFile + "\"");
				commands.add(busyboxPath + " chmod " + fileMode + " \"" + apkFile + "\"");
			} else {
				if (appInfo.isPrivateApp()) {
					user = "1000";
					group = appUid;
					fileMode = "0640";
				} else {
					user = "1000";
					group = "1000";
					fileMode = "0644";
				}
				commands.add(busyboxPath + " chown " + user + " \"" + apkFile + "\"");
				commands.add(busyboxPath + " chown :" + group + " \"" + apkFile + "\"");
				commands.add(busyboxPath + " chmod " + fileMode + " \"" + apkFile + "\"");
			}
			dirMode = "0755";
			commands.add(busyboxPath + " chmod " + dirMode + " \"" + dir + "\"");
			commands.add(busyboxPath + " chown " + appUid + " \"" + dir + "\"");
			commands.add(busyboxPath + " chown :" + appUid + " \"" + dir + "\"");
			// Set the data folder permissions.
			for (String folder : folders) {
				// Only the last path component is compared with the special names. For example
				// ".../databases" yields "databases", while a path whose only slash is at index 0,
				// such as "/lib", keeps its slash and matches none of them.
				final int lastSlash = folder.lastIndexOf(File.separator);
				final String folderName;
				if (lastSlash != 0) {
					folderName = folder.substring(lastSlash + 1);
				} else {
					folderName = folder;
				}
				dirMode = fileMode = "0771";
				user = group = appUid;
				// lib: 0755 and owner 1000:1000; shared_prefs and databases: files 0660; cache:
				// files 0600. Since matching uses the last component only, a nested folder named
				// "cache" gets the same treatment.
				if (folderName.equals("lib")) {
					dirMode = fileMode = "0755";
					user = group = "1000";
				} else if (folderName.equals("shared_prefs") || folderName.equals("databases")) {
					fileMode = "0660";
				} else if (folderName.equals("cache")) {
					fileMode = "0600";
				}
				commands.add(busyboxPath + " chmod " + dirMode + " " + shellQuote(folder));
				commands.add(busyboxPath + " chown " + user + " " + shellQuote(folder));
				commands.add(busyboxPath + " chown :" + group + " " + shellQuote(folder));
				// -maxdepth 1 limits each find to files directly inside the folder; deeper files
				// are reached because the folder list already holds every nested directory. The !
				// -perm / ! -user / ! -group tests change only files that differ.
				final String findCmd = busyboxPath + " find " + shellQuote(folder) + " -type f -maxdepth 1";
				commands.add(findCmd + " ! -perm " + fileMode + " -exec " + busyboxPath + " chmod " + fileMode + " {} ';'");
				commands.add(findCmd + " ! -user " + user + " -exec " + busyboxPath + " chown " + user + " {} ';'");
				commands.add(findCmd + " ! -group " + group + " -exec " + busyboxPath + " chown :" + group + " {} ';'");
			}
			// Kills the app by package name so it restarts with the new ownership, then echoes a
			// fixed marker as the last line of output.
			if (killApp) {
				commands.add(busyboxPath + " killall " + appInfo.packageName);
				commands.add("echo '----fix-permissions-complete----'");
			}
		} else {
			Log.i(TAG, "Failed getting UID for " + appInfo.packageName);
			return new Shell.CommandResult();
		}
		return RootHelper.executeAsRoot(commands.toArray(new String[]{}));
	}

	/**
	 * Walks path recursively and collects a PackageInfo for every file that opens as a zip and
	 * parses as a package archive. Directories that can't be listed return null from listFiles and
	 * are skipped without error.
	 */
	public static final List<PackageInfo> getAllPackagesFromPath(PackageManager pm, File path) {
		final List<PackageInfo> installed = new ArrayList<PackageInfo>();
		final File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					installed.addAll(getAllPackagesFromPath(pm, file));
				} else if (isZip(file.getAbsolutePath())) {
					final PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
					if (info != null) {
						installed.add(info);
					}
				}
			}
		}
		return installed;
	}

	/**
	 * Chooses system_apps or user_apps under the backup root and names the file <package>.apk, the
	 * same names getBackupType looks for.
	 */
	public static File getApkBackupFile(SharedPreferences prefs, boolean systemApp, String packageName) {
		final File appCopy;
		final String dir = getBackupDir(prefs);
		if (systemApp) {
			final File backupDir = new File(dir, SYS_APP_BACKUP_PATH);
			appCopy = new File(backupDir, packageName + ".apk");
		} else {
			final File backupDir =  new File(dir, USER_APP_BACKUP_PATH);
			appCopy = new File(backupDir, packageName + ".apk");
		}
		return appCopy;
	}

	/**
	 * Recursively collects files whose upper-cased name ends in "APK", so "x.Apk" matches, and so
	 * does a name like "myapk" with no dot.
	 */
	public static final List<File> getApkFiles(File directory) {
		final List<File> apkFiles = new ArrayList<File>();
		final File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					apkFiles.addAll(getApkFiles(file));
				} else if (file.getName().toUpperCase().endsWith("APK")) {
					apkFiles.add(file);
				}
			}
		}
		return apkFiles;
	}

	/**
	 * Falls back to DEFAULT_BACKUP_DIR when the preference is absent.
	 */
	public static String getBackupDir(SharedPreferences prefs) {
		return prefs.getString(KEY_BACKUP_DIR, DEFAULT_BACKUP_DIR);
	}

	/**
	 * Compares the installed package's versionCode with the backup's. For example, installed 12
	 * and backup 10 gives BACKUP_OLDER_THAN_INSTALLED, and equal codes give
	 * BACKUP_SAME_AS_INSTALLED. A package the PackageManager doesn't know gives
	 * BACKUP_NOT_INSTALLED.
	 */
	public static final int getBackupInstalledState(Context context, AppInfo app) {
		int result = BACKUP_SAME_AS_INSTALLED;
		try {
			final PackageManager pm = context.getPackageManager();
			final PackageInfo installedPackage = pm.getPackageInfo(app.packageName, 0);
			if (installedPackage.versionCode != app.packageInfo.versionCode) {
				if (installedPackage.versionCode > app.packageInfo.versionCode) {
					result = BACKUP_OLDER_THAN_INSTALLED;
				} else {
					result = BACKUP_NEWER_THAN_INSTALLED;
				}
			} else {
				result = BACKUP_SAME_AS_INSTALLED;
			}
		} catch (PackageManager.NameNotFoundException e) {
			result = BACKUP_NOT_INSTALLED;
		}
		return result;
	}

	/**
	 * Looks for the APK in user_apps first and then in system_apps. A data archive with no APK in
	 * either place still yields None.
	 */
	public static BackupType getBackupType(Context context, AppInfo app) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String baseBackupDir = getBackupDir(prefs);
		final File userAppsDir = new File(baseBackupDir, USER_APP_BACKUP_PATH);
		final File sysAppsDir = new File(baseBackupDir, SYS_APP_BACKUP_PATH);
		final File appDataDir = new File(baseBackupDir, APP_DATA_BACKUP_PATH);
		final File appData = new File(appDataDir, app.packageName + ".tar.gz");
		File appFile = new File(userAppsDir, app.packageName + ".apk");
		if (!appFile.exists()) {
			appFile = new File(sysAppsDir, app.packageName + ".apk");
		}
		if (appData.exists() && appFile.exists()) {
			return BackupType.Apk_and_Data;
		} else if (appFile.exists()) {
			return BackupType.Apk;
		} else {
			return BackupType.None;
		}
	}

	public static File getDalvikCacheFile(ApplicationInfo info) {
		return getDalvikCacheFile(info.sourceDir);
	}

	public static File getDalvikCacheFile(String apkPath) {
		final String file = apkPath.substring(1, apkPath.length()).replaceAll(File.separator, "@") + "@classes.dex";
		return new File(DALVIK_CACHE_DIR, file);
	}

	/**
	 * Lists every directory below appDataDir (excluding appDataDir itself) with a root find. The
	 * output is split on runs of CR/LF, so blank lines between entries disappear. When the command
	 * fails or prints nothing to stdout, the four standard folders are returned instead.
	 */
	public static String[] getDataFolders(String busyboxPath, String appDataDir) {
		String[] folders = null;
		final Shell.CommandResult result = RootHelper.executeAsRoot(busyboxPath + " find " + shellQuote(appDataDir) + " -mindepth 1 -type d");
		if (result.success() && result.stdout != null) {
			folders = result.stdout.split("[\r\n]+");
		}
		if (folders == null) {
			folders = new String[] {
					appDataDir + File.separator + "lib", // -mindepth is already 1, so pass these folders in
					appDataDir + File.separator + "shared_prefs",
					appDataDir + File.separator + "databases",
					appDataDir + File.separator + "cache"
			};
		}
		return folders;
	}

	/**
	 * Prefers the dalvik-cache file and then the .odex beside the APK; returns null when neither
	 * exists.
	 */
	public static File getDexFile(String apkPath) {
		File df = getDalvikCacheFile(apkPath);
		if (!df.exists()) {
			df = getOdexFile(apkPath);
			if (!df.exists()) {
				df = null;
			}
		}
		return df;
	}

	/**
	 * Uses versionCode as text when versionName is null, then cuts at the first '-', e.g.
	 * "2.1.0-beta" becomes "2.1.0". Any exception is printed, and whatever value was reached so
	 * far is returned.
	 */
	public static String getDisplayVersionName(PackageInfo packageInfo) {
		String versionName = packageInfo.versionName;
		try {
			if (versionName == null) {
				versionName = String.valueOf(packageInfo.versionCode);
			}
			final int space = versionName.indexOf("-");
			if (space != -1) {
				versionName = versionName.substring(0, space);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Cache folder inside the package's external data directory.
	 */
	public static File getExternalCacheDirectory(String packageName) {
		return new File(getExternalDataDirectory(packageName), "cache");
	}

	public static File getExternalDataDirectory(String packageName) {
		return new File(EXTERNAL_APP_STORAGE_DIR, packageName);
	}

	/**
	 * Sums file lengths recursively. At this level, entries whose path relative to dir equals an
	 * ignore name are skipped, e.g. ignore "cache" skips <dir>/cache. Recursive calls pass no
	 * ignore names, so exclusions apply only to direct children of the directory first given.
	 */
	private static long getExternalDataDirectorySize(File dir, String...ignore) {
		long total = 0;
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				boolean ignoreFile = false;
				if (ignore != null) {
					final String start = dir.getAbsolutePath() + File.separator;
					final String name = file.getAbsolutePath().replaceFirst(start, "");
					for (String str : ignore) {
						if (name.equals(str)) {
							ignoreFile = true;
						}
					}
				}
				if (!ignoreFile) {
					if (file.isDirectory()) {
						total += getExternalDataDirectorySize(file);
					} else {
						total += file.length();
					}
				}
			}
		}
		return total;
	}

	/**
	 * Runs "du -Hsk" through a new su Shell; du prints the size in KiB followed by the path, so
	 * the first whitespace-separated token times 1024 is the result. For example "120\t/x" gives
	 * 122,880. A failed command or an unparsable token gives 0.
	 */
	public static long getFileSizeWithRoot(Context context, String path) {
		long totalSize = 0;
		final Shell shell = new Shell("su");
		final String busyboxPath = RootUtils.getBusyboxUtil(context);
		final Shell.CommandResult result = shell.run(busyboxPath + " du -Hsk " + shellQuote(path));
		if (result.success() && result.stdout != null) {
			final String[] info = result.stdout.split("\\s+");
			try {
				totalSize = (1024 * Long.parseLong(info[0]));
			} catch (NumberFormatException e) {
				Log.e(TAG, "Failed parsing " + result.stdout);
			}
		}
		return totalSize;
	}

	/**
	 * Same parsing, but through RootHelper and with "busybox" found by name on the root shell's
	 * PATH instead of the resolved busybox path.
	 */
	public static long getFileSizeWithRoot(String path) {
		long totalSize = 0;
		final Shell.CommandResult result = RootHelper.executeAsRoot("busybox du -Hsk " + shellQuote(path));
		if (result.success() && result.stdout != null) {
			final String[] info = result.stdout.split("\\s+");
			try {
				totalSize = (1024 * Long.parseLong(info[0]));
			} catch (NumberFormatException e) {
				Log.e(TAG, "Failed parsing " + result.stdout);
			}
		}
		return totalSize;
	}

	/**
	 * Recursively collects every non-directory entry under path; unreadable directories contribute
	 * nothing.
	 */
	public static final List<File> getFiles(File path) {
		final List<File> installed = new ArrayList<File>();
		final File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					installed.addAll(getFiles(file));
				} else {
					installed.add(file);
				}
			}
		}
		return installed;
	}

	/**
	 * Returns Unknown at once when either of two flag bits is set, without reading the manifest.
	 * Otherwise it opens the package's compiled manifest through a package context and walks the
	 * XML events to the manifest tag. There it parses the installLocation attribute as an integer
	 * and returns the enum with that code. A missing attribute, a code outside 0..2, or any
	 * lookup, IO or parse error ends in Unknown.
	 */
	public static InstallLocation getInstallLocation(Context context, ApplicationInfo info) {
		if ((info.flags & 0x00040000) != 0 || (info.flags & 0x00100000) != 0) {
			return InstallLocation.Unknown;
		}
		try {
			final Context remoteContext = context.createPackageContext(info.packageName, 0);
			final AssetManager assets = remoteContext.getAssets();
			final XmlResourceParser parser = assets.openXmlResourceParser(ANDROID_MANIFEST);
			try {
				String tag;
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						// matches() takes a regex, but these literals contain no metacharacters,
						// so they act as equality tests.
						if (tag.matches("manifest")) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								final String name = parser.getAttributeName(i);
								if (name.matches("installLocation")) {
									try {
										final int location = Integer.parseInt(parser.getAttributeValue(i));
										for (InstallLocation installLocation : InstallLocation.values()) {
											if (installLocation.getLocation() == location) {
												return installLocation;
											}
										}
									} catch (NumberFormatException e) {
										return InstallLocation.Unknown;
									}
								}
							}
						}
					}
					eventType = parser.nextToken();
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed getting install location for " + info.packageName, e);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Failed getting install location for " + info.packageName, e);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed getting install location for " + info.packageName, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed getting install location for " + info.packageName, e);
		}
		return InstallLocation.Unknown;
	}

	/**
	 * On SDK 5 and above, counts the non-null installer package names of the given apps and
	 * returns the most frequent, or DEFAULT_INSTALLER_NAME when none is known. Below SDK 5 it
	 * returns GOOGLE_INSTALLER_NAME without querying.
	 */
	public static String getMostCommonInstallerName(PackageManager pm, List<AppInfo> apps) {
		if (android.os.Build.VERSION.SDK_INT >= 5) {
			final List<String> installerNames = new ArrayList<String>();
			for (AppInfo app : apps) {
				final String installerName = pm.getInstallerPackageName(app.packageName);
				if (installerName != null) {
					installerNames.add(installerName);
				}
			}
			String installer = getMostCommonItem(installerNames);
			if (installer == null) {
				installer = DEFAULT_INSTALLER_NAME;
			}
			return installer;
		}
		return GOOGLE_INSTALLER_NAME;
	}

	/**
	 * Counts each string, then keeps the first key with a strictly higher count during HashMap
	 * iteration. For example ["a","b","a"] gives "a". Among tied counts the winner depends on
	 * unspecified hash order. Null or empty input gives null.
	 */
	public static String getMostCommonItem(List<String> items) {
		if (items != null && !items.isEmpty()) {
			final Map<String, Integer> itemCounts = new HashMap<String, Integer>(); 
			for (String item : items) {
				if (itemCounts.containsKey(item)) {
					itemCounts.put(item, itemCounts.get(item) + 1);
				} else {
					itemCounts.put(item, 1);
				}
			}
			String common = null;
			int count = 0;
			final Set<String> keys = itemCounts.keySet();
			for (String item : keys) {
				int c = itemCounts.get(item);
				if (c > count) {
					common = item;
					count = c;
				}
			}
			return common;
		}
		return null;
	}

	/**
	 * Counts every entry in user_apps and system_apps, not only .apk files; returns 0 when the
	 * backup root doesn't exist.
	 */
	public static int getNumApkBackups(SharedPreferences prefs) {
		final File backupDir = new File(getBackupDir(prefs));
		int num = 0;
		if (backupDir.exists()) {
			File userAppsDir = new File(backupDir, USER_APP_BACKUP_PATH);
			File sysAppsDir = new File(backupDir, SYS_APP_BACKUP_PATH);
			File[] userApps = userAppsDir.listFiles();
			File[] sysApps = sysAppsDir.listFiles();
			if (userApps != null) {
				num += userApps.length;
			}
			if (sysApps != null) {
				num += sysApps.length;
			}
		}
		return num;
	}

	public static File getOdexFile(ApplicationInfo info) {
		return getOdexFile(info.sourceDir);
	}

	/**
	 * Replaces only the last extension of the final component, e.g. "/system/app/Foo.apk" becomes
	 * "/system/app/Foo.odex".
	 */
	public static File getOdexFile(String apkFile) {
		String odexPath = removeExtensionFromPath(apkFile);
		return new File(odexPath + ".odex");
	}

	public static String getShortDisplayVersionName(PackageInfo packageInfo) {
		final String versionName = getDisplayVersionName(packageInfo);
		if (versionName.length() >= 8) {
			return versionName.substring(0, 7);
		}
		return versionName;
	}

	/**
	 * Archive path <root>/App_Backups/app_data/<package>.tar.gz, the same name getBackupType
	 * checks.
	 */
	public static File getTarGzBackupFile(SharedPreferences prefs, String packageName) {
		final File backupFile;
		final String dir = getBackupDir(prefs);
		final File backupDir = new File(dir, APP_DATA_BACKUP_PATH);
		backupFile = new File(backupDir, packageName + ".tar.gz");
		return backupFile;
	}

	/**
	 * Hands the APK to whatever activity handles the package-archive MIME type; true means an
	 * activity was started, not that installation finished.
	 */
	public static boolean installApkByIntent(Context context, String filePath) {
		boolean installing = true;
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			final File file = new File(filePath);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			installing = false;
		}
		return installing;
	}

	public static Shell.CommandResult installApkWithRoot(String apkPath) {
		return installApkWithRoot(true, null, DEFAULT_INSTALLER_NAME, apkPath);
	}

	public static Shell.CommandResult installApkWithRoot(String installer, String apkPath) {
		return installApkWithRoot(true, null, installer, apkPath);
	}

	public static Shell.CommandResult installApkWithRoot(boolean replaceExisting, String installer, String apkPath) {
		return installApkWithRoot(replaceExisting, null, installer, apkPath);
	}
	
	/**
	 * Builds "pm install [-i installer] [-f|-s] [-r] apk" and runs it as root. For example,
	 * replaceExisting true with option "-s" yields "pm install -i '<installer>' -s -r '<apk>'". A
	 * null or empty installer leaves out -i.
	 */
	public static Shell.CommandResult installApkWithRoot(boolean replaceExisting, String option, String installer, String apkPath) {
		final StringBuilder cmd = new StringBuilder();
		cmd.append("pm install ");
		if (installer != null && installer.length() > 0) {
			cmd.append("-i " + shellQuote(installer) + " ");
		}
		if (option != null && (option.equals(INSTALL_OPTION_EXTERNAL) || option.equals(INSTALL_OPTION_INTERNAL))) {
			cmd.append(option + " ");
		}
		if (replaceExisting) {
			cmd.append("-r ");
		}
		cmd.append(shellQuote(apkPath));
		return RootHelper.executeAsRoot(cmd.toString());
	}

	/**
	 * True when either backup APK folder holds at least one entry.
	 */
	public static boolean isAnyApksInBackupDir(SharedPreferences prefs) {
		return getNumApkBackups(prefs) > 0;
	}

	/**
	 * Checks in this order: an exact match with the single listed name returns true; "android"
	 * returns false; a name TaskUtil reports as a system process returns false; any listed prefix
	 * returns false; everything else returns true. Because the exact-match test comes first, a
	 * listed name that also starts with a prefix still returns true.
	 */
	public static boolean isAppMostLikelyOnGooglePlay(String packageName) {
		final String[] bloatware = new String[] { "com.android.chrome" };
		final String[] bloatwarePackStartsWith = new String[] {
			"com.android", "com.verizon", "com.vzw", "htc", "com.amazon.", "com.fusionone.", "com.vcast", "com.htc.",
		};
		for (String name : bloatware) {
			if (packageName.equals(name)) {
				return true;
			}
		}
		if (packageName.equals("android")) {
			return false;
		}
		if (TaskUtil.isSystemProcess(packageName)) {
			return false;
		}
		for (String name : bloatwarePackStartsWith) {
			if (packageName.startsWith(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs API 8 or later. On API 11 and later it also needs non-emulated external storage; the
	 * SDK test short-circuits, so isExternalStorageEmulated, added in API 11, is never called on
	 * older releases.
	 */
	public static boolean isApps2SdSupported() {
		return android.os.Build.VERSION.SDK_INT >= 8 && (android.os.Build.VERSION.SDK_INT < 11 || !Environment.isExternalStorageEmulated());
	}

	/**
	 * Explicit enabled or disabled states decide the answer; DEFAULT and any unrecognized state
	 * fall back to enabledByDefault.
	 */
	public static boolean isComponentEnabled(int state, boolean enabledByDefault) {
		switch (state) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			return enabledByDefault;
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			return true;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			return false;
		default:
			return enabledByDefault;
		}
	}

	/**
	 * Reads the component's enabled setting and resolves it with the state-based overload.
	 */
	public static boolean isComponentEnabled(PackageManager pm, String packageName, String componentName, boolean defaultState) {
		final int state = pm.getComponentEnabledSetting(new ComponentName(packageName, componentName));
		return isComponentEnabled(state, defaultState);
	}

	/**
	 * Frozen means the component named after the package itself is not enabled. On any exception
	 * the application's enabled flag decides: a disabled application is frozen.
	 */
	public static boolean isPackageFrozen(PackageInfo packageInfo, PackageManager pm) {
		// Both catch branches give the same answer, so an unknown component and any other failure
		// are treated alike.
		boolean frozen = false;
		try {
			frozen = !(isComponentEnabled(pm.getComponentEnabledSetting(new ComponentName(packageInfo.packageName, packageInfo.packageName)),
					packageInfo.applicationInfo.enabled));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed getting component info for " + packageInfo.packageName);
			frozen = !packageInfo.applicationInfo.enabled;
		} catch (Exception e) {
			Log.e(TAG, "Failed getting component info for " + packageInfo.packageName);
			frozen = !packageInfo.applicationInfo.enabled;
		}
		return frozen;
	}

	/**
	 * True only when this app runs under one of two fixed package names.
	 */
	public static boolean isPremiumVersion(Context context) {
		final String packageName = context.getPackageName();
		return packageName.equals("com.valdaza.liberty.toolboxpro") || packageName.equals("com.valdaza.app.manager");
	}

	public static boolean isSystemApp(ApplicationInfo app) {
		return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static boolean isValidApkFile(PackageManager pm, File apkFile) {
		return isValidApkFile(pm, apkFile.getAbsolutePath());
	}

	/**
	 * Requires both that the file opens as a zip and that the PackageManager can parse it as a
	 * package archive.
	 */
	public static boolean isValidApkFile(PackageManager pm, String apkPath) {
		return isZip(apkPath) && pm.getPackageArchiveInfo(apkPath, 0) != null;
	}

	/**
	 * Any exception from opening, including a missing file, gives false; a successful open is
	 * closed at once.
	 */
	public static boolean isZip(String filePath) {
		boolean result = false;
		try {
			final ZipFile zip = new ZipFile(filePath);
			result = true;
			zip.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * "zipalign -c 4" checks 4-byte alignment. Only exit status 1 counts as misaligned, so any
	 * other non-zero status, such as a missing tool, is reported as aligned.
	 */
	public static boolean isZipaligned(String apkPath) {
		final String zipalignPath = RootUtils.getZipalignUtil();
		final Shell.CommandResult result = RootHelper.executeAsRoot(zipalignPath + " -c 4 " + shellQuote(apkPath));
		return result.exitValue != 1;
	}

	/**
	 * getLaunchIntentForPackage gives null for a package without a launchable activity; the
	 * NullPointerException catch turns that into false.
	 */
	public static boolean launchApp(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		final Intent intent = pm.getLaunchIntentForPackage(packageName);
		boolean launched = true;
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			launched = false;
		} catch (NullPointerException e) {
			launched = false;
		}
		return launched;
	}

	/**
	 * Tries the standard manage-applications settings action first, then an explicit Settings
	 * component; false only when both fail to start.
	 */
	public static boolean launchManageApplicationsSettings(Context c) {
		boolean launched = true;
		try {
			final Intent manage = new Intent();
			manage.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			c.startActivity(manage);
		} catch (ActivityNotFoundException e1) {
			try {
				final Intent manage = new Intent(Intent.ACTION_MAIN);
				manage.addCategory(Intent.CATEGORY_LAUNCHER);
				manage.setComponent(new ComponentName("com.android.settings", "com.android.settings.ManageApplications"));
				c.startActivity(manage);
			} catch (ActivityNotFoundException e){
				launched = false;
			}
		}
		return launched;
	}

	/**
	 * Tries in the opposite order: the explicit RunningServices component first, then the
	 * all-applications settings action.
	 */
	public static boolean launchManagerRunningServicesSettings(Context c) {
		boolean launched = true;
		try {
			final Intent manage = new Intent(Intent.ACTION_MAIN);
			manage.addCategory(Intent.CATEGORY_LAUNCHER);
			manage.setComponent(new ComponentName("com.android.settings", "com.android.settings.RunningServices"));
			c.startActivity(manage);
		} catch (ActivityNotFoundException e1) {
			try {
				final Intent manage = new Intent();
				manage.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
				c.startActivity(manage);
			} catch (ActivityNotFoundException e){
				launched = false;
			}
		}
		return launched;
	}

	/**
	 * Returns true at once if the app is already on external storage. Any stale tmp.apk is deleted
	 * first, so an old copy can't pass the validity check. After copying and chmod 0644, the copy
	 * must be a valid APK; then the app is uninstalled with data kept and reinstalled with -s. The
	 * result is false if the copy, the validation, the uninstall or the install fails.
	 */
	public static boolean moveAppToExternalStorage(Context context, AppInfo appInfo) {
		boolean moved = true;
		if (!appInfo.isInstalledToExternalStorage()) {
			final PackageManager pm = context.getPackageManager();
			final File apkFile = new File(context.getFilesDir(), "tmp.apk");
			final File tmp = new File(appInfo.apkPath);
			if (apkFile.exists()) {
				apkFile.delete();
			}
			if (appInfo.isSystemApp()) {
				Remounter.mountSystemRw();
			}
			if (ShellCommands.copy(tmp, apkFile)) {
				RootHelper.executeAsRoot("chmod 0644 \"" + apkFile + "\"");
				if (isValidApkFile(pm, apkFile)) {
					moved = uninstallAppWithRoot(true, appInfo.applicationInfo).success();
					if (moved) {
						final Shell.CommandResult result = installApkWithRoot(true, INSTALL_OPTION_EXTERNAL, DEFAULT_INSTALLER_NAME, apkFile.getAbsolutePath());
						apkFile.delete();
						moved = result.success();
					} else {
						Log.d(TAG, "failed to uninstall " + appInfo.packageName);
					}
				} else {
					moved = false;
					Log.d(TAG, apkFile + " is not a valid APk");
				}
			} else {
				Log.d(TAG, "Failed copying " + tmp + " to " + apkFile );
				moved = false;
			}
		}
		return moved;
	}

	/**
	 * Mirror of moveAppToExternalStorage: acts only on apps on external storage and reinstalls
	 * with -f to place them internally.
	 */
	public static boolean moveAppToInternalStorage(Context context, AppInfo appInfo) {
		boolean moved = true;
		if (appInfo.isInstalledToExternalStorage()) {
			final PackageManager pm = context.getPackageManager();
			final File apkFile = new File(context.getFilesDir(), "tmp.apk");
			final File tmp = new File(appInfo.apkPath);
			if (apkFile.exists()) {
				apkFile.delete();
			}
			if (appInfo.isSystemApp()) {
				Remounter.mountSystemRw();
			}
			if (ShellCommands.copy(tmp, apkFile)) {
				RootHelper.executeAsRoot("chmod 0644 \"" + apkFile + "\"");
				if (isValidApkFile(pm, apkFile)) {
					moved = uninstallAppWithRoot(true, appInfo.applicationInfo).success();
					if (moved) {
						final Shell.CommandResult result = installApkWithRoot(true, INSTALL_OPTION_INTERNAL, DEFAULT_INSTALLER_NAME, apkFile.getAbsolutePath());
						apkFile.delete();
						moved = result.success();
					} else {
						moved = false;	
					}
				} else {
					moved = false;
				}
			} else {
				moved = false;
			}
		}
		return moved;
	}

	public static boolean openAppDetailsInGooglePlay(Context context, String packageName) {
		boolean launched = false;
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			launched = true;
		} catch (ActivityNotFoundException e) {
			launched = false;
		}
		return launched;
	}

	/**
	 * Chooses the Settings app-details screen by SDK level. Below 8, the package goes in the
	 * "com.android.settings.ApplicationPkgName" extra. At exactly 8, it goes in the "pkg" extra.
	 * Above 8, a different class receives a URI with scheme "pkg". NEW_TASK lets a non-activity
	 * Context start it, and any exception gives false.
	 */
	@SuppressLint("NewApi")
	public static boolean openAppDetailsInSettings(Context context, String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
		} else {
			intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
			intent.setData(Uri.fromParts("pkg", packageName, null));
		}
		boolean launched = false;
		try {
			context.startActivity(intent);
			launched = true;
		} catch (Exception e) {
			launched = false;
		}
		return launched;
	}

	/**
	 * Removes only the last extension of the final path component. For example "/x/y.tar.gz"
	 * becomes "/x/y.tar", "file.apk" with no slash becomes "file", and "/a.b/c" is unchanged
	 * because the dot is in a directory name.
	 */
	public static String removeExtensionFromPath(String path) {
		String pathWithoutExtension;
		final int lastSlash = path.lastIndexOf(File.separator);
		final String name;
		if (lastSlash == -1) {
			name = path;
		} else {
			name = path.substring(lastSlash + 1);
		}
		final int lastDot = name.lastIndexOf(".");
		if (lastDot == -1) {
			return path;
		} else {
			pathWithoutExtension = path.substring(0, lastSlash + 1) + name.substring(0, lastDot);
		}
		return pathWithoutExtension;
	}

	/**
	 * Extracts as root with no -C option, so member paths resolve against the root shell's working
	 * directory. A leading separator is stripped from each exclusion, e.g. "/data/data/x/cache"
	 * becomes "data/data/x/cache".
	 */
	public static Shell.CommandResult restoreTarGz(Context context, File file, String... ignore) {
		final String busyboxPath = RootUtils.getBusyboxUtil(context);
		String command = busyboxPath + " tar zxvf " + shellQuote(file);
		if (ignore != null) {
			for (String path : ignore) {
				if (path.startsWith(File.separator)) {
					path = path.substring(1);
				}
				command += " --exclude=" + shellQuote(path);
			}
		}
		return RootHelper.executeAsRoot(command);
	}

	/**
	 * Applies the same APK owner and mode rules as fixPermissionsWithRoot, but takes the uid from
	 * applicationInfo.uid. All three commands go in one root call.
	 */
	public static Shell.CommandResult setApkPermissionsWithRoot(Context context, AppInfo appInfo) {
		final String busyboxPath = RootUtils.getBusyboxUtil(context);
		final String apkPath = appInfo.apkPath;
		final String uid = String.valueOf(appInfo.applicationInfo.uid);
		final String user;
		final String group;
		final String mode;
		if (appInfo.isSystemApp()) {
			user = "0";
			group = "0";
			mode = "0644";
		} else {
			if (appInfo.isPrivateApp()) {
				user = "1000";
				group = uid;
				mode = "0640";
			} else {
				user = "1000";
				group = "1000";
				mode = "0644";
			}
		}
		return RootHelper.executeAsRoot(busyboxPath + " chown " + user + " \"" + apkPath + "\"",
				busyboxPath + " chown :" + group + " \"" + apkPath + "\"",
				busyboxPath + " chmod " + mode + " \"" + apkPath + "\"");
	}

	/**
	 * Uses /data/data/<package> when dataDir is null. A uid of -1 or 0 is looked up again from the
	 * installed package; if that lookup fails, the original value stays. It then recursively sets
	 * owner and group to the uid (-h also changes symlinks themselves) and adds u+rwx. For example
	 * uid 10057 gives "chown -hR 10057:10057 \"<dir>\"".
	 */
	public static Shell.CommandResult setDataDirPermissionsWithRoot(Context c, ApplicationInfo i) {
		String dataDir = i.dataDir;
		if (dataDir == null) {
			dataDir = "/data/data/" + i.packageName;
		}
		int uid = i.uid;
		if (uid == -1 || uid == 0) {
			try {
				final ApplicationInfo fixedInfo = c.getPackageManager().getApplicationInfo(i.packageName, 0);
				uid = fixedInfo.uid;
			} catch (PackageManager.NameNotFoundException e) { }
		}
		final String busyboxPath = RootUtils.getBusyboxUtil(c);
		return RootHelper.executeAsRoot(String.format("%s chown -hR %d:%d \"%s\"", busyboxPath, uid, uid, dataDir),
				String.format("%s chmod -R u+rwx \"%s\"", busyboxPath, dataDir));
	}

	/**
	 * Shows a non-cancelable upgrade dialog with custom fonts. The message is set again after
	 * create() from getText, which keeps any styling that the toString() form passed to the
	 * builder drops. The positive button dismisses the dialog and opens the store page of one of
	 * two paid packages, chosen by this app's package name.
	 */
	public static void showPremiumVersionDialog(final Context c) {
		final AssetManager assets = c.getAssets();
		final EasyDialog dialog = new EasyDialog.Builder(c)
			.setCancelable(false)
			.setIcon(R.drawable.ic_action_google_play)
			.setTitle(R.string.dt_premium_version)
			.setTitleFont(assets, "fonts/Roboto-Regular.ttf")
			.setMainFont(assets, "fonts/Roboto-Light.ttf")
			.setMessage(c.getText(R.string.dm_premium_app_manager_required).toString())
			.setNegativeButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
			.setPositiveButton(R.string.db_upgrade, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogi, int which) {
					dialogi.dismiss();
					final String packageName;
					if (c.getPackageName().equals("com.valdaza.app.managerfree")) {
						packageName = "com.valdaza.app.manager";
					} else {
						packageName = "com.valdaza.liberty.toolboxpro";
					}
					c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				}
			}).create();
		dialog.getMessageText().setText(c.getText(R.string.dm_premium_app_manager_required));
		dialog.show();
	}

	/**
	 * Starts the system uninstall confirmation for the package; true means the screen opened, not
	 * that the app was removed.
	 */
	public static boolean uninstallAppByIntent(Context context, String packageName) {
		final Intent  intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		boolean result = false;
		try {
			context.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			result = false;
		}
		return result;
	}

	public static Shell.CommandResult uninstallAppWithRoot(ApplicationInfo app) {
		return uninstallAppWithRoot(false, app);
	}

	/**
	 * Builds "pm uninstall [-k] <package>", where -k keeps the data directory. For system apps it
	 * first remounts /system and deletes the APK, then the .odex if one exists; those rm results
	 * are ignored. Only the pm result is returned.
	 */
	public static Shell.CommandResult uninstallAppWithRoot(boolean keepData, ApplicationInfo app) {
		Shell.CommandResult info = null;
		final StringBuilder cmd = new StringBuilder();
		cmd.append("pm uninstall ");
		if (keepData) {
			cmd.append("-k ");
		}
		cmd.append(app.packageName);
		if (isSystemApp(app)) {
			final File odex = getOdexFile(app.sourceDir);
			final String busyboxPath = RootUtils.getBusyboxUtil();
			Remounter.mountSystemRw();
			RootHelper.executeAsRoot(busyboxPath + " rm \"" + app.sourceDir + "\"");
			if (odex.exists()) {
				RootHelper.executeAsRoot(busyboxPath + " rm \"" + odex + "\"");
			}
		}
		info = RootHelper.executeAsRoot(cmd.toString());
		return info;
	}

	/**
	 * Extracts as root with no exclusions, using the busybox path resolved through the Context.
	 */
	public static boolean untarGz(Context context, File tarGzFile) {
		final String busyboxPath = RootUtils.getBusyboxUtil(context);
		final String command = busyboxPath + " tar zxvf " + shellQuote(tarGzFile);
		return RootHelper.executeAsRoot(command).success();
	}

	/**
	 * Same extraction, resolving busybox without a Context.
	 */
	public static boolean untarGz(File tarGzFile) {
		final String busyboxPath = RootUtils.getBusyboxUtil();
		final String command = busyboxPath + " tar zxvf " + shellQuote(tarGzFile);
		return RootHelper.executeAsRoot(command).success();
	}

	/**
	 * Same extraction with a busybox path supplied by the caller.
	 */
	public static boolean untarGz(String busyboxPath, File tarGzFile) {
		final String command = busyboxPath + " tar zxvf " + shellQuote(tarGzFile);
		return RootHelper.executeAsRoot(command).success();
	}

	/**
	 * Returns true at once if the APK already passes "zipalign -c 4". Otherwise it writes an
	 * aligned copy to /cache/.tmp_<package>.apk, checks the copy is a valid APK, and copies it
	 * over the original. It then reapplies APK ownership and mode through
	 * setApkPermissionsWithRoot. The temporary file is removed through Java or, failing that,
	 * through the shell, whatever the outcome.
	 */
	public static boolean zipalignApkWithRoot(Context c, AppInfo info) {
		boolean zipaligned = false;
		final String zipalignPath = RootUtils.getZipalignUtil(c);
		zipaligned = RootHelper.executeAsRoot(zipalignPath + " -c 4 " + shellQuote(info.apkPath)).exitValue != 1;
		if (!zipaligned) {
			Log.i(TAG, "Performing zipalign on " + info.apkPath);
			final String busyboxPath = RootUtils.getBusyboxUtil(c);
			final File tmp = new File("/cache/.tmp_" + info.packageName + ".apk");
			final Shell.CommandResult result = RootHelper.executeAsRoot(zipalignPath + " -f 4 " + shellQuote(info.apkPath) + " " + shellQuote(tmp));
			zipaligned = false;
			if (result.success() && isValidApkFile(c.getPackageManager(), tmp)) {
				if (RootHelper.executeAsRoot(busyboxPath + " cp -f " + shellQuote(tmp) + " " + shellQuote(info.apkPath)).success()) {
					setApkPermissionsWithRoot(c, info);
					zipaligned = true;
				}
			}
			if (tmp.exists()) {
				if (!tmp.delete()) {
					ShellCommands.delete(tmp);
				}
			}
		}
		return zipaligned;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example it's becomes 'it'\''s'. A null value becomes 'null' through
	 * String.valueOf.
	 */
	private static String shellQuote(Object value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
