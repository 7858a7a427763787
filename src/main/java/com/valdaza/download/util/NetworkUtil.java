package com.valdaza.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkUtil {

    private final static String TAG = "NetworkUtil";

    /**
     * Download a file from an url
     * 
     * @param urlString The url to connect to
     * @param filePath The path and file name to download the file to
     * @return True if the file was downloaded or is already up to date, or if the server doesn't answer with 200 but
     *         the local file exists; false otherwise
     */
    public static boolean downloadFromUrl(String urlString, String filePath) {
        boolean success = false;
        
        try {
            URL url = new URL(urlString);
            Boolean shouldUpdate = false;
            File file = new File(filePath);
            URLConnection c = url.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) c;
            // Anything other than 200 counts as success only when a local file is already there,
            // so an old copy stays usable when the server is unavailable.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int updateSize = httpConn.getContentLength();
                
                int existFileLength = 0;
                if (file.exists()) {
                    // Length is cast to int, so files of 2 GB or more are not compared correctly;
                    // equal sizes count as the same file without looking at contents.
                    existFileLength = (int) file.length();
                }
                
                if (existFileLength == updateSize) {
                    shouldUpdate = false;
                    Log.i(TAG, "Same file, no need to update");
                    success = true;
                } else {
                    shouldUpdate = true;
                    Log.i(TAG, "New file!");
                }
                
                if (shouldUpdate) {
                    InputStream in = c.getInputStream();
                    
                    BufferedInputStream bufferin = new BufferedInputStream(in);
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current = 0;
                    // Reads one byte at a time into a memory buffer that grows as needed; the
                    // whole file is held in memory before anything is written.
                    while ((current = bufferin.read()) != -1) {
                        baf.append((byte) current);
                    }
                    if (file.exists()) {
                        // The old file is deleted only once the new one has been read whole, so a
                        // read failure keeps it and the method returns false.
                        file.delete();
                    }
                    
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.close();
                    
                    Log.i(TAG, "Downloading complete!");
                    success = true;
                }
            } else if (file.exists()) {
                success = true;
            }
            
        } catch (IOException e) {
            Log.e(TAG, "Error Downloading " + urlString);
        }
        
        return success;
    }

    /**
     * Checks if the device is connected to any network
     * 
     * @param context The application's context
     * @return True if any network is connected, false otherwise
     */
    public static boolean isConnectedToNetwork(
            Context context) {
        boolean networkAvailable = false;
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        // Returns true once any network reports CONNECTED; the loop keeps going but the result
        // cannot change back.
        for (NetworkInfo network : networkInfo) {
            if (network.getState() == NetworkInfo.State.CONNECTED) {
                networkAvailable = true;
            }
        }
        
        return networkAvailable;
    }

    /**
     * Connects to the url and compares the content length it reports with the size of a local file. The file itself
     * is not downloaded
     * 
     * @param urlString The url to connect to
     * @param filePath The path and file name to compare with
     * @return True if the local file exists and has the same size as the file from the url, false otherwise
     */
    public static boolean isFileSameAsUrl(String urlString, String filePath) {
        boolean success = false;
        
        File file = new File(filePath);
        if (file.exists()) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength is -1 without a length header, which never equals an
                    // existing file's length, so such urls always return false.
                    int updateSize = httpConn.getContentLength();
                    
                    if (file.length() == updateSize) {
                        success = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return success;
    }

    /**
     * Gets the content of a url
     * 
     * @param urlString The url
     * @return The content read from the url as UTF-8 text, empty or partial if reading failed
     */
    public static String readFromUrl(String urlString) {
        StringBuilder sb = new StringBuilder();
        try {
            URL updateURL = new URL(urlString);
            InputStream in = updateURL.openStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(in,
                    Charset.forName("UTF-8")));
            int nextByte;
            while (true) {
                // Reads character by character as UTF-8 text; on an error the text read so far is
                // returned, and the stream is left open.
                nextByte = bf.read();
                if (nextByte == -1)
                    break;
                sb.append((char) nextByte);
            }
            in.close();
            
        } catch (MalformedURLException e) {
            Log.d(TAG, "Failed reading url " + urlString, e);
        } catch (IOException e) {
            Log.d(TAG, "Failed reading url " + urlString, e);
        }
        return sb.toString();
    }
}
