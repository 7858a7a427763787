package com.valdaza.apps.root;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs commands through a shell process and reports progress to a listener.
 *
 */
public class InteractiveShell {

	private static final String TAG = "InteractiveShell";
	/**
	 * Created when the class loads, so the class must first be touched on a thread with a Looper;
	 * every listener callback is posted to that thread.
	 */
	private static final Handler mHandler = new Handler(); 
	public static final InteractiveShell su = new InteractiveShell("su");
	public static final InteractiveShell sh = new InteractiveShell("sh");
	
	private String shell = null;

	/**
	 * An interface for handling results while executing commands 
	 */
	public interface OnExecuteListener {
		/**
		 * Executed whenever a command is executed
		 * @param command executed
		 */
		public void onExecute(String command);

		/**
		 * Executed whenever a line is read from the output stream
		 * @param line string read from output stream
		 */
		public void onReadStdoutLine(String line);

		/**
		 * Executed whenever a line is read from the error stream
		 * @param line string read from error stream
		 */
		public void onReadStderrLine(String line);

		/**
		 * Executed when an IOException is caught
		 * @param error read
		 */
		public void onError(String error);

		/**
		 * Executed once command line execution is finished
		 * @param cmdResult the CommandResult for these commands
		 * @param commands that were executed
		 */ 
		public void onFinished(Shell.CommandResult cmdResult, String... commands);
	}

	/**
	 * Each callback helper does nothing when the listener is null and otherwise posts to mHandler,
	 * so listeners run asynchronously, never on the thread that calls run.
	 */
	private void onError(final OnExecuteListener listener, final String error) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
		}
	}

	private void onExecute(final OnExecuteListener listener, final String command) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onExecute(command);
				}
			});
		}
	}

	private void onFinished(final OnExecuteListener listener, final Shell.CommandResult result, 
			final String... commands) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished(result, commands);
				}
			});
		}
	}

	private void onReadStderrLine(final OnExecuteListener listener, final String line) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReadStderrLine(line);
				}
			});
		}
	}

	private void onReadStdoutLine(final OnExecuteListener listener, final String line) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReadStdoutLine(line);
				}
			});
		}
	}

	public InteractiveShell(String shell) {
		this.shell = shell;
	}

	/**
	 * Returns every line of the stream joined with "\n" and no trailing newline, or null when the
	 * stream produced no lines; an IOException is only logged, so partial output is returned.
	 */
	private String readStream(final OnExecuteListener listener, boolean isStdout, InputStreamReader isr) {
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer line = null;
		try {
			String s = reader.readLine();
			if (s != null) {
				line = new StringBuffer(s);
				if (isStdout) {
					onReadStdoutLine(listener, s);
				} else {
					onReadStderrLine(listener, s);
				}
				// The first line was handled above, so each further line is prefixed with a
				// separator, e.g. "a", "b" becomes "a\nb".
				while ((s = reader.readLine()) != null) {
					if (isStdout) {
						onReadStdoutLine(listener, s);
					} else {
						onReadStderrLine(listener, s);
					}
					line.append("\n").append(s);
				}
			}
		} catch (IOException ioe) {
			Log.i(TAG, "Error: " + ioe.getMessage());
		}
		String l = null;
		if (line != null) {
			l = line.toString();
		}
		return l;		
	}

	/**
	 * Executes commands on the interactive shell
	 * @param listener Listens to various action while commands are executing
	 * @param commands to be executed on the interactive shell 
	 * @return <code><b>CommandResult</b></code> as a result of the <code>commands</code> executed
	 */
	public Shell.CommandResult run(final OnExecuteListener listener, final String... commands) {
		final Shell.CommandResult result = new Shell.CommandResult();
		
		Process process = null;
		DataOutputStream os = null;
		InputStreamReader osr = null;
		InputStreamReader esr = null;

		// The garbage collector is requested before starting a new process.
		Runtime.getRuntime().gc();

		try {
			process = Runtime.getRuntime().exec(shell);
			os = new DataOutputStream(process.getOutputStream());
			osr = new InputStreamReader(process.getInputStream());
			esr = new InputStreamReader(process.getErrorStream());

			try {
				for (String command : commands) {
					// Only for the "su" shell, each command gets the library path prefixed in
					// single quotes, e.g. LD_LIBRARY_PATH='/lib' ls.
					if (shell.equals("su") && Shell.LD_LIBRARY_PATH != null) { 
						command = "LD_LIBRARY_PATH='" + Shell.LD_LIBRARY_PATH + "' " + command;
					}
					onExecute(listener, command);
					os.writeBytes(command + "\n");
					os.flush();
				}
				// "exit" must follow the last command; without it the shell waits for more input
				// and the reads below never reach end of stream.
				os.writeBytes("exit\n");
				os.flush();

				// Stderr is drained on its own thread while stdout is read here, so neither
				// pipe can fill and block the command.
				final InputStreamReader errReader = esr;
				Thread errThread = new Thread(new Runnable() {
					@Override
					public void run() {
						result.stderr = readStream(listener, false, errReader);
					}
				});
				errThread.start();
				result.stdout = readStream(listener, true, osr);
				errThread.join();
				result.exitValue = process.waitFor();
			} catch (InterruptedException ie) {
				Log.i(TAG, "Error running commands: " + ie.getMessage(), ie);
			} catch (Exception e) {
				Log.i(TAG, "Error running commands: " + e.getMessage(), e);
			}

		} catch (IOException ioe) {
			Log.i(TAG, "Error: " + ioe.getMessage());
			onError(listener, ioe.getMessage());
		} finally {
			try {
				if (os != null) os.close();
				if (osr != null) osr.close();
				if (esr != null) esr.close();

				if (process != null) process.destroy();
			} catch (Exception e) {}
		}

		// Reached even after a failure, so listeners always get onFinished with whatever fields
		// were filled; exitValue stays unset when the shell could not start.
		onFinished(listener, result, commands);
		return result;
	}
}
