package weblogic.j2ee.descriptor.wl;

import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: the weblogic-ejb-jar descriptor, one element per bean. */
public class WeblogicEjbJarBean {

  private final List<WeblogicEnterpriseBeanBean> beans = new ArrayList<WeblogicEnterpriseBeanBean>();

  public WeblogicEnterpriseBeanBean[] getWeblogicEnterpriseBeans() {
    return beans.toArray(new WeblogicEnterpriseBeanBean[0]);
  }

  public WeblogicEnterpriseBeanBean createWeblogicEnterpriseBean(String ejbName) {
    WeblogicEnterpriseBeanBean bean = new WeblogicEnterpriseBeanBean(ejbName);
    beans.add(bean);
    return bean;
  }
}
