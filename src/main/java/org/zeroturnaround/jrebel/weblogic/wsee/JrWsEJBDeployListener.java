package org.zeroturnaround.jrebel.weblogic.wsee;

/**
 * Added to the EJB deploy listener of the web services so the EJB module can re-prepare the WSEE
 * modules that the listener created.
 */
public interface JrWsEJBDeployListener {

  /**
   * Re-prepares every WSEE module the listener recorded, in the order they were created.
   */
  void jrReinitializeListener();

}
