package org.zeroturnaround.javarebel;

import java.io.File;

/** Stand-in SDK: a workspace folder that a rebel.xml names, with its include and exclude rules. */
public interface RebelSource {
  File getDir();

  /** True when the relative path (such as com/a/B.class) is served from this folder. */
  boolean acceptPath(String path);
}
