/*
 * Pulls a single named entry out of a tar archive into a chosen file. One static helper runs
 * busybox tar through a root or user shell and writes the entry to stdout, which the shell
 * redirects into the destination. A second static helper reads a gzip tar in Java with
 * commons-compress and needs no shell. extract() runs the shell helper on a background thread
 * behind a progress dialog and posts the result back to the calling thread.
 * pickDestinationAndExtract() first asks for a folder and filename and then calls extract().
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.theme.BaseDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarSingleExtractor extends BaseDialog {
	
	private OnExtractListener mOnExtractListener;
	
	public TarSingleExtractor(Context context) {
		super(context);
	}
	
	/**
	 * Defaults to running the command as root, with a remount.
	 */
	public static boolean extractSingleFileFromTarArchive(File tar, File destination, String relPath) {
		return extractSingleFileFromTarArchive(false, tar, destination, relPath);
	}
	
	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(Object arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}
	
	public static boolean extractSingleFileFromTarArchive(boolean asUser, File tar, File destination, String relPath) {
		boolean success = false;
		Log.d("TarExtractor", "Extracting " + relPath + " from " + tar + " to " + destination);
		String busybox = RootUtils.getBusyboxUtil();
		// Example: tar /a.tar, relPath "etc/hosts", destination /sdcard/hosts becomes: busybox tar
		// -O --extract --file='/a.tar' 'etc/hosts' > '/sdcard/hosts'. relPath must match the
		// member name exactly as stored.
		String command = busybox + " tar -O --extract --file=" + shellQuote(tar) + " " + shellQuote(relPath) + " > " + shellQuote(destination);
		// The destination is remounted rw only on the root path; a user shell is left to whatever
		// permissions the mount has.
		if (!asUser) {
			Remounter.remount(destination, "rw");
		}
		// The redirect cannot create missing folders, so the parent is made first; if that fails,
		// the command never runs and false is returned.
		if (RootHelper.mkdir(destination.getParentFile())) {
			if (asUser) {
				success = RootHelper.execute(new String[] { command }).success();
			} else {
				success = RootHelper.executeAsRoot(new String[] { command }).success();
			}
		}
		return success;
	}
	
	/**
	 * Scans every entry and compares its full stored name. Each match is written to destination,
	 * so a later duplicate overwrites an earlier one. success is true if at least one entry
	 * matched and was copied without an exception.
	 */
	public static boolean extractSingleFileFromTarGz(File tar, File destination, String relPath) {
		Log.d("TarExtractor", "Extracting " + relPath + " from " + tar + " to " + destination);
        final int BUFFER = 2048;
        boolean success = false;
        TarArchiveInputStream in = null;
        BufferedOutputStream dest = null;
        try {
            FileInputStream fis = new FileInputStream(tar);
            GZIPInputStream gzipis = new GZIPInputStream(new BufferedInputStream(fis));
            in = new TarArchiveInputStream(gzipis);
            for (TarArchiveEntry tarEntry; (tarEntry = (TarArchiveEntry)in.getNextTarEntry()) != null; ) {
            	if (tarEntry.getName().equals(relPath)) {
            		int count;
                    byte data[] = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destination);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    // The tar stream's read returns only the current entry's bytes and gives -1 at
                    // the entry's end, so this loop copies exactly one member.
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    success = true;
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// Errors while closing are swallowed, so they cannot change the returned result.
        	try {
	        	if (dest != null) {
	                dest.flush();
	                dest.close();
	            }
	            in.close();
        	} catch (Exception e) {}
        }
        return success;
    }
	
	public void extract(File tar, File destination, String relPath) {
		final File tarFile = tar;
		final File dtFile = destination;
		final String path = relPath;
		// Created on the calling thread, so the posted Runnable dismisses the dialog and shows
		// toasts on that thread rather than on the worker.
		final Handler handler = new Handler();
		
		String message = mContext.getString(R.string.dt_extracting, FileUtils.getFilename(path));
		final EasyDialog progressDialog = new EasyDialog.Builder(mContext, mDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(message).show();
		
		new Thread() {
			public void run() {
				Looper.prepare();
				// Always takes the root variant of the shell extraction.
				final boolean extracted = extractSingleFileFromTarArchive(tarFile, dtFile, path);
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (mOnExtractListener != null)
							mOnExtractListener.onExtracted(extracted, tarFile, dtFile, path);
						else if (extracted)
							Toast.makeText(mContext, mContext.getString(R.string.dm_extracted_to, dtFile.getPath()), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(mContext, mContext.getString(R.string.dm_error_extracting, FileUtils.getFilename(path)), Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
	
	public void pickDestinationAndExtract(File tar, final String relPath) {
		final File tarFile = tar;
		final String path = relPath;
		
		View v = View.inflate(mContext, R.layout.fb_pick_location, null);
		final EditText editLocation = (EditText) v.findViewById(R.id.et_location);
		final EditText editFilename = (EditText) v.findViewById(R.id.et_filename);
		Button button = (Button) v.findViewById(R.id.pick_folder);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileDialogs folderPickerDialog = new FileDialogs(mContext);
				folderPickerDialog.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {
					public void OnFolderSelected(File folder) {
						editLocation.setText(folder.getAbsolutePath() + File.separator);
					}
				});
				folderPickerDialog.getDialog(1).show();
			}
		});
		
		// The suggested filename is the last path segment, e.g. "system/app/Foo.apk" gives
		// "Foo.apk".
		int i = relPath.lastIndexOf(File.separator);
		String zipEntry = relPath;
		if (i != -1)
			zipEntry = relPath.substring(i + 1);
		// The trailing separator lets the user edit the folder directly; new File(location,
		// filename) joins the two fields later.
		editLocation.setText(Constants.EXTRACTED_DIR + File.separator);
		editFilename.setText(zipEntry);
		
		new EasyDialog.Builder(mContext, mDialogTheme).setIcon(R.drawable.tb_extract)
		.setTitle(R.string.extract)
		.setCancelable(false)
		.setView(v)
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The listener hears about a cancel only from this picker; the progress dialog in
				// extract() cannot be cancelled.
				if (mOnExtractListener != null) {
					mOnExtractListener.onCancelled(tarFile, path);
				}
			}
		})
		.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String filename = editFilename.getText().toString();
				// With a blank filename, this handler neither extracts nor calls dismiss.
				if (!filename.trim().equals("")) {
					String location = editLocation.getText().toString();
					File dtFile = new File(location, filename);
					extract(tarFile, dtFile, path);
					dialog.dismiss();
				}
			}
		}).show();
	}
	
	public interface OnExtractListener {
		public void onExtracted(boolean success, File tar, File destination, String relPath);
		public void onCancelled(File tar, String relPath);
	}
	
	/**
	 * Returns this so the call can be chained after construction.
	 */
	public TarSingleExtractor setOnExtractListener(OnExtractListener listener) {
		this.mOnExtractListener = listener;
		return this;
	}

}
