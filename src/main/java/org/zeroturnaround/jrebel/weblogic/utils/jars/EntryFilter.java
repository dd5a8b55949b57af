package org.zeroturnaround.jrebel.weblogic.utils.jars;

import java.util.zip.ZipEntry;

/**
 * Decides which archive entries are visible.
 */
public interface EntryFilter {
  /**
   * True keeps the entry visible; false hides it.
   */
  public boolean allow(ZipEntry e);
}
