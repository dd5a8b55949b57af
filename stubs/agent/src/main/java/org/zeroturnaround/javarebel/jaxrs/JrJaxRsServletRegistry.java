package org.zeroturnaround.javarebel.jaxrs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.jersey.JrJerseyServlet;

/** Stand-in SDK: the JAX-RS servlets registered per product, looked up by servlet context and application class. */
public class JrJaxRsServletRegistry {
  private static final Map<String, JrJaxRsServletRegistry> INSTANCES = new ConcurrentHashMap<String, JrJaxRsServletRegistry>();

  private final List<JrJerseyServlet> registrations = new CopyOnWriteArrayList<JrJerseyServlet>();

  public static JrJaxRsServletRegistry getInstance(String product) {
    return INSTANCES.computeIfAbsent(product, p -> new JrJaxRsServletRegistry());
  }

  public static JrJaxRsServletBuilder registrationBuilder() {
    return new JrJaxRsServletBuilder();
  }

  void register(JrJerseyServlet registration) {
    registrations.add(registration);
  }

  public Collection<JrJerseyServlet> getRegistrationsByContext(Object servletContext) {
    return getRegistrationsByContextAndClass(servletContext, null);
  }

  /** A null application class matches every registration of the context. */
  public Collection<JrJerseyServlet> getRegistrationsByContextAndClass(Object servletContext, Class<?> applicationClass) {
    List<JrJerseyServlet> result = new ArrayList<JrJerseyServlet>();
    for (JrJerseyServlet r : registrations) {
      if (r.servletContext == servletContext && (applicationClass == null || r.applicationClass == applicationClass)) {
        result.add(r);
      }
    }
    return result;
  }
}
