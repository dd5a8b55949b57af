package weblogic.application.internal;

import java.util.HashMap;
import java.util.Map;

import weblogic.security.acl.internal.AuthenticatedSubject;

/** Part of the server stand-in: the context of a deployed application: who deployed it, and its deployment extensions. */
public class ApplicationContextImpl {

  private AuthenticatedSubject deploymentInitiator;
  private final Map<String, Object> extensions = new HashMap<String, Object>();

  public ApplicationContextImpl(AuthenticatedSubject deploymentInitiator) {
    this.deploymentInitiator = deploymentInitiator;
  }

  public AuthenticatedSubject getDeploymentInitiator() {
    return deploymentInitiator;
  }

  public Object getAppDeploymentExtension(String name) {
    return extensions.get(name);
  }
}
