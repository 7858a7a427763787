/*
 * Creates a symbolic link at a destination path that points to a source file, then reports the
 * result. The constructor picks a destination name that does not clash. create shows a
 * non-cancelable progress dialog and runs the remount and symlink on a new thread, which posts
 * message 0 to mHandler. The handler closes the dialog, adds the link to the file list and shows a
 * toast or notification, or an error dialog if linking failed.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;
import java.util.Random;

public class Shortcut {
	private File mDtFile;
	/**
	 * Bound to the looper of the thread that constructs Shortcut, so the result is handled there;
	 * only what == 0 is acted on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				mPbarDialog.dismiss();
				Bundle bundle = msg.getData();
				boolean symlinked = bundle.getBoolean("symlinked");

				if (symlinked) {
					mFileList.addFileToList(mDtFile.getAbsolutePath());
					// mShowNotification is true when the user minimized the progress dialog, so a
					// system notification replaces the toast; its id is random, from 0 to 999.
					if (mShowNotification) {
						MainUtil.showNotification(
								mContext,
								R.drawable.fb_notification_icon,
								mContext.getString(R.string.fb_n_shortcut_complete),
								mContext.getString(R.string.fb_n_shortcut_complete),
								mContext.getString(R.string.tst_success_shortcut),
								new Random().nextInt(1000));
					} else {
						Toast.makeText(mContext,
								R.string.tst_success_shortcut, Toast.LENGTH_LONG).show();
					}
				} else {
					OnClickListener cl = new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					new EasyDialog.Builder(mContext)
							.setTitle(R.string.dt_error)
							.setIcon(R.drawable.tb_symlink)
							.setMessage(R.string.dm_shortcut_failed)
							.setPositiveButton(R.string.db_ok, cl).show();
				}
			}
			}
		}
	};
	private Context mContext;
	private FileList mFileList;
	private EasyDialog mPbarDialog;
	private File mSrFile;
	private boolean mShowNotification;

	public Shortcut(FileList fileList, File srFile, File dtFile) {
		mFileList = fileList;
		mContext = mFileList.mContext;
		mDtFile = dtFile;
		mSrFile = srFile;
		// An existing destination is replaced by the name FileUtils.getCopyName returns, so the
		// link does not land on an existing file.
		if (mDtFile.exists()) {
			mDtFile = FileUtils.getCopyName(mDtFile.getAbsolutePath(),
					"Shortcut");
		}
	}

	public void create() {
		mPbarDialog = new EasyDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.please_wait))
				.setIndeterminateProgress(
						mContext.getString(R.string.dm_copying))
				.setTitleBarProgress(true).setIcon(R.drawable.tb_copy)
				.setCancelable(false).setCanceledOnTouchOutside(false)
				.setNegativeButton(mContext.getString(R.string.db_minimize),
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Remembered so that the handler reports through a notification
								// once the link is made.
								mShowNotification = true;
							}
						}).show();
		new Thread() {
			public void run() {
				Looper.prepare();
				// Both paths' mounts are made read-write before the link is attempted.
				Remounter.remount(mDtFile.getAbsolutePath(), "rw");
				Remounter.remount(mSrFile.getAbsolutePath(), "rw");
				// The boolean result travels in the message bundle under "symlinked" and decides
				// between the success and error branches.
				boolean symlinked = ShellCommands.symlink(mSrFile, mDtFile);
				Message msg = mHandler.obtainMessage(0);
				Bundle bundle = new Bundle();
				bundle.putBoolean("symlinked", symlinked);
				msg.setData(bundle);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
		}.start();
	}
}
