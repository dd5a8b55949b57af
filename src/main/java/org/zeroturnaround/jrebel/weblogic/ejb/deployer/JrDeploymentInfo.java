package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to the EJB deployment info so its settings can be rebuilt from the descriptor.
 */
public interface JrDeploymentInfo {

  /**
   * Loader of the deployment whose settings are rebuilt.
   */
  ClassLoader getJrClassLoader();

  /**
   * Returns true when the descriptor differs from the one seen before.
   */
  boolean jrReinitializeInfo();

  void jrInitializeTransactionAttribute();

}
