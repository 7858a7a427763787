/*
 * Force-stops the processes of one or more apps on a background thread, reporting progress through
 * the inherited AppAction hooks. kill returns early on empty input, or when root is needed but
 * missing. It then calls TaskUtil.killProcess for each app until the list ends or mCanceled is
 * set.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.task.manager.util.TaskUtil;

public class TaskKiller extends AppAction {

	// Whether processes are killed with root
	private boolean mKillWithRoot;

	public TaskKiller(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public TaskKiller(Context context, int theme) {
		super(context, theme);
		mAction = Action.Force_Close;
	}

	/**
	 * Uses the same +1/-1 scoring as the converters. Because each processed app is marked true,
	 * only cancellation can give a failed message; for example, canceling before the first of two
	 * apps scores -2.
	 */
	private int getFinishedMessageStringId(boolean[] success) {
		int successFail = 0;
		for (int i = 0; i < success.length; i++) successFail+= (success[i] ? 1 : -1);
		boolean overallSuccess = (successFail > 0);
		return (overallSuccess ?
				R.string.nt_finished_force_stopping : R.string.nt_failed_force_stopping);
	}

	private void startProgress(AppInfo... apps) {
		startProgress(R.string.prg_force_stopping, R.drawable.ic_action_gear, apps);
	}

	public void kill(final AppInfo... apps) {
		if (apps == null || apps.length == 0) return;

		if (isRootAccessNeeded(mAction) && !isRooted()) {
			showNeedRootAccessDialog();
			return;
		}

		startProgress(apps);

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				onBeforeAction(apps);
				int appCount = apps.length;
				boolean[] success = new boolean[appCount];
				for (int i = 0; i < appCount; i++) {
					AppInfo app = apps[i];

					String appName = app.getAppName(getPackageManager());
					int appNum = i + 1;

					// Check canceled
					if (mCanceled) {
						Log.i("AppAction",
								String.format("Canceled %s action on app #%d of %d (%s)",
										mAction.toString(), appNum, appCount, app.packageName));
						break;
					}

					TaskUtil.killProcess(mContext, mKillWithRoot, app.packageName);
					success[i] = true;

					onUpdateProgress(R.string.prg_force_stopping, appName, appNum, apps);
				}

				onAfterAction(success, apps);
				onFinished(getFinishedMessageStringId(success), apps);
			}
		}.start();
	}

	/**
	 * Call this before kill(). It also switches mAction to Kill, even when killWithRoot is false,
	 * which changes the root check and the action name in the log.
	 */
	public TaskKiller setKillWithRoot(boolean killWithRoot) {
		this.mKillWithRoot = killWithRoot;
		mAction = Action.Kill;
		return this;
	}

}
