/*
 * Offers a dialog for backing up one app to local storage or to one of three cloud services, with
 * a checkbox, checked by default, for including app data. A tap on a list entry reads the checkbox
 * and closes the dialog. It then hands the app to AppBackup for storage, or to CloudAppUploader
 * with the matching service. The cancel button only dismisses.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppUploader;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;

import java.util.ArrayList;
import java.util.List;

public class AppBackupChooser {

	private Context mContext;

	public AppBackupChooser(Context context) {
		mContext = context;
	}

	public void choose(final AppInfo appInfo) {
		// The two arrays are aligned by index: entry i shows icon mResId[i] and label
		// mStringId[i], and the click handler maps which back through mStringId, so reordering one
		// needs the same change in the other.
		final int[] mResId = { R.drawable.fb_sdcard, R.drawable.box, R.drawable.dropbox, R.drawable.gdrive };
		final int[] mStringId = { R.string.tv_storage_label_sd, R.string.box, R.string.dropbox, R.string.google_drive };
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		Resources res = mContext.getResources();
		final PackageManager pm = mContext.getPackageManager();

		for (int i = 0; i < mStringId.length; i++) {
			String text = mContext.getString(mStringId[i]);
			Drawable icon = res.getDrawable(mResId[i]);
			items.add(new EasyDialog.ListItem(icon, text));
		}

		new EasyDialog.Builder(mContext).setIcon(appInfo.getAppIcon(res, pm)).setTitle(R.string.btn_backup_to)
				.setCheckBox(R.string.cb_include_data, true, null).setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read from the dialog's checkbox before dismissing, so the same choice
						// applies to both the storage and the cloud paths.
						boolean backupData = ((EasyDialog) dialog).getCheckBox().isChecked();
						dialog.dismiss();
						if (mStringId[which] == R.string.tv_storage_label_sd) {
							AppBackup appActions = new AppBackup(mContext);
							appActions.setBackupData(backupData);
							appActions.backup(appInfo);
						} else {
							// Maps the chosen label to a service; for example which = 2 gives
							// R.string.dropbox and so CloudService.Dropbox. An id with no match
							// leaves service null and nothing is uploaded.
							CloudApp.CloudService service = null;
							if (mStringId[which] == R.string.box) {
								service = CloudApp.CloudService.Box;
							} else if (mStringId[which] == R.string.dropbox) {
								service = CloudApp.CloudService.Dropbox;
							} else if (mStringId[which] == R.string.google_drive) {
								service = CloudApp.CloudService.GoogleDrive;
							}
							if (service != null) {
								CloudAppUploader appUploader = new CloudAppUploader(mContext);
								appUploader.setBackupData(backupData);
								appUploader.upload(service, appInfo);
							}
						}
					}
				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
