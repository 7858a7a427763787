package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.util.FileUtils;

import java.io.File;

/**
 * Handles the renaming of a single file.
 */
public class RenameFile {

  private Context mContext;
  private int mDialogThemeId;

  /**
   * Prepare to rename a file in the same directory.
   * 
   * @param context Context to show EasyDialogs.
   */
  public RenameFile(Context context) {
    this(context, EasyDialog.THEME_DEFAULT);
  }

  /**
   * Prepare to rename a file in the same directory.
   * 
   * @param context Context to show EasyDialogs.
   * @param dialogThemeId Theme used for the dialog.
   */
  public RenameFile(Context context, int dialogThemeId) {
    this.mContext = context;
    this.mDialogThemeId = dialogThemeId;
  }

  /**
   * This allows you to rename files to new name.
   * 
   * @param file File that needs to be renamed.
   * @param listener A {@link MoveFile.OnMovedListener}.
   */
  public void renameFile(final File file, final MoveFile.OnMovedListener listener) {
    // The edit box is seeded with the current name.
    new EasyDialog.Builder(mContext, mDialogThemeId).setIcon(R.drawable.tb_rename)
        .setTitle(R.string.tb_rename).setMessage(R.string.dm_rename)
        .setEditText(file.getName(), file.getName(), null)
        .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            EditText et = ((EasyDialog) dialog).getEditText();
            String destName = et.getText().toString();
            // An empty or unchanged name does nothing and leaves the dialog open.
            if (destName == null || destName.isEmpty() || file.getName().equals(destName)) return;
            dialog.dismiss();
            String parent = file.getParent();
            // Files at the root have no parent, so the root itself is used to keep the new file in
            // the same place.
            if (parent == null) parent = "/";
            File newfile = new File(parent, destName);
            MoveFile mf = new MoveFile(mContext, file, newfile);
            // Marks it as a rename so the progress text and success toast use the rename strings.
            mf.setRename(true);
            mf.setOnMovedListener(listener);
            // An existing target first asks whether to overwrite or keep both; otherwise the move
            // starts at once.
            if (FileUtils.fileExists(newfile.getAbsolutePath())) {
              mf.askOverwrite();
            } else {
              mf.move();
            }
          }
        }).show();

  }

}
