package weblogic.ejb.container.deployer;

import java.util.Map;

/** Part of the server stand-in: the application's shared bean caches (none are configured here). */
public class EJBCacheDeployment {

  /** The deployment extension that holds the caches. */
  public static class PreProcessor {
    public Map getCacheMap() {
      return null;
    }

    public Map getQueryCacheMap() {
      return null;
    }
  }
}
