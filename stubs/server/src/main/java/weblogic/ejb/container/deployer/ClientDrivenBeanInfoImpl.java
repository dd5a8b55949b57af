package weblogic.ejb.container.deployer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import weblogic.ejb.container.interfaces.BaseEJBHomeIntf;
import weblogic.ejb.container.interfaces.ClientDrivenBeanInfo;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.internal.ClientViewDescriptor;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.spi.WLDeploymentException;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: a bean that clients call. Its views (EJB 2 component interfaces,
 * none here; a web service endpoint, none here) and the transaction attribute of each of their
 * methods. setMethodDescriptors gives a generated business object the descriptors of its methods
 * (its static md_eo_ fields), through which it calls the bean.
 */
public abstract class ClientDrivenBeanInfoImpl extends BeanInfoImpl implements ClientDrivenBeanInfo {

  protected Class remoteInterfaceClass;
  protected Class homeInterfaceClass;
  protected Class localInterfaceClass;
  protected Class localHomeInterfaceClass;
  protected final Map<String, String> remoteMethods = new HashMap<String, String>();
  protected final Map<String, String> homeMethods = new HashMap<String, String>();
  protected final Map<String, String> localMethods = new HashMap<String, String>();
  protected final Map<String, String> localHomeMethods = new HashMap<String, String>();
  protected Object webserviceObjectFactory;
  protected String webserviceObjectClassName;
  protected String serviceEndpointName;
  protected Class serviceEndpointClass;
  protected Class webserviceObjectClass;

  public ClientDrivenBeanInfoImpl(DeploymentInfo di, CompositeDescriptor desc, GenericClassLoader cl) throws ClassNotFoundException {
    super(di, desc, cl);
  }

  public boolean isClientDriven() {
    return true;
  }

  public Class getRemoteInterfaceClass() {
    return remoteInterfaceClass;
  }

  public Class getHomeInterfaceClass() {
    return homeInterfaceClass;
  }

  public Class getLocalInterfaceClass() {
    return localInterfaceClass;
  }

  public Class getLocalHomeInterfaceClass() {
    return localHomeInterfaceClass;
  }

  public boolean hasWebserviceClientView() {
    return serviceEndpointName != null;
  }

  public Class getWebserviceObjectClass() {
    return webserviceObjectClass;
  }

  public void prepare() throws Exception {
    initializeMethodInfos();
    assignDefaultTXAttributesIfNecessary();
    assignDefaultTXAttributesIfNecessary("beanClass", getAllTimerMethodInfos(), (short) 1);
    super.prepare();
  }

  protected void initializeMethodInfos() {
    remoteMethods.clear();
    homeMethods.clear();
    localMethods.clear();
    localHomeMethods.clear();
    createMethodInfos("Remote", remoteMethods, methodsOf(remoteInterfaceClass));
    createMethodInfos("Local", localMethods, methodsOf(localInterfaceClass));
  }

  private static Method[] methodsOf(Class view) {
    return view == null ? new Method[0] : view.getMethods();
  }

  protected void createMethodInfos(String suffix, Map<String, String> methodInfos, Method[] methods) {
    for (Method m : methods) {
      methodInfos.put(m.getName(), null);
    }
  }

  void setTransactionAttribute(String methodName, String attribute) {
    for (Map<String, String> infos : new Map[] {remoteMethods, localMethods}) {
      if (infos.containsKey(methodName) || "*".equals(methodName)) {
        infos.put(methodName, attribute);
      }
    }
  }

  /** A method without a transaction attribute gets REQUIRED. */
  protected void assignDefaultTXAttributesIfNecessary() {
    for (Map<String, String> infos : new Map[] {remoteMethods, homeMethods, localMethods, localHomeMethods}) {
      for (Map.Entry<String, String> e : infos.entrySet()) {
        if (e.getValue() == null) {
          e.setValue("REQUIRED");
        }
      }
    }
  }

  /** The descriptors of an EJB 2 component view, whose class is its own implementation. */
  public void setMethodDescriptors(BaseEJBHomeIntf home, ClientViewDescriptor view) throws WLDeploymentException {
    setMethodDescriptors(home, view.getViewClass(), view.getViewClass().getMethods(), view);
  }

  public void setMethodDescriptors(BaseEJBHomeIntf home, Class impl, Method[] methods, ClientViewDescriptor view)
      throws WLDeploymentException {
    for (Method m : methods) {
      MethodDescriptor md = new MethodDescriptor(m, this, view);
      securityHelper.addUncheckedMethod(md);
      try {
        impl.getField("md_eo_" + m.getName()).set(null, md);
      } catch (Exception e) {
        throw new WLDeploymentException("no method descriptor for " + m.getName() + " in " + impl.getName(), e);
      }
    }
  }
}
