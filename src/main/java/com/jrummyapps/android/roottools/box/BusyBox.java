/*
 * Single shared handle on the busybox binary, whose path comes from BoxLocator through the
 * UtilityBox constructor when this class is first loaded.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents BusyBox.
 */
public class BusyBox extends UtilityBox {

  private static final BusyBox instance = new BusyBox();

  private BusyBox() {
    super("busybox");
  }

  /**
   * Used by CREATOR, so unparcelled objects are new instances, not the shared one.
   */
  protected BusyBox(Parcel in) {
    super(in);
  }

  public static BusyBox getInstance() {
    return instance;
  }

  public static final Parcelable.Creator<BusyBox> CREATOR = new Parcelable.Creator<BusyBox>() {
    @Override
    public BusyBox createFromParcel(Parcel in) {
      return new BusyBox(in);
    }

    @Override
    public BusyBox[] newArray(int size) {
      return new BusyBox[size];
    }
  };
}
