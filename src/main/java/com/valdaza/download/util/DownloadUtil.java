package com.valdaza.download.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class DownloadUtil {

	private Downloader mDownloader;
	private String mUrl, mDlPath;
	private DownloadListener mDownloadListener;
	
	public interface DownloadListener {
		void onStart();
		void onProgressUpdate();
		void onFinished(String downloadPath);
		void onAborted();
		void onCancelled();
		void onDownloadError(String errMsg);
	};
	
	/**
	 * Runs on the thread that created this object, so listener callbacks arrive there and not on
	 * the worker thread. Only STATUS_UPDATE messages are handled, and arg2 carries the status.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Downloader.STATUS_UPDATE :
					switch (msg.arg2) {
						case Downloader.DOWNLOAD_FINISHED :
							if (mDownloadListener != null) {
								mDownloadListener.onFinished(mDlPath);
							}
							break;
						// A stopped download leaves a partial file, so it is deleted before the
						// listener is told.
						case Downloader.DOWNLOAD_ABORTED :
							new File(mDlPath).delete();
							if (mDownloadListener != null) {
								mDownloadListener.onCancelled();
							}
							break;
						// An error can arrive after DOWNLOAD_FINISHED if closing a stream fails.
						// The file is then deleted even though onFinished has already fired.
						case Downloader.ERROR_OCCURRED :
							new File(mDlPath).delete();
							if (mDownloadListener != null) {
								mDownloadListener.onDownloadError(mDownloader.getErrorMsg());
							}
							break;
						case Downloader.PROGRESS_CHANGED :
							if (mDownloadListener != null) {
								mDownloadListener.onProgressUpdate();
							}
							break;
					} // msg.arg2
					break;
			} // msg.what
		}
	}; // mHandler

	public DownloadUtil() {}

	/**
	 * Instantiate a new DownloadUtil with the url and download path to be used by the downloader. 
	 * @param url
	 * @param downloadFile
	 */
	public DownloadUtil(String url, File downloadFile) {
		this(url, downloadFile, null);
	}

	/**
	 * Instantiate a new DownloadUtil with the url and download path to be used by the downloader, 
	 * as well as a DownloadListener to receive callbacks when downloader updates status. 
	 * @param url
	 * @param downloadFile
	 * @param listener
	 */
	public DownloadUtil(String url, File downloadFile, DownloadListener listener) {
		this(url, downloadFile.getAbsolutePath(), listener);
	}
	
	/**
	 * Instantiate a new DownloadUtil with the url and download path to be used by the downloader.
	 * @param url
	 * @param dlPath
	 */
	public DownloadUtil(String url, String dlPath) {
		this(url, dlPath, null);
	}

	public DownloadUtil(String url, String dlPath, DownloadListener listener) {
		mUrl = url;
		mDlPath = dlPath;
		mDownloadListener = listener;
	}
	
	/**
	 * Start the download.
	 */
	public void download() {
		if (mUrl != null && mDlPath != null) {
			if (mDownloadListener != null) {
				mDownloadListener.onStart();
			}
			File dlFile = new File(mDlPath);
			File parent = dlFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			mDownloader = new Downloader(mUrl, mDlPath);
			mDownloader.setHandler(mHandler);
			Log.i("DownloadUtil", "downloading: " + mUrl + " to " + mDlPath);
			new Thread(mDownloader).start();
		}
	}
	
	public void download(String url, String destination) {
		mUrl = url;
		mDlPath = destination;
		download();
	}
	
	public Downloader getDownloader() {
		return mDownloader;
	}
	
	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	/**
	 * Only sets a flag. The worker checks it after each read, so up to one more read can finish
	 * before the abort.
	 */
	public void stopDownload() {
		if (mDownloader != null) {
			mDownloader.stopDownload();
		}
	}
	
}
