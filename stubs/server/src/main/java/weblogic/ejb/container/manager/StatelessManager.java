package weblogic.ejb.container.manager;

import javax.naming.Context;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.EjbComponentCreator;
import weblogic.ejb.container.internal.EJBRuntimeUtils;
import weblogic.ejb.container.monitoring.EJBTimerRuntimeMBeanImpl;
import weblogic.ejb.container.timer.EJBTimerManager;

/**
 * Part of the server stand-in: runs a session bean's instances (a pool of one, made in the bean's
 * environment), once the bean is deployed; a bean with automatic timers gets a timer manager, started
 * when the bean is deployed.
 */
public class StatelessManager implements BeanManager {

  private final BeanInfo beanInfo;
  private final EjbComponentCreator creator;
  private final Context envContext;
  private volatile boolean deployed;
  private Object instance;
  private EJBTimerManager timerManager;

  public StatelessManager(BeanInfo beanInfo, EjbComponentCreator creator, Context envContext) {
    this.beanInfo = beanInfo;
    this.creator = creator;
    this.envContext = envContext;
    if (beanInfo.isTimerDriven()) {
      timerManager = new EJBTimerManager(this);
      timerManager.setup(new EJBTimerRuntimeMBeanImpl(beanInfo.getEJBName()));
    }
  }

  public void setIsDeployed(boolean deployed) {
    this.deployed = deployed;
    if (deployed && timerManager != null) {
      timerManager.start();
    }
  }

  public EJBTimerManager getTimerManager() {
    return timerManager;
  }

  public BeanInfo getBeanInfo() {
    return beanInfo;
  }

  public synchronized Object getBeanInstance() throws Exception {
    if (!deployed) {
      throw new IllegalStateException(beanInfo.getEJBName() + " is not deployed");
    }
    if (instance == null) {
      EJBRuntimeUtils.pushEnvironment(envContext);
      try {
        instance = creator.getBean(beanInfo.getEJBName(), beanInfo.getBeanClass());
      } finally {
        EJBRuntimeUtils.popEnvironment();
      }
    }
    return instance;
  }
}
