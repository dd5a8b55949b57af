package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to the application context so a redeploy can run under the subject that deployed the
 * application.
 */
public interface JrApplicationContext {

  /**
   * Records the current subject so a later redeploy can run under it.
   */
  void rememberState();

  /**
   * Returns false when a redeploy is already active; exitRedeploy is then not to be called.
   */
  boolean enterRedeploy();

  void exitRedeploy();

}
