/*
 * Assembles a flashable recovery zip from caller-supplied source and destination path pairs plus
 * the update-binary and updater-script. These are written into a temporary zip in the app's files
 * directory, which is then signed into the output file and deleted. The update-binary is extracted
 * from the app's assets when missing. Progress reaches an optional listener through callbacks
 * posted to a Handler, while createUpdateZip itself does the work on the calling thread and
 * returns the signing result. The separate create path instead stages META-INF in the files
 * directory and zips it with RootZipper.
 */
package zip.me.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.valdaza.apps.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import zip.me.sign.ZipSigner;

public class UpdateZipCreator {

	private static final String TAG = "UpdateZipCreator";

	public static final String UPDATE_SCRIPT = "updater-script";
	public static final String UPDATE_BINARY = "update-binary";
	/**
	 * zipFile strips the leading slash from entry names, so these files land under
	 * META-INF/com/google/android/ inside the archive.
	 */
	public static final String UPDATE_UTIL_DIR = "/META-INF/com/google/android/";
	public static final String UPDATE_SCRIPT_PATH = UPDATE_UTIL_DIR + UPDATE_SCRIPT;
	public static final String UPDATE_BINARY_PATH = UPDATE_UTIL_DIR + UPDATE_BINARY;
	private static final int BUFFER = 2048; // bytes

	private Context mContext;
	private OnCreateUpdateZipListener mOnCreateUpdateZipListener;
	/**
	 * Created in the constructor, so it binds to the constructing thread's Looper; the overloads
	 * that take no handler post their callbacks there.
	 */
	private Handler mHandler;
	
	public interface OnCreateUpdateZipListener {
		public void onStart(File outputZIP, List<String[]> toZIP);
		public void onZippedFile(int fileNumber, boolean success,
				String filePath, String filePathInsideZIP);
		public void onStartedSigningZip(File unsignedZIP, File signedZIP);
		public void onZipSignComplete(boolean success, File signedZIP);
		public void onFinished();
		public void onFailed(String error);
	}
	
	public UpdateZipCreator(Context c) {
		mContext = c;
		mHandler = new Handler();
	}
	
