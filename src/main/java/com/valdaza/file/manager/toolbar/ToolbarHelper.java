/*
 * Turns toolbar actions for one FileList into pop-up menus, dialogs and batch file operations, all
 * working on the list passed to the constructor. Batch actions (compress, delete, share, paste
 * setup) first pass checkAnySelected, then read the selection and leave multi-select mode before
 * handing the files to an action object whose callback updates the list. The QuickAction3D menus
 * highlight the current sort or view choice and route clicks back to FileList setters. Jump
 * targets come from a table of candidate folders, and the first existing folder of each row is
 * stored in that row and used when it is clicked. toggleFilter shows or hides the filter bar with
 * a slide animation.
 */
package com.valdaza.file.manager.toolbar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.FileSearch;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.NewFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.BookmarkDatabase;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;

import java.io.File;

public class ToolbarHelper {

	/**
	 * Sort menu codes: each is both the ActionItem id and the value compared with
	 * mFileList.mSortType to highlight the current order; FOLDERS_FIRST is a toggle, not a sort
	 * order.
	 */
	private static final int NAME_ASC = 0;
	private static final int NAME_DESC = 1;
	private static final int SIZE_ASC = 2;
	private static final int SIZE_DESC = 3;
	private static final int DATE_ASC = 4;
	private static final int DATE_DESC = 5;
	private static final int TYPE_ASC = 6;
	private static final int TYPE_DESC = 7;
	private static final int FOLDERS_FIRST = 8;

	private Context mContext;
	private FileList mFileList;
	private Resources mRes;
	/**
	 * Last bookmark dialog shown by showBookmarks, kept so the bookmark click listener can dismiss
	 * it after navigating.
	 */
	private Dialog mBookmarkDialog;

	/**
	 * Context and resources are taken from the list, so its mContext must already be set when this
	 * helper is built.
	 */
	public ToolbarHelper(FileList fileList) {
		mFileList = fileList;
		mContext = mFileList.mContext;
		mRes = mContext.getResources();
	}

	/**
	 * Returns true when at least one file is selected; otherwise shows a long toast and returns
	 * false, so every batch action below does nothing on an empty selection.
	 */
	public boolean checkAnySelected() {
		boolean isAnySel = true;
		if (mFileList.getSelectedFiles().isEmpty()) {
			Toast.makeText(mContext, R.string.tst_none_selected,
					Toast.LENGTH_LONG).show();
			isAnySel = false;
		}
		return isAnySel;
	}

	/**
	 * Builds a new table on each call, one row per jump target: candidate paths, drawable id,
	 * label, and a chosen path that stays null until showJumpQuickAction fills it.
	 */
	public final Object[][] getJumpLocations() {
		// { [Arrays of paths to check], [drawable resource], [string name],
		// [chosen path] }
		String extDirs[] = FileType.EXTERNAL_STORAGE_DIRECTORIES;
		String extSt = mRes.getString(R.string.fbj_external_storage);
		// The system root row has a single candidate, "/".
		String sysStPath[] = { "/" };
		String sysStName = mRes.getString(R.string.fbj_system_root);
		String downloadDirs[] = FileType.DOWNLOAD_DIRECTORIES;
		String downloadName = mRes.getString(R.string.fbj_downloads);
		String imageDirs[] = FileType.PICTURE_DIRECTORIES;
		String imageName = mRes.getString(R.string.fbj_pictures);
		String musicDirs[] = FileType.MUSIC_DIRECTORIES;
		String musicName = mRes.getString(R.string.fbj_music);
		String videoDirs[] = FileType.VIDEO_DIRECTORIES;
		String videoName = mRes.getString(R.string.fbj_videos);
		String docDirs[] = FileType.DOCUMENT_DIRECTORIES;
		String docName = mRes.getString(R.string.fbj_docuemnts);

		Object[][] locations = {
				{ extDirs, R.drawable.fb_sdcard, extSt, null },
				{ sysStPath, R.drawable.fb_system_folder, sysStName, null },
				{ downloadDirs, R.drawable.fb_download_folder, downloadName,
						null },
				{ imageDirs, R.drawable.fb_pic_folder, imageName, null },
				{ musicDirs, R.drawable.fb_audio_folder, musicName, null },
				{ videoDirs, R.drawable.fb_video_folder, videoName, null },
				{ docDirs, R.drawable.fb_doc_folder, docName, null } };

		return locations;
	}

