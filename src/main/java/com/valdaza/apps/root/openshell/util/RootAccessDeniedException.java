package com.valdaza.apps.root.openshell.util;

import java.io.IOException;

/**
 * Thrown when a root shell starts but does not run as uid 0.
 */
public class RootAccessDeniedException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it is caught wherever IOException is.
	 */
	public RootAccessDeniedException(String message) {
		super(message);
	}
}
