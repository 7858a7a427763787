package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that archive or restore device settings files as root; each backup writes one
 * gzipped TAR and each restore unpacks one, then resets mode and owner where needed.
 */
public class DeviceDataBackup {

	/**
	 * Files used in the TAR (GZIPPED).
	 * <p>
	 * <b>Files required for backup purposes of App Widgets, Accounts & Wallpaper are located
	 * by using UNIX find</b>. 
	 */
	
	public static final String NETPOLICY_XML = "/data/system/netpolicy.xml";
	public static final String NETSTATS = "/data/system/netstats";
	public static final String BLUETOOTHD = "/data/misc/bluetoothd";
	public static final String WPA_SUPPLICANT = "/data/misc/wifi/wpa_supplicant.conf";
	public static final String PERSIST_SYS_LANGUAGE = "/data/property/persist.sys.language";
	public static final String PERSIST_SYS_COUNTRY = "/data/property/persist.sys.country";
	public static final String PERSIST_SYS_LOCAL = "/data/property/persist.sys.localevar";
	public static final String PERSIST_SYS_TIMEZONE = "/data/property/persist.sys.timezone";
	
	public static final String[] DATA_USAGE_FILES = { NETPOLICY_XML, NETSTATS };
	
	public static final String[] LOCAL_FILES = {PERSIST_SYS_COUNTRY,
												 PERSIST_SYS_LANGUAGE,
												 PERSIST_SYS_LOCAL,
												 PERSIST_SYS_TIMEZONE};

	/**
	 * Backup bluetooth pairings.
	 * 
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupBluetoothPairings(Context context, File tar) {
		if(RootHelper.fileExists(new File(BLUETOOTHD))) {
			// Uses the tar overload without a Context, unlike the Wi-Fi backup below.
			return RootHelper.tar(tar, BLUETOOTHD);
		} else {
			return false;
		}
	}

	/**
	 * Backup current wireless access points configuration.
	 * 
	 * @param context	  application context to get busybox utility
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupWifiAccessPoints(Context context, File tar) {
		if(RootHelper.fileExists(new File(WPA_SUPPLICANT))) {
			return RootHelper.tar(context, tar, WPA_SUPPLICANT);
		} else {
			return false;
		}
	}

	/**
	 * Backup the MMS application and telephony provider data, excluding the
	 * MMS lib and cache directories.
	 * 
	 * @param context	  application context to get busybox utility
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupMms(Context context, File tar) {
		String bbox = RootUtils.getBusyboxUtil(context);
		List<String> files = Arrays.asList("/data/data/com.android.mms", "/data/data/com.android.providers.telephony");
		List<String> ignore = Arrays.asList("com.android.mms/lib", "com.android.mms/cache");
		// The tar path is placed in the shell command unquoted, so a path with spaces would split
		// into separate arguments.
		StringBuilder command = new StringBuilder(bbox+" tar -czf "+tar+" ");

		// Always true here, since the list is built just above.
		if(ignore != null) {
			for(String item : ignore)
				command.append("--exclude='"+item+"' ");
		}

		for (String a : files) {
			command.append(a+" ");
		}

		// Success reflects only the exit status of the root shell command.
		return RootHelper.executeAsRoot(command.toString()).success();
	}

	/**
	 * Backup application widgets.
	 * 
	 * @param context	  application context to get busybox utility
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupAppWidgets(Context context, File tar) {
		String name = "appwidgets.xml";
		String bbox = RootUtils.getBusyboxUtil(context);
		List<File> files = RootHelper.findFilesWithRoot(context, "/data/system", name);
		
		// No matching files counts as success, so an empty archive is never written and the caller
		// sees true.
		return !files.isEmpty() ? RootHelper.tar(bbox, tar, files) : true;
	}

	/**
	 * Backup user accounts.
	 * 
	 * @param context	  application context to get busybox utility
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupAccounts(Context context, File tar) {
		String name = "accounts.db";
		String bbox = RootUtils.getBusyboxUtil(context);
		List<File> files = RootHelper.findFilesWithRoot(context, "/data/system", name);
		
		return !files.isEmpty() ? RootHelper.tar(bbox, tar, files) : true;
	}

	/**
	 * Backup current set wallpaper.
	 * 
	 * @param context	  application context to get busybox utility
	 * @param tar		 output file
	 * @return 		  true if archived successfully
	 */
	public static boolean backupWallpaper(Context context, File tar) {
		String[] names = new String[] { "wallpaper", "wallpaper_info.xml" };
		String bbox = RootUtils.getBusyboxUtil(context);
		List<File> files = RootHelper.findFilesWithRoot(context, "/data/system", names);
		
		// Unlike widgets and accounts, finding no wallpaper files returns false.
		return !files.isEmpty() ? RootHelper.tar(bbox, tar, files) : false;
	}
	
