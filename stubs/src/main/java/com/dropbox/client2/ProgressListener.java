package com.dropbox.client2;

/**
 * Stand-in for the Dropbox SDK 1.x (see the README): hears how much of a transfer is done.
 */
public abstract class ProgressListener {

	/** How often, in ms, onProgress is called at most. */
	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
