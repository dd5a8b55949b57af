package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

/** Stand-in SDK: accepts the relative paths that a rebel.xml folder serves (its include and exclude rules). */
public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String path) {
    return source.acceptPath(path);
  }

  public String toString() {
    return "RebelSourcePathFilter(" + source.getDir() + ")";
  }
}
