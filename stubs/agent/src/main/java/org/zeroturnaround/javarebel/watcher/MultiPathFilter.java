package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.List;

/** Stand-in SDK: accepts a path that all of its filters accept. */
public class MultiPathFilter implements PathFilter {

  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter[] filters) {
    this.filters = filters;
  }

  /** Null filters are left out; with none left, every path is accepted. */
  public static PathFilter make(PathFilter... filters) {
    List<PathFilter> list = new ArrayList<PathFilter>();
    for (PathFilter f : filters) {
      if (f != null) {
        list.add(f);
      }
    }
    return new MultiPathFilter(list.toArray(new PathFilter[0]));
  }

  public boolean accept(String path) {
    for (PathFilter f : filters) {
      if (!f.accept(path)) {
        return false;
      }
    }
    return true;
  }
}
