package org.zeroturnaround.javarebel.watcher;

/** Stand-in SDK: accepts class files. */
public class ClassFilePathFilter implements PathFilter {

  public static final PathFilter INSTANCE = new ClassFilePathFilter();

  private ClassFilePathFilter() {
  }

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
