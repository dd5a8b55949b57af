package weblogic.servlet.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRegistration;
import javax.servlet.WriteListener;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.jaxrs.server.portable.servlet.BaseServletContainerInitializer;
import weblogic.servlet.JSPServlet;
import weblogic.servlet.utils.ServletMapping;
import weblogic.utils.classloaders.Source;
import weblogic.wsee.deploy.WSEEWebModule;

/**
 * Part of the server stand-in: the servlet context of a web module. start binds the module's
 * environment, contributes its components, registers its filters, its servlets and their
 * url-patterns (exact paths; a pattern maps to one servlet, and servlets are added only before the
 * context has started) and publishes the web services among them (its WSEE module), then loads the
 * filters and the load-on-startup servlets. A GET (a path, maybe with a query string) is answered
 * by the servlet mapped to its path, behind its filters, with what it writes; else with a file of
 * the WAR, or 404.
 * It is the servlet API's ServletContext of its module: between the servlets and their url-patterns
 * it starts the server's container initializers, which may add servlets and map them (also to
 * "/prefix/*" patterns, which take the paths under them that no exact pattern maps).
 */
public class WebAppServletContext extends AbstractServletContext {

  /** The server's ServletContainerInitializers. */
  static final Class<?>[] CONTAINER_INITIALIZERS = {BaseServletContainerInitializer.class};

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
    initContainerInitializers();
    registerServletMappings();
    new WSEEWebModule(this, module.getWebAppBean(), getEnvironmentContext()).prepare();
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
    helper = helper == null ? matchPrefix(uri) : helper;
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

  public synchronized String service(String request) throws Exception {
    String[] pathAndQuery = request.split("\\?", 2);
    String path = pathAndQuery[0];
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
    filterManager.getFilterChain(stub, path).doFilter(request(path, pathAndQuery.length == 2 ? pathAndQuery[1] : null), response(out, path));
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

  void initContainerInitializers() throws Exception {
    initContainerInitializers(Arrays.asList(CONTAINER_INITIALIZERS));
  }

  void initContainerInitializers(List<Class<?>> initializers) throws Exception {
    for (Class<?> initializer : initializers) {
      initContainerInitializer(initializer.getName());
    }
  }

  /** Starts a new initializer with the scanned classes that carry an annotation its @HandlesTypes names. */
  void initContainerInitializer(String className) throws Exception {
    Class<?> initializerClass = getServletClassLoader().loadClass(className);
    HandlesTypes handlesTypes = initializerClass.getAnnotation(HandlesTypes.class);
    Class<?>[] handlesTypesClasses = handlesTypes == null ? null : handlesTypes.value();
    Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
    for (int i = 0; handlesTypesClasses != null && i < handlesTypesClasses.length; i++) {
      for (String name : war.getClassInfoFinder().getClassNamesWithAnnotations(handlesTypesClasses[i].getName())) {
        classes.add(getServletClassLoader().loadClass(name));
      }
    }
    ServletContainerInitializer initializer = (ServletContainerInitializer) initializerClass.getDeclaredConstructor().newInstance();
    initializer.onStartup(classes, this);
  }

  private final Map<String, Object> attributes = new HashMap<String, Object>();

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object object) {
    attributes.put(name, object);
  }

  /** The module's helper, its War. */
  War getHelper() {
    return war;
  }

  /** Adds the servlet, or gives the class of one the descriptor declares by name only; null if it has one. */
  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    if (started) {
      throw new IllegalStateException("servlets are added before " + name + " starts");
    }
    ServletStubImpl old = servletStubs.get(servletName);
    if (old != null && old.getClassName() != null) {
      return null;
    }
    ServletStubImpl stub = new ServletStubImpl(this, servletName, servlet);
    servletStubs.put(servletName, stub);
    return new ServletRegistrationImpl(this, stub);
  }

  public ServletRegistration getServletRegistration(String servletName) {
    ServletStubImpl stub = servletStubs.get(servletName);
    return stub == null ? null : new ServletRegistrationImpl(this, stub);
  }

  public Map<String, ServletRegistration> getServletRegistrations() {
    Map<String, ServletRegistration> registrations = new HashMap<String, ServletRegistration>();
    for (ServletStubImpl stub : servletStubs.values()) {
      registrations.put(stub.getServletName(), new ServletRegistrationImpl(this, stub));
    }
    return registrations;
  }

  Collection<String> getServletMappings(ServletStubImpl stub) {
    List<String> patterns = new ArrayList<String>();
    for (String pattern : servletMapping.keys()) {
      if (((URLMatchHelper) servletMapping.get(pattern)).getServletStub() == stub) {
        patterns.add(pattern);
      }
    }
    return patterns;
  }

  /** The longest "/prefix/*" pattern that the path is under, or null. */
  URLMatchHelper matchPrefix(String path) {
    URLMatchHelper match = null;
    for (String pattern : servletMapping.keys()) {
      String prefix = pattern.substring(0, Math.max(0, pattern.length() - 2));
      if (pattern.endsWith("/*") && (path.equals(prefix) || path.startsWith(prefix + "/"))
          && (match == null || match.getPattern().length() < pattern.length())) {
        match = (URLMatchHelper) servletMapping.get(pattern);
      }
    }
    return match;
  }

  /** A GET of the path; under a "/prefix/*" pattern, the prefix is its servlet path and the rest its path info. */
  HttpServletRequest request(String path, String query) {
    URLMatchHelper prefix = servletMapping.get(path) == null ? matchPrefix(path) : null;
    String servletPath = prefix == null ? path : prefix.getPattern().substring(0, prefix.getPattern().length() - 2);
    // getParameter and getParameterMap give null even when the query string has values; a servlet
    // container parses the query string into request parameters.
    return stub(HttpServletRequest.class, "getMethod", "GET", "getRequestURI", path, "getServletPath", servletPath,
        "getPathInfo", path.equals(servletPath) ? null : path.substring(servletPath.length()), "getContextPath", "",
        "getRequestURL", new StringBuffer("http://localhost" + path), "getHeaderNames", Collections.emptyEnumeration(), "getQueryString", query);
  }

  /** Writer and output stream write to out; an error status writes "<status> <path>" there, as an error page. */
  static HttpServletResponse response(final StringWriter out, final String path) {
    ServletOutputStream stream = new ServletOutputStream() {
      public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
      }

      public void write(byte[] b, int off, int len) {
        out.write(new String(b, off, len, StandardCharsets.UTF_8));
      }

      public boolean isReady() {
        return true;
      }

      public void setWriteListener(WriteListener writeListener) {
      }
    };
    // getStatus gives 0 rather than the servlet API's default of 200, and setContentType,
    // setHeader and the like are ignored.
    final HttpServletResponse response = stub(HttpServletResponse.class, "getWriter", new PrintWriter(out, true), "getOutputStream", stream);
    return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
        (proxy, method, args) -> {
          if ((method.getName().equals("setStatus") || method.getName().equals("sendError")) && (Integer) args[0] >= 400) {
            out.write(args[0] + " " + path);
          }
          return method.invoke(response, args);
        });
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
