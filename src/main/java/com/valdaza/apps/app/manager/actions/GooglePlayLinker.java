/*
 * Edits the store's app database with root for a batch of apps in one of three modes: adding a
 * link, removing it, or turning on auto-update. The public entry points set the mode in mAction
 * and share one run method, which stops the store process and then applies the chosen database
 * helper call to each app on a worker thread. Progress, failure and finished messages all follow
 * the current mode.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.VendingDbHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.theme.ThemeUtil;

/**
 * Links each app to the store's app database, breaks the link or has the store update it by itself.
 */
public class GooglePlayLinker extends AppAction {

	/**
	 * Created once per instance and used for every app in every run.
	 */
	private final VendingDbHelper mVendingDb;


	public GooglePlayLinker(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public GooglePlayLinker(Context context, int theme) {
		super(context, theme);
		this.mAction = Action.Link_To_Google_Play;
		mVendingDb = new VendingDbHelper(context);
	}

	/**
	 * The finished message when more apps succeeded than failed, otherwise the failed message.
	 */
	private int getFinishedMessageStringId(boolean[] results) {
		// With more successes than failures the mode picks the finished message; otherwise the
		// failure string for the same mode is used, so {false, true} sums to 0 and gives the
		// failed message.
		int finished = 0;
		for (int i = 0; i < results.length; i++) {
			finished += results[i] ? 1 : -1;
		}
		if (finished <= 0) return getFailedStringId();
		switch (mAction) {
		case Break_Google_Play_Link:
			return R.string.nt_finished_breaking_link;
		case Force_Auto_Update:
			return R.string.nt_finished_forcing_auto_updates;
		default:
			return R.string.nt_finished_linking;
		}
	}

	public void linkToGooglePlayStore(AppInfo... apps) {
		// mAction is read again on the worker for each app and for every message, so it must not
		// change until the run ends.
		mAction = Action.Link_To_Google_Play;
		run(apps);
	}

	public void breakGooglePlayLink(AppInfo... apps) {
		mAction = Action.Break_Google_Play_Link;
		run(apps);
	}

	public void forceAutoUpdates(AppInfo... apps) {
		mAction = Action.Force_Auto_Update;
		run(apps);
	}

	private int getProgressStringId() {
		switch (mAction) {
		case Break_Google_Play_Link:
			return R.string.prg_breaking_link;
		case Force_Auto_Update:
			return R.string.prg_forcing_auto_updates;
		default:
			return R.string.prg_linking;
		}
	}

	private int getFailedStringId() {
		switch (mAction) {
		case Break_Google_Play_Link:
			return R.string.nt_failed_breaking_link;
		case Force_Auto_Update:
			return R.string.nt_failed_forcing_auto_updates;
		default:
			return R.string.nt_failed_linking;
		}
	}

	private void run(final AppInfo... apps) {
		if (apps == null || apps.length == 0) {
			return;
		}
		// Whether root is required is decided for the mode just set.
		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
		} else {
			startProgress(getProgressStringId(), R.drawable.ic_action_google_play, apps);
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					onBeforeAction(apps);
					// the store is stopped before its database is edited
					RootHelper.executeAsRoot(new String[] { "killall com.android.vending" });
					int appCountTotal = apps.length;
					boolean[] results = new boolean[appCountTotal];
					for (int i = 0; i < appCountTotal; i++) {
						AppInfo app = apps[i];
						String appName = app.getAppName(getPackageManager());
						int appCount = i + 1;
						if (mCanceled) {
							Log.i("AppAction", String.format("Canceled %s action on app #%d of %d (%s)",
									mAction.toString(), appCount, appCountTotal, app.packageName));
							break;
						}
						// Any mode other than the two named ones, including the default
						// Link_To_Google_Play, adds the package.
						switch (mAction) {
						case Break_Google_Play_Link:
							results[i] = mVendingDb.removePackageFromVendingDb(app);
							break;
						case Force_Auto_Update:
							results[i] = mVendingDb.setAutoUpdate(app);
							break;
						default:
							results[i] = mVendingDb.addPackageToVendingDb(app);
							break;
						}

						if (!results[i]) {
							Log.i("AppAction", String.format("Failed to %s %s", mAction.toString(), app.packageName));
							if (appCountTotal > 1) {
								// The failure string is looked up per app from the current mode.
								ThemeUtil.showShortToast(mHandler, mContext, getString(getFailedStringId(), appName));
							}
						}
						onUpdateProgress(getProgressStringId(), appName, appCount, apps);
					}
					onAfterAction(results, apps);
					onFinished(getFinishedMessageStringId(results), apps);
				}
			}.start();
		}
	}
}
