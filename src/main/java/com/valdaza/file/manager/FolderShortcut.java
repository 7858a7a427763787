/*
 * A transparent activity that, on launch, shows a folder picker and asks the home launcher to add
 * a shortcut to the chosen folder. onCreate sets the theme and requests dialog 1. onCreateDialog
 * builds that dialog from FileDialogs, and its listener broadcasts a shortcut whose intent opens
 * the browser activity at the folder's absolute path, then closes this activity.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;

import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;

public class FolderShortcut extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Holo themes exist only from API 11, so older devices use the pre-Holo wallpaper theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		// The theme must be set before super.onCreate for it to take effect.
		super.onCreate(savedInstanceState);
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 1) {
			FileDialogs dialogs = new FileDialogs(this);
			dialogs.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {

				@Override
				public void OnFolderSelected(File file) {

					Intent intent = new Intent();
					// Two specific package names target a separate activity by class-name string;
					// all others use RootBrowser directly.
					if (getPackageName().equals("com.valdaza.root.browserfree")
							|| getPackageName().equals(
									"com.valdaza.liberty.toolbox")) {
						intent.setClassName(FolderShortcut.this,
								"com.valdaza.file.manager.lite.RootBrowserLite");
					} else {
						intent.setClass(FolderShortcut.this, RootBrowser.class);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("browse_to_path", file.getAbsolutePath());
					intent.setAction("com.valdaza.root.browser.action.BROWSE_TO");

					BitmapDrawable icon = (BitmapDrawable) ThumbnailUtil
							.getThumbnail(getApplicationContext(), file);
					Bitmap bitmap = icon.getBitmap();

					Intent shortCut = new Intent();
					shortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
					shortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
							file.getName());
					shortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
					shortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					sendBroadcast(shortCut);
					// Discards the cached dialog so it is not restored after the activity
					// finishes.
					removeDialog(id);
					finish();
				}
			});
			return dialogs.getDialog(1);
		}
		// Any id other than 1 produces no dialog.
		return null;
	}
}
