/*
 * Wraps an iterator of ZipEntry objects and yields only those whose names the filter accepts.
 * hasNext pulls from the underlying iterator until one entry is accepted and holds it in
 * nextEntry. next then hands that entry out and clears the slot.
 */
package org.zeroturnaround.jrebel.weblogic.utils.jars;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.watcher.PathFilter;

/**
 * Iterator which skips any entries which are not accepted by provided filter;
 * skipped entries are consumed from the original iterator.
 */
public class FilteringIterator implements Iterator<Object> {

  private final Iterator<Object> original;

  private final PathFilter filter;

  private volatile ZipEntry nextEntry;

  public FilteringIterator(Iterator<Object> original, PathFilter filter) {
    this.original = original;
    this.filter = filter;
  }

  public boolean hasNext() {
    if(nextEntry == null) {
      while(nextEntry == null && original.hasNext()) {
        // Each element is cast to ZipEntry, so an element of any other type fails with
        // ClassCastException.
        ZipEntry candidate = (ZipEntry) original.next();
        if(filter.accept(candidate.getName())) {
          nextEntry = candidate;
        }
      }
    }

    return nextEntry != null;
  }

  public Object next() {
    // next works without a prior hasNext call, and it throws NoSuchElementException once no
    // accepted entry remains.
    if(nextEntry == null) hasNext();
    ZipEntry entry = nextEntry;
    nextEntry = null;

    if(entry == null) {
      throw new NoSuchElementException();
    } else {
      return entry;
    }
  }

  public void remove() {}
}
