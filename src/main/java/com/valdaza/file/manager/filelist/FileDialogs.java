/*
 * Builds Android dialogs for three uses, chosen by an id constant: picking a file, picking a
 * folder, or showing bookmarks. The file and folder pickers each create a FileList inside the
 * dialog's view, set it up through FileListPrefBuilder, list the starting path and set the bottom
 * toolbar. The bookmark dialog creates a BookmarkList instead. Callers set listeners and, if they
 * want, a starting path on this object before calling getDialog. The path is kept in mPath and
 * shared by later calls on the same instance.
 */
package com.valdaza.file.manager.filelist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.Helpers;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;

public class FileDialogs {

    /**
     * This is used to create every dialog and view, and to load string resources.
     */
    private Context mContext;
    /**
     * The starting folder for the pickers. If it is null, getDialog fills it in with a default
     * storage path, and that value stays set for later calls.
     */
    private String mPath;
    /**
     * This is read when a dialog is canceled or a folder list exits, so setting it after getDialog
     * still takes effect for those callbacks.
     */
    private OnDialogCancelListener mOnDialogCancelListener;
    private OnFileListExitListener mOnFileListExitListener;
    /**
     * This is copied into the FileList while getDialog runs, so it must be set before the dialog
     * is built.
     */
    private OnFileClickListener mOnFileClickListener;
    /**
     * The folder picker's Select button reads this at the moment of the click.
     */
    private OnFolderSelectedListener mOnFolderSelectedListener;
    private OnBookmarkClickListener mOnBookmarkClickListener;
    private OnBookmarkLongClickListener mOnBookmarkLongClickListener;

    /**
     * These ids are passed to getDialog and handed back through OnDialogCancelListener, so one
     * listener can tell which dialog was canceled.
     */
    public static final int D_PICK_FILE = 0;
    public static final int D_PICK_FOLDER = 1;
    public static final int D_BOOKMARKS = 2;

    /**
     * Only the context is stored here. Listeners and the path are supplied afterwards through the
     * setters.
     */
    public FileDialogs(Context context) {
        mContext = context;
    }

    /**
     * Builds a new dialog for the given id each time it is called and returns it without showing
     * it. It returns null for any id other than the three constants. The listeners are taken from
     * this object's fields as they are at the time of the call.
     */
    @SuppressWarnings("deprecation")
    public Dialog getDialog(final int id) {
        Dialog result = null;

        //////////////////////////////////////////
        //
        // Pick File Dialog
        //
        //////////////////////////////////////////
        if (id == D_PICK_FILE) {
            // The dialog is not cancelable, so the back key is left to the key listener below and
            // the dialog is not dismissed directly.
            Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            dialog.setContentView(R.layout.fb_filelist);
            dialog.setTitle(mContext.getString(R.string.dt_file_picker));
            dialog.setCancelable(false);

            // Get root view
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();

            // Get FileList object and builder
            final FileList fileList = new FileList(mContext, root);
            // The default path here is the absolute path of the external storage directory, taken
            // from the platform.
            if (mPath == null) {
                mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            // All of the builder's settings are made first and build() is called after them. Only
            // then are listeners attached and the files listed.
            FileListPrefBuilder builder = new FileListPrefBuilder(fileList);

            builder.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            builder.setShowHiddenFiles(true);
            builder.setAddParentFolder(true);
            builder.setShowStorageBar(false);
            builder.setExploreFiles(false);
            builder.setOnBackPressedBehavior("exit_on_second_attempt");
            builder.setNavigationBarBrowsing(true);

            // For file selection dialog, only show toolbar items that are beneficial
            builder.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                    FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD, FileListToolbar.ToolbarItem.SORT_TYPE,
                    FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.REFRESH,
                    FileListToolbar.ToolbarItem.FILE_VIEW, FileListToolbar.ToolbarItem.EXIT,});

            // Build FileList
            builder.build();

            // Add user-defined listeners
            if (mOnFileClickListener != null) {
                fileList.setOnFileClickListener(mOnFileClickListener);
            }
            if (mOnFileListExitListener != null) {
                fileList.setOnFileListExitListener(mOnFileListExitListener);
            }

            // Set dialog listeners
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Android sends both the press and the release of the back key, so only an
                    // ACTION_UP event that was not canceled is handled. This makes each press
                    // count once. Returning true consumes the key; returning false lets any other
                    // key carry on as normal.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        fileList.onBackPressed();
                        return true;
                    }

