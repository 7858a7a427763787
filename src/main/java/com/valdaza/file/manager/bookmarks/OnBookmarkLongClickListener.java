/*
 * Callback for a long press on a bookmark and its list.
 */
package com.valdaza.file.manager.bookmarks;

public interface OnBookmarkLongClickListener {
	void OnBookmarkLongClick(BookmarkList bookmarkList, BookmarkDatabase.Bookmark bookmark);
}
