package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in SDK: widens a set of classes with every interface they extend or implement. */
public class ReloaderUtil {

  /** The given classes (nulls skipped) plus all their super-interfaces, recursively. */
  public static Set<Class<?>> withParentInterfaces(Collection<?> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Object c : classes) {
      if (c != null) {
        add((Class<?>) c, result);
      }
    }
    return result;
  }

  public static Collection<Class<?>> withParentInterfaces(Class<?> klass) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    add(klass, result);
    return result;
  }

  private static void add(Class<?> c, Set<Class<?>> result) {
    if (result.add(c)) {
      for (Class<?> i : c.getInterfaces()) {
        add(i, result);
      }
    }
  }
}
