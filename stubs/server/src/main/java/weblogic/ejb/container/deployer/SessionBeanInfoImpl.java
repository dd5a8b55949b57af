package weblogic.ejb.container.deployer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.Ejb3SessionHome;
import weblogic.ejb.container.interfaces.SessionBeanInfo;
import weblogic.ejb.container.internal.ClientViewDescriptor;
import weblogic.ejb.container.internal.SessionEJBHome;
import weblogic.ejb.spi.WLDeploymentException;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: an EJB 3 session bean with its local and remote business
 * interfaces. prepare loads the business object class generated for each interface, gives it its
 * method descriptors and prepares the bean's homes, which hand out the business objects (a remote
 * one through a RemoteBusinessIntfProxy).
 */
public class SessionBeanInfoImpl extends ClientDrivenBeanInfoImpl implements SessionBeanInfo {

  private final Set busLocalIntfs = new LinkedHashSet();
  private final Set busRemoteIntfs = new LinkedHashSet();
  private final Map busLocalImpls = new HashMap();
  private final Map busRemoteImpls = new HashMap();
  private final Map<Class, String> jndiNames = new HashMap<Class, String>();
  private final Map<Class, Object> remoteClients = new HashMap<Class, Object>();
  private Class noIntfViewImpl;
  private SessionEJBHome localHome;
  private SessionEJBHome remoteHome;

  public SessionBeanInfoImpl(DeploymentInfo di, CompositeDescriptor desc, GenericClassLoader cl) throws Exception {
    super(di, desc, cl);
    SessionBeanBean bean = (SessionBeanBean) desc.getBean();
    for (String name : bean.getBusinessLocals()) {
      busLocalIntfs.add(loadClass(name));
    }
    for (String name : bean.getBusinessRemotes()) {
      busRemoteIntfs.add(loadClass(name));
    }
  }

  public Set getBusinessLocals() {
    return busLocalIntfs;
  }

  public Set getBusinessRemotes() {
    return busRemoteIntfs;
  }

  /**
   * Nothing assigns noIntfViewImpl, so this is always false, though WebLogic gives EJB 3.1 session
   * beans a no-interface view.
   */
  public boolean hasNoIntfView() {
    return noIntfViewImpl != null;
  }

  public Object getLocalHome() {
    return localHome;
  }

  public Object getRemoteHome() {
    return remoteHome;
  }

  public Class getBusinessImpl(Class iface) {
    return (Class) (busLocalIntfs.contains(iface) ? busLocalImpls.get(iface) : busRemoteImpls.get(iface));
  }

  public void prepare() throws Exception {
    super.prepare();
    NamingConvention nc = new NamingConvention(getBeanClassName(), getEJBName());
    localHome = new SessionEJBHome(this, busLocalIntfs, false);
    remoteHome = new SessionEJBHome(this, busRemoteIntfs, true);
    for (Object o : busLocalIntfs) {
      Class iface = (Class) o;
      checkClassLoaders(compDesc, iface);
      constructJNDINames(iface, compDesc.getBusinessJNDIName(iface));
      Class impl = loadForSure(nc.getLocalBusinessImplClassName(iface));
      busLocalImpls.put(iface, impl);
      setMethodDescriptors(localHome, impl, iface.getMethods(), new ClientViewDescriptor(iface, "Local", true, true, this));
    }
    for (Object o : busRemoteIntfs) {
      Class iface = (Class) o;
      checkClassLoaders(compDesc, iface);
      constructJNDINames(iface, compDesc.getBusinessJNDIName(iface));
      Class impl = loadForSure(nc.getRemoteBusinessImplClassName(iface));
      busRemoteImpls.put(iface, impl);
      setMethodDescriptors(remoteHome, impl, iface.getMethods(), new ClientViewDescriptor(iface, "Remote", false, true, this));
    }
    localHome.prepare();
    remoteHome.prepare();
  }

  protected void initializeMethodInfos() {
    super.initializeMethodInfos();
    for (Object iface : busLocalIntfs) {
      createMethodInfos("Local", localMethods, ((Class) iface).getMethods());
    }
    for (Object iface : busRemoteIntfs) {
      createMethodInfos("Remote", remoteMethods, ((Class) iface).getMethods());
    }
  }

  /** The business interface must come from the module's loader or one of its parents. */
  private void checkClassLoaders(CompositeDescriptor desc, Class iface) throws Exception {
    if (loadClass(iface.getName()) != iface) {
      throw new WLDeploymentException(desc.getEJBName() + ": " + iface + " is not visible from its module", null);
    }
  }

  private void constructJNDINames(Class iface, String jndiName) {
    jndiNames.put(iface, jndiName);
  }

  public String getJNDIName(Class iface) {
    return jndiNames.get(iface);
  }

  private Class loadForSure(String name) throws WLDeploymentException {
    try {
      return loadClass(name);
    } catch (ClassNotFoundException e) {
      throw new WLDeploymentException("generated class " + name + " is missing", e);
    }
  }

  public Object getBindable(Class iface) throws Exception {
    Ejb3SessionHome home = busLocalIntfs.contains(iface) ? localHome : remoteHome;
    return home.getBindableImpl(iface);
  }

  /**
   * The object a client calls for the business interface: a remote one is passed by value, once,
   * and read back under the module's loader, as a remote client does.
   */
  public synchronized Object getBusinessObject(Class iface) throws Exception {
    if (busLocalIntfs.contains(iface)) {
      return getBindable(iface);
    }
    Object client = remoteClients.get(iface);
    if (client == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(getBindable(iface));
      }
      ClassLoader old = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getModuleClassLoader());
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
        protected Class<?> resolveProxyClass(String[] names) throws ClassNotFoundException {
          return Proxy.getProxyClass(getModuleClassLoader(), new Class[] {loadClass(names[0])});
        }
      }) {
        client = in.readObject();
      } finally {
        Thread.currentThread().setContextClassLoader(old);
      }
      remoteClients.put(iface, client);
    }
    return client;
  }
}
