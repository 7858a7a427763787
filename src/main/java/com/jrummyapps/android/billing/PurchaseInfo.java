/*
 * Holds a purchase's data string with its signature as immutable fields and lets the pair travel
 * through an Android Parcel.
 */
package com.jrummyapps.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseInfo implements Parcelable {

	public final String data;
	public final String signature;

	public PurchaseInfo(String data, String signature) {
		this.data = data;
		this.signature = signature;
	}
	
	/**
	 * Reads data before signature, matching the order writeToParcel writes them; changing one
	 * order without the other swaps the two fields.
	 */
	protected PurchaseInfo(Parcel in) {
		data = in.readString();
		signature = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(data);
		dest.writeString(signature);
	}

	public static final Parcelable.Creator<PurchaseInfo> CREATOR = new Creator<PurchaseInfo>() {

		@Override
		public PurchaseInfo createFromParcel(Parcel source) {
			return new PurchaseInfo(source);
		}

		@Override
		public PurchaseInfo[] newArray(int size) {
			return new PurchaseInfo[size];
		}
	};
}
