package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: the url-patterns and servlets a filter is mapped to.
 */
public class FilterMappingBean {

  private final String filterName;
  private final String[] urlPatterns;
  private final String[] servletNames;

  public FilterMappingBean(String filterName, String[] urlPatterns, String[] servletNames) {
    this.filterName = filterName;
    this.urlPatterns = urlPatterns;
    this.servletNames = servletNames;
  }

  public String getFilterName() {
    return filterName;
  }

  public String[] getUrlPatterns() {
    return urlPatterns;
  }

  public String[] getServletNames() {
    return servletNames;
  }
}
