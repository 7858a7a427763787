package com.valdaza.apps.root;

import android.os.Build;

import java.io.File;

/**
 * Class for getting file permissions
 */
public class Permissions {

	/**
	 * Class defining Unix file permissions
	 */
	public static final class FilePermission {
		public String path;
		public char type;
		public String permissionLine;
		public int special;
		public int user;
		public int group;
		public int other;
		public String mode;
		public String uid;
		public String gid;
		public String symlink;

		/**
		 * Method to check if the file is a symlink
		 * @return true if file is a symlink
		 */
		public boolean isSymlink() { return symlink != null; }

		/**
		 * Method to check if the file is a directory
		 * @return true if file is a directory
		 */
		public boolean isDirectory() {
			return type == 'd';
		}

		/**
		 * Method to check if the file is not a directory
		 * @return true if file is not a directory
		 */
		public boolean isFile() {
			return !(type == 'd');
		}

		/**
		 * Method to check if the file is a regular file
		 * @return <code>true</code> if file is a regular file
		 */
		public boolean isRegularFile() { return type == '-'; }

		/**
		 * Gets user permissions
		 * @return file permissions for user
		 */
		public String getUserPermissions() {
			// Indexes assume the ten-character line with the type character removed, as set in
			// getFilePermission, giving "rwx" triplets at 0, 3 and 6.
			return permissionLine.substring(0, 3);
		}

		/**
		 * Gets group permissions
		 * @return file permissions for group
		 */
		public String getGroupPermissions() {
			return permissionLine.substring(3, 6);
		}

		/**
		 * Gets other permissions
		 * @return file permissions for other
		 */
		public String getOtherPermissions() {
			return permissionLine.substring(6, 9);
		}
	}

	/**
	 * Gets file permissions for a path
	 * @param path to retrieve permissions for
	 * @return file permissions for path
	 */
	public static FilePermission getFilePermission(String path) {
		return getFilePermission(new File(path));
	}

	/**
	 * Gets file permissions for a path
	 * @param path to retrieve permissions for
	 * @param preferNumeric if <code><b>true</b></code> then user and group IDs will be displayed numerically
	 * @return file permissions for path
	 */
	public static FilePermission getFilePermission(String path, boolean preferNumeric) {
		return getFilePermission(new File(path), preferNumeric);
	}

	/**
	 * Gets file permissions for a file
	 * @param file to retrieve permissions for
	 * @return file permissions for file
	 */
	public static FilePermission getFilePermission(File file) {
		return getFilePermission(file, false);	
	}

	/**
	 * Gets file permissions for a file
	 * @param file to retrieve permissions for
	 * @param preferNumeric if <code><b>true</b></code> then user and group IDs will be displayed numerically
	 * @return file permissions for file
	 */
	public static FilePermission getFilePermission(File file, boolean preferNumeric) {
		Shell.CommandResult ls = lsFile(file.getAbsolutePath(), preferNumeric);

		if (ls.stdout != null) {
			// Splitting on runs of whitespace makes field 0 the mode string and fields 1 and 2 the
			// owner and group.
			String[] ls_result = ls.stdout.split("\\s+");

			String permissionLine = ls_result[0];
			int len = permissionLine.length();

			// Only a ten-character mode such as "drwxr-xr-x" with at least five fields is
			// accepted; anything else returns null.
			if (len == 10 && ls_result.length >= 5) {
				char code = permissionLine.charAt(0); 
				int special = parseSpecialPermissions(permissionLine);
				int user = parsePermissions(permissionLine.substring(1, 4));
				int group = parsePermissions(permissionLine.substring(4, 7));
				int other = parsePermissions(permissionLine.substring(7, 10));
				String line = permissionLine.substring(1, len);
				// Four octal digits, e.g. "-rwsr-xr-x" gives special 4, user 7, group 5, other 5,
				// so "4755".
				String mode = String.format("%d%d%d%d", special, user, group, other);
				String uid = ls_result[1];
				String gid = ls_result[2];
				String symlink = null;

				// The last " -> " is used, so a link name that itself contains the arrow still
				// yields the target.
				int arrowPos = ls.stdout.lastIndexOf(" -> ");

				if (code == 'l' && arrowPos != -1) {
					symlink = ls.stdout.substring(arrowPos + 4);
					// A relative target is resolved against the parent of the link, e.g. "lib"
					// under "/system" becomes "/system/lib".
					if (!symlink.startsWith("/")) {
						String parent = file.getParent();
						if (parent == null) parent = "";
						symlink = parent + File.separator + symlink;
					}
				}
				FilePermission permission = new FilePermission();

				permission.type = code;
				permission.permissionLine = line;
				permission.special = special;
				permission.user = user;
				permission.group = group;
				permission.other = other;
				permission.mode = mode;
				permission.uid = uid;
				permission.gid = gid;
				permission.symlink = symlink;

				return permission;
			}
		}
		return null;
	}

