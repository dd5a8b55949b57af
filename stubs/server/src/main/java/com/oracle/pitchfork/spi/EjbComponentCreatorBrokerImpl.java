package com.oracle.pitchfork.spi;

import com.bea.core.repackaged.springframework.context.support.GenericApplicationContext;
import com.oracle.pitchfork.interfaces.ComponentContributor;
import com.oracle.pitchfork.server.Bootstrap;

/**
 * Part of the server stand-in: hands out the bean instances of an EJB module from the application
 * context that initialize deploys with the module's component contributor (Spring configuration
 * and component factory: none here).
 */
public class EjbComponentCreatorBrokerImpl {

  private ComponentContributor componentContributor;
  private GenericApplicationContext context;

  public void initialize(ClassLoader classLoader, String springConfigurationLocation, String componentFactoryClassName,
      boolean debug, ComponentContributor componentContributor) throws Exception {
    this.componentContributor = componentContributor;
    this.context = new Bootstrap().deploy(componentContributor, classLoader);
  }

  public ComponentContributor getComponentContributor() {
    return componentContributor;
  }

  /** The instance given (a new one if null) as the context hands it out. */
  public Object getBean(String ejbName, Object instance) throws Exception {
    return instance == null ? context.getBean(ejbName) : context.initializeBean(instance, ejbName);
  }
}
