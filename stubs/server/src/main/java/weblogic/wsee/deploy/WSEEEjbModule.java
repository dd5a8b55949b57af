package weblogic.wsee.deploy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weblogic.ejb.container.deployer.EJBDeployer;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.WebserviceDescriptionBean;
import weblogic.j2ee.descriptor.WebservicesBean;

/**
 * Part of the server stand-in: the web services of an EJB module, its session beans whose class is a
 * @WebService; each service gets a web application of its own (registerEndpoint), which activate
 * readies and start opens.
 */
public class WSEEEjbModule extends WSEEModule {

  private final EjbDescriptorBean descriptor;
  private final ClassLoader classLoader;
  private final EJBDeployer deployer;
  protected final List<WseeWebappModule> wseeWebappModules = new ArrayList<WseeWebappModule>();

  public WSEEEjbModule(EjbDescriptorBean descriptor, ClassLoader classLoader, EJBDeployer deployer) {
    this.descriptor = descriptor;
    this.classLoader = classLoader;
    this.deployer = deployer;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  protected Map<String, String> getImplementations() {
    Map<String, String> beans = new LinkedHashMap<String, String>();
    for (SessionBeanBean bean : descriptor.getEjbJarBean().getEnterpriseBeans().getSessions()) {
      beans.put(bean.getEjbName(), bean.getEjbClass());
    }
    return beans;
  }

  protected boolean isEjbModule() {
    return true;
  }

  protected void publish(WebservicesBean wsBean) {
    registerEndpoint(wsBean);
  }

  void registerEndpoint(WebservicesBean wsBean) {
    for (WebserviceDescriptionBean wdb : wsBean.getWebserviceDescriptions()) {
      DeployInfo info = getDeployInfo(getLinkName(wdb.getPortComponents()[0].getServiceImplBean()));
      wseeWebappModules.add(new WseeWebappModule("/" + wdb.getWebserviceDescriptionName(), info, deployer));
    }
  }

  public void activate() {
    for (WseeWebappModule module : wseeWebappModules) {
      module.activate();
    }
  }

  public void start() {
    for (WseeWebappModule module : wseeWebappModules) {
      module.start();
    }
  }
}
