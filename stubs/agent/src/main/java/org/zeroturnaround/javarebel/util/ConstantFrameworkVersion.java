package org.zeroturnaround.javarebel.util;

/** Stand-in SDK: a framework version known up front. */
public class ConstantFrameworkVersion implements FrameworkVersion {

  private final String version;

  public ConstantFrameworkVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
