/*
 * Gets helper command-line tools such as busybox, sqlite3 and zip ready for use and finds where
 * they live on the device. Bundled assets are copied into the app's private files directory and
 * made executable with chmod, which is tried in the plain shell first and then in the root shell.
 * A tool name is turned into an absolute path by searching the app's files directory, the
 * directories in Consts.PATH, and the files directories of packages in
 * Consts.ROOT_APPS_WITH_EXECUTABLES. Found paths are cached in public static fields. loadRootUtils
 * does the copying on a background thread and reports back through a listener.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RootUtils {
	private static final String TAG = "RootUtils";
	
	public static final String EXTERNAL_STORAGE_VALUE = System.getenv("EXTERNAL_STORAGE");
	public static final File EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory();
	/**
	 * Uses the EXTERNAL_STORAGE environment variable unless it is null or empty, in which case it
	 * falls back to the absolute path of Environment.getExternalStorageDirectory().
	 */
	public static final String EXTERNAL_STORAGE = (
			EXTERNAL_STORAGE_VALUE != null && !EXTERNAL_STORAGE_VALUE.equals("")
				? EXTERNAL_STORAGE_VALUE
				: EXTERNAL_STORAGE_DIRECTORY.getAbsolutePath()
			);
	
	/**
	 * These are the only names that getAvailableUtilsFromAssets looks for among the top-level
	 * assets, so only these can be copied by the loadRootUtils and transferRootUtils overloads
	 * that take no list of names.
	 */
	private static final String[] COMMON_ROOT_UTILS = {
			"busybox",
			"toolbox",
			"sqlite3",
			"fix_permissions",
			"zipalign",
			"reboot",
			"unrar",
			"zip"
	};
	
	/**
	 * Cache fields that start as the bare tool name. A getter searches only while its field still
	 * equals that name, so a tool that was not found is searched for again on the next call.
	 * Assigning any other value from outside stops further searches.
	 */
	public static String busybox = "busybox";
	public static String toolbox = "toolbox";
	public static String sqlite3 = "sqlite3";
	public static String zipalign = "zipalign";
	public static String reboot = "reboot";
	public static String unrar = "unrar";
	public static String zip = "zip";
	
	/**
	 * Looks only in this app's files directory and returns false if the file is not there. A file
	 * that exists but is not executable gets a chmod attempt, and the result is then checked
	 * again, so a failed chmod gives false.
	 */
	public static boolean checkUtil(Context context, String utilName) {
		boolean available = false;
		File utilsPath = context.getFilesDir();
		File utilFile = new File(utilsPath, utilName);
		String perm = "chmod 0755 \"" + utilFile.getPath() + "\"";
		if (utilFile.exists()) {
			if (!Permissions.isFileExecutable(utilFile)) {
				if (!Shell.BourneShell.execute(perm).success()) Shell.RootShell.execute(perm);
				available = Permissions.isFileExecutable(utilFile);
			} else {
				available = true;
			}
		}
		return available;
	}
	
	/**
	 * Returns every executable match, with Consts.PATH entries first in their listed order and
	 * then packages in their listed order. A directory listed twice in PATH gives a duplicate
	 * entry. This app's own files directory is not searched.
	 */
	public static List<String> getAllUtilPaths(String utilName) {
		List<String> utilsList = new ArrayList<String>();
		File utilFile;
		if (Consts.PATH != null) {
			for (String path : Consts.PATH.split(":")) {
				utilFile = new File(path, utilName);
				if (utilFile.exists() && Permissions.isFileExecutable(utilFile)) {
					utilsList.add(utilFile.getAbsolutePath());
				}
			}
		}
		String appData;
		File filesDir;
		for (String pkg : Consts.ROOT_APPS_WITH_EXECUTABLES) {
			appData = "/data/data" + File.separator + pkg;
			filesDir = new File(appData, "files");
			utilFile = new File(filesDir, utilName);
			if (utilFile.exists() && Permissions.isFileExecutable(utilFile)) {
				utilsList.add(utilFile.getAbsolutePath());
			}
		}
		return utilsList;
	}
	
	/**
	 * Same search, except that the caller's own files directory is checked first and the package
	 * whose name equals the caller's package name is skipped in the final loop.
	 */
	public static String[] getAllUtilPaths(Context context, String utilName) {
		List<String> utilsList = new ArrayList<String>();
		File filesDir = context.getFilesDir();
		File utilFile = new File(filesDir, utilName);
		if (utilFile.exists() && Permissions.isFileExecutable(utilFile)) {
			utilsList.add(utilFile.getAbsolutePath());
		}
		if (Consts.PATH != null) {
			for (String path : Consts.PATH.split(":")) {
				utilFile = new File(path, utilName);
				if (utilFile.exists() && Permissions.isFileExecutable(utilFile)) {
					utilsList.add(utilFile.getAbsolutePath());
				}
			}
		}
		String appData;
		for (String pkg : Consts.ROOT_APPS_WITH_EXECUTABLES) {
			if (!pkg.equals(context.getPackageName())) {
				appData = "/data/data" + File.separator + pkg;
				filesDir = new File(appData, "files");
				utilFile = new File(filesDir, utilName);
				if (utilFile.exists() && Permissions.isFileExecutable(utilFile)) {
					utilsList.add(utilFile.getAbsolutePath());
				}
			}
		}
		return utilsList.toArray(new String[0]);
	}
	
	public static String[] getAssets(Context context) {
		return getAssets(context, null);
	}
	
	/**
	 * A null path means the asset root. Returns null when listing fails, so callers must check for
	 * null.
	 */
	public static String[] getAssets(Context context, String path) {
		if (path == null) path = "";
		String[] assets = null;
		try {
			assets = context.getAssets().list(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assets;
	}
	
	/**
	 * The result follows the order of COMMON_ROOT_UTILS, not the order of the asset listing, and
	 * is empty when listing fails.
	 */
	public static List<String> getAvailableUtilsFromAssets(Context context) {
		List<String> utilList = new ArrayList<String>();
		String[] assets = getAssets(context);
		if (assets != null) {
			List<String> assetList = Arrays.asList(assets);
			for (String item : COMMON_ROOT_UTILS) {
				if (assetList.contains(item)) {
					utilList.add(item);
				}
			}
		}
		return utilList;
	}
	
	/**
	 * Each tool getter follows this pattern: search once through getUtil and cache the result. If
	 * nothing is found, getUtil returns the bare name and the field stays unchanged.
	 */
	public static String getBusyboxUtil() {
		if (busybox.equals("busybox")) busybox = getUtil("busybox");
		return busybox;
	}
	
	public static String getBusyboxUtil(Context context) {
		if (busybox.equals("busybox")) busybox = getUtil(context, "busybox");
		return busybox;
	}
	
	/**
	 * Falls back to the absolute path when canonicalisation throws, so the result is never left
	 * unresolved.
	 */
	public static String getCanonicalPath(File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		return path;
	}
	
	public static String getCanonicalPath(String path) {
		return getCanonicalPath(new File(path));
	}
	
	public static String getRebootUtil() {
		if (reboot.equals("reboot")) reboot = getUtil("reboot");
		return reboot;
	}
	
	public static String getRebootUtil(Context context) {
		if (reboot.equals("reboot")) reboot = getUtil(context, "reboot");
		return reboot;
	}
	
	public static String getSqlite3Util() {
		if (sqlite3.equals("sqlite3")) sqlite3 = getUtil("sqlite3");
		return sqlite3;
	}
	
	public static String getSqlite3Util(Context context) {
		if (sqlite3.equals("sqlite3")) sqlite3 = getUtil(context, "sqlite3");
		return sqlite3;
	}
	
	public static String getToolboxUtil() {
		if (toolbox.equals("toolbox")) toolbox = getUtil("toolbox");
		return toolbox;
	}
	
	public static String getToolboxUtil(Context context) {
		if (toolbox.equals("toolbox")) toolbox = getUtil(context, "toolbox");
		return toolbox;
	}
	
	public static String getUnrarUtil() {
		if (unrar.equals("unrar")) unrar = getUtil("unrar");
		return unrar;
	}
	
	public static String getUnrarUtil(Context context) {
		if (unrar.equals("unrar")) unrar = getUtil(context, "unrar");
		return unrar;
	}
	
	/**
	 * Search order is this app's files directory, then PATH, then other packages. A result equal
	 * to utilName means "not found", so getUtil(ctx, "zip") with no match anywhere returns "zip".
	 */
	public static String getUtil(Context context, String utilName) {
		String util;
		File file = new File(context.getFilesDir(), utilName);
		if (file.exists() && Permissions.isFileExecutable(file)) {
			util = file.getAbsolutePath();
		} else {
			util = RootUtils.getUtilFromPath(utilName);
			if (util.equals(utilName)) util = RootUtils.getUtilFromPackages(utilName);
		}
		return util;
	}
	
	/**
	 * Unlike the Context overload, packages are searched before PATH and the app's own files
	 * directory is not searched.
	 */
	public static String getUtil(String utilName) {
		String util = RootUtils.getUtilFromPackages(utilName);
		if (util.equals(utilName)) util = RootUtils.getUtilFromPath(utilName);
		return util;
	}
	
	public static String getUtilFromPackages(String utilName) {
		String appData, util = utilName;
		File filesDir, file;
		for (String pkg : Consts.ROOT_APPS_WITH_EXECUTABLES) {
			appData = "/data/data" + File.separator + pkg;
			filesDir = new File(appData, "files");
			file = new File(filesDir, utilName);
			if (file.exists() && Permissions.isFileExecutable(file)) {
				util = file.getAbsolutePath();
				break;
			}
		}
		return util;
	}
	
	public static String getUtilFromPath(String utilName) {
		String util = utilName;
		File file;
		if (Consts.PATH != null) {
			for (String path : Consts.PATH.split(":")) {
				file = new File(path, utilName);
				if (file.exists() && Permissions.isFileExecutable(file)) {
					util = file.getAbsolutePath();
					break;
				}
			}
		}
		return util;
	}
	
	public static String getZipUtil() {
		if (zip.equals("zip")) zip = getUtil("zip");
		return zip;
	}
	
	public static String getZipUtil(Context context) {
		if (zip.equals("zip")) zip = getUtil(context, "zip");
		return zip;
	}
	
	public static String getZipalignUtil() {
		if (zipalign.equals("zipalign")) zipalign = getUtil("zipalign");
		return zipalign;
	}
	
	public static String getZipalignUtil(Context context) {
		if (zipalign.equals("zipalign")) zipalign = getUtil(context, "zipalign");
		return zipalign;
	}
	
	/**
	 * When nothing is found, getUtil returns the bare name, which File resolves against the
	 * process working directory, so the result is normally false.
	 */
	public static boolean hasUtil(Context context, String utilName) {
		String utilPath = RootUtils.getUtil(context, utilName);
		return new File(utilPath).exists();
	}
	
	public static boolean hasUtil(String utilName) {
		String utilPath = RootUtils.getUtil(utilName);
		return new File(utilPath).exists();
	}
	
	/**
	 * Resolves all seven cached tools up front. fix_permissions has no cache field, so it is not
	 * included.
	 */
	public static void initialize() {
		getBusyboxUtil();
		getToolboxUtil();
		getSqlite3Util();
		getZipalignUtil();
		getRebootUtil();
		getUnrarUtil();
		getZipUtil();
	}
	
	public static void initialize(Context context) {
		getBusyboxUtil(context);
		getToolboxUtil(context);
		getSqlite3Util(context);
		getZipalignUtil(context);
		getRebootUtil(context);
		getUnrarUtil(context);
		getZipUtil(context);
	}
	
	/**
	 * These overloads copy every tool that appears in assets, and they do not replace existing
	 * files unless override is true.
	 */
	public static void loadRootUtils(Context context) {
		loadRootUtils(context, false, null, getAvailableUtilsFromAssets(context).toArray(new String[0]));
	}
	
	public static void loadRootUtils(Context context, boolean override) {
		loadRootUtils(context, override, null, getAvailableUtilsFromAssets(context).toArray(new String[0]));
	}

	public static void loadRootUtils(Context context, RootUtilsLoadListener listener) {
		loadRootUtils(context, false, listener, getAvailableUtilsFromAssets(context).toArray(new String[0]));
	}

	public static void loadRootUtils(Context context, boolean override, RootUtilsLoadListener listener) {
		loadRootUtils(context, override, listener, getAvailableUtilsFromAssets(context).toArray(new String[0]));
	}
	
	/**
	 * The Handler is bound to the calling thread's Looper, so this must be called from a thread
	 * that has one, and onFinished runs back on that thread once every transfer is done. The final
	 * copies let the anonymous classes capture the arguments. The listener may be null.
	 */
	public static void loadRootUtils(Context context, boolean override, final RootUtilsLoadListener listener, final String... utilsToLoad) {
		final Handler handler = new Handler();
		final boolean tmpOverride = override;
		final Context tmpContext = context;
		final String[] util = utilsToLoad;
		final RootUtilsLoadListener tmpListener = listener;
		new Thread() {
			public void run() {
				Looper.prepare();
				transferRootUtils(tmpContext, tmpOverride, util);
				handler.post(new Runnable() {
					public void run() {
						if (tmpListener != null) tmpListener.onFinished();
					}
				});
			}
		}.start();
	}
	
	public static void loadRootUtils(Context context, RootUtilsLoadListener listener, String... utilsToLoad) {
		loadRootUtils(context, false, listener, utilsToLoad);
	}
	
	public static void loadRootUtils(Context context, String... utilsToLoad) {
		loadRootUtils(context, false, null, utilsToLoad);
	}
	
	public static boolean transferAsset(Context context, String fileName) {
		return transferAsset(context, fileName, fileName);
	}
	
	/**
	 * fileName is the asset to read and noAsset is the name of the file written in the files
	 * directory. An existing target is deleted only when the directory already existed; otherwise
	 * the directory is created. For example, transferAsset(ctx, "busybox") copies asset busybox to
	 * files/busybox. Returns false on any IOException.
	 */
	public static boolean transferAsset(Context context, String fileName, String noAsset) {
		Log.i(TAG, "Started copying: " + fileName);
		File filesFolder = context.getFilesDir();
		File file = new File(context.getFilesDir(), noAsset);
		if (!filesFolder.exists()) filesFolder.mkdirs();
		else if (file.exists()) {
			Log.i(TAG, "Deleting old : " + noAsset);
			file.delete();
		}
		
		InputStream input;
		FileOutputStream output;
		boolean success = true;
		try {
			input = context.getResources().getAssets().open(fileName);
			output = context.openFileOutput(noAsset, Context.MODE_PRIVATE);
			// Copies in 8 KB chunks until read returns -1.
			byte[] buffer = new byte[8192];
			int size;
			while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
			input.close();
			output.close();
			Log.i(TAG, "Transfered: " + fileName);
		} catch (IOException e) {
			Log.e(TAG, "Error writing: " + fileName);
			success = false;
		}
		return success;
	}
	
	public static void transferRootUtils(Context context) {
		transferRootUtils(context, false, getAvailableUtilsFromAssets(context).toArray(new String[0]));
	}
	
	/**
	 * For each name, if the file already exists and override is false, the file is not copied
	 * again and is only made executable when it isn't already. Otherwise the asset is copied, and
	 * chmod runs only if the copy succeeded. For example, with override false and an executable
	 * files/zip, nothing is done for "zip".
	 */
	public static void transferRootUtils(Context context, boolean override, String... utilsToLoad) {
		File filesPath = context.getFilesDir();
		String noAsset;
		for (String util : utilsToLoad) {
			noAsset = util;
			File utilFile = new File(filesPath, noAsset);
			// The path is quoted so that a path containing spaces stays one shell argument.
			String perm = "chmod 0755 \"" + utilFile.getPath() + "\"";
			if (utilFile.exists() && !override) {
				if (!Permissions.isFileExecutable(utilFile)) {
					if (!Shell.BourneShell.execute(perm).success()) Shell.RootShell.execute(perm);
				}
			} else {
				if (transferAsset(context, util, noAsset)) {
					if (!Shell.BourneShell.execute(perm).success()) Shell.RootShell.execute(perm);
				}
			}
		}
	}
	
	public static void transferRootUtils(Context context, String... utilsToLoad) {
		transferRootUtils(context, false, utilsToLoad);
	}
	
	/**
	 * Called on the thread that called loadRootUtils, after all requested tools have been
	 * processed.
	 */
	public static interface RootUtilsLoadListener {
		public void onFinished();
	}
}
