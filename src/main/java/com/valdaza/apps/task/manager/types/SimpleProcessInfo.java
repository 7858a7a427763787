/*
 * Plain holder of one process's ids, times, memory figures and labels that can be sent in a
 * Parcel. writeToParcel and CREATOR handle the fields in the same fixed order. Equality and hash
 * code use only the type, name, OOM group and pid, so two records that differ only in times,
 * memory or the excluded flag count as equal.
 */
package com.valdaza.apps.task.manager.types;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleProcessInfo implements Parcelable {

    public int pid;
    public int oomValue;
    public int importance;

    public long cpuTime;
    public long timeSinceStarted;
    public long rssMemory;
    public long sharedMemory;
    public long effectiveMemory;

    public boolean excluded;

    public String processName;
    public String processType;
    public String importanceLevel;
    public String oomGroup;

    /**
     * Reads fields in exactly the order writeToParcel writes them: four strings, one int for the
     * flag, three ints, then five longs; a change to either method must be made in both.
     */
    public static final Parcelable.Creator<SimpleProcessInfo> CREATOR = new Parcelable.Creator<SimpleProcessInfo>() {
	@Override
	public SimpleProcessInfo createFromParcel(Parcel in) {
	    SimpleProcessInfo processInfo = new SimpleProcessInfo();

	    processInfo.processType = in.readString();
	    processInfo.processName = in.readString();
	    processInfo.oomGroup = in.readString();
	    processInfo.importanceLevel = in.readString();
	    // The flag travels as an int, where 1 means true and any other value false.
	    processInfo.excluded = in.readInt() == 1 ? true : false;
	    processInfo.pid = in.readInt();
	    processInfo.oomValue = in.readInt();
	    processInfo.importance = in.readInt();
	    processInfo.cpuTime = in.readLong();
	    processInfo.timeSinceStarted = in.readLong();
	    processInfo.rssMemory = in.readLong();
	    processInfo.sharedMemory = in.readLong();
	    processInfo.effectiveMemory = in.readLong();

	    return processInfo;
	}

	@Override
	public SimpleProcessInfo[] newArray(int size) {
	    return new SimpleProcessInfo[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public boolean equals(Object o) {
	boolean result = false;
	if (o instanceof SimpleProcessInfo) {
	    SimpleProcessInfo processInfo = (SimpleProcessInfo) o;
	    // The == test comes first so that two null strings count as a match.
	    result = (processType == processInfo.processType || processType
		    .equals(processInfo.processType))
		    && (processName == processInfo.processName || processName
			    .equals(processInfo.processName))
		    && (oomGroup == processInfo.oomGroup || oomGroup
			    .equals(processInfo.oomGroup))
		    && pid == processInfo.pid;
	}
	return result;
    }

    @Override
    public int hashCode() {
	// Combines the same four fields as equals with the 17/31 scheme, so equal objects get equal
	// hash codes.
	int result = 17;
	result = 31 * result + processName.hashCode();
	result = 31 * result + processType.hashCode();
	result = 31 * result + oomGroup.hashCode();
	result = 31 * result + pid;
	return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(processType);
	dest.writeString(processName);
	dest.writeString(oomGroup);
	dest.writeString(importanceLevel);
	// Written as 1 or 0 since this code writes booleans as ints.
	dest.writeInt(excluded ? 1 : 0);
	dest.writeInt(pid);
	dest.writeInt(oomValue);
	dest.writeInt(importance);
	dest.writeLong(cpuTime);
	dest.writeLong(timeSinceStarted);
	dest.writeLong(rssMemory);
	dest.writeLong(sharedMemory);
	dest.writeLong(effectiveMemory);
    }
}
