package com.valdaza.apps.root;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads /proc/mounts to look up mounts and builds and runs "mount -o remount" commands through a
 * root shell. Every lookup rereads the file, so results reflect the mount table at call time.
 */
public class Remounter {
	
	private static final String TAG = "Remounter";
	
	/**
	 * <code>String</code> value for mounting filesystems
	 * as read only
	 */
	public static final String READ_ONLY = "ro";
	
	/**
	 * <code>String</code> value for mounting filesystems 
	 * as read/write
	 */
	public static final String READ_WRITE = "rw";
	
	/**
	 * Hold various attributes of a mount from /proc/mounts.
	 */
	public static class Mount {
		
		/**
		 * Fields are public and mutable; mountOption holds the full comma list such as
		 * "rw,noatime", not just the mode.
		 */
		public String device, mountPoint, fileSystemType, mountOption;
		
		public Mount(final String device, final String mountPoint, final String fileSystemType,
				final String mountOption) {
			this.device = device;
			this.mountPoint = mountPoint;
			this.fileSystemType = fileSystemType;
			this.mountOption = mountOption;
		}
		
		/**
		 * Needs at least four elements or indexing throws; callers in this class only pass lines
		 * that split into exactly six fields.
		 */
		public Mount(final String[] parts) {
			/*										// /proc/mounts
			 * Parts is assumed to have the format:	// Group	Partition
			 * [0] device (or group)                // rootfs          rootfs          rootfs
			 * [1] mountPoint                       // /               /               /dev
			 * [2] fileSystemType                   // rootfs          rfs             rootfs
			 * [3] mountOption / current mount		// ro              ro              rw,noatime,noexec,size=5>
			 * [4] other							// 0               0               0
			 * [5] other							// 0               0               0
			 */
			this.device = parts[0];
			this.mountPoint = parts[1];
			this.fileSystemType = parts[2];
			this.mountOption = parts[3];
		}
		
		/**
		 * Returns the first option only, so "rw,noatime,noexec" yields "rw". A null option gives
		 * "" rather than null, which keeps the equals calls in isMountedRo and isMountedRw from
		 * throwing.
		 */
		public String getCurrentMount() {
			if (mountOption != null) {
				String[] s = mountOption.split(",");
				return s[0];
			} else return "";
		}

	}
	
	/**
	 * Get the current mount option (rw, or ro) for a
	 * {@link Mount} object.
	 * <br><br>
	 * <i>If the mount option is unknown, <code>mount</code> is null,
	 * or an error occurs, this method returns an empty <code>String</code>.</i>
	 *  
	 * @param mount The {@link Mount} object.
	 * @return The mount option for the specified {@link Mount} object.
	 */
	public static String getCurrentMount(final Mount mount) {
		return mount != null ? mount.getCurrentMount() : "";
	}
	
	/**
	 * Get the current mount option (rw, or ro) for a
	 * {@link Mount} object.
	 * <br><br>
	 * <i>If the mount option is unknown, <code>mount</code> is null,
	 * or an error occurs, this method returns an empty <code>String</code>.</i>
	 *  
	 * @param path The mount point for the {@link Mount} object.
	 * @return The mount option for the specified {@link Mount} object.
	 */
	public static String getCurrentMount(final String path) {
		// An exact mount point match is tried first; if there is none, the search walks up the
		// parent directories, so a path inside a mount still resolves.
		Mount mount = getMount(path);
		if (mount == null) mount = getMountFromPath(path);
		return mount != null ? mount.getCurrentMount() : "";
	}
	
	/**
	 * Get a {@link Mount} object for the entry in
	 * /proc/mounts with the specified mount point.
	 * 
	 * @param path The mount point for a mounted filesystem.
	 * @return Returns the {@link Mount} object for the
	 * specified mount point, otherwise null.
	 */
	public static Mount getMount(final String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"), 256);
			String line = null;
			while ((line = br.readLine()) != null) {
				// Splitting on runs of whitespace collapses repeated spaces. Lines without exactly
				// six fields are skipped, because Mount(String[]) reads by index.
				String[] parts = line.split("\\s+");
				if (parts.length != 6) continue;
				// The first matching line wins. When the same mount point appears more than once,
				// the earliest entry is returned.
				if (parts[1].equals(path)) {
					br.close();
					return new Mount(parts);
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "/proc/mounts does not exist");
		} catch (IOException e) {
			Log.d(TAG, "Error reading /proc/mounts");
		}
		// A missing or unreadable file gives null, the same result as no match.
		return null;
	}
	
