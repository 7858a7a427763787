/*
 * Base class for batch actions on installed apps. It reads its options from shared preferences at
 * construction and can record each run as a database row that starts as "in_progress" and is later
 * set to "completed" or "canceled". Progress is shown either in a dialog or in an ongoing
 * status-bar notification. The end of a run is announced with an ACTION_FINISHED broadcast. A run
 * is expected to go through onBeforeAction, startProgress, repeated onUpdateProgress, then
 * onFinished and onAfterAction, with mAction set before any database write or broadcast.
 * Notification and toast work is posted to one static handler, so it runs in posting order.
 */
package com.valdaza.apps.app.manager.actions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.apps.util.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class AppAction {

	protected static final String TAG = "AppAction";
	
	/**
	 * Extra keys of the ACTION_FINISHED broadcast sent by onAfterAction: the action's name, the
	 * Action itself, the app list and the per-app success flags.
	 */
	public static final String KEY_ACTION_NAME = "app_action_name";
	public static final String KEY_ACTION_TYPE = "app_action_type";
	public static final String KEY_APPS = "appinfos";
	public static final String KEY_SUCCESSES = "successes";
	public static final String ACTION_FINISHED = "com.valdaza.apps.app.manager.action.FINISHED";

	/**
	 * Preference keys read once in the constructor, each defaulting to true when unset.
	 */
	public static final String PREF_SHOW_PROGRESS_WHEN_MINIMIZED = "show_app_action_progress_in_status_bar_when_minimized";
	public static final String PREF_SHOW_NOTIFICATION_WHEN_COMPLETED = "show_notification_when_completed_app_action";
	public static final String PREF_SAVE_ACTION_TO_DATABASE = "save_app_actions_to_database";

	protected static final String LOG_FAILED_OPERATION = "Failed to %s %s";
	/**
	 * Takes the action, two numbers and a name, in that order.
	 */
	protected static final String LOG_CANCELED_OPERATION = "Canceled %s action on app #%d of %d (%s)";

	/**
	 * Static, so every instance posts to the same queue; a start, update and dismissal posted in
	 * that order run in that order.
	 */
	protected static final Handler mHandler = new Handler();
	protected PackageManager mPackageManager;
	protected AppActionsDatabase mActionsDatabase;
	protected SharedPreferences mSharedPrefs;
	protected Context mContext;
	protected RootHelper mRootHelper;
	protected int mThemeId;
	protected Action mAction;
	protected NotificationManager mNotificationManager;
	protected NotificationCompat.Builder mNotifyBuilder;
	protected Resources mResources;
	protected Notification mOngoingNotification;
	/**
	 * -1 means no row was created, which turns updateActionInDatabase into a no-op.
	 */
	private int mDatabaseRowId = -1;
    /**
     * -1 means no ongoing notification was started; onUpdateProgress uses this to choose between
     * start and update.
     */
    protected int mNotificationId = -1;
	
	protected EasyDialog mProgressDialog;
	
	/**
	 * Rebuilt from scratch by createOngoingNotificationView for every start or update, then
	 * attached to mOngoingNotification.
	 */
	protected RemoteViews remoteView;
	/**
	 * Set when the posted start runs; later updates reuse it as the notification's status line.
	 */
	protected String mStatusMessage;

	protected boolean mShowConfirmDialog;
	protected boolean mShowProgressWhenMinimized;
	protected boolean mShowNotificationWhenComplete;
	protected boolean mMinimizeProgress;
	protected boolean mSaveActionToDatabase;
	/**
	 * Set by cancel(); onFinished then shows a canceled toast instead of the result, and
	 * onAfterAction stores "canceled".
	 */
	protected boolean mCanceled;
	protected boolean mShowNoProgress;
	protected boolean mOnlyUseStatusBarProgress;
	protected boolean mIsRooted;

	protected OnProgressStartListener mOnProgressStartListener;
	protected OnFinishedListener mOnFinishedListener;

	/**
	 * The enum name from toString() is what gets stored as the action name in the database and in
	 * the broadcast.
	 */
	public static enum Action {
		Freeze,
		Defrost,
		Backup,
		Uninstall,
		Clear_Data,
		Clear_Cache,
		Move_To_External_Storage,
		Move_To_Internal_Storage,
		Convert_To_System_App,
		Convert_To_User_App,
		Kill,
		Force_Close,
		Fix_Permissions,
		Link_To_Google_Play,
		Break_Google_Play_Link,
		Install_Apk,
		Restore,
		Delete_Backup,
		Zipalign,
		Upload_To_Box,
		Force_Auto_Update;
	}

	/**
	 * Actions without their own case, such as Kill or Zipalign, get the generic Android icon;
	 * Install_Apk and Restore share one icon.
	 */
	public static int getActionDrawableId(Action action) {
		switch (action) {
			case Backup:
				return R.drawable.ic_action_archive;
			case Install_Apk:
			case Restore:
				return R.drawable.ic_action_install_apk;
			case Uninstall:
			case Delete_Backup:
				return R.drawable.ic_action_delete;
			case Freeze:
			case Defrost:
				return R.drawable.ic_action_freeze;
			default:
				return R.drawable.ic_action_android;
		}
	}

	public interface OnProgressStartListener {
		public void onStart();
	}

	public interface OnFinishedListener {
		public void onFinished();
	}

	public AppAction(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	/**
	 * Preferences and root state are read only here, so a preference changed later does not affect
	 * an existing instance.
	 */
	public AppAction(Context context, int themeId) {
		mRootHelper = new RootHelper(context);
		mSharedPrefs = mRootHelper.getSharedPrefs();
		mSaveActionToDatabase = mSharedPrefs.getBoolean(PREF_SAVE_ACTION_TO_DATABASE, true);
		mShowProgressWhenMinimized = mSharedPrefs.getBoolean(PREF_SHOW_PROGRESS_WHEN_MINIMIZED, true);
		mShowNotificationWhenComplete = mSharedPrefs.getBoolean(PREF_SHOW_NOTIFICATION_WHEN_COMPLETED, true);
		mIsRooted = mRootHelper.isRooted();
		mContext = context;
		mThemeId = themeId;
	}
	
	/**
	 * The boolean result of the save is ignored; on failure the row id stays -1 and the later
	 * update is skipped.
	 */
	protected void onBeforeAction(AppInfo...appInfos) {
		if (mSaveActionToDatabase) {
			saveActionToDatabase(appInfos);
		}
	}

	protected void onUpdateProgress(int messageResId, String message, int progress, AppInfo...appInfos) {
		onUpdateProgress(getString(messageResId), message, progress, appInfos);
	}

	/**
	 * Nothing is shown when mShowNoProgress is set. If the progress is minimized but the
	 * preference for minimized progress is off, this falls through to the dialog branch, which
	 * needs the dialog from startProgress.
	 */
	protected void onUpdateProgress(String statusMessage, String message, int progress, AppInfo...appInfos) {
		if (!mShowNoProgress) {
			if (mMinimizeProgress && mShowProgressWhenMinimized) {
				// mNotificationId is assigned before the start is posted, so a second call before
				// the start runs does not start another notification.
				if (mNotificationId == -1) {
					startOngoingNotification(statusMessage, progress, appInfos);
				} else {
					// The posted update runs after the posted start on the same handler.
					updateOngoingNotification(message, appInfos.length, progress);
				}
			} else {
				incrementProgress(message);
			}
		}
	}

	/**
	 * The listener is called first, whatever the progress flags are. A completion notification is
	 * used when the dialog is absent or hidden (for example after minimizing). A toast is used
	 * while the dialog is still visible.
	 */
	protected void onFinished(int messageResId, AppInfo...appInfos) {
		if (mOnFinishedListener != null) {
			mOnFinishedListener.onFinished();
		}

		if (!mShowNoProgress) {
			if (!mCanceled) {
				// getProgressStringArg gives the single app's name, or the generic "apps" text for
				// several apps.
				String msg = getString(messageResId, getProgressStringArg(appInfos));
				
				if (mShowNotificationWhenComplete && (mProgressDialog == null || !mProgressDialog.isShowing())) {
					dismissOngoingNotification();
					showFinishedNotification(msg, msg, getString(R.string.nt_click_to_dismiss));
					
				} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
					dismissOngoingNotification();
					ThemeUtil.showLongToast(mHandler, mContext, msg);
				}

			} else {
				ThemeUtil.showShortToast(mHandler, mContext, R.string.tst_canceled_operation);
			}
		}
	}

	/**
	 * When saving is on, appInfos must be non-empty and successes at least as long as appInfos.
	 * Each entry is "package:success:name" and entries are joined by ';'. Example: two apps give
	 * "a.b:true:A;c.d:false:C".
	 */
	protected void onAfterAction(boolean[] successes, AppInfo...appInfos) {
		if (mSaveActionToDatabase) {
			String status = mCanceled ? "canceled" : "completed";
			String packages = "";

			StringBuilder actionPackages = new StringBuilder();
			actionPackages.append(String.format(
					"%s:%s:%s", appInfos[0].packageName, successes[0], appInfos[0].getAppName(getPackageManager())));

			for (int i = 1; i < appInfos.length; i++) {
				actionPackages.append(String.format(
						";%s:%s:%s", appInfos[i].packageName, successes[i], appInfos[i].getAppName(getPackageManager())));
			}

			packages = actionPackages.toString();

			updateActionInDatabase(mAction.toString(), packages, status);
		}

		// Checking the id as well covers a start that was posted but has not run yet, so its
		// notification is still removed afterwards.
		if (mOngoingNotification != null || mNotificationId != -1) {
			dismissOngoingNotification();
		}

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			dismissProgress();
		}

		// Copied into an ArrayList because putParcelableArrayListExtra accepts only that type.
		ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
		appInfoList.addAll(Arrays.asList(appInfos));

		Intent intent = new Intent();
		intent.setAction(ACTION_FINISHED);
		intent.putExtra(KEY_ACTION_NAME, mAction.toString());
		// The enum is passed as a Serializable extra alongside its name string.
		intent.putExtra(KEY_ACTION_TYPE, mAction);
	    intent.putParcelableArrayListExtra(KEY_APPS, appInfoList);
		intent.putExtra(KEY_SUCCESSES, successes);
		mContext.sendBroadcast(intent);
	}
	
	protected boolean saveActionToDatabase(AppInfo[] appInfos) {
		return saveActionToDatabase(appInfos, "in_progress");
	}

	/**
	 * Returns false for null or empty input and on any database error. Every success flag starts
	 * as false until onAfterAction rewrites the entry list. The new row's id is kept so the same
	 * row is updated later.
	 */
	protected boolean saveActionToDatabase(AppInfo[] appInfos, String status) {
		if (appInfos == null || appInfos.length == 0) {
			return false;
		}

		// Append initial data
		StringBuilder actionPackages = new StringBuilder();
		actionPackages.append(String.format(
				"%s:%s:%s", appInfos[0].packageName, false, appInfos[0].getAppName(getPackageManager())));

		for (int i = 1; i < appInfos.length; i++) {
			actionPackages.append(String.format(
					";%s:%s:%s", appInfos[i].packageName, false, appInfos[i].getAppName(getPackageManager())));
		}

		String packages = actionPackages.toString();

		try {
			long time = new Date().getTime();
			AppActionsDatabase db = getActionsDatabase();
			db.open(false);
			db.create(mAction.toString(), packages, status, time);
			mDatabaseRowId = db.getLastRowId();
			db.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed creating action in app actions database", e);
		}

		return false;
	}

	/**
	 * Rewrites the name, package list and status of the row created earlier and stamps it with the
	 * current time.
	 */
	protected void updateActionInDatabase(String actionName, String packageNames, String status) {
		if (mDatabaseRowId != -1) {
			try {
				long time = new Date().getTime();
				AppActionsDatabase db = getActionsDatabase();
				db.open(false);
				db.update(mDatabaseRowId, actionName, packageNames, status, time);
				db.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed updating the action state in the actions database", e);
			}
		}
	}

	protected void showNeedRootAccessDialog() {
		// The dialog is skipped whenever dialog UI is disabled.
		if (mOnlyUseStatusBarProgress || mShowNoProgress) return;

		new EasyDialog.Builder(mContext, mThemeId)
		.setIcon(R.drawable.ic_action_gear)
		.setTitle(R.string.dt_root_access)
		.setMessage(R.string.dm_need_root_accesss)
		.setPositiveButton(R.string.db_close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	/**
	 * Only the listed actions return false; every other Action, including Freeze and Kill, returns
	 * true.
	 */
	public boolean isRootAccessNeeded(Action action) {
		switch (action) {
			case Backup:
			case Install_Apk:
			case Uninstall:
			case Delete_Backup:
			case Clear_Data:
			case Clear_Cache:
			case Force_Close:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Exactly one app gives its name; zero or several apps give the generic string.
	 */
	protected String getProgressStringArg(AppInfo... appInfos) {
		if (appInfos.length == 1) {
			return appInfos[0].getAppName(getPackageManager());
		}

		return getString(R.string.apps);
	}

	protected String getConfirmMessageStringArg(AppInfo... appInfos) {
		if (appInfos.length == 1) {
			return appInfos[0].getAppName(getPackageManager());
		}

		return getString(R.string.the_selected_apps);
	}

	public AppAction setOnFinishedListener(OnFinishedListener l) {
		mOnFinishedListener = l;
		return this;
	}

	public AppAction setOnProgressStartListener(OnProgressStartListener l) {
		mOnProgressStartListener = l;
		return this;
	}

	/**
	 * Prefer to leave this at default value
	 * @param showConfirmDialog The value used for alert dialog visibility
	 */
	public AppAction setShowConfirmDialog(boolean showConfirmDialog) {
		mShowConfirmDialog = showConfirmDialog;
		return this;
	}

	/**
	 * Prefer to leave this to default value
	 * which is set in user preference
	 * @param saveToDatabase boolean value for saving to database
	 */
	public void setSaveActionToDatabase(boolean saveToDatabase) {
		mSaveActionToDatabase = saveToDatabase;
	}

	/**
	 * Sets the flag first, so later onUpdateProgress calls switch to the notification path, then
	 * hides the dialog so onFinished sees it as not showing.
	 */
	public void minimizeProgress() {
		mMinimizeProgress = true;
		dismissProgress();
	}

	/**
	 * This only records the request and hides the dialog; it does not stop any work in progress.
	 */
	public void cancel() {
		mCanceled = true;
		dismissProgress();
	}

	public AppAction setShowNoProgress(boolean noProgress) {
		mShowNoProgress = noProgress;
		return this;
	}

	/**
	 * <b>Warning:</b> calling this will disable <code>mShowConfirmDialog</code>
	 * and enable minimized status bar progress
	 * @param enable True if you want to use only NotificationProgressBar
	 */
	public AppAction setOnlyUseStatusBarProgress(boolean enable) {
		mOnlyUseStatusBarProgress = enable;
		mShowConfirmDialog = false;
		// Both flags are forced on so onUpdateProgress takes the notification path even if the
		// user preference is off.
		mMinimizeProgress = mShowProgressWhenMinimized = true;
		return this;
	}

	public boolean isRooted() {
		return mIsRooted;
	}

	/**
	 * Created on first use and reused by later saves and updates.
	 */
	public AppActionsDatabase getActionsDatabase() {
		if (mActionsDatabase == null) {
			mActionsDatabase = new AppActionsDatabase(mContext);
		}

		return mActionsDatabase;
	}

	public Resources getResources() {
		if (mResources == null) {
			mResources = mContext.getResources();
		}
		
		return mResources;
	}

	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	public PackageManager getPackageManager() {
		if (mPackageManager == null) {
			mPackageManager = mContext.getPackageManager();
		}

		return mPackageManager;
	}

	public String getString(int resid, Object... formatArgs) {
		return mContext.getString(resid, formatArgs);
	}

	public String getString(int resid) {
		return mContext.getString(resid);
	}

	public Drawable getDrawable(int resid) {
		return getResources().getDrawable(resid);
	}

	/**
	 * Runs from startProgress before its mShowNoProgress check, so the listener fires even when no
	 * progress is shown.
	 */
	void notifyProgressStarted() {
		if (mOnProgressStartListener != null) {
			mOnProgressStartListener.onStart();
		}
	}

	/**
	 * Both overloads need mProgressDialog, which only the dialog branch of startProgress creates.
	 */
	protected void incrementProgress() {
		mProgressDialog.incrementProgress(mHandler);
	}

	protected void incrementProgress(String message) {
		mProgressDialog.incrementProgress(mHandler, message);
	}

	protected void startProgress(int messageResId, int drawableResId, AppInfo[] appInfos) {
		startProgress(getString(messageResId), getDrawable(drawableResId), appInfos);
	}

	protected void startProgress(String message, int drawableResId, AppInfo[] appInfos) {
		startProgress(message, getDrawable(drawableResId), appInfos);
	}

	/**
	 * In the status-bar path the start uses progress 0, so appInfos[-1] throws. The exception is
	 * caught inside the posted start and the app line stays empty. The dialog path needs at least
	 * one app. Its bar runs from 0 to the app count and first shows the first app's name. The
	 * dialog cannot be closed with Back; its buttons call cancel() and minimizeProgress().
	 */
	protected void startProgress(String message, Drawable d, AppInfo[] appInfos) {
		notifyProgressStarted();

		if (!mShowNoProgress) {
			if (mOnlyUseStatusBarProgress) {
				startOngoingNotification(message, 0, appInfos);
			} else {
				String initProgressMsg = appInfos[0].getAppName(getPackageManager());
				mProgressDialog = new EasyDialog.Builder(mContext, mThemeId)
				.setIcon(d)
				.setTitle(R.string.please_wait)
				.setCancelable(false)
				.setHorizontalProgress(appInfos.length, 0, initProgressMsg)
				.setIndeterminateProgress(message)
				.setNegativeButton(R.string.db_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				})
				.setPositiveButton(R.string.db_minimize, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						minimizeProgress();
					}
				})
				.show();
			}
		}
	}

	protected void showFinishedNotification(final String contentTitle, final String tickerText, final String contentText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh random id per call keeps separate completion notifications from
                // replacing each other, barring a collision.
                int notificationId = new Random().nextInt(Integer.MAX_VALUE);
                Intent intent = new Intent();
                // The empty intent only gives the tap a target; FLAG_AUTO_CANCEL removes the
                // notification on tap.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                Notification n = new Notification(R.drawable.ic_stat_rom_toolbox, tickerText, System.currentTimeMillis());
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                n.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
                // On newer platforms the title is also passed as the notification tag.
                if (Helpers.Versions.IS_ECLAIR_OR_GREATER) {
                	getNotificationManager().notify(contentTitle, notificationId, n);
                } else {
                	getNotificationManager().notify(notificationId, n);
                }
            }
        });
	}
	
	protected void startOngoingNotification(final String statusMessage, final int progress, final AppInfo...appInfos) {
        // Assigned on the calling thread, ahead of the post, so onUpdateProgress and the dismiss
        // checks see it at once.
        mNotificationId = new Random().nextInt(Integer.MAX_VALUE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	String message = "";
            	try {
            		// progress counts from 1, so progress p names appInfos[p - 1].
            		message = appInfos[progress - 1].getAppName(getPackageManager());
            	} catch (IndexOutOfBoundsException e) {}
                mStatusMessage = statusMessage;
            	createOngoingNotificationView(mStatusMessage, message, appInfos.length, progress);
            	mOngoingNotification = new Notification(R.drawable.ic_stat_rom_toolbox, mStatusMessage, System.currentTimeMillis());
            	// NO_CLEAR keeps it through "clear all", and ONLY_ALERT_ONCE keeps repeated
            	// updates from alerting again.
            	mOngoingNotification.flags |= Notification.FLAG_NO_CLEAR;
            	mOngoingNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                mOngoingNotification.contentView = remoteView;
                Intent intent = new Intent();
                mOngoingNotification.contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                getNotificationManager().notify(mNotificationId, mOngoingNotification);
            }
        });
	}

	protected void updateOngoingNotification(final String message, final int max, final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reuses the notification object built by the start runnable, so it depends on
                // that runnable having run first.
                createOngoingNotificationView(mStatusMessage, message, max, progress);
                mOngoingNotification.contentView = remoteView;
                getNotificationManager().notify(mNotificationId, mOngoingNotification);
            }
        });
	}
	
	protected void dismissOngoingNotification() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Posted so that it runs after any start or update already queued for the same id.
            	getNotificationManager().cancel(mNotificationId);
            }
        });
	}
	
	private void createOngoingNotificationView(String statusMessage, String message, int max, int progress) {
    	// Example: progress 2 of max 3 gives 66.67, floored to 66, shown as "66%" and "2 / 3".
    	int percent = (int) Math.floor(((double) progress / max) * 100d);
    	remoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_ongoing_notification);
    	remoteView.setImageViewResource(R.id.status_icon, R.drawable.ic_stat_rom_toolbox);
    	remoteView.setProgressBar(R.id.status_progress, max, progress, false);
    	remoteView.setTextViewText(R.id.status_pbar_perc, percent + "%");
    	remoteView.setTextViewText(R.id.status_pbar_count, String.format("%d / %d", progress, max));
    	remoteView.setTextViewText(R.id.status_pbar_msg, statusMessage);
    	remoteView.setTextViewText(R.id.status_pbar_message, message);
	}

	protected void dismissProgress() {
		// The dismissal is posted only when the handler's looper is not the main looper; otherwise
		// it runs on the calling thread.
		if (mHandler.getLooper() != mContext.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
}
