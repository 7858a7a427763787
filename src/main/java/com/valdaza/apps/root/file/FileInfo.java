package com.valdaza.apps.root.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.valdaza.apps.common.time.TimeUtils;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.errors.PermissionsException;
import com.valdaza.apps.root.shell.Command;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This object represents attributes of a file/directory.
 */
public class FileInfo implements Parcelable {

	/**
	 * The complete path to this file including the name.
	 */
	public String path;

	/**
	 * The name of this file/directory.
	 */
	public String name;

	/**
	 * The permissions string like "drwxr-xr-x" for directories and "-rwx------"
	 * for files. For more info on alphabetical permissions vs. numeric
	 * permissions, see {@link #getPermissionsNumeric()}.
	 */
	public String permissions;

	/**
	 * This is an object constructed from this path.
	 */
	public File file;

	/**
	 * {@code true} if this represents a directory, {@code false} otherwise.
	 */
	public boolean directory;

	/**
	 * {@code true} if this represents a symbolic link, {@code false} otherwise.
	 */
	public boolean symlink;

	/**
	 * The type (first character of permissions string).
	 */
	public char type;

	/**
	 * The user that owns this file. May be either uid or name.
	 * @see #getUid()
	 */
	public String user;

	/**
	 * The group that owns this file. May be either gid or name.
	 * @see #getGid()
	 */
	public String group;

	/**
	 * The location of the symlink target.
	 */
	public String linkTarget;

	/**
	 * Timestamp of the most recent date the file was last modified.
	 */
	public long lastModified;

	/**
	 * The size of the file in bytes.
	 */
	public long size;
	
	/**
	 * int representing 'flags' of the file. 0 means no flag (default).
	 */
	public int flags = 0;
	
	/**
	 * Whether this file has a context.
	 */
	public boolean hasContext;

	/**
	 * Instantiates a new instance of this class.<br/>
	 * Used internally for passing objects via parcels.
	 */
	public FileInfo() {
	}

	/**
	 * Instantiates a new instance of this class. Lists the path itself to
	 * retrieve its file info.
	 * 
	 * @param path
	 *            The path to a file or directory.
	 */
	public FileInfo(final String path) {
		LsCommand command = new LsCommand()
				.setPath(path)
				.setListDirectoryEntry(true);
		
		Command.Result result = command.execute();
		
		boolean longListing = command.isLongListing();
		
		// Only the first non-empty line is parsed, since listing the path itself as a directory
		// entry yields one entry. Empty output still leaves one element, which then fails in
		// parseLine.
		String[] lines = result.output.split("[\r\n]+");
		
		String line1 = lines[0];
		
		try {
			// Any parse failure, including index errors from short output, is rethrown as a
			// RuntimeException, so callers never receive a partly filled object from this
			// constructor.
			parseLine(path, line1, longListing, true);
		} catch (Exception e) {
			throw new RuntimeException("Failed getting any file info for '" 
					+ path + "'");
		}
	}

	/**
	 * Instantiates a new instance of this class.
	 * 
	 * @param parentDirectory
	 *            - the parent directory
	 * @param line
	 *            - the line result from running 'ls' in the parent directory
	 * @param longListing
	 *            - whether the line is in the long listing format
	 * @param pathIsCompleteDirectory
	 *            - whether parentDirectory param represents the entire path to
	 *            the file rather than just the parent directory.
	 */
	public FileInfo(String parentDirectory, String line, boolean longListing,
			boolean pathIsCompleteDirectory) {
		parseLine(parentDirectory, line, longListing, pathIsCompleteDirectory);
	}