	/**
	 * Backup user Data usage
	 * 
	 * @param context		   application context to get busybox utility
	 * @param tar			   output file
	 * @return 				  true if archived successfully
	 */
	public static boolean backupDataUsage(Context context, File tar) {
    	List<File> files = new ArrayList<File>();

      	for(String file : DATA_USAGE_FILES) {
    		File f = new File(file);
    		if(RootHelper.fileExists(f)) {
    			files.add(f);
    		}
    	}

    	// Only paths that exist are archived; if neither exists the result is true with no archive
    	// written.
    	return !files.isEmpty()
    			? RootHelper.tar(RootUtils.getBusyboxUtil(context), tar, files)
    			: true;
    }
	
	/**
	 * Backup local country and language
	 * 
	 * @param context			application context to get busybox utility
	 * @param tar                       output file
	 * @return 						true if archived successfully
	 */
	public static boolean backupCountryLanguageAndTimeZoneData(Context context, File tar) {
    	List<File> files = new ArrayList<File>();

      	for(String file : LOCAL_FILES) {
    		File f = new File(file);
    		if(RootHelper.fileExists(f)) {
    			files.add(f);
    		}
    	}
      	
    	// Same rule as the data usage backup: missing files are skipped, and none at all still
    	// returns true.
    	return !files.isEmpty()
    				? RootHelper.tar(RootUtils.getBusyboxUtil(context), tar, files)
    				: true;
	}
	
