/*
 * Runs shell commands for an Android app, with and without root, through two persistent shells
 * held in static fields and started on first use. Each execute variant falls back to a one-off
 * shell when the persistent path throws. Helpers for find, mkdir and tar build single-quoted
 * command lines and run them as root; mkdir also uses Remounter to make the target filesystem
 * writable around the command. Instance methods wrap a Context to cache root and busybox detection
 * in default shared preferences and to look up superuser packages. A shell stays open until
 * closeRootShell, closeBourneShell or destroy nulls it, after which the next getter starts a fresh
 * one.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valdaza.apps.root.openshell.OpenShell;
import com.valdaza.apps.root.openshell.command.SimpleCommand;
import com.valdaza.apps.root.openshell.util.RootAccessDeniedException;
import com.valdaza.apps.root.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class RootHelper {
	
	public static final String TAG = "RootHelper";
	/**
	 * Preference keys read and written by isRooted and hasBusybox.
	 */
	public static final String PREF_IS_ROOTED = "is_rooted", PREF_HAS_BUSYBOX = "has_busybox";
	
	public static final String SUPERUSER_PNAME = "com.noshufou.android.su",
			SUPERSU_PNAME = "eu.chainfire.supersu";
	
	private Context mContext;
	/**
	 * Created on first use by getSharedPrefs, so it is null until then.
	 */
	private SharedPreferences mSharedPrefs;
	
	/**
	 * Shared by every caller in the process; getBourneShell and getRootShell fill these and the
	 * close methods reset them to null.
	 */
	public static OpenShell mBourneShell;
	public static OpenShell mRootShell;
	
	/**
	 * Once set true it makes isRooted return true for every instance without checking again.
	 */
	private static boolean sIsRooted;
	
	/**
	 * Timeout passed to SimpleCommand by the runCommands and runRootCommands overloads that take
	 * none; it is the same argument the execute variants call timeoutMs.
	 */
	public static int DEFAULT_TIMEOUT = 15000;
	public static boolean DEBUG = false;
	
	public static final String EXTERNAL_STORAGE_VALUE = System.getenv("EXTERNAL_STORAGE");
	/**
	 * Uses the EXTERNAL_STORAGE environment variable when it is set and non-empty; if it is unset
	 * or empty, the path comes from Environment.getExternalStorageDirectory.
	 */
	public static final String EXTERNAL_STORAGE = (EXTERNAL_STORAGE_VALUE == null || 
			EXTERNAL_STORAGE_VALUE.equals("")) ? 
					Environment.getExternalStorageDirectory().getAbsolutePath() : EXTERNAL_STORAGE_VALUE;
	
	public RootHelper(Context context) {
		this.mContext = context;
	}
	
	public static boolean checkBusybox(Context context) {
		return Shell.BourneShell.execute("busybox").success();
	}
	
	public static boolean checkRootAccess() {
		// Short-circuits, so Shell.canSu runs only when OpenShell.canSu returns false.
		return OpenShell.canSu() || Shell.canSu(true);
	}
	
	public static boolean checkToolbox() {
		// Looks for a toolbox binary first, so no shell is spawned when neither directory holds
		// one.
		return (new File("/system/bin", "toolbox").exists() || 
				new File("/system/xbin", "toolbox").exists()) ? 
						Shell.BourneShell.execute("toolbox").success() : false;
	}
	
	public static void closeBourneShell() {
		if (mBourneShell != null) {
			try {
				mBourneShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared even when close throws, so a failed close still lets the next getBourneShell
			// start a new shell.
			mBourneShell = null;
		}
	}
	
	public static void closeRootShell() {
		if (mRootShell != null) {
			try {
				mRootShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mRootShell = null;
		}
	}
	
	public static void destroy() {
		closeRootShell();
		closeBourneShell();
	}
	
	/**
	 * Runs the commands on the shared non-root shell and waits for them. Any exception, including
	 * a timeout or a failure to start the shell, is swallowed and the commands are rerun in a
	 * one-off Bourne shell, which does not receive timeoutMs.
	 */
	public static Shell.CommandResult execute(int timeoutMs, String... commands) {
		SimpleCommand cmd = null;
		try {
			cmd = new SimpleCommand(timeoutMs, commands);
			getBourneShell().add(cmd).waitForFinish();
			return new Shell.CommandResult(cmd);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		// Fall back to a one-off shell
		return Shell.BourneShell.execute(commands);
	}

	public static Shell.CommandResult execute(String... commands) {
		SimpleCommand cmd = null;
		try {
			cmd = new SimpleCommand(commands);
			getBourneShell().add(cmd).waitForFinish();
			return new Shell.CommandResult(cmd);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.BourneShell.execute(commands);
	}
	
	/**
	 * Same pattern as execute but on the shared root shell, falling back to a one-off root shell.
	 */
	public static Shell.CommandResult executeAsRoot(int timeoutMs, String... commands) {
		SimpleCommand cmd = null;
		try {
			cmd = new SimpleCommand(timeoutMs, commands);
			getRootShell().add(cmd).waitForFinish();
			return new Shell.CommandResult(cmd);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.RootShell.execute(commands);
	}

	public static Shell.CommandResult executeAsRoot(String... commands) {
		SimpleCommand cmd = null;
		try {
			cmd = new SimpleCommand(commands);
			getRootShell().add(cmd).waitForFinish();
			return new Shell.CommandResult(cmd);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.RootShell.execute(commands);
	}
	
	/**
	 * Trusts File.exists when it says yes. Otherwise, if the parent directory is readable, the
	 * negative answer stands. Only an unreadable parent, such as a private app directory, leads to
	 * a root "ls -d", whose exit status decides. A file without a parent is checked against "/".
	 */
	public static final boolean fileExists(final File file) {
		boolean exists = true;
		
		if (!file.exists()) {
			String parent = file.getParent();
			File parentDir = new File(parent == null ? File.separator : parent);
			
			exists = parentDir.canRead() ? false : 
				RootHelper.executeAsRoot("ls -d " + quote(file.getAbsolutePath())).success();
		}
		return exists;
	}
	
	/**
	 * Same logic as the File overload, but the root ls receives the path exactly as given rather
	 * than its absolute form.
	 */
	public static final boolean fileExists(final String path) {
		File file = new File(path);
		boolean exists = true;
		
		if (!file.exists()) {
			String parent = file.getParent();
			File parentDir = new File(parent == null ? File.separator : parent);
			
			exists = parentDir.canRead() ? false : 
				RootHelper.executeAsRoot("ls -d " + quote(path)).success();
		}
		return exists;
	}
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally: it's becomes 'it'\''s'. A File is quoted by its toString path, and null
	 * becomes 'null'.
	 */
	private static String quote(final Object arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}
	
	public static List<File> findFilesWithRoot(Context context, String startDir, String... names) {
		return findFilesWithRoot(RootUtils.getBusyboxUtil(context), false, false, startDir, names);
	}
	
	public static List<File> findFilesWithRoot(String busybox, boolean checkExists, String startDir, String... names) {
		return findFilesWithRoot(busybox, false, checkExists, startDir, names);
	}
	
	/**
	 * Builds one find over regular files, OR-ing the name patterns. For names {"a.txt","b"} with
	 * ignoreCase false it appends \( -name 'a.txt' -o -name 'b' \). Output is split on runs of
	 * line breaks, one File per line. With checkExists, each hit goes through fileExists, which
	 * can cost one more root command per file.
	 */
	public static List<File> findFilesWithRoot(String busybox, boolean ignoreCase, boolean checkExists, String startDir, String... names) {
		List<File> files = new ArrayList<File>();
		String nameFlag = ignoreCase ? "-iname" : "-name";
		
		String cmd = (busybox + " find " + quote(startDir) + " -type f");
		if (names != null && names.length != 0) {
			cmd += (" \\( " + nameFlag + " " + quote(names[0]));
			for (int i = 1; i < names.length; i++)
				cmd += (" -o " + nameFlag + " " + quote(names[i]));
			cmd += " \\)";
		}
		
		Shell.CommandResult result = executeAsRoot(cmd);
		if (result.success() && result.stdout != null) {
			String[] lines = result.stdout.split("[\r\n]+");
			for (String line : lines) {
				File file = new File(line);
				if (checkExists) {
					if (fileExists(file))
						files.add(file);
				}
				else files.add(file);
			}
		}
		return files;
	}
	
	public static List<File> findFilesWithRoot(String startDir, String... names) {
		return findFilesWithRoot(RootUtils.getBusyboxUtil(), false, false, startDir, names);
	}
	
	public static OpenShell getBourneShell() throws RootAccessDeniedException, IOException {
		// Exceptions from starting the shell propagate to the caller; the execute variants catch
		// them and fall back.
		if (mBourneShell == null) mBourneShell = OpenShell.startShell();
		return mBourneShell;
	}
	
	/**
	 * Tries "--list", one applet per line. If that fails, runs the bare binary and skips lines
	 * until one ending in "functions:". Every later line is split on whitespace, commas are
	 * stripped and blanks dropped: "  [, [[, ash," yields "[", "[[" and "ash". Both runs use one
	 * new BourneShell instance.
	 */
	public static List<String> getBusyboxApplets(String busyboxBin) {
		List<String> applets = new ArrayList<String>();
		Shell.BourneShell shell = new Shell.BourneShell();
		
		Shell.CommandResult result = shell.run(busyboxBin + " --list");
		if (result.success() && result.stdout != null) {
			applets.addAll(Arrays.asList(result.stdout.split("[\r\n]+")));
		} else {
			// Older busybox builds have no --list; parse the usage output instead
			result = shell.run(busyboxBin);
			if (result.success() && result.stdout != null) {
				String[] lines = result.stdout.split("[\r\n]+");
				boolean doTransfer = false;
				
				for (String line : lines) {
					if (doTransfer) {
						for (String curApplet : line.split("\\s+")) {
							curApplet = curApplet.replace(",", "");
							if (!curApplet.trim().equals(""))
								applets.add(curApplet);
						}
					} else {
						if (line.trim().endsWith("functions:"))
							doTransfer = true;
					}
				}
			}
		}
		return applets;
	}
	
	public static String getBusyboxVersion() {
		return getBusyboxVersion("busybox");
	}
	
	/**
	 * Takes the second whitespace-separated token of the first output line, so "Name Ver rest"
	 * gives "Ver". Returns null if the command fails or that token is missing.
	 */
	public static String getBusyboxVersion(String busybox) {
		Shell.CommandResult result = Shell.BourneShell.execute(busybox);
		String version = null;
		if (result.success() && result.stdout != null)
			try {
				String line = result.stdout.split("[\r\n]+")[0];
				version = line.split("\\s+")[1];
			} catch (IndexOutOfBoundsException e) {}
		return version;
	}
	
	public static OpenShell getRootShell() throws RootAccessDeniedException, IOException {
		if (mRootShell == null) mRootShell = OpenShell.startRootShell();
		return mRootShell;
	}
	
	public static String getSuVersion() {
		// Returns stdout without checking whether the command succeeded.
		return Shell.BourneShell.execute("su -v").stdout;
	}

	public static final boolean mkdir(final File dir) {
		boolean success = true;
		if (!dir.isDirectory()) {
			// mkdirs creates missing parents too, so the root path is reached only when the app
			// cannot create the tree itself.
			if (!dir.mkdirs()) {
				String busybox = RootUtils.getBusyboxUtil();
				String cmdLine = (busybox + " mkdir -p " + quote(dir));
				
				// The filesystem is made writable around mkdir and set read-only again only if it
				// was read-only before. The result of each remount is ignored.
				boolean readOnly = Remounter.isMountedRo(Remounter.getMountFromFile(dir));
				Remounter.remount(dir, Remounter.READ_WRITE);
				Shell.CommandResult result = executeAsRoot(cmdLine);
				if (readOnly) Remounter.remount(dir, Remounter.READ_ONLY);
				
				success = result.success();
			}
		}
		return success;
	}
	
	/**
	 * Always returns the command, even when starting or running it failed; errors are only logged,
	 * so callers must inspect the command's own state.
	 */
	public static SimpleCommand runCommands(int timeout, String... commands) {
		SimpleCommand command = new SimpleCommand(timeout, commands);
		try {
			getBourneShell().add(command).waitForFinish();
		} catch (RootAccessDeniedException e) {
			Log.e("RootHelper", "Failed running commands", e);
		} catch (IOException e) {
			Log.e("RootHelper", "Failed running commands", e);
		} catch (TimeoutException e) {
			Log.e("RootHelper", "Failed running commands", e);
		} catch (Exception e) {
			Log.e("RootHelper", "Failed running commands", e);
		}
		return command;
	}
	
	public static SimpleCommand runCommands(String... commands) {
		return runCommands(DEFAULT_TIMEOUT, commands);
	}
	
	/**
	 * Same as runCommands but on the shared root shell.
	 */
	public static SimpleCommand runRootCommands(int timeout, String... commands) {
		SimpleCommand command = new SimpleCommand(timeout, commands);
		try {
			getRootShell().add(command).waitForFinish();
		} catch (RootAccessDeniedException e) {
			Log.e("RootHelper", "Failed running privledged commands", e);
		} catch (IOException e) {
			Log.e("RootHelper", "Failed running privledged commands", e);
		} catch (TimeoutException e) {
			Log.e("RootHelper", "Failed running privledged commands", e);
		} catch (Exception e) {
			Log.e("RootHelper", "Failed running privledged commands", e);
		}
		return command;
	}
	
	public static SimpleCommand runRootCommands(String... commands) {
		return runRootCommands(DEFAULT_TIMEOUT, commands);
	}
	
	/**
	 * Tar a list of files into an archive.
	 */
	public static final boolean tar(Context context, File archive, String... files) {
		// Resolves the busybox path through RootUtils using the context; the overload without a
		// context calls RootUtils without one.
		return tar(RootUtils.getBusyboxUtil(context), archive, files);
	}
	
	/**
	 * Tar a list of files into an archive.
	 */
	public static final boolean tar(File archive, String... files) {
		return tar(RootUtils.getBusyboxUtil(), archive, files);
	}
	
	/**
	 * Tar a list of files into an archive.
	 */
	public static final boolean tar(String busybox, File archive, List<File> files) {
		StringBuilder cmd = new StringBuilder();
		// -czf creates a gzip-compressed archive at the absolute archive path. Each File entry is
		// quoted by its toString path, which may be relative.
		cmd.append(busybox + " tar -czf " + quote(archive.getAbsolutePath()));
		for (File file : files)
			cmd.append(" " + quote(file));
        return executeAsRoot(cmd.toString()).success();
	}
	
	/**
	 * Tar a list of files into an archive.
	 */
	public static final boolean tar(String busybox, File archive, String... files) {
		StringBuilder cmd = new StringBuilder();
		cmd.append(busybox + " tar -czf " + quote(archive.getAbsolutePath()));
		for (String file : files)
			cmd.append(" " + quote(file));
        return executeAsRoot(cmd.toString()).success();
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public SharedPreferences getSharedPrefs() {
		if (mSharedPrefs == null)
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPrefs;
	}
	
	/**
	 * Checks the Superuser package first and SuperSU second, returning null if neither is
	 * installed.
	 */
	public PackageInfo getSuperuserAppInfo() {
		PackageInfo appInfo = null;
		PackageManager pm = mContext.getPackageManager();
        try {
                appInfo = pm.getPackageInfo(SUPERUSER_PNAME, 0);
        } catch (PackageManager.NameNotFoundException e) {                        
                try {
                        appInfo = pm.getPackageInfo(SUPERSU_PNAME, 0);
                } catch (PackageManager.NameNotFoundException e1) {}
        }
        return appInfo;
	}
	
	/**
	 * Only a positive result is stored. A device without busybox is probed on every call, while
	 * once true is saved it is never probed again.
	 */
	public boolean hasBusybox() {
		boolean hasBusybox = false;
		if (getSharedPrefs().getBoolean(PREF_HAS_BUSYBOX, hasBusybox)) {
			hasBusybox = true;
		} else {
			hasBusybox = checkBusybox(mContext);
			if (hasBusybox) {
				SharedPreferences.Editor edit = getSharedPrefs().edit();
				edit.putBoolean(PREF_HAS_BUSYBOX, true);
				edit.commit();
			}
		}
		return hasBusybox;
	}
	
	public boolean hasSuperuserApp() {
		return getSuperuserAppInfo() != null;
	}
	
	public void initializeRootUtils() {
		RootUtils.initialize(mContext);
	}
	
	/**
	 * Returns true at once if the static flag or saved preference says so. Otherwise it probes,
	 * stores the result (true or false) and returns it. A stored false does not skip the probe,
	 * because only true values are checked.
	 */
	public boolean isRooted() {
		boolean isRooted;
		if (!sIsRooted && !getSharedPrefs().getBoolean(PREF_IS_ROOTED, false)) {
			isRooted = sIsRooted = checkRootAccess();
			SharedPreferences.Editor edit = getSharedPrefs().edit();
			edit.putBoolean(PREF_IS_ROOTED, sIsRooted);
			edit.commit();
		} else {
			isRooted = true;
		}
		return isRooted;
	}
	
	public void loadRootUtils() {
		// Calls initializeRootUtils once loading finishes, so RootUtils is initialized only after
		// its files are loaded.
		RootUtils.loadRootUtils(mContext, new RootUtils.RootUtilsLoadListener() {
			@Override
			public void onFinished() {
				initializeRootUtils();
			}
		});
	}
	
	public void loadRootUtils(RootUtils.RootUtilsLoadListener listener) {
		RootUtils.loadRootUtils(mContext, listener);
	}
	
	public void loadRootUtils(boolean unpackKBDBX) {
		RootUtils.loadRootUtils(mContext, unpackKBDBX);
	}
	
	public void loadRootUtils(boolean unpackKBDBX, RootUtils.RootUtilsLoadListener listener) {
		RootUtils.loadRootUtils(mContext, unpackKBDBX, listener);
	}
	
	public void loadRootUtils(boolean unpackKBDBX, String... assets) {
		// Passes a null listener, so nothing is called back when loading finishes.
		RootUtils.loadRootUtils(mContext, unpackKBDBX, null, assets);
	}
	
	public void loadRootUtils(String... assets) {
		RootUtils.loadRootUtils(mContext, assets);
	}
	
}
