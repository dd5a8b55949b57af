package weblogic.ejb.container.interfaces;

import weblogic.ejb.container.timer.EJBTimerManager;

/** Part of the server stand-in: runs the instances of one bean. */
public interface BeanManager {
  void setIsDeployed(boolean deployed);

  BeanInfo getBeanInfo();

  Object getBeanInstance() throws Exception;

  EJBTimerManager getTimerManager();
}
