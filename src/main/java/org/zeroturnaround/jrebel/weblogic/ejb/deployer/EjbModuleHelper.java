package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;

/**
 * Watchers for the class files of an EJB module, so only changed classes are scanned again.
 */
public class EjbModuleHelper {

  /**
   * One watcher per folder the module's classes are read from (the same paths the EJB jar gets),
   * each with its own filter. Paths come relative to the folder, in the form of jar entries.
   */
  public static DirWatcher[] createDirWatchers(File[] roots) {
    // Each returned path may carry its own filter.
    FilteredRebelPaths paths = WeblogicUtil.getRebelPaths(roots, false, true);
    List<DirWatcher> watchers = new ArrayList<DirWatcher>();
    for (File dir : paths.getPaths()) {
      // Only directories get a watcher; jar files and missing paths are skipped.
      if (dir.isDirectory()) {
        PathFilter filter = paths.getFilter(dir);
        // Class files only; a path's own filter narrows that further and never replaces it.
        watchers.add(DirWatcher.make(dir, filter != null ? MultiPathFilter.make(ClassFilePathFilter.INSTANCE, filter) : ClassFilePathFilter.INSTANCE));
      }
    }
    // Empty when no path is a directory.
    return watchers.toArray(new DirWatcher[watchers.size()]);
  }

}
