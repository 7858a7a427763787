package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;

import java.io.File;
import java.io.IOException;

/**
 * Prompts for a name and creates a file or folder inside mPath, falling back to shell commands
 * when the plain API fails.
 */
public class NewFile {

    private Context mContext;
    private String mPath;
    private boolean mIsFile;
    private String mName;
    private int mThemeId;
    private OnCreatedListener mOnCreatedListener;

    /**
     * Class constructor.
     *
     * @param context context used when showing dialogs.
     * @param path    directory in which the file or folder is created.
     * @param isFile  create regular file or folder.
     */
    public NewFile(Context context, String path, boolean isFile) {
        this(context, path, isFile, EasyDialog.THEME_DEFAULT);
    }

    /**
     * Class constructor.
     *
     * @param context  context used when showing dialogs.
     * @param path     directory in which the file or folder is created.
     * @param isFile   create regular file or folder.
     * @param themeId  theme used for the dialog.
     */
    public NewFile(Context context, String path, boolean isFile, int themeId) {
        this.mContext = context;
        this.mPath = path;
        this.mIsFile = isFile;
        this.mThemeId = themeId;
        // Starts empty so pressing OK before typing is caught by the blank-name check.
        this.mName = "";
    }

    /**
     * Shows a dialog asking for a name and creates the file or folder when "OK" is pressed.
     *
     * @see NewFile
     */
    public void create() {
        int titleid, iconid;
        if (mIsFile) {
            titleid = R.string.new_file;
            iconid = R.drawable.fb_file;
        } else {
            titleid = R.string.new_folder;
            iconid = R.drawable.fb_folder;
        }

        new EasyDialog.Builder(mContext, mThemeId).setIcon(iconid).setTitle(titleid)
                .setMessage(R.string.dm_please_enter_name).setEditText("", new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the latest text; the OK handler reads this field, not the edit box.
                mName = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Not needing implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needing implementation
            }
        }).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whitespace-only names are rejected and the dialog stays open with a prompt
                // toast.
                if (mName != null && !mName.trim().equals("")) {
                    dialog.dismiss();
                    boolean created = false;
                    File f = new File(mPath, mName);

                    if (mIsFile) {
                        try {
                            // An IOException is treated like a false result and falls through to
                            // the shell touch.
                            created = f.createNewFile();
                        } catch (IOException e) {
                        }

                        if (!created) {
                            created = ShellCommands.touch(f);
                        }
                    } else {
                        // mkdirs also creates missing parent folders; on failure the mount is made
                        // writable and the shell mkdir is tried.
                        created = f.mkdirs();

                        if (!created) {
                            Remounter.remount(f.getAbsolutePath(), "rw");
                            created = ShellCommands.mkdir(f.getAbsolutePath());
                        }
                    }

                    if (created) {
                        if (mOnCreatedListener != null) {
                            // The listener is called only on success and receives the full new
                            // path.
                            mOnCreatedListener.OnCreatedFile(f);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.dm_please_enter_name, Toast.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    /**
     * Set an {@link OnCreatedListener} to be updated when a file is created.
     *
     * @param onCreatedListener New instance of a {@link OnCreatedListener}.
     */
    public void setOnCreatedListener(OnCreatedListener onCreatedListener) {
        this.mOnCreatedListener = onCreatedListener;
    }

    /**
     * A listener interface to notify when the file has been created.
     */
    public interface OnCreatedListener {

        public void OnCreatedFile(File file);
    }
}
