package weblogic.ejb.container.interfaces;

import java.util.Collection;

/** Part of the server stand-in: the deployment of an EJB module, its bean infos and its class loader. */
public interface DeploymentInfo {
  Collection getBeanInfos();

  BeanInfo getBeanInfo(String ejbName);

  ClassLoader getModuleClassLoader();
}
