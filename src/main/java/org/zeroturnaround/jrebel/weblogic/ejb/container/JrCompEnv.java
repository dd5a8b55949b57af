/*
 * Declares one no-argument callback, jrInitEnv, for patched classes.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

public interface JrCompEnv {
  void jrInitEnv();
}
