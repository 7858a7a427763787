/*
 * Single shared handle on the toolbox binary, whose path is located by BoxLocator through the
 * UtilityBox constructor when this class loads.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents ToolBox.
 */
public class ToolBox extends UtilityBox {

  private static final ToolBox instance = new ToolBox();

  private ToolBox() {
    super("toolbox");
  }

  /**
   * CREATOR builds fresh objects from a Parcel, so those are distinct from getInstance().
   */
  protected ToolBox(Parcel in) {
    super(in);
  }

  public static ToolBox getInstance() {
    return instance;
  }

  public static final Parcelable.Creator<ToolBox> CREATOR = new Parcelable.Creator<ToolBox>() {
    @Override
    public ToolBox createFromParcel(Parcel in) {
      return new ToolBox(in);
    }

    @Override
    public ToolBox[] newArray(int size) {
      return new ToolBox[size];
    }
  };
}
