package weblogic.ejb.container.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;

/**
 * Part of the server stand-in: the superclass of the generated local business objects. Each
 * business method of a generated object calls invoke with its method descriptor: the bean manager
 * hands out a bean instance, whose method of that name runs.
 */
public abstract class BaseLocalObject {

  protected Object invoke(MethodDescriptor md, Object[] args) {
    return callBean(md, args);
  }

  /** Runs the business method of the descriptor on an instance that the bean manager hands out. */
  static Object callBean(MethodDescriptor md, Object[] args) {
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
