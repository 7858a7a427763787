/*
 * Builds themed EasyDialog prompts that run a root reboot command the user picks, and reports the
 * outcome through OnRebootOptionSelectedListener. The static overload chains fill in defaults
 * (THEME_HOLO, no checkbox, no listener) and end in three builders. One is a yes/no prompt that
 * only ever performs a plain Reboot. One is a prompt listing the given options. The last is an
 * options dialog that also shows a toast when a command fails. getRebootOptions turns each
 * RebootOption into a ListItem, with a label from getRebootOptionStringResourceId and the option
 * as data, so a clicked index leads back to its enum. An instance keeps a context, theme and
 * listener for showOptions and rebootRecovery.
 */
package com.valdaza.rebooter;

import static com.valdaza.apps.dialogs.EasyDialog.THEME_DEFAULT;
import static com.valdaza.apps.dialogs.EasyDialog.THEME_HOLO;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.Builder;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.apps.root.RootHelper;

import java.util.ArrayList;
import java.util.List;

public class RebootHelper {

	private static final String TAG = "RebootHelper";

	public static final String KEY_REBOOT_OPTION = "reboot_option";

	/**
	 * Array order is list order, so index 0 is Reboot and index 5 is Restart_Statusbar. Recovery
	 * is offered as Special_Reboot_Recovery, not Reboot_Recovery.
	 */
	public static final RebootOption[] DEFAULT_REBOOT_OPTIONS = new RebootOption[] {
		RebootOption.Reboot,
		RebootOption.Hot_Reboot,
		RebootOption.Special_Reboot_Recovery,
		RebootOption.Reboot_Bootloader,
		RebootOption.Shutdown,
		RebootOption.Restart_Statusbar
	};

	/**
	 * Both fields are set only by the constructor and are read when showOptions or rebootRecovery
	 * builds a dialog.
	 */
	private Context mContext;
	private int mDialogTheme;

	/**
	 * Stays null until setOnRebootOptionSelectedListener is called; a null listener makes the
	 * dialogs skip every callback.
	 */
	private OnRebootOptionSelectedListener mOnRebootOptionSelectedListener;

	/**
	 * Instances default to THEME_DEFAULT, while the static overloads below default to THEME_HOLO.
	 */
	public RebootHelper(final Context context) {
		this(context, THEME_DEFAULT);
	}

	public RebootHelper(final Context context, final int dialogTheme) {
		mContext = context;
		mDialogTheme = dialogTheme;
		// Root utilities are initialized here, before any dialog this instance builds can call
		// Rebooter.reboot.
		final RootHelper rootHelper = new RootHelper(mContext);
		rootHelper.initializeRootUtils();
	}

