/*
 * Adds file-manager helpers on top of the inherited Helpers. showNotification posts a simple
 * auto-cancelling notification, using a channel on API 26 and later and the plain builder below
 * that. The other two methods pass straight through to the dialog theme constant and the storage
 * bar's dp-to-pixel conversion.
 */
package com.valdaza.file.manager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.Helpers;
import com.valdaza.linearcolorbar.StorageBar;

/**
 * The file manager's helpers, beside those it takes from Helpers.
 */
public class MainUtil extends Helpers {

	/**
	 * Channel id used on API 26 and later, where a builder must name a channel.
	 */
	private static final String NOTIFICATION_CHANNEL = "file_manager";

	/**
	 * Posts a one-off notification that goes when it is tapped.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, int smallIcon, String ticker, String title,
			String text, int id) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel whose id already exists does not add a second one, so this can
			// run on every post.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getString(com.valdaza.apps.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(smallIcon).setTicker(ticker).setContentTitle(title).setContentText(text)
				.setAutoCancel(true);
		// getNotification is the older name for build, hence the deprecation suppression. Posting
		// again with the same id replaces the earlier notification.
		manager.notify(id, builder.getNotification());
	}

	public static int getDialogTheme() {
		return EasyDialog.THEME_DEFAULT;
	}

	public static float convertDpToPixel(float dp, Context context) {
		return StorageBar.convertDpToPixel(dp, context);
	}
}
