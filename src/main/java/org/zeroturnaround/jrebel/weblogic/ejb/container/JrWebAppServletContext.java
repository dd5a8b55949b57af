/*
 * Declares the calls a servlet context offers: a dirty check, adding contributors and WSEE
 * dependencies, and reinitialization.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEModule;

public interface JrWebAppServletContext {

  boolean jrIsDirty();

  void jrAddContributor(Object contributor);

  void addJrDependencySC(JrWSEEModule jr_Module);

  boolean jrReinitializeSC();

}
