package weblogic.application.naming;

import javax.naming.Context;
import javax.naming.NamingException;

/** Part of the server stand-in: the naming environment (java:comp) of a component; it binds the component's name and its EJB references. */
public class Environment {

  private final String componentName;
  private final Context rootContext = weblogic.jndi.Environment.newContext();

  public Environment(String componentName) {
    this.componentName = componentName;
  }

  public Context getRootContext() {
    return rootContext;
  }

  public void bindEnvEntries() {
    try {
      rootContext.rebind("ComponentName", componentName);
    } catch (NamingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Binds, under an EJB reference's name, the business object it refers to. */
  public void bindEJBReference(String name, Object businessObject) {
    try {
      rootContext.rebind(name, businessObject);
    } catch (NamingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void unbindEnvEntries() {
    try {
      rootContext.unbind("ComponentName");
    } catch (NamingException e) {
      throw new IllegalStateException(e);
    }
  }
}
