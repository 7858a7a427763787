/*
 * Base for the located box binaries: a LocalFile whose executable check is computed once and
 * cached. Its name set and check result travel through a Parcel after the LocalFile state.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;

import com.jrummyapps.android.shell.ShellCommands;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.BoxLocator;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents BusyBox or ToolBox.
 */
@SuppressWarnings("Convert2Diamond")
public abstract class UtilityBox extends LocalFile {

  Set<String> names;
  private final Object lock = new Object();
  private Boolean executable;

  public UtilityBox(String name) {
    super(BoxLocator.locate(name));
  }

  /**
   * A size of -1 marks a null name set. Otherwise the strings are rebuilt into a sorted TreeSet,
   * so any duplicates collapse.
   */
  protected UtilityBox(Parcel in) {
    super(in);
    int size = in.readInt();
    if (size != -1) {
      String[] array = new String[size];
      in.readStringArray(array);
      names = new TreeSet<String>(Arrays.asList(array));
    }
    executable = (Boolean) in.readValue(Boolean.class.getClassLoader());
  }

  /**
   * Null means not yet checked. The first caller runs exists() and, only if that is true, the
   * shell executable test; later calls reuse the stored answer.
   */
  @Override
  public boolean canExecute() {
    if (executable == null) {
      synchronized (lock) {
        if (executable == null) {
          executable = exists() && ShellCommands.executableTest.run(path).isSuccessful();
        }
      }
    }
    return executable;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    if (names == null) out.writeInt(-1);
    else {
      out.writeInt(names.size());
      out.writeStringArray(names.toArray(new String[names.size()]));
    }
    out.writeValue(executable);
  }
}
