package weblogic.j2ee.descriptor.wl;

/** Part of the server stand-in: the weblogic-ejb-jar element of a bean (its JNDI name). */
public class WeblogicEnterpriseBeanBean {

  private final String ejbName;
  private String jndiName;

  public WeblogicEnterpriseBeanBean(String ejbName) {
    this.ejbName = ejbName;
  }

  public String getEjbName() {
    return ejbName;
  }

  public String getJNDIName() {
    return jndiName;
  }

  public void setJNDIName(String jndiName) {
    this.jndiName = jndiName;
  }
}
