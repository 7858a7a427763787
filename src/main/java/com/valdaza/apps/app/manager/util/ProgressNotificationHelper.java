/*
 * Builds a status-bar progress notification from a custom RemoteViews layout, updates it as work
 * advances, and can post a separate finished notification. Every public display method posts its
 * work to one static Handler, so all notification calls run in order on the looper of the thread
 * that first loaded this class. startOngoingNotification must run before either update method,
 * because updates reuse the Notification object and status message it stores. The chained setters
 * only take effect when the next view is built, so they belong before the start call.
 */
package com.valdaza.apps.app.manager.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.valdaza.apps.R;
import com.valdaza.apps.util.Helpers;

import java.util.Random;

public class ProgressNotificationHelper {

	private static final Handler mHandler = new Handler();
	private NotificationManager mNotificationManager;
	private Notification mOngoingNotification;
	private Context mContext;
	private int mNotificationId;
	private int mOngoingIcon;
	private int mTickerIcon;
	private Bitmap mOngoingBitmap;
	private RemoteViews mRemoteView;
	private String mStatusMessage;

	public ProgressNotificationHelper(Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The random id lies between 0 and Integer.MAX_VALUE - 1, so separate helpers rarely share
		// an id and overwrite each other's notifications.
		mNotificationId = new Random().nextInt(Integer.MAX_VALUE);
		mOngoingIcon = R.drawable.ic_stat_rom_toolbox;
		mTickerIcon = R.drawable.ic_stat_rom_toolbox;
		mContext = context;
	}

	public int getNotificationId() {
		return mNotificationId;
	}

	public ProgressNotificationHelper setNotificationId(int id) {
		mNotificationId = id;
		return this;
	}

	public ProgressNotificationHelper setOngoingIcon(int id) {
		mOngoingIcon = id;
		return this;
	}
	
	/**
	 * A bitmap set here takes precedence over any resource icon when the view is built.
	 */
	public ProgressNotificationHelper setOngoingIcon(Bitmap bmp) {
		mOngoingBitmap = bmp;
		return this;
	}

	public ProgressNotificationHelper setTickerIcon(int id) {
		mTickerIcon = id;
		return this;
	}

	private void createOngoingNotificationView(String statusMessage, String message, int total, int progress) {
		// The percentage is floored, so 3 of 8 items shows 37% rather than 38%.
		int perc = (int) Math.floor(progress/(double)total*100);
		mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_ongoing_notification);
		if(mOngoingBitmap != null) {
			mRemoteView.setImageViewBitmap(R.id.status_icon, mOngoingBitmap);
		} else {
			mRemoteView.setImageViewResource(R.id.status_icon, mOngoingIcon);
		}
		mRemoteView.setProgressBar(R.id.status_progress, total, progress, false);
		mRemoteView.setTextViewText(R.id.status_pbar_perc, perc + "%");
		mRemoteView.setTextViewText(R.id.status_pbar_count, String.format("%d / %d", progress, total));
		mRemoteView.setTextViewText(R.id.status_pbar_msg, statusMessage);
		mRemoteView.setTextViewText(R.id.status_pbar_message, message);
	}
	
	private void createOngoingNotificationView(
			String statusMessage, String message, long total, long progress) {
		
		// Clamping keeps the bar and percentage at most full; for example, 120 bytes of a 100-byte
		// total shows 100%.
		if (progress > total) progress = total;
		final int perc = (int) Math.floor(progress/(double)total*100);
		
		mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_ongoing_notification);
		
		if(mOngoingBitmap != null) {
			mRemoteView.setImageViewBitmap(R.id.status_icon, mOngoingBitmap);
		} else {
			mRemoteView.setImageViewResource(R.id.status_icon, mOngoingIcon);
		}
		
		mRemoteView.setProgressBar(R.id.status_progress, (int)total, (int)progress, false);
		mRemoteView.setTextViewText(R.id.status_pbar_perc, perc + "%");
		
		final String pTotal;
		final String pProgress;
		// Sizes are shown in the shorter file-size format where the platform level allows it, and
		// in the long format otherwise.
		if (Build.VERSION.SDK_INT < 5) {
			pTotal = Formatter.formatFileSize(mContext, total);
			pProgress = Formatter.formatFileSize(mContext, progress);
		} else {
			pTotal = Formatter.formatShortFileSize(mContext, total);
			pProgress = Formatter.formatShortFileSize(mContext, progress);
		}
		// Unlike the int overload, which shows raw counts such as "3 / 8", this shows formatted
		// byte sizes.
		mRemoteView.setTextViewText(R.id.status_pbar_count, String.format("%s/%s", pProgress, pTotal));
		mRemoteView.setTextViewText(R.id.status_pbar_msg, statusMessage);
		mRemoteView.setTextViewText(R.id.status_pbar_message, message);
	}

	public void startOngoingNotification(final String statusMessage, final String message, final int total, final int progress) {
		mHandler.post(new Runnable() {
			public void run() {
				mStatusMessage = statusMessage;
				createOngoingNotificationView(mStatusMessage, message, total, progress);
				// The status message is stored because later updates only pass the changing
				// message line and reuse this one.
				mOngoingNotification = new Notification(mTickerIcon, mStatusMessage, System.currentTimeMillis());
				// NO_CLEAR keeps the notification through a clear-all, and ONLY_ALERT_ONCE keeps
				// repeated notify calls with the same id from alerting again.
				mOngoingNotification.flags |= Notification.FLAG_NO_CLEAR;
				mOngoingNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				mOngoingNotification.contentView = mRemoteView;
				mOngoingNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}

	public void updateOngoingNotification(final String message, final int total, final int progress) {
		mHandler.post(new Runnable() {
			public void run() {
				// The whole RemoteViews is rebuilt on every update and swapped into the stored
				// notification before it is reposted under the same id.
				createOngoingNotificationView(mStatusMessage, message, total, progress);
				mOngoingNotification.contentView = mRemoteView;
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}
	
	public void updateOngoingNotification(final String message, final long total, final long progress) {
		mHandler.post(new Runnable() {
			public void run() {
				createOngoingNotificationView(mStatusMessage, message, total, progress);
				mOngoingNotification.contentView = mRemoteView;
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}

	public void showFinishedNotification(
			final String title, final String tickerText, final String message) {
		
		mHandler.post(new Runnable() {
			
			public void run() {
				
				// A fresh id keeps the finished notification apart from the ongoing one, which
				// stays until dismissOngoingNotification is called.
				final int id = new Random().nextInt(Integer.MAX_VALUE);
		
		    	final Intent intent = new Intent();
				final PendingIntent pIntent = PendingIntent.getActivity(
						mContext, 0, intent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
				
				final Notification notif = new Notification(
						R.drawable.ic_stat_rom_toolbox,
						tickerText, System.currentTimeMillis());
				// AUTO_CANCEL removes it when the user taps it.
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				notif.setLatestEventInfo(mContext, title, message, pIntent);
				
				// On newer platforms the title also serves as the notification tag.
				if (Helpers.Versions.IS_ECLAIR_OR_GREATER) {
					mNotificationManager.notify(title, id, notif);
				} else {
					mNotificationManager.notify(id, notif);
				}
			}
		});
	}

	/**
	 * This cancels whatever id is current, so changing the id after the start call leaves the
	 * original notification showing.
	 */
	public void dismissOngoingNotification() {
		mHandler.post(new Runnable() {
			public void run() {
				mNotificationManager.cancel(mNotificationId);
			}
		});
	}

}