                    return false;
                }
            });

            // List files at specified path
            fileList.listFiles(mPath);

            // Make sure folder has appropriate actions
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);

            result = dialog;
        }

        //////////////////////////////////////////
        //
        // Pick Folder Dialog
        //
        //////////////////////////////////////////
        else if (id == D_PICK_FOLDER) {
            // Get root view
            View view = View.inflate(mContext, R.layout.fb_filelist, null);
            // Here the layout is inflated separately and its R.id.main view is used as the root,
            // because the view is handed to EasyDialog through setView rather than set as the
            // content view.
            ViewGroup root = (ViewGroup) view.findViewById(R.id.main);

            // Create FileList
            final FileList fileList = new FileList(mContext, root);
            FileListPrefBuilder builder = new FileListPrefBuilder(fileList);
            if (mPath == null) {
                // Unlike the file picker, the default here comes from
                // Helpers.EXTERNAL_STORAGE_PATH.
                mPath = Helpers.EXTERNAL_STORAGE_PATH;
            }

            // Create dialog
            final Dialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_DEFAULT)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (mOnDialogCancelListener != null) {
                                // The cancel listener is read at the time the dialog is canceled,
                                // and it receives this dialog's id.
                                mOnDialogCancelListener.OnDialogCancel(dialog, id);
                            }
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP
                                    && !event.isCanceled()) {
                                fileList.onBackPressed();
                                return true;
                            }

                            return false;
                        }
                    }).setView(view).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.db_select, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Call listener for when folder has been selected
                            if (mOnFolderSelectedListener != null) {
                                // fileList.mPath is read when Select is clicked, so the File
                                // passed on is the folder the user has browsed to, not the
                                // starting path. If no folder listener is set, the click only
                                // dismisses the dialog.
                                File currentFolder = new File(fileList.mPath);
                                mOnFolderSelectedListener.OnFolderSelected(currentFolder);
                            }

                            dialog.dismiss();
                        }
                    }).create();
            builder.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            builder.setShowHiddenFiles(true);
            builder.setAddParentFolder(true);
            builder.setShowStorageBar(false);
            builder.setExploreFiles(false);
            builder.setOnBackPressedBehavior("exit_on_second_attempt");
            builder.setNavigationBarBrowsing(true);

            // For folder selection dialog, only show toolbar items that are beneficial
            builder.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                                                             FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
                                                             FileListToolbar.ToolbarItem.SORT_TYPE, FileListToolbar.ToolbarItem.FILTER,
                                                             FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.REFRESH,
                                                             FileListToolbar.ToolbarItem.FILE_VIEW, FileListToolbar.ToolbarItem.EXIT,});

            // Build FileList
            builder.build();

            // Add user-defined listeners
            if (mOnFileClickListener != null) {
                fileList.setOnFileClickListener(mOnFileClickListener);
            }
            // Exiting the folder list dismisses the dialog and then reports a cancel with this id.
            // A caller's OnFileListExitListener is not used in this case.
            fileList.setOnFileListExitListener(new OnFileListExitListener() {
                public void onFileListExit() {
                    dialog.dismiss();
                    if (mOnDialogCancelListener != null) {
                        mOnDialogCancelListener.OnDialogCancel(dialog, id);
                    }
                }
            });

            // List files at specified path
            fileList.listFiles(mPath);

            // Make sure folder has appropriate actions
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);

            result = dialog;
        }

        //////////////////////////////////////////
        //
        // Bookmarks Dialog
        //
        //////////////////////////////////////////
        else if (id == D_BOOKMARKS) {
            Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            // Android requires requestWindowFeature to be called before setContentView, so the
            // title bar is turned off first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fb_bookmarks);
            dialog.setTitle(mContext.getString(R.string.tb_bookmark));
            // This dialog can be canceled, so the back key or a touch outside it reaches the
            // cancel listener below.
            dialog.setCancelable(true);

            // Get root view
            ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();

            // Get BookmarkList object
            BookmarkList bookmarks = new BookmarkList(mContext, root);

            // Add user-defined listeners
            if (mOnBookmarkClickListener != null) {
                bookmarks.setOnBookmarkClickListener(mOnBookmarkClickListener);
            }
            if (mOnBookmarkLongClickListener != null) {
                bookmarks.setOnBookmarkLongClickListener(mOnBookmarkLongClickListener);
            }

            // Set dialog listeners
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // On cancel the dialog is dismissed and then the caller is told, with the
                    // D_BOOKMARKS id.
                    dialog.dismiss();
                    if (mOnDialogCancelListener != null) {
                        mOnDialogCancelListener.OnDialogCancel(dialog, id);
                    }
                }
            });

            result = dialog;
        }

        return result;
    }

    public void setOnBookmarkClickListener(OnBookmarkClickListener onBookmarkClickListener) {
        mOnBookmarkClickListener = onBookmarkClickListener;
    }

    public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener onBookmarkLongClickListener) {
        mOnBookmarkLongClickListener = onBookmarkLongClickListener;
    }

    public void setOnDialogCancelListener(OnDialogCancelListener onDialogCancelListener) {
        mOnDialogCancelListener = onDialogCancelListener;
    }

    public void setOnFileClickListener(OnFileClickListener onFileClickListener) {
        mOnFileClickListener = onFileClickListener;
    }

    public void setOnFileListExitListener(OnFileListExitListener onFileListExitListener) {
        mOnFileListExitListener = onFileListExitListener;
    }

    public void setOnFolderSelectedListener(OnFolderSelectedListener onFolderSelectedListener) {
        mOnFolderSelectedListener = onFolderSelectedListener;
    }

    /**
     * Unlike the other setters, this one returns this so it can be chained, for example new
     * FileDialogs(context).setPath(path).getDialog(FileDialogs.D_PICK_FOLDER). The path only
     * affects dialogs built after it is set.
     */
    public FileDialogs setPath(String path) {
        mPath = path;
        return this;
    }

    /**
     * This interface is called when a dialog is canceled.
     */
    public interface OnDialogCancelListener {
        /**
         * The id is one of the D_ constants of the dialog that was canceled.
         */
        public void OnDialogCancel(DialogInterface dialog, int id);
    }

    /**
     * This interface is called when a folder is selected with the folder picker.
     */
    public interface OnFolderSelectedListener {
        /**
         * The File is built from the folder list's current path when Select is clicked.
         */
        public void OnFolderSelected(File folderSelected);
    }

}
