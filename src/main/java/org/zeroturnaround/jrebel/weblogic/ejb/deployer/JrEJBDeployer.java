package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.List;

/**
 * Added to the EJB deployer so the reloader can redeploy new beans and rebind their environments.
 */
public interface JrEJBDeployer {

  /**
   * True once the deployer has been activated.
   */
  boolean isJrActivated();

  JrDeploymentInfo getJrDeploymentInfo();

  boolean jrReinitializeDeployer();

  void jrReActivateEnvironment();

  JrEjbComponentCreator getJrEjbComponentCreator();

  /**
   * Classes changed since the last reload; the reloader takes them from the head.
   */
  List<?> getDirtyClasses();

}
