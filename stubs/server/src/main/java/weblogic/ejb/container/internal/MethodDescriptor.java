package weblogic.ejb.container.internal;

import java.lang.reflect.Method;

import weblogic.ejb.container.interfaces.BeanInfo;

/** Part of the server stand-in: a business method of a view, as its business object calls it. */
public class MethodDescriptor {

  private final Method method;
  private final BeanInfo beanInfo;
  private final ClientViewDescriptor view;

  public MethodDescriptor(Method method, BeanInfo beanInfo, ClientViewDescriptor view) {
    this.method = method;
    this.beanInfo = beanInfo;
    this.view = view;
  }

  public Method getMethod() {
    return method;
  }

  public BeanInfo getBeanInfo() {
    return beanInfo;
  }

  public ClientViewDescriptor getClientViewDescriptor() {
    return view;
  }
}
