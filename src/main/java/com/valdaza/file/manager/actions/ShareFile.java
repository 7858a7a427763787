/*
 * Offers the apps that can receive one or more files and sends the files to the app the user
 * picks. getActivities builds an ACTION_SEND or ACTION_SEND_MULTIPLE intent with a broadened MIME
 * type and asks the PackageManager for matching activities, storing the intent, package and class
 * in each list item. createDialog shows those items and, on a tap, points the intent at the chosen
 * activity, adds the stream and text extras and starts it. share just builds and shows that
 * dialog.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.file.manager.util.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFile {
	
	private Context mContext;
	private File[] mFiles;
	/**
	 * True when more than one file was passed; it picks between the single and multiple send forms
	 * both in the lookup and in the click handler.
	 */
	private boolean mShareMultiple;
	
	/**
	 * Callers must pass at least one file, since the single-file paths read mFiles[0].
	 */
	public ShareFile(Context context, File... files) {
		mContext = context;
		mFiles = files;
		mShareMultiple = files.length > 1;
	}
	
	/**
	 * Create dialog to pick an app to share
	 * @return The dialog
	 */
	public EasyDialog createDialog() {
		final List<ListItem> listItems = getActivities();
		String message = null;
		// With no matching apps, the dialog shows a message instead of an empty list.
		if (listItems.isEmpty()) {
			message = mContext.getString(R.string.dm_no_activity_for_file);
		}
		String title = mShareMultiple ? mContext.getString(R.string.tb_share) : mFiles[0].getName();
		EasyDialog shareDialog = new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.tb_send)
				.setTitle(title)
				.setMessage(message)
				.setItems(listItems, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ListItem listItem = listItems.get(which);
						// data holds the Intent, package name and class name set in getActivities,
						// in that order, and every item refers to the same Intent object.
						Object[] data = (Object[]) listItem.data;
						boolean success = false;
						try {
							Intent intent = (Intent) data[0];
							intent.setClassName((String) data[1], (String) data[2]);
							if (mShareMultiple) {
								intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.dm_attached_mutli,
										Build.MODEL.toLowerCase(), mContext.getString(R.string.app_name)));
								ArrayList<Uri> uris = new ArrayList<Uri>();
								for (File file : mFiles) {
									// Directories are skipped, so only regular-file URIs go into
									// the stream list.
									if (!file.isDirectory()) {
										uris.add(Uri.fromFile(file));
									}
								}
								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							} else {
								File file = mFiles[0];
								intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
								intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.dm_attached, file.getName(),
										mContext.getString(R.string.app_name), Build.MODEL.toLowerCase()));
								intent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse("file://" + file.getAbsolutePath()));
							}
							
							mContext.startActivity(intent);
							success = true;
						} catch (Exception e) {
							Log.e("ShareFile", "Failed to start activity", e);
						}
						// On failure the dialog stays open, so the user can pick another app after
						// the toast.
						if (success) {
							dialog.dismiss();
						} else {
							Toast.makeText(mContext,
									mContext.getString(R.string.tst_failed_load_activity), Toast.LENGTH_LONG).show();
						}
					}
				})
				.setPositiveButton(mContext.getString(R.string.db_cancel), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		return shareDialog;
	}
	
	/**
	 * Gets a list of activities that support sharing the selected file(s)
	 * @return List of activities
	 */
	public List<ListItem> getActivities() {
		List<ListItem> listItems = new ArrayList<ListItem>();
		
		String mimetype = "*/*";
		String action = Intent.ACTION_SEND;
		if (mShareMultiple) {
			action = Intent.ACTION_SEND_MULTIPLE;
		} else {
			mimetype = MimeType.getMimeType(mFiles[0].getName());
		}
		mimetype = mimetype == null ? "*/*" : mimetype.substring(0, mimetype.indexOf("/") + 1) + "*";
		Log.i("ShareFile", "mimetype: " + mimetype);
		Log.i("ShareFile", "action: " + action);
		
		Intent intent = new Intent(action);
		intent.setType(mimetype);
		
		PackageManager packageManager = mContext.getPackageManager();
		// Flags 0 asks for every activity that matches the action and type.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		for (ResolveInfo info : activities) {
			String name = info.loadLabel(packageManager).toString();
			Drawable icon = info.loadIcon(packageManager);
			String packageName = info.activityInfo.packageName;
			String className = info.activityInfo.name;
			ListItem listItem = new ListItem(icon, name);
			listItem.data = new Object[]{ intent, packageName, className };
			listItems.add(listItem);
			Log.i("ShareFile", "App added: " + className + " ("+packageName+")");
		}
		return listItems;
	}
	
	/**
	 * Simply shows the share file dialog
	 */
	public void share() {
		createDialog().show();
	}
	
}
