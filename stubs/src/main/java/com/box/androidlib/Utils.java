package com.box.androidlib;

/**
 * Stand-in for the Box library (see the README): helpers of its calls.
 */
public class Utils {

	/** A transfer that can be stopped. */
	public interface Cancelable {
		boolean cancel();
	}
}
