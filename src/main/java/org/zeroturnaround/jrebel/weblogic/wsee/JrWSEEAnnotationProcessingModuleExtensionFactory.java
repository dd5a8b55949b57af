package org.zeroturnaround.jrebel.weblogic.wsee;

/**
 * Added to the factory that processes web service annotations of a web module, so the web module
 * can run it again on reload. The arguments are the module extension context, the application
 * context, the web module and its standard descriptor.
 */
public interface JrWSEEAnnotationProcessingModuleExtensionFactory {

  /**
   * Calls the factory's create again with these four arguments; each must have the type that
   * create expects.
   */
  void jrReinitialize(Object extCtx, Object appCtx, Object module, Object descriptor);

}
