package com.oracle.pitchfork.inject;

import java.lang.reflect.Field;

import javax.naming.Context;

/** Part of the server stand-in: a field that gets the object its name is bound to in the component's environment. */
public class FieldInjection {

  private final Field field;
  private final String name;

  public FieldInjection(Field field, String name) {
    this.field = field;
    this.name = name;
  }

  public void apply(Object target, Context context) throws Exception {
    field.setAccessible(true);
    field.set(target, context.lookup(name));
  }
}
