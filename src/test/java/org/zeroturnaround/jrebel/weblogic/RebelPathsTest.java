package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;
import org.zeroturnaround.jrebel.weblogic.utils.jars.JrVirtualJarFile;

/** WeblogicUtil.getRebelPaths: which folders a scan reads, in which order, each with which filter. */
public class RebelPathsTest {

  @TempDir
  File dir;
  File ws;
  File classes;

  /** A workspace that holds A and old/B, named with old/** excluded by the rebel.xml of a classes folder. */
  @BeforeEach
  public void workspace() throws Exception {
    // Canonical because getPaths() is compared with File.equals, which compares path strings, and
    // rebel.xml names ws absolutely.
    ws = new File(dir, "ws").getCanonicalFile();
    classes = new File(dir, "war/WEB-INF/classes");
    // Empty files suffice, since only the names pass through the filters.
    ServerRun.write(new File(ws, "com/A.class"), "");
    ServerRun.write(new File(ws, "com/old/B.class"), "");
    ServerRun.write(new File(classes, "rebel.xml"),
        "<application><classpath><dir name=\"" + ws + "\"><exclude name=\"com/old/**\"/></dir></classpath></application>");
  }

  /** The workspace comes first; the deployed copy then serves only what the workspace lacks or excludes. */
  @Test
  public void workspaceFirstThenWhatItLacksOrExcludes() {
    // With flags false and true, classes follows ws, filtered to the complement of the workspace
    // filter.
    FilteredRebelPaths paths = WeblogicUtil.getRebelPaths(new File[] {classes}, false, true);
    assertArrayEquals(new File[] {ws, classes}, paths.getPaths());
    PathFilter workspace = paths.getFilter(ws);
    PathFilter deployed = paths.getFilter(classes);
    assertTrue(workspace.accept("com/A.class"));
    assertFalse(workspace.accept("com/old/B.class"));
    // Each class is served from one place only: what the workspace accepts, the deployed copy
    // rejects.
    assertFalse(deployed.accept("com/A.class"));
    assertTrue(deployed.accept("com/old/B.class"));
    // The deployed copy also accepts names that exist in neither folder, such as com/C.class.
    assertTrue(deployed.accept("com/C.class"));
  }

  /** Kept, the original path follows the workspace unfiltered; not kept and not asked for, it is left out. */
  @Test
  public void originalPathKeptWholeOrLeftOut() {
    FilteredRebelPaths kept = WeblogicUtil.getRebelPaths(new File[] {classes}, true, false);
    assertArrayEquals(new File[] {ws, classes}, kept.getPaths());
    // A null filter means the path is read unfiltered.
    assertNull(kept.getFilter(classes));
    assertArrayEquals(new File[] {ws}, WeblogicUtil.getRebelPaths(new File[] {classes}, false, false).getPaths());
  }

  /** A jar's own filter narrows the workspace too, and the original root is then left out. */
  @Test
  public void virtualJarFilterNarrowsTheWorkspace() {
    // Rejects every path ending in "A.class".
    final PathFilter noA = path -> !path.endsWith("A.class");
    // Only jrGetFilter answers; every other method of the proxy returns null.
    Object vjf = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JrVirtualJarFile.class},
        (proxy, method, args) -> method.getName().equals("jrGetFilter") ? noA : null);
    FilteredRebelPaths paths = WeblogicUtil.getRebelPaths(vjf, new File[] {classes}, false, true);
    // A jar filter drops the classes folder even though the third flag is true.
    assertArrayEquals(new File[] {ws}, paths.getPaths());
    assertFalse(paths.getFilter(ws).accept("com/A.class"));
    // The rebel.xml exclude still applies alongside the jar's filter.
    assertFalse(paths.getFilter(ws).accept("com/old/B.class"));
    assertTrue(paths.getFilter(ws).accept("com/C.class"));
  }

  /** A WAR folder without rebel.xml adds its WEB-INF/classes ahead of itself. */
  @Test
  public void warWithoutRebelXmlAddsItsClassesFolder() {
    File war = new File(dir, "plain");
    new File(war, "WEB-INF/classes").mkdirs();
    // WEB-INF/classes comes before the WAR folder itself.
    assertArrayEquals(new File[] {new File(war, "WEB-INF/classes"), war}, WeblogicUtil.getRebelPaths(new File[] {war}, false, true).getPaths());
  }
}
