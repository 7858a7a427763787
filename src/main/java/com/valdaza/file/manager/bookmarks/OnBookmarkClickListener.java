/*
 * Callback for a tap on a bookmark, given that bookmark.
 */
package com.valdaza.file.manager.bookmarks;

public interface OnBookmarkClickListener {
	void OnBookmarkClick(BookmarkDatabase.Bookmark bookmark);
}
