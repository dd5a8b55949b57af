package com.oracle.pitchfork.inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bea.core.repackaged.springframework.beans.factory.config.BeanPostProcessor;
import com.bea.core.repackaged.springframework.context.support.GenericApplicationContext;
import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;
import com.oracle.pitchfork.interfaces.intercept.InterceptionMetadataI;

/**
 * Part of the server stand-in: registers each component whose metadata is attached as a bean of its
 * application context; each new instance is injected and its @PostConstruct methods called, and
 * where the metadata is interception metadata the bean handed out is a proxy over its interceptors.
 */
public class Enricher implements EnricherI, BeanPostProcessor {

  private final GenericApplicationContext context;
  private final Map<String, Jsr250MetadataI> metadata = new ConcurrentHashMap<String, Jsr250MetadataI>();

  public Enricher(GenericApplicationContext context) {
    this.context = context;
    context.addBeanPostProcessor(this);
  }

  public void attach(Jsr250MetadataI md) {
    metadata.put(md.getComponentName(), md);
    context.registerBean(md.getComponentName(), md.getComponentClass());
  }

  public Object postProcessAfterInitialization(Object bean, String beanName) throws Exception {
    Jsr250MetadataI md = metadata.get(beanName);
    if (md == null) {
      return bean;
    }
    md.inject(bean);
    md.invokeLifecycleCallbacks(bean);
    return md instanceof InterceptionMetadataI ? ((InterceptionMetadataI) md).getProxyFactory(bean).getProxy(context.getClassLoader()) : bean;
  }
}
