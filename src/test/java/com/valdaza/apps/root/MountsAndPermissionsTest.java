/*
 * Exercises the root helpers against a temporary folder: it finds the mount holding a file, builds
 * and sends remount commands, and checks that a mount left writable stays writable after a folder
 * is made as root. It also sets special mode bits with chmod and reads them back as permission
 * lines and numeric modes. Each test first calls StandIns.require so the shell commands have
 * something to run against.
 */
package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MountsAndPermissionsTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Before
	public void setUp() {
		StandIns.require();
	}

	@Test
	public void findsTheMountOfAPathAndSendsTheRemountToTheStandIn() throws Exception {
		File file = mTemp.newFile("f");
		// The mount found is the one whose mount point is a prefix of the file's canonical path,
		// which the next assert checks.
		Remounter.Mount mount = Remounter.getMountFromFile(file);
		assertNotNull(mount);
		assertTrue(file.getCanonicalPath().startsWith(mount.mountPoint));
		String current = Remounter.getCurrentMount(mount);
		// The opposite of the current mode, so the remount below asks for a real change.
		String other = current.equals(Remounter.READ_WRITE) ? Remounter.READ_ONLY : Remounter.READ_WRITE;

		// The command quotes device and mount point, e.g. "mount -o remount,ro '/dev/x' '/data'"
		// when asking for "ro".
		assertEquals("mount -o remount," + other + " '" + mount.device + "' '" + mount.mountPoint + "'",
				Remounter.getMountCommand(mount, other));
		// Asking for the mode the mount already has is expected to succeed.
		assertTrue(Remounter.remount(file, current));
		// the stand-in accepts the remount and changes nothing, which the reread table shows
		assertFalse(Remounter.remount(file, other));
		// Rereading the table by mount point alone still yields the original mode.
		assertEquals(current, Remounter.getCurrentMount(mount.mountPoint));
	}

	@Test
	public void aFolderMadeAsRootLeavesAWritableMountWritable() throws Exception {
		// MOUNT_LOG names the file where the mount commands are recorded; deleting it keeps
		// earlier tests' entries out of the check below.
		File log = new File(System.getenv("MOUNT_LOG"));
		log.delete();
		// under a plain file mkdirs fails, so the folder is tried as root on a mount made writable
		assertFalse(RootHelper.mkdir(new File(mTemp.newFile("plain"), "sub")));
		// The check passes when no log was written or when the log holds no "remount,ro".
		assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("remount,ro"));
	}

	@Test
	public void permissionStringsBecomeNumericModes() throws Exception {
		File setuid = mTemp.newFile("setuid");
		File sticky = mTemp.newFolder("sticky");
		File setgidNoExec = mTemp.newFile("setgid");
		// The leading digit adds the special bit: 4 setuid, 1 sticky, 2 setgid.
		assertTrue(ShellCommands.chmod(setuid, "4755"));
		assertTrue(ShellCommands.chmod(sticky, "1777"));
		assertTrue(ShellCommands.chmod(setgidNoExec, "2644"));

		Permissions.FilePermission perm = Permissions.getFilePermission(setuid);
		// With setuid, the owner's execute slot reads "s" instead of "x".
		assertEquals("rwsr-xr-x", perm.permissionLine);
		assertEquals("4755", perm.mode);
		assertEquals("1777", Permissions.getFilePermission(sticky).mode);
		assertEquals("2644", Permissions.getFilePermission(setgidNoExec).mode);
		// The overload taking true also fills in the owner, and root ("0") is expected here.
		assertEquals("0", Permissions.getFilePermission(setuid, true).uid);
	}
}
