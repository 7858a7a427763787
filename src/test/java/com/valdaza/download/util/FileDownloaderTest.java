/*
 * Serves a fixed body from a local HTTP server and checks two download paths. FileDownloader
 * reports through listener callbacks, and the download helper turns those into a Result by polling
 * until one ends the run. A run is kept only when its MD5 matches the expected digest; a wrong
 * digest leaves neither the target nor its ".download" file. A second test shows that a connection
 * cut midway leaves an existing file intact, while a full download replaces it.
 */
package com.valdaza.download.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final byte[] CONTENT = "the file that is downloaded\n".getBytes();
    /** md5sum of CONTENT */
    private static final String CONTENT_MD5 = "3bf92b7b2e56c043da5cce6d29bffe96";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private HttpServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The exact length is declared, so the client sees a complete body.
                exchange.sendResponseHeaders(200, CONTENT.length);
                OutputStream out = exchange.getResponseBody();
                out.write(CONTENT);
                out.close();
            }
        });
        mServer.createContext("/cut", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the connection drops after half of the file
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(CONTENT, 0, CONTENT.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("dropped");
            }
        });
        mServer.start();
        // Tests that need the other context swap the "/file" path in this URL.
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/file";
        // Registers 100000 total, free and available blocks for the temp root, so StatFs queries
        // on it under Robolectric report room to write.
        ShadowStatFs.registerStats(mTemp.getRoot(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void aDownloadIsKeptOnlyWhenItsMd5Matches() throws Exception {
        // Checking the digest helper against the known value first means a later mismatch points
        // at the downloader, not at the hashing.
        assertEquals(CONTENT_MD5, MD5Checksum.getMD5Checksum(write("sum", CONTENT).getPath()));

        File good = new File(mTemp.getRoot(), "good");
        Result result = download(good, CONTENT_MD5);
        assertTrue(result.finished);
        assertTrue(result.checkedMd5);
        assertEquals(new String(CONTENT), new String(Files.readAllBytes(good.toPath())));

        File bad = new File(mTemp.getRoot(), "bad");
        // A digest other than CONTENT_MD5, so the check after the download must fail.
        result = download(bad, "00000000000000000000000000000000");
        assertEquals(FileDownloader.ERRORED_CHECKSUM_DOESNT_MATCH, result.error);
        assertFalse(bad.exists());
        // The partial file, the target path plus ".download", must be gone as well.
        assertFalse(new File(bad.getPath() + ".download").exists());
    }

    @Test
    public void aNewerVersionThatIsCutOffKeepsTheOldFile() throws Exception {
        File file = write("old", "old".getBytes());
        String url = mUrl.replace("/file", "/");
        // The cut response makes the call return false, and the old contents "old" must survive.
        assertFalse(NetworkUtil.downloadFromUrl(url + "cut", file.getPath()));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertTrue(NetworkUtil.downloadFromUrl(url + "file", file.getPath()));
        assertEquals(new String(CONTENT), new String(Files.readAllBytes(file.toPath())));
    }

    private File write(String name, byte[] data) throws IOException {
        File file = mTemp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Starts a download and blocks until a callback marks the Result done or 20 seconds pass; on
     * timeout the Result is returned with done still false.
     */
    private Result download(File target, String md5) throws InterruptedException {
        final Result result = new Result();
        FileDownloader downloader = new FileDownloader(mUrl, target.getPath(), md5,
                new FileDownloader.DownloadListener() {
            // A cancel ends the wait but leaves finished false and error at -1.
            @Override public void onDownloadCancelled(DownloadInfo info) { result.done = true; }
            @Override public void onDownloadCheckingMD5Sum(DownloadInfo info) { result.checkedMd5 = true; }
            @Override public void onErrored(DownloadInfo info, int errorCode) {
                result.error = errorCode;
                result.done = true;
            }
            @Override public void onFinished(DownloadInfo info) {
                result.finished = true;
                result.done = true;
            }
            @Override public void onStart(DownloadInfo info) { }
            @Override public void onUpdate(DownloadInfo info, int progress) { }
        });
        downloader.download();
        long end = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs callbacks posted to the main looper, which Robolectric would otherwise hold
            // back, so the listener gets to set done.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static class Result {
        boolean done;
        boolean finished;
        boolean checkedMd5;
        /**
         * -1 means onErrored was never called.
         */
        int error = -1;
    }
}
