package org.zeroturnaround.javarebel.watcher;

/** Stand-in SDK: accepts or rejects a relative path with '/' separators, such as com/a/B.class. */
public interface PathFilter {
  boolean accept(String path);
}