	/**
	 * Restore country, language and timezone.
	 * <P/>
	 * @param context   applications context to get busybox utility
	 * @param tar	   TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreCountryLanguageAndTimeZoneData(Context context, File tar) {
		boolean success = false;
    	String bbox = RootUtils.getBusyboxUtil(context);
    	// Nothing is changed unless the archive unpacks; a failed untar returns false.
    	if(AppUtils.untarGz(bbox, tar)) {
    		
    		// One find over all locale files, e.g. "bbox find /data/property/persist.sys.country
    		// ..."; each command below reuses it with its own test.
    		String command = bbox+" find";
    		for(String file : LOCAL_FILES) {
    			command += " "+file;
    		}
    		
			// Files are set to mode 0600 and owner root:root, and only files that differ are
			// touched. The command result is ignored, so success depends only on the untar.
			RootHelper.executeAsRoot(command  +		 	" ! -perm "
							+" "+"0600"+" -exec "+bbox+" chmod "
							+" "+"0600"+" {} ';'",
					command +		 	" ! -user "
							+" "+"root"+" -exec "+bbox+" chown "
							+" "+"root"+" {} ';'",
					command +			" ! -group"
							+" "+"root"+" -exec "+bbox+" chown "
							+":"+"root"+" {} ';'");
			
			success = true;

		}
    	return success;
	}
	
	/**
	 * Restores mobile data usage.
	 * 
	 * @param context 		 application context to get busybox utility
	 * @param tar			   TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreDataUsage(Context context, File tar) {
		boolean success = false;
    	String bbox = RootUtils.getBusyboxUtil(context);
    	if(AppUtils.untarGz(bbox, tar)) {
    		
    		// netpolicy.xml gets 0600 and the netstats directory 0700, both owned by
    		// system:system. These results are ignored as well.
    		RootHelper.executeAsRoot(bbox+" chmod 0600 "+NETPOLICY_XML
    								,bbox+" chown system:system "+NETPOLICY_XML
    								,bbox+" chmod 0700 "+NETSTATS
    								,bbox+" chown system:system "+NETSTATS);
    		success = true;
    	}
    	return success;
	}

	/**
	 * Restores MMS data and fixes the permissions of the telephony provider
	 * and MMS packages.
	 * 
	 * @param context	 	application context to get busybox utility
	 * @param tar			 TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreMms(Context context, File tar) {
		String bbox = RootUtils.getBusyboxUtil(context);
    	if(AppUtils.untarGz(bbox, tar)) {
    		String[] packages = { "com.android.providers.telephony", "com.android.mms" };
        	for(String pkg : packages) {
    			try {
    				// Permissions are fixed per package after the unpack; a package not installed
    				// is skipped silently and does not affect the result.
    				PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
    				AppInfo info = new AppInfo(pi);
    				AppUtils.fixPermissionsWithRoot(context, info, true);
    			} catch(PackageManager.NameNotFoundException e) { }
    		}
    		return true;
    	} else {
    		return false;
    	}
	}

	/**
	 * Restores accounts data.
	 * 
	 * @param context 	  application context to get busybox utility
	 * @param tar		 TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreAccounts(Context context, File tar) {
		boolean success = false;
		String bbox = RootUtils.getBusyboxUtil(context);
    	if(AppUtils.untarGz(bbox, tar)) {    		
    		// Finds accounts.db anywhere under /data/system, so several user copies are all fixed.
    		String file = bbox + " find " + "\"/data/system/\" -type f -name accounts.db";    		
			// Mode 0660 with system:system; unlike the locale restore, the result here is the
			// shell exit status.
			success = RootHelper.executeAsRoot(file  +		 	" ! -perm "
							+" "+"0660"+" -exec "+bbox+" chmod "
							+" "+"0660"+" {} ';'",
					file +		 	" ! -user "
							+" "+"system"+" -exec "+bbox+" chown "
							+" "+"system"+" {} ';'",
					file +			" ! -group"
							+" "+"system"+" -exec "+bbox+" chown "
							+":"+"system"+" {} ';'").success();
    	}
    	return success;
	}

	/**
	 * Restores application widgets data.
	 * 
	 * @param context 	  application context to get busybox utility
	 * @param tar		 TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreAppWidgets(Context context, File tar) {
		boolean success = false;
		String bbox = RootUtils.getBusyboxUtil(context);
    	if(AppUtils.untarGz(bbox, tar)) {
    	
    		// Same permission rule as accounts: 0660 with system:system, and the exit status is
    		// returned.
    		String file = bbox + " find " + "\"/data/system/\" -type f -name appwidgets.xml";    		
			
    		success = RootHelper.executeAsRoot(file  +		 	" ! -perm "
							+" "+"0660"+" -exec "+bbox+" chmod "
							+" "+"0660"+" {} ';'",
					file +		 	" ! -user "
							+" "+"system"+" -exec "+bbox+" chown "
							+" "+"system"+" {} ';'",
					file +			" ! -group"
							+" "+"system"+" -exec "+bbox+" chown "
							+":"+"system"+" {} ';'").success();
    	}
    	return success;
	}

	/**
	 * Restores wireless access point data.
	 * 
	 * @param context	   application context to get busybox utility
	 * @param tar		   TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreWifiAccessPoints(Context context, File tar) {
		// No mode or owner is reset after the unpack; this uses the untar overload that takes a
		// Context.
		return AppUtils.untarGz(context, tar);
	}

	/**
	 * Restore Bluetooth data.
	 * 
	 * @param context	   			application context to get busybox utility
	 * @param tar		   			TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreBluetoothPairings(Context context, File tar) {
		return AppUtils.untarGz(context, tar);
	}

	/**
	 * Restores user set wallpaper and wallpaper information.
	 * 
	 * @param context	   			application context to get busybox utility
	 * @param tar		   			TAR (GZIP) file to restore
	 * @return to confirm the action was successful
	 */
	public static boolean restoreWallpaper(Context context, File tar) {
		boolean success = false;
		String bbox = RootUtils.getBusyboxUtil(context);
    	if(AppUtils.untarGz(bbox, tar)) {    		
    		
    		String wallpaper = bbox + " find /data/system/ -type f -name wallpaper";
        	String wallpaperInfo = bbox + " find /data/system/ -type f -name wallpaper_info.xml";
        	
			// The wallpaper image gets 0700 and wallpaper_info.xml 0600, both system:system. The
			// result is ignored.
			RootHelper.executeAsRoot(wallpaper  +		 	" ! -perm "
							+" "+"0700"+" -exec "+bbox+" chmod "
							+" "+"0700"+" {} ';'",
					wallpaper +		 	" ! -user "
							+" "+"system"+" -exec "+bbox+" chown "
							+" "+"system"+" {} ';'",
					wallpaper +			" ! -group"
							+" "+"system"+" -exec "+bbox+" chown "
							+":"+"system"+" {} ';'",
					wallpaperInfo  +		 	" ! -perm "
							+" "+"0600"+" -exec "+bbox+" chmod "
							+" "+"0600"+" {} ';'",
					wallpaperInfo +		 	" ! -user "
							+" "+"system"+" -exec "+bbox+" chown "
							+" "+"system"+" {} ';'",
					wallpaperInfo +			" ! -group"
							+" "+"system"+" -exec "+bbox+" chown "
							+":"+"system"+" {} ';'");			
			
			success = true;
    	}
    	return success;
	}

}
