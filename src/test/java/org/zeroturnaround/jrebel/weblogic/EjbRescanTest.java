/*
 * Writes class files into a workspace named by an EJB module's rebel.xml and into the module
 * folder itself. It then checks which of them the module's directory watchers report as added or
 * changed, and that the rescan filter accepts only the paths it was given.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbModuleHelper;
import org.zeroturnaround.jrebel.weblogic.utils.jars.ClassEntryFilter;

/** What an EJB module rescans: the class files changed in its folders, and only those. */
public class EjbRescanTest {

  @TempDir
  File dir;

  /** Watched are the workspace (less its excluded packages) and what the module itself holds outside it. */
  @Test
  public void watchersReportChangedClassFilesOfTheModulesFolders() throws Exception {
    File ws = new File(dir, "ws").getCanonicalFile();
    File ejb = new File(dir, "ejb");
    ServerRun.write(new File(ejb, "rebel.xml"), "<application><classpath><dir name=\"" + ws + "\"><exclude name=\"com/old/**\"/></dir></classpath></application>");
    ServerRun.write(new File(ws, "com/A.class"), "a");
    // Two watchers: one for the workspace and one for the module folder outside it.
    DirWatcher[] watchers = EjbModuleHelper.createDirWatchers(new File[] {ejb});
    assertEquals(2, watchers.length);
    ServerRun.write(new File(ws, "com/A.class"), "a2");
    ServerRun.write(new File(ws, "com/B.class"), "b");
    ServerRun.write(new File(ws, "com/old/C.class"), "c");
    // notes.txt is not a class file, and ws/com/old/C.class is excluded, so neither shows up in
    // the expected set.
    ServerRun.write(new File(ws, "com/notes.txt"), "n");
    // The exclusion belongs to the workspace entry, so com/old/C.class in the module folder itself
    // is still reported.
    ServerRun.write(new File(ejb, "com/old/C.class"), "c");
    ServerRun.write(new File(ejb, "com/A.class"), "a");
    Set<String> changed = new HashSet<String>();
    for (DirWatcher w : watchers) {
      changed.addAll(w.getAddedOrChangedPaths());
    }
    assertEquals(new HashSet<String>(Arrays.asList("com/A.class", "com/B.class", "com/old/C.class")), changed);
    // Asking the first watcher again after the loop gives an empty list.
    assertTrue(watchers[0].getAddedOrChangedPaths().isEmpty());
  }

  @Test
  public void rescanFilterAcceptsOnlyTheChangedClasses() {
    // The filter is built from one changed path and accepts that path only.
    ClassEntryFilter filter = new ClassEntryFilter(Collections.singleton("com/B.class"));
    assertTrue(filter.accept("com/B.class"));
    assertFalse(filter.accept("com/A.class"));
  }
}
