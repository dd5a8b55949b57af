package weblogic.ejb.container.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;

/** Part of the server stand-in: runs a remote business call on an instance of the bean. */
public class SessionRemoteMethodInvoker {

  public static Object invoke(BaseRemoteObject remote, MethodDescriptor md, Object[] args) {
    try {
      Object bean = md.getBeanInfo().getBeanManager().getBeanInstance();
      Method m = md.getMethod();
      return bean.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(bean, args);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new EJBException((Exception) e.getCause());
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }
}