	/**
	 * Parses a line of 'ls' output and stores the information in this
	 * object.
	 */
	private void parseLine(final String parentDirectory, String line,
			final boolean longListing, final boolean pathIsCompleteDirectory) {
		// Tokens are split on runs of whitespace, so column indexes below count words, not
		// character positions. A line with a leading space would produce an empty first token.
		String[] tokens = line.split("\\s+");
		type = line.charAt(0);

		switch (type) {
		case 'd':
			directory = true;
			break;

		case 'l':
			// Check if this points to a link target
			int symlinkIndex = line.lastIndexOf(" -> ");
			if (symlinkIndex != -1) {
				symlink = true;

				// Extract the link target
				linkTarget = line.substring(symlinkIndex + 4);
				// If the target is a relative path
				if (!linkTarget.startsWith(File.separator)) {
					// Relative targets are resolved against the link's directory. When
					// pathIsCompleteDirectory is true that is the parent of parentDirectory.
					String baseDirectory = pathIsCompleteDirectory
							? new File(parentDirectory).getParent() : parentDirectory;
					linkTarget = baseDirectory + File.separator
							+ linkTarget;
				}

				// Strip the info on the link target
				line = line.substring(0, symlinkIndex);

				// Check if the target is a directory
				File targetFile = new File(linkTarget);
				if (targetFile.isDirectory()) {
					directory = true;
				} else {
					// Check if it is a directory by listing the target itself

					File parent = targetFile.getParentFile();
					// The shell is used only when the target's parent cannot be read by this
					// process. Otherwise directory stays false for unreadable or missing targets.
					if ((parent != null) && !parent.canRead()) {

						LsCommand command = new LsCommand().setListDirectoryEntry(true)
								.setPath(linkTarget);
						Command.Result result = command.execute();
						if (result.isSuccess() && 
							result.output != null) {
							// Listing a directory entry puts the type character first, so 'd'
							// marks a directory target. Empty but successful output would throw
							// here.
							directory = result.output.charAt(0) == 'd';
						}

					}
				}

				break;
			} // fall-through to default
		default:
			break;
		}

		// Only regular entries have a size column

		boolean shouldGetSize = !(directory || symlink || type == 's' || tokens.length == 5);
		
		// nbStr is the index of the last token before the name. In long listing this is the time
		// column: 5 with a size, 4 without. Otherwise it is 7.
		int nbStr = 0;
		if (longListing) {
			if (shouldGetSize) {
				nbStr = 5;
			} else {
				nbStr = 4;
			}
		} else {
			nbStr = 7;
		}

		try {
			// Walk the tokens in order so the end of the time column is found by position, not
			// by matching its text elsewhere in the line.
			int ind = 0;
			for (int i = 0; i <= nbStr; i++) {
				ind = line.indexOf(tokens[i], ind) + tokens[i].length();
			}
			name = line.substring(ind + 1);
		} catch (IndexOutOfBoundsException e) {
			// A line too short to reach the name column is reported as IllegalArgumentException
			// rather than an index error.
			throw new IllegalArgumentException("Bad output: " + line);
		}

		// Set the path and file for this FileStructure
		if (pathIsCompleteDirectory) {
			path = parentDirectory;
		} else {
			if (parentDirectory.endsWith(File.separator)) {
				path = parentDirectory + name;
			} else {
				path = parentDirectory + File.separator + name;
			}
		}
		file = new File(path);
		
		permissions = tokens[0];
		
		// The date is taken from the local file system first. It is 0 when the path is not visible
		// to this process, and only then is the date parsed from the listing.
		lastModified = file.lastModified();
		
		// Long listing has no link-count column, so owner and group sit one token earlier than in
		// the other format.
		int userIndex = longListing ? 1 : 2;
		user = tokens[userIndex];
		
		int groupIndex = longListing ? 2 : 3;
		group = tokens[groupIndex];
		
		// Set the size
		size = 0;
		if (shouldGetSize) {
			int sizeIndex = longListing ? 3 : 4;
			try {
				size = Long.parseLong(tokens[sizeIndex]);
			} catch (NumberFormatException e) {
				// Fall back to the file's length
				size = new File(path).length();
			}
		}
		
		// If we didn't find the last modified date, parse it from the listing
		if (lastModified == 0) {
			if (longListing) {
				try {
					// Normal output
					String dateIndex = directory ? tokens[3] : tokens[4];
					String timeIndex = directory ? tokens[4] : tokens[5];
					lastModified = parseDate(dateIndex, timeIndex);
				} catch (ParseException e) {
					// Error parsing... keep lastModified at 0.
				}
			} else if (tokens.length >= 9) {
				lastModified = parseListingDate(tokens);
			} 
		}
	}

	/**
	 * Converts the string date/time into milliseconds since 1970.
	 */
	private static long parseDate(String date, String time)
			throws ParseException {
		Date d = LsCommand.DATE_FORMAT.parse(date + " " + time);
		Calendar lastModCal = new GregorianCalendar();
		lastModCal.setTime(d);
		return lastModCal.getTime().getTime();
	}

