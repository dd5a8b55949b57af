package org.zeroturnaround.javarebel.weblogic;

/**
 * A file class source whose bytes can come from the shared bytecode cache.
 */
public interface JrFileSource extends JrSource {

  /**
   * Returns the file's bytes, read through the shared bytecode cache.
   */
  public byte[] getBytesUsingCache();
}
