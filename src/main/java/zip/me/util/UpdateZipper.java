/*
 * Builds a flashable recovery update zip from a mixed list of apps, plain files and predefined
 * data items. zipit sorts the items by type, turns them into absolute device paths, archives those
 * paths with root into a timestamped temporary zip, and writes an updater script that mounts
 * filesystems, extracts the entries, restores ownership and modes, then unmounts. The temporary
 * zip and the script are then handed to the signer, which writes the destination file. create runs
 * zipit on a worker thread, and progress reaches the UpdateZipListener through the static Handler.
 * mCancel and mZipFailed are reset at the start of each run and checked between phases.
 */
package zip.me.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.util.Helpers;
import com.valdaza.file.manager.actions.ChangeOwnership;
import com.valdaza.file.manager.filelist.FileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zip.me.R;
import zip.me.content.ZipMeView;

public class UpdateZipper {

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that first
	 * initializes this class, and every posted listener callback runs on that thread.
	 */
	private static final Handler sHandler = new Handler();

	private Context mContext;
	/**
	 * Default destination until setDestination replaces it: update.zip at the root of external
	 * storage.
	 */
	private File mDest = new File(Environment.getExternalStorageDirectory(), "update.zip");
	private RootZipper mZipUtil;
	private UpdateZipCreator mSignUtil;

	/**
	 * Holds AppInfo, FileInfo and ZipMeView.AppDataItem objects side by side; zipit ignores
	 * anything of another type.
	 */
	private List<Object> mZipItems;

	/**
	 * mCancel is raised by cancel() or by a zip failure and checked between phases; mZipFailed
	 * records only a failure reported by RootZipper.
	 */
	private boolean mCancel, mZipFailed;

	public UpdateZipper(Context context) {

		mContext = context;
		mZipUtil = new RootZipper(context);
		mSignUtil = new UpdateZipCreator(context);
		mZipItems = new ArrayList<Object>();
	}

	private static void log(String message) {
		// logging is disabled
	}


	/**
	 * Callbacks posted through sHandler arrive in order: onStart, onZipping, onListingPermissions
	 * per app, onSigning, onFinished; onFailed replaces the rest on cancel or failure. onZipped
	 * and onCreatingScript are called directly from the RootZipper callbacks, not posted.
	 */
	public static interface UpdateZipListener {
		void onStart(File dest);
		void onFinished(boolean success);
		void onFailed();
		void onCreatingScript();
		void onListingPermissions(String item);
		void onZipping(int numFiles);
		void onZipped(String path);
		void onSigning();
	}

	public static final String BOOT_HTC_EVO4G = "/system/customize/resource/bootanimation.zip";
	public static final String BOOT_HTC_THUNDERBOLT = "/system/customize/resource/VZW_bootanimation.zip";
	public static final String BOOT_SAMSUNG_I9003 = "/system/media/sanim.zip";
	public static final String BOOT_MOTOROLA_TRIUMPH = "/hidden/data/power-on-animation/bootanimation.zip";
	public static final String BOOT_MIUI = "/data/system/bootanimation.zip";
	public static final String BOOT_SYSTEM_MEDIA = "/system/media/bootanimation.zip";
	public static final String BOOT_DATA_LOCAL = "/data/local/bootanimation.zip";
	public static final String BOOT_HTC_DROID_DNA = "/system/customize/resource/vzw_bootup.zip";
	public static final String BOOT_DEFAULT = BOOT_DATA_LOCAL;
	/**
	 * Bootanimation paths probed in this order; zipping takes every one that exists, while
	 * restoring permissions stops at the first existing one.
	 */
	public static final String[] BOOTANIMATION_LOCATIONS = new String[] {
		BOOT_HTC_EVO4G,
		BOOT_HTC_THUNDERBOLT,
		BOOT_SAMSUNG_I9003,
		BOOT_MOTOROLA_TRIUMPH,
		BOOT_MIUI,
		BOOT_HTC_DROID_DNA,
		BOOT_DATA_LOCAL,
		BOOT_SYSTEM_MEDIA
	};

