package org.zeroturnaround.jrebel.weblogic.jee.inject;

import java.util.Set;

/**
 * Added to interception metadata so the interceptors of its proxies can be rebuilt.
 */
public interface JrInterceptionMetadata {
  /**
   * Drops the interceptors so jrRepopulateInterceptors can build them from the current classes.
   */
  public void jrClearInterceptors();

  /**
   * Proxy factories that another metadata in visitedMetadata also holds keep their advisors.
   */
  public void jrRepopulateInterceptors(Set<?> visitedMetadata) throws Exception;
}
