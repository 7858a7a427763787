/*
 * Builds the action buttons shown for one app: a list of rows with icons and a second list of
 * text-only advanced rows. Which rows appear depends on the app's state (installed or from a file
 * or backup, running, frozen, launchable, likely on Google Play, system flag, backup present) and
 * on whether the device is rooted. The constructor must run first, since it finds the two
 * containers and checks root once. Each load call replaces the current app, clears both containers
 * and rebuilds them. A tap on any row goes to handleAction, which starts the matching action and
 * then notifies the optional listener.
 */
package com.valdaza.apps.app.manager.info;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppCacheCleaner;
import com.valdaza.apps.app.manager.actions.AppDataCleaner;
import com.valdaza.apps.app.manager.actions.AppDefroster;
import com.valdaza.apps.app.manager.actions.AppFreezer;
import com.valdaza.apps.app.manager.actions.AppInfoExplorer;
import com.valdaza.apps.app.manager.actions.AppPermissionFixer;
import com.valdaza.apps.app.manager.actions.AppRestore;
import com.valdaza.apps.app.manager.actions.AppShare;
import com.valdaza.apps.app.manager.actions.AppUninstaller;
import com.valdaza.apps.app.manager.actions.AppZipalign;
import com.valdaza.apps.app.manager.actions.DeleteBackup;
import com.valdaza.apps.app.manager.actions.GooglePlayLinker;
import com.valdaza.apps.app.manager.actions.SendBackup;
import com.valdaza.apps.app.manager.actions.SystemAppConverter;
import com.valdaza.apps.app.manager.actions.TaskKiller;
import com.valdaza.apps.app.manager.actions.UserAppConverter;
import com.valdaza.apps.app.manager.activities.AppFreezerActivity;
import com.valdaza.apps.app.manager.data.AppBackupChooser;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.AppUtils.BackupType;
import com.valdaza.apps.app.manager.utils.GooglePlayScraper;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.valdaza.apps.theme.BaseData;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class AppActionsSlider extends BaseData {
	
	/**
	 * Receives the string resource id of an action after handleAction has dispatched it; ids it
	 * does not recognize never reach the listener.
	 */
	public interface OnActionClickListener {
		public void onClick(int actionResId);
	}

	private PackageInfo mPackageInfo;
	private AppInfo mAppInfo;
	/**
	 * Each entry is a pair of {label string id, icon drawable id}, kept in the order the rows are
	 * shown.
	 */
	private List<int[]> mDefaultActions;
	/**
	 * Only label string ids, because advanced rows show no icon.
	 */
	private List<Integer> mAdvancedActions;
	private LinearLayout mAppActionsLayout;
	private LinearLayout mAdvActionsLayout;
	private LayoutInflater mLayoutInflater;
	private OnActionClickListener mClickListener;
	private Typeface mRobotoRegular;
	private Typeface mRobotoThin;
	/**
	 * Root status is read once in the constructor and reused by every later load, so a change in
	 * root access is not seen by this instance.
	 */
	private boolean mIsRooted;
	
	/**
	 * Resolves the two containers that rows are added to, loads both typefaces and applies the
	 * regular one to the two section titles.
	 */
	public AppActionsSlider(Context context, ViewGroup rootView) {
		super(context, rootView);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAppActionsLayout = (LinearLayout) findViewById(R.id.app_actions_layout);
		mAdvActionsLayout = (LinearLayout) findViewById(R.id.app_actions_adv_layout);
		mRobotoRegular = ThemeUtil.getRobotoRegular(getAssets());
		mRobotoThin = ThemeUtil.getRobotoThin(getAssets());
		ThemeUtil.setTypeface(mRootView, mRobotoRegular, R.id.title_app_actions, R.id.title_app_actions_adv);
		mIsRooted = new RootHelper(context).isRooted();
	}
	
	/**
	 * The label's string id doubles as the action key, so every id that the load methods add needs
	 * a branch here. This reads mPackageInfo and mAppInfo, so load must have run first. Force stop
	 * and kill both use TaskKiller; kill only differs by turning on root mode. An unknown id
	 * returns early, so the listener is told only about handled actions.
	 */
	private void handleAction(int actionResId) {
		if (actionResId == R.string.btn_app_details)
			AppUtils.openAppDetailsInSettings(mContext, mPackageInfo.packageName);
		else if (actionResId == R.string.btn_backup)
			new AppBackupChooser(mContext).choose(mAppInfo);
		else if (actionResId == R.string.btn_force_stop)
			new TaskKiller(mContext).kill(mAppInfo);
		else if (actionResId == R.string.btn_freeze)
			new AppFreezer(mContext).freeze(mAppInfo);
		else if (actionResId == R.string.btn_defrost)
			new AppDefroster(mContext).defrost(mAppInfo);
		else if (actionResId == R.string.btn_google_play)
			AppUtils.openAppDetailsInGooglePlay(mContext, mPackageInfo.packageName);
		else if (actionResId == R.string.btn_open)
			AppUtils.launchApp(mContext, mPackageInfo.packageName);
		else if (actionResId == R.string.btn_share)
			new AppShare(mContext).share(mAppInfo);
		else if (actionResId == R.string.btn_uninstall)
			new AppUninstaller(mContext).uninstall(mAppInfo);
		else if (actionResId == R.string.btn_restore)
			AppRestore.showRestoreDialog(mContext, mAppInfo);
		else if (actionResId == R.string.btn_clear_data)
			new AppDataCleaner(mContext).clearData(mAppInfo);
		else if (actionResId == R.string.btn_clear_cache)
			new AppCacheCleaner(mContext).clearCache(mAppInfo);
		else if (actionResId == R.string.btn_send_backup)
			new SendBackup(mContext).send(mAppInfo);
		else if (actionResId == R.string.btn_market_details)
			MarketDetails.openMarketDetails(mContext, mPackageInfo.packageName);
		else if (actionResId == R.string.btn_explore_apk)
			AppInfoExplorer.exploreApk(mContext, mAppInfo);
		else if (actionResId == R.string.btn_explore_app_data)
			AppInfoExplorer.exploreData(mContext, mAppInfo);
		else if (actionResId == R.string.btn_fix_permissions)
			new AppPermissionFixer(mContext).fixPermissions(mAppInfo);
		else if (actionResId == R.string.btn_advanced_freeze)
			mContext.startActivity(new Intent(mContext, AppFreezerActivity.class).putExtra("package_name", mAppInfo.packageName));
		else if (actionResId == R.string.btn_convert_to_system_app)
			new SystemAppConverter(mContext).convertToSystemApp(mAppInfo);
		else if (actionResId == R.string.btn_convert_to_user_app)
			new UserAppConverter(mContext).convertToUserApp(mAppInfo);
		else if (actionResId == R.string.btn_link_to_google_play)
			new GooglePlayLinker(mContext).linkToGooglePlayStore(mAppInfo);
		else if (actionResId == R.string.btn_zipalign_apk)
			new AppZipalign(mContext).zipalign(mAppInfo);
		else if (actionResId == R.string.btn_delete_backup)
			new DeleteBackup(mContext).delete(mAppInfo);
		else if (actionResId == R.string.btn_kill)
			new TaskKiller(mContext).setKillWithRoot(true).kill(mAppInfo);
		else if (actionResId == R.string.btn_download_banner_icon)
			GooglePlayScraper.saveGooglePlayIconToFile(mContext, mAppInfo);
		else
			return;
		// The listener is called after the action call returns.
		if (mClickListener != null)
			mClickListener.onClick(actionResId);
	}
	
	private void loadAdvancedActions() {
		mAdvancedActions = new ArrayList<Integer>();
		// Kill and the clear actions are offered only for an installed app, not for one opened
		// from a file or a backup.
		if (!mAppInfo.isFromFile && !mAppInfo.isBackup()) {
			// Kill needs both a running process and root, while force stop in the default list
			// needs only a running process.
			if (TaskLoader.isProcessRunning(mPackageInfo.packageName) && mIsRooted)
				mAdvancedActions.add(R.string.btn_kill);
			mAdvancedActions.add(R.string.btn_clear_data);
			mAdvancedActions.add(R.string.btn_clear_cache);
		}
		// Market details and the banner icon download share the same Google Play check.
		if (AppUtils.isAppMostLikelyOnGooglePlay(mPackageInfo.packageName)) {
			mAdvancedActions.add(R.string.btn_market_details);
			mAdvancedActions.add(R.string.btn_download_banner_icon);
		}
		// APK exploring is hidden for private apps.
		if (!mAppInfo.isPrivateApp())
			mAdvancedActions.add(R.string.btn_explore_apk);
		// These rows need root and an installed app.
		if (!mAppInfo.isFromFile && !mAppInfo.isBackup() && mIsRooted) {
			mAdvancedActions.add(R.string.btn_explore_app_data);
			mAdvancedActions.add(R.string.btn_fix_permissions);
			mAdvancedActions.add(R.string.btn_advanced_freeze);
			// Exactly one converter is offered: an app with FLAG_SYSTEM set can become a user app,
			// and any other app can become a system app.
			if ((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				mAdvancedActions.add(R.string.btn_convert_to_user_app);
			else
				mAdvancedActions.add(R.string.btn_convert_to_system_app);
			mAdvancedActions.add(R.string.btn_link_to_google_play);
			mAdvancedActions.add(R.string.btn_zipalign_apk);
		}
	}
	
	/**
	 * For example, an installed, running, unfrozen app on a rooted device that has no backup, is
	 * not likely on Google Play and has a launch intent gets seven rows: details, uninstall,
	 * backup, force stop, freeze, open and share.
	 */
	private void loadDefaultActions() {
		mDefaultActions = new ArrayList<int[]>();
		if (!mAppInfo.isFromFile && !mAppInfo.isBackup()) {
			mDefaultActions.add(new int[] { R.string.btn_app_details, R.drawable.ic_action_gear });
			mDefaultActions.add(new int[] { R.string.btn_uninstall, R.drawable.ic_action_delete });
			mDefaultActions.add(new int[] { R.string.btn_backup, R.drawable.ic_action_archive });
			if (TaskLoader.isProcessRunning(mPackageInfo.packageName))
				mDefaultActions.add(new int[] { R.string.btn_force_stop, R.drawable.ic_action_halt });
			// Frozen and rooted shows defrost, unfrozen and rooted shows freeze, and without root
			// neither row is shown.
			if (mAppInfo.isFrozen(getPackageManager()) && mIsRooted)
				mDefaultActions.add(new int[] { R.string.btn_defrost, R.drawable.ic_action_freeze });
			else if (mIsRooted)
				mDefaultActions.add(new int[] { R.string.btn_freeze, R.drawable.ic_action_freeze });
		}
		// Restore is placed before the Google Play and open rows, while the send and delete backup
		// rows are added at the end by a second check of the same backup type.
		if (mAppInfo.getBackupType(mContext) != BackupType.None)
			mDefaultActions.add(new int[] { R.string.btn_restore, R.drawable.ic_action_install_apk });
		if (AppUtils.isAppMostLikelyOnGooglePlay(mPackageInfo.packageName))
			mDefaultActions.add(new int[] { R.string.btn_google_play, R.drawable.ic_action_google_play });
		if (getPackageManager().getLaunchIntentForPackage(mPackageInfo.packageName) != null)
			mDefaultActions.add(new int[] { R.string.btn_open, R.drawable.ic_action_android });
		// Share is the only row added for every app.
		mDefaultActions.add(new int[] { R.string.btn_share, R.drawable.ic_action_share });
		if (mAppInfo.getBackupType(getContext()) != BackupType.None) {
			mDefaultActions.add(new int[] { R.string.btn_send_backup, R.drawable.ic_action_send });
			mDefaultActions.add(new int[] { R.string.btn_delete_backup, R.drawable.ic_action_delete });
		}
	}
	
	private void setAdvancedActions() {
		loadAdvancedActions();
		// actionResId is final so the anonymous click listener can capture it.
		for (final int actionResId : mAdvancedActions) {
			// Inflating with the container but without attaching gives the row its layout params;
			// it is added to the container explicitly below.
			View v = mLayoutInflater.inflate(R.layout.app_action, mAdvActionsLayout, false);
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView label = (TextView) v.findViewById(R.id.label);
			// Advanced rows reuse the default row layout with the icon removed, leaving only the
			// label.
			icon.setVisibility(View.GONE);
			label.setText(actionResId);
			label.setTypeface(mRobotoThin);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAction(actionResId);
				}
			});
			mAdvActionsLayout.addView(v);
		}
	}
	
	private void setDefaultActions() {
		loadDefaultActions();
		// The whole pair is captured so the click uses the label id in action[0].
		for (final int[] action : mDefaultActions) {
			View v = mLayoutInflater.inflate(R.layout.app_action, mAppActionsLayout, false);
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView label = (TextView) v.findViewById(R.id.label);
			label.setText(action[0]);
			label.setTypeface(mRobotoThin);
			icon.setImageResource(action[1]);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAction(action[0]);
				}
			});
			mAppActionsLayout.addView(v);
		}
	}
	
	/**
	 * Wraps the PackageInfo in a new AppInfo and takes the same path as the AppInfo overload.
	 */
	public void load(PackageInfo packageInfo) {
		load(new AppInfo(packageInfo));
	}
	
	/**
	 * The fields must be set before the set methods run, because the load methods read them.
	 * Clearing both containers first keeps rows from piling up when a second app is loaded into
	 * the same slider.
	 */
	public void load(AppInfo appInfo) {
		mPackageInfo = appInfo.packageInfo;
		mAppInfo = appInfo;
		mAppActionsLayout.removeAllViews();
		mAdvActionsLayout.removeAllViews();
		setDefaultActions();
		setAdvancedActions();
	}
	
	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public AppActionsSlider setOnActionClickListener(OnActionClickListener listener) {
		mClickListener = listener;
		return this;
	}

}
