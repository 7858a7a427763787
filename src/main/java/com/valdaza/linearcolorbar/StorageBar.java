/*
 * Fills a LinearColorBar and three TextViews, all found in a parent layout, with storage or memory
 * figures. The bar type, set in the constructor or by setStorageBarType, chooses the path, the
 * label and a StatFs for that path. updateStorageUsage takes total and free from StatFs, while
 * updateMemoryUsage takes them from MemoryUtil. Both then call setStorageValues, which turns the
 * three counts into bar ratios and formatted text. The last used and free amounts shown are
 * cached, so the text views are only rewritten when a value changes.
 */
package com.valdaza.linearcolorbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaza.apps.R;

/**
 * .setStorageBarType(Internal_Storage_Bar) - create an internal storage bar.<br>
 * .setStorageBarType(External_Storage_Bar) - create an external storage bar.<br>
 * .setStorageBarType(System_Storage_Bar) - create system storage bar.<br>
 * .setStorageBarType(Memory_Storage_Bar) - create memory storage bar.<br>
 * 
 * <p>To set a custom StorageBar use
 * <p>.setStorageBarType(Custom)
 * <p>.setPath(path) to set the path to use.<br>
 * .setLabel(label) to set the label for the bar.<br>
 */
public class StorageBar {

	public static enum StorageBarType {
		Internal_Storage_Bar, External_Storage_Bar, System_Storage_Bar, Memory_Storage_Bar, Custom
	}

	public static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String ANDROID_SYSTEM_DIRECTORY = "/system";
	public static final String DATA_DIRECTORY = "/data";

	/*
	 * Gui variables
	 */
	private Context mContext;
	private TextView mStorageChartLabel;
	private TextView mUsedMemoryText;
	private TextView mFreeMemoryText;
	private LinearColorBar mColorBar;
	/*
	 * Calculation variables
	 */
	private long mLastFreeMemory;
	private long mFreeStorage;
	private long mUsedStorage;
	/**
	 * Together with mLastFreeMemory, this holds the value last written to its text view; -1 marks
	 * that the text was cleared in the empty-total case.
	 */
	private long mLastUsedMemory;
	private long mTotalStorage;
	private String mPath;
	/**
	 * Created by setStorageBarType only for the Internal, External, System and Custom types; the
	 * Memory type leaves it as it was.
	 */
	private StatFs mFileStat;
	private StorageBarType mStorageBarType;

	public StorageBar(Context context, ViewGroup parent, StorageBarType storageBarType) {
		mContext = context;
		// The parent must contain views with these ids, because every later update writes to them.
		mColorBar = (LinearColorBar) parent.findViewById(R.id.storage_color_bar);
		mStorageChartLabel = (TextView) parent.findViewById(R.id.storageChartLabel);
		mUsedMemoryText = (TextView) parent.findViewById(R.id.usedStorageText);
		mFreeMemoryText = (TextView) parent.findViewById(R.id.freeStorageText);
		// Called after the views are looked up, because it sets the label text on
		// mStorageChartLabel.
		setStorageBarType(storageBarType);
	}
	
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi/160, so 4 dp on a 320 dpi screen becomes 8 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	public static int convertDpToPixels(float dp, Context context) {
		// The int cast truncates, so 2.625 px becomes 2.
		return (int) convertDpToPixel(dp, context);
	}
	
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	public static int convertPixelsToDps(float px, Context context) {
		return (int) convertPixelsToDp(px, context);
	}
	
	@SuppressLint("NewApi")
	private String formatFileSize(long size) {
        // Uses the shorter size format on API 5 and later and the full format below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            return Formatter.formatShortFileSize(mContext, size);
        return Formatter.formatFileSize(mContext, size);
	}

	public long getFreeStorage() {
		return mFreeStorage;
	}

	public LinearColorBar getLinearColorBar() {
		return mColorBar;
	}

	public String getPath() {
		return mPath;
	}

	public StorageBarType getStorageBarType() {
		return mStorageBarType;
	}

	public long getTotalStorage() {
		return mTotalStorage;
	}

	public long getUsedStorage() {
		return mUsedStorage;
	}

	public void hideStorageChartLabel() {
		// With the label gone, the top padding shrinks to 5 dp, against the 25 dp that
		// showStorageChartLabel uses to leave room for it.
		final int LEFT = convertDpToPixels(4, mContext);
		final int TOP = convertDpToPixels(5, mContext);
		final int RIGHT = convertDpToPixels(4, mContext);
		final int BOTTOM = convertDpToPixels(1, mContext);
		mStorageChartLabel.setVisibility(View.GONE);
		mColorBar.setPadding(LEFT, TOP, RIGHT, BOTTOM);
	}

	public boolean isStorageChartLabelVisible() {
		return mStorageChartLabel.getVisibility() == View.VISIBLE;
	}

	public void setFreeStorage(long freeStorage) {
		mFreeStorage = freeStorage;
	}

	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	public void setLabel(int labelResourceId) {
		setLabel(mContext.getString(labelResourceId));
	}

	public void setLabel(String label) {
		mStorageChartLabel.setText(label);
	}

