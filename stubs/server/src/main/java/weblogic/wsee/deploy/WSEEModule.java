package weblogic.wsee.deploy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weblogic.j2ee.descriptor.PortComponentBean;
import weblogic.j2ee.descriptor.ServiceImplBeanBean;
import weblogic.j2ee.descriptor.WebserviceDescriptionBean;
import weblogic.j2ee.descriptor.WebservicesBean;

/**
 * Part of the server stand-in: the web services of a module. prepare reads them (the annotations of
 * the module's servlets or EJBs), checks them, records each service with its ports (serviceAndPorts)
 * and each port's deploy info by the servlet or EJB it links (deployInfoMap), then publishes them.
 */
public abstract class WSEEModule {

  protected final Map<String, List<String>> serviceAndPorts = new HashMap<String, List<String>>();
  protected final Map<String, DeployInfo> deployInfoMap = new HashMap<String, DeployInfo>();

  public void prepare() throws Exception {
    WebservicesBean wsBean = new WSEEAnnotationProcessor().process(getClassLoader(), getImplementations(), isEjbModule());
    if (noWebService(wsBean)) {
      return;
    }
    verifyWsdd(wsBean);
    for (WebserviceDescriptionBean wdb : wsBean.getWebserviceDescriptions()) {
      List<String> ports = new ArrayList<String>();
      for (PortComponentBean port : wdb.getPortComponents()) {
        ports.add(port.getPortComponentName());
        deployInfoMap.put(getLinkName(port.getServiceImplBean()), new DeployInfo(this, port));
      }
      serviceAndPorts.put(wdb.getWebserviceDescriptionName(), ports);
    }
    publish(wsBean);
  }

  boolean noWebService(WebservicesBean wsBean) {
    return wsBean.getWebserviceDescriptions().length == 0;
  }

  /** A service name is given once. */
  void verifyWsdd(WebservicesBean wsBean) {
    Set<String> names = new HashSet<String>();
    for (WebserviceDescriptionBean wdb : wsBean.getWebserviceDescriptions()) {
      if (!names.add(wdb.getWebserviceDescriptionName())) {
        throw new IllegalStateException("web service " + wdb.getWebserviceDescriptionName() + " is declared twice");
      }
    }
  }

  String getLinkName(ServiceImplBeanBean bean) {
    return bean.getEjbLink() != null ? bean.getEjbLink() : bean.getServletLink();
  }

  DeployInfo getDeployInfo(String linkName) {
    return deployInfoMap.get(linkName);
  }

  public abstract ClassLoader getClassLoader();

  /** The name of each servlet or EJB of the module, to its class. */
  protected abstract Map<String, String> getImplementations();

  protected abstract boolean isEjbModule();

  protected abstract void publish(WebservicesBean wsBean) throws Exception;
}
