package org.zeroturnaround.jrebel.weblogic;

/**
 * Added to bean infos that redo their constructor's work when the deployment info is rebuilt.
 */
public interface JrReconstruct {

  /**
   * Runs the constructor's work again on this existing instance.
   */
  void jrCallConstructor();

}