	/**
	 * With DEFAULT_REBOOT_OPTIONS this yields six ListItems in array order.
	 */
	public static final List<ListItem> getDefaultRebootOptions(final Context context) {
		return getRebootOptions(context, DEFAULT_REBOOT_OPTIONS);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context) {
		return getPromptRebootDialog(context, THEME_HOLO, false, null, null);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme) {
		return getPromptRebootDialog(context, dialogTheme, false, null, null);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, dialogTheme, false, null, listener);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		return getPromptRebootDialog(context, dialogTheme, false, null, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey) {
		return getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, null);
	}

	/**
	 * The db_yes button always runs RebootOption.Reboot, whatever options exist. The db_no button
	 * and the back key only report OnCancelled.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey, final OnRebootOptionSelectedListener listener) {
		// Touching outside cannot close the prompt, so the back key and the buttons are the only
		// exits, each of which reaches the listener.
		Builder dialog = new Builder(context, dialogTheme)
			.setCanceledOnTouchOutside(false)
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface arg0) {
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			})
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.dt_reboot_required)
			.setMessage(R.string.dm_prompt_reboot)
			.setPositiveButton(R.string.db_no, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// dismiss() does not fire the OnCancelListener, so OnCancelled is called once
					// here rather than twice.
					dialog.dismiss();
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			})
			.setNegativeButton(R.string.db_yes, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					// A fresh RootHelper is initialized on each confirm, because the static path
					// has no constructor-time setup to rely on.
					final RootHelper rootHelper = new RootHelper(context);
					rootHelper.initializeRootUtils();
					final RebootOption option = Rebooter.RebootOption.Reboot;
					// The boolean result of the reboot is passed to the listener as the success
					// flag.
					final boolean reboot = Rebooter.reboot(option);
					if (listener != null) {
						listener.OnOptionSelected(option, reboot);
					}
				}
			});
		// When the checkbox is shown it starts unchecked, and every toggle writes its state under
		// checkBoxKey in the default SharedPreferences.
		if (showCheckBox) {
			dialog.setCheckBox(R.string.cb_never_show_again, false, new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					final Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean(checkBoxKey, isChecked);
					// commit() writes synchronously, so the preference is stored before the
					// callback returns.
					editor.commit();
				}
			});
		}
		return dialog.create();
	}

	/**
	 * Same frame as the yes/no prompt, but the list rows run the chosen option, and the positive
	 * db_cancel button reports OnCancelled.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		final List<ListItem> rebootOptions = getRebootOptions(context, options);
		final Builder builder = new Builder(context, dialogTheme)
			.setCanceledOnTouchOutside(false)
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface arg0) {
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			})
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.dt_reboot_required)
			.setMessage(R.string.dm_prompt_reboot)
			.setItems(rebootOptions, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					final RootHelper rootHelper = new RootHelper(context);
					rootHelper.initializeRootUtils();
					// The which index points into rebootOptions, built above in options order.
					// With DEFAULT_REBOOT_OPTIONS, which = 2 gives Special_Reboot_Recovery.
					final RebootOption option = (RebootOption) ((EasyDialog) dialog)
						.getListItem(which).data;
					final boolean reboot = Rebooter.reboot(option);
					if (listener != null) {
						listener.OnOptionSelected(option, reboot);
					}
				}
			});
		builder.setPositiveButton(R.string.db_cancel, new OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.OnCancelled();
				}
			}
		});
		if (showCheckBox) {
			builder.setCheckBox(R.string.cb_never_show_again, false, new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					final Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean(checkBoxKey, isChecked);
					editor.commit();
				}
			});
		}
		return builder.create();
	}

	/**
	 * The remaining getPromptRebootDialog overloads only forward, supplying THEME_HOLO, false,
	 * null or null wherever an argument is left out.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, final int dialogTheme,
			final RebootOption[] options) {
		return getPromptRebootDialog(context, dialogTheme, false, null, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, THEME_HOLO, false, null, listener);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		return getPromptRebootDialog(context, THEME_HOLO, false, null, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context,
			final boolean showCheckBox, final String checkBoxKey) {
		return getPromptRebootDialog(context, THEME_HOLO, showCheckBox, checkBoxKey, null);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context,
			final boolean showCheckBox, final String checkBoxKey, final RebootOption[] options) {
		return getPromptRebootDialog(context, THEME_HOLO, showCheckBox, checkBoxKey, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, final RebootOption[] options) {
		return getPromptRebootDialog(context, THEME_HOLO, false, null, null, options);
	}

	/**
	 * rebootOption must be non-null, since switching on a null enum throws NullPointerException.
	 * Any constant not listed falls back to the db_reboot label.
	 */
	public static int getRebootOptionStringResourceId(final RebootOption rebootOption) {
		int resId;
		switch (rebootOption) {
			case Reboot:
				resId = R.string.db_reboot;
				break;
			case Hot_Reboot:
				resId = R.string.db_fast_reboot;
				break;
			case Shutdown:
				resId = R.string.db_power_off;
				break;
			// Both recovery variants share one label, so their list rows look identical.
			case Reboot_Recovery:
			case Special_Reboot_Recovery:
				resId = R.string.db_reboot_recovery;
				break;
			case Reboot_Bootloader:
				resId = R.string.db_reboot_bootloader;
				break;
			case Restart_Statusbar:
				resId = R.string.db_restart_systemui;
				break;
			default:
				resId = R.string.db_reboot;
		}
		return resId;
	}

	/**
	 * Builds one ListItem per option in array order; an empty array gives an empty list. For
	 * example, {Shutdown, Reboot} gives labels db_power_off and db_reboot, with data Shutdown and
	 * Reboot.
	 */
	public static final List<ListItem> getRebootOptions(final Context context, final RebootOption[] options) {
		final List<ListItem> displayOptions = new ArrayList<ListItem>();
		for (final RebootOption option : options) {
			final ListItem listItem = new ListItem();
			listItem.label = context.getString(getRebootOptionStringResourceId(option));
			listItem.data = option;
			displayOptions.add(listItem);
		}
		return displayOptions;
	}

	public static final EasyDialog getRebootOptionsDialog(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		return getRebootOptionsDialog(context, dialogTheme, listener, DEFAULT_REBOOT_OPTIONS);
	}

	/**
	 * Unlike the prompts, this dialog has a title and no message, initializes no root utilities
	 * itself, and shows a toast when the command fails.
	 */
	public static final EasyDialog getRebootOptionsDialog(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		final List<ListItem> rebootOptions = getRebootOptions(context, options);
		return new Builder(context, dialogTheme)
			.setCanceledOnTouchOutside(false)
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface arg0) {
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			})
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.title_rebooter)
			.setItems(rebootOptions, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					final Object optionObj = ((EasyDialog) dialog).getListItem(which).data;
					boolean rebooted = false;
					// Rows whose data is not a RebootOption run nothing and skip OnOptionSelected,
					// leaving rebooted false.
					if (optionObj != null && optionObj instanceof RebootOption) {
						final RebootOption option = (RebootOption) optionObj;
						Log.i(TAG, "Performing reboot option: " + option);
						rebooted = Rebooter.reboot(option);
						if (listener != null) {
							listener.OnOptionSelected(option, rebooted);
						}
					}
					// The toast covers both a failed Rebooter.reboot and a row without an option,
					// and in the failed case it follows the listener call.
					if (!rebooted) {
						Toast.makeText(context, R.string.tst_error_with_command, Toast.LENGTH_LONG).show();
					}
				}
			})
			.setPositiveButton(R.string.db_cancel, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			})
			.create();
	}

	/**
	 * The promptReboot overloads mirror getPromptRebootDialog, but they show the dialog at once
	 * and return nothing.
	 */
	public static final void promptReboot(final Context context) {
		promptReboot(context, THEME_HOLO, false, null, null);
	}

	public static final void promptReboot(final Context context, final int dialogTheme) {
		promptReboot(context, dialogTheme, false, null, null);
	}

	public static final void promptReboot(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		promptReboot(context, dialogTheme, false, null, listener);
	}

	public static final void promptReboot(final Context context, final int dialogTheme,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		promptReboot(context, dialogTheme, false, null, listener, options);
	}

	public static final void promptReboot(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey) {
		promptReboot(context, dialogTheme, showCheckBox, checkBoxKey, null);
	}

	public static final void promptReboot(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey, final OnRebootOptionSelectedListener listener) {
		getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, listener).show();
	}

	public static final void promptReboot(final Context context, final int dialogTheme,
			final boolean showCheckBox, final String checkBoxKey,
			final OnRebootOptionSelectedListener listener, final RebootOption[] options) {
		getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, listener, options).show();
	}

	public static final void promptReboot(final Context context, final int dialogTheme, final RebootOption[] options) {
		promptReboot(context, dialogTheme, false, null, null, options);
	}

	public static final void promptReboot(final Context context, final OnRebootOptionSelectedListener listener) {
		promptReboot(context, THEME_HOLO, false, null, listener);
	}

	public static final void promptReboot(final Context context, final OnRebootOptionSelectedListener listener,
			final RebootOption[] options) {
		promptReboot(context, THEME_HOLO, false, null, listener, options);
	}

	public static final void promptReboot(final Context context, final boolean showCheckBox, final String checkBoxKey) {
		promptReboot(context, THEME_HOLO, showCheckBox, checkBoxKey, null);
	}

	public static final void promptReboot(final Context context, final boolean showCheckBox, final String checkBoxKey,
			final RebootOption[] options) {
		promptReboot(context, THEME_HOLO, showCheckBox, checkBoxKey, null, options);
	}

	public static final void promptReboot(final Context context, final RebootOption[] options) {
		promptReboot(context, THEME_HOLO, false, null, null, options);
	}

	/**
	 * Asks for confirmation before rebooting to recovery with this instance's context and theme.
	 * Neither button calls the stored listener, and a false result from Rebooter.reboot shows
	 * tst_reboot_failed.
	 */
	public void rebootRecovery() {
		new Builder(mContext, mDialogTheme)
			.setCanceledOnTouchOutside(true)
			.setCancelable(true)
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.db_reboot_recovery)
			.setMessage(R.string.dm_confirm_reboot_recovery)
			.setNegativeButton(R.string.db_cancel, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.db_ok, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					if (!Rebooter.reboot(RebootOption.Special_Reboot_Recovery)) {
						Toast.makeText(mContext, R.string.tst_reboot_failed, Toast.LENGTH_LONG).show();
					}
				}
			})
			.show();
	}

	/**
	 * Only dialogs built after this call receive the listener, because showOptions reads the field
	 * at the moment it builds the dialog.
	 */
	public void setOnRebootOptionSelectedListener(final OnRebootOptionSelectedListener onRebootOptionSelectedListener) {
		mOnRebootOptionSelectedListener = onRebootOptionSelectedListener;
	}

	/**
	 * Shows the six default options with this instance's theme and listener.
	 */
	public void showOptions() {
		final EasyDialog dialog = RebootHelper.getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener);
		dialog.show();
	}

	/**
	 * Same as showOptions(), but lists the given options in the order passed.
	 */
	public void showOptions(final RebootOption[] options) {
		final EasyDialog dialog = RebootHelper.getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener, options);
		dialog.show();
	}

	/**
	 * OnCancelled covers the back key and the cancel buttons. OnOptionSelected runs after the
	 * reboot attempt, with success holding Rebooter.reboot's result.
	 */
	public static interface OnRebootOptionSelectedListener {

		void OnCancelled();

		void OnOptionSelected(RebootOption rebootOption, boolean success);
	}
}
