package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to session bean descriptor beans so their EJB references can be read again.
 */
public interface JrSessionBeanBeanImpl {

  /**
   * Drops the bean's EJB references so they are read from the descriptor again.
   */
  void jrResetBean();

}
