/*
 * Builds the pages of the app actions pager. The fragment decides what to inflate by comparing its
 * title with upper-cased string resources: an app details page, a list of default actions or a
 * list of advanced actions. The nested list class adds one item for each action that applies to
 * the given app, storing that action's string resource id as the item's data. On a click it
 * dispatches the id to the matching action helper, then calls the send-dismiss listener that the
 * owning dialog supplies. Each created root view is reported back through the create-view listener
 * together with its page position.
 */
package com.valdaza.apps.app.manager.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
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
import com.valdaza.apps.app.manager.info.AppDetails;
import com.valdaza.apps.app.manager.info.MarketDetails;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.GooglePlayScraper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.apps.views.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class AppActionFragment extends Fragment {

	/**
	 * Only the title is restored through this bundle key; the listeners, the position and the
	 * AppInfo are set only by newInstance.
	 */
	private static final String KEY_TITLE = "AppManagerTab:Title";
	private String mTitle;
	private AppInfo mAppInfo;
	private int mPosition;
	private AppActionsDialog.OnSendDismissListener mOnSendDismissListener;
	private OnCreateViewListener mOnCreateViewListener;

	/**
	 * Sets fields directly rather than through arguments, so these values exist only on the
	 * instance built here; an instance the system recreates with the default constructor has a
	 * null AppInfo, null listeners and position 0.
	 */
	public static AppActionFragment newInstance(OnCreateViewListener listener,
			String title, int position, AppInfo appInfo,
			AppActionsDialog.OnSendDismissListener onSendDismissListener) {
		AppActionFragment fragment = new AppActionFragment();
		fragment.mOnSendDismissListener = onSendDismissListener;
		fragment.mOnCreateViewListener = listener;
		fragment.mTitle = title;
		fragment.mPosition = position;
		fragment.mAppInfo = appInfo;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the title so that onCreateView can still match the page kind after recreation.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_TITLE))
			mTitle = savedInstanceState.getString(KEY_TITLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = null;
		if (mAppInfo == null) {
			// The AppInfo is not saved, so a recreated fragment builds no page.
		} else if (mTitle.equals(getString(R.string.sm_title_actions).toUpperCase())) {
			root = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
			AppActionList list = new AppActionList(getActivity(), root);
			// load adds the default actions, while loadAdv below adds the advanced set to the same
			// list layout.
			list.setSendDismissListener(mOnSendDismissListener).load(mAppInfo);
		} else if (mTitle
				.equals(getString(R.string.sm_title_advanced).toUpperCase())) {
			root = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
			AppActionList list = new AppActionList(getActivity(), root);
			list.setSendDismissListener(mOnSendDismissListener).loadAdv(
					mAppInfo);
		} else if (mTitle.equals(getString(R.string.title_app_info)
				.toUpperCase())) {
			root = (ViewGroup) inflater.inflate(R.layout.app_details_layout,
					null);
			AppDetails details = new AppDetails(getActivity(), root);
			details.load(mAppInfo.packageInfo);
			details.moveStorageTableBelowPieChart();
			// Process info is added only when TaskLoader returns a task for this package.
			Task taskFromList = TaskLoader.getTaskFromList(mAppInfo.packageName);
			if (taskFromList != null)
				details.loadProcessInfo(taskFromList, false);
		}

		// Runs even when root is null, so the listener can receive a null view for an unmatched
		// title or a missing AppInfo.
		if (mOnCreateViewListener != null) {
			mOnCreateViewListener.onCreated(root, mPosition);
		}
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}

	/**
	 * List view whose items carry a string resource id as data. The same id supplies the label and
	 * selects the branch in handleAction, so a new action needs an entry in load or loadAdv and a
	 * branch in handleAction.
	 */
	static class AppActionList extends BaseListView {
		private List<EasyDialog.ListItem> mItems = new ArrayList<EasyDialog.ListItem>();
		/**
		 * The adapter is bound to mItems, so items added to mItems later appear after
		 * notifyDataSetChanged.
		 */
		EasyDialogListAdapter mAdapter = new EasyDialogListAdapter(mContext,
				mItems, 1);
		private AppActionsDialog.OnSendDismissListener mSendDismissDialogListener;
		private boolean mIsRooted;
		AppInfo mAppInfo;
		private List<int[]> mDefaultActions;
		private List<Integer> mAdvancedActions;

		public AppActionList(Context context, ViewGroup root) {
			super(context, root);
			mAdapter.setTypeface(ThemeUtil.getRobotoLight(getAssets()));
			mListView.setAdapter(mAdapter);
			mRootView.setBackgroundColor(0xFF2A2A2A);
			// Root state is read once per list; load and loadAdv use it to decide whether to offer
			// the root-only actions.
			mIsRooted = new RootHelper(context).isRooted();
			mListView.setVerticalScrollBarEnabled(false);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The item's data is the Integer id stored by load or loadAdv.
					int action = ((Integer) mAdapter.getItem(position).data)
							.intValue();
					handleAction(action);
				}
			});
		}

		/**
		 * Compares the id with each action's string resource in turn and runs the first match. An
		 * id with no branch returns early and leaves the dialog open. Every matched action,
		 * including the background OOM thread, is followed by the dismiss callback.
		 */
		final void handleAction(int action) {
			if (action == R.string.btn_app_details)
				AppUtils.openAppDetailsInSettings(mContext,
						mAppInfo.packageName);
			else if (action == R.string.btn_backup)
				new AppBackupChooser(mContext).choose(mAppInfo);
			else if (action == R.string.btn_force_stop)
				new TaskKiller(mContext).kill(mAppInfo);
			else if (action == R.string.btn_freeze)
				new AppFreezer(mContext).freeze(mAppInfo);
			else if (action == R.string.btn_defrost)
				new AppDefroster(mContext).defrost(mAppInfo);
			else if (action == R.string.btn_google_play)
				AppUtils.openAppDetailsInGooglePlay(mContext,
						mAppInfo.packageName);
			else if (action == R.string.btn_open)
				AppUtils.launchApp(mContext, mAppInfo.packageName);
			else if (action == R.string.btn_share)
				new AppShare(mContext).share(mAppInfo);
			else if (action == R.string.btn_uninstall)
				new AppUninstaller(mContext).uninstall(mAppInfo);
			else if (action == R.string.btn_restore)
				AppRestore.showRestoreDialog(mContext, mAppInfo);
			else if (action == R.string.btn_clear_data)
				new AppDataCleaner(mContext).clearData(mAppInfo);
			else if (action == R.string.btn_clear_cache)
				new AppCacheCleaner(mContext).clearCache(mAppInfo);
			else if (action == R.string.btn_send_backup)
				new SendBackup(mContext).send(mAppInfo);
			else if (action == R.string.btn_market_details)
				MarketDetails.openMarketDetails(mContext, mAppInfo.packageName);
			else if (action == R.string.btn_explore_apk)
				AppInfoExplorer.exploreApk(mContext, mAppInfo);
			else if (action == R.string.btn_explore_app_data)
				AppInfoExplorer.exploreData(mContext, mAppInfo);
			else if (action == R.string.btn_fix_permissions)
				new AppPermissionFixer(mContext).fixPermissions(mAppInfo);
			else if (action == R.string.btn_advanced_freeze) {
				// Starts the advanced freezer screen, passing the package name under the extra key
				// package_name.
				Intent i = new Intent(mContext, AppFreezerActivity.class);
				i.putExtra("package_name", mAppInfo.packageName);
				mContext.startActivity(i);
			} else if (action == R.string.btn_convert_to_system_app)
				new SystemAppConverter(mContext).convertToSystemApp(mAppInfo);
			else if (action == R.string.btn_convert_to_user_app)
				new UserAppConverter(mContext).convertToUserApp(mAppInfo);
			else if (action == R.string.btn_link_to_google_play)
				new GooglePlayLinker(mContext).linkToGooglePlayStore(mAppInfo);
			else if (action == R.string.btn_zipalign_apk)
				new AppZipalign(mContext).zipalign(mAppInfo);
			else if (action == R.string.btn_delete_backup)
				new DeleteBackup(mContext).delete(mAppInfo);
			else if (action == R.string.btn_kill)
				new TaskKiller(mContext).setKillWithRoot(true).kill(mAppInfo);
			else if (action == R.string.btn_download_banner_icon) {
				GooglePlayScraper.saveGooglePlayIconToFile(mContext, mAppInfo);
			} else if (action == R.string.btn_lower_oom) {
				// Created on the calling thread so that the worker thread can post its result back
				// to it.
				final Handler h = new Handler();
				Thread t = new Thread() {
					@Override
					public void run() {
						// Prepares a looper on the worker thread before a Toast is made there.
						Looper.prepare();
						Task task = TaskLoader.getTaskFromList(mAppInfo.packageName);
						if (task == null)
							Toast.makeText(mContext, "Error", Toast.LENGTH_LONG)
									.show();
						else {
							// Records the new priority on the task object, then writes the same
							// value to the oom_adj file of the process through a root shell
							// command built from the pid.
							task.getOomInfo().priority = -17;
							final boolean success = RootHelper
									.executeAsRoot(
											new String[] { "echo \"-17\" > /proc/"
													+ task.processInfo.pid
													+ "/oom_adj" }).success();
							Log.d("AppActionList", "Lowered OOM value on "
									+ mAppInfo.packageName + " ("
									+ task.processInfo.pid + ") - "
									+ (success ? "success" : "failed"));
							// The message goes through the handler and is shown only when the
							// command reported success.
							h.post(new Runnable() {
								@Override
								public void run() {
									if (success)
										AppMsg.makeText(
												getActivity(),
												success ? "Success" : "Failed",
												success ? AppMsg.STYLE_INFO
														: AppMsg.STYLE_ALERT)
												.show();
								}
							});
						}
					}
				};
				t.start();
			} else
				return;
			if (mSendDismissDialogListener != null)
				mSendDismissDialogListener.sendDismiss();
		}

		/**
		 * Rebuilds mDefaultActions from scratch but appends to mItems, which this method does not
		 * clear. Each entry pairs a string id with a drawable id.
		 */
		public void load(AppInfo appInfo) {
			mDefaultActions = new ArrayList<int[]>();
			mAppInfo = appInfo;
			// Details, uninstall, backup, force stop and freeze are offered only when the info
			// comes from neither an APK file nor a backup.
			if (!mAppInfo.isFromFile && !mAppInfo.isBackup()) {
				mDefaultActions.add(new int[] { R.string.btn_app_details,
						R.drawable.ic_action_gear });
				mDefaultActions.add(new int[] { R.string.btn_uninstall,
						R.drawable.ic_action_delete });
				mDefaultActions.add(new int[] { R.string.btn_backup,
						R.drawable.ic_action_archive });

				if (TaskLoader.isProcessRunning(mAppInfo.packageName))
					mDefaultActions.add(new int[] { R.string.btn_force_stop,
							R.drawable.ic_action_halt });

				// On a rooted device exactly one of defrost or freeze is added, chosen by the
				// current frozen state; an unrooted device gets neither.
				if (mAppInfo.isFrozen(getPackageManager()) && mIsRooted)
					mDefaultActions.add(new int[] { R.string.btn_defrost,
							R.drawable.ic_action_freeze });
				else if (mIsRooted)
					mDefaultActions.add(new int[] { R.string.btn_freeze,
							R.drawable.ic_action_freeze });
			}

			// Restore, and send and delete backup below, appear whenever the backup type is not
			// None, whether or not the app is installed.
			if (mAppInfo.getBackupType(mContext) != AppUtils.BackupType.None)
				mDefaultActions.add(new int[] { R.string.btn_restore,
						R.drawable.ic_action_install_apk });

			if (AppUtils.isAppMostLikelyOnGooglePlay(mAppInfo.packageName))
				mDefaultActions.add(new int[] { R.string.btn_google_play,
						R.drawable.ic_action_google_play });

			// Open is offered only when the package manager has a launch intent for the package.
			if (getPackageManager().getLaunchIntentForPackage(
					mAppInfo.packageName) != null)
				mDefaultActions.add(new int[] { R.string.btn_open,
						R.drawable.ic_action_android });

			mDefaultActions.add(new int[] { R.string.btn_share,
					R.drawable.ic_action_share });

			if (mAppInfo.getBackupType(getContext()) != AppUtils.BackupType.None) {
				mDefaultActions.add(new int[] { R.string.btn_send_backup,
						R.drawable.ic_action_send });
				mDefaultActions.add(new int[] { R.string.btn_delete_backup,
						R.drawable.ic_action_delete });
			}

			// Turns each pair into an item with an icon; for example, the share entry becomes an
			// item labelled with btn_share's text, showing the share icon, with data equal to
			// R.string.btn_share.
			for (int[] entry : mDefaultActions) {
				String title = getString(entry[0]);
				Drawable icon = getDrawable(entry[1]);
				EasyDialog.ListItem item = new EasyDialog.ListItem(icon, title);
				item.data = entry[0];
				mItems.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Builds the advanced actions as text-only items and appends them to mItems, as load does.
		 */
		public void loadAdv(AppInfo appInfo) {
			mAdvancedActions = new ArrayList<Integer>();
			mAppInfo = appInfo;
			if (!mAppInfo.isFromFile && !mAppInfo.isBackup()) {
				// Root kill needs both a running process and root.
				if (TaskLoader.isProcessRunning(mAppInfo.packageName)
						&& mIsRooted) {
					mAdvancedActions.add(Integer.valueOf(R.string.btn_kill));
				}
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_clear_data));
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_clear_cache));
			}
			// Lower OOM depends only on a running process, not on root or install state.
			if (TaskLoader.isProcessRunning(mAppInfo.packageName)) {
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_lower_oom));
			}
			if (AppUtils.isAppMostLikelyOnGooglePlay(mAppInfo.packageName)) {
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_market_details));
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_download_banner_icon));
			}
			if (!mAppInfo.isPrivateApp())
				mAdvancedActions.add(Integer
						.valueOf(R.string.btn_explore_apk));
			if (!mAppInfo.isFromFile && !mAppInfo.isBackup() && mIsRooted) {
				mAdvancedActions
						.add(Integer.valueOf(R.string.btn_explore_app_data));
				mAdvancedActions
						.add(Integer.valueOf(R.string.btn_fix_permissions));
				mAdvancedActions
						.add(Integer.valueOf(R.string.btn_advanced_freeze));
				// The system flag picks the conversion: flagged apps are offered convert-to-user,
				// all others convert-to-system.
				if ((mAppInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					mAdvancedActions
							.add(Integer
									.valueOf(R.string.btn_convert_to_user_app));
				else
					mAdvancedActions
							.add(Integer
									.valueOf(R.string.btn_convert_to_system_app));
				mAdvancedActions
						.add(Integer.valueOf(R.string.btn_link_to_google_play));
				mAdvancedActions
						.add(Integer.valueOf(R.string.btn_zipalign_apk));
			}
			for (Integer entry : mAdvancedActions) {
				String title = getString(entry.intValue());
				EasyDialog.ListItem item = new EasyDialog.ListItem(title);
				item.data = entry;
				mItems.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Returns this so that setting the listener and calling load can be chained.
		 */
		public AppActionList setSendDismissListener(AppActionsDialog.OnSendDismissListener listener) {
			mSendDismissDialogListener = listener;
			return this;
		}
	}

	/**
	 * Implemented by the dialog's pager adapter, which uses it to register each page view with the
	 * pager.
	 */
	public static abstract interface OnCreateViewListener {
		public abstract void onCreated(View rootView, int position);
	}
}
