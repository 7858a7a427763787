/*
 * Either builds a home-screen shortcut for a chosen reboot command or runs the command a shortcut
 * carries, depending on the launching action. ACTION_CREATE_SHORTCUT opens a dialog whose spinner
 * and name field feed createShortcut. That method broadcasts a launcher install intent pointing
 * back at this activity with EXECUTE_SHORTCUT. On launch, the stored label goes to handleShortcut,
 * which matches it against the current string resources. Every path ends in finish(), directly or
 * through a dialog callback.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog.Builder;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.rebooter.RebootHelper.OnRebootOptionSelectedListener;

public class RebootShortcut extends Activity {

	private static final String TAG = "RebootShortcut";

	/**
	 * Broadcast action that launchers listening for shortcut installs act on.
	 */
	public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Set on the shortcut's launch intent so onCreate can tell a shortcut launch from a create
	 * request.
	 */
	public static final String EXECUTE_SHORTCUT = "com.valdaza.rebooter.EXECUTE_SHORTCUT";

	/**
	 * Holds the displayed label string, not the enum, so handleShortcut must map it back by text.
	 */
	public static final String EXTRA_REBOOT_OPTION = "reboot_option";

	/**
	 * Returns true once the broadcast is sent and false if any step throws. It does not report
	 * whether a launcher added the shortcut.
	 */
	private boolean createShortcut(final String rebootOption, final String shortcutName) {
		boolean success;
		try {
			final ShortcutIconResource iconResource = ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_rebooter);
			final Intent launchIntent = new Intent(RebootShortcut.this, RebootShortcut.class);
			launchIntent.setAction(EXECUTE_SHORTCUT);
			launchIntent.putExtra(EXTRA_REBOOT_OPTION, rebootOption);
			final Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			intent.setAction(INSTALL_SHORTCUT);
			sendBroadcast(intent);
			success = true;
		} catch (final Exception e) {
			Log.e(TAG, "Failed creating reboot shortcut", e);
			success = false;
		}
		return success;
	}

	/**
	 * Matching uses the labels the app resolves at launch time, so a label that matches none of
	 * them runs nothing and just finishes. The rebooter title opens the options dialog, whose
	 * listener then calls finish instead of this method.
	 */
	private void handleShortcut(final String option) {
		if (option.equals(getString(R.string.title_rebooter))) {
			showRebootOptions();
		} else {
			if (option.equals(getString(R.string.db_reboot))) {
				// The boolean result of each reboot is ignored here; no toast or retry follows.
				Rebooter.reboot(RebootOption.Reboot);
			} else if (option.equals(getString(R.string.db_fast_reboot))) {
				Rebooter.reboot(RebootOption.Hot_Reboot);
			} else if (option.equals(getString(R.string.db_reboot_recovery))) {
				Rebooter.reboot(RebootOption.Special_Reboot_Recovery);
			} else if (option.equals(getString(R.string.db_reboot_bootloader))) {
				Rebooter.reboot(RebootOption.Reboot_Bootloader);
			} else if (option.equals(getString(R.string.db_power_off))) {
				Rebooter.reboot(RebootOption.Shutdown);
			} else if (option.equals(getString(R.string.db_restart_systemui))) {
				Rebooter.reboot(RebootOption.Restart_Statusbar);
			}
			finish();
		}
	}

	private void showRebootOptions() {
		// Constructing RebootHelper initializes root utilities before the options dialog can
		// reboot.
		final RebootHelper rebootHelper = new RebootHelper(this);
		rebootHelper.setOnRebootOptionSelectedListener(new OnRebootOptionSelectedListener() {

			@Override
			public void OnCancelled() {
				finish();
			}

			@Override
			public void OnOptionSelected(final RebootOption rebootOption, final boolean success) {
				finish();
			}
		});
		rebootHelper.showOptions();
	}

	private void showRebootShortcutDialog() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_rebooter_shortcut, null);
		final Spinner spinCommands = (Spinner) view.findViewById(R.id.spin_reboot_commands);
		final EditText etShortcutName = (EditText) view.findViewById(R.id.et_shortcut_name);
		// Index 0 opens the full options menu and indices 1 to 6 are single commands, matching the
		// branches in handleShortcut.
		final String[] rebootOptions = new String[] {
				getString(R.string.title_rebooter),
				getString(R.string.db_reboot),
				getString(R.string.db_fast_reboot),
				getString(R.string.db_reboot_recovery),
				getString(R.string.db_reboot_bootloader),
				getString(R.string.db_power_off),
				getString(R.string.db_restart_systemui)
		};
		final SpinnerAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rebootOptions);
		spinCommands.setAdapter(adapter);
		spinCommands.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position,
					final long arg3) {
				// Each new selection overwrites the name field with the label, replacing any text
				// typed before it.
				etShortcutName.setText(rebootOptions[position]);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {}
		});
		new Builder(this)
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.dt_reboot_shortcut)
			.setView(view)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			})
			.setNegativeButton(R.string.db_cancel, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					finish();
				}
			})
			.setPositiveButton(R.string.db_create, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The spinner position indexes the same array the adapter shows, so the label
					// saved always matches the visible row.
					final int position = spinCommands.getSelectedItemPosition();
					final String option = rebootOptions[position];
					final String shortcutName = etShortcutName.getText().toString();
					// The label itself becomes the shortcut's reboot extra; a false return from
					// createShortcut is not shown to the user.
					createShortcut(option, shortcutName);
					dialog.dismiss();
					finish();
				}
			})
			.show();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// A null action, missing extras, a missing option or an unknown action each close the
		// activity without showing anything.
		if (action == null) {
			finish();
		} else {
			if (action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
				showRebootShortcutDialog();
			} else if (action.equals(EXECUTE_SHORTCUT)) {
				final Bundle extras = intent.getExtras();
				if (extras == null) {
					finish();
				} else {
					final String option = extras.getString(EXTRA_REBOOT_OPTION);
					if (option == null) {
						finish();
					} else {
						handleShortcut(option);
					}
				}
			} else {
				finish();
			}
		}
	}
}
