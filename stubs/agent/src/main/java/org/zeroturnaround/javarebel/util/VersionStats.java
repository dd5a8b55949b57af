package org.zeroturnaround.javarebel.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

/** Stand-in SDK: reports that a framework is in use; each name and version is logged once per JVM. */
public class VersionStats {

  private static final Set<String> REPORTED = Collections.synchronizedSet(new HashSet<String>());

  private final String name;
  private final FrameworkVersion version;

  public VersionStats(String name, FrameworkVersion version) {
    this.name = name;
    this.version = version;
  }

  public void report() {
    String v = version == null ? null : version.getVersion();
    if (REPORTED.add(name + " " + v)) {
      LoggerFactory.getInstance().info("Framework in use: {} {}", name, v);
    }
  }
}
