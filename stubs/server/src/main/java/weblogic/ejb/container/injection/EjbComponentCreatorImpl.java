package weblogic.ejb.container.injection;

import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;

/** Part of the server stand-in: makes bean instances with their no-argument constructor (no injection broker here). */
public class EjbComponentCreatorImpl implements EjbComponentCreator {

  private Object ejbComponentCreatorBroker;
  private ClassLoader classLoader;

  public void initialize(DeploymentInfo di, ClassLoader cl) {
    this.classLoader = cl;
  }

  public Object getBean(String ejbName, Class beanClass) throws Exception {
    return beanClass.getDeclaredConstructor().newInstance();
  }
}
