/*
 * Builds AppInfo lists from the packages installed on the device or from APK files found on disk,
 * and can report progress to a listener. Listener callbacks are posted to a static Handler, so
 * they run later on that handler's thread, in the order they were posted. Every constructed loader
 * registers itself as the current loader. getInstance creates one through double-checked locking
 * only when none exists yet. The installed-package loads also store their result in mAppList,
 * which getTheAppList exposes.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.valdaza.apps.app.manager.types.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AppLoader {

	/**
	 * For a listed load the callbacks come in this order: onStart, onStartLoading with the total,
	 * one onApplicationAdded per loaded app, then onFinished.
	 */
	public interface OnAppLoadListener {

		public void onApplicationAdded(AppInfo application, int progress);

		public void onFinished(List<AppInfo> appList);

		public void onStartLoading(int packageCount);

		public void onStart();

	}

	/**
	 * A Handler built without arguments binds to the Looper of the thread that initializes this
	 * class, and throws if that thread has none. The class must therefore first be loaded on a
	 * thread with a Looper.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * The most recently constructed loader; it is replaced by each constructor call.
	 */
	private static AppLoader theAppLoader;
	/**
	 * The loader getInstance returns. setTheAppLoader fills it only while it is still null, so a
	 * loader built directly becomes the shared instance if it comes first.
	 */
	private static volatile AppLoader instance = null;

	private PackageManager mPackageManager;
	public List<AppInfo> mAppList;

	/**
	 * The ".APK" check is done on the upper-cased name, so "game.Apk" matches. If the path is not
	 * a readable directory, listFiles returns null and the result is empty. Subdirectories are
	 * searched only when recurse is true.
	 */
	public static List<File> getApksFromPath(String path, boolean recurse) {
		List<File> apks = new ArrayList<File>();
		File dir = new File(path);
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File f : contents) {
				if (f.isDirectory() && recurse) {
					apks.addAll(getApksFromPath(f.getAbsolutePath(), true));
				} else if (f.getName().toUpperCase().endsWith(".APK")) {
					apks.add(f);
				}
			}
		}
		return apks;
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, File file)
			throws InvalidApkException {
		return getAppArchiveInfo(pm, file, 0);
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, File file,
			int flags) throws InvalidApkException {
		return new AppInfo(pm, file, flags);
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, String path)
			throws InvalidApkException {
		return getAppArchiveInfo(pm, new File(path), 0);
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, String path,
			int flags) throws InvalidApkException {
		return getAppArchiveInfo(pm, new File(path), flags);
	}

	public static AppLoader getInstance(Context context) {
		return getInstance(context.getPackageManager());
	}

	/**
	 * Double-checked locking on a volatile field. Once an instance exists, the PackageManager
	 * passed to later calls is ignored.
	 */
	public static AppLoader getInstance(PackageManager pm) {
		if (instance == null) {
			synchronized (AppLoader.class) {
				if (instance == null) {
					instance = new AppLoader(pm);
				}
			}
		}
		return instance;
	}

	public static PackageInfo getPackageArchiveInfo(PackageManager pm, File file)
			throws InvalidApkException {
		return getPackageArchiveInfo(pm, file.getAbsolutePath(), 0);
	}

	public static PackageInfo getPackageArchiveInfo(PackageManager pm,
			File file, int flags) throws InvalidApkException {
		return getPackageArchiveInfo(pm, file.getAbsolutePath(), flags);
	}

	public static PackageInfo getPackageArchiveInfo(PackageManager pm,
			String path) throws InvalidApkException {
		return getPackageArchiveInfo(pm, path, 0);
	}

	/**
	 * A null result from the PackageManager becomes an InvalidApkException naming the path. On API
	 * 8 and above, the archive path is also written into sourceDir and publicSourceDir of the
	 * returned ApplicationInfo.
	 */
	public static PackageInfo getPackageArchiveInfo(PackageManager pm,
			String path, int flags) throws InvalidApkException {
		PackageInfo pinfo = pm.getPackageArchiveInfo(path, flags);
		if (pinfo == null) {
			throw new InvalidApkException(
					"Error obtaining the package info for " + path);
		}
		ApplicationInfo appInfo = pinfo.applicationInfo;
		if (Build.VERSION.SDK_INT >= 8) {
			appInfo.sourceDir = path;
			appInfo.publicSourceDir = path;
		}
		return pinfo;
	}

	/**
	 * Returns null before any loader exists, and also when the current loader has never run
	 * getInstalledApplications. The loadAppsFrom methods do not update this list.
	 */
	public static List<AppInfo> getTheAppList() {
		return theAppLoader == null ? null : theAppLoader.mAppList;
	}

	public static AppLoader getTheAppLoader() {
		return theAppLoader;
	}

	/**
	 * A null listener is skipped. Otherwise the call returns at once and the listener runs later
	 * on the handler's thread.
	 */
	private void onApplicationAdded(final OnAppLoadListener listener,
			final AppInfo application, final int progress) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onApplicationAdded(application, progress);
				}
			});
		}
	}

	private void onFinished(final OnAppLoadListener listener,
			final List<AppInfo> appList) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished(appList);
				}
			});
		}
	}

	private void onStart(final OnAppLoadListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
				}
			});
		}
	}

	private void onStartLoading(final OnAppLoadListener listener,
			final int packageCount) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStartLoading(packageCount);
				}
			});
		}
	}

	private static void setTheAppLoader(AppLoader loader) {
		theAppLoader = loader;
		if (instance == null) {
			instance = theAppLoader;
		}
	}

	public AppLoader(Context context) {
		this(context.getPackageManager());
	}

	public AppLoader(PackageManager pm) {
		this.mPackageManager = pm;
		setTheAppLoader(this);
	}

	public List<AppInfo> getInstalledApplications() {
		return getInstalledApplications(0);
	}

	public List<AppInfo> getInstalledApplications(int flags) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		for (PackageInfo pinfo : mPackageManager.getInstalledPackages(flags)) {
			appList.add(new AppInfo(pinfo));
		}
		this.mAppList = appList;
		return appList;
	}

	public List<AppInfo> getInstalledApplications(OnAppLoadListener listener) {
		return getInstalledApplications(listener, 0);
	}

	/**
	 * Progress runs from 1 to the package count; three packages report 1, 2 and 3. The listener
	 * receives the same list object that is returned and stored in mAppList.
	 */
	public List<AppInfo> getInstalledApplications(OnAppLoadListener listener,
			int flags) {
		onStart(listener);
		List<AppInfo> appList = new ArrayList<AppInfo>();
		List<PackageInfo> packages = mPackageManager
				.getInstalledPackages(flags);
		onStartLoading(listener, packages.size());
		for (int i = 0; i < packages.size(); i++) {
			AppInfo app = new AppInfo(packages.get(i));
			appList.add(app);
			onApplicationAdded(listener, app, i + 1);
		}
		onFinished(listener, appList);
		this.mAppList = appList;
		return appList;
	}

	public PackageManager getPackageManager() {
		return mPackageManager;
	}

	/**
	 * Files that fail to parse are skipped silently, but onStartLoading has already reported the
	 * full count. For example, with three files where the second is invalid, progress reports 1
	 * then 3, and the finished list holds two apps.
	 */
	public List<AppInfo> loadAppsFromFiles(OnAppLoadListener listener,
			int flags, File... apks) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		onStart(listener);
		onStartLoading(listener, apks.length);
		for (int i = 0; i < apks.length; i++) {
			try {
				AppInfo app = new AppInfo(mPackageManager, apks[i], flags);
				appList.add(app);
				onApplicationAdded(listener, app, i + 1);
			} catch (InvalidApkException ignored) {
			}
		}
		onFinished(listener, appList);
		return appList;
	}

	public List<AppInfo> loadAppsFromFiles(OnAppLoadListener listener,
			File... apks) {
		return loadAppsFromFiles(listener, 0, apks);
	}

	public List<AppInfo> loadAppsFromFiles(File... apks) {
		return loadAppsFromFiles(null, 0, apks);
	}

	public List<AppInfo> loadAppsFromPath(String path) {
		return loadAppsFromPath(path, false, null, 0);
	}

	public List<AppInfo> loadAppsFromPath(String path, int flags) {
		return loadAppsFromPath(path, false, null, flags);
	}

	public List<AppInfo> loadAppsFromPath(String path, boolean recurse) {
		return loadAppsFromPath(path, recurse, null, 0);
	}

	public List<AppInfo> loadAppsFromPath(String path, boolean recurse,
			int flags) {
		return loadAppsFromPath(path, recurse, null, flags);
	}

	public List<AppInfo> loadAppsFromPath(String path, boolean recurse,
			OnAppLoadListener listener) {
		return loadAppsFromPath(path, recurse, listener, 0);
	}

	/**
	 * Collects the APK files first, then loads them in the order getApksFromPath found them.
	 */
	public List<AppInfo> loadAppsFromPath(String path, boolean recurse,
			OnAppLoadListener listener, int flags) {
		List<File> apkList = getApksFromPath(path, recurse);
		File[] apks = apkList.toArray(new File[] {});
		return loadAppsFromFiles(listener, flags, apks);
	}

}
