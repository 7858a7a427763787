package com.valdaza.apps.root;

import static org.junit.Assert.assertTrue;

import java.io.File;

/**
 * Tests that run root jobs call this first: the device stand-ins of stubs/bin must come first on
 * PATH, so that su, mount, reboot and kill never reach this machine's own programs.
 */
public final class StandIns {

	private StandIns() {
	}

	/**
	 * Fails the test at once, before any root job can run one of this machine's own programs.
	 */
	public static void require() {
		String bin = new File("stubs/bin").getAbsolutePath();
		String path = System.getenv("PATH");
		assertTrue("stubs/bin must be first on PATH, got " + path,
				path != null && path.startsWith(bin + File.pathSeparator));
	}
}
