package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Shell;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.util.MimeType;

import java.io.File;

/**
 * Show file properties dialog with information about the passed file or file info.
 */
public class FileProperties {

  /**
   * Created when the class loads, so it posts to the looper of whichever thread first touches this
   * class; results are delivered there.
   */
  private static Handler mHandler = new Handler();

  private Context mContext;
  private FileInfo mFileInfo = null;
  private File mFile = null;
  private EasyDialog mDialog;
  private ImageView titleIcon;
  private TextView titleText;
  private TextView nameLabel;
  private TextView pathLabel;
  private TextView permissionLabel;
  private TextView sizeLabel;
  private TextView lastModifiedLabel;
  private TextView ownerLabel;
  private TextView groupLabel;
  private TextView mimeLabel;
  private TextView md5Label;
  private TextView symlinkLabel;
  private Button neutralButton;
  private Button positiveButton;
  private Button negativeButton;

  /**
   * Prepare to show file properties of the passed file.
   * 
   * @param context Context used to display the dialog.
   * @param file File to show properties for.
   */
  public FileProperties(Context context, File file) {
    this.mContext = context;
    this.mFile = file;
  }

  /**
   * Prepare to show file properties for the passed file info.
   * 
   * @param context Context used to display the dialog.
   * @param fileInfo File info to show.
   */
  public FileProperties(Context context, FileInfo fileInfo) {
    this.mContext = context;
    this.mFileInfo = fileInfo;
  }

  /**
   * Loads the {@link FileInfo} for the file in the background and then shows the dialog.
   */
  private void loadFileInfo() {
    // Not cancelable, so the user cannot dismiss it while the background lookup is still running;
    // the posted runnable is what closes it.
    final EasyDialog pbarDialog =
        new EasyDialog.Builder(mContext).setTitle(R.string.loading)
            .setIndeterminateProgress(R.string.please_wait)
            .setMessage(R.string.please_wait).setCanceledOnTouchOutside(false).setCancelable(false)
            .show();
    new Thread() {

      @Override
      public void run() {
        Looper.prepare();
        // Blocking file lookup runs on the worker thread; the result is written to the shared
        // field and read on the handler's thread after posting.
        mFileInfo = new FileLister(mContext).getFileInfo(mFile.getPath());
        try {
          // Short pause so the loading dialog is shown for at least a moment before it is
          // replaced.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            pbarDialog.dismiss();
            // If the lookup returned null, only the loading dialog closes and no properties dialog
            // appears; without this check showDialog would start another load.
            if (mFileInfo != null) {
              showDialog();
            }
          }
        });
      }
    }.start();
  }

  /**
   * Shows the file properties dialog, loading the file info first if it is not known yet.
   */
  public void showDialog() {
    // A File-only instance arrives here with no info yet; the load calls back into this method
    // once it is filled.
    if (mFileInfo == null) {
      loadFileInfo();
      return;
    }
    View view = View.inflate(mContext, R.layout.fb_file_properties, null);

    nameLabel = (TextView) view.findViewById(R.id.lblName);
    pathLabel = (TextView) view.findViewById(R.id.lblLocation);
    permissionLabel = (TextView) view.findViewById(R.id.lblPermissions);
    sizeLabel = (TextView) view.findViewById(R.id.lblSize);
    lastModifiedLabel = (TextView) view.findViewById(R.id.lblTimestamp);
    ownerLabel = (TextView) view.findViewById(R.id.lblOwner);
    groupLabel = (TextView) view.findViewById(R.id.lblGroup);
    mimeLabel = (TextView) view.findViewById(R.id.lblMime);
    md5Label = (TextView) view.findViewById(R.id.lblMD5);
    symlinkLabel = (TextView) view.findViewById(R.id.lblSymlink);

    String mime = MimeType.getMimeType(mFileInfo.getFilename());
    // Unreadable files are hashed through a root shell, since md5sum as the app user would fail on
    // them.
    Shell shell = mFileInfo.getFile().canRead() ? new Shell.BourneShell() : new Shell.RootShell(); 
    // Single-quote the path so the shell does not expand anything in the file name
    String quotedPath = "'" + String.valueOf(mFileInfo.getPath()).replace("'", "'\\''") + "'";
    // Runs synchronously on the calling thread, so a large file holds up the dialog until hashing
    // ends.
    String md5 = shell.run("md5sum " + quotedPath).stdout;
    String date = mFileInfo.getDate();
    String owner = mFileInfo.getUid();
    String group = mFileInfo.getGid();
    String permissions = mFileInfo.getPermissions();

    nameLabel.setText(mFileInfo.getFilename());
    pathLabel.setText(mFileInfo.getPath());
    permissionLabel.setText(permissions);
    sizeLabel.setText(mFileInfo.getSizeStr());
    lastModifiedLabel.setText(date);
    ownerLabel.setText(owner);
    groupLabel.setText(group);
    mimeLabel.setText(mime != null ? mime : "unknown");
    // md5sum prints the hash followed by whitespace and the path; only the first field is kept.
    md5Label.setText(md5 != null ? md5.split("\\s+")[0] : "N/A");
    symlinkLabel.setText(mFileInfo.getSymlink());

    // Directories have no single size or checksum, so those rows are hidden.
    if (mFileInfo.isDirectory()) {
      view.findViewById(R.id.captionSize).setVisibility(View.GONE);
      sizeLabel.setVisibility(View.GONE);
      view.findViewById(R.id.captionMD5).setVisibility(View.GONE);
      md5Label.setVisibility(View.GONE);
    }

    if (!mFileInfo.isSymlink()) {
      view.findViewById(R.id.captionSymlink).setVisibility(View.GONE);
      symlinkLabel.setVisibility(View.GONE);
    }

    mDialog = new EasyDialog.Builder(mContext)
    .setView(view)
        .setIcon(R.drawable.fb_properties).setTitle(mFileInfo.getFilename())
        .setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }
}
