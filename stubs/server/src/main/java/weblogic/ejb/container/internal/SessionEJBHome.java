package weblogic.ejb.container.internal;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import weblogic.ejb.container.deployer.SessionBeanInfoImpl;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.Ejb3SessionHome;

/**
 * Part of the server stand-in: the local or remote home of a session bean. A local business
 * interface's bindable is its business object; a remote one's business object is exported (bound
 * under its JNDI name in the server's naming tree) and its bindable is a proxy that remote clients
 * get by value.
 */
public class SessionEJBHome implements Ejb3SessionHome {

  private final SessionBeanInfoImpl beanInfo;
  private final Set interfaces;
  private final boolean remote;
  private final Map<Class, Object> bindables = new HashMap<Class, Object>();

  public SessionEJBHome(SessionBeanInfoImpl beanInfo, Set interfaces, boolean remote) {
    this.beanInfo = beanInfo;
    this.interfaces = interfaces;
    this.remote = remote;
  }

  public BeanManager getBeanManager() {
    return beanInfo.getBeanManager();
  }

  public void prepare() throws Exception {
    for (Object o : interfaces) {
      Class iface = (Class) o;
      Object businessObject = beanInfo.getBusinessImpl(iface).getDeclaredConstructor().newInstance();
      bindables.put(iface, remote ? export(iface, businessObject) : businessObject);
    }
  }

  private Object export(Class iface, Object businessObject) throws NamingException {
    String jndiName = beanInfo.getJNDIName(iface);
    new weblogic.jndi.Environment().getInitialContext().rebind(jndiName, businessObject);
    return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface},
        new RemoteBusinessIntfProxy(iface.getName(), iface.getName() + "_RBI", jndiName));
  }

  public Object getBindableImpl(Class iface) {
    return bindables.get(iface);
  }
}
