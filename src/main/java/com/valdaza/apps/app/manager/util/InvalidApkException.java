/*
 * Checked exception that can be thrown with or without a detail message; it adds no fields or
 * behaviour.
 */
package com.valdaza.apps.app.manager.util;

public class InvalidApkException extends Exception {

	private static final long serialVersionUID = 9071568884166225540L;

	public InvalidApkException() {
		super();
	}

	public InvalidApkException(String message) {
		super(message);
	}

}