	public static String getPermMode(String permissions) {
		// A nine-character string gets a placeholder type character so the same offsets apply as
		// for ls output.
		if (permissions.length() == 9) permissions = '-' + permissions;
		int special = parseSpecialPermissions(permissions);
		int user = parsePermissions(permissions.substring(1, 4));
		int group = parsePermissions(permissions.substring(4, 7));
		int other = parsePermissions(permissions.substring(7, 10));
		return String.format("%d%d%d%d", special, user, group, other);
	}

	/**
	 * Runs ls -l command on a file
	 * @param path of file
	 * @return <code><b>CommandResult</b></code> wrapper of the result
	 */
	private static Shell.CommandResult lsFile(String path) {
		return lsFile(path, false);
	}

	/**
	 * Runs ls -l command on a file
	 * @param path of file
	 * @param preferNumeric if <code><b>true</b></code> then user and group IDs will be displayed numerically
	 * @return <code><b>CommandResult</b></code> wrapper of the result
	 */
	private static Shell.CommandResult lsFile(String path, boolean preferNumeric) {
		String command = "toolbox ls -l -d ";
		if (preferNumeric) command += "-n ";
     	command += quoteArgument(path);
		// A root shell is used only when the path is not readable by this process.
		if (new File(path).canRead())
			return new Shell.BourneShell().run(command);
		return new Shell.RootShell().run(command);
	}

	/**
	 * Quotes a string as a single literal shell argument
	 * @param arg the argument to quote
	 * @return the argument enclosed in single quotes
	 */
	private static String quoteArgument(String arg) {
		// Each embedded single quote is closed, escaped and reopened, e.g. it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Parses basic octal permissions from string input
	 * @param permissions to be parsed
	 * @return integer representation of permissions
	 */
	private static int parsePermissions(String permissions) {
		char x = permissions.charAt(2);
		permissions = permissions.toLowerCase();
		int permission = 0;
		// The execute slot is read before lower-casing: 'x', 's' and 't' set the execute bit,
		// 'S', 'T' and '-' do not.
		if (permissions.charAt(0) == 'r') permission += 4;
		if (permissions.charAt(1) == 'w') permission += 2;
		if (x == 'x' || x == 's' || x == 't') permission += 1;
		return permission;
	}

	/**
	 * Parses special octal permissions from string input
	 * @param permissions to be parsed, including the leading type character
	 * @return integer representation of permissions
	 */
	private static int parseSpecialPermissions(String permissions) {
		permissions = permissions.toLowerCase();
		int permission = 0;
		// Offsets 3, 6 and 9 are the execute slots of user, group and other; only lowercase
		// matches after toLowerCase, so "S" and "T" are counted too.
		if (permissions.charAt(3) == 's') permission += 4;
		if (permissions.charAt(6) == 's') permission += 2;
		if (permissions.charAt(9) == 't') permission += 1;
		return permission;
	}


	public static boolean isFileExecutable(File file) {
		// File.canExecute exists only from API level 9; older versions fall through to parsing ls
		// output.
		if (Build.VERSION.SDK_INT >= 9) {
			if (file.exists()) {
				if (file.canExecute()) {
					return true;
				}
			}
		}
		FilePermission permissions = getFilePermission(file);
		if (permissions != null) {
			// Only the three modes 777, 775 and 755 count as executable; other modes with execute
			// bits return false.
			if(permissions.mode.endsWith("777") || permissions.mode.endsWith("775") || permissions.mode.endsWith("755")) {
				return true;
			}
		}
		return false;
	}

}
