/*
 * Fills the storage and process parts of an app details layout held by BaseData. load asks
 * AppStats for the package's sizes, and its callback writes four formatted sizes and draws a pie
 * chart from the same numbers. loadProcessInfo reveals the process section and hands it to
 * ProcessDetails over the same root view.
 */
package com.valdaza.apps.app.manager.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.util.AppStats;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.theme.BaseData;
import com.valdaza.apps.theme.ThemeUtil;

/**
 * The storage an app takes (code, data, cache and their total, with a pie chart) and, when it
 * runs, its process.
 */
public class AppDetails extends BaseData {

	/**
	 * Slice colours of the pie chart, in the order code, data, cache.
	 */
	private static final int COLOR_CODE = 0xFF0099CC;
	private static final int COLOR_DATA = 0xFF99CC00;
	private static final int COLOR_CACHE = 0xFFFFBB33;

	public AppDetails(Context context, ViewGroup root) {
		super(context, root);
	}

	public void load(PackageInfo pi) {
		new AppStats(mContext, pi.applicationInfo, new AppStats.PackageStatsListener() {
			@Override
			public void onComplete(ApplicationInfo info, PackageStats stats, boolean success) {
				// External data and cache sizes are folded into data and cache, so the total row
				// is exactly the sum of the three rows above it.
				long code = stats.codeSize;
				long data = stats.dataSize + stats.externalDataSize;
				long cache = stats.cacheSize + stats.externalCacheSize;
				setSize(R.id.value_code_size, R.string.size_code, code);
				setSize(R.id.value_data_size, R.string.size_data, data);
				setSize(R.id.value_cache_size, R.string.size_cache, cache);
				setSize(R.id.value_total_size, R.string.size_total, code + data + cache);
				drawPieChart(code, data, cache);
			}
		}).loadStats();
	}

	private void setSize(int viewId, int stringId, long size) {
		((TextView) findViewById(viewId)).setText(mContext.getString(stringId,
				Formatter.formatFileSize(mContext, size)));
	}

	private void drawPieChart(long code, long data, long cache) {
		// The chart is a 96 dp square. Slices start at -90 degrees, the top, and go clockwise.
		// With code 30, data 60 and cache 10 bytes, the total is 100 and the sweeps are 108, 216
		// and 36 degrees.
		int size = ThemeUtil.dpToPx(96, mContext);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF bounds = new RectF(0, 0, size, size);
		// The floor of 1 avoids dividing by zero when all three sizes are 0. In that case every
		// sweep is 0 and the bitmap stays transparent.
		long total = Math.max(code + data + cache, 1);
		float start = -90;
		long[] parts = { code, data, cache };
		int[] colors = { COLOR_CODE, COLOR_DATA, COLOR_CACHE };
		for (int i = 0; i < parts.length; i++) {
			float sweep = 360f * parts[i] / total;
			paint.setColor(colors[i]);
			canvas.drawArc(bounds, start, sweep, true, paint);
			start += sweep;
		}
		((ImageView) findViewById(R.id.pie_chart)).setImageBitmap(bitmap);
	}

	public void moveStorageTableBelowPieChart() {
		((LinearLayout) findViewById(R.id.storage_layout)).setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * The section is made visible first, and then ProcessDetails fills it. Passing true also asks
	 * for its full set of details.
	 */
	public void loadProcessInfo(Task task, boolean showAllDetails) {
		findViewById(R.id.process_info_layout).setVisibility(View.VISIBLE);
		ProcessDetails details = new ProcessDetails(mContext, mRootView);
		details.setProcessInfo(task);
		if (showAllDetails) details.showAllDetails();
	}
}
