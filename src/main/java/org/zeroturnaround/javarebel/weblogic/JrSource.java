package org.zeroturnaround.javarebel.weblogic;

/**
 * A server class source that knows its path inside its code base.
 */
public interface JrSource {

  /**
   * The path below the code base, starting with "/".
   */
  public String jrGetRelativePath();
}
