/*
 * Called when a file row is tapped, with its view.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

public interface OnFileClickListener {
	void onFileClicked(View view, FileInfo file);
}
