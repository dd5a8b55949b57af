package com.oracle.pitchfork.inject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

import weblogic.jndi.factories.java.javaURLContextFactory;

/**
 * Part of the server stand-in: what is injected into the instances of a component class: its field
 * injections (one per field), resolved in the java: context of the current thread; and its
 * @PostConstruct methods.
 */
public class Jsr250Metadata implements Jsr250MetadataI {

  protected final String componentName;
  protected final Class<?> componentClass;
  private final Map<Object, FieldInjection> injections = new LinkedHashMap<Object, FieldInjection>();
  private final List<Method> lifecycleCallbackMethods = new ArrayList<Method>();

  public Jsr250Metadata(String componentName, Class<?> componentClass) {
    this.componentName = componentName;
    this.componentClass = componentClass;
    for (Method m : componentClass.getDeclaredMethods()) {
      if (m.isAnnotationPresent(PostConstruct.class)) {
        lifecycleCallbackMethods.add(m);
      }
    }
  }

  public String getComponentName() {
    return componentName;
  }

  public Class<?> getComponentClass() {
    return componentClass;
  }

  public Map getInjections() {
    return injections;
  }

  public void inject(Object instance) throws Exception {
    for (FieldInjection injection : injections.values().toArray(new FieldInjection[0])) {
      injection.apply(instance, javaURLContextFactory.getCurrentContext());
    }
  }

  public void invokeLifecycleCallbacks(Object instance) throws Exception {
    for (Method m : lifecycleCallbackMethods) {
      m.setAccessible(true);
      m.invoke(instance);
    }
  }
}
