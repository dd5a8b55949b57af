package weblogic.ejb.container.interfaces;

import java.util.Collection;

import weblogic.ejb.spi.EjbDescriptorBean;

/** Part of the server stand-in: the deployment of an EJB module, its bean infos, its class loader and its descriptors. */
public interface DeploymentInfo {
  Collection getBeanInfos();

  BeanInfo getBeanInfo(String ejbName);

  ClassLoader getModuleClassLoader();

  EjbDescriptorBean getEjbDescriptorBean();
}
