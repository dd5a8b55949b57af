package weblogic.servlet.internal;

/**
 * Part of the server stand-in: a url-pattern of a servlet context and the servlet it maps to.
 */
public class URLMatchHelper {

  private final String pattern;
  private final ServletStubImpl servletStub;

  public URLMatchHelper(String pattern, ServletStubImpl servletStub) {
    this.pattern = pattern;
    this.servletStub = servletStub;
  }

  public String getPattern() {
    return pattern;
  }

  public ServletStubImpl getServletStub() {
    return servletStub;
  }
}
