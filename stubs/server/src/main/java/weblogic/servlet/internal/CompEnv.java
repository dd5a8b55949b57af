package weblogic.servlet.internal;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.naming.EnvironmentBuilder;
import weblogic.j2ee.descriptor.WebAppBean;

/**
 * Part of the server stand-in: the component environment of a servlet context. prepare contributes
 * the env entries and EJB references of the module's descriptor to its builder, activate binds them
 * (the EJB references to the application's beans).
 */
public class CompEnv {

  private final WebAppServletContext servletContext;
  private final String subcontextName;
  private final EnvironmentBuilder eBuilder;

  CompEnv(WebAppServletContext servletContext) throws NamingException {
    this.servletContext = servletContext;
    this.subcontextName = servletContext.getName() + "/comp/env";
    this.eBuilder = new EnvironmentBuilder(servletContext.getWebAppModule().getApplicationContext());
  }

  void prepare() {
    WebAppBean bean = servletContext.getWebAppModule().getWebAppBean();
    eBuilder.contributeEnvEntries(bean, null, null);
    eBuilder.registerEJBReferences(bean);
  }

  void activate() throws Exception {
    eBuilder.bindEnvEntries();
    eBuilder.bindEJBReferences();
  }

  Context getContext() {
    return eBuilder.getContext();
  }
}
