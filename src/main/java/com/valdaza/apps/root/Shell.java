package com.valdaza.apps.root;

import com.valdaza.apps.root.openshell.command.SimpleCommand;

/**
 * A one-off shell: each run starts the shell program, feeds it the commands and waits for it to
 * end. The running itself is InteractiveShell's, here without a listener.
 */
public class Shell extends InteractiveShell {

	public static final String LD_LIBRARY_PATH = Consts.LD_LIBRARY_PATH;

	/**
	 * Shared instances; each run still starts its own process.
	 */
	public static final Shell su = new Shell("su");
	public static final Shell sh = new Shell("sh");

	public Shell(String shell) {
		super(shell);
	}

	/**
	 * Runs the commands and blocks until the shell ends; exitValue is the shell's exit status,
	 * that of its last command.
	 */
	public CommandResult run(String... commands) {
		// The cast picks InteractiveShell's listener overload with no listener.
		return run((InteractiveShell.OnExecuteListener) null, commands);
	}

	/**
	 * Runs "id" in a new root shell; true when it succeeds as uid 0. Nothing is cached, so every
	 * call checks afresh.
	 */
	public static boolean canSu(boolean recheck) {
		CommandResult result = RootShell.execute("id");
		// For root, id prints e.g. "uid=0(root) gid=0(root)". stdout is null when id printed
		// nothing.
		return result.success() && result.stdout != null && result.stdout.contains("uid=0");
	}

	public static class BourneShell extends Shell {

		public BourneShell() {
			super("sh");
		}

		public static CommandResult execute(String... commands) {
			return new BourneShell().run(commands);
		}
	}

	public static class RootShell extends Shell {

		public RootShell() {
			super("su");
		}

		/**
		 * Each call starts a new su process, which may prompt for root again.
		 */
		public static CommandResult execute(String... commands) {
			return new RootShell().run(commands);
		}
	}

	/**
	 * What a run gave: stdout and stderr are null when there was no output; exitValue stays -1
	 * when the shell never ran.
	 */
	public static class CommandResult {

		public String stdout;
		public String stderr;
		/**
		 * Stays -1 until a run or command sets it.
		 */
		public int exitValue = -1;

		public CommandResult() {
		}

		/**
		 * From a command of the persistent shell, whose stderr is merged into its output.
		 */
		public CommandResult(SimpleCommand command) {
			String output = command.getOutput();
			// Empty output becomes null, as the no-output rule says. stderr stays null because it
			// is merged into the output.
			stdout = output.length() == 0 ? null : output;
			exitValue = command.getExitCode();
		}

		public boolean success() {
			return exitValue == 0;
		}
	}
}
