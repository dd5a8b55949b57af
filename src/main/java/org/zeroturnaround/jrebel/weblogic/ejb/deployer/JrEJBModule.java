package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEModule;

/**
 * Added to EJB modules so the reloader can re-read their descriptors.
 */
public interface JrEJBModule {

  JrEJBDeployer getJrDeployer();

  /**
   * Returns true when the module's descriptors were read again.
   */
  boolean jrInitEJBModule();

  /**
   * Registers a WSEE module that is handled again when this EJB module is reinitialized.
   */
  void addJrDependencyEJB(JrWSEEModule module);

}
