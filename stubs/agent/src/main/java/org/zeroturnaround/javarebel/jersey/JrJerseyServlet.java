package org.zeroturnaround.javarebel.jersey;

import javax.servlet.ServletRegistration;

/** Stand-in SDK: one registered Jersey servlet of a servlet context. */
public class JrJerseyServlet {
  public final Object servletContext;
  public final Class<?> applicationClass;
  public final ServletRegistration servletRegistration;
  public final String servletName;
  public final String mapping;
  private final JrDeferredResourceConfig config;

  public JrJerseyServlet(Object servletContext, Class<?> applicationClass, ServletRegistration servletRegistration,
      String servletName, JrDeferredResourceConfig config, String mapping) {
    this.servletContext = servletContext;
    this.applicationClass = applicationClass;
    this.servletRegistration = servletRegistration;
    this.servletName = servletName;
    this.config = config;
    this.mapping = mapping;
  }

  /** Null when the server made no deferred config for this servlet. */
  public Object getConfig() {
    return config;
  }

  public String toString() {
    return "JrJerseyServlet[" + servletName + " " + mapping + " " + applicationClass + "]";
  }
}
