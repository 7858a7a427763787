/*
 * Dispatches each toolbar click to the FileList it came from: every ToolbarItem case makes one or
 * two calls on that list, its mActionMenuHelper or its mContext, and the clicked View is passed on
 * only to the helper calls that take one.
 */
package com.valdaza.file.manager.toolbar;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.filelist.FileList;

public class ToolbarListener implements FileListToolbar.OnToolbarItemClickListener {

	@Override
	public void OnToolbarItemClick(FileList fl, View v, FileListToolbar.ToolbarItem action) {

		switch (action) {

		case FILE_VIEW:
			fl.mActionMenuHelper.showFileViewOptions(v);
			break;
		case GO_BACK:
			fl.goBackFromHistory();
			break;
		case GO_FRWD:
			fl.goForwardFromHistory();
			break;
		case SORT_TYPE:
			fl.mActionMenuHelper.setSortType(v);
			break;
		case SEARCH:
			fl.mActionMenuHelper.startSearchActivity();
			break;
		case FILTER:
			fl.mActionMenuHelper.toggleFilter();
			break;
		case BOOKMARKS:
			fl.mActionMenuHelper.showBookmarks();
			break;
		// Saving comes first so the position is recorded for the current path before openPath runs
		// on that same path again.
		case REFRESH:
			fl.saveListViewLocation(fl.getCurrentPath()); // save listview state
			fl.openPath(fl.getCurrentPath());
			break;
		case PREFERENCES:
			fl.mContext.startActivity(new Intent(fl.mContext,
					RootBrowserPrefs.class));
			break;
		case EXIT:
			fl.onExit(true);
			break;
		case SELECT_ALL:
			fl.selectAll();
			break;
		case UNSELECT_ALL:
			fl.unSelectAll();
			break;
		case CANCEL_MULTI_SEL:
			fl.setMultiSelMode(false);
			break;
		// Move and copy share one helper call and differ only in the FileAction passed to it.
		case MOVE_FILES:
			fl.mActionMenuHelper.setActionButtons(FileAction.Move_Multiple);
			break;
		case COPY_FILES:
			fl.mActionMenuHelper.setActionButtons(FileAction.Copy_Multiple);
			break;
		case DELETE_FILES:
			fl.mActionMenuHelper.multiDeleteFiles();
			break;
		case SHARE_FILES:
			fl.mActionMenuHelper.multiShareFiles();
			break;
		case COMPRESS_FILES:
			fl.mActionMenuHelper.multiCompressFiles();
			break;
		case GO_HOME:
			fl.listFiles(fl.mHomeDirectory);
			break;
		case UP_DIR:
			fl.onBackPressed();
			break;
		// MULTI_SEL and CANCEL_MULTI_SEL use the same setter, with true and false.
		case MULTI_SEL:
			fl.setMultiSelMode(true);
			break;
		case JUMP_TO_DIR:
			fl.mActionMenuHelper.showJumpQuickAction(v);
			break;
		case NEW_FILE:
			fl.mActionMenuHelper.showCreateNewFileQuickAction(v);
			break;
		// Items with no case here are logged at info level and otherwise ignored, so a new
		// ToolbarItem needs its own case to do anything.
		default:
			Log.i("ToolbarListener", "Invalid action: " + action);
			break;
		}
	}
}
