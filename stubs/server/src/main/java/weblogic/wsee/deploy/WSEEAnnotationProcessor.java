package weblogic.wsee.deploy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;

import weblogic.j2ee.descriptor.PortComponentBean;
import weblogic.j2ee.descriptor.ServiceImplBeanBean;
import weblogic.j2ee.descriptor.WebserviceDescriptionBean;
import weblogic.j2ee.descriptor.WebservicesBean;

/**
 * Part of the server stand-in: reads the web services of a module from the @WebService classes among
 * its servlets or EJBs: one service per class (its serviceName, else its simple name + "Service")
 * with one port (its portName, else simple name + "Port") that links the servlet or EJB; the port's
 * operations are the public methods the class declares, each named by its @WebMethod operationName,
 * else by itself (none with @WebMethod(exclude = true)).
 */
public class WSEEAnnotationProcessor {

  /** implementations: the name of each servlet or EJB, to its class. */
  public WebservicesBean process(ClassLoader loader, Map<String, String> implementations, boolean ejb) throws ClassNotFoundException {
    WebservicesBean wsBean = new WebservicesBean();
    for (Map.Entry<String, String> e : implementations.entrySet()) {
      Class<?> c = loader.loadClass(e.getValue());
      WebService ws = c.getAnnotation(WebService.class);
      if (ws != null) {
        ServiceImplBeanBean impl = new ServiceImplBeanBean(ejb ? null : e.getKey(), ejb ? e.getKey() : null, c.getName());
        String port = ws.portName().isEmpty() ? c.getSimpleName() + "Port" : ws.portName();
        wsBean.addWebserviceDescription(new WebserviceDescriptionBean(serviceName(c), new PortComponentBean(port, impl, operations(c))));
      }
    }
    return wsBean;
  }

  public static String serviceName(Class<?> c) {
    String name = c.getAnnotation(WebService.class).serviceName();
    return name.isEmpty() ? c.getSimpleName() + "Service" : name;
  }

  private static Map<String, String> operations(Class<?> c) {
    Map<String, String> operations = new LinkedHashMap<String, String>();
    // This stub takes only the class's own public methods, ignoring any endpointInterface and
    // inherited methods, unlike JAX-WS, which honors both.
    for (Method m : c.getDeclaredMethods()) {
      WebMethod wm = m.getAnnotation(WebMethod.class);
      if (Modifier.isPublic(m.getModifiers()) && (wm == null || !wm.exclude())) {
        operations.put(wm == null || wm.operationName().isEmpty() ? m.getName() : wm.operationName(), m.getName());
      }
    }
    return operations;
  }
}