	/**
	 * The selection is copied into an array before multi-select mode is turned off, and the
	 * archive dialog works in the current directory mPath.
	 */
	public void multiCompressFiles() {
		if (checkAnySelected()) {
			final File[] selFiles = mFileList.getSelFiles();
			mFileList.setMultiSelMode(false);
			CreateArchiveDialog archive = new CreateArchiveDialog(
					mFileList.mContext, mFileList.mPath, selFiles);
			archive.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
				public void OnArchiveCreated(boolean archiveCreatedSuccess,
						File archiveFile) {
					// Only a successful archive is added to the list, by its absolute path; on
					// failure the list is left unchanged.
					if (archiveCreatedSuccess)
						mFileList.addFileToList(archiveFile.getAbsolutePath());
				}
			});
			archive.show();
		}
	}

	public void multiDeleteFiles() {
		if (checkAnySelected()) {
			// The selection is published both to the static RootBrowser.sSelFiles and to the
			// list's mSelFiles, and DeleteFile is given the list's copy.
			RootBrowser.sSelFiles = mFileList.getSelectedFiles();
			mFileList.mSelFiles = mFileList.getSelectedFiles();
			mFileList.setMultiSelMode(false);
			DeleteFile df = new DeleteFile(mContext, mFileList.mSelFiles);
			df.setOnDeleteListener(new DeleteFile.OnDeleteListener() {
				// The listener gets a success flag and a file; only on success is that file's path
				// removed from the displayed list.
				public void OnDelete(boolean deleteSuccess, File file) {
					if (deleteSuccess)
						mFileList.deleteFileFromList(file.getAbsolutePath());
				}
			});
			df.askDelete();
		}
	}

	public void multiShareFiles() {
		if (checkAnySelected()) {
			File[] selFiles = mFileList.getSelFiles();
			mFileList.setMultiSelMode(false);
			new ShareFile(mFileList.mContext, selFiles).share();
		}
	}

	/**
	 * Stores the selection the same way as multiDeleteFiles, then swaps the list's buttons for
	 * Paste and Cancel tied to the given action, so the copy or move runs later from those
	 * buttons.
	 */
	public void setActionButtons(FileAction action) {
		if (checkAnySelected()) {
			String[] buttons = new String[] {
					mContext.getString(R.string.paste),
					mContext.getString(R.string.db_cancel) };
			RootBrowser.sSelFiles = mFileList.getSelectedFiles();
			mFileList.mSelFiles = mFileList.getSelectedFiles();
			mFileList.setMultiSelMode(false);
			mFileList.setActionButtons(buttons, null, action);
		}
	}

	/**
	 * Builds the sort menu: eight sort orders plus a folders-first toggle, with the active order
	 * shown in the selection color.
	 */
	public void setSortType(final View anchorView) {
		QuickAction3D qa = new QuickAction3D(mContext);
		final float imageSize = MainUtil.convertDpToPixel(32, mContext);
		qa.setImageSize(imageSize, imageSize);
		qa.setTextSize(18f);
		ActionItem nameAscItem = new ActionItem(NAME_ASC,
				mRes.getString(R.string.s_name_asc),
				mRes.getDrawable(R.drawable.ic_menu_sort_name_asc));
		ActionItem nameDescItem = new ActionItem(NAME_DESC,
				mRes.getString(R.string.s_name_desc),
				mRes.getDrawable(R.drawable.ic_menu_sort_name_desc));
		ActionItem sizeAscItem = new ActionItem(SIZE_ASC,
				mRes.getString(R.string.s_size_asc),
				mRes.getDrawable(R.drawable.ic_menu_sort_size_desc));
		ActionItem sizeDescItem = new ActionItem(SIZE_DESC,
				mRes.getString(R.string.s_size_desc),
				mRes.getDrawable(R.drawable.ic_menu_sort_size_asc));
		ActionItem dateAscItem = new ActionItem(DATE_ASC,
				mRes.getString(R.string.s_date_asc),
				mRes.getDrawable(R.drawable.ic_menu_sort_date_asc));
		ActionItem dateDescItem = new ActionItem(DATE_DESC,
				mRes.getString(R.string.s_date_desc),
				mRes.getDrawable(R.drawable.ic_menu_date_desc));
		ActionItem typeAscItem = new ActionItem(TYPE_ASC,
				mRes.getString(R.string.s_type_asc),
				mRes.getDrawable(R.drawable.ic_menu_sort_type_asc));
		ActionItem typeDescItem = new ActionItem(TYPE_DESC,
				mRes.getString(R.string.s_type_desc),
				mRes.getDrawable(R.drawable.ic_menu_sort_type_desc));
		ActionItem foldersFirst = new ActionItem(FOLDERS_FIRST,
				mRes.getString(R.string.folders_first),
				mRes.getDrawable(R.drawable.fb_folder));
		// The folders-first entry starts with a checked or unchecked icon that mirrors
		// mListFoldersFirst, and the click handler keeps it in step.
		foldersFirst.setSticky(true);

		if (mFileList.mListFoldersFirst)
			foldersFirst.setIcon(mRes
					.getDrawable(R.drawable.ic_quickaction_checked));
		else
			foldersFirst.setIcon(mRes
					.getDrawable(R.drawable.ic_quickaction_unchecked));

		// If mSortType matches none of the eight codes, no entry is highlighted.
		int themeColor = mRes.getColor(R.color.fb_color_sel);
		switch (mFileList.mSortType) {
		case NAME_ASC:
			nameAscItem.setTextColor(themeColor);
			break;
		case NAME_DESC:
			nameDescItem.setTextColor(themeColor);
			break;
		case SIZE_ASC:
			sizeAscItem.setTextColor(themeColor);
			break;
		case SIZE_DESC:
			sizeDescItem.setTextColor(themeColor);
			break;
		case DATE_ASC:
			dateAscItem.setTextColor(themeColor);
			break;
		case DATE_DESC:
			dateDescItem.setTextColor(themeColor);
			break;
		case TYPE_ASC:
			typeAscItem.setTextColor(themeColor);
			break;
		case TYPE_DESC:
			typeDescItem.setTextColor(themeColor);
			break;
		}

		// The click handler switches on actionId, not position, so this add order only sets what
		// the user sees.
		qa.addActionItem(nameAscItem);
		qa.addActionItem(nameDescItem);
		qa.addActionItem(sizeAscItem);
		qa.addActionItem(sizeDescItem);
		qa.addActionItem(dateAscItem);
		qa.addActionItem(dateDescItem);
		qa.addActionItem(typeAscItem);
		qa.addActionItem(typeDescItem);
		qa.addActionItem(foldersFirst);
		qa.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
			public void onItemClick(QuickAction3D source, int pos,
					int actionId) {
				switch (actionId) {
				case NAME_ASC:
					mFileList.setSortType(FileSorter.SortTypes.NAME_ASC);
					break;
				case NAME_DESC:
					mFileList.setSortType(FileSorter.SortTypes.NAME_DESC);
					break;
				case SIZE_ASC:
					mFileList.setSortType(FileSorter.SortTypes.SIZE_ASC);
					break;
				case SIZE_DESC:
					mFileList.setSortType(FileSorter.SortTypes.SIZE_DESC);
					break;
				case DATE_ASC:
					mFileList.setSortType(FileSorter.SortTypes.DATE_ASC);
					break;
				case DATE_DESC:
					mFileList.setSortType(FileSorter.SortTypes.DATE_DESC);
					break;
				case TYPE_ASC:
					mFileList.setSortType(FileSorter.SortTypes.TYPE_ASC);
					break;
				case TYPE_DESC:
					mFileList.setSortType(FileSorter.SortTypes.TYPE_DESC);
					break;
				// Flips the flag, then updates the icon in the open popup; folders-first is the
				// ninth item, so index 8 equals FOLDERS_FIRST and the lookup finds it whether it
				// takes an index or an id.
				case FOLDERS_FIRST:
					mFileList.mListFoldersFirst = !mFileList.mListFoldersFirst;
					ImageView icon = (ImageView) source.getActionItem(
							FOLDERS_FIRST).getView().findViewById(R.id.iv_icon);
					if (mFileList.mListFoldersFirst) {
						icon.setImageResource(R.drawable.ic_quickaction_checked);
					} else {
						icon.setImageResource(R.drawable.ic_quickaction_unchecked);
					}
					// Re-applies the current sort type so the list is re-sorted with the new
					// folders-first setting.
					mFileList.setSortType(mFileList.mSortType);
					break;
				}
			}
		});
		qa.show(anchorView);
	}

	/**
	 * Shows the bookmark list dialog; a click opens the bookmark and a long click offers to delete
	 * it.
	 */
	public void showBookmarks() {
		FileDialogs dialog = new FileDialogs(mContext);
		dialog.setOnBookmarkClickListener(new OnBookmarkClickListener() {
			@Override
			public void OnBookmarkClick(BookmarkDatabase.Bookmark bookmark) {
				String newPath = bookmark.getLocation();
				// A bookmark is opened only if its location is still a directory; otherwise a
				// toast names the missing path. The dialog is dismissed in both cases.
				if (new File(newPath).isDirectory()) {
					mFileList.listFiles(bookmark.getLocation());
				} else {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.tst_file_does_not_exist,
									newPath), Toast.LENGTH_LONG).show();
				}
				if (mBookmarkDialog != null) {
					mBookmarkDialog.dismiss();
				}
			}
		});
		// A long click asks for confirmation; Delete removes the bookmark through the BookmarkList
		// that reported it, and Cancel only closes the confirmation.
		dialog.setOnBookmarkLongClickListener(new OnBookmarkLongClickListener() {
			@Override
			public void OnBookmarkLongClick(final BookmarkList bookmarkList,
					final BookmarkDatabase.Bookmark bookmark) {
				new EasyDialog.Builder(mContext)
						.setTitle(bookmark.getName())
						.setIcon(R.drawable.tb_delete)
						.setMessage(
								mContext.getString(R.string.dm_delete_bookmark,
										bookmark.getName()))
						.setPositiveButton(
								mContext.getString(R.string.db_delete),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										bookmarkList.deleteBookmark(bookmark);
										dialog.dismiss();
									}
								})
						.setNegativeButton(
								mContext.getString(R.string.db_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});
		// 2 selects the bookmark dialog
		mBookmarkDialog = dialog.getDialog(2);
		// mBookmarkDialog is assigned before show, so the click listener, which runs later, can
		// find and dismiss it.
		mBookmarkDialog.show();
	}

	/**
	 * Both menu items are built without an action id, so the handler dispatches on position: 0
	 * creates a file and 1 a folder.
	 */
	public void showCreateNewFileQuickAction(final View anchorView) {
		QuickAction3D qa = new QuickAction3D(mContext);
		final float imageSize = MainUtil.convertDpToPixel(32, mContext);
		qa.setImageSize(imageSize, imageSize);
		qa.setTextSize(18f);
		ActionItem newFile = new ActionItem();
		newFile.setIcon(mRes.getDrawable(R.drawable.fb_file));
		newFile.setTitle(mContext.getString(R.string.new_file));
		qa.addActionItem(newFile);
		ActionItem newFolder = new ActionItem();
		newFolder.setIcon(mRes.getDrawable(R.drawable.fb_folder));
		newFolder.setTitle(mContext.getString(R.string.new_folder));
		qa.addActionItem(newFolder);
		qa.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
			public void onItemClick(QuickAction3D source, int pos, int actionId) {
				switch (pos) {
				case 0:
					// The boolean separates the two cases, true for the "new file" entry and false
					// for "new folder"; both add the created path to the list.
					NewFile nf = new NewFile(mContext, mFileList.mPath, true);
					nf.setOnCreatedListener(new NewFile.OnCreatedListener() {
						@Override
						public void OnCreatedFile(File file) {
							mFileList.addFileToList(file.getAbsolutePath());
						}
					});
					nf.create();
					break;
				case 1:
					NewFile nd = new NewFile(mContext, mFileList.mPath, false);
					nd.setOnCreatedListener(new NewFile.OnCreatedListener() {
						@Override
						public void OnCreatedFile(File file) {
							mFileList.addFileToList(file.getAbsolutePath());
						}
					});
					nd.create();
					break;
				}
			}
		});
		qa.show(anchorView);
	}

	/**
	 * Offers the three list layouts; the current one is shown in the selection color and a click
	 * at position 0, 1 or 2 selects them in the order added.
	 */
	public void showFileViewOptions(final View anchorView) {
		QuickAction3D amenu = new QuickAction3D(mContext);
		amenu.setTextSize(18f);
		ActionItem detailedListview = new ActionItem();
		detailedListview
				.setTitle(mRes.getString(R.string.fb_detailed_listview));
		detailedListview.setIcon(mRes.getDrawable(R.drawable.fb_detailed_list));
		if (mFileList.mFileView == FileList.FileView.DETAILED_LISTVIEW)
			detailedListview.setTextColor(mRes
					.getColor(R.color.fb_color_sel));
		amenu.addActionItem(detailedListview);
		ActionItem simpleListview = new ActionItem();
		simpleListview.setTitle(mRes.getString(R.string.fb_simple_listview));
		simpleListview.setIcon(mRes.getDrawable(R.drawable.fb_simple_list));
		if (mFileList.mFileView == FileList.FileView.SIMPLE_LISTVIEW)
			simpleListview.setTextColor(mRes.getColor(R.color.fb_color_sel));
		amenu.addActionItem(simpleListview);
		ActionItem simpleGridview = new ActionItem();
		simpleGridview.setTitle(mRes.getString(R.string.fb_simple_gridview));
		simpleGridview.setIcon(mRes.getDrawable(R.drawable.fb_simple_grid));
		if (mFileList.mFileView == FileList.FileView.SIMPLE_GRIDVIEW)
			simpleGridview.setTextColor(mRes.getColor(R.color.fb_color_sel));
		amenu.addActionItem(simpleGridview);
		amenu.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
			public void onItemClick(QuickAction3D source, int pos, int actionId) {
				switch (pos) {
				case 0:
					mFileList.setFileView(FileList.FileView.DETAILED_LISTVIEW);
					break;
				case 1:
					mFileList.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
					break;
				case 2:
					mFileList.setFileView(FileList.FileView.SIMPLE_GRIDVIEW);
					break;
				}
			}
		});
		amenu.show(anchorView);
	}

	/**
	 * Shows only the jump targets that exist on this device, followed by a fixed bookmarks entry.
	 */
	public void showJumpQuickAction(final View anchorView) {
		QuickAction3D qa = new QuickAction3D(mContext);
		final Object[][] items = getJumpLocations();
		float imageSize = MainUtil.convertDpToPixel(32, mContext);
		qa.setImageSize(imageSize, imageSize);
		qa.setTextSize(18f);
		for (Object[] item : items) {
			String folders[] = (String[]) item[0];
			String location = null;
			// The first existing candidate wins; for example, if the first download folder is
			// missing and the second exists, the second is stored in item[3]. Rows with no
			// existing candidate are left out of the menu.
			for (String folder : folders) {
				if (new File(folder).exists()) {
					location = folder;
					break;
				}
			}
			if (location != null) {
				item[3] = location;
				int resId = (Integer) item[1];
				Drawable icon = mRes.getDrawable(resId);
				String label = (String) item[2];
				ActionItem actionItem = new ActionItem(resId, label, icon);
				// The row's drawable id doubles as its action id, so the click handler can find
				// the row again.
				actionItem.setActionId(resId);
				qa.addActionItem(actionItem);
			}
		}
		// Id 999 marks the bookmarks entry, which opens showBookmarks instead of a folder.
		qa.addActionItem(new ActionItem(999, mContext
				.getString(R.string.tb_bookmark), mRes
				.getDrawable(R.drawable.tb_bookmark)));
		qa.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
			public void onItemClick(QuickAction3D source, int pos, int actionId) {
				if (actionId != 999) {
					String folderPath = null;
					// Scans every row for the drawable id that matches; only rows that were shown
					// have item[3] set, and each row uses a different drawable.
					for (int i = 0; i < items.length; i++) {
						if (actionId == (Integer) items[i][1]) {
							folderPath = (String) items[i][3];
						}
					}
					if (folderPath != null)
						mFileList.listFiles(folderPath);
				} else {
					showBookmarks();
				}
			}
		});
		qa.show(anchorView);
	}

	/**
	 * Opens the search screen, passing the current directory under the "search_path" extra.
	 */
	public void startSearchActivity() {
		Intent searchIntent = new Intent(mFileList.mContext, FileSearch.class);
		searchIntent.putExtra("search_path", mFileList.mPath);
		mFileList.mContext.startActivity(searchIntent);
	}

	/**
	 * Hidden filter bar: show it, slide it in, and wire its cancel button. Visible bar: clear the
	 * text, slide it out, and hide it.
	 */
	public void toggleFilter() {
		if (mFileList.mFilterLayout.getVisibility() != View.VISIBLE) {
			mFileList.mFilterLayout.setVisibility(View.VISIBLE);
			Animation edittextFilterAnimIn = AnimationUtils.loadAnimation(
					mContext, R.anim.push_left_in);
			mFileList.mFilterLayout.startAnimation(edittextFilterAnimIn);
			ImageView cancel = (ImageView) mFileList.mRootView
					.findViewById(R.id.cancel_filter);
			// setOnClickListener replaces any earlier listener, so showing the bar repeatedly does
			// not stack handlers.
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFilter();
					// Cancel hides the bar, then refills the adapter with the full mAllFiles list
					// so no filtered subset remains.
					mFileList.mAdapter.getListItems().clear();
					mFileList.mAdapter.getListItems().addAll(
							mFileList.mAllFiles);
					mFileList.mAdapter.notifyDataSetChanged();
				}
			});
		} else {
			// The filter text is cleared before the bar starts sliding out.
			mFileList.mFilter.setText("");
			Animation edittextFilterAnimOut = AnimationUtils.loadAnimation(
					mContext, R.anim.push_left_out);
			edittextFilterAnimOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility becomes GONE only when the animation ends, so the slide-out stays
					// visible until it finishes.
					mFileList.mFilterLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mFileList.mFilterLayout.setAnimation(edittextFilterAnimOut);
			edittextFilterAnimOut.start();

		}
	}

}
