package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a module of the application descriptor: an EJB module (its path) or a web module. */
public class ModuleBeanImpl {

  private String ejb;
  private WebBean web;

  public String getEjb() {
    return ejb;
  }

  public void setEjb(String ejb) {
    this.ejb = ejb;
  }

  public WebBean getWeb() {
    return web;
  }

  public WebBean createWeb() {
    web = new WebBean();
    return web;
  }
}