	/**
	 * Get the mount command for a specified {@link Mount} and
	 * mount option.
	 * 
	 * @param mount The {@link Mount} object that the mount
	 * command will be built for.
	 * @param option The mount option for the mount command.
	 * Use {@link Remounter#READ_WRITE} to mount as read/write,
	 * and {@link Remounter#READ_ONLY} for read only.
	 * @return Returns the mount command for a {@link Mount}
	 * with the specified mount option.
	 */
	public static String getMountCommand(final Mount mount, final String option) {
		// Example: option "rw", device /dev/block/x and mount point /system give mount -o
		// remount,rw '/dev/block/x' '/system'. The option itself is not quoted, so it must be a
		// plain token such as READ_ONLY or READ_WRITE. A null mount throws NullPointerException.
		return String.format("mount -o remount,%s %s %s",
				option, quote(mount.device), quote(mount.mountPoint));
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'' so the shell reads it
	 * as one literal word. For example, a'b becomes 'a'\''b'. A null argument becomes the word
	 * 'null'.
	 */
	private static String quote(final String arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Get the mount command for a specified mount point
	 * and mount option.
	 * 
	 * @param path The mount point for the command.
	 * @param option The mount option for the command.
	 * Use {@link Remounter#READ_WRITE} to mount as read/write,
	 * and {@link Remounter#READ_ONLY} for read only.
	 * @return Returns the mount command for a mount point with
	 * the specified mount option.
	 */
	public static String getMountCommand(final String path, final String option) {
		 // Resolves the mount of the nearest enclosing mount point. If none is found, the null is
		 // passed on and the call throws NullPointerException.
		 return getMountCommand(getMountFromPath(path), option);
	}
	
	/**
	 * Lookup the {@link Mount} object for a file given an
	 * absolute path.
	 * 
	 * @param file The <code>File</code> to search for in
	 * /proc/mounts
	 * @return Returns the mount object with the mount 
	 * point for the file system the file lives on.
	 */
	public static Mount getMountFromFile(final File file) {
		return getMountFromPath(file.getAbsolutePath());
	}
	
	/**
	 * Lookup the {@link Mount} object for a file given an
	 * absolute path.
	 * 
	 * @param path The path of the file to lookup in /proc/mounts
	 * @return Returns the mount object with the mount point 
	 * for the file system the path lives on.
	 */
	public static Mount getMountFromPath(final String path) {
		// The path is canonicalized first so that symlinks and ".." segments match the entries in
		// /proc/mounts.
		String absPath = RootUtils.getCanonicalPath(path);
		List<Mount> mounts = getMounts();
		
		// The whole mount list is scanned at each level, going up one parent at a time, until "/"
		// has been checked. For example, /system/app/x.apk tries /system/app/x.apk, then
		// /system/app, then /system.
		while (absPath != null && mounts != null) {
			for (Mount m : mounts) {
				if (m.mountPoint.equals(absPath))
					return m;
			}
			// Stopping after "/" keeps the loop finite; if "/" is not listed either, the result is
			// null.
			if (absPath.equals("/")) return null;
			else {
				absPath = new File(absPath).getParent();
				// getParent returns null for a relative single-segment path, so the walk falls
				// back to checking "/" next.
				if (absPath == null) absPath = "/";
			}
		}
		return null;
	}

	/**
	 * Read mount points from /proc/mounts. For each line
	 * in the file, split it's values on whitespace, adding
	 * those values to a <code>Mount</code> object and put
	 * that object into a list.
	 * 
	 * @return Returns a list of all mount points in /proc/mounts.
	 */
	public static List<Mount> getMounts() {
		// Never returns null. A read error gives an empty list or a partial list, holding whatever
		// lines were read before the failure.
		List<Mount> mounts = new ArrayList<Mount>();
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"), 256);
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("\\s+");
				if (parts.length != 6) continue;
				mounts.add(new Mount(parts));
			}
			br.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "/proc/mounts does not exist");
		} catch (IOException e) {
			Log.d(TAG, "Error reading /proc/mounts");
		}
		return mounts;
	}
	
	/**
	 * Check to see if the filesystem that a {@link Mount}
	 * object lives on is mounted as <code>ro</code>.
	 * 
	 * @param mount A {@link Mount} object to check.
	 * @return Returns true if <code>mount</code> is mounted
	 * as read only, otherwise false.
	 */
	public static boolean isMountedRo(final Mount mount) {
		return getCurrentMount(mount).equals(READ_ONLY);
	}
	
	/**
	 * Check to see if the filesystem that a mount point
	 * lives on is mounted as <code>ro</code>.
	 * 
	 * @param path The mount point for the filesystem
	 * which will be used to check for read only.
	 * @return Returns true if the mount point specified
	 * is mounted as read only, otherwise false.
	 */
	public static boolean isMountedRo(final String path) {
		// Uses an exact mount point lookup only. A path below a mount point gives false, unlike
		// getCurrentMount(String).
		return (isMountedRo(getMount(path)));
	}
	
	/**
	 * Check to see if the filesystem that a {@link Mount}
	 * object lives on is mounted as <code>rw</code>.
	 * 
	 * @param mount A {@link Mount} object to check.
	 * @return Returns true if <code>mount</code> is mounted
	 * as read/write, otherwise false.
	 */
	public static boolean isMountedRw(final Mount mount) {
		return getCurrentMount(mount).equals(READ_WRITE);
	}
	
	/**
	 * Check to see if the filesystem that a mount point
	 * lives on is mounted as <code>rw</code>.
	 * 
	 * @param path The mount point for the filesystem
	 * which will be used to check for read/write.
	 * @return Returns true if the mount point specified
	 * is mounted as read/write, otherwise false.
	 */
	public static boolean isMountedRw(final String path) {
		// Exact match only, as in isMountedRo(String).
		return isMountedRw(getMount(path));
	}
	
	/**
	 * Attempt to remount the root file system as read only.
	 * 
	 * @return Returns true if the root file system was able to
	 * sucessfully be remounted as read only.
	 */
	public static boolean mountRootRo() {
		// Environment.getRootDirectory() normally names the system directory; remount(File) then
		// resolves it to its enclosing mount.
		return remount(Environment.getRootDirectory(), READ_ONLY);
	}
	
	/**
	 * Attempt to remount the root file system as read/write.
	 * 
	 * @return Returns true if the root file system was able to
	 * sucessfully be remounted as read/write.
	 */
	public static boolean mountRootRw() {
		return remount(Environment.getRootDirectory(), READ_WRITE);
	}
	
	/**
	 * Attempt to remount the system partition as read only.
	 * 
	 * @return Returns true if the system partition was able to
	 * sucessfully be remounted as read only.
	 */
	public static boolean mountSystemRo() {
		return remount("/system", READ_ONLY);
	}
	
	/**
	 * Attempt to remount the system partition as read/write.
	 * 
	 * @return Returns true if the system partition was able to
	 * sucessfully be remounted as read/write.
	 */
	public static boolean mountSystemRw() {
		return remount("/system", READ_WRITE);
	}
	
	/**
	 * Attempt to remount a {@link Mount} object (and the filesystem
	 * it points to) with the specified mount option.
	 * 
	 * <i>Use {@link Remounter#READ_ONLY} for mounting a filesystem
	 * as read only, and {@link Remounter#READ_WRITE} to mount as
	 * read/write.</i>
	 * 
	 * @param mount The {@link Mount} object to be remounted with
	 * the filesystem it refers to.
	 * @param option The mount option to be used with the <code>mount</code>
	 * command for specifying how the filesystem should be configured.
	 * i.e. read only, or read/write
	 * @return Returns true if the filesystem was successfully remounted
	 * with the desired mount option.
	 */
	public static boolean remount(final Mount mount, final String option) {
		boolean status = false;
		
		// Make sure requested mount isn't already mounted with requested option
		if (getCurrentMount(mount).equals(option)) {
			Log.i(TAG, mount.mountPoint + " is already mounted " + option);
			status = true;
		} else {
			// Commands run until the first one succeeds. The exit status alone is not trusted:
			// /proc/mounts is reread afterwards to confirm that the mode really changed.
			List<String> cmds = ShellCommands.getListOfCommandsWithUtils(true, 
					getMountCommand(mount, option), null);
			status = ShellCommands.runCommandsUntilSuccess(new Shell.RootShell(), cmds);
			
			// The mount is looked up again by mount point because the Mount object holds the
			// options as they were before the remount.
			String currentMntStatus = getCurrentMount(mount.mountPoint);
			status = status && currentMntStatus.equals(option);
		}
		return status;
	}
	
	/**
	 * Attempt to remount a {@link File} (and the filesystem
	 * it resides on) with the specified mount option.
	 * 
	 * <i>Use {@link Remounter#READ_ONLY} for mounting a filesystem
	 * as read only, and {@link Remounter#READ_WRITE} to mount as
	 * read/write.</i>
	 * 
	 * @param file A {@link File} residing on a filesystem to be
	 * mounted.
	 * @param option The mount option to be used with the <code>mount</code>
	 * command for specifying how the filesystem should be configured.
	 * i.e. read only, or read/write
	 * @return Returns true if the filesystem was successfully remounted
	 * with the desired mount option.
	 */
	public static boolean remount(final File file, final String option) {
		return remount(file.getAbsolutePath(), option);
	}
	
	/**
	 * Attempt to remount a mount point with the specified mount option.
	 * <br><br>
	 * <i>Use {@link Remounter#READ_ONLY} for mounting a filesystem
	 * as read only, and {@link Remounter#READ_WRITE} to mount as
	 * read/write.</i>
	 * 
	 * @param path The mount point in /proc/mounts
	 * @param option The mount option to be used with the <code>mount</code>
	 * command for specifying how the filesystem should be configured.
	 * i.e. read only, or read/write
	 * @return Returns true if the filesystem was successfully remounted
	 * with the desired mount option.
	 */
	public static boolean remount(final String path, final String option) {
		if (path != null && option != null) {
			Mount mount = getMountFromPath(path);
			// Returns false when no enclosing mount can be found, rather than throwing.
			return mount != null && remount(mount, option);
		}
		return false;
	}
	
}
