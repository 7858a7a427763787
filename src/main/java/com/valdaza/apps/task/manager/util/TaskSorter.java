/*
 * Reorders a list of Task objects in place according to a SortType, as called from
 * TaskLoader.getTasks. sort maps each SortType either to Collections.sort with one of the three
 * comparators (name, PSS, RSS) or to a grouping method (process type, importance, OOM group). Each
 * grouping method first sorts by app name ascending, copies the list, clears it, then re-adds
 * tasks group by group in a fixed order, so tasks inside one group stay alphabetical. Each
 * comparator fixes its direction and any system service at construction and reads them on every
 * comparison.
 */
package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valdaza.apps.task.manager.types.ProcessType;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.ProcessInfo.OomPriority.OomGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskSorter {

	/**
	 * Used internally to tell comparators and grouping methods which way to order; SortType
	 * carries the direction in its own constant names.
	 */
	public static enum SortDirection {

		ASCENDING, DESCENDING

	}

	public static enum SortType {

		NAME_ASCENDING, NAME_DESCENDING, PSS_SIZE_ASCENDING, PSS_SIZE_DESCENDING, RSS_SIZE_ASCENDING, RSS_SIZE_DESCENDING, PROCESS_TYPE_ASCENDING, PROCESS_TYPE_DESCENDING, IMPORTANCE_LEVEL_ASCENDING, IMPORTANCE_LEVEL_DESCENDING, OOM_GROUP_ASCENDING, OOM_GROUP_DESCENDING

	}

	public static final SortType DEFAULT_SORT_TYPE = SortType.PROCESS_TYPE_ASCENDING;

	/**
	 * Only the six *_ASCENDING constants return true; every descending constant falls to the
	 * default and returns false, and a null sortType throws NullPointerException at the switch.
	 */
	public static boolean isSortTypeAscending(SortType sortType) {
		switch (sortType) {
		case NAME_ASCENDING:
		case PSS_SIZE_ASCENDING:
		case RSS_SIZE_ASCENDING:
		case PROCESS_TYPE_ASCENDING:
		case IMPORTANCE_LEVEL_ASCENDING:
		case OOM_GROUP_ASCENDING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The list is modified in place and nothing is returned, so callers keep using the same list
	 * reference.
	 */
	public static void sort(Context context, List<Task> taskList, SortType sortType) {
		switch (sortType) {
		case NAME_ASCENDING:
			Collections.sort(taskList,
					new TaskNameComparator(context.getPackageManager(), SortDirection.ASCENDING));
			break;
		case NAME_DESCENDING:
			Collections.sort(taskList, new TaskNameComparator(context.getPackageManager(),
					SortDirection.DESCENDING));
			break;
		// The braces give each PSS case its own scope, letting both cases declare a local named
		// activityManager.
		case PSS_SIZE_ASCENDING: {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			Collections.sort(taskList,
					new PssSizeComparator(activityManager, SortDirection.ASCENDING));
		}
			break;
		case PSS_SIZE_DESCENDING: {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			Collections.sort(taskList,
					new PssSizeComparator(activityManager, SortDirection.DESCENDING));
		}
			break;
		case RSS_SIZE_ASCENDING:
			Collections.sort(taskList, new RssSizeComparator(SortDirection.ASCENDING));
			break;
		case RSS_SIZE_DESCENDING:
			Collections.sort(taskList, new RssSizeComparator(SortDirection.DESCENDING));
			break;
		case PROCESS_TYPE_ASCENDING:
			sortByProcessType(context, taskList, SortDirection.ASCENDING);
			break;
		case PROCESS_TYPE_DESCENDING:
			sortByProcessType(context, taskList, SortDirection.DESCENDING);
			break;
		case IMPORTANCE_LEVEL_ASCENDING:
			sortByImportance(context.getPackageManager(), taskList, SortDirection.ASCENDING);
			break;
		case IMPORTANCE_LEVEL_DESCENDING:
			sortByImportance(context.getPackageManager(), taskList, SortDirection.DESCENDING);
			break;
		case OOM_GROUP_ASCENDING:
			sortByOomGroup(context, taskList, SortDirection.ASCENDING);
			break;
		case OOM_GROUP_DESCENDING:
			sortByOomGroup(context, taskList, SortDirection.DESCENDING);
			break;
		}
	}

	/**
	 * For example, tasks named Alpha (background) and Beta (foreground) come out Beta, Alpha when
	 * ascending and Alpha, Beta when descending.
	 */
	public static void sortByImportance(PackageManager packageManager, List<Task> taskList,
			SortDirection sortDirection) {
		// Sorting by name first is what orders tasks within one importance value, because the
		// loops below walk listCopy in its current order.
		Collections.sort(taskList,
				new TaskNameComparator(packageManager, SortDirection.ASCENDING));
		List<Task> listCopy = new ArrayList<Task>();
		listCopy.addAll(taskList);
		// The copy keeps the name-sorted tasks while the original list is emptied and refilled
		// with the grouped result.
		taskList.clear();
		int[] importanceOrder = null;
		if (sortDirection == SortDirection.ASCENDING) {
			importanceOrder = new int[] {
					RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
					RunningAppProcessInfo.IMPORTANCE_VISIBLE,
					RunningAppProcessInfo.IMPORTANCE_SERVICE,
					RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
					RunningAppProcessInfo.IMPORTANCE_EMPTY
			};
		} else {
			importanceOrder = new int[] {
					RunningAppProcessInfo.IMPORTANCE_EMPTY,
					RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
					RunningAppProcessInfo.IMPORTANCE_SERVICE,
					RunningAppProcessInfo.IMPORTANCE_VISIBLE,
					RunningAppProcessInfo.IMPORTANCE_FOREGROUND
			};
		}
		// Tasks whose importance is none of these five values are appended after them, by name.
		// Each task is added at most once, because each has one importance.
		for (int importance : importanceOrder) {
			for (Task task : listCopy) {
				if (task.processInfo.importance == importance) {
					taskList.add(task);
				}
			}
		}
		for (Task task : listCopy) {
			if (!containsImportance(importanceOrder, task.processInfo.importance)) {
				taskList.add(task);
			}
		}
	}

	/**
	 * Linear scan over the five listed importance values.
	 */
	private static boolean containsImportance(int[] importanceOrder, int importance) {
		for (int listed : importanceOrder) {
			if (listed == importance) {
				return true;
			}
		}
		return false;
	}

	public static void sortByOomGroup(Context context, List<Task> taskList,
			SortDirection sortDirection) {
		// Name order here becomes the order inside each OOM group.
		Collections.sort(taskList,
				new TaskNameComparator(context.getPackageManager(), SortDirection.ASCENDING));
		List<Task> listCopy = new ArrayList<Task>();
		listCopy.addAll(taskList);
		taskList.clear();
		OomGroup[] oomGroupOrder = null;
		if (sortDirection == SortDirection.ASCENDING) {
			oomGroupOrder = new OomGroup[] {
					OomGroup.EXCLUDED_APPLICATION, OomGroup.FOREGROUND_APPLICATION,
					OomGroup.VISIBLE_APPLICATION, OomGroup.SECONDARY_SERVER,
					OomGroup.HIDDEN_APPLICATION, OomGroup.CONTENT_PROVIDER, OomGroup.EMPTY_APPLICATION
			};
		} else {
			oomGroupOrder = new OomGroup[] {
					OomGroup.EMPTY_APPLICATION, OomGroup.CONTENT_PROVIDER, OomGroup.HIDDEN_APPLICATION,
					OomGroup.SECONDARY_SERVER, OomGroup.VISIBLE_APPLICATION,
					OomGroup.FOREGROUND_APPLICATION, OomGroup.EXCLUDED_APPLICATION
			};
		}
		// Each pass scans the whole copy for one group, so the work is groups times tasks, such as
		// 7 × 50 = 350 checks for 50 tasks, and getOomInfo is called on every check.
		for (OomGroup oomGroup : oomGroupOrder) {
			for (Task task : listCopy) {
				if (task.getOomInfo().oomGroup == oomGroup) {
					taskList.add(task);
				}
			}
		}
	}

	/**
	 * For example, name-sorted tasks A (Service), B (Active_Application) and C (Service) come out
	 * B, A, C when ascending and A, C, B when descending.
	 */
	public static void sortByProcessType(Context context, List<Task> taskList,
			SortDirection sortDirection) {
		Collections.sort(taskList,
				new TaskNameComparator(context.getPackageManager(), SortDirection.ASCENDING));
		List<Task> listCopy = new ArrayList<Task>();
		listCopy.addAll(taskList);
		taskList.clear();
		ProcessType[] typeOrder = null;
		if (sortDirection == SortDirection.ASCENDING) {
			typeOrder = new ProcessType[] {
					ProcessType.Active_Application, ProcessType.Service,
					ProcessType.Inactive_Application, ProcessType.System_Process
			};
		} else {
			typeOrder = new ProcessType[] {
					ProcessType.System_Process, ProcessType.Inactive_Application,
					ProcessType.Service, ProcessType.Active_Application
			};
		}
		// Tasks are matched by reference equality on the enum, which is exact for enum constants.
		for (ProcessType type : typeOrder) {
			for (Task task : listCopy) {
				if (task.processType == type) {
					taskList.add(task);
				}
			}
		}
	}

	public static class PssSizeComparator implements Comparator<Task> {

		/**
		 * Overwritten by the constructor, so the initial value never takes effect for built
		 * instances.
		 */
		private boolean ascending = true;
		private ActivityManager acivityManager = null;

		public PssSizeComparator(ActivityManager activityManager, SortDirection sortDirection) {
			ascending = sortDirection == SortDirection.ASCENDING;
			this.acivityManager = activityManager;
		}

		@Override
		public int compare(Task object1, Task object2) {
			// The starting -1 is always replaced, since exactly one of the three comparisons on
			// two longs holds.
			int returnInt = -1;
			// Both sizes are fetched afresh on every comparison, so one task is asked for its size
			// once per comparison it takes part in.
			long size1 = object1.getPssMemory(acivityManager);
			long size2 = object2.getPssMemory(acivityManager);
			if (size1 < size2) {
				// Descending is produced by swapping the signs, so equal sizes still return 0 and
				// the sort stays stable for ties.
				returnInt = ascending ? -1 : 1;
			} else if (size1 > size2) {
				returnInt = ascending ? 1 : -1;
			} else if (size1 == size2) {
				returnInt = 0;
			}
			return returnInt;
		}
	}

	public static class RssSizeComparator implements Comparator<Task> {

		private boolean ascending = true;

		public RssSizeComparator(SortDirection sortDirection) {
			ascending = sortDirection == SortDirection.ASCENDING;
		}

		@Override
		public int compare(Task object1, Task object2) {
			int returnInt = -1;
			// Same pattern as the PSS comparator, but the size comes from the task itself and
			// needs no ActivityManager.
			long size1 = object1.getResidentNonSharedMemory();
			long size2 = object2.getResidentNonSharedMemory();
			if (size1 < size2) {
				returnInt = ascending ? -1 : 1;
			} else if (size1 > size2) {
				returnInt = ascending ? 1 : -1;
			} else if (size1 == size2) {
				returnInt = 0;
			}
			return returnInt;
		}
	}

	public static class TaskNameComparator implements Comparator<Task> {

		private boolean ascending = true;
		private PackageManager packageManager = null;

		public TaskNameComparator(PackageManager packageManager, SortDirection sortDirection) {
			ascending = sortDirection == SortDirection.ASCENDING;
			this.packageManager = packageManager;
		}

		@Override
		public int compare(Task object1, Task object2) {
			String name1 = object1.getAppName(packageManager);
			String name2 = object2.getAppName(packageManager);
			// Descending swaps the operands instead of negating the result; comparison ignores
			// case, so "apple" sorts before "Banana" when ascending.
			return (ascending ? name1.compareToIgnoreCase(name2) : name2.compareToIgnoreCase(name1));
		}

	}

}