	/**
	 * Function to parse the date/time format listed with this file.
	 * 
	 * @param tokens
	 *            The tokens in the directory listing (split by whitespace).
	 * @return The time in milliseconds since 1970.
	 */
	private static long parseListingDate(String[] tokens) {
		String month = tokens[5].toLowerCase();
		String dayOfMonth = tokens[6];
		String timeOrYear = tokens[7];
		
		// The defaults 1969, day 31 and month 12 sort unparseable dates first. Month 12 and day 31
		// are rolled over by the lenient Calendar.
		int year = 1969; // This line ensures that, if we can't find the year,
							// this date appears earliest when sorted
		int day = 31; // When invalid day given, same as above
		int minute = 0;
		int hour = 0;

		int monthInt = 12;
		for (int i = 0; i < 12; i++) {
			if (month.startsWith(TimeUtils.MONTH_NAMES[i].toLowerCase())) {
				monthInt = i;
				break;
			}
		}

		// A time of day in place of the year, as in "Mar 4 12:30", means the current year is
		// assumed.
		if (timeOrYear.contains(":")) {
			// We have no year, so assume it's this year
			year = Calendar.getInstance().get(Calendar.YEAR);
			String[] hm = timeOrYear.split(":");
			try {
				hour = Integer.parseInt(hm[0]);
				minute = Integer.parseInt(hm[1]);
			} catch (NumberFormatException e) {
			} catch (IndexOutOfBoundsException e) {
			}
		} else {
			// We have no time, so assume it's earliest in the day
			try {
				year = Integer.parseInt(timeOrYear);
			} catch (NumberFormatException e) {
			}
		}

		try {
			day = Integer.parseInt(dayOfMonth);
		} catch (NumberFormatException e) {
		}

		Calendar c = Calendar.getInstance();
		// Seconds are set to 0, but the milliseconds keep the value from getInstance(), so two
		// parses of the same line can differ by less than a second.
		c.set(year, monthInt, day, hour, minute, 0);

		// Return the milliseconds of this date
		return c.getTime().getTime();
	}

	/**
	 * Returns the UID (user ID) of the object persisted by {@link #user}.
	 * 
	 * @return An integer representing the ID of the user that owns this file.
	 *         If the int could not be determined using {@link Integer#parseInt},
	 *         we return the int that gives us the UID of the {@link #user}
	 *         String's name, using {@link Process#getUidForName}.
	 */
	public int getUid() {
		try {
			return Integer.parseInt(user);
		} catch (NumberFormatException e) {
			// Group names are resolved with getUidForName as well.
			return Process.getUidForName(user);
		}
	}	

	/**
	 * Returns the GID (group ID) of the object persisted by {@link #group}.
	 * 
	 * @return An integer representing the ID of the group that owns this file.
	 *         If the int could not be determined using {@link Integer#parseInt},
	 *         we return the int that gives us the GID of the {@link #group}
	 *         String's name, using {@link Process#getUidForName}.
	 */
	public int getGid() {
		try {
			return Integer.parseInt(group);
		} catch (NumberFormatException e) {
			return Process.getUidForName(group);
		}
	}	

	/**
	 * Gets the numeric permissions.
	 * 
	 * @return the "numeric permissions" as a string, such as "700", "777",
	 *         "755".
	 * @throws PermissionsException
	 */
	public String getPermissionsNumeric() throws PermissionsException {
		return RootUtils.toNumericPermissions(permissions);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match createFromParcel exactly. The file field is not written
		// and is rebuilt from path.
		dest.writeString(path);
		dest.writeString(name);
		dest.writeInt(directory ? 1 : 0);
		dest.writeInt(symlink ? 1 : 0);
		// type is sent as a one-character string and read back with charAt(0).
		dest.writeString("" + type);
		dest.writeString(permissions);
		dest.writeString(user);
		dest.writeString(group);
		dest.writeString(linkTarget);
		dest.writeLong(lastModified);
		dest.writeLong(size);
		dest.writeInt(this.flags);
		dest.writeInt(hasContext ? 1 : 0);
	}
	
	public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel source) {
			FileInfo i = new FileInfo();
			i.path = source.readString();
			i.name = source.readString();
			i.directory = source.readInt() == 1;
			i.symlink = source.readInt() == 1;
			i.type = source.readString().charAt(0);
			i.permissions = source.readString();
			i.user = source.readString();
			i.group = source.readString();
			i.linkTarget = source.readString();
			i.lastModified = source.readLong();
			i.size = source.readLong();
			i.file = new File(i.path);
			// flags and hasContext are read after file is rebuilt, but that step reads nothing, so
			// the parcel order still matches writeToParcel.
			i.flags = source.readInt();
			i.hasContext = source.readInt() == 1 ? true : false;
			return i;
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};
}
