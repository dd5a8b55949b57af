package weblogic.servlet.internal;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebServlet;

import weblogic.application.utils.annotation.AnnotationDetector;
import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EjbLocalRefBeanImpl;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.servlet.internal.fragment.WebFragmentLoader;
import weblogic.servlet.internal.fragment.WebFragmentMergeDispatcher;

/**
 * Part of the server stand-in: adds to a web module's descriptor what its web fragments and its
 * annotations declare. Unless the descriptor is metadata-complete, each @WebServlet or @WebFilter
 * class of the WAR's annotation scan that the descriptor does not name becomes a servlet or filter
 * with its mappings, and each @Resource field of a servlet or filter (one whose class file shows
 * injection annotations) an injection target of the env entry it names (a new entry, without a
 * value, where there is none), and each @EJB field an EJB local reference injected into it (unless
 * the descriptor has a reference of that name).
 */
public class AnnotationProcessingManager {

  private final War war;
  private final List<WebFragmentLoader> fragments = new ArrayList<WebFragmentLoader>();

  AnnotationProcessingManager(War war) {
    this.war = war;
  }

  /** The fragments are found when the module deploys, and merged on each run. */
  public void processAnnotations(ClassLoader loader, WebAppBean bean, boolean deploying) throws Exception {
    if (deploying) {
      for (File jar : war.getJarFiles()) {
        WebFragmentLoader fragment = new WebFragmentLoader(jar);
        if (fragment.getWebFragmentBean() != null) {
          fragments.add(fragment);
        }
      }
    }
    boolean metadataComplete = bean.isMetadataComplete();
    for (WebFragmentLoader fragment : fragments) {
      mergeFragment(fragment, bean);
    }
    if (metadataComplete) {
      return;
    }
    for (String name : war.getClassInfoFinder().getClassNamesWithAnnotations(WebServlet.class.getName(), WebFilter.class.getName())) {
      if (componentClassNames(bean).contains(name)) {
        continue;
      }
      Class<?> c = loader.loadClass(name);
      WebServlet servlet = c.getAnnotation(WebServlet.class);
      if (servlet != null) {
        String servletName = servlet.name().isEmpty() ? name : servlet.name();
        bean.addServlet(new ServletBean(servletName, name, servlet.loadOnStartup()));
        bean.addServletMapping(new ServletMappingBean(servletName, servlet.value().length > 0 ? servlet.value() : servlet.urlPatterns()));
      }
      WebFilter filter = c.getAnnotation(WebFilter.class);
      if (filter != null) {
        String filterName = filter.filterName().isEmpty() ? name : filter.filterName();
        bean.addFilter(new FilterBean(filterName, name));
        bean.addFilterMapping(new FilterMappingBean(filterName, filter.value().length > 0 ? filter.value() : filter.urlPatterns(),
            filter.servletNames()));
      }
    }
    for (String name : componentClassNames(bean)) {
      if (!AnnotationDetector.hasAnnotation(name, war.getClassFinder())) {
        continue;
      }
      for (Field field : loader.loadClass(name).getDeclaredFields()) {
        Resource resource = field.getAnnotation(Resource.class);
        if (resource != null) {
          addInjectionTarget(bean, resource.name().isEmpty() ? name + "/" + field.getName() : resource.name(), field);
        }
        EJB ejb = field.getAnnotation(EJB.class);
        if (ejb != null) {
          addEjbLocalRef(bean, new EjbLocalRefBeanImpl(ejb, field));
        }
      }
    }
  }

  WebAppBean mergeFragment(WebFragmentLoader fragment, WebAppBean bean) {
    new WebFragmentMergeDispatcher().merge(bean, fragment.getWebFragmentBean());
    return bean;
  }

  private static void addInjectionTarget(WebAppBean bean, String entryName, Field field) {
    EnvEntryBean entry = null;
    for (EnvEntryBean e : bean.getEnvEntries()) {
      entry = e.getEnvEntryName().equals(entryName) ? e : entry;
    }
    if (entry == null) {
      entry = new EnvEntryBean(entryName, field.getType().getName(), null);
      bean.addEnvEntry(entry);
    }
    for (InjectionTargetBean target : entry.getInjectionTargets()) {
      if (target.getInjectionTargetClass().equals(field.getDeclaringClass().getName()) && target.getInjectionTargetName().equals(field.getName())) {
        return;
      }
    }
    entry.addInjectionTarget(new InjectionTargetBean(field.getDeclaringClass().getName(), field.getName()));
  }

  private static void addEjbLocalRef(WebAppBean bean, EjbLocalRefBean ref) {
    List<EjbLocalRefBean> refs = new ArrayList<EjbLocalRefBean>(Arrays.asList(bean.getEjbLocalRefs()));
    for (EjbLocalRefBean r : refs) {
      if (r.getEjbRefName().equals(ref.getEjbRefName())) {
        return;
      }
    }
    refs.add(ref);
    bean.setEjbLocalRefs(refs.toArray(new EjbLocalRefBean[0]));
  }

  /** The classes of the servlets and filters of the descriptor. */
  static Set<String> componentClassNames(WebAppBean bean) {
    Set<String> names = new LinkedHashSet<String>();
    for (ServletBean servlet : bean.getServlets()) {
      names.add(servlet.getServletClass());
    }
    for (FilterBean filter : bean.getFilters()) {
      names.add(filter.getFilterClass());
    }
    return names;
  }
}
