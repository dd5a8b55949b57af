package org.zeroturnaround.jrebel.weblogic.jee.inject;

/**
 * Added to web component contributors so a reloaded class is contributed and injected again.
 */
public interface JrWebComponentContributor {
  /**
   * Called for a reloaded class; contributes it anew and injects again.
   */
  public void jrContribute(Class<?> klass);

  /**
   * True if instances of klass are components of this contributor.
   */
  public boolean isComponentClass(Class<?> klass);
}
