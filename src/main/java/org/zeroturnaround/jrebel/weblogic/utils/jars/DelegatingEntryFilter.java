/*
 * Adapts a path filter to zip entries, letting an entry through only when the filter accepts the
 * entry's full name.
 */
package org.zeroturnaround.jrebel.weblogic.utils.jars;

import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.watcher.PathFilter;

public class DelegatingEntryFilter implements EntryFilter {
  private final PathFilter delegate;

  public DelegatingEntryFilter(PathFilter filter) {
    this.delegate = filter;
  }

  @Override
  public boolean allow(ZipEntry e) {
    // Directory entry names keep their trailing slash when passed on.
    return this.delegate.accept(e.getName());
  }

}
