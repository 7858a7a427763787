/*
 * Activity that only shows a file dialog and hands back the picked file: a tap returns RESULT_OK
 * with the file as a file Uri on the launching intent, while leaving the list finishes without
 * setting a result.
 */
package com.valdaza.file.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;

import java.io.File;

public class FilePicker extends Activity {

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so it applies to the window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		
		super.onCreate(savedInstanceState);
		showDialog(0);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		
		if (id == 0) {
			final FileDialogs dialog = new FileDialogs(this);
			dialog.setOnFileClickListener(new OnFileClickListener() {
				@Override
				public void onFileClicked(View view, FileInfo onFileClicked) {
					final Intent i = getIntent();
					i.setData(Uri.fromFile(new File(onFileClicked.getPath())));
					setResult(Activity.RESULT_OK, i);
					// removeDialog drops the managed dialog so the activity does not keep or
					// restore it.
					removeDialog(0);
					finish();
				}
			});
			dialog.setOnFileListExitListener(new OnFileListExitListener() {
				@Override
				public void onFileListExit() {
					removeDialog(0);
					finish();
				}
			});
			
			d = dialog.getDialog(0);
		}
		
		return d;
	}
	
}
