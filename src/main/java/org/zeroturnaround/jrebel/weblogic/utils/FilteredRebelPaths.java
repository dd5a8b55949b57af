/*
 * Maps directories to the path filters that apply to them, keeping insertion order so that
 * getPaths lists directories in the order they were first added.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.watcher.PathFilter;

/**
 * Holds calculated filtered rebel.xml paths pre-mapped to their PathFilter's.
 */
public class FilteredRebelPaths {

  private static final Logger log = LoggerFactory.getLogger("WebLogic");

  private final Map<File, PathFilter> filters = new LinkedHashMap<File, PathFilter>();

  /**
   * A repeated directory triggers a warning and has its filter replaced, but it keeps its original
   * position in the order.
   */
  public void addEntry(File dir, PathFilter filter) {
    if (filters.containsKey(dir)) {
      log.warn("duplicate filtered path mapping: " + dir);
    }
    filters.put(dir, filter);
  }

  public File[] getPaths() {
    return filters.keySet().toArray(new File[]{});
  }

  /**
   * Returns null for a directory that was never added.
   */
  public PathFilter getFilter(File dir) {
    return filters.get(dir);
  }

}
