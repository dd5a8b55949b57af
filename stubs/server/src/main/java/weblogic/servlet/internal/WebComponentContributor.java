package weblogic.servlet.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.oracle.pitchfork.inject.Jsr250Metadata;

import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.WebAppBean;

/**
 * Part of the server stand-in: makes the servlets and filters of a servlet context and injects
 * them. Each component class is contributed once: its injection metadata (diClasses) holds the
 * fields of the class and its supertypes that env entries of the module's descriptor name as
 * injection targets, looked up in the context's environment.
 */
public class WebComponentContributor {

  private final Map<String, Jsr250Metadata> diClasses = new HashMap<String, Jsr250Metadata>();
  private WebAppServletContext context;

  public void initialize(WebAppServletContext context) throws Exception {
    this.context = context;
    WebAppBean bean = context.getWebAppModule().getWebAppBean();
    Set<String> targetClasses = new HashSet<String>();
    for (EnvEntryBean entry : bean.getEnvEntries()) {
      for (InjectionTargetBean target : entry.getInjectionTargets()) {
        targetClasses.add(target.getInjectionTargetClass());
      }
    }
    for (String name : AnnotationProcessingManager.componentClassNames(bean)) {
      if (!diClasses.containsKey(name)) {
        Jsr250Metadata metadata = newJsr250Metadata(name);
        if (containsAssignableClass(targetClasses, metadata.getComponentClass())) {
          buildInjectionMetadata(metadata, bean);
        }
        diClasses.put(name, metadata);
      }
    }
  }

  Jsr250Metadata newJsr250Metadata(String className) throws ClassNotFoundException {
    return new Jsr250Metadata(loadClass(className), context.getEnvironmentContext());
  }

  /** Whether one of the named classes is the component class or one of its supertypes. */
  boolean containsAssignableClass(Set<String> classNames, Class<?> componentClass) throws ClassNotFoundException {
    for (String name : classNames.toArray(new String[0])) {
      if (loadClass(name).isAssignableFrom(componentClass)) {
        return true;
      }
    }
    return false;
  }

  private void buildInjectionMetadata(Jsr250Metadata metadata, WebAppBean bean) throws Exception {
    for (EnvEntryBean entry : bean.getEnvEntries()) {
      for (InjectionTargetBean target : entry.getInjectionTargets()) {
        Class<?> c = loadClass(target.getInjectionTargetClass());
        if (c.isAssignableFrom(metadata.getComponentClass())) {
          metadata.addInjection(c.getDeclaredField(target.getInjectionTargetName()), entry.getEnvEntryName());
        }
      }
    }
  }

  Class<?> loadClass(String name) throws ClassNotFoundException {
    return context.getServletClassLoader().loadClass(name);
  }

  /** A new instance of a component class, injected. */
  public Object getNewInstance(String className) throws Exception {
    Object instance = loadClass(className).getDeclaredConstructor().newInstance();
    Jsr250Metadata metadata = diClasses.get(className);
    if (metadata != null) {
      metadata.inject(instance);
    }
    return instance;
  }
}