	/**
	 * Only the path changes here; updateStorageUsage restats the existing StatFs against it.
	 */
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Sets the bar type and updates the path and label for it
	 */
	public void setStorageBarType(StorageBarType storageBarType) {
		mStorageBarType = storageBarType;
		/*
		 * set proper parameters based on storage chart type
		 */
		switch (mStorageBarType) {
		// Each disk type sets its fixed path and label and builds a StatFs for that path.
		case Internal_Storage_Bar:
			mPath = DATA_DIRECTORY;
			setLabel(R.string.tv_storage_label_internal);
			mFileStat = new StatFs(mPath);
			break;
		case External_Storage_Bar:
			mPath = EXTERNAL_STORAGE_DIRECTORY;
			setLabel(R.string.tv_storage_label_sd);
			mFileStat = new StatFs(mPath);
			break;
		case System_Storage_Bar:
			mPath = ANDROID_SYSTEM_DIRECTORY;
			setLabel(R.string.tv_storage_label_system);
			mFileStat = new StatFs(mPath);
			break;
		// Memory bars set only the label; mPath and mFileStat keep their previous values, and
		// figures come from updateMemoryUsage.
		case Memory_Storage_Bar:
			setLabel(R.string.tv_storage_label_memory);
			break;
		// Custom uses the external storage path and does not touch the label, which is left for
		// the caller to set through setPath and setLabel.
		default:
			mPath = EXTERNAL_STORAGE_DIRECTORY;
			mFileStat = new StatFs(mPath);
			break;
		}
	}
	
	/**
	 * Set the visual values of the storage chart
	 */
	public void setStorageValues() {
		/*
		 * Set values of storage chart
		 */
		if (mTotalStorage > 0) {
			// The first segment is whatever is neither free nor used: with total 100, free 40 and
			// used 25, the ratios are 0.35, 0.25 and 0.40.
			float readRatio = (float) (mTotalStorage - mFreeStorage - mUsedStorage) / (float) mTotalStorage;
			float usedRatio = (float) mUsedStorage / (float) mTotalStorage;
			float freeRatio = (float) mFreeStorage / (float) mTotalStorage;
			mColorBar.setRatios(readRatio, usedRatio, freeRatio);
			/*
			 * Set values of the size text views
			 */
			long newUsedMemory = mTotalStorage - mFreeStorage;
			if (mLastUsedMemory != newUsedMemory) {
				mLastUsedMemory = newUsedMemory;
				String usedStorageStr = this.formatFileSize(newUsedMemory);
				mUsedMemoryText.setText(mContext.getString(R.string.tv_used, usedStorageStr));
			}
			if (mLastFreeMemory != mFreeStorage) {
				mLastFreeMemory = mFreeStorage;
				String freeStorageStr = this.formatFileSize(mFreeStorage);
				mFreeMemoryText.setText(mContext.getString(R.string.tv_free, freeStorageStr));
			}
		} else {
			// A total of zero or below, for example after a failed meminfo read, empties the bar
			// and clears each text once, with -1 as the marker that it is cleared.
			mColorBar.setRatios(0, 0, 0);
			if (mLastUsedMemory != -1) {
				mLastUsedMemory = -1;
				mUsedMemoryText.setText("");
			}
			if (mLastFreeMemory != -1) {
				mLastFreeMemory = -1;
				mFreeMemoryText.setText("");
			}
		}
	}

	public void setTotalStorage(long totalStorage) {
		mTotalStorage = totalStorage;
	}

	public void setUsedStorage(long usedStorage) {
		mUsedStorage = usedStorage;
	}

	public void showStorageChartLabel() {
		final int LEFT = convertDpToPixels(4, mContext);
		final int TOP = convertDpToPixels(25, mContext);
		final int RIGHT = convertDpToPixels(4, mContext);
		final int BOTTOM = convertDpToPixels(1, mContext);
		mStorageChartLabel.setVisibility(View.VISIBLE);
		mColorBar.setPadding(LEFT, TOP, RIGHT, BOTTOM);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public void updateMemoryUsage(long usedMemory) {
		// Index 0 holds free plus cached memory and index 1 holds total memory; both are 0 if
		// /proc/meminfo could not be read.
		final long[] VALUES = MemoryUtil.readAvailMem();
		mFreeStorage = VALUES[0];
		mTotalStorage = VALUES[1];
		mUsedStorage = usedMemory;
		setStorageValues();
	}

	public void updateStorageUsage(long usedStorage) {
		/*
		 * A path is required to update the storage chart data
		 */
		if (mPath == null) {
			throw new IllegalArgumentException("You must specify a path for the storage chart");
		}
		// Reloads the filesystem figures for the current path before they are read.
		mFileStat.restat(mPath);
		try {
			mUsedStorage = usedStorage;
			// Casting to long before multiplying prevents int overflow: 1,000,000 blocks of 4096
			// bytes is 4,096,000,000, which is beyond the int range.
			mTotalStorage = (long) mFileStat.getBlockCount() * mFileStat.getBlockSize();
			mFreeStorage = (long) mFileStat.getAvailableBlocks() * mFileStat.getBlockSize();
		} catch (IllegalArgumentException e) {
		}
		// Runs even when the StatFs getters threw, in which case the total and free values keep
		// their previous figures.
		setStorageValues();
	}

}
