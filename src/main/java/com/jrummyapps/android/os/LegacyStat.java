package com.jrummyapps.android.os;

import java.lang.reflect.Field;

/**
 * lstat before API 21, where the platform keeps it in libcore.io.Libcore.os.
 */
class LegacyStat {

  /**
   * Returns the platform's StructStat for the path, or throws what the platform call throws.
   */
  static Object lstat(String path) throws Exception {
    Class<?> libcore = Class.forName("libcore.io.Libcore");
    Field os = libcore.getDeclaredField("os");
    os.setAccessible(true);
    // os is a static field, so get takes null as the receiver.
    Object posix = os.get(null);
    // A failure inside lstat reaches the caller wrapped in an InvocationTargetException.
    return posix.getClass().getMethod("lstat", String.class).invoke(posix, path);
  }
}
