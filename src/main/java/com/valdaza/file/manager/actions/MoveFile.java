package com.valdaza.file.manager.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * Handles all moving (including rename) of files.
 */
public class MoveFile {

  private static final String TAG = "MoveFile";

  /**
   * Message codes for mHandler; each one selects a branch in handleMessage.
   */
  private static final int UPDATE_PROGRESS_MESSAGE = 0, UPDATE_PROGRESS = 1, MOVED_FILE = 2,
      POST_EXECUTE = 3;
  private static final String KEY_MESSAGE = "message", KEY_RESULT = "result",
      KEY_SR_PATH = "sr_file", KEY_DT_PATH = "dt_file";

  private EasyDialog mSingleProgressDialog, mMultiProgressDialog;
  private Context mContext;
  private File mSrFile;
  private File mDtFile;
  private File[] mFiles;
  private boolean isMultiMove = false;
  private boolean isRename = false;
  private boolean isMinimized = false;
  private boolean isCancelled = false;
  private boolean mShowNotification;
  private boolean mOverwrite;
  private OnMovedListener mOnMovedListener;

  /**
   * A listener interface to notify when a file has finished moving.
   */
  public interface OnMovedListener {

    /**
     * Called when the {@link MoveFile} finishes moving a file.
     * 
     * @param moveFile The reference to this {@link MoveFile}.
     * @param success Whether the file successfully moved?
     * @param srFile The original source file
     * @param dtFile The moved destination file
     */
    public void OnMoved(MoveFile moveFile, boolean success, File srFile, File dtFile);
  }

