/*
 * Opens an app's data directory or the contents of its apk in a file browser shown inside a
 * dialog. Each static method inflates the file list layout, sets up a FileList through
 * FileListPrefBuilder with the same toolbar items, and wraps the view in an EasyDialog whose back
 * key is passed to the list. A listener dismisses the dialog when the list reports that it has
 * exited. The data variant lists the directory directly, while the apk variant switches the list
 * into archive mode and opens the archive.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;

import java.io.File;

public class AppInfoExplorer {
	
	/**
	 * Explore the data directory of the given {@link AppInfo} object
	 * 
	 * @param context A context of your desire
	 * @param app {@link AppInfo} object to explore
	 */
	public static void exploreData(Context context, AppInfo app) {
		// Declared final so the exit listener below can dismiss it; it is assigned only once the
		// dialog is built and shown.
		final EasyDialog dialog;
		View view = View.inflate(context, R.layout.fb_filelist, null);
		ViewGroup group = (ViewGroup)view.findViewById(R.id.main);
		final FileList fileList = new FileList(context, group);
		final String initPath = app.dataDir;
		FileListPrefBuilder builder = new FileListPrefBuilder(fileList);
		builder.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
		// The last directory and the initial listing path both come from the app's data directory,
		// so browsing starts there.
		builder.setLastDir(app.dataDir);
		builder.setShowHiddenFiles(true);
		builder.setAddParentFolder(true);
		builder.setShowStorageBar(false);
		builder.setExploreFiles(false);
		builder.setOnBackPressedBehavior("exit_on_second_attempt");
		builder.setNavigationBarBrowsing(true);
		builder.setActionToolbarItems(new FileListToolbar.ToolbarItem[] { FileListToolbar.ToolbarItem.EXIT,
				FileListToolbar.ToolbarItem.UP_DIR, FileListToolbar.ToolbarItem.GO_BACK,
				FileListToolbar.ToolbarItem.GO_FRWD, FileListToolbar.ToolbarItem.SORT_TYPE,
				FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.REFRESH,
				FileListToolbar.ToolbarItem.FILE_VIEW });
		builder.build();
		dialog = new EasyDialog.Builder(context, EasyDialog.THEME_DEFAULT)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Only the key-up of a back press that was not canceled goes to the file
						// list, so one press gives one back step. Every other event, including the
						// back key-down, returns false and is left to the dialog's default
						// handling.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							fileList.onBackPressed();
						} else {
							return false;
						}
						return true;
					}
				})
				.setView(view)
				.show();

		// The listener is attached after show() because it needs the dialog reference that show()
		// returns.
		fileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				dialog.dismiss();
			}
		});
		
		// The listing starts only after the dialog is visible and the exit listener is in place.
		// The bottom toolbar is then built from the list's own toolbar item field.
		fileList.listFiles(initPath);
		fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
	}
	
	/**
	 * Explore the app's apk file in the given {@link AppInfo} object
	 * 
	 * @param context A context of your desire
	 * @param app {@link AppInfo} object to explore
	 */
	public static void exploreApk(Context context, AppInfo app) {
		EasyDialog dialog;
		View view = View.inflate(context, R.layout.fb_filelist, null);
		ViewGroup group = (ViewGroup)view.findViewById(R.id.main);
		final FileList fileList = new FileList(context, group);
		FileListPrefBuilder builder = new FileListPrefBuilder(fileList);
		builder.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
		builder.setShowHiddenFiles(true);
		builder.setAddParentFolder(false);
		builder.setShowStorageBar(false);
		builder.setExploreFiles(true);
		builder.setOnBackPressedBehavior("exit_on_second_attempt");
		builder.setNavigationBarBrowsing(true);
		builder.setActionToolbarItems(new FileListToolbar.ToolbarItem[] { FileListToolbar.ToolbarItem.EXIT,
				FileListToolbar.ToolbarItem.UP_DIR, FileListToolbar.ToolbarItem.GO_BACK,
				FileListToolbar.ToolbarItem.GO_FRWD, FileListToolbar.ToolbarItem.SORT_TYPE,
				FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.REFRESH,
				FileListToolbar.ToolbarItem.FILE_VIEW });
		builder.build();
		dialog = new EasyDialog.Builder(context).setView(view)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							fileList.onBackPressed();
						} else {
							return false;
						}
						return true;
					}
				})
				.show();

		// A final copy of the non-final local is needed so the anonymous exit listener can refer
		// to it.
		final EasyDialog myDialog = dialog;
		fileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				myDialog.dismiss();
			}
		});
		// Show the toolbar
		fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
		// There is no listFiles call here. The folder holding the apk becomes the current path,
		// the apk path becomes the zip file, and the archive flag is set, all before openPath is
		// called with an empty path.
		fileList.mPath = new File(app.apkPath).getParent();
		fileList.mZipFile = app.apkPath;
		fileList.mIsViewingZipArchive = true;
		fileList.openPath("");
		dialog.show();
	}

}
