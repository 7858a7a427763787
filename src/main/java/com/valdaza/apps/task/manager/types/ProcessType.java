/*
 * Four process categories, each tied to a string resource for its display name. Each constant is
 * parceled as its ordinal and restored by indexing values(), so reordering the constants changes
 * how parcels already written are read.
 */
package com.valdaza.apps.task.manager.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdaza.apps.R;

public enum ProcessType implements Parcelable {

    Active_Application(R.string.active_application), Inactive_Application(
	    R.string.inactive_application), Service(R.string.service), System_Process(
	    R.string.system_process);

    private int stringId;
    public static final Parcelable.Creator<ProcessType> CREATOR = new Parcelable.Creator<ProcessType>() {
	@Override
	public ProcessType createFromParcel(Parcel in) {
	    // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	    return ProcessType.values()[in.readInt()];
	}

	@Override
	public ProcessType[] newArray(int size) {
	    return new ProcessType[size];
	}
    };

    private ProcessType(int id) {
	stringId = id;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    public String getName(Context context) {
	return context.getString(stringId);
    }

    public int getStringId() {
	return stringId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(ordinal());
    }
}
