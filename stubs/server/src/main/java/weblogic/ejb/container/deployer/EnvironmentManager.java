package weblogic.ejb.container.deployer;

import java.util.HashMap;
import java.util.Map;

import weblogic.application.naming.Environment;

/** Part of the server stand-in: the naming environment of each bean of a module. */
public class EnvironmentManager {

  private final Map<String, Environment> environments = new HashMap<String, Environment>();

  public synchronized Environment getEnvironmentFor(String ejbName) {
    Environment env = environments.get(ejbName);
    if (env == null) {
      env = new Environment(ejbName);
      environments.put(ejbName, env);
    }
    return env;
  }
}
