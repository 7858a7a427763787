/*
 * Fills a panel of twelve process fields from a Task: type, exclusion, name, pid, OOM group and
 * value, importance, CPU time, time since start and three memory sizes. Memory values are
 * formatted as file sizes and times by convertMillisToTime. It then applies the regular typeface
 * to the row layouts and the thin one to the values. Its "show more" view calls showAllDetails,
 * which makes eight of those rows visible and hides the trigger.
 */
package com.valdaza.apps.app.manager.info;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.ProcessInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatInfo.Stat;
import com.valdaza.apps.theme.BaseData;
import com.valdaza.apps.theme.ThemeUtil;

public class ProcessDetails extends BaseData {

	/**
	 * Uses the root of the activity's content view as the panel's root view.
	 */
	public ProcessDetails(Activity context) {
		this(context, ((ViewGroup) context.findViewById(android.R.id.content).getRootView()));
	}

	public ProcessDetails(Context context, ViewGroup rootView) {
		super(context, rootView);
	}

	/**
	 * Formats milliseconds as "Xh Ym Zs", leaving out zero hours and zero minutes. Seconds are
	 * always shown. For example, 3,725,000 ms gives "1h 2m 5s", 3,605,000 gives "1h 5s" and 5,000
	 * gives "5s". Hours are not capped, so whole days are counted as hours.
	 */
	private static String convertMillisToTime(long time) {

        // Each part is computed from the total milliseconds, so minutes and seconds wrap at 60
        // while hours keep growing.
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) (time / (1000 * 60) % 60);
        int hours = (int) (time / (1000 * 60 * 60));

        String formattedTime = "";
        if (hours != 0)
        	formattedTime += String.format("%dh", hours);
        if (minutes != 0) {
        	if (formattedTime.length() != 0)
        		formattedTime += " ";
        	formattedTime += String.format("%dm", minutes);
        }
        // A space is added only when hours or minutes came before, so the result never starts with
        // a space.
        if (formattedTime.length() != 0)
        	formattedTime += " ";
        formattedTime += String.format("%ds", seconds);
        return formattedTime;

	}

	public void setProcessInfo(Task taskInfo) {

		TextView value_process_type = (TextView) this.findViewById(R.id.value_process_type);
		TextView value_excluded = (TextView) this.findViewById(R.id.value_excluded);
		TextView value_process_name = (TextView) this.findViewById(R.id.value_process_name);
		TextView value_pid = (TextView) this.findViewById(R.id.value_pid);
		TextView value_oom_group = (TextView) this.findViewById(R.id.value_oom_group);
		TextView value_oom_value = (TextView) this.findViewById(R.id.value_oom_value);
		TextView value_importance = (TextView) this.findViewById(R.id.value_importance);
		TextView value_cpu_time = (TextView) this.findViewById(R.id.value_cpu_time);
		TextView value_time_since_start = (TextView) this.findViewById(R.id.value_time_since_start);
		TextView value_rss_memory = (TextView) this.findViewById(R.id.value_rss_memory);
		TextView value_shared_memory = (TextView) this.findViewById(R.id.value_shared_memory);
		TextView value_effective_memory = (TextView) this.findViewById(R.id.value_effective_memory);

		value_process_type.setText(taskInfo.processType.getName(mContext));
		// The localized yes or no text is shown in upper case.
		value_excluded.setText(getString(taskInfo.isExcluded ? R.string.db_yes : R.string.db_no).toUpperCase());
		value_process_name.setText(taskInfo.processName);
		value_pid.setText(String.valueOf(taskInfo.processInfo.pid));
		value_oom_group.setText(taskInfo.getOomInfo().oomGroup.getName(mContext));
		value_oom_value.setText(String.valueOf(taskInfo.getOomInfo().priority));
		value_importance.setText(ProcessInfo.getImportanceLevelName(mContext, taskInfo.processInfo.importance));
		value_rss_memory.setText(Formatter.formatFileSize(mContext, taskInfo.getRssMemory()));
		value_shared_memory.setText(Formatter.formatFileSize(mContext, taskInfo.getResidentSharedMemory()));
		value_effective_memory.setText(Formatter.formatFileSize(mContext, taskInfo.getResidentNonSharedMemory()));
		
		// Without stat data, both CPU time and time since start show "N/A" instead of a formatted
		// time.
		Stat stat = taskInfo.getStat();
		if (stat != null) {
			value_cpu_time.setText(convertMillisToTime(stat.getCpuTimeMs()));
			// Elapsed time is the current wall-clock time minus the stat start time.
			value_time_since_start.setText(convertMillisToTime(System.currentTimeMillis() - stat.getStartTime()));
		} else {
			value_cpu_time.setText("N/A");
			value_time_since_start.setText("N/A");
		}

		// The red text is the only visual cue for an excluded process; the color is set only in
		// this case.
		if (taskInfo.isExcluded)
			value_excluded.setTextColor(Color.RED);
		
		// For theming
		int[] basicLabelIds = new int[] {
				R.id.layout_process_type,
				R.id.layout_excluded,
				R.id.layout_process_name,
				R.id.layout_pid,
				R.id.layout_oom_group,
				R.id.layout_oom_value,
				R.id.layout_importance,
				R.id.layout_cpu_time,
				R.id.layout_time_since_start,
				R.id.layout_rss_memory,
				R.id.layout_shared_memory,
				R.id.layout_effective_memory
		};
		AssetManager am = getAssets();
		Typeface roboto = ThemeUtil.getRobotoRegular(am);
		Typeface robotoThin = ThemeUtil.getRobotoThin(am);
		// Row layouts get the regular typeface and the value fields get the thin one.
		ThemeUtil.setTypeface(mRootView, roboto, basicLabelIds);
		ThemeUtil.setTypeface(robotoThin, value_process_type, value_excluded, value_process_name,
				value_pid, value_oom_group, value_oom_value, value_importance, value_cpu_time,
				value_time_since_start, value_rss_memory, value_shared_memory, value_effective_memory);

		// This view doubles as the button that expands the panel.
		TextView show_more_process_info = (TextView) this.findViewById(R.id.show_more_process_info);
		show_more_process_info.setTypeface(roboto);

		show_more_process_info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAllDetails();
			}

		});

	}
	
	public void showAllDetails() {

		// These are the rows past pid; process type, excluded, name and pid are not in this list.
		int[] ids = new int[] {
				R.id.layout_oom_group, R.id.layout_oom_value, R.id.layout_importance,
				R.id.layout_cpu_time, R.id.layout_time_since_start, R.id.layout_rss_memory,
				R.id.layout_shared_memory, R.id.layout_effective_memory,
		};

		for (int id : ids)
			findViewById(id).setVisibility(View.VISIBLE);

		// The trigger is hidden once every row is visible.
		findViewById(R.id.show_more_process_info).setVisibility(View.GONE);

	}

}
