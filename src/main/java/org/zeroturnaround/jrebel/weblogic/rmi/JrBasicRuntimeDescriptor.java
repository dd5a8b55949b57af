package org.zeroturnaround.jrebel.weblogic.rmi;

import java.util.Map;

/**
 * Added to the RMI runtime descriptor so it can be built again after its remote class changed.
 */
public interface JrBasicRuntimeDescriptor {
  /**
   * Builds the descriptor, with its skeleton and wrapper classes, again from the descriptor map.
   */
  public void jrReinitialize(Map<?, ?> descriptorMap);

  /**
   * Keeps the key the descriptor is cached under reachable for as long as the descriptor is.
   */
  public void preventGc(Object key);
}
