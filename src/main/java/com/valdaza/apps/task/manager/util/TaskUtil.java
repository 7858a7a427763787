package com.valdaza.apps.task.manager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.root.ShellCommands;

public class TaskUtil {

	/**
	 * Returns true if the package name starts with one of the entries in
	 * ProcessInfo.SYSTEM_PROCESSES.
	 * 
	 * @param packageName
	 *            The package to check.
	 * 
	 * @return True if package is a system process, false if not.
	 */
	public static boolean isSystemProcess(String packageName) {
		for (String process : ProcessInfo.SYSTEM_PROCESSES) {
			if (packageName.startsWith(process)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Kills the specific process without requesting root.
	 * <p>
	 * If the package name is the same as the package name in your context and
	 * the context is an Activity, the activity is finished instead.
	 * 
	 * @param context
	 *            The calling context.
	 * @param packageName
	 *            The package name of the process to kill.
	 */
	public static void killProcess(Context context, String packageName) {
		killProcess(context, false, packageName);
	}

	/**
	 * Kills the specific process, optionally using root.
	 * <p>
	 * If the package name is the same as the package name in your context and
	 * the context is an Activity, the activity is finished instead.
	 * 
	 * @param context
	 *            The calling context.
	 * @param forceStop
	 *            If true, task will be killed using root, instead of
	 *            restartPackage().
	 * @param packageName
	 *            The package name of the process to kill.
	 */
	public static void killProcess(Context context, boolean forceStop, String packageName) {
		// Our own package is never killed. An Activity context is finished; any other context does
		// nothing.
		if (packageName.equals(context.getPackageName())) {
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} else if (forceStop) {
			ShellCommands.kill(packageName);
			Log.i("TaskUtil", "Killed " + packageName + " with root");
		} else {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// restartPackage is deprecated and on newer platforms it only forwards to killing
			// background processes.
			am.restartPackage(packageName);
			// also kill the package's background processes
			if (Build.VERSION.SDK_INT >= 8) {
				// killBackgroundProcesses exists only from API 8; below that, restartPackage is
				// the only call made.
				am.killBackgroundProcesses(packageName);
			}
		}
	}

}
