/*
 * Shared constants: tool names, fixed system and data paths built by string concatenation, busybox
 * and su locations under both /system/xbin and /system/bin, two environment variables, and a list
 * of utility names. Every field is static final and is set once, when the class is first loaded.
 */
package com.valdaza.apps.root;

import android.os.Environment;

import java.io.File;

public class Consts {
	
	public static final String SQLITE3 = "sqlite3";
	public static final String BUSYBOX = "busybox";
	public static final String TOOLBOX = "toolbox";
	public static final String ZIP = "zip";
	public static final String UNRAR = "unrar";
	public static final String ZIPALIGN = "zipalign";
	public static final String REBOOT = "reboot";
	
	/**
	 * Android package names, kept as exact strings in a fixed array.
	 */
	public static final String[] ROOT_APPS_WITH_EXECUTABLES = new String[]
	{
		"com.valdaza.liberty.toolboxpro",
		"com.valdaza.liberty.toolbox",
		"com.valdaza.app.managerfree",
		"com.valdaza.app.manager",
		"com.valdaza.root.browser",
		"com.koushikdutta.rommanager",
		"com.keramidas.TitaniumBackup"
	};

	public static final String SYSTEM_DIR = "/system";
	public static final String DATA_DIR = "/data";
	public static final String APP_DATA_DIR = DATA_DIR + "/data";
	public static final String DATA_LOCAL_DIR = DATA_DIR + "/local";
	public static final String SYSTEM_BIN_DIR = SYSTEM_DIR + "/bin";
	public static final String SYSTEM_XBIN_DIR = SYSTEM_DIR + "/xbin";
	/**
	 * This is read only once, at class load, so it records the external storage location at that
	 * moment and does not change afterwards.
	 */
	public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * MOUNTS_FILE and PROC_MOUNTS name the same path, once as a File and once as a String;
	 * SYSTEM_BUILDPROP and BUILDPROP do the same for build.prop.
	 */
	public static final File MOUNTS_FILE = new File("/proc/mounts");
	public static final String SYSTEM_BUILDPROP = SYSTEM_DIR + "/build.prop";
	public static final File BUILDPROP = new File(SYSTEM_DIR + "/build.prop");

	/**
	 * On Android File.separator is "/", so this gives "/system/xbin/busybox" and the next line
	 * gives "/system/bin/busybox".
	 */
	public static final String SYSTEM_XBIN_BUSYBOX = Consts.SYSTEM_XBIN_DIR + File.separator + BUSYBOX;
	public static final String SYSTEM_BIN_BUSYBOX = Consts.SYSTEM_BIN_DIR + File.separator + BUSYBOX;
	public static final File XBIN_BUSYBOX = new File(SYSTEM_XBIN_BUSYBOX);
	public static final File BIN_BUSYBOX = new File(SYSTEM_BIN_BUSYBOX);
	public static final File XBIN_SU = new File("/system/xbin", "su");
	public static final File BIN_SU = new File("/system/bin", "su");
	
	/**
	 * System.getenv returns null when the variable is not set, so PATH and LD_LIBRARY_PATH can be
	 * null. Both are captured only once, at class load.
	 */
	public static final String PATH = System.getenv("PATH");
	public static final String LD_LIBRARY_PATH = System.getenv("LD_LIBRARY_PATH");
	
	public static final String PROC_MOUNTS = "/proc/mounts";
	
	/**
	 * Utility names, listed in rows of about eight.
	 */
	public static final String[] TOOLBOX_UTILITIES =
	{
		"cat",        "chmod", "chown",   "cmp",       "date",   "dd",      "df",      "dmesg",
        "getevent",   "getprop", "hd",    "id",        "ifconfig","iftop",  "insmod",  "ioctl",
        "ionice",     "kill",  "ln",      "log",       "ls",     "lsmod",   "lsof",    "md5",
        "mkdir",      "mount", "mv",      "nandread",  "netstat","newfs_msdos", "notify", "printenv",
        "ps",         "renice", "rm",     "rmdir",     "rmmod",  "route",   "schedtop","sendevent",
        "setconsole", "setprop","sleep",  "smd",       "start",  "stop",    "sync",    "top",
        "touch",      "umount", "uptime", "vmstat",  "watchprops", "wipe" 
	};
}
