package com.valdaza.apps.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Helpers {

	private static final String TAG = "Helpers";

	/** The {@link File} path to the system's external storage (sdcard) path */
	public static final File EXTERNAL_STORAGE = Environment
			.getExternalStorageDirectory();

	/** The {@link File} path to the system's root directory */
	public static final File ROOT_DIRECTORY = Environment.getRootDirectory();

	/** The {@link File} path to the RomToolBox directory on the external storage location */
	public static final File ROMTOOLBOX_DIRECTORY = new File(EXTERNAL_STORAGE,
			"romtoolbox");

	/** The absolute {@link String} path to the system's external storage (sdcard) path */
	public static final String EXTERNAL_STORAGE_PATH = EXTERNAL_STORAGE
			.getAbsolutePath();

	/** The absolute {@link String} path to the system's root directory */
	public static final String ROOT_DIRECTORY_PATH = ROOT_DIRECTORY
			.getAbsolutePath();

	/** The absolute {@link String} path to the RomToolBox directory on the external storage location */
	public static final String ROMTOOLBOX_DIRECTORY_PATH = ROMTOOLBOX_DIRECTORY
			.getAbsolutePath();

	public static final class Versions {

		/**
		 * Each flag is fixed once from the running platform's API level when the class loads.
		 */
		public static final int SDK_INT = Build.VERSION.SDK_INT;
		
		public static final boolean IS_CUPCAKE = (SDK_INT == 3);
		public static final boolean IS_DONUT = (SDK_INT == 4);
		public static final boolean IS_ECLAIR = (SDK_INT == 5);
		public static final boolean IS_FROYO = (SDK_INT == 8);
		public static final boolean IS_GINGERBREAD = (SDK_INT == 9);
		public static final boolean IS_HONEYCOMB = (SDK_INT == 11);
		public static final boolean IS_ICE_CREAM_SANDWICH = (SDK_INT == 14);
		public static final boolean IS_JELLY_BEAN = (SDK_INT == 16);

		public static final boolean IS_CUPCAKE_OR_GREATER = (SDK_INT >= 3);
		public static final boolean IS_DONUT_OR_GREATER = (SDK_INT >= 4);
		public static final boolean IS_ECLAIR_OR_GREATER = (SDK_INT >= 5);
		public static final boolean IS_FROYO_OR_GREATER = (SDK_INT >= 8);
		public static final boolean IS_GINGERBREAD_OR_GREATER = (SDK_INT >= 9);
		public static final boolean IS_HONEYCOMB_OR_GREATER = (SDK_INT >= 11);
		public static final boolean IS_ICE_CREAM_SANDWICH_OR_GREATER = (SDK_INT >= 14);
		public static final boolean IS_JELLY_BEAN_OR_GREATER = (SDK_INT >= 16);

		public static final boolean IS_PRE_CUPCAKE = (SDK_INT < 3);
		public static final boolean IS_PRE_DONUT = (SDK_INT < 4);
		public static final boolean IS_PRE_ECLAIR = (SDK_INT < 5);
		public static final boolean IS_PRE_FROYO = (SDK_INT < 8);
		public static final boolean IS_PRE_GINGERBREAD = (SDK_INT < 9);
		public static final boolean IS_PRE_HONEYCOMB = (SDK_INT < 11);
		public static final boolean IS_PRE_ICE_CREAM_SANDWICH = (SDK_INT < 14);
		public static final boolean IS_PRE_JELLY_BEAN = (SDK_INT < 16);

		public static final boolean IS_POST_CUPCAKE = (SDK_INT > 3);
		public static final boolean IS_POST_DONUT = (SDK_INT > 4);
		public static final boolean IS_POST_ECLAIR = (SDK_INT > 5);
		public static final boolean IS_POST_FROYO = (SDK_INT > 8);
		/**
		 * The POST flags here compare against the last level of each release family, e.g.
		 * Gingerbread covers levels 9 and 10.
		 */
		public static final boolean IS_POST_GINGERBREAD = (SDK_INT > 10);
		public static final boolean IS_POST_HONEYCOMB = (SDK_INT > 13);
		public static final boolean IS_POST_ICE_CREAM_SANDWICH = (SDK_INT > 15);
		public static final boolean IS_POST_JELLY_BEAN = (SDK_INT > 16);

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String text) {
		// Below API 11 only the text clipboard service exists; newer levels use ClipData.
		if (Versions.IS_PRE_HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData
					.newPlainText("text label", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Creates a .nomedia file in the specified directory.
	 * 
	 * @param directory
	 * 
	 * @return true if and only if the <tt>nomedia file</tt> exists afterwards;
	 *         false otherwise
	 */
	public static boolean createNoMedia(File directory) {
		File noMediaFile = new File(directory, ".nomedia");
		// The directory is created only when the marker file is missing; the final exists check
		// reports the actual result even if creation failed.
		if (!noMediaFile.exists()) {
			if (!directory.exists()) {
				directory.mkdirs();
			}
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
		return noMediaFile.exists();
	}

	/**
	 * Checks to see if the specified file path exists.
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Checks to see whether the specified file exists within the specified
	 * directory.
	 * 
	 * @param directory
	 * @param filename
	 * @return
	 */
	public static boolean fileExists(String directory, String filename) {
		return new File(directory, filename).exists();
	}

	/**
	 * Retrieves a String[] of all file names from the assets/ folder.
	 * 
	 * @param context
	 * @return
	 */
	public static String[] getAssets(Context context) {
		return getAssets(context, null);
	}

	/**
	 * Retrieves all file names from the assets/ folder and the specified
	 * sub-directory. By providing null as the argument of directoryName, the
	 * method will return all existing files within the assets/ folder.
	 * 
	 * @param context
	 * @param directoryName
	 * @return
	 */
	public static String[] getAssets(Context context, String directoryName) {
		// Null lists the assets root; on an I/O error the result is null.
		if (directoryName == null) {
			directoryName = "";
		}
		String[] filesArray = null;
		try {
			filesArray = context.getAssets().list(directoryName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filesArray;
	}

	/**
	 * Gets the external cache directory if the device is running Android Froyo
	 * 2.2 (API level 8) or higher, otherwise it returns the normal cache
	 * directory.
	 * 
	 * @return {@link File} path to the cache directory
	 */
	@SuppressLint("NewApi")
	public static final File getExternalCacheDir(Context context) {
		final File extCacheDir;
		// The external cache directory needs API 8; earlier levels fall back to the internal
		// cache.
		if (Versions.IS_FROYO_OR_GREATER && context.getExternalCacheDir() != null) {
			extCacheDir = context.getExternalCacheDir();
		} else {
			extCacheDir = context.getCacheDir();
		}
		// getExternalCacheDir can return null when storage is unavailable; the internal cache is
		// used then.
		if (!extCacheDir.isDirectory()) {
			extCacheDir.mkdirs();
		}
		return extCacheDir;
	}

	/**
	 * Use $EXTERNAL_STORAGE to get the path to the SD card.
	 * 
	 * @return path to external SD
	 */
	public static final String getRealSdPath() {
		String path = System.getenv("EXTERNAL_STORAGE");
		// A blank or unset variable falls back to the platform's external storage directory.
		return StringUtils.isEmpty(path) ? Environment
				.getExternalStorageDirectory().getAbsolutePath() : path;
	}

	/**
	 * Use $SECONDARY_STORAGE to get the path to the external (micro)SD
	 * card.
	 * 
	 * @return paths to available external SD
	 */
	public static final File[] getSdExtFiles() {
		File[] result = null;
		String path = System.getenv("SECONDARY_STORAGE");
		if (!StringUtils.isEmpty(path)) {
			List<File> fileList = new ArrayList<File>();
			// The variable holds several paths separated by colons; only existing directories are
			// kept, and null is returned when none remain.
			for (String s : path.split(":")) {
				File f = new File(s);
				if (f.exists() && f.isDirectory()) {
					fileList.add(f);
				}
			}
			if (!fileList.isEmpty()) {
				result = fileList.toArray(new File[0]);
			}
		}
		return result;
	}

	/**
	 * Checks to see if the device is connected to network (internet/data)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnectedToNetwork(Context context) {
		boolean isConnected = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		// Any single connected network counts as connected.
		for (NetworkInfo anInfo : info)
			if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
				isConnected = true;
			}

		return isConnected;
	}

	/**
	 * Checks the package manager to see if a package is installed with the
	 * specified name.
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context,
			String packageName) {
		return isPackageInstalled(context.getPackageManager(), packageName);
	}

	/**
	 * Checks the package manager to see if a package is installed with the
	 * specified name.
	 * 
	 * @param pm
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(PackageManager pm,
			String packageName) {
		boolean isInstalled;

		try {
			// A missing package throws NameNotFoundException, reported as not installed.
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			isInstalled = (info != null);
		} catch (NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}

	/**
	 * Checks whether or not the SD card is mounted and available
	 * 
	 * @return
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static boolean launchApplication(Context context, String packageName) {
		Intent launchIntent = null;

		try {
			launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
		} catch (Exception e) {

		}

		// Packages without a launcher activity return null here and the method reports false.
		if (launchIntent != null) {
			try {
				context.startActivity(launchIntent);
				return true;
			} catch (ActivityNotFoundException anfe) {

			}
		}
		return false;
	}

	public static boolean transferAsset(Context context, String fileName) {
		return transferAsset(context, fileName, fileName);
	}

	public static boolean transferAsset(Context context, String src, String dest) {
		boolean result = false;
		Log.i(TAG, "Started copying: " + src);
		File targetDirectory = context.getFilesDir();
		File targetFile = new File(context.getFilesDir(), dest);
		// Creating the directory and deleting an old file are alternatives: a newly made directory
		// cannot hold one.
		if (!targetDirectory.exists()) {
			targetDirectory.mkdirs();
		} else if (targetFile.exists()) {
			Log.i(TAG, "Deleting old : " + dest);
			targetFile.delete();
		}
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream in = assetManager.open(src);
			FileOutputStream out = context.openFileOutput(dest,
					Context.MODE_PRIVATE);
			byte[] buffer = new byte[8192];
			int size;
			while ((size = in.read(buffer)) != -1) out.write(buffer, 0, size);
			in.close();
			out.close();
			Log.i(TAG, "Transfered: " + src);
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Error writing: " + src);
			result = false;
		}
		return result;
	}
}
