package weblogic.wsee.deploy;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;

import weblogic.j2ee.descriptor.PortComponentBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebserviceDescriptionBean;
import weblogic.j2ee.descriptor.WebservicesBean;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Part of the server stand-in: the web services of a web module, its servlets whose class is a
 * @WebService. Each port is published to the servlet context (an attribute named after the port's
 * servlet), where the server's JAX-WS servlet that serves that servlet finds it.
 */
public class WSEEWebModule extends WSEEModule {

  private final WebAppServletContext context;
  private final WebAppBean webAppBean;
  private final Context environment;

  public WSEEWebModule(WebAppServletContext context, WebAppBean webAppBean, Context environment) {
    this.context = context;
    this.webAppBean = webAppBean;
    this.environment = environment;
  }

  public static String attributeName(String servletName) {
    return DeployInfo.class.getName() + "/" + servletName;
  }

  public WebAppBean getWebAppBean() {
    return webAppBean;
  }

  public Context getEnvironment() {
    return environment;
  }

  public ClassLoader getClassLoader() {
    return context.getServletClassLoader();
  }

  protected Map<String, String> getImplementations() {
    Map<String, String> servlets = new LinkedHashMap<String, String>();
    for (ServletBean servlet : webAppBean.getServlets()) {
      servlets.put(servlet.getServletName(), servlet.getServletClass());
    }
    return servlets;
  }

  protected boolean isEjbModule() {
    return false;
  }

  protected void publish(WebservicesBean wsBean) {
    updateAddress(wsBean);
  }

  void updateAddress(WebservicesBean wsBean) {
    for (WebserviceDescriptionBean wdb : wsBean.getWebserviceDescriptions()) {
      for (PortComponentBean port : wdb.getPortComponents()) {
        String servletName = getLinkName(port.getServiceImplBean());
        context.setAttribute(attributeName(servletName), getDeployInfo(servletName));
      }
    }
  }
}
