package org.zeroturnaround.jrebel.weblogic.jndi;

/**
 * Added to the portable JNDI binder so the environment builder can keep its bound values readable
 * while the names are bound again.
 */
public interface JrJNDIBinder {

  /**
   * Called before the names are bound again; jrReleaseStoredValues follows afterwards.
   */
  void jrStoreOldBoundedValues();

  void jrReleaseStoredValues();

}
