package org.zeroturnaround.javarebel.weblogic;

/**
 * A zip entry class source.
 */
public interface JrZipSource extends JrSource {
}
