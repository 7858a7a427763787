package com.valdaza.apps.app.manager.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * AppPermissions provides utility methods for dealing with app permissions. The
 * aim of this class is to make it easier to obtain useful information about
 * permissions, such as labels, descriptions, and its PermissionInfo. The return
 * types from these methods are lists containing a wrapper class called
 * {@link PermInfo} for simpler access.
 */
public class AppPermissions {

  /**
   * Wraps a PermissionInfo and loads its label and description lazily, at most once each, so
   * repeated sorting does not hit the PackageManager again.
   */
  public static final class PermInfo {

    private String description;

    private String label;

    private boolean loadedDescription;

    private boolean loadedLabel;

    public PermissionInfo permissionInfo;

    public String name;

    public PermInfo(PermissionInfo info) {
      permissionInfo = info;
      name = permissionInfo.name;
    }

    public String getDescription(PackageManager pm) {
      if (!loadedDescription) {
        // The flag is set before loading, so a null description is cached too and never retried;
        // callers must accept null.
        loadedDescription = true;
        CharSequence desc = permissionInfo.loadDescription(pm);
        if (desc != null) {
          description = desc.toString();
        }
      }
      return description;
    }

    public String getLabel(PackageManager pm) {
      if (!loadedLabel) {
        // Set before loading so a null label is remembered and the load runs only once.
        loadedLabel = true;
        CharSequence labelCS = permissionInfo.loadLabel(pm);
        if (labelCS != null) {
          label = labelCS.toString();
        }
      }
      return label;
    }
  }

  /**
   * Orders by label ignoring case, falling back to the permission name when no label loads.
   */
  public static final class PermNameComparator implements Comparator<PermInfo> {

    private PackageManager mPackageManager;

    public PermNameComparator(PackageManager pm) {
      mPackageManager = pm;
    }

    public int compare(PermInfo object1, PermInfo object2) {
      String s1, s2;
      s1 = object1.getLabel(mPackageManager);
      s2 = object2.getLabel(mPackageManager);
      if (s1 == null) {
        s1 = object1.name;
      }
      if (s2 == null) {
        s2 = object2.name;
      }
      return s1.compareToIgnoreCase(s2);
    }
  }

  private static final String TAG = "AppPermissions";

  /**
   * Sorts the given list in place by label, then returns a new list grouped dangerous, signature,
   * normal. Only levels exactly equal to these three are kept, so a level with extra flag bits set
   * is dropped from the result.
   */
  public static List<PermInfo> arrangeByProtectionLevel(PackageManager pm, List<PermInfo> list) {
    Collections.sort(list, new PermNameComparator(pm));
    List<PermInfo> arrangedList = new ArrayList<PermInfo>();
    for (PermInfo info : list) {
      if (info.permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
        arrangedList.add(info);
      }
    }
    for (PermInfo info : list) {
      if (info.permissionInfo.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
        arrangedList.add(info);
      }
    }
    for (PermInfo info : list) {
      if (info.permissionInfo.protectionLevel == PermissionInfo.PROTECTION_NORMAL) {
        arrangedList.add(info);
      }
    }
    return arrangedList;
  }

  /**
   * Get a sorted list of known permissions instead of the huge messy list
   * obtained from <code>PackageInfo.requestedPermissions</code>.
   * 
   * @param pm {@link PackageManager}
   * @param pkgInfo {@link PackageInfo}
   * @return a list of known permissions
   */
  public static final List<PermInfo> getKnownPermissions(PackageManager pm, PackageInfo pkgInfo) {
    return getKnownPermissions(pm, pkgInfo.requestedPermissions);
  }

  /**
   * Get a sorted list of known permissions instead of the huge messy list
   * obtained from <code>PackageInfo.requestedPermissions</code>.
   * 
   * @param pm {@link PackageManager}
   * @param permNames an array of strings representing permissions
   * @return a list of known permissions
   */
  public static final List<PermInfo> getKnownPermissions(PackageManager pm, String[] permNames) {
    List<PermInfo> results = new ArrayList<PermInfo>();
    if (permNames == null) {
      return results;
    }
    for (String permName : permNames) {
      PermInfo result = getPermInfo(pm, permName);
      // A permission is "known" only if it resolves and has both a label and a description; this
      // also preloads both so the sort below reads cached values.
      if (result != null && result.getLabel(pm) != null && result.getDescription(pm) != null) {
        results.add(result);
      }
    }
    Collections.sort(results, new PermNameComparator(pm));
    return results;
  }

  /**
   * Returns null when the name is not a defined permission; callers must filter nulls.
   */
  public static final PermInfo getPermInfo(PackageManager pm, String perm) {
    PermInfo result = null;
    try {
      PermissionInfo pmInfo = pm.getPermissionInfo(perm, 0);
      result = new PermInfo(pmInfo);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed getting permission info for " + perm);
    }
    return result;
  }

  /**
   * Retrieves a list of {@link PermInfo} that is alphabetically sorted from
   * <code>PackageInfo.requestedPermissions</code>.
   * 
   * @param pm {@link PackageManager}
   * @param pkgInfo {@link PackageInfo} of an app
   * @return a list of permissions information
   */
  public static final List<PermInfo> getPermInfoList(PackageManager pm, PackageInfo pkgInfo) {
    return getPermInfoList(pm, pkgInfo.requestedPermissions);
  }

  /**
   * Retrieves a list of {@link PermInfo} that is alphabetically sorted.
   * 
   * @param pm {@link PackageManager}
   * @param permNames an array of permissions names
   * @return a list of permissions information
   */
  public static final List<PermInfo> getPermInfoList(PackageManager pm, String[] permNames) {
    List<PermInfo> results = new ArrayList<PermInfo>();
    if (permNames == null) {
      return results;
    }
    // Unlike getKnownPermissions, permissions without a label or description are kept here.
    for (String name : permNames) {
      PermInfo pmInfo = getPermInfo(pm, name);
      if (pmInfo != null) {
        results.add(pmInfo);
      }
    }
    Collections.sort(results, new PermNameComparator(pm));
    return results;
  }
}
