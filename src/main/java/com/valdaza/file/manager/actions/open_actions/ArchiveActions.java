/*
 * Offers to open or extract one entry of a zip, apk, jar, tar or rar archive, with the archive
 * type fixed at construction from the archive path's extension. showDialog lists both choices.
 * Each choice shows a non-cancelable progress dialog and extracts on a new thread: to temporary
 * storage when opening, or to the extracted-files directory when extracting. The worker reports
 * back through mHandler with OPEN_FILE carrying the output path, EXTRACTED, or OPERATION_FAILED,
 * then always DISMISS_PROGRESS. Because these go through one message queue, the result is handled
 * before the progress dialog closes.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ArchiveActions {
	/**
	 * Bundle key under which the worker passes the extracted file's absolute path to OPEN_FILE.
	 */
	private static final String KEY_PATH = "path";
	private static final int OPEN_FILE = 0;
	private static final int DISMISS_PROGRESS = 1;
	private static final int EXTRACTED = 2;
	private static final int OPERATION_FAILED = 3;
	
	private Context mContext;
	private EasyDialog mPbarDialog;
	private int mThemeId;
	
	private String mArchivePath;
	private FileType.FileTypes mFileType;
	private String mFilePath;
	
	public ArchiveActions(Context c, String archivePath, String pathToFile) {
		this(c, archivePath, pathToFile, MainUtil.getDialogTheme());
	}
	
	public ArchiveActions(Context c, String archivePath, String pathToFile, int theme) {
		mContext = c;
		mThemeId = theme;
		mArchivePath = archivePath;
		mFilePath = pathToFile;
		mFileType = FileType.getFileType(FileUtils.getExtension(mArchivePath));
	}
	
	/**
	 * Built with the no-argument constructor, so the handler binds to the Looper of the thread
	 * that creates this object. Dialogs and toasts therefore run there, and that thread must have
	 * a Looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();
				break;
			case OPEN_FILE:
				// Builds a FileInfo for the extracted file from its name and extension, then opens
				// it the same way as a file in the list.
				Bundle bdl = msg.getData();
				String path = bdl.getString(KEY_PATH);
				File file = new File(path);
				
				FileInfo fi = new FileInfo();
				fi.setPath(file.getAbsolutePath());
				fi.setFilename(file.getName());
				fi.setExtension(FileUtils.getExtension(file.getName()));
				fi.setFileType(FileType.getFileType(fi.getExtension()));
				fi.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
				OpenFileActions ofa = new OpenFileActions(mContext);
				ofa.openFile(fi);
				break;
			case EXTRACTED:
				new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.dt_extracted_to)
				.setMessage(mContext.getString(R.string.dm_extracted_to, Constants.EXTRACTED_DIR))
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
					}
				}) .show();
				break;
			case OPERATION_FAILED:
				Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	public void showDialog() {
		final String[] options = { mContext.getString(R.string.open), mContext.getString(R.string.extract) };
		final Drawable[] icons = {mContext.getResources().getDrawable(R.drawable.fb_file), mContext.getResources().getDrawable(R.drawable.tb_extract)};
		
		new EasyDialog.Builder(mContext, mThemeId)
		.setTitle(new File("/" + mFilePath).getName())
		.setItems(icons, options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				if (item == 0) {
					mPbarDialog = new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.please_wait)
							.setIndeterminateProgress(mContext.getString(R.string.dt_extracting, mFilePath))
							.setCancelable(false).setCanceledOnTouchOutside(false)
							.show();
					new Thread() {
						public void run() {
							Looper.prepare();
							boolean result = false;
							File file = new File("/" + mFilePath);
							String filename = file.getName();
							// For zip and tar, the file opened afterwards is the entry's base name
							// directly under TEMP_STORAGE, e.g. TEMP_STORAGE/readme.txt.
							File outFile = new File(Constants.TEMP_STORAGE, filename);
							new File(Constants.TEMP_STORAGE).mkdirs();
							// APK and JAR are extracted as zip archives. Any exception leaves
							// result false, which leads to OPERATION_FAILED.
							if (mFileType == FileType.FileTypes.ZIP || mFileType == FileType.FileTypes.APK || mFileType == FileType.FileTypes.JAR) {
								try {
									ArchiveUtil.unzipSingleFile(mArchivePath, Constants.TEMP_STORAGE, mFilePath);
									result = true;
								} catch (ZipException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (mFileType == FileType.FileTypes.TAR) {
								// Gzip is chosen only when the archive path ends in ".gz", so
								// "backup.tar.gz" gives GZIP and any other ending gives NONE.
								ExtractTar.CompressionType compressionType = mArchivePath.endsWith(".gz") ?
										ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE;
								result = ArchiveUtil.untarSingleFile(new File(mArchivePath), 
										new File(Constants.TEMP_STORAGE), mFilePath, compressionType);
							} else if (mFileType == FileType.FileTypes.RAR) {
								// For RAR, the opened path keeps the entry's full relative path,
								// e.g. TEMP_STORAGE/docs/readme.txt rather than
								// TEMP_STORAGE/readme.txt.
								outFile = new File(Constants.TEMP_STORAGE + "/" + mFilePath);
								result = RarUtil.unrarSingleFile(new File(mArchivePath),
										new File(Constants.TEMP_STORAGE), mFilePath);
							}
							// A type not matched above keeps result false and reports failure.
							if (result) {
								Message msg = mHandler.obtainMessage(OPEN_FILE);
								Bundle bdl = new Bundle();
								bdl.putString(KEY_PATH, outFile.getAbsolutePath());
								msg.setData(bdl);
								msg.setTarget(mHandler);
								msg.sendToTarget();
							} else {
								mHandler.sendEmptyMessage(OPERATION_FAILED);
							}
							// Sent after the result message, so the progress dialog is dismissed
							// only after the file opens or the failure toast is queued.
							mHandler.sendEmptyMessage(DISMISS_PROGRESS);
						}
					} .start();
				} else if (item == 1) {
					// Same progress dialog as the open path, but the output goes to EXTRACTED_DIR,
					// and success shows a dialog naming that directory instead of opening the
					// file.
					mPbarDialog = new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.please_wait)
							.setIndeterminateProgress(mContext.getString(R.string.dt_extracting, mFilePath))
							.setCancelable(false).setCanceledOnTouchOutside(false)
							.show();
					new Thread() {
						public void run() {
							Looper.prepare();
							boolean result = false;
							if (mFileType == FileType.FileTypes.ZIP || mFileType == FileType.FileTypes.APK || mFileType == FileType.FileTypes.JAR) {
								try {
									// The target directory is created here only in the zip branch.
									new File(Constants.EXTRACTED_DIR).mkdirs();
									ArchiveUtil.unzipSingleFile(mArchivePath, Constants.EXTRACTED_DIR, mFilePath);
									result = true;
								} catch (ZipException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (mFileType == FileType.FileTypes.TAR) {
								ExtractTar.CompressionType compressionType = mArchivePath.endsWith(".gz") ?
										ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE;
								result = ArchiveUtil.untarSingleFile(new File(mArchivePath), 
										new File(Constants.EXTRACTED_DIR), mFilePath, compressionType);
							} else if (mFileType == FileType.FileTypes.RAR) {
								result = RarUtil.unrarSingleFile(new File(mArchivePath),
										new File(Constants.EXTRACTED_DIR), mFilePath);
							}
							if (result) {
								mHandler.sendEmptyMessage(EXTRACTED);
							} else {
								mHandler.sendEmptyMessage(OPERATION_FAILED);
							}
							mHandler.sendEmptyMessage(DISMISS_PROGRESS);
						}
					} .start();
				}
			}
		}) .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
			}
		}) .show();
	}
}
