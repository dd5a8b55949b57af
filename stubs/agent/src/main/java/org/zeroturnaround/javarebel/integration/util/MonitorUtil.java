package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in SDK: named re-entrant monitors of the current thread. A name is active on a thread
 * between enter and the matching exit on that same thread; other threads do not see it.
 */
public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String name) {
    DEPTHS.get().merge(name, 1, Integer::sum);
  }

  /** Ends one enter; an exit without an enter is ignored. */
  public static void exit(String name) {
    Map<String, Integer> depths = DEPTHS.get();
    Integer depth = depths.get(name);
    if (depth == null || depth <= 1) {
      depths.remove(name);
    } else {
      depths.put(name, depth - 1);
    }
  }

  public static boolean isActive(String name) {
    return DEPTHS.get().containsKey(name);
  }
}
