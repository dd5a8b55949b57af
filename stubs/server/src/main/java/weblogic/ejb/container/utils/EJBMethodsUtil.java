package weblogic.ejb.container.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: the business methods of a no-interface view (the bean class's public methods). */
public class EJBMethodsUtil {

  public static Method[] getNoInterfaceViewBusinessMethods(Class beanClass) {
    List<Method> result = new ArrayList<Method>();
    for (Method m : beanClass.getMethods()) {
      if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
        result.add(m);
      }
    }
    return result.toArray(new Method[0]);
  }
}
