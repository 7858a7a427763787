/*
 * Wraps one running Android process as a parcelable record that the task manager can list, check
 * and exclude, and fills in its details lazily. The constructor takes the activity manager's
 * process, service and task entries, derives the package name and flags, and picks a ProcessType.
 * Package info, label, icon, memory figures and procfs statistics are loaded on first access by
 * the matching getter and then cached in fields. writeToParcel and CREATOR carry most of this
 * state across a Parcel in one fixed order. icon, appInfo and loadedPackageInfo are not written to
 * the Parcel, so a rebuilt Task loads those again.
 */
package com.valdaza.apps.task.manager.types;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo;
import com.valdaza.apps.task.manager.util.TaskUtil;

import java.util.List;

public class Task implements Parcelable {

	public ProcessType processType;

	public ActivityManager.RunningAppProcessInfo processInfo;
	public ActivityManager.RunningServiceInfo runningServiceInfo;
	public ActivityManager.RunningTaskInfo runningTaskInfo;

	private AppInfo appInfo;
	
	public String packageName;
	public String processName;

	public boolean isSystemProcess;
	public boolean isService;
	public boolean isActiveApp;
	public boolean isChecked;
	public boolean isExcluded;

	private Drawable icon;
	private Debug.MemoryInfo memoryInfo;
	private String appName;
	private android.content.pm.PackageInfo packageInfo;
	private ProcessInfo.TaskInfo taskInfo;
	private ProcessInfo.StatInfo.Stat stat;
	private ProcessInfo.StatmInfo.Statm statm;
	private ProcessInfo.ProcessStatus.Status status;
	private ProcessInfo.OomPriority.OomInfo oomInfo;
	/**
	 * Set before any package lookup, so a name that fails to resolve is not retried and
	 * packageInfo stays null.
	 */
	private boolean loadedPackageInfo;

	public static final Creator<Task> CREATOR = new Creator<Task>() {

		@Override
		public Task[] newArray(int size) {
			return new Task[size];
		}

		@Override
		public Task createFromParcel(Parcel source) {
			Task ti = new Task();
			// Every nested parcelable below is read with this one class loader.
			ClassLoader cl = ProcessInfo.TaskInfo.class.getClassLoader();
			// Reads must follow the exact order of writeToParcel; adding or moving a field on one
			// side only shifts every later value.
			ti.processInfo = source.readParcelable(cl);
			ti.packageName = source.readString();
			ti.processName = source.readString();
			ti.processType = source.readParcelable(cl);
			ti.isSystemProcess = source.readInt() == 1;
			ti.isActiveApp = source.readInt() == 1;
			ti.isService = source.readInt() == 1;
			ti.isChecked = source.readInt() == 1;
			ti.isExcluded = source.readInt() == 1;
			ti.runningServiceInfo = source.readParcelable(cl);
			ti.runningTaskInfo = source.readParcelable(cl);
			ti.memoryInfo = source.readParcelable(cl);
			ti.appName = source.readString();
			ti.packageInfo = source.readParcelable(cl);
			ti.taskInfo = source.readParcelable(cl);
			ti.stat = source.readParcelable(cl);
			ti.statm = source.readParcelable(cl);
			ti.status = source.readParcelable(cl);
			ti.oomInfo = source.readParcelable(cl);
			return ti;
		}
	};

	public Task() {
	}

	public static String formatFileSize(Context context, long bytes) {
		// Level 5 and above use the short format; older levels fall back to the long one.
		if (Build.VERSION.SDK_INT >= 5) {
			return Formatter.formatShortFileSize(context, bytes);
		} else {
			return Formatter.formatFileSize(context, bytes);
		}
	}

