/*
 * Collects per-process details on Android by reading the Linux /proc files for a pid and packs
 * them into Parcelable holders. getTaskInfo calls four independent readers (stat, statm, status,
 * oom_adj) and bundles their results into a TaskInfo, whose parts may be null when a file is
 * missing or cannot be parsed. The shared readFile and parseLong helpers carry most of the file
 * and number handling. Each holder writes and reads its fields in the same fixed order, so a
 * TaskInfo can pass through a Parcel.
 */
package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.valdaza.apps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessInfo {
	
	private static final String TAG = "ProcessInfo";
	
	public static final String[] SYSTEM_PROCESSES = { "android", "com.google.process",
			"com.nuance.android", "system", "com.htc.launcher", "com.sec.android.app.twlauncher",
			"com.android.systemui", "com.android.phone", "com.android.launcher",
			"com.htc.launcher", "com.sec.android.app.twlauncher", "com.motorola.blur.home",
			"com.motorola.blur.service.blur", "com.motorola.blur.providers.contacts",
			"com.motorola.batterymanager", "android.tts", "com.motorola.usb",
			"com.google.process.gapps", "android.process.acore" };
	
	public static final String[] DEFAULT_EXCLUDED_PROCESSES = { "android",
			"com.android.systemui", "com.android.phone", "com.android.launcher",
			"com.htc.launcher", "com.sec.android.app.twlauncher", "com.motorola.blur.home",
			"com.motorola.blur.service.blur", "com.motorola.blur.providers.contacts",
			"com.motorola.batterymanager", "android.tts", "com.motorola.usb",
			"com.google.process.gapps", "android.process.acore" };
	
	/**
	 * These values are the same ones getImportanceLevelName switches on; any other value gives
	 * that method a null name.
	 */
	public static final int[] IMPORTANCE_LEVELS = { 100, 200, 300, 400, 500 };
	
	/**
	 * Maps an importance level to its localized string resource; values outside the five cases
	 * fall through and return null, for example 150.
	 */
	public static String getImportanceLevelName(Context context, int value) {
		String importanceName = null;
		switch (value) {
		case 100:
			importanceName = context.getString(R.string.importance_foreground);
			break;
		case 200:
			importanceName = context.getString(R.string.importance_visible);
			break;
		case 300:
			importanceName = context.getString(R.string.importance_service);
			break;
		case 400:
			importanceName = context.getString(R.string.importance_background);
			break;
		case 500:
			importanceName = context.getString(R.string.importance_empty);
			break;
		}
		return importanceName;
	}
	
	/**
	 * The four reads are separate file accesses, so the process can exit between them and leave
	 * some parts null while others are filled.
	 */
	public static final TaskInfo getTaskInfo(int pid) {
		final StatInfo.Stat stat = StatInfo.getStat(pid);
		final StatmInfo.Statm statm = StatmInfo.getStatm(pid);
		final ProcessStatus.Status status = ProcessStatus.getStatusInfo(pid);
		final OomPriority.OomInfo oomInfo = OomPriority.getOomInfo(pid);
		return new TaskInfo(stat, statm, status, oomInfo);
	}
	
	public static final TaskInfo getTaskInfo(ActivityManager.RunningAppProcessInfo process) {
		return getTaskInfo(process.pid);
	}
	
	/**
	 * Returns -1 instead of throwing on bad input, so callers get -1 in a field, and the memory
	 * getters then turn it into a negative byte count.
	 */
	private static long parseLong(String s) {
		long val = -1;
		try {
			val = Long.parseLong(s);
		} catch (NumberFormatException e) {
		}
		return val;
	}

    /**
     * Returns null when the file is missing, unreadable or fails while being read, and an empty
     * string for an empty file.
     */
    public static String readFile(String filePath) {
        String fileContents = null;
        File f = new File(filePath);
        if (!f.exists() || !f.canRead()) return null;
        try {
            // Lines are joined with a newline between them but with none after the last line, so a
            // one-line file such as "0\n" comes back as "0" and can be parsed directly.
            fileContents = "";
            BufferedReader reader = new BufferedReader(new FileReader(f), 256);
            String line = reader.readLine();
            while (line != null) {
                fileContents += line;
                line = reader.readLine();
                if (line != null) fileContents += "\n";
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "Error reading file: " + filePath, e);
            fileContents = null;
        }
        return fileContents;
    }

	/**
	 * Reads a process's oom_adj value and sorts it into display groups.
	 */
	public static class OomPriority {
		
		public static enum OomGroup {

			FOREGROUND_APPLICATION(R.string.oom_foreground),
			VISIBLE_APPLICATION(R.string.oom_visible),
			SECONDARY_SERVER(R.string.oom_secondary),
			HIDDEN_APPLICATION(R.string.oom_hidden),
			CONTENT_PROVIDER(R.string.oom_content_provider),
			EMPTY_APPLICATION(R.string.oom_empty_app),
			EXCLUDED_APPLICATION(R.string.oom_excluded);
			private int stringId;
			
			private OomGroup(int stringId) {
				this.stringId = stringId;
			}
			
			/**
			 * Only the first six groups have a details string; EXCLUDED_APPLICATION matches no
			 * branch and gets null.
			 */
			public String getDetails(Context c) {
				String details = null;
				if (stringId == R.string.oom_foreground)
					details = c.getString(R.string.details_foreground_app);
				else if (stringId == R.string.oom_visible)
					details = c.getString(R.string.details_visible_app);
				else if (stringId == R.string.oom_secondary)
					details = c.getString(R.string.details_secondary_server);
				else if (stringId == R.string.oom_hidden)
					details = c.getString(R.string.details_hidden_app);
				else if (stringId == R.string.oom_content_provider)
					details = c.getString(R.string.details_content_provider);
				else if (stringId == R.string.oom_empty_app)
					details = c.getString(R.string.details_empty_app);
				return details;
			}
			
			public int getStringId() {
				return stringId;
			}
			
			public String getName(Context c) {
				return c.getString(stringId);
			}
		}
		
		public static class OomInfo implements Parcelable {
			
			public int priority;
			public OomGroup oomGroup;
			
			/**
			 * The group is matched by comparing string resource ids, since writeToParcel stores
			 * that id rather than the enum; if no group matches, oomGroup stays null.
			 */
			public static final Parcelable.Creator<OomInfo> CREATOR = new Parcelable.Creator<OomInfo>() {
				@Override
				public OomInfo createFromParcel(Parcel source) {
					final OomInfo oomInfo = new OomInfo();
					oomInfo.priority = source.readInt();
					final int oomResId = source.readInt();
					for (OomGroup oom : OomGroup.values()) {
						if (oom.getStringId() == oomResId) {
							oomInfo.oomGroup = oom;
							break;
						}
					}
					return oomInfo;
				}

				@Override
				public OomInfo[] newArray(int size) {
					return new OomInfo[size];
				}
			};
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(priority);
				// This throws if oomGroup is null; getOomInfo always sets it, but an OomInfo read
				// back with an unmatched id has it null.
				dest.writeInt(oomGroup.stringId);
			}
			
		}
		
		/**
		 * Ranges are checked in order: -16 to 0 is foreground, 1 visible, 2 secondary server, 3 to
		 * 7 hidden, 8 to 14 content provider, 15 empty, and -17 excluded. Anything else, such as
		 * 16 or -20, also falls back to foreground; 5, for example, gives HIDDEN_APPLICATION.
		 */
		public static OomGroup getOomGroup(int oomPrority) {
			if (oomPrority >= -16 && oomPrority <= 0) return OomGroup.FOREGROUND_APPLICATION;
			else if (oomPrority == 1) return OomGroup.VISIBLE_APPLICATION;
			else if (oomPrority == 2) return OomGroup.SECONDARY_SERVER;
			else if (oomPrority >= 3 && oomPrority <= 7) return OomGroup.HIDDEN_APPLICATION;
			else if (oomPrority >= 8 && oomPrority <= 14) return OomGroup.CONTENT_PROVIDER;
			else if (oomPrority == 15) return OomGroup.EMPTY_APPLICATION;
			else if (oomPrority == -17) return OomGroup.EXCLUDED_APPLICATION;
			else return OomGroup.FOREGROUND_APPLICATION;
		}
		
		public static OomInfo getOomInfo(int pid) {
			OomInfo oomInfo = null;
			int priority = getOomPriority(pid);
			OomGroup oomGroup = getOomGroup(priority);
			oomInfo = new OomInfo();
			oomInfo.priority = priority;
			oomInfo.oomGroup = oomGroup;
			return oomInfo;
		}
		
		public static OomInfo getOomInfo(ActivityManager.RunningAppProcessInfo process) {
			return getOomInfo(process.pid);
		}
		
		public static int getOomPriority(int pid) {
			// -16 is the result when the file is absent or its text is not an integer, so such a
			// process is placed in the foreground group.
			int adj = -16;
			try {
				adj = Integer.parseInt(readFile(String.format("/proc/%d/oom_adj", pid)));
			} catch (NumberFormatException e) {
			} catch (NullPointerException e) {
			}
			return adj;
		}
		
		public static int getOomPriority(ActivityManager.RunningAppProcessInfo process) {
			return getOomPriority(process.pid);
		}
		
	}
	
	/**
	 * Extracts the state, uid, gid and thread count from the text lines of /proc/<pid>/status.
	 */
	public static class ProcessStatus {
		
		public static class Status implements Parcelable {
			
			/**
			 * The parameters are, in order, the state, uid, gid and thread count, all kept as the
			 * text read from the file.
			 */
			public Status(String s, String u, String g, String t) {
				state = s;
				uid = u;
				gid = g;
				threads = t;
			}
			
			public String state;
			public String uid;
			public String gid;
			public String threads;
			
			public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
				@Override
				public Status createFromParcel(Parcel source) {
					final String state = source.readString();
					final String uid = source.readString();
					final String gid = source.readString();
					final String threads = source.readString();
					return new Status(state, uid, gid, threads);
				}
				
				@Override
				public Status[] newArray(int size) {
					return new Status[size];
				}
			};
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(state);
				dest.writeString(uid);
				dest.writeString(gid);
				dest.writeString(threads);
			}
			
		}
		
		/**
		 * A Status is built only when end of file is reached, so if the file cannot be opened or
		 * reading fails partway, the method logs the error and returns null. Lines with none of
		 * the four prefixes are skipped, and a field whose line is absent stays an empty string.
		 */
		public static Status getStatusInfo(int pid) {
			Status status = null;
			boolean quit = false;
			BufferedReader reader = null;
			String state = "";
			String uid = "";
			String gid = "";
			String threads = "";
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(String
						.format("/proc/%d/status", pid))), 1024);
				while (!quit) {
					String line = reader.readLine();
					if (line == null) {
						status = new Status(state, uid, gid, threads);
						quit = true;
					} else if (line.startsWith("State:")) {
						if (line.length() > 6) {
							String content = line.substring(6).trim();
							// For a line like "State:\tS (sleeping)" the content is "S
							// (sleeping)"; the text between the last "(" and the final character
							// becomes "sleeping". Without a parenthesis the whole content is kept.
							int parenIndex = content.lastIndexOf("(");
							if (parenIndex != -1)
								content = content.substring(parenIndex + 1, content.length() - 1);
							state = content;
						}
					} else if (line.startsWith("Uid:")) {
						if (line.length() > 4) {
							String content = line.substring(4).trim();
							// The Uid line holds several tab-separated ids, such as
							// "10045\t10045\t10045\t10045"; only the text before the first tab, or
							// before the first space when there is no tab, is kept, giving
							// "10045".
							int parenIndex = content.indexOf((char) 9);
							if (parenIndex != -1) {
								content = content.substring(0, parenIndex);
							} else {
								parenIndex = content.indexOf((char) 32);
								if (parenIndex != -1) content = content.substring(0, parenIndex);
							}
							uid = content;
						}
					} else if (line.startsWith("Gid:")) {
						if (line.length() > 4) {
							String content = line.substring(4).trim();
							// Same rule as for the uid: only the first id on the Gid line is kept.
							int parenIndex = content.indexOf((char) 9);
							if (parenIndex != -1) {
								content = content.substring(0, parenIndex);
							} else {
								parenIndex = content.indexOf((char) 32);
								if (parenIndex != -1) content = content.substring(0, parenIndex);
							}
							gid = content;
						}
					} else if (line.startsWith("Threads:")) {
						if (line.length() > 8) threads = line.substring(8).trim();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
				}
			}
			return status;
		}
		
		public static Status getStatusInfo(ActivityManager.RunningAppProcessInfo process) {
			return getStatusInfo(process.pid);
		}
		
	}
	
	/**
	 * Reads /proc/<pid>/statm, whose first three fields are total size, resident size and shared
	 * size in memory pages.
	 */
	public final static class StatmInfo {
		
		public final static class Statm implements Parcelable {
			
			public long size;
			public long resident;
			public long share;
			
			public static final Parcelable.Creator<Statm> CREATOR = new Parcelable.Creator<Statm>() {
				@Override
				public Statm createFromParcel(Parcel source) {
					final Statm statm = new Statm();
					statm.size = source.readLong();
					statm.resident = source.readLong();
					statm.share = source.readLong();
					return statm;
				}
				
				@Override
				public Statm[] newArray(int size) {
					return new Statm[size];
				}
			};
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			/**
			 * Each page is taken as 4 KiB, so 3000 resident pages give 3000 * 4 * 1024 =
			 * 12,288,000 bytes.
			 */
			public long getResidentMemory() {
				return resident * 4 * 1024;
			}
			
			/**
			 * Subtracts shared pages from resident pages before scaling; with resident 3000 and
			 * share 1000 this gives 2000 * 4 * 1024 = 8,192,000 bytes.
			 */
			public long getResidentNonSharedMemory() {
				return (resident * 4 - share * 4) * 1024;
			}
			
			public long getSharedMemory() {
				return share * 4 * 1024;
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeLong(size);
				dest.writeLong(resident);
				dest.writeLong(share);
			}
		}
		
		/**
		 * The file is one line of space-separated numbers; fewer than three fields, or an
		 * unreadable file, gives null, while a field that is not numeric becomes -1.
		 */
		public static Statm getStatm(int pid) {
			Statm statm = null;
			String line = readFile(String.format("/proc/%d/statm", pid));
			if (line != null) {
				String[] parsed = line.split("\\s+");
				if (parsed.length >= 3) {
					String size = parsed[0];
					String resident = parsed[1];
					String share = parsed[2];
					statm = new Statm();
					statm.size = parseLong(size);
					statm.resident = parseLong(resident);
					statm.share = parseLong(share);
				}
			}
			return statm;
		}
	}
	
	/**
	 * Reads CPU time, start time and resident set size from /proc/<pid>/stat.
	 */
	public final static class StatInfo {
		
		public final static class Stat implements Parcelable {
			
			public long utime;
			public long stime;
			public long starttime;
			public long rss;
			
			public static final Parcelable.Creator<Stat> CREATOR = new Parcelable.Creator<Stat>() {
				@Override
				public Stat createFromParcel(Parcel source) {
					final Stat stat = new Stat();
					stat.utime = source.readLong();
					stat.stime = source.readLong();
					stat.starttime = source.readLong();
					stat.rss = source.readLong();
					return stat;
				}
				
				@Override
				public Stat[] newArray(int size) {
					return new Stat[size];
				}
			};
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			/**
			 * The tick fields are treated as hundredths of a second: 250 utime plus 150 stime
			 * gives 4 seconds, with integer division dropping any remainder.
			 */
			public long getCpuTime() {
				return (stime + utime) / 100;
			}
			
			public long getCpuTimeMs() {
				// The same 400 ticks give 4000 ms, since each tick counts as 10 ms here.
				return (stime + utime) * 10;
			}
			
			public long getRss() {
				return (rss * 4L * 1024L);
			}
			
			/**
			 * The boot moment in wall-clock time is the current time minus the time elapsed since
			 * boot; a starttime of 1500 ticks then places the start 15,000 ms after boot.
			 */
			public long getStartTime() {
				final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
				return bootTime + (starttime * 10);
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeLong(utime);
				dest.writeLong(stime);
				dest.writeLong(starttime);
				dest.writeLong(rss);
			}
		}
		
		public static Stat getStat(int pid) {
			Stat stat = null;
			String line = readFile(String.format("/proc/%d/stat", pid));
			if (line != null) {
				// The process name sits in parentheses and may itself contain spaces or ")", so
				// splitting begins after the last ")" to keep the field positions fixed.
				int parenRight = line.lastIndexOf(")");
				if (parenRight != -1) {
					try {
						// Fields after the process name, starting with the state field
						String[] parsed = line.substring(parenRight + 1).trim().split("\\s+");
						// At least 38 fields must follow the name, otherwise null is returned.
						if (parsed.length < 38) return stat;
						
						// Index 0 here is the state field, the third field of the line, so indexes
						// 11, 12, 19 and 21 are fields 14, 15, 22 and 24: utime, stime, starttime
						// and rss.
						String utime = parsed[11];
						String stime = parsed[12];
						String starttime = parsed[19];
						String rss = parsed[21];
						
						stat = new Stat();
						stat.utime = parseLong(utime);
						stat.stime = parseLong(stime);
						stat.starttime = parseLong(starttime);
						stat.rss = parseLong(rss);
					} catch (IndexOutOfBoundsException e) {
						Log.e(TAG, "Failed parsing stat for " + pid, e);
					} catch (Exception e) {
						Log.e(TAG, "Failed parsing stat for " + pid, e);
					}
				}
			}
			return stat;
		}
	}
	
	/**
	 * Bundles the four per-process results; any of them can be null when its reader failed.
	 */
	public static final class TaskInfo implements Parcelable {
		
		public StatInfo.Stat stat;
		public StatmInfo.Statm statm;
		public ProcessStatus.Status status;
		public OomPriority.OomInfo oomInfo;
		
		public TaskInfo(StatInfo.Stat stat, StatmInfo.Statm statm, ProcessStatus.Status status,
				OomPriority.OomInfo oomInfo) {
			this.stat = stat;
			this.statm = statm;
			this.status = status;
			this.oomInfo = oomInfo;
		}
		
		public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
			@Override
			public TaskInfo createFromParcel(Parcel source) {
				// The parts must be read in the order writeToParcel writes them: stat, statm,
				// status, then oomInfo. Reordering either side would load each part into the wrong
				// field.
				final ClassLoader cl = TaskInfo.class.getClassLoader();
				final StatInfo.Stat stat = source.readParcelable(cl);
				final StatmInfo.Statm statm = source.readParcelable(cl);
				final ProcessStatus.Status status = source.readParcelable(cl);
				final OomPriority.OomInfo oomInfo = source.readParcelable(cl);
				return new TaskInfo(stat, statm, status, oomInfo);
			}

			@Override
			public TaskInfo[] newArray(int size) {
				return new TaskInfo[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(stat, 0);
			dest.writeParcelable(statm, 0);
			dest.writeParcelable(status, 0);
			dest.writeParcelable(oomInfo, 0);
		}
	}
	
}
