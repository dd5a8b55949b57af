package org.zeroturnaround.jrebel.weblogic.ejb.container;

/**
 * Type through which callers start or stop timers as a pair.
 */
public interface JrEJBTimerManager {

  /**
   * Starts timers.
   */
  void startTimers();

  /**
   * Stops timers.
   */
  void stopTimers();


}
