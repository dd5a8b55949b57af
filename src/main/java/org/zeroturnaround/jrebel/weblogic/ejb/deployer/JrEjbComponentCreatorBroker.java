package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Broker type that patched creators check for before forwarding jrInitializeComponent.
 */
public interface JrEjbComponentCreatorBroker {
  void jrInitializeComponent(Class<?> klass);
}
