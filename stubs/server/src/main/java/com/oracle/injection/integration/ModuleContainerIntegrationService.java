package com.oracle.injection.integration;

import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

import weblogic.ejb.container.injection.EjbComponentCreatorImpl;

/**
 * Part of the server stand-in: the CDI container of a module (it does no CDI injection here): it
 * makes a managed instance of a class of the module, then has the Java EE resources of the
 * instance's component injected with that component's metadata.
 */
public class ModuleContainerIntegrationService {

  private final EjbComponentCreatorImpl componentCreator;
  private final ClassLoader classLoader;

  public ModuleContainerIntegrationService(EjbComponentCreatorImpl componentCreator, ClassLoader classLoader) {
    this.componentCreator = componentCreator;
    this.classLoader = classLoader;
  }

  public Object createInstance(String className, String componentName) throws Exception {
    Object instance = classLoader.loadClass(className).getDeclaredConstructor().newInstance();
    performJavaEEInjection(instance, componentName);
    return instance;
  }

  private void performJavaEEInjection(Object instance, String componentName) throws Exception {
    Jsr250MetadataI metadata = getComponentMetaData(componentName);
    if (metadata != null) {
      metadata.inject(instance);
    }
  }

  private Jsr250MetadataI getComponentMetaData(String componentName) {
    return componentCreator.getComponentContributor().getMetadata(componentName);
  }
}
