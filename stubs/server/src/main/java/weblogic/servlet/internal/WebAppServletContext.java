package weblogic.servlet.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.servlet.JSPServlet;
import weblogic.servlet.utils.ServletMapping;
import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: the servlet context of a web module. start binds the module's
 * environment, contributes its components, registers its filters, its servlets and their
 * url-patterns (exact paths; a pattern maps to one servlet, and servlets are added only before the
 * context has started), then loads the filters and the load-on-startup servlets. A GET is answered
 * by the servlet mapped to its path, behind its filters, with what it writes; else with a file of
 * the WAR, or 404.
 */
public class WebAppServletContext {

  private final String name;
  private final War war;
  private final WebAppModule module;
  private final Map<String, ServletStubImpl> servletStubs = new HashMap<String, ServletStubImpl>();
  private final ServletMapping servletMapping = new ServletMapping();
  private final WebComponentContributor componentCreator = new WebComponentContributor();
  private final FilterManager filterManager = new FilterManager(this);
  private final CompEnv compEnv;
  private boolean started;

  WebAppServletContext(String name, War war, WebAppModule module) throws NamingException {
    this.name = name;
    this.war = war;
    this.module = module;
    this.compEnv = new CompEnv(this);
  }

  public String getName() {
    return name;
  }

  boolean isInternalApp() {
    return false;
  }

  boolean isStarted() {
    return started;
  }

  WebAppModule getWebAppModule() {
    return module;
  }

  public ClassLoader getServletClassLoader() {
    return module.getWebClassLoader();
  }

  WebComponentContributor getComponentCreator() {
    return componentCreator;
  }

  Context getEnvironmentContext() {
    return compEnv.getContext();
  }

  void start() throws Exception {
    compEnv.prepare();
    compEnv.activate();
    componentCreator.initialize(this);
    filterManager.registerServletFilters(module.getWebAppBean());
    registerServlets();
    registerServletMappings();
    filterManager.preloadFilters();
    loadServletsOnStartup();
    started = true;
  }

  void registerServlets() {
    registerServlets(module.getWebAppBean().getServlets());
  }

  void registerServlets(ServletBean[] servlets) {
    if (started) {
      throw new IllegalStateException("servlets are added before " + name + " starts");
    }
    for (ServletBean servlet : servlets) {
      if (servletStubs.get(servlet.getServletName()) != null) {
        throw new IllegalStateException("servlet " + servlet.getServletName() + " is declared twice");
      }
      servletStubs.put(servlet.getServletName(), new ServletStubImpl(this, servlet.getServletName(), servlet.getServletClass()));
    }
  }

  void registerServletMappings() {
    for (ServletMappingBean mapping : module.getWebAppBean().getServletMappings()) {
      for (String pattern : mapping.getUrlPatterns()) {
        registerServletMapping(mapping.getServletName(), pattern);
      }
    }
  }

  void registerServletMapping(String servletName, String pattern) {
    if (isUrlRegisteredToMultiServlets(pattern)) {
      throw new IllegalStateException("url-pattern " + pattern + " is mapped to more than one servlet");
    }
    registerServletMap(pattern, servletStubs.get(servletName));
  }

  boolean isUrlRegisteredToMultiServlets(String pattern) {
    return servletMapping.get(pattern) != null;
  }

  void registerServletMap(String pattern, ServletStubImpl stub) {
    servletMapping.put(pattern, new URLMatchHelper(pattern, stub));
  }

  void loadServletsOnStartup() throws Exception {
    for (ServletBean servlet : module.getWebAppBean().getServlets()) {
      if (servlet.getLoadOnStartup() >= 0) {
        preloadServlet(servlet.getServletName());
      }
    }
  }

  void preloadServlet(String servletName) throws Exception {
    servletStubs.get(servletName).prepareServlet();
  }

  ServletStubImpl resolveDirectRequest(String uri) {
    URLMatchHelper helper = (URLMatchHelper) servletMapping.get(uri);
    return helper == null ? null : helper.getServletStub();
  }

  Source getResourceAsSource(String path) {
    Source source = war.getResourceAsSource(path);
    return source == null ? null : new WarSource(source);
  }

  /** Whether the resource is gone or changed since the time given. */
  public boolean isResourceStale(String path, long lastModified) throws Exception {
    Source source = getResourceAsSource(path);
    return source == null || source.getURL().openConnection().getLastModified() != lastModified;
  }

  public synchronized String service(String path) throws Exception {
    ServletStubImpl stub = resolveDirectRequest(path);
    if (stub == null && path.endsWith(".jsp")) {
      return serveJsp(path);
    }
    if (stub == null) {
      Source source = getResourceAsSource(path);
      return source == null ? "404 " + path : new String(source.getBytes(), StandardCharsets.UTF_8).trim();
    }
    Thread.currentThread().setContextClassLoader(getServletClassLoader());
    StringWriter out = new StringWriter();
    filterManager.getFilterChain(stub, path).doFilter(
        stub(HttpServletRequest.class, "getMethod", "GET", "getRequestURI", path, "getServletPath", path),
        stub(HttpServletResponse.class, "getWriter", new PrintWriter(out, true)));
    return out.toString().trim();
  }

  private JSPServlet jspServlet;

  /** A page (*.jsp) that no servlet maps: the JSP servlet answers with it. */
  String serveJsp(String path) throws Exception {
    if (jspServlet == null) {
      jspServlet = new JSPServlet(this, war.getDir(), war.getJarFiles());
    }
    return jspServlet.service(path);
  }

  /** A minimal request, response or config: the given answers by method name, else null, 0 or false. */
  static <T> T stub(Class<T> type, Object... answers) {
    final Map<Object, Object> byName = new HashMap<Object, Object>();
    for (int i = 0; i < answers.length; i += 2) {
      byName.put(answers[i], answers[i + 1]);
    }
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        byName.containsKey(method.getName()) ? byName.get(method.getName())
            : method.getReturnType() == void.class ? null : Array.get(Array.newInstance(method.getReturnType(), 1), 0)));
  }
}
