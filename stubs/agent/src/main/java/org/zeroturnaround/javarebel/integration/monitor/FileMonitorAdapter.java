package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in SDK: watches folders recursively by comparing snapshots (path, modification time and
 * size of every file) taken at each isDirty call.
 */
public class FileMonitorAdapter {

  private final List<File> dirs = new ArrayList<File>();
  private Map<String, String> snapshot = new HashMap<String, String>();

  /** Watches every file under the folder from now on. */
  public synchronized void addRecursiveDir(File dir) {
    dirs.add(dir);
    scan(dir, snapshot);
  }

  public synchronized boolean hasAnyPaths() {
    return !dirs.isEmpty();
  }

  /** True when a file under the folders was added, changed or removed since the previous call. */
  public synchronized boolean isDirty() {
    Map<String, String> now = new HashMap<String, String>();
    for (File dir : dirs) {
      scan(dir, now);
    }
    boolean dirty = !now.equals(snapshot);
    snapshot = now;
    return dirty;
  }

  private static void scan(File dir, Map<String, String> into) {
    if (!dir.isDirectory()) {
      return;
    }
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      files.forEach(p -> {
        try {
          BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
          if (a.isRegularFile()) {
            into.put(p.toString(), a.lastModifiedTime().to(TimeUnit.NANOSECONDS) + "/" + a.size());
          }
        } catch (IOException e) {
          // removed while walking: not part of the snapshot
        }
      });
    } catch (IOException | UncheckedIOException e) {
      // the folder went away while walking: what was seen is kept
    }
  }
}
