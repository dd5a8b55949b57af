package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.watcher.DirWatcher;

/**
 * Stand-in SDK: watches folders recursively by comparing snapshots (path, modification time and
 * size of every file) taken at each isDirty call.
 */
public class FileMonitorAdapter {

  /** Each watched folder with its snapshot at the previous look. */
  private final Map<File, Map<String, String>> snapshots = new LinkedHashMap<File, Map<String, String>>();

  /** Watches every file under the folder from now on. */
  public synchronized void addRecursiveDir(File dir) {
    snapshots.put(dir, DirWatcher.snapshot(dir, null));
  }

  public synchronized boolean hasAnyPaths() {
    return !snapshots.isEmpty();
  }

  /** True when a file under the folders was added, changed or removed since the previous call. */
  public synchronized boolean isDirty() {
    boolean dirty = false;
    for (Map.Entry<File, Map<String, String>> e : snapshots.entrySet()) {
      Map<String, String> now = DirWatcher.snapshot(e.getKey(), null);
      dirty |= !now.equals(e.getValue());
      e.setValue(now);
    }
    return dirty;
  }
}
