package weblogic.j2ee.descriptor;

/** Part of the server stand-in: what implements a port: the servlet (servlet-link) or the EJB (ejb-link) of that name, of its class. */
public class ServiceImplBeanBean {

  private final String servletLink;
  private final String ejbLink;
  private final String implementationClass;

  public ServiceImplBeanBean(String servletLink, String ejbLink, String implementationClass) {
    this.servletLink = servletLink;
    this.ejbLink = ejbLink;
    this.implementationClass = implementationClass;
  }

  public String getServletLink() {
    return servletLink;
  }

  public String getEjbLink() {
    return ejbLink;
  }

  public String getImplementationClass() {
    return implementationClass;
  }
}
