package weblogic.ejb.container.deployer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.container.internal.SecurityHelper;
import weblogic.ejb.container.manager.StatelessManager;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.TimerBean;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: what the container knows of a bean, built from its composite
 * descriptor: its class, its EJB references, its automatic timers (the descriptor's timers of
 * each timeout method), its module's security and runtime helpers, and once activated its bean
 * manager. prepare gives each timeout method a method descriptor, open to all callers.
 */
public abstract class BeanInfoImpl implements BeanInfo {

  protected final DeploymentInfo deploymentInfo;
  protected final CompositeDescriptor compDesc;
  protected final String ejbName;
  private final GenericClassLoader moduleClassLoader;
  private final Class beanClass;
  private final Collection ejbRefs;
  private final Map ejbRefJNDINames;
  private final Collection ejbLocalRefs;
  private final Map ejbLocalRefJNDINames;
  protected final SecurityHelper securityHelper;
  private final RuntimeHelper runtimeHelper;
  private EjbComponentCreator ejbComponentCreator;
  private BeanManager beanManager;
  private final Map autoTimersMap = new LinkedHashMap();
  private final Map autoTimersMDMap = new HashMap();
  private final Map<String, String> timerMethodInfos = new HashMap<String, String>();

  /** The transaction attributes by the number the descriptors give them. */
  private static final String[] TX_ATTRIBUTES = {"NOT_SUPPORTED", "REQUIRED", "SUPPORTS", "REQUIRES_NEW", "MANDATORY", "NEVER"};

  public BeanInfoImpl(DeploymentInfo deploymentInfo, CompositeDescriptor compDesc, GenericClassLoader cl) throws ClassNotFoundException {
    this.deploymentInfo = deploymentInfo;
    this.compDesc = compDesc;
    this.ejbName = compDesc.getEJBName();
    this.moduleClassLoader = cl;
    this.beanClass = cl.loadClass(compDesc.getBean().getEjbClass());
    this.ejbRefs = compDesc.getAllEJBReferences();
    this.ejbRefJNDINames = compDesc.getAllEJBReferenceJNDINames();
    this.ejbLocalRefs = compDesc.getAllEJBLocalReferences();
    this.ejbLocalRefJNDINames = compDesc.getAllEJBLocalReferenceJNDINames();
    this.securityHelper = ((DeploymentInfoImpl) deploymentInfo).getSecurityHelper();
    this.runtimeHelper = ((DeploymentInfoImpl) deploymentInfo).getRuntimeHelper();
    initializeTimeoutMethods();
    initializeTimerMethodInfos();
  }

  protected void initializeTimeoutMethods() {
    for (TimerBean timer : ((SessionBeanBean) compDesc.getBean()).getTimers()) {
      for (Method m : beanClass.getDeclaredMethods()) {
        if (m.getName().equals(timer.getTimeoutMethod())) {
          if (!autoTimersMap.containsKey(m)) {
            autoTimersMap.put(m, new ArrayList());
          }
          ((List) autoTimersMap.get(m)).add(timer);
        }
      }
    }
  }

  protected void initializeTimerMethodInfos() {
    timerMethodInfos.clear();
    for (Object m : autoTimersMap.keySet()) {
      timerMethodInfos.put(((Method) m).getName(), null);
    }
  }

  public Map getAllTimerMethodInfos() {
    return timerMethodInfos;
  }

  /** A method without a transaction attribute gets the default one. */
  protected void assignDefaultTXAttributesIfNecessary(String methodIntf, Map<String, String> methodInfos, short defaultTxAttribute) {
    for (Map.Entry<String, String> e : methodInfos.entrySet()) {
      if (e.getValue() == null) {
        e.setValue(TX_ATTRIBUTES[defaultTxAttribute]);
      }
    }
  }

  public boolean isTimerDriven() {
    return !autoTimersMap.isEmpty();
  }

  public Map getAutomaticTimers() {
    return autoTimersMap;
  }

  public MethodDescriptor getTimerMethodDescriptor(Method m) {
    return (MethodDescriptor) autoTimersMDMap.get(m);
  }

  public String getEJBName() {
    return ejbName;
  }

  public Class getBeanClass() {
    return beanClass;
  }

  public String getBeanClassName() {
    return beanClass.getName();
  }

  public boolean isEJB30() {
    return true;
  }

  public boolean isClientDriven() {
    return false;
  }

  public DeploymentInfo getDeploymentInfo() {
    return deploymentInfo;
  }

  public ClassLoader getModuleClassLoader() {
    return moduleClassLoader;
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    return moduleClassLoader.loadClass(name);
  }

  public Collection getAllEJBReferences() {
    return ejbRefs;
  }

  public Collection getAllEJBLocalReferences() {
    return ejbLocalRefs;
  }

  public void setEjbComponentCreator(EjbComponentCreator ejbComponentCreator) {
    this.ejbComponentCreator = ejbComponentCreator;
  }

  public BeanManager getBeanManager() {
    return beanManager;
  }

  public void prepare() throws Exception {
    calculateRunAsPrincipal();
    checkRunAsPrivileges();
    for (Object m : autoTimersMap.keySet()) {
      MethodDescriptor md = new MethodDescriptor((Method) m, this, null);
      securityHelper.addUncheckedMethod(md);
      autoTimersMDMap.put(m, md);
    }
  }

  // The run-as identity: the beans deployed here declare none.
  private void calculateRunAsPrincipal() {
  }

  private void checkRunAsPrivileges() {
  }

  public void activate(Map cacheMap, Map queryCacheMap, Context envContext) throws Exception {
    beanManager = new StatelessManager(this, ejbComponentCreator, envContext);
  }
}