	/**
	 * Strips the extension from the last path segment only, e.g. "/system/app/Foo.apk" gives
	 * "/system/app/Foo". If the last segment has no dot, the path is returned unchanged, so
	 * "a.b/c" stays "a.b/c".
	 */
	public static String removeExtensionFromPath(String path) {
		String result;
		String name;
		int index = path.lastIndexOf(File.separator);
		
		if (index == -1) {
			result = "";
			name = path;
		} else {
			result = path.substring(0, index + 1);
			name = path.substring(index + 1);
		}
		
		// The dot is searched in the name alone, so dots in directory names are never treated as
		// an extension.
		if ((index = name.lastIndexOf(".")) != -1) {
			result += name.substring(0, index);
		} else {
			result = path;
		}
		
		return result;
	}

	public void addItem(Object item) {
		mZipItems.add(item);
	}

	public void cancel() {
		mCancel = true;
	}

	/**
	 * Returns at once; the whole build runs on a new thread. Looper.prepare lets code on that
	 * thread create Handlers, although Looper.loop is not called here.
	 */
	public void create(final UpdateZipListener listener) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				zipit(listener);
			}
		}.start();
	}

	public void removeItem(int index) {
		mZipItems.remove(index);
	}

	public void removeItem(Object item) {
		mZipItems.remove(item);
	}

	public UpdateZipper setDestination(File destination) {
		mDest = destination;
		return this;
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show up in
	 * the next run.
	 */
	public UpdateZipper setItems(List<Object> items) {
		mZipItems = items;
		return this;
	}

	/**
	 * Blocking version of create; each phase below must finish before the next, because the script
	 * is built from the same path list that was zipped.
	 */
	public void zipit(final UpdateZipListener listener) {
		// A second-resolution timestamp names both temporary files, so two runs started in the
		// same second share file names.
		String now = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		File filesDir = mContext.getFilesDir();
		final File tmpZip = new File(filesDir, now + ".zip");
		final File dest = mDest;
		final File updaterScript = new File(filesDir, now + "-updater-script");
		final List<String> files = new ArrayList<String>();
		final PackageManager pm = mContext.getPackageManager();
		final List<AppInfo> apps = new ArrayList<AppInfo>();
		final List<Integer> appUids = new ArrayList<Integer>();
		final List<File> dalvik_caches = new ArrayList<File>();
		final List<String[]> apkPackages = new ArrayList<String[]>();
		final UpdateScript script = new UpdateScript();
		final List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		final List<ZipMeView.AppDataItem> appDatas = new ArrayList<ZipMeView.AppDataItem>();
		
		filesDir.mkdirs();
		
		File parentDir = mDest.getParentFile();

		if (parentDir != null) {
			parentDir.mkdirs();
		}

		File zipBin =  new File(filesDir, "zip");
		
		// The zip binary is copied from the app's assets and made executable only when it is
		// missing or unreadable.
		if (!zipBin.exists() || !zipBin.canRead()) {
			Helpers.transferAsset(mContext, "zip");
			RootHelper.executeAsRoot(new String[] { "chmod 755 " + zipBin });
		}

		log("tmp: " + tmpZip);
		log("dest: " + dest);
		log("count: " + mZipItems.size());

		mCancel = false;
		mZipFailed = false;

		sHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(dest);
			}
		});
		
		// Splits the mixed item list by type; the order within each type is kept.
		for (Object o : mZipItems) {
			if (o instanceof AppInfo) {
				apps.add((AppInfo) o);
			} else if (o instanceof FileInfo) {
				fileInfos.add((FileInfo) o);
			} else if (o instanceof ZipMeView.AppDataItem) {
				appDatas.add((ZipMeView.AppDataItem) o);
			}
		}

		// Old output files are removed first, so a failed run cannot leave a stale zip behind
		// under the same name.
		if (dest.exists()) {
			dest.delete();
		}

		if (tmpZip.exists()) {
			tmpZip.delete();
		}
		
		// Each predefined data item maps to fixed system paths or to files found under
		// /data/system with root. For bootanimations, every listed location that exists is added.
		for (ZipMeView.AppDataItem adi : appDatas) {
			if (adi.id == R.string.busybox) {
				files.add(RootUtils.getUtilFromPath("busybox"));
			} else if (adi.id == R.string.builddotprop) {
				files.add("/system/build.prop");
			} else if (adi.id == R.string.bootanimations) {
				for (String boot : BOOTANIMATION_LOCATIONS) {
					if (new File(boot).exists()) {
						files.add(boot);
					}
				}
			} else if (adi.id == R.string.fonts) {
				files.add("/system/fonts");
			} else if (adi.id == R.string.hosts) {
				files.add("/system/etc/hosts");
			} else if (adi.id == R.string.init_d) {
				files.add("/system/etc/init.d");
			} else if (adi.id == R.string.accounts) {
				String[] names = new String[] {
					"accounts.db"
				};
				
				for (File f : RootHelper.findFilesWithRoot(mContext, "/data/system", names)) {
					files.add(f.getAbsolutePath());
				}
			} else if (adi.id == R.string.app_widgets) {
				String[] names = new String[] {
					"appwidgets.xml"
				};
				
				for (File f : RootHelper.findFilesWithRoot(mContext, "/data/system", names)) {
					files.add(f.getAbsolutePath());
				}
			} else if (adi.id == R.string.bluetooth_pairing) {
				files.add("/data/misc/bluetoothd");
			} else if (adi.id == R.string.country_language_and_timezone) {
				files.add("/data/property/persist.sys.country");
				files.add("/data/property/persist.sys.language");
				files.add("/data/property/persist.sys.localevar");
				files.add("/data/property/persist.sys.timezone");
			} else if (adi.id == R.string.data_usage) {
				files.add("/data/system/netpolicy.xml");
				files.add("/data/system/netstats");
			} else if (adi.id == R.string.smsmessages) {
				String[] sms = new String[] {
						"/data/data/com.android.mms",
						"/data/data/com.android.providers.telephony"
				};
				
				files.addAll(Arrays.asList(sms));
			} else if (adi.id == R.string.wallpaper) {
				String[] names = new String[] {
					"wallpaper",
					"wallpaper_info.xml"
				};
				
				for (File f : RootHelper.findFilesWithRoot(mContext, "/data/system", names)) {
					files.add(f.getAbsolutePath());
				}
			} else if (adi.id == R.string.wifi_settings) {
				files.add("/data/misc/wifi/wpa_supplicant.conf");
			}
		}

		// Which paths an app contributes depends on the applicationInfo.theme value: apk plus any
		// matching .odex, data dir plus the sdcard Android/data folder, or both.
		for (AppInfo app : apps) {
			switch (app.applicationInfo.theme) {
			case 7: // apk only
				files.add(app.applicationInfo.sourceDir);
				appUids.add(app.applicationInfo.uid);
				// E.g. sourceDir "/system/app/Foo.apk" leads to a probe for
				// "/system/app/Foo.odex".
				String path = removeExtensionFromPath(app.applicationInfo.sourceDir);
				File odex = new File(path + ".odex");

				if (odex.exists()) {
					files.add(odex.getAbsolutePath());
				}

				break;
			case 8: // data only
				files.add(app.dataDir);
				appUids.add(app.applicationInfo.uid);
				String sdcardPath = File.separator + "sdcard" + File.separator + "Android" + File.separator + "data" + File.separator + app.packageName;
				File sdcard = new File(sdcardPath);

				if (sdcard.isDirectory()) {
					files.add(sdcardPath);
				}

				break;
			default: // apk and data
				files.add(app.applicationInfo.sourceDir);
				files.add(app.dataDir);
				appUids.add(app.applicationInfo.uid);
				String sysPath = removeExtensionFromPath(app.applicationInfo.sourceDir);
				File sysOdex = new File(sysPath + ".odex");

				if (sysOdex.exists()) {
					files.add(sysOdex.getAbsolutePath());
				}

				String path2 = File.separator + "sdcard" + File.separator + "Android" + File.separator + "data" + File.separator + app.packageName;
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					files.add(path2);
				}

				break;
			}
		}

		for (FileInfo info : fileInfos) {
			files.add(info.getPath());
		}

		// Cancellation is honoured before the expensive zip step; nothing has been written yet, so
		// there is nothing to delete.
		if (mCancel) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailed();
				}
			});
			return;
		}

		sHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onZipping(files.size());
			}
		});

		log("file count: " + files.size());

		// The flags this listener sets are read right after the call returns, so a failure
		// reported here aborts the run below.
		mZipUtil.zip(new RootZipper.ZipListener() {
			@Override
			public void onFailed() {
				log("Failed zipping ");
				mZipFailed = true;
				mCancel = true;
			}

			@Override
			public void onFinished(File f) {
				log("Finished zipping " + f);
				listener.onCreatingScript();
			}

			@Override
			public void onAdded(String entry) {
				listener.onZipped(entry);
				log("Added " + entry);
			}
		}, tmpZip, files.toArray(new String[0]));

		if (mCancel || mZipFailed) {
			tmpZip.delete();
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailed();
				}
			});
			return;
		}

		// Mount points are the first path segments: "/system/fonts" becomes "system/fonts" and
		// then "system". A path with no second separator, such as "/foo", makes substring throw,
		// and that path is skipped.
		List<String> mountPoints = new ArrayList<String>();

		for (String item : files) {
			if (item.startsWith(File.separator)) {
				item = item.substring(1);
			}

			try {
				String mountPoint = item.substring(0, item.indexOf(File.separator));

				if (!mountPoints.contains(mountPoint)) {
					mountPoints.add(mountPoint);
				}
			} catch (Exception e) {
			}
		}

		// Collect apks to extract to /data/app and dalvik-cache entries to delete
		for (AppInfo app : apps) {
			// Apps whose sourceDir ends in pkg.apk are queued so the script extracts their apk to
			// /data/app/<package>.apk.
			if (app.applicationInfo.sourceDir.endsWith("pkg.apk")) {
				apkPackages.add(new String[] { app.applicationInfo.sourceDir, app.packageName });
			}

			switch (app.applicationInfo.theme) {
			case 6:
			case 7:
				try {
					String dex = app.applicationInfo.sourceDir.substring(1, app.applicationInfo.sourceDir.length())
							.replaceAll(File.separator, "@") + "@classes.dex";
					dalvik_caches.add(new File("/data/dalvik-cache/", dex));

					if (dex.contains("-1")) {
						dalvik_caches.add(new File("/data/dalvik-cache/", dex.replace("-1", "-2")));
					} else if (dex.contains("-2")) {
						dalvik_caches.add(new File("/data/dalvik-cache/", dex.replace("-2", "-1")));
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

		if (mCancel) {
			tmpZip.delete();
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailed();
				}
			});
			return;
		}

		// The script is assembled in order: header, mounts, cache deletes, extraction,
		// permissions, unmounts, footer. Progress markers rise from 0.1 to 1.0 along the way.
		script.setHeader();
		script.append_line();

		script.show_progress("1.000000", 0);
		script.ui_print("Mounting filesystems...");
		for (String mountPoint : mountPoints) {
			if (!mountPoint.equals("mnt")) {
				script.run_program("/sbin/busybox", "mount", File.separator + mountPoint);
			}
		}

		// Extracting apks to /data/app needs /data mounted even when no zipped path lives under
		// /data.
		if (!apkPackages.isEmpty() && !mountPoints.contains("data")) {
			script.run_program("/sbin/busybox", "mount", File.separator + "data");
		}

		script.set_progress("0.100000");
		
		if (dalvik_caches.size() > 0) {
			script.append_line();
			script.comment("Delete old files that may interfere.");
			script.ui_print("Preparing install...");
			for (File f : dalvik_caches) {
				script.delete(f.getAbsolutePath());
			}		
			script.set_progress("0.200000");
		}
		script.append_line();
		script.ui_print("Extracting files...");
		
		for (String mountPoint : mountPoints) {
			if (!mountPoint.equals("mnt")) {
				script.package_extract_dir(mountPoint, File.separator + mountPoint);
			}
		}
		
		for (String[] app : apkPackages) {
			script.package_extract_file(app[0].substring(1), "/data/app/" + app[1] +".apk");
		}

		script.set_progress("0.300000");
		script.append_line();
		script.ui_print("Setting permissions...");

		// Owner and group names are translated to numeric ids through the systemIds name/value
		// pairs. If either one is still not a number, both fall back to 1000.
		List<HashMap<String, String>> systemIds = ChangeOwnership.getSystemIds();

		for (FileInfo info : fileInfos) {
			String path = info.getPath();
			String uid = info.getUid();
			String gid = info.getGid();

			for (HashMap<String, String> id : systemIds) {
				String name = id.get("name");
				String value = id.get("value");

				if (uid.equals(name)) {
					uid = value;
				}

				if (gid.equals(name)) {
					gid = value;
				}
			}

			try {
				Integer.valueOf(uid);
				Integer.valueOf(gid);
			} catch (NumberFormatException e) {
				uid = "1000";
				gid = "1000";
			}

			script.set_perm(uid, gid, Permissions.getPermMode(info.getPermissions()), path);
		}

		script.set_progress("0.400000");

		// Per-app permissions: the apk is set to 0644, owned by 0:0 for system apps and 1000:1000
		// otherwise. Data folders are set recursively unless the app was zipped as apk only.
		for (AppInfo app : apps) {
			final String appName = app.getAppName(pm);
			script.append_line();
			script.ui_print("\t" + appName);
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onListingPermissions(appName);
				}
			});
			
			// APK
			if (app.applicationInfo.theme != 8) {
				if (app.isSystemApp()) {
					script.set_perm("0", "0", "0644", app.apkPath);
				} else {
					if (app.apkPath.endsWith("pkg.apk")) {
						script.set_perm("1000", "1000", "0644", "/data/app/" + app.packageName + ".apk");
					} else {
						script.set_perm("1000", "1000", "0644", app.apkPath);
					}
				}
			}
			
			switch (app.applicationInfo.theme) {
			case 7:
				break;
			default:
				String[] appDataFolders = AppUtils.getDataFolders(RootUtils.getBusyboxUtil(mContext), app.dataDir);
				script.set_perm("1000", "1000", "0755", app.dataDir);

				for (String dir : appDataFolders) {
					String dirName;
					int lastIndex = dir.lastIndexOf(File.separator);
					// A top-level entry such as "/x" has its last separator at index 0 and keeps
					// its full path as name, so it matches none of the special folder names.
					if (lastIndex != 0) {
						dirName = dir.substring(lastIndex + 1);
					} else {
						dirName = dir;
					}
					// Defaults are 0771 for directories and files. lib gets 0755/0755,
					// shared_prefs and databases get 0771/0660, and cache gets 0771/0600.
					String mode = "0771";
					String fileMode = "0771";

					if (dirName.equals("lib")) {
						mode = "0755";
						fileMode = "0755";
					} else if (dirName.equals("shared_prefs") || dirName.equals("databases")) {
						mode = "0771";
						fileMode = "0660";
					} else if (dirName.equals("cache")) {
						mode = "0771";
						fileMode = "0600";
					}

					script.set_perm_recursive("1000", "1000", mode, fileMode, dir);
				}
				break;
			}
		}

		script.set_progress("0.500000");

		// Permissions for data items are restored to match what was zipped for them above; some
		// use fixed owners and modes, others read the current ones from the device.
		for (ZipMeView.AppDataItem adi : appDatas) {
			if (adi.id == R.string.busybox) {				
				final String busybox = RootUtils.getUtilFromPath("busybox");
				final String busyboxBin = new File(busybox).getParent();
				Permissions.FilePermission perm = Permissions.getFilePermission(busybox, true);
				
				if (perm != null) {
					script.set_perm(perm.uid, perm.gid, perm.mode, busybox);
				}

				List<String> busyboxSymlinks = new ArrayList<String>();
				// Each line printed by "busybox --list" becomes a symlink path beside the busybox
				// binary, e.g. busybox in /system/xbin with applet "ls" gives "/system/xbin/ls".
				Shell.CommandResult result = RootHelper.execute(new String[] {
						busybox + " --list"
				});
				
				if (result != null) {
					if (result.stdout != null) {
						for (String applet : result.stdout.split("\n")) {
							busyboxSymlinks.add(busyboxBin + File.separator + applet);
						}
					}
				}
				
				script.append_line();
				script.ui_print("Symlinking busybox...");
				// If "--list" gives no output, the script falls back to busybox "--install -s"
				// into the directory that holds busybox.
				if (!busyboxSymlinks.isEmpty()) {
					script.symlink(busybox, busyboxSymlinks.toArray(new String[0]));
				} else {
					script.run_program(busybox, "--install", "-s", busyboxBin);
				}
			} else if (adi.id == R.string.smsmessages) {
				String[] smsPerms = new String[] {
					"/data/data/com.android.mms",
					"/data/data/com.android.providers.telephony"
				};
				for (String perm : smsPerms) {
					String[] appDataFolders = AppUtils.getDataFolders(RootUtils.getBusyboxUtil(mContext), perm);
					
					script.set_perm("1000", "1000", "0755", perm);
					
					for (String dir : appDataFolders) {
						String dirName;
						int lastIndex = dir.lastIndexOf(File.separator);
						if (lastIndex != 0) {
							dirName = dir.substring(lastIndex + 1);
						} else {
							dirName = dir;
						}
						String mode = "0771";
						String fileMode = "0771";

						if (dirName.equals("lib")) {
							mode = "0755";
							fileMode = "0755";
						} else if (dirName.equals("shared_prefs") || dirName.equals("databases")) {
							mode = "0771";
							fileMode = "0660";
						} else if (dirName.equals("cache")) {
							mode = "0771";
							fileMode = "0600";
						}

						script.set_perm_recursive("1000", "1000", mode, fileMode, dir);
					}
				}
			} else if (adi.id == R.string.builddotprop) {
				String perm = "/system/build.prop";
				script.set_perm("0", "0", "0644", perm);
			} else if (adi.id == R.string.bootanimations) {
				// Only the first existing bootanimation location gets its permissions recorded,
				// because of the break.
				for (String boot : BOOTANIMATION_LOCATIONS) {
					if (new File(boot).exists()) {
						Permissions.FilePermission perm = Permissions.getFilePermission(boot, true);
						
						if (perm != null) {
							script.set_perm(perm.uid, perm.gid, perm.mode, boot);
						}
						
						break;
					}
				}
			} else if (adi.id == R.string.fonts) {
				String perm = "/system/fonts";
				script.set_perm_recursive("0", "0", "0755", "0644", perm);
			} else if (adi.id == R.string.hosts) {
				String perm = "/system/etc/hosts";
				script.set_perm("0", "0", "0644", perm);
			} else if (adi.id == R.string.init_d) {
				String perm = "/system/etc/init.d";
				script.set_perm_recursive("0", "0", "0755", "0755", perm);
			} else if (adi.id == R.string.accounts) {
				String[] names = new String[] {
					"accounts.db"
				};
				
				for (File f : RootHelper.findFilesWithRoot(mContext, "/data/system", names)) {
					Permissions.FilePermission perm = Permissions.getFilePermission(f.getAbsolutePath(), true);
					
					if (perm != null) {
						script.set_perm(perm.uid, perm.gid, perm.mode, f.getAbsolutePath());
					}
				}
			} else if (adi.id == R.string.app_widgets) {
				String[] names = new String[] {
					"appwidgets.xml"
				};
				
				for (File f : RootHelper.findFilesWithRoot(mContext, "/data/system", names)) {
					Permissions.FilePermission perm = Permissions.getFilePermission(f.getAbsolutePath(), true);
					
					if (perm != null) {
						script.set_perm(perm.uid, perm.gid, perm.mode, f.getAbsolutePath());
					}
				}
			} else if (adi.id == R.string.data_usage) {
				String perm1 = "/data/system/netpolicy.xml";
				String perm2 = "/data/system/netstats";
				script.set_perm("1000", "1000", "0600", perm1);
				script.set_perm("1000", "1000", "0700", perm2);
			} else if (adi.id == R.string.wifi_settings) {
				String perm = "/data/misc/wifi/wpa_supplicant.conf";
				// The wifi config is given uid 1000, gid 1010 and mode 0660, unlike the 1000:1000
				// pairs used elsewhere.
				script.set_perm("1000", "1010", "0660", perm);
			}
		}

		script.set_progress("0.700000");
		script.append_line();
		script.comment("Unmounting filesystems...");		
		// Every collected mount point is unmounted, in the same order it was mounted.
		for (String mountPoint : mountPoints) {
			script.run_program("/sbin/busybox", "umount", File.separator + mountPoint);
		}

		script.set_progress("0.900000");
		script.append_line();
		script.append_line();
		script.set_progress("1.000000");
		script.setFooter();
		// The script is written to filesDir with the same timestamp as the temporary zip.
		script.build(updaterScript);

		// Last cancellation point; once signing starts the run always ends with onFinished.
		if (mCancel) {
			tmpZip.delete();
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailed();
				}
			});
			return;
		}

		sHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSigning();
			}
		});

		log("Signing...");

		// Both inputs are made world-readable before signing.
		RootHelper.executeAsRoot(new String[] { "chmod 0644 " + tmpZip });
		RootHelper.executeAsRoot(new String[] { "chmod 0644 " + updaterScript });
		// The signer combines the temporary zip and the script into dest. The temporary zip is
		// deleted whether signing succeeded or not, and the result goes to onFinished.
		final boolean success = mSignUtil.create(mZipUtil, dest, tmpZip, updaterScript);
		tmpZip.delete();

		log("sign success: " + success);

		sHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(success);
			}
		});
	}
}
