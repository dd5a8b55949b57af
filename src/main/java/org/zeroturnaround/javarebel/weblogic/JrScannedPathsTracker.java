package org.zeroturnaround.javarebel.weblogic;

/**
 * Remembers the paths already scanned by one class-info scan, which may run in parallel tasks.
 */
public interface JrScannedPathsTracker {

  /**
   * True only the first time a path is asked for.
   */
  public boolean jrShouldScan(String path);
}
