package com.oracle.pitchfork.inject;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;

/**
 * Part of the server stand-in: what is injected into the instances of a component class: fields,
 * each with the name it is looked up under in the component's environment.
 */
public class Jsr250Metadata {

  private final Class<?> componentClass;
  private final Context context;
  private final Map<Field, String> injections = new LinkedHashMap<Field, String>();

  public Jsr250Metadata(Class<?> componentClass, Context context) {
    this.componentClass = componentClass;
    this.context = context;
  }

  public Class<?> getComponentClass() {
    return componentClass;
  }

  public void addInjection(Field field, String name) {
    injections.put(field, name);
  }

  public void inject(Object instance) throws Exception {
    for (Map.Entry<Field, String> injection : injections.entrySet()) {
      injection.getKey().setAccessible(true);
      injection.getKey().set(instance, context.lookup(injection.getValue()));
    }
  }
}
