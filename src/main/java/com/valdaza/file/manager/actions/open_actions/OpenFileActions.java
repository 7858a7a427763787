/*
 * Chooses and launches an app to open a file. openFile first tries the app saved for the file's
 * extension in FileActivitiesDatabase. If that does not start, it shows openFileDialog, which
 * lists the activities able to VIEW the file under a MIME type and can save the chosen one as the
 * default through a checkbox. openAsDialog lets the user force a type: the text, image, audio,
 * video and archive rows reopen that chooser with a wildcard type, while the APK and script rows
 * go to their own handlers.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActions {

	private static final String TAG = "FileActions";
	private Context mContext;
	private Resources res;
	private int mDialogTheme;
	/**
	 * Reset to false each time openFileDialog builds a dialog and set by that dialog's checkbox;
	 * two choosers built from one instance share this flag.
	 */
	private boolean mSaveAsDefaultApp;

	public OpenFileActions(Context context) {
		mContext = context;
		res = mContext.getResources();
		mDialogTheme = EasyDialog.THEME_DEFAULT;
	}

	/**
	 * Row indexes are fixed: 0 text, 1 image, 2 audio, 3 video, 4 archive, 5 APK, 6 script. The
	 * click handler branches on 5 and 6, so reordering rows means updating those numbers.
	 */
	public Dialog openAsDialog(final FileInfo fileInfo) {
		final List<ListItem> listItems = new ArrayList<ListItem>();
		ListItem item;
		
		item = new ListItem();
		item.label = mContext.getString(R.string.text_file);
		item.icon = res.getDrawable(R.drawable.fb_txt);
		item.data = "text/*";
		listItems.add(item);
		
		item = new ListItem();
		item.label =  mContext.getString(R.string.image_file);
		item.icon = res.getDrawable(R.drawable.fb_image);
		item.data = "image/*";
		listItems.add(item);

		item = new ListItem();
		item.label = mContext.getString(R.string.music_file);
		item.icon = res.getDrawable(R.drawable.fb_audio);
		item.data = "audio/*";
		listItems.add(item);

		item = new ListItem();
		item.label = mContext.getString(R.string.video_file);
		item.icon = res.getDrawable(R.drawable.fb_video);
		item.data = "video/*";
		listItems.add(item);

		item = new ListItem();
		item.label = mContext.getString(R.string.zip_file);
		item.icon = res.getDrawable(R.drawable.fb_zip);
		item.data = "application/*";
		listItems.add(item);

		item = new ListItem();
		item.label = mContext.getString(R.string.apk_file);
		item.icon = res.getDrawable(R.drawable.sym_def_app_icon);
		item.data = "application/*";
		listItems.add(item);
		
		item = new ListItem();
		item.label = mContext.getString(R.string.script_file);
		item.icon = res.getDrawable(R.drawable.fb_script);
		item.data = "application/*";
		listItems.add(item);
		
		return new EasyDialog.Builder(mContext, mDialogTheme)
		.setIcon(fileInfo.getFileIcon())
		.setTitle(R.string.tb_open_as)
		.setItems(listItems, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 5) { // APK
					// Prefers APKhandler with the FileList of the current tab; if there is no
					// RootBrowser or no list, it falls back to a VIEW intent with the Android
					// package MIME type.
					RootBrowser rootBrowser = RootBrowser.getRootBrowser();
					if (rootBrowser != null) {
						FileList fileList = rootBrowser.getFileList(rootBrowser.getCurrentItem());
						if (fileList != null) {
							new APKhandler(fileList, fileInfo).showDialog();
							return;
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(fileInfo.getFile()), "application/vnd.android.package-archive");
					mContext.startActivity(intent);
				}
				else if (which == 6) { // Script
					new ScriptHandler(mContext, fileInfo).showDialog();
				}
				else {
					String message = (String) listItems.get(which).data;
					openFileDialog(fileInfo, message).show();
				}
			}
		})
		.setPositiveButton(R.string.db_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
	}

	public void openFile(FileInfo fileInfo) {
		// The chooser is shown only when no saved app is found or launching it does not succeed.
		if (!openFromDatabase(fileInfo)) {
			Dialog dialog = openFileDialog(fileInfo);
			dialog.show();
		}
	}

	/**
	 * Uses the MIME type guessed from the file name; a null result gives the no-activity message
	 * instead of a list.
	 */
	public Dialog openFileDialog(FileInfo fileInfo) {
		return openFileDialog(fileInfo,
				MimeType.getMimeType(fileInfo.getFilename()));
	}

	public Dialog openFileDialog(final FileInfo fileInfo, String filetype) {
		final List<ListItem> listItems = new ArrayList<ListItem>();
		String message = null;
		String checkLabel = null;
		mSaveAsDefaultApp = false;

		// With a null type no query runs, so the list stays empty and the checkbox label stays
		// null.
		if (filetype != null) {
			checkLabel = mContext.getString(R.string.cb_set_default_app);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(fileInfo.getFile()),
					filetype);

			PackageManager pm = mContext.getPackageManager();
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
				String label = info.loadLabel(pm).toString();
				Drawable icon = info.loadIcon(pm);
				ListItem item = new ListItem(icon, label);
				// Every row references the same Intent together with its own package and class
				// name; on click, setClassName points that intent at the chosen activity.
				item.data = new Object[]{intent, info.activityInfo.packageName, 
						info.activityInfo.name};
				listItems.add(item);
			}
		} else {
			message = mContext.getString(R.string.dm_no_activity_for_file);
		}

		return new EasyDialog.Builder(mContext, mDialogTheme)
		.setIcon(fileInfo.getFileIcon())
		.setTitle(fileInfo.getFilename())
		.setMessage(message)
		.setItems(listItems, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Object[] data = (Object[]) listItems.get(which).data;
				Intent intent = (Intent) data[0];
				String pack = (String) data[1];
				String cls = (String) data[2];
				boolean success = false;
				try {
					intent.setClassName(pack, cls);
					mContext.startActivity(intent);
					success = true;
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Failed to start Context", e);
				}
				if (mSaveAsDefaultApp) {
					FileActivitiesDatabase db = new FileActivitiesDatabase(
							mContext);
					db.open(false);
					// Stores the extension with the chosen package and class; openFromDatabase
					// later reads these back as columns 1 and 2.
					db.insert(
							FileUtils.getExtension(fileInfo.getFilename()),
							pack, cls);
					db.close();
				}
				// On failure the dialog stays open and a toast is shown, so another app can be
				// picked.
				if (success) {
					dialog.dismiss();
				} else {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.tst_failed_load_activity),
							Toast.LENGTH_LONG).show();
				}
			}
		})
		.setCheckBox(checkLabel, false, new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSaveAsDefaultApp = isChecked;
			}
		})
		.setNegativeButton(R.string.db_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.tb_open_as, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openAsDialog(fileInfo).show();
			}
		})
		.create();
	}

	/**
	 * Reads the package and class from columns 1 and 2 of the first row matching the extension and
	 * launches that activity. Any exception is logged and false is returned, so openFile falls
	 * back to the chooser.
	 */
	public boolean openFromDatabase(FileInfo fileInfo) {
		boolean success = false;

		try {
			FileActivitiesDatabase db = new FileActivitiesDatabase(mContext);
			db.open(false);
			Cursor cursor = db.fetch(fileInfo.getExtension());
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String pack = cursor.getString(1);
				String cls = cursor.getString(2);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse("file://" + fileInfo.getPath()), MimeType
								.getMimeType(fileInfo.getFilename()));
				intent.setClassName(pack, cls);
				mContext.startActivity(intent);
				success = true;
			}
			db.close();
		} catch (SQLException e) {
			Log.e(TAG, "Failed to fetch " + fileInfo.getExtension() + " from database", e);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Context for " + fileInfo.getExtension() + " was not found", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed launching saved Context for "
					+ fileInfo.getExtension(), e);
		}

		return success;
	}
	
	public void showOpenAsDialog(FileInfo fileInfo) {
		Dialog dialog = openAsDialog(fileInfo);
		dialog.show();
	}
	
	/**
	 * Wraps the plain File in a FileInfo built with this instance's context before showing the
	 * dialog.
	 */
	public void showOpenAsDialog(File file) {
		Dialog dialog = openAsDialog(new FileInfo(mContext, file));
		dialog.show();
	}

}
