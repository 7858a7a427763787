/*
 * Builds a zip or tar archive from a list of files on a background thread, while a progress dialog
 * runs on the thread that created the object. create shows the dialog, then a worker thread makes
 * the destination's parent directory and picks the zip or tar path. Each path first tries an
 * in-process Java writer and falls back to a zip or busybox binary run through su. Every path
 * posts UPDATE_PROGRESS to mHandler for each finished top-level file and records its outcome in
 * mCreatedArchive; the worker ends by posting POST_EXECUTE, which closes the dialog and tells the
 * listener. Setters only take effect if called before create, since the dialog and worker read the
 * fields directly.
 */
package com.valdaza.file.manager.archives;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.util.MainUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class Archive {
	
	public enum ArchiveType {
		/** 
		 * Zip file format
		 */
		Zip,
		/**
		 * Tar file format
		 */
		Tar
	}
	
	public interface OnArchiveCreatedListener {
		/**
		 * @param success was the archive created successfully?
		 * @param archive the archive created, check if archive exists 
		 */
		public void OnArchiveCreated(boolean success, File archive);
	}
	
	public interface OnProgressUpdateListener {
		/** Tells the listener the current progress is updated
		* @param message The base name of the file being compressed
		*/
		public void OnProgressUpdate(String message);
	}
	
	public enum ZipCompression {
		/**
		 * Levels go to ZipOutputStream.setLevel, where -1 is the Deflater default. The root path
		 * passes no level flag for Normal and '-N' for the rest, so Best becomes '-9' and None
		 * becomes '-0'.
		 */
		None(0), Fast(1), Normal(-1), Good(8), Best(9);
		
		private int lvl;
		
		private ZipCompression(int lvl) {
			this.lvl = lvl;
		}
		
		public int getLevel() {
			return lvl;
		}
	}
	
	public enum TarCompression {
		None, GZip, BZip2, Lzma
	}
	
	private static final String TAG = "Archive";
	
    private static final int UPDATE_PROGRESS = 0;
	private static final int POST_EXECUTE = 1;
    private static final String PROGRESS_MESSAGE = "message";
	
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the Archive. Worker threads post here, and the dialog and listeners run on that
     * thread.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				String progressMessage = msg.getData().getString(PROGRESS_MESSAGE);
				// Once minimized, the dismissed dialog is no longer updated, but the progress
				// listener still is.
				if (mPbarDialog != null && !isMinimized)
					mPbarDialog.incrementProgress(progressMessage);
				if (mOnProgressUpdateListener != null)
					mOnProgressUpdateListener.OnProgressUpdate(progressMessage);
				break;
			case POST_EXECUTE:
				onPostExecute();
				break;
			}
		}
	};
    
    private static final int BUFFER = 2048;
	
	private Context mContext;
	private ArchiveType mArchiveType;
	private File mDtFile;
	private File[] mFiles;
	private ZipCompression mZipCompression;
	private TarCompression mTarCompression;
	private EasyDialog mPbarDialog;
	/**
	 * Set only by the writer paths; onPostExecute needs it together with an existing destination
	 * to report success.
	 */
	private boolean mCreatedArchive;
	private OnArchiveCreatedListener mOnArchiveCreatedListener;
	private OnProgressUpdateListener mOnProgressUpdateListener;
	private int mDialogThemeId;
	
	/**
	 * Set from the dialog buttons and read by the worker. It is checked between top-level files
	 * and before the shell command is sent.
	 */
	private boolean isCancelled;
	private boolean isMinimized;
	
	public Archive(Context context, File destination, File[] files, ArchiveType archiveType) {
		mContext = context;
		mDtFile = destination;
		mFiles = files;
		mArchiveType = archiveType;
		
		mDialogThemeId = MainUtil.getDialogTheme();
		
		mZipCompression = ZipCompression.Normal;
		mTarCompression = TarCompression.GZip;
	}

	public void onPreExecute() {
		// The progress maximum is mFiles.length, since every writer sends one increment per
		// top-level entry. Neither button stops the worker directly: Cancel sets a flag the
		// writers poll, and Minimize only hides the dialog.
		mPbarDialog = new EasyDialog
                .Builder(mContext, mDialogThemeId)
				.setIcon(R.drawable.fb_zip)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_creating_archive)
				.setHorizontalProgress(mFiles.length, 0, "")
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(mContext.getString(R.string.db_cancel), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								isCancelled = true;
								dialog.dismiss();
							}
						}
				)
				.setPositiveButton(mContext.getString(R.string.db_minimize),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								isMinimized = true;
								dialog.dismiss();
							}
						}
				)
				.show();
	}

	/**
	 * Success needs both the flag and the file on disk, so a writer that set the flag but left no
	 * file still reports false.
	 */
	public void onPostExecute() {
		if (mPbarDialog != null && !isMinimized)
			mPbarDialog.dismiss();
		if (mOnArchiveCreatedListener != null)
			mOnArchiveCreatedListener.OnArchiveCreated(mDtFile.exists() && mCreatedArchive, mDtFile);
	}
	
	public void create() {
		onPreExecute();
		
		new Thread() {
			@Override
			public void run() {
				// Gives the worker thread a Looper; its loop is never started here.
				Looper.prepare();
				
				File dtParent = mDtFile.getParentFile();
				if (dtParent != null && !dtParent.exists()) {
					// If the Java mkdirs fails, a shell mkdir is tried. Neither result is checked,
					// so a missing directory shows up later as a writer failure.
					if (!dtParent.mkdirs()) {
						ShellCommands.mkdir(dtParent);
					}
				}	
				
				switch (mArchiveType) {
				case Zip:
					createZipArchive();
					break;
				case Tar:
					createTarArchive();
					break;
				}
				
				// Posted after either writer returns, whatever its outcome, so the dialog closes
				// on failure too.
				mHandler.sendEmptyMessage(POST_EXECUTE);
			}
		}.start();
	
	}
	
	/**
	 * The root zip binary runs only when the Java writer returns false, for example when the
	 * parent directory is not writable. create ignores this return value and relies on
	 * mCreatedArchive.
	 */
	public boolean createZipArchive() {
		if (zipFiles())
			return true;
		return zipFilesWithRoot();
	}
	
	public void createTarArchive() {
		// Only None and GZip have a Java writer. For BZip2 and Lzma no case matches,
		// mCreatedArchive stays false, and busybox is used directly.
		switch (mTarCompression) {
		case None:
			mCreatedArchive = createTar(mFiles, mDtFile.getAbsolutePath(), false);
			break;
		case GZip:
			mCreatedArchive = createTar(mFiles, mDtFile.getAbsolutePath(), true);
			break;
		}
		
		if (!mCreatedArchive)
			tarFilesWithBusybox();
	}

	public boolean zipFiles() {
		File dtParent = mDtFile.getParentFile();
		// A null or unwritable parent skips the Java writer and returns false, so the caller falls
		// back to root.
		if (dtParent != null && dtParent.canWrite()) {	            	
			BufferedOutputStream dest;
			try {
				dest = new BufferedOutputStream(new FileOutputStream(mDtFile), BUFFER);
			} catch (FileNotFoundException e) {
				Log.e(TAG, mDtFile + " cannot be opened for writing", e);
				return false;
			}
			
			ZipOutputStream out = new ZipOutputStream(dest);
			out.setLevel(mZipCompression.getLevel());
			Message message;
			try {
				for (File file : mFiles) {
					if (isCancelled)
						break;
				
					// A failure on one entry is logged and the loop moves on, so that entry is
					// left out of the archive yet still counted in progress.
					try {
						ArchiveUtil.zipFile(file.getAbsolutePath(), out, "");
					} catch (IOException e) {
						Log.e(TAG, "Failed to zip " + file, e);
					} catch (Exception e) {
						Log.e(TAG, "Failed to zip " + file, e);
					}
					
					message = mHandler.obtainMessage(UPDATE_PROGRESS);
					Bundle b = new Bundle();
					b.putString(PROGRESS_MESSAGE, file.getName());
					message.setData(b);
					message.setTarget(mHandler);
					message.sendToTarget();
				}
				// Also reached after a cancel, so the partial archive is closed and reported as
				// created.
				mCreatedArchive = true;
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Failed zipping files", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignore) {}
				}
			}
		} else
			Log.i(TAG, dtParent + " cannot write");

		return false;
	}

	public boolean zipFilesWithRoot() {
        Runtime runtime = Runtime.getRuntime();
        DataOutputStream os = null;
        DataInputStream is = null;
        String line = null;
        boolean retval = false;
        
        // Remounts the destination's filesystem read-write before the root binary writes to it.
        Remounter.remount(mDtFile.getAbsolutePath(), "rw");
        
        String zipExecutable = mContext.getFilesDir() + "/zip";
        // Without a zip binary in the app's files directory there is no root fallback.
        if (!new File(zipExecutable).exists())
        	return false;
        
        StringBuilder fileNames = new StringBuilder();
        for (File f : mFiles)
            fileNames.append(shellQuote(f.getName()) + " ");
        
        Process process = null;
        try {
			process = runtime.exec("su");
			
			os = new DataOutputStream(process.getOutputStream());
			 
 			// Names are passed relative to the first file's parent, so all entries must share that
 			// directory. An empty mFiles throws here, the exception is caught below, and the
 			// method returns false.
 			String workingDir = mFiles[0].getParent();
			if (workingDir != null)
				os.writeBytes("cd " + shellQuote(workingDir) + "\n");
			
			String level = (mZipCompression != ZipCompression.Normal) ? "-"+mZipCompression.getLevel() : "";
			
            String cmd = zipExecutable
            		+ " -r "
                	+ level
                    + " " + shellQuote(String.valueOf(mDtFile)) + " "
                    + fileNames.toString();
            
            if (!isCancelled) {
            	Log.d(TAG, "executing cmd: '" + cmd + "'");
            	// exec replaces the root shell with zip, so the process exit value is zip's own.
            	// When cancelled, nothing is sent and the shell ends once its input is closed.
            	os.writeBytes("exec " + cmd + "\n");
            }
            
            os.flush();
            os.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to run command " + e.getMessage());
			process = null;
		}
        
        if (process != null) {
            try {
            	// Output is read until the process closes it, and only then is the exit code awaited.
                is = new DataInputStream(process.getInputStream());
                try {
                	while ((line = is.readLine()) != null) {
                		line = line.trim();
                		String fileName = null;
                		try {
                			// Parses lines such as 'adding: docs (stored 0%)'. indexOf(':') is 6,
                			// so the start is 8; lastIndexOf('(') is 13, so the end is 12, which
                			// gives 'docs'. A line without a parenthesis gives a negative end and
                			// is skipped through the caught exception.
                			fileName = line.substring(line.indexOf(":") + 2, line.lastIndexOf("(") - 1);
                		} catch (IndexOutOfBoundsException e){}
                		
                		if (fileName != null) {
                			Log.d(TAG, "extracted " + fileName);
                			// Only top-level names match; entries inside a directory print a
                			// slash-separated path and send no progress. A directory's trailing
                			// slash is stripped before comparing.
                			for (File f : mFiles) {
                				if (fileName.endsWith("/"))
                					fileName = fileName.substring(0, fileName.length() - 1);
                				
                				if (f.getName().equals(fileName)) {
                					Message message = mHandler.obtainMessage(UPDATE_PROGRESS);
                	                Bundle b = new Bundle();
                	                b.putString(PROGRESS_MESSAGE, fileName);
                	                message.setData(b);
                	                message.setTarget(mHandler);
                	                message.sendToTarget();
                					break;
                				}
                			}
                		}
                	}
                	is.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
            	// Waiting only after the output is drained keeps the binary from blocking on a
            	// full pipe.
            	final int exitVal = process.waitFor();
                retval = (exitVal == 0);
                mCreatedArchive = retval;
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
        }
        
        return retval;
	}
	
	public void setOnArchiveCreatedListener(OnArchiveCreatedListener onArchiveCreatedListener) {
		mOnArchiveCreatedListener = onArchiveCreatedListener;
	}
	
	public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
		mOnProgressUpdateListener = onProgressUpdateListener;
	}
	
	public void setDialogThemeId(int dialogThemeId) {
		mDialogThemeId = dialogThemeId;
	}
	
	public void setZipCompression(ZipCompression compression) {
		mZipCompression = compression;
	}
	
	public void setTarCompression(TarCompression compression) {
		mTarCompression = compression;
	}
	
	public boolean tarFilesWithBusybox() {
        Runtime runtime = Runtime.getRuntime();
        DataOutputStream os = null;
        DataInputStream is = null;
        Process process = null;
        String line = null;
        boolean retval = false;
        
        Remounter.remount(mDtFile.getAbsolutePath(), "rw");
        
        String busyboxExecutable = "busybox";
        // A busybox in the app's files directory is preferred; otherwise the bare name is left for
        // the root shell to find on its PATH.
        File localbb = new File(mContext.getFilesDir(), busyboxExecutable);
        if (localbb.exists())
        	busyboxExecutable = localbb.getAbsolutePath();
        
        StringBuilder fileNames = new StringBuilder();
        for (File f : mFiles)
            fileNames.append(shellQuote(f.getName()) + " ");
        
        try {
			process = runtime.exec("su");
			
			os = new DataOutputStream(process.getOutputStream());
			 
 			String workingDir = mFiles[0].getParent();
			if (workingDir != null)
				os.writeBytes("cd " + shellQuote(workingDir) + "\n");
			
			String archiveType = "";
			// Maps the compression to a busybox tar flag: j for bzip2, z for gzip, a for lzma.
			// None adds no letter, which gives 'tar cvf'.
			switch (mTarCompression) {
			case BZip2:
				archiveType = "j";
				break;
			case GZip:
				archiveType = "z";
				break;
			case Lzma:
				archiveType = "a";
				break;
			}
				
            // The v flag makes tar print each stored path, and the loop below matches those paths
            // against top-level names to drive progress.
            String cmd = busyboxExecutable
                    + " tar cv" + archiveType + "f "
                    + " " + shellQuote(String.valueOf(mDtFile)) + " "
                    + fileNames.toString();
            
            if (!isCancelled) {
            	Log.d(TAG, "executing cmd: '" + cmd + "'");
            	os.writeBytes("exec " + cmd + "\n");
            }
            
            os.flush();
            os.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception while trying to run command " + e.getMessage());
			process = null;
		}
        
        if (process != null) {
            try {
                is = new DataInputStream(process.getInputStream());
                try {
                	while ((line = is.readLine()) != null) {
                		line = line.trim();
                		for (File f : mFiles) {
                			if (line.endsWith("/"))
                				line = line.substring(0, line.length() - 1);
                				
                			if (f.getName().equals(line)) {
            					Message message = mHandler.obtainMessage(UPDATE_PROGRESS);
            	                Bundle b = new Bundle();
            	                b.putString(PROGRESS_MESSAGE, line);
            	                message.setData(b);
            	                message.setTarget(mHandler);
            	                message.sendToTarget();
            					break;
            				}
                		}
                	}
                	is.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
            	final int exitVal = process.waitFor();
                retval = (exitVal == 0);
                mCreatedArchive = retval;
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
        }
        
        return retval;
	}

	/**
	 * Writes a tar, optionally wrapped in gzip, from paths rather than mFiles. Returns true when
	 * the loop ends without an IOException, including after a cancel.
	 */
	public boolean createTar(File[] paths, String destFile, boolean gzip) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		GzipCompressorOutputStream gos = null;
		TarArchiveOutputStream out = null;

		Message message;

		try {
			fos = new FileOutputStream(new File(destFile));
			bos = new BufferedOutputStream(fos);

			if (gzip) {
				gos = new GzipCompressorOutputStream(bos);
				out = new TarArchiveOutputStream(gos);
			} else
				out = new TarArchiveOutputStream(fos);

			for (File f : paths) {
				if (isCancelled)
					break;
				ArchiveUtil.addFileToTar(out, f.getAbsolutePath(), "");

				message = mHandler.obtainMessage(UPDATE_PROGRESS);
				Bundle b = new Bundle();
				b.putString(PROGRESS_MESSAGE, f.getName());
				message.setData(b);
				message.setTarget(mHandler);
				message.sendToTarget();
			}

			return true;
		} catch (IOException err) {
            Log.e(TAG, "Failed to create " + destFile, err);
		} finally {
			try {
				// finish writes the tar end-of-archive records before the streams are closed.
				if (out != null)
					out.finish();
				if (out != null)
					out.close();
				if (gos != null)
					gos.close();
				if (bos != null)
					bos.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

		return false;
	}

	// Wraps a value in single quotes so the shell takes it literally
	private static String shellQuote(String value) {
		// For example, it's becomes 'it'\''s': the quote closes, an escaped quote follows, and
		// quoting reopens.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
