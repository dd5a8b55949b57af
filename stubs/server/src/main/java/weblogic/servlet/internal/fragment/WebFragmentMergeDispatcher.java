package weblogic.servlet.internal.fragment;

import java.util.HashSet;
import java.util.Set;

import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;

/**
 * Part of the server stand-in: merges a web fragment into the module's descriptor, property by
 * property. A servlet, filter or env entry that the descriptor declares (by name) keeps its
 * declaration and mappings; the fragment's others are added, and a metadata-complete fragment makes
 * the descriptor metadata-complete.
 */
public class WebFragmentMergeDispatcher {

  /** The merged properties of a descriptor. */
  public enum Property {
    MetadataComplete, Servlets, ServletMappings, Filters, FilterMappings, EnvEntries;

    public String getPropertyName() {
      return name();
    }
  }

  public void merge(WebAppBean target, WebAppBean fragment) {
    Set<String> declared = new HashSet<String>();
    for (ServletBean s : target.getServlets()) {
      declared.add(s.getServletName());
    }
    for (FilterBean f : target.getFilters()) {
      declared.add(f.getFilterName());
    }
    for (EnvEntryBean e : target.getEnvEntries()) {
      declared.add(e.getEnvEntryName());
    }
    for (Property property : Property.values()) {
      merge(target, fragment, declared, property);
    }
  }

  void merge(WebAppBean target, WebAppBean fragment, Set<String> declared, Property property) {
    switch (property) {
      case MetadataComplete:
        target.setMetadataComplete(target.isMetadataComplete() || fragment.isMetadataComplete());
        break;
      case Servlets:
        for (ServletBean s : fragment.getServlets()) {
          if (!declared.contains(s.getServletName())) {
            target.addServlet(s);
          }
        }
        break;
      case ServletMappings:
        for (ServletMappingBean m : fragment.getServletMappings()) {
          if (!declared.contains(m.getServletName())) {
            target.addServletMapping(m);
          }
        }
        break;
      case Filters:
        for (FilterBean f : fragment.getFilters()) {
          if (!declared.contains(f.getFilterName())) {
            target.addFilter(f);
          }
        }
        break;
      case FilterMappings:
        for (FilterMappingBean m : fragment.getFilterMappings()) {
          if (!declared.contains(m.getFilterName())) {
            target.addFilterMapping(m);
          }
        }
        break;
      default:
        for (EnvEntryBean e : fragment.getEnvEntries()) {
          if (!declared.contains(e.getEnvEntryName())) {
            target.addEnvEntry(e);
          }
        }
    }
  }
}
