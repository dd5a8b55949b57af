package weblogic.ejb.spi;

import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;

/** Part of the server stand-in: the descriptors of an EJB module, ejb-jar and weblogic-ejb-jar. */
public class EjbDescriptorBean {

  private final EjbJarBean ejbJar;
  private final WeblogicEjbJarBean wlJar = new WeblogicEjbJarBean();
  private boolean ejb30;

  public EjbDescriptorBean(EjbJarBean ejbJar) {
    this.ejbJar = ejbJar;
  }

  public EjbJarBean getEjbJarBean() {
    return ejbJar;
  }

  public WeblogicEjbJarBean getWeblogicEjbJarBean() {
    return wlJar;
  }

  public boolean isEjb30() {
    return ejb30;
  }

  public void setEjb30(boolean ejb30) {
    this.ejb30 = ejb30;
  }
}
