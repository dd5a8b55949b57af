package org.zeroturnaround.javarebel.util;

/** Stand-in SDK: the version of a framework that a plug-in found. */
public interface FrameworkVersion {
  String getVersion();
}
