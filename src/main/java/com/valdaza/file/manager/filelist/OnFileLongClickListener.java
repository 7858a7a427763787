/*
 * Called when a file row is long-pressed, with its view.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

public interface OnFileLongClickListener {
	void onFileLongClick(View view, FileInfo file);
}
