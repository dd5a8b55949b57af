package weblogic.servlet.internal;

import java.util.Collections;

import javax.jws.WebService;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import weblogic.wsee.jaxws.JAXWSDeployedServlet;

/**
 * Part of the server stand-in: a servlet of a servlet context. Its instance is made, injected and
 * initialized at preload or on its first request, then kept; a servlet whose class is a @WebService
 * is the server's JAX-WS servlet. A servlet that a container initializer added is the instance it
 * gave, initialized the same way.
 */
public class ServletStubImpl {

  private final WebAppServletContext context;
  private final String servletName;
  private final String className;
  private Servlet instance;
  private Servlet servlet;

  ServletStubImpl(WebAppServletContext context, String servletName, String className) {
    this.context = context;
    this.servletName = servletName;
    this.className = className;
  }

  ServletStubImpl(WebAppServletContext context, String servletName, Servlet instance) {
    this(context, servletName, instance.getClass().getName());
    this.instance = instance;
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public String getServletName() {
    return servletName;
  }

  public String getClassName() {
    return className;
  }

  /** What keeps the servlet's instance (here the instance itself), null before it is made. */
  public Object getLifecycleHelper() {
    return servlet;
  }

  void prepareServlet() throws Exception {
    servlet = instance != null ? instance : context.getServletClassLoader().loadClass(className).isAnnotationPresent(WebService.class)
        ? new JAXWSDeployedServlet() : (Servlet) context.getComponentCreator().getNewInstance(className);
    // The config lists no init parameters, where a servlet container gives those declared for the
    // servlet.
    servlet.init(WebAppServletContext.stub(ServletConfig.class, "getServletName", servletName, "getServletContext", context,
        "getInitParameterNames", Collections.emptyEnumeration()));
  }

  synchronized Servlet getServlet() throws Exception {
    if (servlet == null) {
      prepareServlet();
    }
    return servlet;
  }
}
