/*
 * Holds one Drive file's metadata in public fields, filled either field by field after the empty
 * constructor or all at once from a map keyed by snake_case names.
 */
package com.valdaza.apps.gdrive;

import java.util.HashMap;

public class DriveFile {
	public String fileId;
	public String downloadUrl;
	public long size;
	public String title;
	public String description;
	public String iconLink;
	public long createdDate;
	public long modifiedDate;
	public String kind;
	public String mimeType;
			
	public DriveFile() {
		super();
	}
	
	public DriveFile(HashMap<String, Object> map) {
		fileId = (String) map.get("file_id");
		downloadUrl = (String) map.get("download_url");
		// Unboxing to long throws a NullPointerException when "size", "created_date" or
		// "modified_date" is missing or null.
		size = (Long) map.get("size");
		title = (String) map.get("title");
		description = (String) map.get("description");
		iconLink = (String) map.get("icon_link");
		createdDate = (Long) map.get("created_date");
		modifiedDate = (Long) map.get("modified_date");
		kind = (String) map.get("kind");
		mimeType = (String) map.get("mime_type");
	}
}
