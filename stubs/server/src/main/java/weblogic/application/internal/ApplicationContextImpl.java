package weblogic.application.internal;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.ApplicationContextInternal;
import weblogic.jndi.internal.ApplicationNamingNode;
import weblogic.jndi.internal.WLEventContextImpl;
import weblogic.security.acl.internal.AuthenticatedSubject;

/** Part of the server stand-in: the context of a deployed application: its name, who deployed it, its deployment extensions and its naming context. */
public class ApplicationContextImpl implements ApplicationContextInternal {

  private final String applicationId;
  private AuthenticatedSubject deploymentInitiator;
  private final Map<String, Object> extensions = new HashMap<String, Object>();
  private final Context envContext = new WLEventContextImpl(new ApplicationNamingNode());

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
}
