package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox SDK 1.x (see the README): any failure of a call.
 */
public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
