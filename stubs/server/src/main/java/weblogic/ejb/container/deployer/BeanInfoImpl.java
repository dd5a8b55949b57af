package weblogic.ejb.container.deployer;

import java.util.Collection;
import java.util.Map;

import javax.naming.Context;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;
import weblogic.ejb.container.internal.SecurityHelper;
import weblogic.ejb.container.manager.StatelessManager;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: what the container knows of a bean, built from its composite
 * descriptor: its class, its EJB references, its module's security and runtime helpers, and once
 * activated its bean manager.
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

  public abstract void prepare() throws Exception;

  public void activate(Map cacheMap, Map queryCacheMap, Context envContext) throws Exception {
    beanManager = new StatelessManager(this, ejbComponentCreator, envContext);
  }
}
