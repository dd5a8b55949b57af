/*
 * Collects the business remote and local interface classes of a session bean-info object and
 * appends them to a caller's collection. Only objects of three named bean-info classes qualify,
 * and null or any other object adds nothing. Both sets are read by reflection through two
 * no-argument methods of a base class loaded from the bean-info's own class loader. The resolved
 * methods are cached per class loader.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

public class EJB30Util
{
  /**
   * Any failure is caught and logged, so callers never see an exception and ifaces gains nothing
   * from that call.
   */
  public static void addInterfaces(Collection<Class<?>> ifaces, Object beanInfo)
  {
    try {
      Collection<Class<?>> result = getInterfaces(beanInfo);
      if (result != null)
        ifaces.addAll(result);
    } catch (Throwable t) {
      LoggerFactory.getInstance().errorEcho(t);
    }
  }

  private static Collection<Class<?>> getInterfaces(Object beanInfo) throws Exception {
    // Null, not an empty set, marks an unrecognised bean-info class.
    if (!isEJB30(beanInfo)) return null;
    Helper helper = getHelper(beanInfo.getClass().getClassLoader());

    // A set keeps an interface listed as both remote and local only once.
    Collection result = new HashSet();

    Set remotes = helper.getBusinessRemotes(beanInfo);
    if (remotes != null) {
      result.addAll(remotes);
    }

    Set locals = helper.getBusinessLocals(beanInfo);
    if (locals != null) {
      result.addAll(locals);
    }
    return result;
  }

  private static boolean isEJB30(Object beanInfo) {
    return (beanInfo != null) && (("weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl".equals(beanInfo.getClass().getName())) || ("weblogic.ejb.container.deployer.StatelessSessionBeanInfoImpl".equals(beanInfo.getClass().getName())) || ("weblogic.ejb.container.deployer.StatefulSessionBeanInfoImpl".equals(beanInfo.getClass().getName())));
  }

  /**
   * Weak keys let an unused class loader be collected together with its cached helper.
   */
  private static final Map<ClassLoader, Helper> classLoaderToHelperMap = new WeakHashMap();

  private static Helper getHelper(ClassLoader cl) throws Exception {
    Helper helper = classLoaderToHelperMap.get(cl);
    if (helper == null) {
      helper = new Helper(cl);
      classLoaderToHelperMap.put(cl, helper);
    }
    return helper;
  }

  private static class Helper {
    Method getBusinessRemotesMethod;
    Method getBusinessLocalsMethod;

    public Helper(ClassLoader cl) throws Exception {
      // getDeclaredMethod finds only methods declared on this base class itself, and setAccessible
      // lets them be invoked even when not public.
      Class clazz = cl.loadClass("weblogic.ejb.container.deployer.BeanInfoImpl");
      this.getBusinessRemotesMethod = clazz.getDeclaredMethod("getBusinessRemotes");
      this.getBusinessRemotesMethod.setAccessible(true);
      this.getBusinessLocalsMethod = clazz.getDeclaredMethod("getBusinessLocals");
      this.getBusinessLocalsMethod.setAccessible(true);
    }

    Set<Class<?>> getBusinessRemotes(Object beanInfo)
      throws Exception
    {
      return (Set)this.getBusinessRemotesMethod.invoke(beanInfo, new Object[0]);
    }
    Set<Class<?>> getBusinessLocals(Object beanInfo) throws Exception {
      return (Set)this.getBusinessLocalsMethod.invoke(beanInfo, new Object[0]);
    }
  }
}
