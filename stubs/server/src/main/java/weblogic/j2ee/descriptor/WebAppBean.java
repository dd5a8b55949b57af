package weblogic.j2ee.descriptor;

import weblogic.descriptor.DescriptorBean;

/**
 * Part of the server stand-in: a web module's descriptor (web.xml, with what its fragments and
 * annotations add).
 */
public interface WebAppBean extends J2eeEnvironmentBean, DescriptorBean {

  boolean isMetadataComplete();

  void setMetadataComplete(boolean metadataComplete);

  ServletBean[] getServlets();

  void addServlet(ServletBean servlet);

  ServletMappingBean[] getServletMappings();

  void addServletMapping(ServletMappingBean mapping);

  FilterBean[] getFilters();

  void addFilter(FilterBean filter);

  FilterMappingBean[] getFilterMappings();

  void addFilterMapping(FilterMappingBean mapping);

  void addEnvEntry(EnvEntryBean entry);

  void setEjbRefs(EjbRefBean[] ejbRefs);

  void setEjbLocalRefs(EjbLocalRefBean[] ejbLocalRefs);
}
