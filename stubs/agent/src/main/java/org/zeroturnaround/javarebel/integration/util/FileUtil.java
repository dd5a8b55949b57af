package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in SDK: file helpers. */
public class FileUtil {

  /**
   * The given directories in their order, without those that lie inside another given one and
   * without repeats (compared by absolute normalized path).
   */
  public static Collection<File> getUniqueParentDirs(Collection<File> dirs) {
    List<File> files = new ArrayList<File>(dirs);
    List<Path> paths = new ArrayList<Path>();
    for (File f : files) {
      paths.add(f.toPath().toAbsolutePath().normalize());
    }
    List<File> result = new ArrayList<File>();
    for (int i = 0; i < files.size(); i++) {
      boolean covered = false;
      for (int j = 0; j < files.size() && !covered; j++) {
        Path pi = paths.get(i), pj = paths.get(j);
        covered = j != i && pi.startsWith(pj) && (!pi.equals(pj) || j < i);
      }
      if (!covered) {
        result.add(files.get(i));
      }
    }
    return result;
  }
}
