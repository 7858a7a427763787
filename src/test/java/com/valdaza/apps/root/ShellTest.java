/*
 * Runs the root package's shells against real processes: one-shot Bourne and root shells, the
 * persistent OpenShell queue, InteractiveShell with heavy error output, and RootHelper's shared
 * root shell. setUp fails every test unless stubs/bin leads PATH, so commands such as su are
 * looked up there first. tearDown destroys RootHelper's shared shell so no test inherits it.
 */
package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdaza.apps.root.openshell.OpenShell;
import com.valdaza.apps.root.openshell.command.SimpleCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Before
	public void setUp() {
		StandIns.require();
	}

	@After
	public void tearDown() {
		RootHelper.destroy();
	}

	@Test
	public void runsCommandsAsUserAndAsRootWithOutputAndExitCode() {
		Shell.CommandResult user = Shell.BourneShell.execute("echo out", "echo err >&2", "exit 3");
		assertEquals("out", user.stdout);
		assertEquals("err", user.stderr);
		assertEquals(3, user.exitValue);
		// stdout and stderr come back without their trailing newline, and a non-zero exit makes
		// success false.
		assertFalse(user.success());

		Shell.CommandResult root = Shell.RootShell.execute("id -u");
		assertEquals("0", root.stdout);
		// Empty error output comes back as null, not as an empty string.
		assertNull(root.stderr);
		assertTrue(root.success());
		assertTrue(Shell.canSu(true));
	}

	@Test
	public void persistentShellRunsQueuedCommandsInOrder() throws Exception {
		OpenShell shell = OpenShell.startShell();
		SimpleCommand first = shell.add(new SimpleCommand("echo one", "echo two >&2"));
		SimpleCommand second = shell.add(new SimpleCommand("printf no-newline"));
		SimpleCommand third = shell.add(new SimpleCommand("false"));
		// Waiting out of order still works, since the queued commands run in the order added.
		third.waitForFinish();
		first.waitForFinish();
		second.waitForFinish();
		// stdout and stderr are merged into one output, in the order written.
		assertEquals("one\ntwo", first.getOutput());
		assertEquals(0, first.getExitCode());
		assertEquals("no-newline", second.getOutput());
		assertEquals(1, third.getExitCode());
		assertEquals("", third.getOutput());

		// a command that times out is given up; the shell stays open for the next one
		SimpleCommand slow = shell.add(new SimpleCommand(200, "sleep 1", "echo late"));
		try {
			slow.waitForFinish();
			fail("expected a timeout");
		} catch (TimeoutException expected) {
		}
		assertEquals(-1, slow.getExitCode());
		SimpleCommand after = shell.add(new SimpleCommand("echo after"));
		after.waitForFinish();
		assertEquals("after", after.getOutput());
		// The timed-out command's output stays empty even after the shell has moved on, so "late"
		// is never given to it.
		assertEquals("", slow.getOutput());

		shell.close();
		try {
			shell.add(new SimpleCommand("echo closed"));
			fail("a closed shell takes no command");
		} catch (IOException expected) {
		}
	}

	@Test(timeout = 60000)
	public void interactiveShellReadsALongErrorOutputWhileTheCommandRuns() {
		// Writes 5000 lines to stderr before the stdout line. Unless stderr is read while the
		// command runs, the pipe fills and the command blocks, which the 60-second test timeout
		// would catch.
		Shell.CommandResult result = InteractiveShell.sh.run(null,
				"i=0; while [ $i -lt 5000 ]; do echo 'a line of error output' >&2; i=$((i+1)); done", "echo out");
		assertEquals("out", result.stdout);
		assertEquals(5000, result.stderr.split("\n").length);
	}

	@Test
	public void rootHelperRunsThroughTheSharedRootShell() {
		assertTrue(OpenShell.canSu());
		SimpleCommand id = RootHelper.runRootCommands("id -u");
		assertEquals("0", id.getOutput());
		assertEquals(0, id.getExitCode());
		assertTrue(RootHelper.mRootShell != null);

		Shell.CommandResult result = RootHelper.execute("echo shared", "exit_status_of_missing_program_xyz");
		// 127 is the shell's exit status for a command not found; the last command's status is
		// reported while the earlier output is kept.
		assertEquals(127, result.exitValue);
		assertTrue(result.stdout.startsWith("shared\n"));
	}
}
