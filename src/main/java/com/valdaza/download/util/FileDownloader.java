package com.valdaza.download.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * <code>FileDownloader</code> allows you to download files from the inter/intra net asynchronously. It provides an easy
 * way of seeing the progress of downloading the given file, checks if there is enough space on the device, handles
 * storage not being writeable and the MD5 Checksum matching.
 * <p/>
 * The <code>FileDownloader</code> requires a valid {@link DownloadInfo} which identifies the download and the listener
 * which gets the call backs whenever the state of the download is changed.
 * <p/>
 * {@link FileDownloader.DownloadListener} is the listener that you can implement to keep track of the download's state.
 * 
 */
public class FileDownloader {

    private static final String TAG = "Downloader";

    private DownloadInfo mDownloadInfo;
    private DownloadListener mDownloadListener;

    // Posts the listener callbacks in the order they were sent.
    private static Handler handler = new Handler();

    /**
     * One 1,000,000-byte buffer per instance, so downloads on different instances do not share
     * an array.
     */
    private final byte[] BUFFER = new byte[1024000];
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 120000;

    private static final String DOWNLOAD_EXTENSION = ".download";

    private int mMaxRetries = 80;
    private int mProgress = 0; // in percentage

    public static final int ERRORED_TIMEOUT = 1;
    public static final int ERRORED_CHECKSUM_DOESNT_MATCH = 2;
    public static final int ERRORED_UNABLE_TO_CONNECT = 3;
    public static final int ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
    public static final int ERRORED_STORAGE_NOT_WRITEABLE = 5;
    public static final int ERRORED_UNABLE_TO_WRITE = 6;
    public static final int ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
    public static final int ERRORED_NON_200_STATUS = 8;

    /**
     * Creates a downloader for the given download.
     * 
     * @param downloadInfo The <code>DownloadInfo</code>
     * @param downloadListener The <code>FileDownloader.DownloadListener</code>
     */
    public FileDownloader(DownloadInfo downloadInfo, DownloadListener downloadListener) {
        mDownloadInfo = downloadInfo;
        mDownloadListener = downloadListener;
    }

    /**
     * Creates a downloader for the given url, local path and MD5 checksum.
     * 
     * @param url The url of the file that you want to download
     * @param downloadPath The local path and file name that you want to download the file to
     * @param md5Sum The MD5 checksum for verifying the contents of the downloaded file. Nullable
     * @param downloadListener The <code>FileDownloader.DownloadListener</code>
     */
    public FileDownloader(String url, String downloadPath, String md5Sum, DownloadListener downloadListener) {
        this(new DownloadInfo(url, downloadPath, md5Sum), downloadListener);
    }

    /**
     * Creates a downloader for the given url and local path.
     * 
     * @param url The url of the file that you want to download
     * @param downloadPath The local path and file name that you want to download the file to
     * @param downloadListener The <code>FileDownloader.DownloadListener</code>
     */
    public FileDownloader(String url, String downloadPath, DownloadListener downloadListener) {
        this(new DownloadInfo(url, downloadPath), downloadListener);
    }