	/**
	 * Posts onFailed only when both a listener and a handler exist; otherwise the failure shows up
	 * only in the return value.
	 */
	private void notifyFailure(final OnCreateUpdateZipListener listener,
			final Handler handler, final String error) {
		boolean notify = listener != null && handler != null;
		if (notify)
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onFailed(error);
				}
			});
	}
	
    /**
     * Replaces any file named dest in the files directory with a private copy of the asset, copied
     * in BUFFER-sized chunks. An IOException is only logged, and the method returns normally.
     */
    public static void transferAsset(Context c, String assetName, String dest) {
    	Log.i(TAG, "Started copying: " + assetName);
    	File f = new File(c.getFilesDir(), dest);
    	if (f.exists()) {
    		Log.i(TAG, "Deleting old : " + dest);
    		f.delete();
    	}
		InputStream i = null;
		AssetManager assetManager = c.getResources().getAssets();
		FileOutputStream o = null;
		try {
			i = assetManager.open(assetName);
			o = c.openFileOutput(dest, Context.MODE_PRIVATE);
			byte[] buffer = new byte[BUFFER];
			int length;
			while ((length = i.read(buffer)) != -1)
				o.write(buffer, 0, length);
			i.close();
			o.close();
			Log.i(TAG, "Transfered: " + assetName);
        } catch (IOException e) {
        	Log.e(TAG, "Error writing: " + assetName);
        }
    }
    
    /**
     * Adds srPath under dtPath, and a missing source is only logged. A directory recurses into
     * each child, joining names with "/", so ("/sdcard/x", z, "/system/app") adds /sdcard/x/a.apk
     * as system/app/a.apk. An empty directory adds no entry.
     */
    public static void zipFile(String srPath, ZipOutputStream zOut, String dtPath) throws IOException {
    	File file = new File(srPath);
    	if (!file.exists())
    		Log.d(TAG, file.getName() + " does NOT exist!");
    	else {
    		byte[] buffer = new byte[1024];
    		if (file.isFile()) {
	    		FileInputStream in = null;
	    		try {
	    			in = new FileInputStream(file.getAbsolutePath());
    				if (dtPath.startsWith(File.separator))
    					dtPath = dtPath.replaceFirst(File.separator, "");
	    			Log.i(TAG, "Zipping " + dtPath);
	    			zOut.putNextEntry(new ZipEntry(dtPath));
		    		int length;
		    		while ((length = in.read(buffer)) > 0)
		    			zOut.write(buffer, 0, length);
		    		zOut.closeEntry();
		    		in.close();
	    		}
	    		catch (ZipException e) {
	    			Log.d(TAG, e.getMessage());
	    		}
	    		finally {
	    			if (zOut != null)
	    				zOut.closeEntry();
	    			if (in != null)
	    				in.close();
	    		}
    		}
    		else {
    			String[] dirList = file.list();
    			if (dirList != null && dirList.length > 0)
		    		for (int i = 0; i < dirList.length; i++) {
		    			zipFile(srPath + "/" + dirList[i], zOut, dtPath + "/" + dirList[i]);
		    		}
    		}
    	}
    }
    
    /**
     * Moves the script into files/META-INF/com/google/android/, copying it if the rename fails,
     * and places the update-binary beside it. It then zips META-INF through the root shell into
     * unsignedZip and signs that into outputZip. If the script can be neither moved nor copied, it
     * returns false without zipping.
     */
    public boolean create(RootZipper zipper, File outputZip, File unsignedZip,
    		File updateScript) {
    	boolean result = false;
    	
    	File wd = mContext.getFilesDir();
    	File utilDir = new File(wd, UPDATE_UTIL_DIR);
    	File updateBinary = new File(utilDir, UPDATE_BINARY);
    	File destScript = new File(utilDir, UPDATE_SCRIPT);
    	File updateBinaryAsset = new File(wd, "update-binary");
    	
    	utilDir.mkdirs();
    	// The asset is extracted once into the files directory and then copied into the staging
    	// directory; a file already present in either place is reused.
    	if (!updateBinaryAsset.exists())
    		transferAsset(mContext, "update-binary", "update-binary");
    	if (!updateBinary.exists())
    		FileUtils.copy(updateBinaryAsset, updateBinary);
    	if (updateScript.renameTo(destScript)
    			|| FileUtils.copyFile(updateScript, destScript)) {
    		zipper.setPath(wd.getAbsolutePath());
    		zipper.zip(new RootZipper.ZipListener() {
					@Override public void onFinished(File outputZip) {}
					@Override public void onFailed() {}
					@Override public void onAdded(String filePath) {}
				}, unsignedZip, "META-INF");
    		result = ZipSigner.signZIP(mContext, unsignedZip.getAbsolutePath(),
    				outputZip.getAbsolutePath());
    	}
    	
    	return result;
    }
    
    public boolean createUpdateZip(final File outputZIP,
    		File updateScriptFromAPK, final List<String[]> toZIP) {
    	return createUpdateZip(outputZIP, updateScriptFromAPK,
    			toZIP, mOnCreateUpdateZipListener, mHandler);
    }
    
    /**
     * Each toZIP entry is {source path, path inside zip}. The list is copied before the binary and
     * script are appended, so the caller's list is left unchanged and onStart receives it as
     * given.
     */
    public boolean createUpdateZip(final File outputZIP,
    		File updateScriptFromAPK, final List<String[]> toZIP,
    		final OnCreateUpdateZipListener listener, final Handler handler) {
    	
    	boolean signZip = false;

    	File wDir = mContext.getFilesDir();
    	final File tmpZIP = new File(wDir, "tmp.zip");
    	File updateBinary = new File(wDir, UPDATE_BINARY);
    	
    	List<String[]> files = new ArrayList<String[]>();
    	files.addAll(toZIP);
    	files.add(new String[] {updateBinary.getAbsolutePath(), UPDATE_BINARY_PATH});
    	files.add(new String[] {updateScriptFromAPK.getAbsolutePath(), UPDATE_SCRIPT_PATH});
    	
		boolean notify = listener != null && handler != null;
		
		if (notify)
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onStart(outputZIP, toZIP);
				}
			});
    	
		// Extracted before zipping because update-binary is always one of the files to add.
		if (!updateBinary.exists())
    		transferAsset(mContext, UPDATE_BINARY, UPDATE_BINARY);
    	
		BufferedOutputStream bOut;
		
        try {
			// If the staging archive can't be opened, the method exits early before any entry is
			// written.
			bOut = new BufferedOutputStream(new FileOutputStream(tmpZIP), BUFFER);
		} catch (FileNotFoundException e1) {
			Log.e(TAG, tmpZIP + " cannot be opened for writing", e1);
			notifyFailure(listener, handler, e1.getLocalizedMessage());
			return false;
		}
        ZipOutputStream zOut = new ZipOutputStream(bOut);
        
        try {
        	// Callbacks number files from 1. A per-file exception is caught and reported as
        	// success=false, and the loop moves on to the next pair.
        	for (int i = 0; i < files.size(); i++) {
	        	String[] filePaths = files.get(i);
	        	final int fileNumber = i + 1;
	        	final String srFilePath = filePaths[0];
	        	final String dtFilePath = filePaths[1];
	        	boolean success = false;
	
	        	try {
	        		zipFile(srFilePath, zOut, dtFilePath);
    				success = true;
    			} catch (IOException e) {
    				Log.e(TAG, "Failed to zip " + srFilePath, e);
				} catch (Exception e) {
					Log.e(TAG, "Failed to zip " + srFilePath, e);
				}
        		if (notify) {
        			final boolean _success = success;
        			handler.post(new Runnable() {
						@Override public void run() {
							listener.onZippedFile(fileNumber, _success, srFilePath, dtFilePath);
						}
					});
        		}
        	}
        }
        catch (Exception e) {
        	Log.e(TAG, "Failed zipping files", e);
			notifyFailure(listener, handler, e.getLocalizedMessage());
			return false;
        }
        finally {
        	try {
        		// Closing writes the zip's central directory, so the temporary archive is only
        		// complete for signing after this.
        		if (zOut != null)
        			zOut.close();
			} catch (IOException e) {}
        }
        
        if (notify)
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onStartedSigningZip(tmpZIP, outputZIP);
				}
			});
        // Signing runs on the calling thread and its result becomes the return value; an archive
        // with failed entries is still signed.
        final boolean success = ZipSigner.signZIP(mContext, tmpZIP.getAbsolutePath(), outputZIP.getAbsolutePath());
        
        if (notify)
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onZipSignComplete(success, outputZIP);
				}
			});
        
        signZip = success;
		
		// The temporary archive is deleted whether or not signing succeeded.
		tmpZIP.delete();
		
		if (notify)
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onFinished();
				}
			});
		
		return signZip;
    }
	
	/**
	 * Each path serves as both source and destination, so /system/app/x.apk is stored as
	 * system/app/x.apk.
	 */
	public boolean createUpdateZip(File outputZIP, File updateScriptFromAPK,
			String... toZIP) {
		List<String[]> files = new ArrayList<String[]>();
		for (String filePath : toZIP)
			files.add(new String[] {filePath, filePath});
    	return createUpdateZip(outputZIP, updateScriptFromAPK,
    			files, mOnCreateUpdateZipListener, mHandler);
	}
	
	/**
	 * Uses the listener and handler set on this instance; with no listener set, no callbacks are
	 * posted.
	 */
	public boolean createUpdateZip(File outputZIP, File updateScriptFromAPK,
			String[][] toZIP) {
    	return createUpdateZip(outputZIP, updateScriptFromAPK,
    			Arrays.asList(toZIP), mOnCreateUpdateZipListener, mHandler);
	}
	
	public boolean createUpdateZip(File outputZIP, File updateScriptFromAPK,
			String[][] toZIP, OnCreateUpdateZipListener listener,
			Handler handler) {
    	return createUpdateZip(outputZIP, updateScriptFromAPK,
    			Arrays.asList(toZIP), listener, handler);
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setOnCreateUpdateZipListener(
			OnCreateUpdateZipListener mOnCreateUpdateZipListener) {
		this.mOnCreateUpdateZipListener = mOnCreateUpdateZipListener;
	}
	
}
