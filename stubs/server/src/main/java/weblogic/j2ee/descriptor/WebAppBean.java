package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: a web module's descriptor (web.xml, with what its fragments and
 * annotations add).
 */
public interface WebAppBean extends J2eeEnvironmentBean {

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
