/*
 * Holds the lstat result for one path as immutable public fields, and can be passed through a
 * Parcel. lstat picks its source by platform level. On API 21 and above it copies from
 * android.system.Os.lstat; below that it copies by reflection from whatever LegacyStat.lstat
 * returns. Either way, any failure yields null rather than an exception. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order and width.
 */
package com.jrummyapps.android.os;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.system.Os;

import java.lang.reflect.Field;

public class StructStat implements Parcelable {

  public final long st_dev;
  public final long st_ino;
  public final int st_mode;
  public final long st_nlink;
  public final int st_uid;
  public final int st_gid;
  public final long st_rdev;
  public final long st_size;
  public final long st_atime;
  public final long st_mtime;
  public final long st_ctime;
  public final long st_blksize;
  public final long st_blocks;

  /**
   * Reads in exactly the order and widths that writeToParcel writes: st_mode, st_uid and st_gid as
   * ints, all others as longs. Reordering either side silently shifts every later field.
   */
  StructStat(Parcel in) {
    st_dev = in.readLong();
    st_ino = in.readLong();
    st_mode = in.readInt();
    st_nlink = in.readLong();
    st_uid = in.readInt();
    st_gid = in.readInt();
    st_rdev = in.readLong();
    st_size = in.readLong();
    st_atime = in.readLong();
    st_mtime = in.readLong();
    st_ctime = in.readLong();
    st_blksize = in.readLong();
    st_blocks = in.readLong();
  }

  /**
   * Copies the platform struct directly, field by field, and is only reached from the API 21
   * branch of lstat.
   */
  @TargetApi(21)
  private StructStat(android.system.StructStat stat) {
    st_dev = stat.st_dev;
    st_ino = stat.st_ino;
    st_mode = stat.st_mode;
    st_nlink = stat.st_nlink;
    st_uid = stat.st_uid;
    st_gid = stat.st_gid;
    st_rdev = stat.st_rdev;
    st_size = stat.st_size;
    st_atime = stat.st_atime;
    st_mtime = stat.st_mtime;
    st_ctime = stat.st_ctime;
    st_blksize = stat.st_blksize;
    st_blocks = stat.st_blocks;
  }

  /**
   * Looks up each field by name on the runtime class of stat, so the object only needs public
   * fields named like the platform struct. A missing or mistyped field surfaces as a
   * RuntimeException from the helpers, which lstat swallows.
   */
  private StructStat(Object stat) {
    Class<?> clazz = stat.getClass();
    st_dev = getLongField(clazz, "st_dev", stat);
    st_ino = getLongField(clazz, "st_ino", stat);
    st_mode = getIntField(clazz, "st_mode", stat);
    st_nlink = getLongField(clazz, "st_nlink", stat);
    st_uid = getIntField(clazz, "st_uid", stat);
    st_gid = getIntField(clazz, "st_gid", stat);
    st_rdev = getLongField(clazz, "st_rdev", stat);
    st_size = getLongField(clazz, "st_size", stat);
    st_atime = getLongField(clazz, "st_atime", stat);
    st_mtime = getLongField(clazz, "st_mtime", stat);
    st_ctime = getLongField(clazz, "st_ctime", stat);
    st_blksize = getLongField(clazz, "st_blksize", stat);
    st_blocks = getLongField(clazz, "st_blocks", stat);
  }

  /**
   * Uses getField, which only resolves public fields (inherited ones included), and getLong, which
   * also accepts narrower integer fields by widening. Every reflection failure is rethrown
   * unchecked.
   */
  private static long getLongField(Class<?> clazz, String field, Object stat) {
    try {
      Field f = clazz.getField(field);
      if (!f.isAccessible()) f.setAccessible(true);
      return f.getLong(stat);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static int getIntField(Class<?> clazz, String field, Object stat) {
    try {
      Field f = clazz.getField(field);
      if (!f.isAccessible()) f.setAccessible(true);
      return f.getInt(stat);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when the underlying call throws or returns null, for example for a missing path,
   * so callers must check for null instead of catching.
   */
  public static StructStat lstat(String path) {
    if (Build.VERSION.SDK_INT >= 21) {
      StructStat stat = null;
      try {
        android.system.StructStat linux = Os.lstat(path);
        if (linux != null) stat = new StructStat(linux);
      } catch (Exception ignored) {
      }
      return stat;
    } else {
      StructStat stat = null;
      try {
        Object posix = LegacyStat.lstat(path);
        if (posix != null) stat = new StructStat(posix);
      } catch (Exception ignored) {
      }
      return stat;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "StructStat{" +
        "st_atime=" + st_atime +
        ", st_blksize=" + st_blksize +
        ", st_blocks=" + st_blocks +
        ", st_ctime=" + st_ctime +
        ", st_dev=" + st_dev +
        ", st_gid=" + st_gid +
        ", st_ino=" + st_ino +
        ", st_mode=" + st_mode +
        ", st_mtime=" + st_mtime +
        ", st_nlink=" + st_nlink +
        ", st_rdev=" + st_rdev +
        ", st_size=" + st_size +
        ", st_uid=" + st_uid +
        '}';
  }

  /**
   * Field order here defines the Parcel layout that the Parcel constructor reads back.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(st_dev);
    out.writeLong(st_ino);
    out.writeInt(st_mode);
    out.writeLong(st_nlink);
    out.writeInt(st_uid);
    out.writeInt(st_gid);
    out.writeLong(st_rdev);
    out.writeLong(st_size);
    out.writeLong(st_atime);
    out.writeLong(st_mtime);
    out.writeLong(st_ctime);
    out.writeLong(st_blksize);
    out.writeLong(st_blocks);
  }

  public static final Creator<StructStat> CREATOR = new Creator<StructStat>() {
    @Override
    public StructStat createFromParcel(Parcel in) {
      return new StructStat(in);
    }

    @Override
    public StructStat[] newArray(int size) {
      return new StructStat[size];
    }
  };

}
