/*
 * Callback with no arguments, run when the file list exits.
 */
package com.valdaza.file.manager.filelist;

public interface OnFileListExitListener {
	void onFileListExit();
}
