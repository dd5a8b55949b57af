package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to the runtime helper, whose own policy deployment is made public.
 */
public interface JrRuntimeHelper {

  /**
   * The server's own policy deployment, callable from outside.
   */
  void deployAllPolicies();

}
