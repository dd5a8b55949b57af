/*
 * Only session beans get a bean info here, taken from getSessions; WebLogic's own deployment info
 * also covers message-driven beans.
 */
package weblogic.ejb.container.deployer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.internal.SecurityHelper;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.j2ee.descriptor.ContainerTransactionBean;
import weblogic.j2ee.descriptor.EnterpriseBeanBean;
import weblogic.j2ee.descriptor.MethodBean;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: the deployment of an EJB module, built from its descriptors: a bean
 * info for each session bean, then the settings the descriptors give the beans' methods.
 */
public class DeploymentInfoImpl implements DeploymentInfo {

  private final EjbDescriptorBean ejbDescriptor;
  private final GenericClassLoader moduleClassLoader;
  private final VirtualJarFile jf;
  private final Map<String, BeanInfo> beanInfos = new LinkedHashMap<String, BeanInfo>();
  private final SecurityHelper securityHelper = new SecurityHelper();
  private final RuntimeHelper runtimeHelper = new RuntimeHelper(securityHelper);

  public DeploymentInfoImpl(EjbDescriptorBean ejbDescriptor, GenericClassLoader cl, VirtualJarFile jf) throws Exception {
    this.ejbDescriptor = ejbDescriptor;
    this.moduleClassLoader = cl;
    this.jf = jf;
    initializeRoles();
    initializeJarScopedRunAsRoles();
    initializeBeanInfos();
    initializeMethodPermissions();
    initializeTransactionAttribute();
    initializeTransactionLevels();
    initializeIdempotentMethods();
    initializeRetryMethodsOnRollback();
    initializeExcludedMethods();
    initializeApplicationExceptions();
    setupRelationsForEJBAndInterceptors();
  }

  private EnterpriseBeanBean[] getEnterpriseBeans() {
    return ejbDescriptor.getEjbJarBean().getEnterpriseBeans().getSessions();
  }

  private void initializeBeanInfos() throws Exception {
    EnterpriseBeanBean[] beans = getEnterpriseBeans();
    for (EnterpriseBeanBean bean : beans) {
      beanInfos.put(bean.getEjbName(), new SessionBeanInfoImpl(this, new CompositeDescriptor(bean, ejbDescriptor), moduleClassLoader));
    }
  }

  /** Gives each bean method named in a container-transaction its transaction attribute. */
  private void initializeTransactionAttribute() {
    for (ContainerTransactionBean ctb : ejbDescriptor.getEjbJarBean().getAssemblyDescriptor().getContainerTransactions()) {
      for (MethodBean mb : ctb.getMethods()) {
        BeanInfo bi = beanInfos.get(mb.getEjbName());
        if (bi instanceof ClientDrivenBeanInfoImpl) {
          ((ClientDrivenBeanInfoImpl) bi).setTransactionAttribute(mb.getMethodName(), ctb.getTransAttribute());
        }
      }
    }
  }

  // Security roles, run-as roles, isolation levels, idempotent and retried methods, excluded
  // methods, application exceptions and interceptor relations: the modules deployed here declare none.
  private void initializeRoles() {
  }

  private void initializeJarScopedRunAsRoles() {
  }

  private void initializeMethodPermissions() {
  }

  private void initializeTransactionLevels() {
  }

  private void initializeIdempotentMethods() {
  }

  private void initializeRetryMethodsOnRollback() {
  }

  private void initializeExcludedMethods() {
  }

  private void initializeApplicationExceptions() {
  }

  private void setupRelationsForEJBAndInterceptors() {
  }

  public Collection getBeanInfos() {
    return new ArrayList<BeanInfo>(beanInfos.values());
  }

  public BeanInfo getBeanInfo(String ejbName) {
    return beanInfos.get(ejbName);
  }

  public ClassLoader getModuleClassLoader() {
    return moduleClassLoader;
  }

  public EjbDescriptorBean getEjbDescriptorBean() {
    return ejbDescriptor;
  }

  public VirtualJarFile getVirtualJarFile() {
    return jf;
  }

  public SecurityHelper getSecurityHelper() {
    return securityHelper;
  }

  public RuntimeHelper getRuntimeHelper() {
    return runtimeHelper;
  }
}
