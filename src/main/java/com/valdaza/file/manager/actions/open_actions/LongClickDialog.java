/*
 * Builds and handles the long-press menu for one file-list entry. The constructor stores the list,
 * its context and the entry. create() gets rows from getItems(), which turns the maps from
 * getListItems() into dialog items that carry a FileAction as data. The click handler switches on
 * that FileAction. Some actions run at once. Others hand the entry to the FileList as pending
 * action buttons, and several register callbacks that add or remove paths in the list, or refresh
 * its adapter, when they report success.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.util.Helpers;
import com.valdaza.file.manager.actions.ChangeOwnership;
import com.valdaza.file.manager.actions.ChangePermissions;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.DeleteFile.OnDeleteListener;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.FileProperties;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.RenameFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType.FileTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongClickDialog {
	
	/**
	 * Map key written by getListItems() and read by getItems(); the literal keys "title" and
	 * "icon" must stay in step between the two methods in the same way.
	 */
	private static final String KEY_ACTION = "action";
	
	private Context mContext;
	private FileInfo mFile;
	private FileList mFileList;
	
	/**
	 * Passed to the EasyDialog.Builder; the two-argument constructor supplies
	 * EasyDialog.THEME_DEFAULT.
	 */
	private int mDialogTheme;
	
	public LongClickDialog(FileList fileList, FileInfo file) {
		this(fileList, file, EasyDialog.THEME_DEFAULT);
	}
	
	public LongClickDialog(FileList fileList, FileInfo file, int dialogTheme) {
		mFileList = fileList;
		// Taken from the list's public field, so the FileList must already hold its context when
		// this dialog is built.
		mContext = mFileList.mContext;
		mDialogTheme = dialogTheme;
		mFile = file;
	}
	
	/**
	 * Keeps the order of getListItems(), so the click index in create() points at the same row
	 * that was displayed.
	 */
	private List<ListItem> getItems() {
		List<ListItem> listItems = new ArrayList<ListItem>();
		for (HashMap<String, Object> map : getListItems()) {
			String label = (String) map.get("title");
			FileAction action = (FileAction) map.get(KEY_ACTION);
			Drawable icon = null;
			// Fixed rows store a resource id as an Integer, while the open row stores whatever
			// mFile.getFileIcon() returns; any other type leaves the item without an icon.
			Object obj = map.get("icon");
			if (obj instanceof Integer)
				icon = mContext.getResources().getDrawable((Integer) obj);
			else if (obj instanceof Drawable) {
				icon = (Drawable) obj;
			}
			ListItem item = new ListItem(icon, label);
			item.data = action;
			listItems.add(item);
		}
		return listItems;
	}
	
	/**
	 * Builds the rows in display order. A regular file under external storage that is not an
	 * archive gets 11 rows: Open_With, Copy, Delete, Move, Rename, Send, Archive, Properties,
	 * Set_Permissions, Set_Ownership and Create_Shortcut. Any entry for which isFile() is false
	 * gets Open_Dir in place of Open_With.
	 */
	private List<HashMap<String, Object>> getListItems() {
		final List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> map;

		if (mFile.isFile()) {
			map = new HashMap<String, Object>();
			map.put("icon", mFile.getFileIcon());
			map.put("title", mContext.getString(R.string.tb_open));
			map.put(KEY_ACTION, FileAction.Open_With);
			listItems.add(map);
		} else {
			map = new HashMap<String, Object>();
			map.put("icon", mFile.getFileIcon());
			map.put("title", mContext.getString(R.string.open));
			map.put(KEY_ACTION, FileAction.Open_Dir);
			listItems.add(map);
		}
		
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_copy);
		map.put("title", mContext.getString(R.string.tb_copy));
		map.put(KEY_ACTION, FileAction.Copy);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_delete);
		map.put("title", mContext.getString(R.string.tb_delete));
		map.put(KEY_ACTION, FileAction.Delete);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_move);
		map.put("title", mContext.getString(R.string.tb_move));
		map.put(KEY_ACTION, FileAction.Move);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_rename);
		map.put("title", mContext.getString(R.string.tb_rename));
		map.put(KEY_ACTION, FileAction.Rename);
		listItems.add(map);
		
		if (mFile.isDirectory()) {
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.tb_bookmark);
			map.put("title", mContext.getString(R.string.bookmark));
			map.put(KEY_ACTION, FileAction.Bookmark);
			listItems.add(map);
		}
		
		if (mFile.isFile()) {
			try {
				// Send is offered only when the canonical path, with symlinks resolved, starts
				// with the external-storage prefix as a plain string; an IOException while
				// resolving just drops the row.
				if (mFile.getFile().getCanonicalPath().startsWith(Helpers.EXTERNAL_STORAGE_PATH)) {
					map = new HashMap<String, Object>();
					map.put("icon", R.drawable.tb_send);
					map.put("title", mContext.getString(R.string.tb_send));
					map.put(KEY_ACTION, FileAction.Send);
					listItems.add(map);
				}
			} catch (IOException e) {}
		}
		
		// Extract is offered only for the ZIP, APK, RAR and TAR types; this is checked apart from
		// isFile().
		if (mFile.getFileType()==FileTypes.ZIP || mFile.getFileType()==FileTypes.APK ||
				mFile.getFileType()==FileTypes.RAR || mFile.getFileType()==FileTypes.TAR) {
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.tb_extract);
			map.put("title", mContext.getString(R.string.extract));
			map.put(KEY_ACTION, FileAction.Extract);
			listItems.add(map);
		}
		
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_compress);
		map.put("title", mContext.getString(R.string.tb_archive));
		map.put(KEY_ACTION, FileAction.Archive);
		listItems.add(map);
		
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.fb_properties);
		map.put("title", mContext.getString(R.string.tb_properties));
		map.put(KEY_ACTION, FileAction.Properties);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_permissions);
		map.put("title", mContext.getString(R.string.tb_permissions));
		map.put(KEY_ACTION, FileAction.Set_Permissions);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_ownership);
		map.put("title", mContext.getString(R.string.tb_ownership));
		map.put(KEY_ACTION, FileAction.Set_Ownership);
		listItems.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.tb_symlink);
		map.put("title", mContext.getString(R.string.tb_shortcut));
		map.put(KEY_ACTION, FileAction.Create_Shortcut);
		listItems.add(map);
		
		return listItems;
	}
	
	/**
	 * listItems is final and captured by the listener, so the index of a clicked row resolves
	 * against the same list that was shown.
	 */
	public EasyDialog create() {
		final List<ListItem> listItems = getItems();
		return new EasyDialog.Builder(mContext, mDialogTheme).setIcon(mFile.getFileIcon()).setTitle(mFile.getFilename()).setItems(listItems, new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileAction action = (FileAction) listItems.get(which).data;
				switch (action) {
				case Open_With:
					new OpenFileActions(mContext).openFileDialog(mFile).show();
					break;
				case Open_Dir:
					mFileList.listFiles(mFile.getPath());
					break;
				case Copy:
					String[] copyButtons = { mContext.getString(R.string.paste), mContext.getString(R.string.db_cancel) };
					// Copy, Move, Extract and Create_Shortcut do no work here: they give the
					// FileList a confirm/cancel label pair, the entry and the action, and the
					// FileList carries the action out later.
					mFileList.setActionButtons(copyButtons, mFile, FileAction.Copy);
					break;
				case Move:
					String[] moveButtons = { mContext.getString(R.string.paste), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(moveButtons, mFile, FileAction.Move);
					break;
				case Delete:
					DeleteFile deleteFile = new DeleteFile(mFileList.mContext, mFile);
					deleteFile.setOnDeleteListener(new OnDeleteListener() {
						@Override
						public void OnDelete(boolean success, File file) {
							if (success) {
								// Removes the row by absolute path only when the delete reports
								// success; the listener is set before askDelete() so it is already
								// in place.
								mFileList.deleteFileFromList(file.getAbsolutePath());
							}
						}
					});
					deleteFile.askDelete();
					break;
				case Rename:
					RenameFile renameFile = new RenameFile(mFileList.mContext);
					renameFile.renameFile(mFile.getFile(), new MoveFile.OnMovedListener() {
						@Override
						public void OnMoved(MoveFile moveFile, boolean success, File oldPath, File newPath) {
							if (success) {
								// When isOverwrite() is true the new path is not added, and only
								// the old path's row is removed; otherwise the new path is added
								// and then the old one removed.
								if (!moveFile.isOverwrite()) {
									mFileList.addFileToList(newPath.getAbsolutePath());
								}
								mFileList.deleteFileFromList(oldPath.getAbsolutePath());
							}
						}
					});
					break;
				case Bookmark:
					BookmarkList.addBookmark(mContext, mFile);
					Toast.makeText(mContext, mContext.getString(R.string.tst_added_to_bookmarks, mFile.getFilename()), Toast.LENGTH_LONG).show();
					break;
				case Send:
					ShareFile shareFile = new ShareFile(mContext, mFile.getFile());
					shareFile.share();
					break;
				case Extract:
					String[] extractButtons = { mContext.getString(R.string.extract), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(extractButtons, mFile, FileAction.Extract);
					break;
				case Archive:
					// The archive is created with the list's current path mPath and a one-element
					// array holding this entry; on success the new archive's path is added to the
					// list.
					CreateArchiveDialog archiveDialog = new CreateArchiveDialog(mFileList.mContext, mFileList.mPath, new File[] { mFile.getFile() });
					archiveDialog.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
						@Override
						public void OnArchiveCreated(boolean success, File file) {
							if (success) {
								mFileList.addFileToList(file.getAbsolutePath());
							}
						}
					});
					archiveDialog.show();
					break;
				case Properties:
					FileProperties fileProperties = new FileProperties(mContext, mFile);
					fileProperties.showDialog();
					break;
				case Set_Permissions:
					ChangePermissions perms = new ChangePermissions(mFileList.mContext, mFile);
					perms.setOnPermissionChangeListener(new ChangePermissions.OnPermissionChangeListener() {
						@Override
						public void OnPermissionChange(FileInfo file, boolean success, String permission) {
							if (success) {
								// Updates the permission string cached in the FileInfo, then calls
								// notifyDataSetChanged so the list shows the new value.
								file.setPermissions(permission);
								mFileList.mAdapter.notifyDataSetChanged();
							}
						}
					});
					perms.showDialog();
					break;
				case Set_Ownership:
					ChangeOwnership changeOwn = new ChangeOwnership(mContext, mFile);
					changeOwn.showDialog();
					break;
				case Create_Shortcut:
					String[] symlinkButtons = { mContext.getString(R.string.tb_create), mContext.getString(R.string.db_cancel) };
					mFileList.setActionButtons(symlinkButtons, mFile, FileAction.Create_Shortcut);
					break;
				}

				// Runs after every branch, closing this menu even when the action opened another
				// dialog or started an activity.
				dialog.dismiss();
			}
		}).create();
	}

}
