package com.valdaza.apps.root.openshell.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Command lines to run in an OpenShell, with the output and exit status they give there.
 */
public class SimpleCommand {

	/**
	 * Fifteen seconds, in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 15000;

	private final String[] mCommands;
	private final int mTimeout;
	private final List<String> mOutput = new ArrayList<String>();
	private int mExitCode = -1;
	private boolean mFinished;
	private boolean mAbandoned;

	public SimpleCommand(String... commands) {
		this(DEFAULT_TIMEOUT, commands);
	}

	public SimpleCommand(int timeoutMs, String... commands) {
		mTimeout = timeoutMs;
		mCommands = commands;
	}

	public String[] getCommands() {
		return mCommands;
	}

	/**
	 * Called by the shell's reader for each line of output; lines that come after the command
	 * was given up are dropped.
	 */
	public synchronized void addOutput(String line) {
		// The reader still consumes lines after a timeout, so they never reach the next command.
		if (!mAbandoned) mOutput.add(line);
	}

	/**
	 * Called by the shell's reader when the command's end marker is read.
	 */
	public synchronized void finish(int exitCode) {
		// A given-up command keeps -1, yet is marked finished.
		if (!mAbandoned) mExitCode = exitCode;
		mFinished = true;
		// Wakes waitForFinish.
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return mFinished;
	}

	/**
	 * Blocks until the command has finished; after the timeout the command is given up.
	 */
	public synchronized void waitForFinish() throws TimeoutException {
		long end = System.currentTimeMillis() + mTimeout;
		// Loops because wait() can return early; the time left is worked out again each pass.
		while (!mFinished) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				mAbandoned = true;
				throw new TimeoutException("Command timed out after " + mTimeout + " ms");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt is reported like a timeout and gives the command up too.
				mAbandoned = true;
				throw new TimeoutException("Interrupted while waiting for the command");
			}
		}
	}

	/**
	 * The output lines joined with "\n", without a trailing newline; "" when there was none.
	 */
	public synchronized String getOutput() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mOutput.size(); i++) {
			// E.g. lines "a" and "b" give "a\nb".
			if (i > 0) sb.append('\n');
			sb.append(mOutput.get(i));
		}
		return sb.toString();
	}

	/**
	 * The exit status of the last command line, or -1 until the command finished.
	 */
	public synchronized int getExitCode() {
		return mExitCode;
	}
}
