/*
 * Runs one HTTP GET, writes the body to a file in 10240-byte chunks and reports to a Handler as
 * STATUS_UPDATE messages whose arg1 is the id and arg2 a status code. setHandler must be called
 * before run, since every report goes through the handler. stopDownload sets a flag that the read
 * loop checks after each read.
 */
package com.valdaza.download.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {
	
	private static final int MAX_BUFFER = 10240;
	
	public static final int STATUS_UPDATE = 0x99;
	public static final int ERROR_OCCURRED = 0x0;
	public static final int DOWNLOAD_FINISHED = 0x2;
	public static final int DOWNLOAD_ABORTED = 0x3;
	public static final int PROGRESS_CHANGED = 0x1;
	
	private Handler handler;
	private String url, filename, errMsg = "";
	/**
	 * Starting at -1 makes the first setProgress(0) differ, so it is reported.
	 */
	private int progress = -1, id = 0;
	private boolean stopDownload = false;
	
	public Downloader(String url, String filename) {
		this.url = url;
		this.filename = filename;
	}
	
	private void download(String url, String filename) {
		InputStream in = null;
		FileOutputStream fos = null;
		byte[] buf = new byte[MAX_BUFFER];
		File f = null;
		try {
			f = new File(filename);
			if (!f.exists()) {
				File parent = new File(f.getParent());
				parent.mkdirs();
			}
			HttpURLConnection connection =
				(HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			int responseCode = connection.getResponseCode();
			// Any code other than 200 is thrown and reaches the catch, which reports
			// ERROR_OCCURRED.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Invalid response code: " + responseCode);
			}
			long length = connection.getContentLength();
			// An unknown length (-1) or an empty body is rejected before the loop divides by
			// length.
			if (length < 1) {
				throw new Exception("Invalid content length!");
			}
			in = connection.getInputStream();
			long total = 0;
			int read;
			while (true) {
				read = in.read(buf);
				// The stop flag is checked after a read, so the chunk just read is dropped, not
				// written.
				if (read == -1 || stopDownload) {
					break;
				}
				// The file is created and opened only once the first bytes arrive.
				if (fos == null) {
					f.createNewFile();					
					fos = new FileOutputStream(f);
					setProgress(0);
				}
				fos.write(buf, 0, read);
				total += read;
				// Long arithmetic keeps 100 * total from overflowing; for example, 5120 of 10240
				// bytes gives 50. The integer result reaches 100 only when total equals length,
				// which sends DOWNLOAD_FINISHED.
				setProgress((int) ((100 * total) / length));
			}
			if (stopDownload) {
				handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_ABORTED).sendToTarget();
			} else {
				// A stream that ends early is reported as an error. If the loop already reached
				// 100, setProgress(100) sends nothing more.
				if (total != length) {
					throw new Exception("Download incomplete!");
				} else {
					setProgress(100);
				}
			}
		} catch (Exception e) {
			setErrorMsg(e.getMessage());
		} finally {
			try {
				if (fos != null)
					fos.close();				
			} catch (IOException e) {
				setErrorMsg(e.getMessage());
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				setErrorMsg(e.getMessage());
			}
		}
	}
	
	private void setErrorMsg(String msg) {
		this.errMsg = msg;
		handler.obtainMessage(STATUS_UPDATE, id, ERROR_OCCURRED).sendToTarget();
	}
	
	private void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
			// A value of 100 or more is reported as finished, anything lower as progress.
			int status = (progress < 100 ? PROGRESS_CHANGED : DOWNLOAD_FINISHED);
			handler.obtainMessage(STATUS_UPDATE, id, status).sendToTarget();
		}
	}
	
	public String getErrorMsg() {
		return errMsg;
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	public void run() {
		// Resetting both fields here lets the same instance be run again.
		progress = -1;
		stopDownload = false;
		download(url, filename);
	}
	
	public void setHandler(Handler h) {
		handler = h;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void stopDownload() {
		stopDownload = true;
	}
	
}
