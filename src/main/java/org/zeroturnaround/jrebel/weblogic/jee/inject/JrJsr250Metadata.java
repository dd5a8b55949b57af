package org.zeroturnaround.jrebel.weblogic.jee.inject;

/**
 * Added to injection metadata so the recorded live instances can be injected again.
 */
public interface JrJsr250Metadata {
  /**
   * Does nothing unless the component class is klass or a subtype of it.
   */
  public void jrReinjectInstances(Class<?> klass);

  /**
   * Empties the lifecycle callbacks so they can be collected again.
   */
  public void jrClear();
}
