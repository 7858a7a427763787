package com.valdaza.apps.task.manager.util;

import static com.valdaza.apps.task.manager.util.TaskSorter.DEFAULT_SORT_TYPE;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskSorter.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TaskLoader {

	public interface OnLoadingTasksListener {

		public void onFinished(List<Task> tasks);

		public void onProcessingTasks(int taskAmount);

		public void onStart();

		public void onTaskAdded(int taskAmount, int index, Task task);

	}

	/**
	 * The constructor also fills this field when it is still null, so getInstance() can return a
	 * loader built directly rather than through itself.
	 */
	private static volatile TaskLoader instance = null;
	/**
	 * Always the most recently constructed loader; getTaskLoader() prefers it over the singleton
	 * instance.
	 */
	private static TaskLoader theTaskLoader;

	/** A constant String that represents the default task list identifier */
	public static final String DEFAULT_TASK_LIST_KEY = "main_task_list";

	/**
	 * A constant String that represents the task list identifier used to
	 * identify the ignore list
	 */
	public static final String KEY_IGNORE_LIST = "__task_ignore_list";

	/**
	 * Created when the class is first loaded, so it is bound to the looper of that thread, and
	 * every listener callback runs there.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Returns the RunningServiceInfo of the specific package. If it is not
	 * found (or the app is not running), null is returned.
	 */
	public static ActivityManager.RunningServiceInfo getRunningServiceInfo(
			List<ActivityManager.RunningServiceInfo> services, String packageName) {
		for (ActivityManager.RunningServiceInfo service : services) {
			if (packageName.equals(service.service.getPackageName())) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Returns the RunningTaskInfo of the specific package. If it is not found
	 * (or the app is not running), null is returned.
	 */
	public static ActivityManager.RunningTaskInfo getRunningTaskInfo(
			List<ActivityManager.RunningTaskInfo> applications, String packageName) {
		for (ActivityManager.RunningTaskInfo application : applications) {
			if (packageName.equals(application.baseActivity.getPackageName())) {
				return application;
			}
		}
		return null;
	}

	/**
	 * Searches for a task on the task list cache. Returns null if not found.
	 * 
	 * @param packageName
	 *            The package name to search for.
	 * 
	 * @return Task from cache task list, null if not found.
	 */
	public static Task getTaskFromList(String packageName) {
		// Returns null when no loader exists or no list has been loaded, so callers cannot tell
		// "not running" apart from "not loaded yet".
		TaskLoader taskLoader = getTaskLoader();
		if (taskLoader != null && taskLoader.mTaskList != null) {
			for (Task task : taskLoader.mTaskList) {
				if (task.processName.equals(packageName)) {
					return task;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the current instance of TaskLoader, null if not initialized.
	 * 
	 * @return the current instance of TaskLoader, null if not initialized.
	 */
	public static TaskLoader getTaskLoader() {
		// The newest constructed loader wins over the singleton; the result is null only when no
		// TaskLoader has ever been built.
		return TaskLoader.theTaskLoader != null ? TaskLoader.theTaskLoader : TaskLoader.instance != null ? TaskLoader.instance
				: null;
	}

	/**
	 * Returns true if the specific package is the base activity package of one
	 * of the given running tasks.
	 */
	public static boolean isActiveApplication(
			List<ActivityManager.RunningTaskInfo> applications, String packageName) {
		for (ActivityManager.RunningTaskInfo application : applications) {
			if (packageName.equals(application.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks task list cache for specific task with specific package. Returns
	 * true if found, false if not.
	 * 
	 * @param packageName
	 *            Package to search for.
	 * @return True if task in task list cache, false if not.
	 */
	public static boolean isProcessRunning(String packageName) {
		// Checks the cached list from the last getTasks() call, not the live system state.
		TaskLoader taskLoader = getTaskLoader();
		if (taskLoader != null && taskLoader.mTaskList != null) {
			for (Task task : taskLoader.mTaskList) {
				if (task.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if the specified package is a running service.
	 */
	public static boolean isService(
			List<ActivityManager.RunningServiceInfo> mRunningServices, String packageName) {
		for (ActivityManager.RunningServiceInfo service : mRunningServices) {
			if (packageName.equals(service.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}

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

	public TaskLoader(Context context) {
		mContext = context;
		// Every construction replaces the loader that the static lookups use, even when
		// getInstance() would return a different object.
		setTheTaskLoader(this);
	}

	private ActivityManager mActivityManager;

	public List<String> mIgnoreList;

	public List<RunningAppProcessInfo> mRunningProcesses;

	public List<RunningServiceInfo> mServices;

	public List<RunningTaskInfo> mRunningTasks;

	private SharedPreferences mSharedPrefs;

	public List<Task> mTaskList;

	private Context mContext;

	/**
	 * Returns instance of current TaskLoader if there is already one started,
	 * otherwise, it creates a new instance.
	 * 
	 * @param context
	 *            Application context. (i.e getApplicationContext())
	 * 
	 * @return instance of TaskLoader
	 */
	public static TaskLoader getInstance(Context context) {
		// Double-checked locking; the volatile field makes the second check see a loader that was
		// fully built on another thread.
		if (instance == null) {
			synchronized (TaskLoader.class) {
				if (instance == null) {
					instance = new TaskLoader(context);
				}
			}
		}
		return instance;
	}

	public ActivityManager getActivityManager() {
		if (mActivityManager == null) {
			// Created on first use and reused afterwards.
			mActivityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
		}
		return mActivityManager;
	}

	public List<String> getIgnoreList() {
		// Loaded only once; call loadIgnoreList() to pick up later preference changes.
		if (mIgnoreList == null) {
			loadIgnoreList();
		}
		return mIgnoreList;
	}

	public List<String> getIgnoreList(String taskListKey) {
		List<String> ignoreList = new ArrayList<String>();
		// Null when nothing is stored, which gives an empty list; the entries are sorted.
		String[] ignoreListArray = getIgnoreListArray(taskListKey);
		if (ignoreListArray != null) {
			ignoreList.addAll(Arrays.asList(ignoreListArray));
		}
		Collections.sort(ignoreList);
		return ignoreList;
	}

	/**
	 * Returns a string array list of the ignore list for a specific task list
	 * id.
	 * 
	 * @param taskListKey
	 *            The task list id to get the ignore list from.
	 * 
	 * @return An array of the ignore list.
	 */
	public String[] getIgnoreListArray(String taskListKey) {
		// The suffix matches KEY_IGNORE_LIST, so the default key reads
		// "main_task_list__task_ignore_list". The value is a single ';'-separated string.
		String ignoreList = getSharedPreferences().getString(taskListKey + "__task_ignore_list",
				null);
		if (ignoreList != null) {
			// An empty stored string splits into one empty entry, not into an empty array.
			return ignoreList.split(";");
		}
		return null;
	}

	public List<RunningAppProcessInfo> getRunningProcesses() {
		if (mRunningProcesses == null) {
			loadRunningProcesses();
		}
		return mRunningProcesses;
	}

	public List<RunningServiceInfo> getRunningServices() {
		if (mServices == null) {
			loadRunningServices();
		}
		return mServices;
	}

	public List<RunningTaskInfo> getRunningTasks() {
		if (mRunningTasks == null) {
			loadRunningTasks();
		}
		return mRunningTasks;
	}

	public SharedPreferences getSharedPreferences() {
		if (mSharedPrefs == null) {
			mSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
		}
		return mSharedPrefs;
	}

	public List<Task> getTasks() {
		return getTasks(false, DEFAULT_SORT_TYPE, null);
	}

	public List<Task> getTasks(OnLoadingTasksListener onLoadingTasksListener) {
		return getTasks(false, DEFAULT_SORT_TYPE, onLoadingTasksListener);
	}

	public List<Task> getTasks(SortType sortType) {
		return getTasks(false, sortType, null);
	}

	public List<Task> getTasks(SortType sortType, OnLoadingTasksListener onLoadingTasksListener) {
		return getTasks(false, sortType, onLoadingTasksListener);
	}

	/**
	 * Return a list of the running tasks. This also allows an optional
	 * OnLoadingListener callback, whose methods are posted to the handler.
	 * 
	 * @param excludeSystem
	 *            Passed on to each created Task.
	 * @param sortType
	 *            The {@link SortType} to sort the list.
	 * @param onLoadingTasksListener
	 *            An OnLoadingListener callback, null to ignore.
	 * 
	 * @return A list of running tasks.
	 */
	public List<Task> getTasks(boolean excludeSystem, SortType sortType,
			OnLoadingTasksListener onLoadingTasksListener) {
		// Callbacks are only posted, so they run after this method returns when it is called on
		// the handler's own thread.
		onStart(onLoadingTasksListener);
		List<Task> taskList = new ArrayList<Task>();
		// All three system lists are loaded again on every call, replacing the cached fields.
		List<RunningTaskInfo> tasks = loadRunningTasks();
		List<RunningServiceInfo> services = loadRunningServices();
		List<RunningAppProcessInfo> procs = loadRunningProcesses();
		int procSize = procs.size();
		List<String> ignoreList = loadIgnoreList();
		onProcessingTasks(onLoadingTasksListener, procSize);
		for (int i = 0; i < procSize; i++) {
			RunningAppProcessInfo proc = procs.get(i);
			RunningServiceInfo serviceInfo = getRunningServiceInfo(services,
					proc.processName);
			RunningTaskInfo appInfo = getRunningTaskInfo(tasks,
					proc.processName);
			// Services and tasks are matched by process name against package name, giving the
			// first match or null.
			Task task = new Task(proc, serviceInfo, appInfo, ignoreList,
					excludeSystem);
			taskList.add(task);
			// The index counts from 1, so the final onTaskAdded reports index == taskAmount.
			onTaskAdded(onLoadingTasksListener, procSize, (i + 1), task);
		}
		// Tasks are sorted only after every onTaskAdded has been posted, so those callbacks see
		// the tasks in process order, not sorted order.
		TaskSorter.sort(mContext, taskList, sortType);
		onFinished(onLoadingTasksListener, taskList);
		// The cache is replaced only after sorting, so the static lookups never see a list that is
		// only partly built.
		this.mTaskList = taskList;
		return taskList;
	}

	/**
	 * Returns the cached task list, loading it with {@link #getTasks()} if
	 * nothing is cached yet.
	 * 
	 * @return The cached list of running tasks.
	 */
	public List<Task> getTasksList() {
		if (mTaskList == null) {
			// The list is loaded unsorted-by-choice using the default sort type and no listener;
			// it is not refreshed afterwards.
			mTaskList = getTasks();
		}
		return mTaskList;
	}

	public boolean isTasksListEmpty() {
		return (mTaskList == null || mTaskList.isEmpty());
	}

	/**
	 * Loads the default ignore list, which is also used by
	 * getTasks(boolean, SortType, OnLoadingTasksListener).
	 * 
	 * @return The default ignore list loaded.
	 */
	public List<String> loadIgnoreList() {
		mIgnoreList = getIgnoreList(DEFAULT_TASK_LIST_KEY);
		return mIgnoreList;
	}

	public List<RunningAppProcessInfo> loadRunningProcesses() {
		mRunningProcesses = getActivityManager().getRunningAppProcesses();
		return mRunningProcesses;
	}

	public List<RunningServiceInfo> loadRunningServices() {
		// Integer.MAX_VALUE asks for every running service with no cap.
		mServices = getActivityManager().getRunningServices(Integer.MAX_VALUE);
		return mServices;
	}

	/**
	 * Gets a list of the current running tasks on the device, leaving out
	 * tasks without running activities.
	 */
	public List<RunningTaskInfo> loadRunningTasks() {
		// The list returned by the system is changed in place.
		mRunningTasks = getActivityManager().getRunningTasks(Integer.MAX_VALUE);
		Iterator<RunningTaskInfo> iterator = mRunningTasks.iterator();
		while (iterator.hasNext()) {
			// A task whose numRunning is zero has no running activities, so it is dropped.
			if (iterator.next().numRunning == 0) {
				iterator.remove();
			}
		}
		return mRunningTasks;
	}

	/**
	 * Sets the current instance of TaskLoader. This is so that we keep track of
	 * the current instance. The singleton instance is also set if none exists
	 * yet.
	 */
	private void setTheTaskLoader(TaskLoader taskLoader) {
		TaskLoader.theTaskLoader = taskLoader;
		// Only the first loader becomes the singleton; later ones only replace theTaskLoader.
		if (TaskLoader.instance == null) {
			TaskLoader.instance = taskLoader;
		}
	}

	private void onFinished(final OnLoadingTasksListener onLoadingTasksListener,
			final List<Task> taskList) {
		if (onLoadingTasksListener != null) {
			// The listener and the list are captured in the Runnable; the same list object later
			// becomes mTaskList.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoadingTasksListener.onFinished(taskList);
				}
			});
		}
	}

	private void onProcessingTasks(final OnLoadingTasksListener onLoadingTasksListener,
			final int taskAmount) {
		if (onLoadingTasksListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoadingTasksListener.onProcessingTasks(taskAmount);
				}
			});
		}
	}

	private void onStart(final OnLoadingTasksListener onLoadingTasksListener) {
		if (onLoadingTasksListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoadingTasksListener.onStart();
				}
			});
		}
	}

	private void onTaskAdded(final OnLoadingTasksListener onLoadingTasksListener,
			final int taskAmount, final int index, final Task task) {
		if (onLoadingTasksListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoadingTasksListener.onTaskAdded(taskAmount, index, task);
				}
			});
		}
	}

}
