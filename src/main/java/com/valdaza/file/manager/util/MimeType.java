package com.valdaza.file.manager.util;

import android.webkit.MimeTypeMap;

/**
 * The MIME type of a file from its extension.
 */
public class MimeType {

	/**
	 * Returns "type/subtype", or null when the name has no extension or the extension is unknown.
	 */
	public static String getMimeType(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		// A trailing dot, as in "notes.", counts as no extension.
		if (dot < 0 || dot == filename.length() - 1) return null;
		// Lower-casing makes "PNG" and "png" look up the same type.
		String extension = filename.substring(dot + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
