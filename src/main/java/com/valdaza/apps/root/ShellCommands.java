/*
 * Static helpers that carry out file, process and property operations by building shell command
 * strings and running them, mostly through a root shell. Each argument is wrapped in double quotes
 * after escape() neutralises the characters the shell still interprets inside them.
 * getListOfCommandsWithUtils expands one command into variants prefixed with each busybox or
 * toolbox path from RootUtils, plus the unprefixed command. runCommandsUntilSuccess then tries
 * those variants in order and stops at the first success. Some operations create the destination's
 * parent directory through mkdir before running.
 */
package com.valdaza.apps.root;

import com.valdaza.apps.root.Shell.BourneShell;
import com.valdaza.apps.root.Shell.CommandResult;
import com.valdaza.apps.root.Shell.RootShell;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellCommands
{
	public static String cat(File file) {
		return cat(file.getAbsolutePath());
	}
	
	/**
	 * Reads the file's contents and returns the stdout of the first variant that succeeds with
	 * non-null output, or "" if none does.
	 */
	public static String cat(String path) {
		List<String> commands = getListOfCommandsWithUtils("cat \"" + escape(path) + "\"");
		String result = "";
		
		Shell shell;
		// The root shell is used only when the app itself cannot read the path.
		if (new File(path).canRead()) {
			shell = new BourneShell();
		} else {
			shell = new RootShell();
		}
		
		for (String command : commands) {
			CommandResult cr = shell.run(command);
			if (cr.success() && cr.stdout != null) {
				result = cr.stdout;
				break;
			}
		}
				
		return result;
	}
	
	public static boolean chgrp(File file, String owner) {
		return chgrp(file.getAbsolutePath(), owner);
	}
	
	/**
	 * A null util makes the list contain busybox paths, then toolbox paths, then the plain command
	 * last.
	 */
	public static boolean chgrp(String path, String owner) {
		List<String> commands = getListOfCommandsWithUtils(false, "chgrp \"" + escape(owner) + "\" \"" + escape(path) + "\"", null);
		return runCommandsUntilSuccess(commands);
	}
	
	public static boolean chmod(File file, String mode) {
		return chmod(file.getAbsolutePath(), mode);
	}
	
	public static boolean chmod(String path, String mode) {
		List<String> commands = getListOfCommandsWithUtils(false, "chmod \"" + escape(mode) + "\" \"" + escape(path) + "\"", null);
		return runCommandsUntilSuccess(commands);
	}
	
	public static boolean chown(File file, String owner) {
		return chown(file.getAbsolutePath(), owner);
	}
	
	public static boolean chown(File file, String owner, String group) {
		return chown(file.getAbsolutePath(), owner, group);
	}
	
	public static boolean chown(String path, String owner) {
		List<String> commands = getListOfCommandsWithUtils(false, "chown \"" + escape(owner) + "\" \"" + escape(path) + "\"", null);
		return runCommandsUntilSuccess(commands);
	}
	
	/**
	 * Owner and group are joined as "owner:group" in a single argument, so "root" and "shell" give
	 * chown "root:shell" "/path".
	 */
	public static boolean chown(String path, String owner, String group) {
		List<String> commands = getListOfCommandsWithUtils(false, "chown \"" + escape(owner) + ":" + escape(group) + "\" \"" + escape(path) + "\"", null);
		return runCommandsUntilSuccess(commands);
	}
	
	/**
	 * Picks a recursive copy for directories and the multi-fallback file copy otherwise, based on
	 * what the app's own view of the source reports.
	 */
	public static boolean copy(File source, File dest) {
		if (source.isDirectory()) {
			return copy_dir(source, dest);
		} else {
			return copy_file(source, dest);
		}
	}
	
	public static boolean copy(String source, String dest) {
		return copy(new File(source), new File(dest));
	}
	
	public static boolean copy_dir(File source, File dest) {
		return copy_dir(source.getAbsolutePath(), dest.getAbsolutePath());
	}
	
	/**
	 * The parent of dest is created first so cp has a directory to write into; the source itself
	 * is copied recursively.
	 */
	public static boolean copy_dir(String source, String dest) {
		List<String> commands = getListOfCommandsWithUtils(false, "cp -f -R \"" + escape(source) + "\" \"" + escape(dest) + "\"", "busybox");
		
		File parent = new File(dest).getParentFile();
		if (parent != null && !parent.exists()) {
			mkdir(parent);
		}
		
		return runCommandsUntilSuccess(commands);
	}
	
	public static boolean copy_file(File source, File dest) {
		return copy_file(source.getAbsolutePath(), dest.getAbsolutePath());
	}
	
	/**
	 * Four command forms are tried in turn. Each is expanded into its util variants, and all of
	 * those are tried before the next form, so there are at most 4 × (util paths + 1) attempts.
	 */
	public static boolean copy_file(String source, String dest) {
		String[] arr_commands = {
				"cp -f \"" + escape(source) + "\" \"" + escape(dest) + "\"",
				"cp \"" + escape(source) + "\" \"" + escape(dest) + "\"",
				"cat \"" + escape(source) + "\" > \"" + escape(dest) + "\"",
				"dd if=\"" + escape(source) + "\" of=\"" + escape(dest) + "\""
		};
		
		File parent = new File(dest).getParentFile();
		if (parent != null && !parent.exists()) {
			mkdir(parent);
		}
		
		boolean success = false;
		for (String command : arr_commands) {
			if (runCommandsUntilSuccess(getListOfCommandsWithUtils(command))) {
				success = true;
				break;
			}
		}
		
		return success;
	}
	
	/**
	 * Directories get recursive rm forms and files get plain ones. The path is passed as getPath()
	 * returns it, so a relative File stays relative.
	 */
	public static boolean delete(File file) {
		String[] arr_commands;
		if (file.isDirectory()) {
			arr_commands = new String[] {
					"rm -f -R \"" + escape(file.getPath()) + "\"",
					"rm -R \"" + escape(file.getPath()) + "\"",
					"rm -r \"" + escape(file.getPath()) + "\"",
					"rm -fr \"" + escape(file.getPath()) + "\"",
			};
		} else {
			arr_commands = new String[] {
					"rm -f \"" + escape(file.getPath()) + "\"",
					"rm \"" + escape(file.getPath()) + "\""
			};
		}
		
		boolean success = false;
		for (String command : arr_commands) {
			if (runCommandsUntilSuccess(getListOfCommandsWithUtils(command))) {
				success = true;
				break;
			}
		}
		
		return success;
	}
	
	public static boolean delete(String path) {
		return delete(new File(path));
	}
	
	/**
	 * Utilities listed in Consts.TOOLBOX_UTILITIES get both busybox and toolbox variants. Any
	 * other utility gets busybox variants only. In both cases the plain command comes last.
	 */
	public static List<String> getListOfCommandsWithUtils(String command) {
		String util = command.split("\\s+")[0];
		
		String useUtil = null;
		if (!Arrays.asList(Consts.TOOLBOX_UTILITIES).contains(util)) {
			useUtil = "busybox";
		}
		
		return getListOfCommandsWithUtils(false, command, useUtil);
	}
	
	public static List<String> getListOfCommandsWithUtils(String command, String util) {
		return getListOfCommandsWithUtils(true, command, util);
	}
	
	/**
	 * Same utility choice as the single-argument form, but the caller decides whether the plain
	 * command goes first or last.
	 */
	public static List<String> getListOfCommandsWithUtils(boolean sh_first, String command) {
		String util = command.split("\\s+")[0];
		String useUtil = null;
		
		if (Arrays.asList(Consts.TOOLBOX_UTILITIES).contains(util)) {
			// prefer toolbox
			useUtil = null;
		} else {
			// prefer busybox
			useUtil = "busybox";
		}
		
		return getListOfCommandsWithUtils(sh_first, command, useUtil);
	}
	
	/**
	 * Builds the ordered candidate list. With util "busybox" and sh_first true, the list holds the
	 * plain command first, then one "<busybox path> command" per path from
	 * RootUtils.getAllUtilPaths("busybox").
	 */
	public static List<String> getListOfCommandsWithUtils(boolean sh_first, String command, String util) {
		List<String> utils = new ArrayList<String>();
		
		List<String> commands = new ArrayList<String>();
		
		if (util == null || util.equals("busybox"))
			utils.addAll(RootUtils.getAllUtilPaths("busybox"));
		
		if (util == null || util.equals("toolbox"))
			utils.addAll(RootUtils.getAllUtilPaths("toolbox"));
		
		// Any other util name contributes only its own paths.
		if (util != null && !util.equals("busybox") && !util.equals("toolbox"))
			utils.addAll(RootUtils.getAllUtilPaths(util));
		
		// the plain command goes either before or after the util-prefixed variants
		if (sh_first)
			commands.add(command);
		
		for (String u : utils) {
			commands.add(u + " " + command);
		}
		
		if (!sh_first)
			commands.add(command);
		
		return commands;
	}
	
	/**
	 * Reads a system property through reflection on android.os.SystemProperties.get(String,
	 * String), which already applies defaultValue.
	 */
	public static String getprop(String prop, String defaultValue) {
		String result = defaultValue;
		boolean loaded = true;
		
		try {
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get", new Class[] { String.class, String.class });
			result = (String) method.invoke(null, new Object[] { prop, defaultValue });
		} catch (Exception e) {
			
			e.printStackTrace();
			
			loaded = false;
		}
		
		// Only when reflection fails is the getprop command run in a non-root shell. Its stdout
		// replaces the default only if the command succeeds.
		if (!loaded) {
			CommandResult cr = new BourneShell().run("getprop " + prop);
			if (cr.success())
				result = cr.stdout;
		}
		return result;
	}
	
	public static String head(File file, int lines) {
		return head(file.getAbsolutePath(), lines);
	}
	
	/**
	 * Uses the single busybox path from RootUtils.getUtil and returns stdout whether or not the
	 * command succeeded.
	 */
	public static String head(String path, int lines) {
		Shell shell;
		if (new File(path).canRead()) {
			shell = new BourneShell();
		} else {
			shell = new RootShell();
		}
		CommandResult cr = runProgram(shell, "busybox", "head -n " + lines + " \"" + escape(path) + "\"");
		return cr.stdout;
	}
	
	/**
	 * Tries killall through busybox variants first. Only if every variant fails does it look up
	 * the PID and send kill -9.
	 */
	public static boolean kill(String process_name) {
		boolean succeeded = runCommandsUntilSuccess(getListOfCommandsWithUtils(false, "killall \"" + escape(process_name) + "\"", "busybox"));
		if (!succeeded) {
			// A null result from pidof means no PID lookup output, and kill is skipped so false is
			// returned.
			String pid = pidof(process_name);
			if (pid != null) {
				succeeded = runCommandsUntilSuccess(getListOfCommandsWithUtils("kill -9 \"" + escape(pid.trim()) + "\""));
			}
		}
		return succeeded;
	}
	
	public static boolean mkdir(File file) {
		return mkdir(file.getAbsolutePath());
	}
	
	/**
	 * Uses -p so missing intermediate directories are created and an existing directory does not
	 * cause failure.
	 */
	public static boolean mkdir(String path) {
		List<String> commands = getListOfCommandsWithUtils(false, "mkdir -p \"" + escape(path) + "\"", null);
		return runCommandsUntilSuccess(commands);
	}
	
	public static boolean mv(File source, File dest) {
		return mv(source.getAbsolutePath(), dest.getAbsolutePath());
	}
	
	/**
	 * The plain mv is tried with all its util variants before the -f form.
	 */
	public static boolean mv(String source, String dest) {
		String[] arr_commands = {
			"mv \"" + escape(source) + "\" \"" + escape(dest) + "\"",
			"mv -f \"" + escape(source) + "\" \"" + escape(dest) + "\""
		};
		
		boolean success = false;
		for (String command : arr_commands) {
			if (runCommandsUntilSuccess(getListOfCommandsWithUtils(command))) {
				success = true;
				break;
			}
		}
		
		return success;
	}
	
	/**
	 * Runs in Shell.sh, not as root, and returns raw stdout, which may be null or carry a trailing
	 * newline.
	 */
	public static String pidof(String process_name) {
		String cmd = "pidof \"" + escape(process_name) + "\"";
		CommandResult cr = runProgram(Shell.sh, "busybox", cmd);
		return cr.stdout;
	}
	
	/**
	 * An empty reason leaves the args empty, so each command is just the reboot path followed by a
	 * space. Each reboot path from RootUtils is tried as root until one succeeds.
	 */
	public static boolean reboot(String reason) {
		return runProgramUntilSuccess(Shell.su, "reboot", reason.isEmpty() ? "" : "\"" + escape(reason) + "\"");
	}
	
	public static boolean runCommandsUntilSuccess(Shell shell, List<String> commands) {
		return runCommandsUntilSuccess(shell, commands.toArray(new String[0]));
	}
	
	/**
	 * Runs commands sequentially in the given shell and returns true at the first success. An
	 * empty array returns false without running anything.
	 */
	public static boolean runCommandsUntilSuccess(Shell shell, String... commands) {
		for (String c : commands) {
			CommandResult cr = shell.run(c);
			if (cr.success()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each call creates a new RootShell.
	 */
	public static boolean runCommandsUntilSuccess(List<String> commands) {
		return runCommandsUntilSuccess(new RootShell(), commands.toArray(new String[0]));
	}
	
	public static boolean runCommandsUntilSuccess(String... commands) {
		return runCommandsUntilSuccess(new RootShell(), commands);
	}
	
	/**
	 * Prefixes args with the one path RootUtils.getUtil returns, without trying alternatives.
	 */
	public static CommandResult runProgram(Shell shell, String util, String args) {
		String op = RootUtils.getUtil(util);
		CommandResult cr = shell.run(op + " " + args);
		return cr;
	}
	
	/**
	 * Tries every path for util until one succeeds, so "reboot" may be attempted through several
	 * binaries.
	 */
	public static boolean runProgramUntilSuccess(Shell shell, String util, String args) {
		boolean succeeded = false;
		CommandResult cr;
		for (String op : RootUtils.getAllUtilPaths(util)) {
			cr = shell.run(op + " " + args);
			if (cr.success()) {
				succeeded = true;
				break;
			}
		}
		return succeeded;
	}
	
	public static boolean symlink(File source, File dest) {
		return symlink(source.getAbsolutePath(), dest.getAbsolutePath());
	}
	
	/**
	 * Escalates to root if the source is unreadable, dest has no parent, or that parent is not
	 * writable. The parent is created before this check so its writability can be tested.
	 */
	public static boolean symlink(String source, String dest) {
		List<String> commands = getListOfCommandsWithUtils(false, "ln -s \"" + escape(source) + "\" \"" + escape(dest) + "\"", "busybox");
		File destFile = new File(dest);
		
		File parent = destFile.getParentFile();
		if (parent != null && !parent.exists()) {
			mkdir(parent);
		}
		
		Shell shell;
		if (!new File(source).canRead() || parent == null || !parent.canWrite()) {
			shell = new RootShell();
		} else {
			shell = new BourneShell();
		}
		return runCommandsUntilSuccess(shell, commands);
	}
	
	public static boolean touch(File file) {
		return touch(file.getAbsolutePath());
	}
	
	/**
	 * The parent directory is created before touch so the file can be made at a new location.
	 */
	public static boolean touch(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			mkdir(parent);
		}
		
		List<String> commands = getListOfCommandsWithUtils(false, "touch \"" + escape(path) + "\"", "busybox");
		return runCommandsUntilSuccess(commands);
	}
	
	/**
	 * Uses -o so existing files in destination are overwritten without prompting.
	 */
	public static boolean unzip(String filepath, String destination) {
		List<String> commands = getListOfCommandsWithUtils(false, "unzip -o \"" + escape(filepath) + "\" -d \"" + escape(destination) + "\"", "busybox");
		return runCommandsUntilSuccess(commands);
	}

	/**
	 * Backslashes are doubled first so the backslashes added for quote, dollar and backtick are
	 * not doubled again. For example, a"b$c becomes a\"b\$c. A null value becomes the text "null"
	 * through String.valueOf.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

}
