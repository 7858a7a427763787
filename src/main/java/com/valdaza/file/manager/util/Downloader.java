package com.valdaza.file.manager.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple downloader implementation to get data from the web. This does not create any threads on its own. Please use
 * this implementation with a thread of your choice. Example implementation:
 * 
 * <pre>
 * String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()
 *                   + &quot;/some/path/test.txt&quot;;
 * Downloader dl = new Downloader(url, destPath);
 * dl.setHandler(handler);
 * Thread t = new Thread(dl);
 * t.start();
 * </pre>
 */
public class Downloader implements Runnable {

    // The size of the array to hold the downloaded bytes from the data buffer.
    private static final int MAX_BUFFER = 1024 * 10;

    // ==================================================================================================
    // The constant integer flags to signal a response from the Downloader
    // ==================================================================================================
    public static final int ERROR_OCCURRED = 0;
    public static final int PROGRESS_CHANGED = 1;
    public static final int DOWNLOAD_FINISHED = 2;
    public static final int DOWNLOAD_ABORTED = 3;

    // ==================================================================================================
    // A constant integer flag to identify an update instance from the Downloader class.
    // When you implement a handler, look for this flag in the first parameter to verify
    // that the update is coming from the Downloader class.
    // ==================================================================================================
    public static final int STATUS_UPDATE = 153;

    // ==================================================================================================
    // The variables for the download URL address, and the path to the file
    // ==================================================================================================
    private String url, filename;

    // ==================================================================================================
    // Stores the error message to the given URL address path
    // ==================================================================================================
    private String errMsg = "";

    // ==================================================================================================
    // Stores the current download progress percentage
    // ==================================================================================================
    private int progress = -1;

    // ==================================================================================================
    // A flag to stop downloading the file. Use this class's method for stopping, instead
    // of modifying this variable.
    // ==================================================================================================
    private boolean stopDownload = false;

    // ==================================================================================================
    // A optional identifier (set this with a method) to identify Downloader instances, if you are running
    // multiple instances in an implementation of this class.
    // ==================================================================================================
    private int id = 0;

    // ==================================================================================================
    // Handler is used for passing messages back to a UI activity class or any that
    // implements a Handler
    // ==================================================================================================
    private Handler handler;

    // ==================================================================================================
    // Constructor - sets the download URL address and path to the file
    // ==================================================================================================
    public Downloader(String url, String filename) {
        this.url = url;
        this.filename = filename;
    }

    /**
     * Runs on the calling thread and blocks until finished; a handler must be set beforehand,
     * since every status report goes through it.
     */
    private void download(String url, String filename) {

        FileOutputStream fos = null;

        InputStream is = null;

        byte data[] = new byte[MAX_BUFFER];

        try {

            try {

                File file = new File(filename);

                // Only the parent folders are made here; the file itself is created once the first
                // bytes arrive.
                if (!file.exists()) {

                    // destination file does not exist, so let's create a folder for it
                    new File(file.getParent()).mkdirs();
                }

                URL u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();

                c.connect();

                final int rc = c.getResponseCode();

                // Anything other than 200, redirects included, is reported as an error.
                if (rc != HttpURLConnection.HTTP_OK) {

                    throw new Exception("Invalid response code: " + rc);
                }

                // Progress needs a known total, so a missing (-1) or zero length ends the download
                // before any file is opened.
                long fileLen = c.getContentLength();

                if (fileLen < 1) {

                    throw new Exception("Invalid content length!");
                }

                is = c.getInputStream();

                long bytes = 0;

                int len = 0;

                while (true) {

                    len = is.read(data);

                    // A stop request is checked after each read, so up to one extra buffer of
                    // MAX_BUFFER bytes may be read but is never written.
                    if (len == -1 || stopDownload) break;

                    // The file is opened lazily, so an empty or failed stream leaves no output
                    // file.
                    if (fos == null) {

                        file.createNewFile(); // create the blank file

                        fos = new FileOutputStream(file);

                        setProgress(0);
                    }

                    fos.write(data, 0, len);

                    bytes += len;

                    // Percent of the advertised length, e.g. 5120 of 20480 bytes gives 25.
                    setProgress((int) (bytes * 100 / fileLen));
                }

                // if 'stopDownload' is false, then the while() loop ended over the download process.
                // lets check if the whole file downloaded with complete success. if it was interrupted,
                // that is, 'stopDownload' was set to true, let's inform the listener.
                if (stopDownload) {

                    // An aborted download keeps the partial file on disk and sends no error.
                    handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_ABORTED).sendToTarget();

                } else {

                    // A short or long body is an error even after progress has been reported, so
                    // FINISHED is only sent when the byte count matches exactly.
                    if (bytes != fileLen) {

                        throw new Exception("Download incomplete!");
                    }

                    setProgress(100);
                }

            } catch (Exception e) {

                setErrorMsg(e.getMessage());
            }
        } finally {

            // A close failure overwrites any earlier error message and sends a second
            // ERROR_OCCURRED.
            if (fos != null) {

                try {

                    fos.close();

                } catch (IOException e) {

                    setErrorMsg(e.getMessage());
                }
            }

            if (is != null) {

                try {

                    is.close();

                } catch (IOException e) {

                    setErrorMsg(e.getMessage());
                }
            }
        }
    }

    // ==================================================================================================
    // Sets the error message
    // ==================================================================================================
    private void setErrorMsg(String msg) {

        errMsg = msg;

        handler.obtainMessage(STATUS_UPDATE, id, ERROR_OCCURRED).sendToTarget();
    }

    // ==================================================================================================
    // Sets the progress percentage, and passes the status back to the handler
    // ==================================================================================================
    private void setProgress(int percentage) {

        // Only changes are reported, so repeated equal percentages send no extra messages.
        if (progress != percentage) {

            progress = percentage;

            // Reaching 100 sends DOWNLOAD_FINISHED instead of PROGRESS_CHANGED, which also happens
            // mid-loop once all bytes are counted.
            if (progress < 100) {

                handler.obtainMessage(STATUS_UPDATE, id, PROGRESS_CHANGED).sendToTarget();

            } else {

                handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_FINISHED).sendToTarget();
            }
        }
    }

    // ==================================================================================================
    // Stores the listener for download status updates
    // ==================================================================================================
    public void setHandler(Handler handler) {

        this.handler = handler;
    }

    // ==================================================================================================
    // Returns the error message
    // ==================================================================================================
    public String getErrorMsg() {

        return errMsg;
    }

    // ==================================================================================================
    // Returns the integer progress percentage
    // ==================================================================================================
    public int getProgress() {

        return progress;
    }

    // ==================================================================================================
    // Sets an integer identifier for this Downloader instance if you have multiple instances going on,
    // such as implemented with a list view
    // ==================================================================================================
    public void setId(int id) {

        this.id = id;
    }

    // ==================================================================================================
    // Stops the download process. Sets the 'stopDownload' variable to true
    // ==================================================================================================
    public void stopDownload() {

        stopDownload = true;
    }

    // ==================================================================================================
    // Starts the download process
    // ==================================================================================================
    @Override
    public void run() {

        // Resetting here lets one instance be run again after a stop or an error.
        progress = -1;

        stopDownload = false;

        download(url, filename);
    }
}
