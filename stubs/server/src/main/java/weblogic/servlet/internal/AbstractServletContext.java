package weblogic.servlet.internal;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Part of the server stand-in: the members of the servlet API's ServletContext that the stand-in's
 * servlet context does not serve; each answers null, 0 or false, or does nothing.
 */
public abstract class AbstractServletContext implements ServletContext {

  /**
   * Gives null here, while the servlet API's ServletContext gives "" for the root context and
   * otherwise a path starting with "/", never null.
   */
  public String getContextPath() { return null; }
  public ServletContext getContext(String uripath) { return null; }
  /**
   * Always 0 here, where a servlet container reports the major version of the servlet
   * specification it supports.
   */
  public int getMajorVersion() { return 0; }
  public int getMinorVersion() { return 0; }
  public int getEffectiveMajorVersion() { return 0; }
  public int getEffectiveMinorVersion() { return 0; }
  public String getMimeType(String file) { return null; }
  public Set<String> getResourcePaths(String path) { return null; }
  public URL getResource(String path) { return null; }
  public InputStream getResourceAsStream(String path) { return null; }
  public RequestDispatcher getRequestDispatcher(String path) { return null; }
  public RequestDispatcher getNamedDispatcher(String name) { return null; }
  public Servlet getServlet(String name) { return null; }
  public Enumeration<Servlet> getServlets() { return null; }
  public Enumeration<String> getServletNames() { return null; }
  /**
   * Messages are dropped here, where a container writes them to its log.
   */
  public void log(String msg) {}
  public void log(Exception exception, String msg) {}
  public void log(String message, Throwable throwable) {}
  public String getRealPath(String path) { return null; }
  public String getServerInfo() { return null; }
  public String getInitParameter(String name) { return null; }
  public Enumeration<String> getInitParameterNames() { return null; }
  public boolean setInitParameter(String name, String value) { return false; }
  public Object getAttribute(String name) { return null; }
  public Enumeration<String> getAttributeNames() { return null; }
  public void setAttribute(String name, Object object) {}
  public void removeAttribute(String name) {}
  public String getServletContextName() { return null; }
  public ServletRegistration.Dynamic addServlet(String servletName, String className) { return null; }
  public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) { return null; }
  public <T extends Servlet> T createServlet(Class<T> clazz) { return null; }
  public FilterRegistration.Dynamic addFilter(String filterName, String className) { return null; }
  public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) { return null; }
  public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) { return null; }
  public <T extends Filter> T createFilter(Class<T> clazz) { return null; }
  public FilterRegistration getFilterRegistration(String filterName) { return null; }
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return null; }
  public SessionCookieConfig getSessionCookieConfig() { return null; }
  public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {}
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return null; }
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return null; }
  public void addListener(String className) {}
  public <T extends EventListener> void addListener(T t) {}
  public void addListener(Class<? extends EventListener> listenerClass) {}
  public <T extends EventListener> T createListener(Class<T> clazz) { return null; }
  public JspConfigDescriptor getJspConfigDescriptor() { return null; }
  /**
   * Null here, where the servlet API gives the class loader of the web application.
   */
  public ClassLoader getClassLoader() { return null; }
  public void declareRoles(String... roleNames) {}
  public String getVirtualServerName() { return null; }
}
