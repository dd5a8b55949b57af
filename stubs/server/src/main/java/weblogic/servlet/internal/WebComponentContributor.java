package weblogic.servlet.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.bea.core.repackaged.springframework.context.support.GenericApplicationContext;
import com.oracle.pitchfork.inject.Jsr250Metadata;
import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;
import com.oracle.pitchfork.server.Bootstrap;

import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.injection.J2eeComponentContributor;
import weblogic.jndi.factories.java.javaURLContextFactory;

/**
 * Part of the server stand-in: makes the servlets and filters of a servlet context, injected, as
 * beans of the context's application context. Each component class is contributed once (its
 * metadata in diClasses, by class name); its injections are the fields of the class and its
 * supertypes that env entries and EJB local references of the module's descriptor name as injection
 * targets, looked up in the context's environment.
 */
public class WebComponentContributor extends J2eeComponentContributor {

  private final Map<String, Jsr250MetadataI> diClasses = new HashMap<String, Jsr250MetadataI>();
  private WebAppServletContext context;
  private GenericApplicationContext applicationContext;
  private EnricherI enricher;

  public void initialize(WebAppServletContext context) throws Exception {
    this.context = context;
    if (applicationContext == null) {
      applicationContext = new Bootstrap().deploy(this, getClassLoader());
    } else {
      contribute(enricher);
    }
  }

  public void contribute(EnricherI enricher) throws Exception {
    this.enricher = enricher;
    WebAppBean bean = context.getWebAppModule().getWebAppBean();
    for (String name : AnnotationProcessingManager.componentClassNames(bean)) {
      if (!diClasses.containsKey(name)) {
        contribute(enricher, name, name, bean);
      }
    }
  }

  protected Jsr250MetadataI newJsr250Metadata(String className, Class componentClass) {
    Jsr250MetadataI metadata = new Jsr250Metadata(className, componentClass);
    diClasses.put(className, metadata);
    return metadata;
  }

  /** Only a component class that an injection target names (itself or a supertype) is looked at. */
  protected void buildInjectionMetadata(Jsr250MetadataI metadata, J2eeEnvironmentBean bean) throws Exception {
    Set<String> targetClasses = new HashSet<String>();
    for (EnvEntryBean entry : bean.getEnvEntries()) {
      for (InjectionTargetBean target : entry.getInjectionTargets()) {
        targetClasses.add(target.getInjectionTargetClass());
      }
    }
    for (EjbLocalRefBean ref : bean.getEjbLocalRefs()) {
      for (InjectionTargetBean target : ref.getInjectionTargets()) {
        targetClasses.add(target.getInjectionTargetClass());
      }
    }
    if (containsAssignableClass(targetClasses, metadata.getComponentClass())) {
      super.buildInjectionMetadata(metadata, bean);
    }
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

  protected ClassLoader getClassLoader() {
    return context.getServletClassLoader();
  }

  public Jsr250MetadataI getMetadata(String componentName) {
    return diClasses.get(componentName);
  }

  /** A new instance of a component class, made and injected in the context's environment. */
  public Object getNewInstance(String className) throws Exception {
    javaURLContextFactory.pushContext(context.getEnvironmentContext());
    try {
      return applicationContext.getBean(className);
    } finally {
      javaURLContextFactory.popContext();
    }
  }
}
