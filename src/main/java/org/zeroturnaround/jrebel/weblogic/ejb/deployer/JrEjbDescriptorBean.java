/*
 * Declares one hook that receives the JrVirtualJarFile being rescanned.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.jrebel.weblogic.utils.jars.JrVirtualJarFile;

public interface JrEjbDescriptorBean {
  void jrBeforeEjbRescan(JrVirtualJarFile jf);
}
