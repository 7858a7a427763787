/*
 * Shows stored bookmarks in a ListView and keeps an in-memory list in step with BookmarkDatabase.
 * The constructor loads every row, sorts it by name ignoring case, and hands that same list to the
 * adapter. The add button opens a folder picker whose callback writes the folder to the database,
 * adds it to the list, re-sorts and redraws. Clicks and long clicks pass the Bookmark at the
 * tapped position to caller-set listeners, and deleteBookmark removes one from both stores. The
 * static addBookmark methods only write a row, giving known system folders a localized display
 * name.
 */
package com.valdaza.file.manager.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileDialogs.OnFolderSelectedListener;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.Directories;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookmarkList {
	
	/**
	 * Holds this instance so the anonymous long-click listener can hand the whole list to its
	 * callback.
	 */
	private BookmarkList mBookmarkList;
	
	private Context mContext;
	private BookmarkDatabase mDatabaseHelper;
	private BookmarkListAdapter mAdapter;
	
	private ImageButton mMenuBtn;
	private TextView mEmptyListText;
	private ListView mListView;
	
	/**
	 * Read directly by the adapter in getCount, getItem and getView, so each change here must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<BookmarkDatabase.Bookmark> mBookmarks;
	
	private OnBookmarkClickListener mOnBookmarkClickListener;
	private OnBookmarkLongClickListener mOnBookmarkLongClickListener;
	
	public BookmarkList(Activity activity) {
		// Searches the activity's whole view hierarchy, so the add_bookmark, listview and
		// no_results views must exist there or the constructor fails on a null view.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public BookmarkList(Context context, ViewGroup rootView) {
		mContext = context;
		mBookmarkList = this;
		mMenuBtn = (ImageButton) rootView.findViewById(R.id.add_bookmark);
		mListView = (ListView) rootView.findViewById(R.id.listview);
		mEmptyListText = (TextView) rootView.findViewById(R.id.no_results);
		mDatabaseHelper = new BookmarkDatabase(mContext);
		mAdapter = new BookmarkListAdapter(mContext);
		mBookmarks = mDatabaseHelper.selectAll();
		
		// The database returns names in descending order; this re-sorts them ascending without
		// regard to case.
		Collections.sort(mBookmarks, new BookmarkComparator());
		
		// Points the adapter at this same list object, so later adds and removes on mBookmarks are
		// what the adapter shows.
		mAdapter.setListItems(mBookmarks);
		mListView.setAdapter(mAdapter);
		
		setEmptyListText(mBookmarks.isEmpty());
		
		mMenuBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FileDialogs fileDialogs = new FileDialogs(mContext);
				fileDialogs.setOnFolderSelectedListener(new OnFolderSelectedListener() {
					
					@Override
					public void OnFolderSelected(File folder) {
						String name = folder.getName();
						String path = folder.getAbsolutePath();
						Directories dirType = FileType.getDirectoryType(path);
						// The root path gets the system-root label; a directory-type match below
						// would replace it.
						if (path.equals("/")) {
							name = mContext.getString(R.string.fbj_system_root);
						}
						// Known folder types swap the folder's own name for a localized label; any
						// other type keeps the name chosen above.
						switch (dirType) {
						case EXTERNAL_STORAGE_DIR:
							name = mContext.getString(R.string.fbj_external_storage);
							break;
						case DOWNLOAD_DIR:
							name = mContext.getString(R.string.fbj_downloads);
							break;
						case PICTURE_DIR:
							name = mContext.getString(R.string.fbj_pictures);
							break;
						case MUSIC_DIR:
							name = mContext.getString(R.string.fbj_music);
							break;
						case VIDEO_DIR:
							name = mContext.getString(R.string.fbj_videos);
							break;
						case DOCUMENTS_DIR:
							name = mContext.getString(R.string.fbj_docuemnts);
							break;
						default:
							break;
						}
						BookmarkDatabase.Bookmark bookmark;
						// The row is written first, then a matching Bookmark is built for the
						// in-memory list.
						mDatabaseHelper.insert(name, path);
						bookmark = new BookmarkDatabase.Bookmark();
						bookmark.setName(name);
						bookmark.setLocation(path);
						mBookmarks.add(bookmark);
						// Re-sorting after the add puts the new entry in its alphabetical place
						// before the adapter redraws.
						Collections.sort(mBookmarks, new BookmarkComparator());
						mAdapter.notifyDataSetChanged();
						// The list now has at least one item, so the empty text is hidden and the
						// list shown.
						setEmptyListText(false);
					}
				});
				fileDialogs.getDialog(1).show();
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mOnBookmarkClickListener != null) {
					// The adapter position indexes mBookmarks directly, because the adapter reads
					// from the same list.
					mOnBookmarkClickListener.OnBookmarkClick(mBookmarks.get(position));
				}
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (mOnBookmarkLongClickListener != null) {
					mOnBookmarkLongClickListener.OnBookmarkLongClick(mBookmarkList, mBookmarks.get(position));
				}
				// Returning true consumes the long press, so no ordinary item click fires after
				// it.
				return true;
			}
		});
		
	}
	
	/**
	 * Writes only to the given database; any BookmarkList already on screen does not see the new
	 * row until it is rebuilt.
	 */
	public static void addBookmark(Context context, BookmarkDatabase ddb, File bookmark) {
		String name = bookmark.getName();
		String path = bookmark.getAbsolutePath();
		Directories dirType = FileType.getDirectoryType(path);
		if (path.equals("/")) {
			name = context.getString(R.string.fbj_system_root);
		}
		switch (dirType) {
		case EXTERNAL_STORAGE_DIR:
			name = context.getString(R.string.fbj_external_storage);
			break;
		case DOWNLOAD_DIR:
			name = context.getString(R.string.fbj_downloads);
			break;
		case PICTURE_DIR:
			name = context.getString(R.string.fbj_pictures);
			break;
		case MUSIC_DIR:
			name = context.getString(R.string.fbj_music);
			break;
		case VIDEO_DIR:
			name = context.getString(R.string.fbj_videos);
			break;
		case DOCUMENTS_DIR:
			name = context.getString(R.string.fbj_docuemnts);
			break;
		default:
			break;
		}
		ddb.insert(name, path);
	}
	
	/**
	 * Opens a new BookmarkDatabase on each call and takes the default name from the FileInfo
	 * filename.
	 */
	public static void addBookmark(Context context, FileInfo bookmark) {
		BookmarkDatabase ddb = new BookmarkDatabase(context);
		String name = bookmark.getFilename();
		String path = bookmark.getPath();
		Directories dirType = FileType.getDirectoryType(path);
		if (path.equals("/")) {
			name = context.getString(R.string.fbj_system_root);
		}
		switch (dirType) {
		case EXTERNAL_STORAGE_DIR:
			name = context.getString(R.string.fbj_external_storage);
			break;
		case DOWNLOAD_DIR:
			name = context.getString(R.string.fbj_downloads);
			break;
		case PICTURE_DIR:
			name = context.getString(R.string.fbj_pictures);
			break;
		case MUSIC_DIR:
			name = context.getString(R.string.fbj_music);
			break;
		case VIDEO_DIR:
			name = context.getString(R.string.fbj_videos);
			break;
		case DOCUMENTS_DIR:
			name = context.getString(R.string.fbj_docuemnts);
			break;
		default:
			break;
		}
		ddb.insert(name, path);
	}
	
	/**
	 * True shows the empty text with an appear animation only if it is not already visible; false
	 * fades it out and reveals the list. Neither branch hides the list.
	 */
	private void setEmptyListText(boolean setText) {
		if (setText && mEmptyListText.getVisibility() != View.VISIBLE) {
			mEmptyListText.setVisibility(View.VISIBLE);
			mEmptyListText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
		} else if (!setText) {
			if (mEmptyListText.getVisibility() == View.VISIBLE) {
				mEmptyListText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mEmptyListText.setVisibility(View.GONE);
			}
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.setVisibility(View.VISIBLE);
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
			}
		}
	}
	
	public void deleteBookmark(BookmarkDatabase.Bookmark bookmark) {
		// Deletes by location, so other rows with the same path also leave the database, while
		// only this object leaves the list.
		mDatabaseHelper.deleteBookmark(bookmark.getLocation());
		// Bookmark does not override equals, so removal is by identity and needs an object taken
		// from this list, such as one a listener received.
		mBookmarks.remove(bookmark);
		mAdapter.notifyDataSetChanged();
		setEmptyListText(mBookmarks.isEmpty());
	}
	
	public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
		mOnBookmarkClickListener = listener;
	}
	
	public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener listener) {
		mOnBookmarkLongClickListener = listener;
	}
	
	class BookmarkListAdapter extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater mInflater;
		private Resources mRes;
		
		public BookmarkListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mRes = context.getResources();
			mContext = context;
		}

		@Override
		public int getCount() {
			return mBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is re-sorted or shortened.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// New rows are built only when no recycled view is offered; the ViewHolder in the
				// tag lets recycled rows skip the findViewById lookups.
				convertView = mInflater.inflate(R.layout.fb_list_item_file, null);
				holder = new ViewHolder();
				holder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
				holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.mFileInfo = (TextView) convertView.findViewById(R.id.file_info);
				holder.mFileDate = (TextView) convertView.findViewById(R.id.file_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.setFile(mBookmarks.get(position));
			return convertView;
		}
		
		public void setListItems(ArrayList<BookmarkDatabase.Bookmark> list) {
			mBookmarks = list;
		}
		
		public class ViewHolder {
			private ImageView mFileIcon;
			private TextView mFileName, mFileInfo, mFileDate;
			
			private void setFile(BookmarkDatabase.Bookmark bookmark) {
				mFileName.setText(bookmark.getName());
				mFileInfo.setText(bookmark.getLocation());
				mFileDate.setText("");
				// The folder drawable is the fallback; paths that are directories on disk take
				// ThumbnailUtil's drawable instead.
				Drawable icon = mRes.getDrawable(R.drawable.fb_folder);
				File file = new File(bookmark.getLocation());
				if (file.isDirectory()) {
					icon = ThumbnailUtil.getThumbnail(mContext, file);
				}
				mFileIcon.setImageDrawable(icon);
			}
		}
		
	}
	
	class BookmarkComparator implements Comparator<BookmarkDatabase.Bookmark> {

		@Override
		public int compare(BookmarkDatabase.Bookmark b1, BookmarkDatabase.Bookmark b2) {
			// Both names are lowercased before comparing, so "apps" sorts before "Music" because
			// "apps" precedes "music".
			return b1.getName().toLowerCase().compareTo(
					b2.getName().toLowerCase());
		}
		
	}
	
}
