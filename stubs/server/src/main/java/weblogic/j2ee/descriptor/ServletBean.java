package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: a servlet of a web descriptor (load-on-startup -1: none).
 */
public class ServletBean {

  private final String servletName;
  private final String servletClass;
  private final int loadOnStartup;

  public ServletBean(String servletName, String servletClass, int loadOnStartup) {
    this.servletName = servletName;
    this.servletClass = servletClass;
    this.loadOnStartup = loadOnStartup;
  }

  public String getServletName() {
    return servletName;
  }

  public String getServletClass() {
    return servletClass;
  }

  public int getLoadOnStartup() {
    return loadOnStartup;
  }
}
