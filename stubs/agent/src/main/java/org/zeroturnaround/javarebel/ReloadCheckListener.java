package org.zeroturnaround.javarebel;

/** Stand-in SDK: told before the agent checks whether a class changed. */
public interface ReloadCheckListener {
  void beforeCheck(ClassLoader cl, String className);
}
