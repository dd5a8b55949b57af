package weblogic.ejb.container.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import weblogic.ejb.container.deployer.SessionBeanInfoImpl;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.Ejb3SessionHome;

/** Part of the server stand-in: the local or remote home of a session bean, one business object per interface. */
public class SessionEJBHome implements Ejb3SessionHome {

  private final SessionBeanInfoImpl beanInfo;
  private final Set interfaces;
  private final Map<Class, Object> bindables = new HashMap<Class, Object>();

  public SessionEJBHome(SessionBeanInfoImpl beanInfo, Set interfaces) {
    this.beanInfo = beanInfo;
    this.interfaces = interfaces;
  }

  public BeanManager getBeanManager() {
    return beanInfo.getBeanManager();
  }

  public void prepare() throws Exception {
    for (Object iface : interfaces) {
      bindables.put((Class) iface, beanInfo.getBusinessImpl((Class) iface).getDeclaredConstructor().newInstance());
    }
  }

  public Object getBindableImpl(Class iface) {
    return bindables.get(iface);
  }
}
