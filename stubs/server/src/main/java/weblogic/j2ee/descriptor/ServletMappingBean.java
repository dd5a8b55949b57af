package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: the url-patterns of a servlet.
 */
public class ServletMappingBean {

  private final String servletName;
  private final String[] urlPatterns;

  public ServletMappingBean(String servletName, String[] urlPatterns) {
    this.servletName = servletName;
    this.urlPatterns = urlPatterns;
  }

  public String getServletName() {
    return servletName;
  }

  public String[] getUrlPatterns() {
    return urlPatterns;
  }
}
