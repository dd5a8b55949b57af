package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Stand-in SDK: reads fields and calls methods by name, private ones and inherited ones too; failures are unchecked. */
public class ReflectionUtil {

  /** The value of the field declared by the target's class or a superclass. */
  public static Object getFieldValue(Object target, String fieldName) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + target.getClass().getName());
  }

  /** Calls the no-argument method with this name: a public one (as for annotation proxies) or one declared by a superclass. */
  public static Object invoke(Object target, String methodName) {
    Method m = null;
    try {
      m = target.getClass().getMethod(methodName);
    } catch (NoSuchMethodException e) {
      for (Class<?> c = target.getClass(); c != null && m == null; c = c.getSuperclass()) {
        try {
          m = c.getDeclaredMethod(methodName);
          m.setAccessible(true);
        } catch (NoSuchMethodException e2) {
          // look in the superclass
        }
      }
    }
    if (m == null) {
      throw new IllegalArgumentException("No method " + methodName + "() in " + target.getClass().getName());
    }
    try {
      return m.invoke(target);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new IllegalStateException(cause);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
