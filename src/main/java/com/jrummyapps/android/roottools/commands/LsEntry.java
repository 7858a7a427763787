/*
 * Immutable description of one directory entry, as produced from an ls listing, that can be sent
 * through a Parcel. Instances come from LsEntryBuilder, whose setters each store one value and
 * return the builder for chaining; build copies those values into final fields. getUid and getGid
 * turn the owner and group text into numeric ids. The Parcel constructor must mirror writeToParcel
 * field by field.
 */
package com.jrummyapps.android.roottools.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class LsEntry implements Parcelable {

  public final String name;
  public final String permissions;
  public final String target;
  public final String context;
  public final String owner;
  public final String group;
  public final long size;
  public final long blocks;
  public final long lastModified;
  public final int mode;
  public final boolean directory;
  public final boolean symlink;
  public final char type;

  /**
   * Any builder value that was never set arrives as null, 0, false or the zero char.
   */
  LsEntry(LsEntryBuilder builder) {
    name = builder.name;
    permissions = builder.permissions;
    target = builder.target;
    context = builder.context;
    owner = builder.owner;
    group = builder.group;
    size = builder.size;
    blocks = builder.blocks;
    lastModified = builder.lastModified;
    mode = builder.mode;
    directory = builder.directory;
    symlink = builder.symlink;
    type = builder.type;
  }

  LsEntry(Parcel in) {
    name = in.readString();
    permissions = in.readString();
    target = in.readString();
    context = in.readString();
    owner = in.readString();
    group = in.readString();
    size = in.readLong();
    blocks = in.readLong();
    lastModified = in.readLong();
    mode = in.readInt();
    directory = in.readByte() != 0;
    symlink = in.readByte() != 0;
    // The char type is written as an int, so it is narrowed back here.
    type = (char) in.readInt();
  }

  public static LsEntryBuilder builder() {
    return new LsEntryBuilder();
  }

  /**
   * A numeric owner is used as is, e.g. "1000" gives 1000. Otherwise the name is looked up with
   * Process.getUidForName, and a name it cannot resolve (-1) becomes 0. A null owner also fails
   * parseInt and takes the lookup path.
   */
  public int getUid() {
    int uid;
    try {
      uid = Integer.parseInt(owner);
    } catch (NumberFormatException ignored) {
      uid = android.os.Process.getUidForName(owner);
      if (uid == -1) uid = 0;
    }
    return uid;
  }

  /**
   * Follows the same rules as getUid for the group text: numeric text is parsed directly,
   * otherwise getGidForName is used, with -1 mapped to 0.
   */
  public int getGid() {
    int gid;
    try {
      gid = Integer.parseInt(group);
    } catch (NumberFormatException ignored) {
      gid = android.os.Process.getGidForName(group);
      if (gid == -1) gid = 0;
    }
    return gid;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Shows only the name; the other fields are left out.
   */
  @Override
  public String toString() {
    return name;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(name);
    out.writeString(permissions);
    out.writeString(target);
    out.writeString(context);
    out.writeString(owner);
    out.writeString(group);
    out.writeLong(size);
    out.writeLong(blocks);
    out.writeLong(lastModified);
    out.writeInt(mode);
    out.writeByte((byte) (directory ? 1 : 0));
    out.writeByte((byte) (symlink ? 1 : 0));
    out.writeInt(type);
  }

  public static final Creator<LsEntry> CREATOR = new Creator<LsEntry>() {
    @Override
    public LsEntry createFromParcel(Parcel in) {
      return new LsEntry(in);
    }

    @Override
    public LsEntry[] newArray(int size) {
      return new LsEntry[size];
    }
  };

  /**
   * Mutable collector of entry values; its package-private constructor means outside code obtains
   * one through LsEntry.builder(). Setters can be called in any order and repeatedly, with the
   * last value winning. build can be called more than once, each call producing a new LsEntry from
   * the current values.
   */
  public static final class LsEntryBuilder {

    String name;
    String permissions;
    String target;
    String context;
    String owner;
    String group;
    long size;
    long blocks;
    long lastModified;
    int mode;
    boolean directory;
    boolean symlink;
    char type;

    LsEntryBuilder() {
    }

    public LsEntryBuilder setType(char type) {
      this.type = type;
      return this;
    }

    public LsEntryBuilder setMode(int mode) {
      this.mode = mode;
      return this;
    }

    public LsEntryBuilder setSize(long size) {
      this.size = size;
      return this;
    }

    public LsEntryBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public LsEntryBuilder setDirectory(boolean directory) {
      this.directory = directory;
      return this;
    }

    public LsEntry build() {
      return new LsEntry(this);
    }

    public LsEntryBuilder setBlocks(long blocks) {
      this.blocks = blocks;
      return this;
    }

    public LsEntryBuilder setPermissions(String permissions) {
      this.permissions = permissions;
      return this;
    }

    public LsEntryBuilder setSymlink(boolean symlink) {
      this.symlink = symlink;
      return this;
    }

    public LsEntryBuilder setLastModified(long lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public LsEntryBuilder setTarget(String target) {
      this.target = target;
      return this;
    }

    public LsEntryBuilder setContext(String context) {
      this.context = context;
      return this;
    }

    public LsEntryBuilder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public LsEntryBuilder setGroup(String group) {
      this.group = group;
      return this;
    }
  }
}