    /**
     * Sends the cancelled notification
     */
    private void sendCancelled() {
        mDownloadInfo.isDownloading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onDownloadCancelled(mDownloadInfo);
            }
        });
    }

    /**
     * Sends the state of the downloader to checking Md5 sum.
     */
    private void sendCheckingMD5Sum() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onDownloadCheckingMD5Sum(mDownloadInfo);
            }
        });
    }

    /**
     * Send the errored state of the downloader
     * 
     * @param errorCode The code to denote what type of error has happened
     */
    private void sendError(final int errorCode) {
        // Only timeouts, connection failures and non-200 replies are retried; every other code
        // goes straight to onErrored.
        if (errorCode == ERRORED_TIMEOUT || errorCode == ERRORED_UNABLE_TO_CONNECT
                || errorCode == ERRORED_NON_200_STATUS) {
            // Waits ten seconds before retrying a timeout or connection failure, on the worker
            // thread, so the network has a chance to come back; a non-200 reply is retried at
            // once.
            if (errorCode == ERRORED_TIMEOUT || errorCode == ERRORED_UNABLE_TO_CONNECT) {
                try {
                    Log.d(TAG, "Sleeping to wait for possible reconnect");
                    Thread.sleep(10000);
                } catch (Exception e) {
                    Log.d(TAG, "Unable to sleep thread");
                }
            }

            // Retries while numberOfTimesTried is at most mMaxRetries; with the default of 80 and
            // two increments per failed attempt, roughly 40 attempts happen before onErrored is
            // sent.
            if (mDownloadInfo.numberOfTimesTried <= mMaxRetries) {
                Log.i(TAG, "Connection timed out. Trying to re-download the file...");
                mDownloadInfo.numberOfTimesTried++;
                download();
                return;
            }
        }

        // Clears isDownloading before posting so isDownloading() already reads false when the
        // listener runs.
        mDownloadInfo.isDownloading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onErrored(mDownloadInfo, errorCode);
            }
        });
    }

    /**
     * Sends the state when the downloading and MD5 Sum verification has been completed
     */
    private void sendFinished() {
        mDownloadInfo.isDownloading = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onFinished(mDownloadInfo);
            }
        });
    }

    /**
     * Sends the state when downloading has begun
     */
    private void sendStart() {
        mDownloadInfo.isDownloading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onStart(mDownloadInfo);
            }
        });
    }

    /**
     * Sends the downloading progress to the update
     * 
     * @param progress The progress
     */
    private void sendUpdate(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onUpdate(mDownloadInfo, progress);
            }
        });
    }

    /**
     * Start downloading the file on a new thread
     */
    public void download() {
        new Thread() {
            // Runs the whole download on a fresh thread per call, including each retry started
            // from sendError, so a retry is a new thread rather than a loop.
            @Override
            public void run() {
                Looper.prepare();

                // Counts every attempt, and sendError increments again before retrying, so one
                // failed attempt can raise numberOfTimesTried by two and the retry budget is used
                // up about twice as fast as mMaxRetries suggests.
                mDownloadInfo.numberOfTimesTried++;

                // The download will fail if the download path is from external sd card and it isn't mounted.
                if (mDownloadInfo.downloadPath.startsWith(Environment.getExternalStorageDirectory().getPath())
                        && !Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                    // SD Card mount has failed. Calling error
                    sendError(ERRORED_STORAGE_NOT_WRITEABLE);

                    return;
                }

                // Uses temporary name so in a case the download fails we don't delete an existing file with same name.
                final File outputFile = new File(mDownloadInfo.downloadPath);
                // Data is written to "<path>.download" and only renamed onto the real path after
                // it completes and passes the MD5 check, so an existing file survives a failed
                // download.
                final File outputFileDownload = new File(mDownloadInfo.downloadPath + DOWNLOAD_EXTENSION);

                // In case the parent of outputFileDownload is a file and not a folder
                if (outputFileDownload.getParentFile() != null && outputFileDownload.getParentFile().isFile()) {
                    if (!outputFileDownload.delete()) {
                        sendError(ERRORED_UNABLE_TO_WRITE);
                        return;
                    }
                }

                // Make sure the path to the output file exists
                outputFileDownload.getParentFile().mkdirs();

                // checks if the file is already downloaded. If the MD5Sum is null,
                // we'll skip the file check.
                if (mDownloadInfo.md5Sum != null && outputFile.exists()) {
                    try {
                        if (MD5Checksum.getMD5Checksum(outputFile.getAbsolutePath())
                                .equals(mDownloadInfo.md5Sum)) {
                            sendFinished();
                            return;
                        }
                    } catch (Exception e) {
                        // not big of a deal, will download the file again
                        Log.e(TAG, "Failed verifying md5sum on " + outputFile, e);
                    }
                }

                URL mURL = null;
                try {
                    mURL = new URL(mDownloadInfo.url);
                } catch (MalformedURLException e1) {
                    Log.w(TAG, e1);
                    sendError(ERRORED_UNABLE_TO_CONNECT);
                    return;
                }

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) mURL.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                } catch (IOException e) {
                    sendError(ERRORED_UNABLE_TO_CONNECT);
                    return;
                }

                boolean appendMode = false;
                long bytesAlreadyDownloaded = 0;
                // A leftover .download file is resumed: its length becomes the start of the Range
                // header, e.g. 4096 bytes on disk gives "bytes=4096-".
                if (outputFileDownload.exists()) {
                    appendMode = true;
                    bytesAlreadyDownloaded = outputFileDownload.length();
                }

                try {
                    connection.setRequestMethod("GET");
                } catch (ProtocolException e1) {
                    e1.printStackTrace();
                }

                if (appendMode) {
                    connection
                            .setRequestProperty("Range", "bytes=" + bytesAlreadyDownloaded + "-");
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                }

                try {
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK
                            || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // getContentLength is -1 when the server sends no length, and for a 206
                        // reply it covers only the remaining bytes, not the whole file.
                        mDownloadInfo.fileLength = connection.getContentLength();
                    } else {
                        // 416 means the requested range is not satisfiable, so the partial file is
                        // dropped and the next retry starts from zero.
                        if (responseCode == 416) {
                            // the range was invalid. Cleaning up the downloaded file since it won't be useful anymore
                            outputFileDownload.delete();
                        }

                        sendError(ERRORED_NON_200_STATUS);
                        Log.w(TAG, "non 200 error code=" + responseCode);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    sendError(ERRORED_TIMEOUT);
                    return;
                } catch (IOException e) {
                    sendError(ERRORED_UNABLE_TO_CONNECT);
                    return;
                }

                // The size test compares against the reported length; after a resumed 206 reply
                // that is only the remainder, so a finished file of a different total size is
                // only replaced after the new download completes.
                if (outputFile.exists()) {
                    if (outputFile.length() == mDownloadInfo.fileLength) {
                        // already downloaded
                        Log.i(TAG,
                                "destination file is the same size as the download file. Skipping download..");
                        sendFinished();
                        return;
                    }
                }

                StatFs fsStat = new StatFs(outputFileDownload.getParent().toString());
                // The multiplication is done in long so large block counts times block size do not
                // overflow int.
                if (fsStat.getAvailableBlocks() * (long) fsStat.getBlockSize() < mDownloadInfo.fileLength) {
                    connection.disconnect();
                    sendError(ERRORED_NO_SPACE_LEFT_ON_DEVICE);
                    return;
                }

                BufferedInputStream in;
                try {
                    in = new BufferedInputStream(connection.getInputStream());
                } catch (IOException e) {
                    sendError(ERRORED_UNABLE_TO_CONNECT);
                    return;
                }

                BufferedOutputStream out;
                try {
                    if (appendMode) {
                        out = new BufferedOutputStream(new FileOutputStream(outputFileDownload,
                                true));
                    } else {
                        out = new BufferedOutputStream(new FileOutputStream(outputFileDownload));
                    }
                } catch (IOException e) {
                    sendError(ERRORED_UNABLE_TO_WRITE);
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
                    return;
                }

                // sendStart is skipped when isDownloading is still true, so a retry that reaches
                // this point after an earlier start sends no second onStart.
                if (!mDownloadInfo.isDownloading) {
                    sendStart();
                }

                int count;
                try {
                    while ((count = in.read(BUFFER)) > -1) {
                        // The stop flag is checked only after a read returns, so cancelling can
                        // take up to one read timeout of 120 seconds to be noticed.
                        if (mDownloadInfo.stopDownload) {
                            break;
                        }

                        try {
                            out.write(BUFFER, 0, count);
                        } catch (IOException e) {
                            sendError(ERRORED_UNABLE_TO_WRITE);
                            try {
                                in.close();
                            } catch (IOException e1) {
                                // can't do anything about this exception..
                            }
                            return;
                        }

                        mDownloadInfo.downloadedAmount += count;
                        // Progress is downloadedAmount * 100 / fileLength in long, e.g. 512000 of
                        // 2048000 bytes gives 25; downloadedAmount keeps counting across retries
                        // and resumed bytes are not included.
                        int progress = (int) (mDownloadInfo.downloadedAmount * 100L / mDownloadInfo.fileLength);
                        // Only changed percentages are posted, so the listener gets at most about
                        // one update per percent instead of one per read.
                        if (mProgress != progress) {
                            // Only updating when the progress changes
                            Log.i(TAG, "Count: " + count + " progress: " + progress + " length: "
                                    + mDownloadInfo.fileLength + " amount: "
                                    + mDownloadInfo.downloadedAmount);
                            mProgress = progress;
                            sendUpdate(mProgress);
                        }
                    }
                } catch (IOException e) {
                    sendError(ERRORED_TIMEOUT);
                    try {
                        out.close();
                    } catch (IOException e1) {
                        // can't do anything about this exception..
                    }
                    return;
                }

                try {
                    out.close();
                } catch (IOException e) {
                    // can't do anything about this exception..
                }

                try {
                    in.close();
                } catch (IOException e) {
                    // can't do anything about this exception..
                }

                // A cancelled download stops here and skips the MD5 check and rename below, so
                // the listener gets only onDownloadCancelled.
                if (mDownloadInfo.stopDownload) {
                    sendCancelled();
                    return;
                }

                if (mDownloadInfo.md5Sum != null) {
                    sendCheckingMD5Sum();

                    String resultSum = null;
                    try {
                        resultSum = MD5Checksum.getMD5Checksum(outputFileDownload
                                .getAbsolutePath());
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }

                    // A failed checksum computation leaves resultSum null, which counts as a
                    // mismatch and deletes the partial file.
                    if (!mDownloadInfo.md5Sum.equals(resultSum)) {
                        sendError(ERRORED_CHECKSUM_DOESNT_MATCH);
                        Log.i(TAG,
                                "MD5 is " + resultSum + " it should be " + mDownloadInfo.md5Sum);

                        outputFileDownload.delete();
                        return;
                    }
                }

                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // The old file is deleted first because the rename is done only after the target
                // path is free.
                outputFileDownload.renameTo(outputFile);

                sendFinished();
            }
        }.start();
    }

    /**
     * @return True if the file is being downloaded, false otherwise
     */
    public boolean isDownloading() {
        return mDownloadInfo.isDownloading;
    }

    /**
     * @param maxRetries The number of retries that the downloading may continue
     */
    public void setMaxRetries(int maxRetries) {
        this.mMaxRetries = maxRetries;
    }

    /**
     * Use this to stop the download
     */
    public void stopDownload() {
        mDownloadInfo.stopDownload = true;
    }

    /**
     * Listen to the changes happening to the <code>FileDownloader</code>.
     * 
     */
    public interface DownloadListener {

        /**
         * Downloading the file has been cancelled
         * 
         * @param downloadInfo
         *            The <code>DownloadInfo</code> of the file which has started downloading
         */
        public void onDownloadCancelled(DownloadInfo downloadInfo);

        /**
         * Downloading the file has been completed, following is the check for verifying the integrity of the file
         * 
         * @param downloadInfo The <code>DownloadInfo</code> of the file which has started downloading
         */
        public void onDownloadCheckingMD5Sum(DownloadInfo downloadInfo);

        /**
         * Downloading of the file has finished with an error
         * 
         * @param downloadInfo The <code>DownloadInfo</code> of the file which has started downloading
         * @param errorCode The error code denoting the type of error has happened
         */
        public void onErrored(DownloadInfo downloadInfo, int errorCode);

        /**
         * Downloading of the file has finished successfully
         * 
         * @param downloadInfo The <code>DownloadInfo</code> of the file which has started downloading
         */
        public void onFinished(DownloadInfo downloadInfo);

        /**
         * Downloading of the file has started
         * 
         * @param downloadInfo The <code>DownloadInfo</code> of the file which has started downloading
         */
        public void onStart(DownloadInfo downloadInfo);

        /**
         * Progress of the download
         * 
         * @param downloadInfo The <code>DownloadInfo</code> of the file which has started downloading
         * @param progressPercent How far along in downloading the file has it progressed
         */
        public void onUpdate(DownloadInfo downloadInfo, int progressPercent);
    }

}
