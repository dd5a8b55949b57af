package org.zeroturnaround.javarebel.jaxrs;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import com.sun.jersey.server.impl.application.DeferredResourceConfig;
import org.zeroturnaround.javarebel.jersey.JrDeferredResourceConfig;
import org.zeroturnaround.javarebel.jersey.JrJerseyServlet;

/** Stand-in SDK: collects what the server sets up for one JAX-RS servlet, then registers it. */
public class JrJaxRsServletBuilder {
  private ServletContext servletContext;
  private Class<?> applicationClass;
  private ServletRegistration servletRegistration;
  private String servletName;
  private DeferredResourceConfig config;
  private String mapping;

  public JrJaxRsServletBuilder servletContext(ServletContext servletContext) {
    this.servletContext = servletContext;
    return this;
  }

  public JrJaxRsServletBuilder applicationClass(Class<?> applicationClass) {
    this.applicationClass = applicationClass;
    return this;
  }

  public JrJaxRsServletBuilder servletRegistration(ServletRegistration servletRegistration) {
    this.servletRegistration = servletRegistration;
    return this;
  }

  public JrJaxRsServletBuilder servletName(String servletName) {
    this.servletName = servletName;
    return this;
  }

  public JrJaxRsServletBuilder config(DeferredResourceConfig config) {
    this.config = config;
    return this;
  }

  public JrJaxRsServletBuilder mapping(String mapping) {
    this.mapping = mapping;
    return this;
  }

  /** Runs before the servlet starts, so the Jersey servlet sees the reload hook in its config. */
  public JrJerseyServlet jerseyBuildAndRegister(String product) {
    JrJerseyServlet r = new JrJerseyServlet(servletContext, applicationClass, servletRegistration, servletName,
        config == null ? null : new JrDeferredResourceConfig(config), mapping);
    JrJaxRsServletRegistry.getInstance(product).register(r);
    return r;
  }
}
