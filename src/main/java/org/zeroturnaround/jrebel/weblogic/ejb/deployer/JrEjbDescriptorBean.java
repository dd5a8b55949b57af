package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to patched EJB descriptor beans; called just before the module's descriptors are
 * reinitialized.
 */
public interface JrEjbDescriptorBean {
  void jrBeforeEjbRescan();
}
