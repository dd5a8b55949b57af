package weblogic.ejb.container.manager;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.EjbComponentCreator;

/** Part of the server stand-in: runs a session bean's instances (a pool of one), once the bean is deployed. */
public class StatelessManager implements BeanManager {

  private final BeanInfo beanInfo;
  private final EjbComponentCreator creator;
  private volatile boolean deployed;
  private Object instance;

  public StatelessManager(BeanInfo beanInfo, EjbComponentCreator creator) {
    this.beanInfo = beanInfo;
    this.creator = creator;
  }

  public void setIsDeployed(boolean deployed) {
    this.deployed = deployed;
  }

  public BeanInfo getBeanInfo() {
    return beanInfo;
  }

  public synchronized Object getBeanInstance() throws Exception {
    if (!deployed) {
      throw new IllegalStateException(beanInfo.getEJBName() + " is not deployed");
    }
    if (instance == null) {
      instance = creator.getBean(beanInfo.getEJBName(), beanInfo.getBeanClass());
    }
    return instance;
  }
}
