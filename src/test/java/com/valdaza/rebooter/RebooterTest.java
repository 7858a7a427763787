/*
 * Tests the reboot chooser and the reboot-shortcut maker against a reboot command that appends one
 * line per call to the file named by REBOOT_LOG. setUp deletes that log, so lastReboot sees only
 * the current test's calls. The first test checks that the recovery option logs "recovery" and
 * finishes the activity, while a fast reboot fails with an error toast and adds no line. The
 * second test creates a power-off shortcut, checks the install broadcast, then replays its intent
 * and expects "-p" to be logged.
 */
package com.valdaza.rebooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.StandIns;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebooterTest {

	/** The reboot stand-in writes each call's arguments here (surefire sets REBOOT_LOG). */
	private final File mRebootLog = new File(System.getenv("REBOOT_LOG"));

	@Before
	public void setUp() {
		StandIns.require();
		// delete just returns false when the file is absent, so the first test also starts
		// cleanly.
		mRebootLog.delete();
	}

	/**
	 * Returns the last line, the arguments of the newest reboot call. It throws if the log was
	 * never written, and throws IndexOutOfBoundsException if the log is empty.
	 */
	private String lastReboot() throws Exception {
		List<String> lines = Files.readAllLines(mRebootLog.toPath());
		return lines.get(lines.size() - 1);
	}

	@Test
	public void rebootOptionsReachTheDevicesRebootOrReportAFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(RebooterActivity.class).setup().get();
		FileManagerHarness.chooseItem(activity.getString(R.string.db_reboot_recovery));
		assertEquals("recovery", lastReboot());
		assertTrue(activity.isFinishing());

		// a fast reboot kills system_server, which is not found here
		activity = Robolectric.buildActivity(RebooterActivity.class).setup().get();
		FileManagerHarness.chooseItem(activity.getString(R.string.db_fast_reboot));
		assertEquals(activity.getString(R.string.tst_error_with_command), ShadowToast.getTextOfLatestToast());
		// Only the recovery line remains, which shows the failed fast reboot never reached the
		// reboot command.
		assertEquals(1, Files.readAllLines(mRebootLog.toPath()).size());
	}

	@Test
	public void makesAShortcutThatRunsItsRebootOption() throws Exception {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(),
				RebootShortcut.class);
		Activity activity = Robolectric.buildActivity(RebootShortcut.class, create).setup().get();
		EasyDialog dialog = FileManagerHarness.latestDialog();
		Spinner options = (Spinner) dialog.findViewById(R.id.spin_reboot_commands);
		// Position 5 is the power-off option. Idling delivers the selection callback, which fills
		// the name field with that option's label.
		options.setSelection(5);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String powerOff = activity.getString(R.string.db_power_off);
		assertEquals(powerOff, ((EditText) dialog.findViewById(R.id.et_shortcut_name)).getText().toString());
		dialog.getPositiveButton().performClick();

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast must be the install request. Its extras carry the shortcut's label
		// and the intent it will launch.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(powerOff, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RebootShortcut.EXECUTE_SHORTCUT, shortcut.getAction());

		// Launching RebootShortcut with the shortcut's own intent runs the stored option directly,
		// so "-p" is logged and the activity finishes.
		Activity run = Robolectric.buildActivity(RebootShortcut.class, shortcut).setup().get();
		assertEquals("-p", lastReboot());
		assertTrue(run.isFinishing());
	}
}
