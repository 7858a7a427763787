/*
 * Records whether an su binary was found, its permissions, whether it appears to work, and the
 * output of a shell test. detect runs the probe every time it is called. getCached runs detect
 * once through the lazily initialised Holder and returns that same result afterwards. Results can
 * be passed through a Parcel, with the field order fixed by writeToParcel.
 */
package com.jrummyapps.android.roottools.checks;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.shell.ShellCommands;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.path.PathFinder;

import java.io.File;
import java.io.IOException;

/**
 * Checks whether "su" binary is installed on the file system
 */
public class SuCheck implements Parcelable {

  public final LocalFile file;
  public final FilePermission permission;
  public final boolean exists;
  public final boolean working;
  public final String output;

  SuCheck(Parcel in) {
    file = in.readParcelable(LocalFile.class.getClassLoader());
    permission = in.readParcelable(FilePermission.class.getClassLoader());
    exists = in.readByte() != 0;
    working = in.readByte() != 0;
    output = in.readString();
  }

  private SuCheck(LocalFile file, FilePermission permission, boolean exists, boolean working, String output) {
    this.file = file;
    this.permission = permission;
    this.exists = exists;
    this.working = working;
    this.output = output;
  }

  /**
   * The first call triggers Holder's class initialisation and thus one detect. The cached result
   * is never refreshed, even if su is installed later.
   */
  public static SuCheck getCached() {
    return Holder.instance;
  }

  public static SuCheck detect() {
    try {
      File suFile = PathFinder.find("su");
      if (suFile != null) {
        LocalFile file = new LocalFile(suFile);
        String result = ShellCommands.suTest.run(false);
        FilePermission permission = FilePermission.fromPath(file.path);
        // Counts as working if the su test produced any output or, failing that, if the file is
        // executable.
        boolean working = result != null || file.canExecute();
        return new SuCheck(file, permission, true, working, result);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached when su is not found or an IOException occurs: file, permission and output are null,
    // and both flags are false.
    return new SuCheck(null, null, false, false, null);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(file, flags);
    out.writeParcelable(permission, flags);
    out.writeByte((byte) (exists ? 1 : 0));
    out.writeByte((byte) (working ? 1 : 0));
    out.writeString(output);
  }

  public static final Creator<SuCheck> CREATOR = new Creator<SuCheck>() {
    @Override
    public SuCheck createFromParcel(Parcel in) {
      return new SuCheck(in);
    }

    @Override
    public SuCheck[] newArray(int size) {
      return new SuCheck[size];
    }
  };

  private static final class Holder {
    static final SuCheck instance = SuCheck.detect();
  }
}
