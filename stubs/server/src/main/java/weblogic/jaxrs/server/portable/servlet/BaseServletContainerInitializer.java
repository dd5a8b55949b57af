package weblogic.jaxrs.server.portable.servlet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.HandlesTypes;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.server.impl.application.DeferredResourceConfig;

/**
 * Part of the server stand-in: the server's JAX-RS container initializer. Each Application class
 * gets a JAX-RS servlet named after it over a deferred config with the root resource and provider
 * classes found: the servlet that the descriptor declares under that name without a class, else a
 * new one mapped to its @ApplicationPath. With no Application class, a servlet the descriptor
 * declares as javax.ws.rs.core.Application serves all root resource and provider classes.
 */
@HandlesTypes({Path.class, Provider.class, Application.class, ApplicationPath.class})
public class BaseServletContainerInitializer implements ServletContainerInitializer {

  public void onStartup(Set<Class<?>> classes, ServletContext sc) {
    if (classes == null) {
      classes = Collections.<Class<?>>emptySet();
    }
    int registrations = sc.getServletRegistrations().size();
    for (Class<? extends Application> a : getApplicationClasses(classes)) {
      ServletRegistration appReg = sc.getServletRegistration(a.getName());
      if (appReg != null) {
        addServletWithExistingRegistration(sc, appReg, a, classes);
      } else {
        addServletWithApplication(sc, a, classes);
      }
    }
    if (registrations == sc.getServletRegistrations().size()) {
      addServletWithDefaultConfiguration(sc, classes);
    }
  }

  private void addServletWithDefaultConfiguration(ServletContext sc, Set<Class<?>> classes) {
    ServletRegistration appReg = sc.getServletRegistration(Application.class.getName());
    if (appReg != null && appReg.getClassName() == null) {
      sc.addServlet(appReg.getName(), new ServletContainer(new DefaultResourceConfig(getRootResourceAndProviderClasses(classes))));
    }
  }

  private void addServletWithApplication(ServletContext sc, Class<? extends Application> a, Set<Class<?>> classes) {
    ApplicationPath ap = a.getAnnotation(ApplicationPath.class);
    if (ap != null) {
      ServletContainer s = new ServletContainer(new DeferredResourceConfig(a, getRootResourceAndProviderClasses(classes)));
      sc.addServlet(a.getName(), s).addMapping(createMappingPath(ap));
    }
  }

  private void addServletWithExistingRegistration(ServletContext sc, ServletRegistration sr, Class<? extends Application> a,
      Set<Class<?>> classes) {
    if (sr.getClassName() == null) {
      ServletContainer s = new ServletContainer(new DeferredResourceConfig(a, getRootResourceAndProviderClasses(classes)));
      ServletRegistration.Dynamic dsr = sc.addServlet(a.getName(), s);
      ApplicationPath ap = a.getAnnotation(ApplicationPath.class);
      if (dsr.getMappings().isEmpty() && ap != null) {
        dsr.addMapping(createMappingPath(ap));
      }
    }
  }

  private String createMappingPath(ApplicationPath ap) {
    String path = ap.value().startsWith("/") ? ap.value() : "/" + ap.value();
    return path.endsWith("/*") ? path : path.endsWith("/") ? path + "*" : path + "/*";
  }

  private Set<Class<? extends Application>> getApplicationClasses(Set<Class<?>> classes) {
    Set<Class<? extends Application>> s = new LinkedHashSet<Class<? extends Application>>();
    for (Class<?> c : classes) {
      if (Application.class != c && Application.class.isAssignableFrom(c)) {
        s.add(c.asSubclass(Application.class));
      }
    }
    return s;
  }

  private Set<Class<?>> getRootResourceAndProviderClasses(Set<Class<?>> classes) {
    Set<Class<?>> s = new LinkedHashSet<Class<?>>();
    for (Class<?> c : classes) {
      if (c.isAnnotationPresent(Path.class) || c.isAnnotationPresent(Provider.class)) {
        s.add(c);
      }
    }
    return s;
  }
}
