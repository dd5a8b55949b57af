package weblogic.application.internal;

import javax.naming.NamingException;

import weblogic.management.DeploymentException;
import weblogic.security.acl.internal.AuthenticatedSubject;

/** Part of the server stand-in: makes the context of an application that is to be deployed. */
public class DeploymentManagerImpl {

  public ApplicationContextImpl createDeployment(String applicationId, AuthenticatedSubject initiator) throws DeploymentException {
    try {
      return new ApplicationContextImpl(applicationId, initiator);
    } catch (NamingException e) {
      throw new DeploymentException("cannot deploy " + applicationId, e);
    }
  }
}
