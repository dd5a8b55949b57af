package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in SDK: finds the files under a folder that were added or changed between two looks.
 * Paths are relative to the folder with '/' separators (com/a/B.class), the form that jar entries
 * and RebelSource.acceptPath use; only files the filter accepts are watched.
 */
public class DirWatcher {

  private final File dir;
  private final PathFilter filter;
  /** relative path -> modification time and size */
  private Map<String, String> snapshot;

  private DirWatcher(File dir, PathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.snapshot = scan();
  }

  /** Takes the first snapshot now. A null filter accepts every file. */
  public static DirWatcher make(File dir, PathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  /** The paths added or changed since the previous snapshot (make or the previous call); takes a new one. */
  public synchronized Set<String> getAddedOrChangedPaths() {
    Map<String, String> now = scan();
    Set<String> result = new LinkedHashSet<String>();
    for (Map.Entry<String, String> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) {
        result.add(e.getKey());
      }
    }
    snapshot = now;
    return result;
  }

  private Map<String, String> scan() {
    final Map<String, String> result = new HashMap<String, String>();
    if (!dir.isDirectory()) {
      return result;
    }
    final Path root = dir.toPath();
    try (Stream<Path> files = Files.walk(root)) {
      files.forEach(p -> {
        try {
          BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
          String path = root.relativize(p).toString().replace(File.separatorChar, '/');
          if (a.isRegularFile() && (filter == null || filter.accept(path))) {
            result.put(path, a.lastModifiedTime().to(TimeUnit.NANOSECONDS) + "/" + a.size());
          }
        } catch (IOException e) {
          // removed while walking: not part of the snapshot
        }
      });
    } catch (IOException | UncheckedIOException e) {
      // the folder went away while walking: what was seen is kept
    }
    return result;
  }

  public String toString() {
    return "DirWatcher(" + dir + ")";
  }
}
