package org.zeroturnaround.jrebel.weblogic;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrRuntimeHelper;

public class RuntimeHelperUtil {

  /**
   * The EJB whose policies are being deployed on this thread; null outside deployAllPolicies.
   */
  private static final ThreadLocal<String> currentEjbName = new ThreadLocal<String>();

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

  /**
   * Deploys the policies of one bean through its runtime helper. While it runs, filter narrows the
   * security helper's EJB names to that bean.
   */
  public static void deployAllPolicies(Object beanInfo, String ejbName) {
    currentEjbName.set(ejbName);
    try {
      ((JrRuntimeHelper) getHelper(beanInfo)).deployAllPolicies();
    } finally {
      currentEjbName.remove();
    }
  }

  /**
   * The security helper's EJB names, narrowed to the bean of a running deployAllPolicies.
   */
  public static Set<String> filter(Set<String> ejbNames) {
    String ejbName = currentEjbName.get();
    if (ejbName == null) {
      return ejbNames;
    }
    Set<String> result = new HashSet<String>();
    if (ejbNames.contains(ejbName)) {
      result.add(ejbName);
    }
    return result;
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
      throw new RuntimeException(e);
    }
  }

}
