package com.valdaza.file.manager.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileList;

import java.util.Arrays;
import java.util.List;

/**
 * Builds and shows one row of ToolbarItem buttons in either a top or a bottom horizontal bar of a
 * FileList's root view. Only one bar is active at a time, chosen by setView.
 */
public class FileListToolbar {
	private LinearLayout mTopToolbar;
	private LinearLayout mBtmToolbar;
	private LinearLayout mToolbarLayout;
	private HorizontalScrollView mTopScroller;
	private HorizontalScrollView mBtmScroller;
	private HorizontalScrollView mScroller;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private FileList mFileList;
	private List<ToolbarItem> mToolbarItems;
	private OnToolbarItemClickListener mOnToolbarItemClickListener;
	
	/**
	 * Creates a new instance of a FileListToolbar.
	 * 
	 * @param fileList
	 *            - the FileList to attach this toolbar to.
	 */
	public FileListToolbar(FileList fileList) {
		// Every view is looked up once here, so the FileList's root view must already hold the top
		// and bottom toolbar ids when this runs.
		this.mFileList = fileList;
		this.mContext = mFileList.mContext;
		this.mTopToolbar = (LinearLayout) mFileList.mRootView.findViewById(R.id.top_toolbar);
		this.mBtmToolbar = (LinearLayout) mFileList.mRootView.findViewById(R.id.btm_toolbar);
		this.mTopScroller = (HorizontalScrollView) mFileList.mRootView.findViewById(R.id.hsv_top_toolbar);
		this.mBtmScroller = (HorizontalScrollView) mFileList.mRootView.findViewById(R.id.hsv_btm_toolbar);
		this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Chooses which bar setView activates. GONE hides both bars and leaves no active layout.
	 */
	public enum ToolbarView {
		/**
		 * The top toolbar view.
		 */
		TOP_TOOLBAR,
		/**
		 * The bottom toolbar view.
		 */
		BTM_TOOLBAR,
		/**
		 * This will make the set toolbar disappear.
		 */
		GONE
	}
	
	/**
	 * The order of these constants carries no meaning here. The order shown on screen is the order
	 * of the array passed to setToolbarItems.
	 */
	public enum ToolbarItem {
		/**
		 * Go to the home directory.
		 */
		GO_HOME,
		/**
		 * Go to the parent directory.
		 */
		UP_DIR,
		/**
		 * Start multi-select.
		 */
		MULTI_SEL,
		/**
		 * Jump to a directory.
		 */
		JUMP_TO_DIR,
		/**
		 * Create a new file.
		 */
		NEW_FILE,
		/**
		 * Change how the file manager displays files.
		 */
		FILE_VIEW,
		/**
		 * Go back in the directory history.
		 */
		GO_BACK,
		/**
		 * Go forward in the directory history.
		 */
		GO_FRWD,
		/**
		 * Change how the file manager sorts files.
		 */
		SORT_TYPE,
		/**
		 * Search for a file.
		 */
		SEARCH,
		/**
		 * Set a file filter.
		 */
		FILTER,
		/**
		 * Show bookmarks.
		 */
		BOOKMARKS,
		/**
		 * Refresh the current directory.
		 */
		REFRESH,
		/**
		 * Show the preferences.
		 */
		PREFERENCES,
		/**
		 * Exit.
		 */
		EXIT,
		/**
		 * Select all files (multi-select only).
		 */
		SELECT_ALL,
		/**
		 * Unselect all files (multi-select only).
		 */
		UNSELECT_ALL,
		/**
		 * Exit multi-select (multi-select only).
		 */
		CANCEL_MULTI_SEL,
		/**
		 * Move the selected files (multi-select only).
		 */
		MOVE_FILES,
		/**
		 * Copy the selected files (multi-select only).
		 */
		COPY_FILES,
		/**
		 * Delete the selected files (multi-select only).
		 */
		DELETE_FILES,
		/**
		 * Share the selected files (multi-select only).
		 */
		SHARE_FILES,
		/**
		 * Compress the selected files (multi-select only).
		 */
		COMPRESS_FILES
	}
	
	/**
	 * Maps an item to its label resource. Every constant has a case, so -1 only comes back if a
	 * constant is added without one, and getString would then fail for that item.
	 */
	public static int getStringId(ToolbarItem item) {
		int id = -1;
		switch (item) {
			case GO_HOME:
				id = R.string.tb_home;
				break;
			case UP_DIR:
				id = R.string.tb_up;
				break;
			case MULTI_SEL:
				id = R.string.tb_multi;
				break;
			case JUMP_TO_DIR:
				id = R.string.tb_jump;
				break;
			case NEW_FILE:
				id = R.string.tb_new;
				break;
			case FILE_VIEW:
				id = R.string.tb_view;
				break;
			case GO_BACK:
				id = R.string.tb_back;
				break;
			case GO_FRWD:
				id = R.string.tb_next;
				break;
			case SORT_TYPE:
				id = R.string.tb_sort;
				break;
			case SEARCH:
				id = R.string.tb_search;
				break;
			case FILTER:
				id = R.string.tb_filter;
				break;
			case BOOKMARKS:
				id = R.string.tb_bookmark;
				break;
			case REFRESH:
				id = R.string.tb_refresh;
				break;
			case PREFERENCES:
				id = R.string.tb_prefs;
				break;
			case EXIT:
				id = R.string.tb_exit;
				break;
			case SELECT_ALL:
				id = R.string.tb_select;
				break;
			case UNSELECT_ALL:
				id = R.string.tb_unselect;
				break;
			case CANCEL_MULTI_SEL:
				id = R.string.tb_cancel;
				break;
			case MOVE_FILES:
				id = R.string.tb_move;
				break;
			case COPY_FILES:
				id = R.string.tb_copy;
				break;
			case DELETE_FILES:
				id = R.string.tb_delete;
				break;
			case SHARE_FILES:
				id = R.string.tb_share;
				break;
			case COMPRESS_FILES:
				id = R.string.tb_compress;
				break;
		}
		return id;
	}

	/**
	 * Maps an item to its icon resource. EXIT and CANCEL_MULTI_SEL share the same cancel icon. As
	 * with getStringId, -1 means a constant has no case yet.
	 */
	public static int getDrawableId(ToolbarItem item) {
		int id = -1;
		switch (item) {
			case GO_HOME:
				id = R.drawable.fb_home;
				break;
			case UP_DIR:
				id = R.drawable.tb_up;
				break;
			case MULTI_SEL:
				id = R.drawable.tb_multi_sel;
				break;
			case JUMP_TO_DIR:
				id = R.drawable.tb_jump;
				break;
			case NEW_FILE:
				id = R.drawable.tb_add;
				break;
			case FILE_VIEW:
				id = R.drawable.tb_view;
				break;
			case GO_BACK:
				id = R.drawable.tb_back;
				break;
			case GO_FRWD:
				id = R.drawable.tb_next;
				break;
			case SORT_TYPE:
				id = R.drawable.tb_sort;
				break;
			case SEARCH:
				id = R.drawable.tb_search;
				break;
			case FILTER:
				id = R.drawable.tb_filter;
				break;
			case BOOKMARKS:
				id = R.drawable.tb_bookmark;
				break;
			case REFRESH:
				id = R.drawable.tb_refresh;
				break;
			case PREFERENCES:
				id = R.drawable.tb_prefs;
				break;
			case EXIT:
				id = R.drawable.tb_cancel;
				break;
			case SELECT_ALL:
				id = R.drawable.tb_select;
				break;
			case UNSELECT_ALL:
				id = R.drawable.tb_deselect;
				break;
			case CANCEL_MULTI_SEL:
				id = R.drawable.tb_cancel;
				break;
			case MOVE_FILES:
				id = R.drawable.tb_move;
				break;
			case COPY_FILES:
				id = R.drawable.tb_copy;
				break;
			case DELETE_FILES:
				id = R.drawable.tb_delete;
				break;
			case SHARE_FILES:
				id = R.drawable.tb_share;
				break;
			case COMPRESS_FILES:
				id = R.drawable.tb_compress;
				break;
		}
		return id;
	}
	
	/**
	 * Gets a list of the toolbar items.
	 * 
	 * @return a list of the toolbar items.
	 */
	public List<ToolbarItem> getToolbarItems() {
		// Stays null until setToolbarItems runs with an active bar, so callers must allow for
		// null.
		return mToolbarItems;
	}
	
	/**
	 * Interface definition for a callback to be invoked when a toolbar item is
	 * clicked
	 */
	public interface OnToolbarItemClickListener {
		/**
		 * Called when a toolbar item is clicked.
		 * 
		 * @param fileList
		 *            - the fileList calling this event.
		 * @param view
		 *            - the view clicked.
		 * @param item
		 *            - the toolbar item clicked.
		 */
		public void OnToolbarItemClick(FileList fileList, View view, ToolbarItem item);
	}

	/**
	 * Sets the {@link OnToolbarItemClickListener}. that will get called when a
	 * toolbar item is clicked.
	 * 
	 * @param onToolbarItemClickListener
	 *            the callback that will run.
	 */
	public void setOnToolbarItemClickListener(OnToolbarItemClickListener onToolbarItemClickListener) {
		this.mOnToolbarItemClickListener = onToolbarItemClickListener;
	}

	/**
	 * Sets the items to show in the toolbar.
	 * 
	 * @param toolbarItems
	 *            - array of items to set in the toolbar.
	 */
	public void setToolbarItems(final ToolbarItem[] toolbarItems) {
		// Does nothing, and leaves the previous items list untouched, until setView has picked
		// TOP_TOOLBAR or BTM_TOOLBAR.
		if (mToolbarLayout != null) {
			// This list is a fixed-size view over the caller's array, so later writes to that
			// array show up here.
			mToolbarItems = Arrays.asList(toolbarItems);
			// Clears the old buttons first so that repeated calls replace the row instead of
			// adding to it.
			mToolbarLayout.removeAllViews();
			for (ToolbarItem item : toolbarItems) {
				// Passing false for attachToRoot lets the parent's layout params apply while
				// addView below does the single attach.
				View view = mLayoutInflater.inflate(R.layout.fb_menu_item, mToolbarLayout, false);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView name = (TextView) view.findViewById(R.id.name);
				String text = mContext.getString(getStringId(item));
				icon.setImageResource(getDrawableId(item));
				name.setText(text);
				// The item is kept in the tag so that one shared click path can recover which
				// button was pressed.
				view.setTag(item);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSoundEffectsEnabled()) {
							v.playSoundEffect(SoundEffectConstants.CLICK);
						}
						// A click with no listener set only plays the sound.
						if (mOnToolbarItemClickListener != null) {
							ToolbarItem item = (ToolbarItem) v.getTag();
							mOnToolbarItemClickListener.OnToolbarItemClick(mFileList, v, item);
						}
					}
				});
				mToolbarLayout.addView(view);
			}
			// The scroll-to-start is posted with a 100 ms delay so that it runs after the new
			// children are laid out. An immediate fullScroll could act on the old width.
			mScroller.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScroller.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				}
			}, 100);
		}
	}

	/**
	 * Sets the view of the toolbar.
	 * 
	 * @param view
	 *            - the view to use.
	 */
	public void setView(ToolbarView view) {
		// The active layout and scroller are swapped together because setToolbarItems and
		// slideToolbarUp use the pair. The visibility checks only call setVisibility when the
		// state actually changes.
		switch (view) {
			case TOP_TOOLBAR:
				mToolbarLayout = mTopToolbar;
				mScroller = mTopScroller;
				if (mBtmScroller.getVisibility() == View.VISIBLE) {
					mBtmScroller.setVisibility(View.GONE);
				}
				if (mTopScroller.getVisibility() != View.VISIBLE) {
					mTopScroller.setVisibility(View.VISIBLE);
				}
				break;
	
			case BTM_TOOLBAR:
				mToolbarLayout = mBtmToolbar;
				mScroller = mBtmScroller;
				if (mTopScroller.getVisibility() == View.VISIBLE) {
					mTopScroller.setVisibility(View.GONE);
				}
				if (mScroller.getVisibility() != View.VISIBLE) {
					mScroller.setVisibility(View.VISIBLE);
				}
				break;
	
			case GONE:
				// With both fields null, setToolbarItems does nothing and slideToolbarUp would
				// throw.
				mToolbarLayout = null;
				mScroller = null;
				if (mTopScroller.getVisibility() == View.VISIBLE) {
					mTopScroller.setVisibility(View.GONE);
				}
				if (mBtmScroller.getVisibility() == View.VISIBLE) {
					mBtmScroller.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Slides the toolbar up.
	 */
	public void slideToolbarUp() {
		// Needs an active bar, which means setView was called with TOP_TOOLBAR or BTM_TOOLBAR
		// beforehand.
		mToolbarLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up));
	}
}