	/**
	 * Field values are assigned directly, so the copy shares the same info objects with the
	 * original rather than duplicating them.
	 */
	public Task(Task old) {
		processInfo = old.processInfo;
		packageName = old.packageName;
		processName = old.processName;
		processType = old.processType;
		isSystemProcess = old.isSystemProcess;
		isActiveApp = old.isActiveApp;
		isService = old.isService;
		isChecked = old.isChecked;
		isExcluded = old.isExcluded;
		memoryInfo = old.memoryInfo;
		appName = old.appName;
		icon = old.icon;
		packageInfo = old.packageInfo;
		taskInfo = old.taskInfo;
		stat = old.stat;
		statm = old.statm;
		oomInfo = old.oomInfo;
		status = old.status;
		loadedPackageInfo = old.loadedPackageInfo;
	}

	public Task(ActivityManager.RunningAppProcessInfo processInfo, ActivityManager.RunningServiceInfo runningServiceInfo,
			ActivityManager.RunningTaskInfo runningTaskInfo, List<String> ignoreList, boolean loadProcfsTaskInfo) {
		this.processInfo = processInfo;

		processName = processInfo.processName;
		// Drops any ":suffix" a process adds to its package, e.g. "com.example.app:remote" gives
		// "com.example.app".
		packageName = processInfo.processName.split(":")[0];
		this.runningServiceInfo = runningServiceInfo;
		this.runningTaskInfo = runningTaskInfo;

		isSystemProcess = TaskUtil.isSystemProcess(processInfo.processName);
		isService = runningServiceInfo != null;
		isActiveApp = runningTaskInfo != null;
		// ignoreList must not be null; a process counts as excluded only if its full process name,
		// suffix included, is in the list.
		isExcluded = ignoreList.contains(processName);

		// The process named "system" has no package of that name, so its package name is mapped to
		// "android" for lookups.
		if (processInfo.processName.equals("system"))
			packageName = "android";

		// Precedence is system, then service, then active, then inactive: a system process that
		// also runs a service is still typed System_Process.
		if (isSystemProcess)
			processType = ProcessType.System_Process;
		else if (isService)
			processType = ProcessType.Service;
		else if (isActiveApp)
			processType = ProcessType.Active_Application;
		else
			processType = ProcessType.Inactive_Application;

		// When false, procfs data is fetched later, one piece at a time, by getStat, getStatm,
		// getStatus or getOomInfo.
		if (loadProcfsTaskInfo)
			loadTaskInfo();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public AppInfo getAppInfo() {
		 return appInfo;
	}
	
	/**
	 * Builds AppInfo only when the package resolves; on a failed lookup it returns null and tries
	 * again on the next call.
	 */
	public AppInfo getAppInfo(PackageManager pm, int flags) {
		if (appInfo == null) {
			PackageInfo pi = getPackageInfo(pm, flags);
			if (pi != null) {
				appInfo = new AppInfo(pi);
			}
		}
		return appInfo;
	}
	
	public String getAppName() {
		return appName;
	}

	public String getAppName(PackageManager pm) {
		if (appName == null)
			loadLabel(pm);
		return appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getIcon(Context context) {
		if (icon == null)
			loadIcon(context);
		return icon;
	}

	public Debug.MemoryInfo getMemoryInfo() {
		return memoryInfo;
	}

	public Debug.MemoryInfo getMemoryInfo(ActivityManager mAM) {
		if (memoryInfo == null) {
			// Asks for a single pid and keeps the result only if exactly one entry comes back;
			// otherwise memoryInfo stays null and the next call queries again.
			Debug.MemoryInfo[] mis = mAM.getProcessMemoryInfo(new int[] { processInfo.pid });
			if (mis != null && mis.length == 1) {
				memoryInfo = mis[0];
			}
		}
		return memoryInfo;
	}

	public ProcessInfo.OomPriority.OomInfo getOomInfo() {
		if (oomInfo == null)
			loadOomInfo();
		return oomInfo;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public PackageInfo getPackageInfo(PackageManager pm) {
		return getPackageInfo(pm, 0);
	}

	/**
	 * Loads only once: a later call with different flags returns the info fetched with the first
	 * call's flags.
	 */
	public PackageInfo getPackageInfo(PackageManager pm, int flags) {
		if (!loadedPackageInfo) {
			loadPackageInfo(pm, flags);
		}
		return packageInfo;
	}

	public String getPss(Context context, ActivityManager mAM) {
		return formatFileSize(context, getPssMemory(mAM));
	}

	/**
	 * Debug.MemoryInfo reports kilobytes, so the total is scaled to bytes, e.g. 2048 KB gives
	 * 2097152; 0 is returned when memory info could not be read.
	 */
	public long getPssMemory(ActivityManager mAM) {
		Debug.MemoryInfo memoryInfo = getMemoryInfo(mAM);
		if (memoryInfo != null)
			return memoryInfo.getTotalPss() * 1024;
		return 0;
	}

	public long getResidentNonSharedMemory() {
		ProcessInfo.StatmInfo.Statm statm = getStatm();
		if (statm != null)
			return statm.getResidentNonSharedMemory();
		return 0;
	}

	public long getResidentSharedMemory() {
		ProcessInfo.StatmInfo.Statm statm = getStatm();
		if (statm != null)
			return statm.getSharedMemory();
		return 0;
	}

	public String getRss(Context context) {
		return formatFileSize(context, getRssMemory());
	}

	public long getRssMemory() {
		ProcessInfo.StatmInfo.Statm statm = getStatm();
		if (statm != null)
			return statm.getResidentMemory();
		return 0;
	}

	/**
	 * Each getter called here loads its data on first use, so this may read procfs and query the
	 * activity manager.
	 */
	public SimpleProcessInfo getSimpleProcessInfo(Context context) {
		SimpleProcessInfo spi = new SimpleProcessInfo();
		spi.processType = processType.getName(context);
		spi.processName = processName;
		// getOomInfo is called twice but loads only once, since the first call caches oomInfo.
		spi.oomGroup = getOomInfo().oomGroup.getName(context);
		spi.importanceLevel = ProcessInfo.getImportanceLevelName(context, processInfo.importance);
		spi.excluded = isExcluded;

		spi.pid = processInfo.pid;
		spi.oomValue = getOomInfo().priority;
		spi.importance = processInfo.importance;
		spi.cpuTime = getStat().getCpuTimeMs();
		spi.timeSinceStarted = getStat().getStartTime();

		spi.rssMemory = getRssMemory();
		spi.sharedMemory = getResidentSharedMemory();
		spi.effectiveMemory = getResidentNonSharedMemory();

		return spi;
	}

	public ProcessInfo.StatInfo.Stat getStat() {
		if (stat == null)
			loadStat();
		return stat;
	}

	public ProcessInfo.StatmInfo.Statm getStatm() {
		if (statm == null)
			loadStatm();
		return statm;
	}

	public ProcessInfo.ProcessStatus.Status getStatus() {
		if (status == null)
			loadStatus();
		return status;
	}

	public ProcessInfo.TaskInfo getTaskInfo() {
		if (taskInfo == null)
			loadTaskInfo();
		return taskInfo;
	}

	public String getUss(Context context, ActivityManager mAM) {
		return formatFileSize(context, getUssMemory(mAM));
	}

	/**
	 * Uses total private dirty pages as the unique set size, scaled from kilobytes to bytes like
	 * the PSS figure.
	 */
	public long getUssMemory(ActivityManager mAM) {
		Debug.MemoryInfo memoryInfo = getMemoryInfo(mAM);
		if (memoryInfo != null)
			return memoryInfo.getTotalPrivateDirty() * 1024;
		return 0;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public Drawable loadIcon(Context context) {
		// The shared icon cache is checked first; only on a miss is the package looked up.
		Drawable tempIcon = AppIconCache.sAppIconCache.get(context, packageName);
		if (tempIcon != null) {
			icon = tempIcon;
		} else {
			// Shares the one-time lookup flag with loadLabel and loadPackageInfo, so whichever
			// runs first decides packageInfo for the others.
			if (!loadedPackageInfo) {
				loadedPackageInfo = true;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					// package does not exist
				}
			}
			if (packageInfo == null) {
				// A process with no installed package gets the default app icon.
				icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
			} else {
				icon = AppIcon.loadAppIcon(context.getResources(), context.getPackageManager(), packageInfo.applicationInfo);
			}
		}
		return icon;
	}

	public String loadLabel(PackageManager pm) {
		if (!loadedPackageInfo) {
			loadedPackageInfo = true;
			try {
				packageInfo = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				// package does not exist
			}
		}
		if (packageInfo != null) {
			appName = packageInfo.applicationInfo.loadLabel(pm).toString();
			// Keeps the process suffix with its colon so that several processes of one app differ,
			// e.g. label "Example" and process "com.example.app:remote" give "Example:remote".
			if (processName.contains(":")) {
				appName += processName.substring(processName.lastIndexOf(":"));
			}
		} else {
			// no package exists with given name
			appName = processName;
		}
		return appName;
	}

	public void loadOomInfo() {
		oomInfo = ProcessInfo.OomPriority.getOomInfo(processInfo);
	}

	/**
	 * Unlike the getters, this always queries again and overwrites packageInfo; on a failed lookup
	 * the previous value is left in place.
	 */
	public PackageInfo loadPackageInfo(PackageManager pm, int flags) {
		loadedPackageInfo = true;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}

	public void loadStat() {
		stat = ProcessInfo.StatInfo.getStat(processInfo.pid);
	}

	public void loadStatm() {
		statm = ProcessInfo.StatmInfo.getStatm(processInfo.pid);
	}

	public void loadStatus() {
		status = ProcessInfo.ProcessStatus.getStatusInfo(processInfo);
	}

	/**
	 * Takes stat, statm, oom and status from one snapshot, replacing any values loaded separately
	 * earlier.
	 */
	public void loadTaskInfo() {
		taskInfo = ProcessInfo.getTaskInfo(processInfo);
		stat = taskInfo.stat;
		statm = taskInfo.statm;
		oomInfo = taskInfo.oomInfo;
		status = taskInfo.status;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setMemoryInfo(Debug.MemoryInfo memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public void setOomInfo(ProcessInfo.OomPriority.OomInfo oomInfo) {
		this.oomInfo = oomInfo;
	}

	public void setPackageInfo(android.content.pm.PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setStat(ProcessInfo.StatInfo.Stat stat) {
		this.stat = stat;
	}

	public void setStatm(ProcessInfo.StatmInfo.Statm statm) {
		this.statm = statm;
	}

	public void setStatus(ProcessInfo.ProcessStatus.Status status) {
		this.status = status;
	}

	/**
	 * Like loadTaskInfo, this replaces the four cached procfs fields with the snapshot's values;
	 * taskInfo must not be null.
	 */
	public void setTaskInfo(ProcessInfo.TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
		stat = taskInfo.stat;
		statm = taskInfo.statm;
		status = taskInfo.status;
		oomInfo = taskInfo.oomInfo;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flags 0 is passed for each nested parcelable; this order must match createFromParcel
		// read for read.
		dest.writeParcelable(processInfo, 0);
		dest.writeString(packageName);
		dest.writeString(processName);
		dest.writeParcelable(processType, 0);
		dest.writeInt(isSystemProcess ? 1 : 0);
		dest.writeInt(isActiveApp ? 1 : 0);
		dest.writeInt(isService ? 1 : 0);
		dest.writeInt(isChecked ? 1 : 0);
		dest.writeInt(isExcluded ? 1 : 0);
		dest.writeParcelable(runningServiceInfo, 0);
		dest.writeParcelable(runningTaskInfo, 0);
		dest.writeParcelable(memoryInfo, 0);
		dest.writeString(appName);
		dest.writeParcelable(packageInfo, 0);
		dest.writeParcelable(taskInfo, 0);
		dest.writeParcelable(stat, 0);
		dest.writeParcelable(statm, 0);
		dest.writeParcelable(status, 0);
		dest.writeParcelable(oomInfo, 0);
	}

}
