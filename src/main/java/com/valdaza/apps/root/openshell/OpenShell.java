package com.valdaza.apps.root.openshell;

import com.valdaza.apps.root.openshell.command.SimpleCommand;
import com.valdaza.apps.root.openshell.util.RootAccessDeniedException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * A long-lived shell process. Commands are written to its stdin in the order they are added;
 * after each one an end marker is echoed with the exit status, and one reader thread hands the
 * output lines (stderr merged in) to the command at the head of the queue until its marker.
 */
public class OpenShell implements Closeable {

	private static final String TAG = "OpenShell";

	private final Process mProcess;
	private final OutputStream mStdin;
	private final LinkedList<SimpleCommand> mQueue = new LinkedList<SimpleCommand>();
	/**
	 * Random per shell, so command output is unlikely to contain it. The echoed line reads marker,
	 * sequence number, space, status, e.g. "--end-…-2 1" for the third command exiting 1.
	 */
	private final String mMarker = "--end-" + UUID.randomUUID().toString() + "-";
	private int mNextId;
	private boolean mClosed;

	private OpenShell(String shell) throws IOException {
		// With stderr merged, one reader sees all output in the order it was written.
		mProcess = new ProcessBuilder(shell).redirectErrorStream(true).start();
		mStdin = mProcess.getOutputStream();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readOutput();
			}
		}, TAG);
		// Daemon, so a blocked reader does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	public static OpenShell startShell() throws IOException {
		return new OpenShell("sh");
	}

	/**
	 * Starts "su" and checks with "id" that it runs as uid 0; otherwise the shell is closed and
	 * RootAccessDeniedException is thrown.
	 */
	public static OpenShell startRootShell() throws IOException, RootAccessDeniedException {
		OpenShell shell = new OpenShell("su");
		SimpleCommand id = new SimpleCommand("id");
		boolean root;
		try {
			shell.add(id).waitForFinish();
			root = id.getExitCode() == 0 && id.getOutput().contains("uid=0");
		} catch (TimeoutException e) {
			root = false;
		} catch (IOException e) {
			root = false;
		}
		// The su process is closed before throwing so it does not linger.
		if (!root) {
			shell.close();
			throw new RootAccessDeniedException("Root access denied");
		}
		return shell;
	}

	public static boolean canSu() {
		try {
			// A denial is an IOException, so it is caught below and gives false.
			startRootShell().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Queues the command and writes it to the shell; returns the command.
	 */
	public synchronized SimpleCommand add(SimpleCommand command) throws IOException {
		// Writing to a shell that has ended would fail, so it is refused up front.
		if (mClosed || hasEnded()) throw new IOException("The shell is closed");
		StringBuilder sb = new StringBuilder();
		for (String line : command.getCommands()) {
			sb.append(line).append('\n');
		}
		// $? is the status of the last command line before the echo.
		sb.append("echo ").append(mMarker).append(mNextId++).append(" $?\n");
		// Queued before writing so the reader finds the command when its output arrives. The
		// method lock keeps queue order and write order the same.
		synchronized (mQueue) {
			mQueue.add(command);
		}
		mStdin.write(sb.toString().getBytes());
		mStdin.flush();
		return command;
	}

	public synchronized void close() throws IOException {
		if (mClosed) return;
		mClosed = true;
		try {
			// Asks the shell to end; destroy() follows either way.
			mStdin.write("exit\n".getBytes());
			mStdin.flush();
		} catch (IOException e) {
			// the shell has already gone
		} finally {
			mStdin.close();
			mProcess.getInputStream().close();
			mProcess.destroy();
		}
	}

	private boolean hasEnded() {
		try {
			// exitValue() throws IllegalThreadStateException while the process runs.
			mProcess.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	private void readOutput() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				SimpleCommand head;
				synchronized (mQueue) {
					head = mQueue.peek();
				}
				// Lines while no command is waiting are dropped.
				if (head == null) continue;
				int at = line.indexOf(mMarker);
				if (at < 0) {
					head.addOutput(line);
					continue;
				}
				// output that had no final newline stands before the marker
				if (at > 0) head.addOutput(line.substring(0, at));
				// The last token is taken as the status, e.g. "2 0" gives 0. The sequence number
				// is not checked against the head.
				String[] end = line.substring(at + mMarker.length()).trim().split("\\s+");
				int exitCode = -1;
				try {
					exitCode = Integer.parseInt(end[end.length - 1]);
				} catch (NumberFormatException e) {
					// leave -1
				}
				synchronized (mQueue) {
					// The head is removed only at its marker, so all its output goes to it first.
					mQueue.poll();
				}
				head.finish(exitCode);
			}
		} catch (IOException e) {
			// the stream was closed with the shell
		}
	}
}
