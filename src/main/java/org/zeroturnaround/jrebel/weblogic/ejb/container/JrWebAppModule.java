package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEAnnotationProcessingModuleExtensionFactory;

/**
 * Web module hooks used to reinitialize servlet contexts and to track web service dependencies.
 */
public interface JrWebAppModule {

  /**
   * Registers a servlet context to be reinitialized with this module.
   */
  public void jrRegisterReinitializeable(JrWebAppServletContext servletContext);

  /**
   * add dependency to webmodule
   */
  public void addJrDependencyWeb(JrWSEEAnnotationProcessingModuleExtensionFactory wsModuleFactory);

  /**
   * The meaning of the returned flag is set by the implementer.
   */
  public boolean jrInitWebModule();

}
