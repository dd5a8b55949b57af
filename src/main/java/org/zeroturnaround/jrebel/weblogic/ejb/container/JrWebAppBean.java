/*
 * Two callbacks: jrStarted, and jrReinitializeWABean, which returns a boolean.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

public interface JrWebAppBean {

  void jrStarted();

  /**
   * Reinitializes the WebAppBean.
   */
  boolean jrReinitializeWABean();
}
