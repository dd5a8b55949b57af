package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to EJB 3 session bean infos; the deployer calls it for each bean on reinitialization.
 */
public interface JrEjb3SessionBeanInfoImpl {

  /**
   * Returns true when the bean info was marked dirty and has been rebuilt.
   */
  boolean jrReinitializeSBI();

}
