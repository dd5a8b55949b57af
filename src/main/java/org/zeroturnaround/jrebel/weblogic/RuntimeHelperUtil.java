package org.zeroturnaround.jrebel.weblogic;

import java.lang.reflect.Field;

public class RuntimeHelperUtil {

  /**
   * Cached after the first successful lookup. While it is null, each call repeats the lookup.
   */
  private static volatile Field runtimeHelperField;

  public static Object getHelper(Object beanInfoImpl) {
    try {
      return getField().get(beanInfoImpl);
    } catch (Exception e) {
      // Any failure, including a missing field, surfaces as a RuntimeException naming the bean
      // class.
      throw new RuntimeException("failed to get runtimeHelper from " + beanInfoImpl.getClass().getName(), e);
    }
  }

  private static Field getField() {
    if (runtimeHelperField == null) {
      runtimeHelperField = reflectField();
    }
    return runtimeHelperField;
  }

  private static Field reflectField() {
    try {
      Field field = Class.forName("weblogic.ejb.container.deployer.BeanInfoImpl").getDeclaredField("runtimeHelper");
      field.setAccessible(true);
      return field;
    } catch (Exception e) {
      return null;
    }
  }

}
