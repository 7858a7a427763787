/*
 * Offers to run a script file, open it as text or cancel. Running starts a thread that calls the
 * script through a root shell and blocks until it ends. The result is then posted to the main
 * thread, where a dialog shows the output or a failure message.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Shell;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;

/**
 * Shows the run, open or cancel dialog for a shell script; a run goes through a root shell and
 * its output is shown.
 */
public class ScriptHandler {

	private final Context mContext;
	private final FileInfo mFile;
	/**
	 * Bound to the main looper so showResult, which builds a dialog, runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ScriptHandler(Context context, FileInfo file) {
		mContext = context;
		mFile = file;
	}

	public void showDialog() {
		new EasyDialog.Builder(mContext, MainUtil.getDialogTheme())
		.setTitle(mFile.getFilename())
		.setIcon(mFile.getFileIcon())
		.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
		.setNeutralButton(R.string.tb_open, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				new OpenFileActions(mContext).openFileDialog(mFile, "text/*").show();
			}
		}).setPositiveButton(R.string.db_run, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				run();
			}
		}).show();
	}

	private void run() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Wraps the path in single quotes and turns each inner quote into '\'' so the
				// shell sees one word; for example a'b.sh becomes 'a'\''b.sh'.
				String path = "'" + mFile.getPath().replace("'", "'\\''") + "'";
				// Blocks this thread until the shell exits, which is why the run happens off the
				// UI thread.
				final Shell.CommandResult result = new Shell.RootShell().run("sh " + path);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showResult(result);
					}
				});
			}
		}.start();
	}

	private void showResult(Shell.CommandResult result) {
		// A successful run with no output shows an empty message.
		String message = result.success() ? (result.stdout != null ? result.stdout : "")
				: mContext.getString(R.string.tst_operation_failed);
		new EasyDialog.Builder(mContext, MainUtil.getDialogTheme())
		.setTitle(mFile.getFilename())
		.setMessage(message)
		.setPositiveButton(R.string.db_ok, EasyDialog.DIALOG_DISMISS_LISTENER)
		.show();
	}
}
