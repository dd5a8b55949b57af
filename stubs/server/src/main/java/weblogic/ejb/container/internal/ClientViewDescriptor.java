package weblogic.ejb.container.internal;

import weblogic.ejb.container.interfaces.BeanInfo;

/** Part of the server stand-in: one client view of a bean (its interface, local or remote, business or component). */
public class ClientViewDescriptor {

  private final Class viewClass;
  private final String suffix;
  private final boolean local;
  private final boolean business;
  private final BeanInfo beanInfo;

  public ClientViewDescriptor(Class viewClass, String suffix, boolean local, boolean business, BeanInfo beanInfo) {
    this.viewClass = viewClass;
    this.suffix = suffix;
    this.local = local;
    this.business = business;
    this.beanInfo = beanInfo;
  }

  public Class getViewClass() {
    return viewClass;
  }

  public boolean isLocal() {
    return local;
  }

  public String toString() {
    return suffix + " " + viewClass.getName() + " of " + beanInfo.getEJBName();
  }
}
