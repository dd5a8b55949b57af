package weblogic.application.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.ApplicationContextInternal;
import weblogic.ejb.container.deployer.EJBDeployer;
import weblogic.jndi.internal.ApplicationNamingNode;
import weblogic.jndi.internal.WLEventContextImpl;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Part of the server stand-in: the context of a deployed application: its name, who deployed it, its
 * deployment extensions, its naming context and the EJB deployers of its modules, which resolve the
 * EJB references of its other modules.
 */
public class ApplicationContextImpl implements ApplicationContextInternal {

  private final String applicationId;
  private AuthenticatedSubject deploymentInitiator;
  private final Map<String, Object> extensions = new HashMap<String, Object>();
  private final Context envContext = new WLEventContextImpl(new ApplicationNamingNode());
  private final List<EJBDeployer> ejbDeployers = new ArrayList<EJBDeployer>();

  public ApplicationContextImpl(String applicationId, AuthenticatedSubject deploymentInitiator) throws NamingException {
    this.applicationId = applicationId;
    this.deploymentInitiator = deploymentInitiator;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public Context getEnvContext() {
    return envContext;
  }

  public AuthenticatedSubject getDeploymentInitiator() {
    return deploymentInitiator;
  }

  public Object getAppDeploymentExtension(String name) {
    return extensions.get(name);
  }

  public void addEJBDeployer(EJBDeployer deployer) {
    ejbDeployers.add(deployer);
  }

  /** The local business object of the application's bean that the link names, else of the one with that local business interface; null if none. */
  public Object resolveEJBLink(String ejbLink, String local) throws Exception {
    for (EJBDeployer deployer : ejbDeployers) {
      Object businessObject = deployer.findBusinessObject(ejbLink, local);
      if (businessObject != null) {
        return businessObject;
      }
    }
    return null;
  }
}
