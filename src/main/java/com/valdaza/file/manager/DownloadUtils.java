/*
 * Fetches the helper binaries named in UTILS into the app's files directory one at a time, then
 * makes them executable and reports completion. Control moves through mHandler: each finished copy
 * or download posts a status message whose handler advances mIndex to the next missing util and
 * starts it. When none remain, setupFiles runs on a worker thread and posts MSG_FINISHED, which
 * dismisses the dialog, stores the fb_downloaded_utils flag and calls the listener. getUtils
 * decides whether to ask, askDownload asks, and start begins the chain and creates the dialog it
 * uses.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.CompoundButton;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.Shell;
import com.valdaza.file.manager.util.Downloader;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.Prefs;

import java.io.File;

public class DownloadUtils {
	
	public interface OnFinishedListener {
		public void OnFinished();
	}
	
	private static final String TAG = "DownloadUtils";
	private static final String BASE_URL = Constants.BASE_URL + "rootbrowser/assets/";

	private static final File SAVED_ASSETS_DIR = new File(Constants.EXTERNAL_STORAGE, "romtoolbox/assets");
	public static final String[] UTILS = { "busybox", "sqlite3", "unrar", "zip" };

	private static final int MSG_RESET_PROGRESS = 0;
	private static final int MSG_FINISHED = 1;
	
	private Context mContext;
	private File mFilesDir;
	private int mIndex;
	private EasyDialog mPbarDialog;
	private boolean mNeverDownload;
	private OnFinishedListener mOnFinishedListener;
	/**
	 * Created without a Looper, so it is bound to the thread that constructs this object; messages
	 * from the download threads are handled there, one at a time.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RESET_PROGRESS:
					if (mPbarDialog != null) {
						mPbarDialog.updateProgress(100, 0, msg.getData().getString("msg"));
					}
					break;
				case 153:
					// status update from the Downloader, the kind is in arg2
					switch (msg.arg2) {
						// Codes 3 and 0 only log and then fall through to the advance step, so a
						// util that failed is skipped rather than retried.
						case 3:
							Log.d(TAG, "Failed downloading files");
						case 0:
							Log.d(TAG, "Error downloading files");
						case 2:
							mIndex++;
							// Skips utils already on disk: with mIndex at 1, sqlite3 present and
							// unrar absent, the loop sets mIndex to 2 and stops, so unrar is
							// fetched next.
							for (int k = mIndex; k < UTILS.length; k++) {
								if (new File(mFilesDir, UTILS[k]).exists()) {
									mIndex = k + 1;
								} else {
									break;
								}
							}
							if (mIndex < UTILS.length) {
								downloadUtil(UTILS[mIndex]);
							} else {
								// Runs once the index passes the last util, whether or not every
								// download succeeded.
								setupFiles();
							}
							break;
						case 1:
							// Progress ticks rely on start() having created mPbarDialog.
							mPbarDialog.incrementProgress();
							break;
					}
					break;
				case MSG_FINISHED:
					if (mPbarDialog != null) {
						mPbarDialog.dismiss();
					}
					new Prefs(mContext).setBoolean("fb_downloaded_utils", true);
					if (mOnFinishedListener != null) {
						mOnFinishedListener.OnFinished();
					}
					break;
			}
		}
	};
	
	public DownloadUtils(Context context) {
		mContext = context;
		mFilesDir = context.getFilesDir();
		mIndex = 0;
	}
	
	// use a previously saved copy when there is one, otherwise download the util
	private void downloadUtil(String util) {
		final File savedUtil = new File(SAVED_ASSETS_DIR, util);
		final File asset = new File(mFilesDir, util);
		if (savedUtil.exists()) {
			new Thread() {
				public void run() {
					Looper.prepare();
					if (FileUtils.copyFile(savedUtil, asset)) {
						Message msg = mHandler.obtainMessage(153);
						msg.arg2 = 2;
						mHandler.sendMessage(msg);
					} else {
						// Deleting the bad saved copy makes the retry, posted to the handler's
						// thread, take the download branch instead of copying again.
						savedUtil.delete();
						mHandler.post(new Runnable() {
							public void run() {
								downloadUtil(util);
							}
						});
					}
				}
			}.start();
		} else {
			String source = BASE_URL + util;
			File dest = new File(mContext.getFilesDir(), util);
			Downloader downloader = new Downloader(source, dest.getAbsolutePath());
			downloader.setHandler(mHandler);
			// Resets the bar to 0 of 100, labelled with the util name, before the download thread
			// starts.
			resetProgress(util);
			new Thread(downloader).start();
		}
	}
	
	private void resetProgress(String msg) {
		Message m = mHandler.obtainMessage(MSG_RESET_PROGRESS);
		Bundle b = new Bundle();
		b.putString("msg", msg);
		m.setData(b);
		m.setTarget(mHandler);
		m.sendToTarget();
	}
	
	private void setupFiles() {
		new Thread() {
			public void run() {
				Looper.prepare();
				// Each util present in the files directory gets a saved copy on external storage
				// if it has none, plus 0755 permissions; absent ones are left alone.
				SAVED_ASSETS_DIR.mkdirs();
				for (String util : UTILS) {
					File f = new File(mFilesDir, util);
					if (f.exists()) {
						File saved = new File(SAVED_ASSETS_DIR, util);
						if (!saved.exists()) {
							FileUtils.copyFile(f, saved);
						}
						Shell.BourneShell.execute("chmod 0755 " + f);
					}
				}
				mHandler.sendEmptyMessage(MSG_FINISHED);
			}
		}.start();
	}

	public void askDownload() {
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_download_utils)
				.setMessage(mContext.getString(R.string.dm_download_utils, mContext.getString(R.string.app_name)))
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setCheckBox(mContext.getString(R.string.cb_never_show_again), mNeverDownload, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mNeverDownload = isChecked;
					}
				})
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Declining with the box checked stores the same flag a finished download
						// stores; getUtils still asks whenever any util file is missing.
						if (mNeverDownload) {
							new Prefs(mContext).setBoolean("fb_downloaded_utils", true);
						}
					}
				})
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						start();
					}
				}).show();
	}
	
	public void getUtils() {
		if (MainUtil.isConnectedToNetwork(mContext)) {
			boolean getUtils = false;
			Prefs prefs = new Prefs(mContext);
			for (String util : UTILS) {
				if (!new File(mFilesDir, util).exists()) {
					getUtils = true;
					break;
				}
			}
			// Prompts when any util is missing or the flag was never set; root helpers are then
			// initialised from the finish listener, only after MSG_FINISHED.
			if (getUtils || !prefs.getBoolean("fb_downloaded_utils", false)) {
				setOnFinishedListener(new OnFinishedListener() {
					@Override
					public void OnFinished() {
						RootHelper helper = new RootHelper(mContext);
						helper.initializeRootUtils();
					}
				});
				askDownload();
				return;
			}
		}
		
		// When offline, or when everything is present and flagged, the existing files are prepared
		// and root helpers initialised at once.
		setupFiles();
		RootHelper helper = new RootHelper(mContext);
		helper.initializeRootUtils();
	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		mOnFinishedListener = listener;
	}

	public void start() {
		mPbarDialog = new EasyDialog.Builder(mContext)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setTitle(mContext.getString(R.string.please_wait))
				.setIndeterminateProgress(R.string.dt_downloading_utils)
				.setHorizontalProgress(100, 0, "")
				.show();
		if (!mFilesDir.exists()) {
			mFilesDir.mkdirs();
		}
		mIndex = 0;
		// Same skip as in the handler, starting from index 0: with all four utils present mIndex
		// reaches 4 and setupFiles runs with no download.
		for (int k = mIndex; k < UTILS.length; k++) {
			if (new File(mFilesDir, UTILS[k]).exists()) {
				mIndex = k + 1;
			} else {
				break;
			}
		}
		if (mIndex < UTILS.length) {
			downloadUtil(UTILS[mIndex]);
		} else {
			setupFiles();
		}
	}
	
}
