package org.zeroturnaround.jrebel.weblogic.rmi;

/**
 * Added to the stub info so stub generation knows the class its stub is made for.
 */
public interface JrReinitializable {
  /**
   * Null until a class is recorded.
   */
  public Class<?> jrSourceClass();

  /**
   * A null class is ignored.
   */
  public void setJrSourceClass(Class<?> klass);
}
