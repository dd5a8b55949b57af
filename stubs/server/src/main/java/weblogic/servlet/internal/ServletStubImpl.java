package weblogic.servlet.internal;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

/**
 * Part of the server stand-in: a servlet of a servlet context. Its instance is made, injected and
 * initialized at preload or on its first request, then kept.
 */
public class ServletStubImpl {

  private final WebAppServletContext context;
  private final String servletName;
  private final String className;
  private Servlet servlet;

  ServletStubImpl(WebAppServletContext context, String servletName, String className) {
    this.context = context;
    this.servletName = servletName;
    this.className = className;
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
    servlet = (Servlet) context.getComponentCreator().getNewInstance(className);
    servlet.init(WebAppServletContext.stub(ServletConfig.class, "getServletName", servletName));
  }

  synchronized Servlet getServlet() throws Exception {
    if (servlet == null) {
      prepareServlet();
    }
    return servlet;
  }
}