  /**
   * Anonymous Handler bound to the looper of the thread that builds this object; worker threads
   * post progress and results here so dialogs and listeners run on that thread.
   */
  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(final Message msg) {
      switch (msg.what) {
        case UPDATE_PROGRESS_MESSAGE:
          if (isMultiMove) {
            if (!isMinimized && mMultiProgressDialog != null && mMultiProgressDialog.isShowing()) {
              String message = msg.getData().getString(KEY_MESSAGE);
              mMultiProgressDialog.updateProgressMessage(message);
            }
          } else {
            if (!isMinimized && mSingleProgressDialog != null && mSingleProgressDialog.isShowing()) {
              String message = msg.getData().getString(KEY_MESSAGE);
              mSingleProgressDialog.setMessage(message);
            }
          }
          break;
        case UPDATE_PROGRESS:
          String file = msg.getData().getString(KEY_MESSAGE);
          // Once minimized the dialog is dismissed, so progress updates are dropped instead of
          // touching it.
          if (mMultiProgressDialog != null && !isMinimized) {
            mMultiProgressDialog.incrementProgress(file);
          }
          break;
        // Sent once per moved file with both paths, so the listener learns the final destination
        // even when it was renamed to a copy name.
        case MOVED_FILE:
          if (mOnMovedListener != null) {
            boolean success = msg.getData().getBoolean(KEY_RESULT);
            File srFile = new File(msg.getData().getString(KEY_SR_PATH));
            File dtFile = new File(msg.getData().getString(KEY_DT_PATH));
            mOnMovedListener.OnMoved(MoveFile.this, success, srFile, dtFile);
          }
          break;
        case POST_EXECUTE:
          Bundle b = msg.getData();
          onPostExecute(b.getBoolean(KEY_RESULT));
          break;
      }
    }
  };

  /**
   * This move a single file.
   * 
   * @param context A context for the parent {@link android.app.Activity}.
   * @param src Source file that will be moved.
   * @param dest Destination file that will be moved onto.
   */
  public MoveFile(Context context, File src, File dest) {
    this.mContext = context;
    this.mSrFile = src;
    this.mDtFile = dest;
  }

  /**
   * This will move each file in the list into the destination directory, keeping its name.
   * 
   * @param context A context for the parent {@link android.app.Activity}.
   * @param files List of files that will be moved.
   * @param directory Destination directory to move all files onto.
   * @see #MoveFile(Context, File[], File)
   */
  public MoveFile(Context context, List<FileInfo> files, File directory) {
    this.isMultiMove = true;
    this.mContext = context;
    this.mDtFile = directory;
    int len = files.size();
    this.mFiles = new File[len];
    for (int i = 0; i < len; i++) {
      mFiles[i] = files.get(i).getFile();
    }
  }

  /**
   * This will move each file in the array into the destination directory, keeping its name.
   * 
   * @param context A context for the parent {@link android.app.Activity}.
   * @param files Array of files that will be moved.
   * @param directory Destination directory to move all files onto.
   * @see #MoveFile(Context, List, File)
   * 
   */
  public MoveFile(Context context, File[] files, File directory) {
    this.isMultiMove = true;
    this.mContext = context;
    this.mFiles = files;
    this.mDtFile = directory;
  }

  /**
   * Asks whether to keep both files at destination or overwrite existing files with the same name?
   */
  public void askOverwrite() {
    new EasyDialog.Builder(mContext)
        .setIcon(R.drawable.tb_move)
        .setTitle(R.string.dt_confirm_overwrite)
        .setMessage(mContext.getString(R.string.dm_overwrite_file, mDtFile.getName()))
        .setNegativeButton(mContext.getString(R.string.db_no),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
        .setNeutralButton(mContext.getString(R.string.db_keep_both),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                mOverwrite = false;
                dialog.dismiss();
                move();
              }
            })
        .setPositiveButton(mContext.getString(R.string.db_yes),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                mOverwrite = true;
                dialog.dismiss();
                move();
              }
            }).show();
  }

  /**
   * Overwrite existing file with the same destination name?
   * 
   * @return Whether to overwrite existing file at destination with the same name.
   */
  public boolean isOverwrite() {
    return mOverwrite;
  }

  /**
   * Starts the move operation of a single file or of multiple files.
   */
  public void move() {
    if (isMultiMove) {
      moveMultiple();
    } else {
      moveSingle();
    }
  }

  /**
   * Moves a file to the new destination.
   * 
   * @param src Source file to move.
   * @param dest New destination of the file.
   * @return True if the file was successfully moved.
   */
  public boolean moveFile(File src, File dest) {

    boolean renamed = false;
    // Same source and destination counts as success; no listener message is sent for this case.
    if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
      Log.i(TAG, src + " is the same as " + dest);
      renamed = true;
    } else {
      // When not overwriting, an existing target is replaced by a "Copy" variant name, and that
      // changed name is what is reported.
      if (!mOverwrite && dest.exists()) {
        dest = FileUtils.getCopyName(dest.getAbsolutePath(), "Copy");
      }
      // Plain rename is tried only when the source is readable and the destination folder
      // writable; otherwise it goes straight to the shell fallback.
      if (FileUtils.canRead(src.getAbsolutePath()) && FileUtils.canWrite(dest.getParent())) {
        renamed = src.renameTo(dest);
      }
      if (!renamed) {// fall back to remounting and moving through the shell
        // Remounts the destination read-write first so the shell mv can work on read-only mounts.
        Remounter.remount(dest.getAbsolutePath(), "rw");
        renamed = ShellCommands.mv(src, dest);
      }
      Message m = mHandler.obtainMessage(MOVED_FILE);
      Bundle b = new Bundle();
      b.putString(KEY_SR_PATH, src.getAbsolutePath());
      b.putString(KEY_DT_PATH, dest.getAbsolutePath());
      b.putBoolean(KEY_RESULT, renamed);
      m.setData(b);
      // Runs on a worker thread; the message is handed to mHandler so the listener runs on the
      // handler's thread.
      m.setTarget(mHandler);
      m.sendToTarget();
    }
    return renamed;
  }

  /**
   * Moves multiple files to specified folder.
   */
  public void moveMultiple() {
    // Progress maximum is the file count; each UPDATE_PROGRESS message advances it by one.
    mMultiProgressDialog =
        new EasyDialog.Builder(mContext).setTitle(R.string.please_wait).setMessage(R.string.dm_moving)
            .setTitleBarProgress(true).setCancelable(false).setCanceledOnTouchOutside(false)
            .setHorizontalProgress(mFiles.length, 0, "")
            .setPositiveButton(mContext.getString(R.string.db_cancel), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only checked between files, so the file being moved at the time still finishes.
                isCancelled = true;
                dialog.dismiss();
              }
            })
            .setNegativeButton(mContext.getString(R.string.db_minimize), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                isMinimized = true;
                dialog.dismiss();
              }
            }).show();
    new Thread() {

      @Override
      public void run() {
        Looper.prepare();
        boolean success = true;
        // Each file goes into the destination directory under its own name.
        for (File src : mFiles) {
          if (isCancelled) break;
          File dest = new File(mDtFile, src.getName());
          // Combined on every pass, so the final result is false if any file in the batch failed.
          success = moveFile(src, dest) && success;
          Message m = mHandler.obtainMessage(UPDATE_PROGRESS);
          Bundle b = new Bundle();
          b.putString(KEY_MESSAGE, src.getName());
          m.setData(b);
          m.setTarget(mHandler);
          m.sendToTarget();
        }
        Message m = mHandler.obtainMessage(POST_EXECUTE);
        Bundle b = new Bundle();
        b.putBoolean(KEY_RESULT, success);
        m.setData(b);
        m.setTarget(mHandler);
        m.sendToTarget();
      }
    }.start();
  }

  /**
   * Shows a progress dialog and moves the single source file on a background thread.
   */
  public void moveSingle() {
    mSingleProgressDialog =
        new EasyDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.please_wait))
            .setIndeterminateProgress(isRename ? R.string.dm_renaming : R.string.dm_moving)
            .setTitleBarProgress(true).setIcon(R.drawable.tb_move).setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setNegativeButton(R.string.db_minimize, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Minimizing switches the completion report from a toast to a notification.
                mShowNotification = true;
                isMinimized = true;
              }
            }).show();
    new Thread() {

      @Override
      public void run() {
        Looper.prepare();
        // Single moves use the destination path as given, not a directory plus name.
        boolean success = moveFile(mSrFile, mDtFile);

        Message m = mHandler.obtainMessage(POST_EXECUTE);
        Bundle b = new Bundle();
        b.putBoolean(KEY_RESULT, success);
        m.setData(b);
        m.setTarget(mHandler);
        m.sendToTarget();
      }
    }.start();
  }

  /**
   * Cleanup after moving file.
   * 
   * @param result Whether the files were successfully moved.
   */
  public void onPostExecute(boolean result) {
    // Both dialogs are dismissed here because this runs for single and multi moves alike.
    if (mSingleProgressDialog != null) mSingleProgressDialog.dismiss();
    if (mMultiProgressDialog != null) mMultiProgressDialog.dismiss();
    if (result) {
      // A successful rename always ends with a toast, even when minimized.
      if (isRename) {
        Toast.makeText(mContext, mContext.getString(R.string.rename_success),
            Toast.LENGTH_LONG).show();
      } else if (isMultiMove) {
        if (mShowNotification) {
          // A random id up to 999 keeps separate completions from replacing each other's
          // notification.
          MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
              mContext.getString(R.string.fb_n_move_complete),
              mContext.getString(R.string.fb_n_move_complete),
              mContext.getString(R.string.tst_success_multi_move),
              new Random().nextInt(1000));
        } else {
          Toast.makeText(mContext, mContext.getString(R.string.tst_success_multi_move),
              Toast.LENGTH_LONG).show();
        }
      } else {
        if (mShowNotification) {
          MainUtil.showNotification(mContext, R.drawable.fb_notification_icon,
              mContext.getString(R.string.fb_n_move_complete),
              mContext.getString(R.string.fb_n_move_complete),
              mContext.getString(R.string.tst_success_move, mDtFile.getName()),
              new Random().nextInt(1000));
        } else {
          Toast.makeText(mContext,
              mContext.getString(R.string.tst_success_move, mDtFile.getName()), Toast.LENGTH_LONG)
              .show();
        }
      }
    } else {
      Toast.makeText(mContext, mContext.getString(R.string.tst_operation_failed),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sets an {@link OnMovedListener} to get notified when a file is moved.
   * 
   * @param onMovedListener New instance of an {@link OnMovedListener}.
   */
  public void setOnMovedListener(OnMovedListener onMovedListener) {
    this.mOnMovedListener = onMovedListener;
  }

  /**
   * Whether this operation is a rename rather than a move.
   * 
   * @param rename Whether the file is going to be renamed or moved.
   */
  public void setRename(boolean rename) {
    this.isRename = rename;
  }

}
