package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;

/** Stand-in SDK: small helpers for class loaders and log messages. */
public class MiscUtil {

  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /** What Object.toString would give, "class@hash", even when the class overrides toString. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }

  public static String toString(Collection<?> c) {
    return String.valueOf(c);
  }
}
