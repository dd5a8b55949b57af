package weblogic.ejb.container.deployer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.j2ee.descriptor.EnterpriseBeanBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicEnterpriseBeanBean;

/**
 * Part of the server stand-in: one bean's view of ejb-jar and weblogic-ejb-jar together.
 * completeBeans gives each bean of ejb-jar its weblogic-ejb-jar element (JNDI name: the EJB name).
 */
public class CompositeDescriptor {

  private final EnterpriseBeanBean enterpriseBeanBean;
  private final EjbDescriptorBean ejbDescriptor;
  private final Collection<Object> ejbRefs = new ArrayList<Object>();
  private final Collection<Object> ejbLocalRefs = new ArrayList<Object>();

  public CompositeDescriptor(EnterpriseBeanBean bean, EjbDescriptorBean ejbDescriptor) {
    this.enterpriseBeanBean = bean;
    this.ejbDescriptor = ejbDescriptor;
    initializeEJBReferences();
    initializeEJBLocalReferences();
  }

  private void initializeEJBReferences() {
    ejbRefs.clear();
    ejbRefs.addAll(Arrays.asList(enterpriseBeanBean.getEjbRefs()));
  }

  private void initializeEJBLocalReferences() {
    ejbLocalRefs.clear();
    ejbLocalRefs.addAll(Arrays.asList(enterpriseBeanBean.getEjbLocalRefs()));
  }

  public String getEJBName() {
    return enterpriseBeanBean.getEjbName();
  }

  public EnterpriseBeanBean getBean() {
    return enterpriseBeanBean;
  }

  public EjbDescriptorBean getEJBDescriptor() {
    return ejbDescriptor;
  }

  public Collection getAllEJBReferences() {
    return new ArrayList<Object>(ejbRefs);
  }

  public Collection getAllEJBLocalReferences() {
    return new ArrayList<Object>(ejbLocalRefs);
  }

  public Map getAllEJBReferenceJNDINames() {
    return new HashMap<Object, Object>();
  }

  public Map getAllEJBLocalReferenceJNDINames() {
    return new HashMap<Object, Object>();
  }

  public String getBusinessJNDIName(Class iface) {
    WeblogicEnterpriseBeanBean wl = findWLBean(getEJBName(), ejbDescriptor.getWeblogicEjbJarBean());
    return (wl == null ? getEJBName() : wl.getJNDIName()) + "#" + iface.getName();
  }

  public static void completeBeans(EjbDescriptorBean ejbDescriptorBean) {
    WeblogicEjbJarBean wlJar = ejbDescriptorBean.getWeblogicEjbJarBean();
    SessionBeanBean[] beans = ejbDescriptorBean.getEjbJarBean().getEnterpriseBeans().getSessions();
    for (SessionBeanBean bean : beans) {
      if (findWLBean(bean.getEjbName(), wlJar) == null) {
        wlJar.createWeblogicEnterpriseBean(bean.getEjbName()).setJNDIName(bean.getEjbName());
      }
    }
  }

  private static WeblogicEnterpriseBeanBean findWLBean(String ejbName, WeblogicEjbJarBean wlJar) {
    for (WeblogicEnterpriseBeanBean wl : wlJar.getWeblogicEnterpriseBeans()) {
      if (wl.getEjbName().equals(ejbName)) {
        return wl;
      }
    }
    return null;
  }
}
