package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

import weblogic.descriptor.Descriptor;

/**
 * Part of the server stand-in: the WebAppBean a descriptor is read into.
 */
public class WebAppBeanImpl implements WebAppBean {

  private boolean metadataComplete;
  private final List<ServletBean> servlets = new ArrayList<ServletBean>();
  private final List<ServletMappingBean> servletMappings = new ArrayList<ServletMappingBean>();
  private final List<FilterBean> filters = new ArrayList<FilterBean>();
  private final List<FilterMappingBean> filterMappings = new ArrayList<FilterMappingBean>();
  private final List<EnvEntryBean> envEntries = new ArrayList<EnvEntryBean>();
  private EjbRefBean[] ejbRefs = new EjbRefBean[0];
  private EjbLocalRefBean[] ejbLocalRefs = new EjbLocalRefBean[0];
  private final Descriptor descriptor = new Descriptor(this);

  public Descriptor getDescriptor() {
    return descriptor;
  }

  public boolean isMetadataComplete() {
    return metadataComplete;
  }

  public void setMetadataComplete(boolean metadataComplete) {
    this.metadataComplete = metadataComplete;
  }

  public ServletBean[] getServlets() {
    return servlets.toArray(new ServletBean[0]);
  }

  public void addServlet(ServletBean servlet) {
    servlets.add(servlet);
  }

  public ServletMappingBean[] getServletMappings() {
    return servletMappings.toArray(new ServletMappingBean[0]);
  }

  public void addServletMapping(ServletMappingBean mapping) {
    servletMappings.add(mapping);
  }

  public FilterBean[] getFilters() {
    return filters.toArray(new FilterBean[0]);
  }

  public void addFilter(FilterBean filter) {
    filters.add(filter);
  }

  public FilterMappingBean[] getFilterMappings() {
    return filterMappings.toArray(new FilterMappingBean[0]);
  }

  public void addFilterMapping(FilterMappingBean mapping) {
    filterMappings.add(mapping);
  }

  public EnvEntryBean[] getEnvEntries() {
    return envEntries.toArray(new EnvEntryBean[0]);
  }

  public void addEnvEntry(EnvEntryBean entry) {
    envEntries.add(entry);
  }

  public EjbRefBean[] getEjbRefs() {
    return ejbRefs;
  }

  public void setEjbRefs(EjbRefBean[] ejbRefs) {
    this.ejbRefs = ejbRefs;
  }

  public EjbLocalRefBean[] getEjbLocalRefs() {
    return ejbLocalRefs;
  }

  public void setEjbLocalRefs(EjbLocalRefBean[] ejbLocalRefs) {
    this.ejbLocalRefs = ejbLocalRefs;
  }
}
