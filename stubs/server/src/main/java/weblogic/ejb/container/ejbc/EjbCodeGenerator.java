package weblogic.ejb.container.ejbc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import weblogic.ejb.container.deployer.NamingConvention;
import weblogic.ejb.container.interfaces.SessionBeanInfo;

/**
 * Part of the server stand-in: decides what to generate for beans: one output per business
 * interface of each session bean. The outputs wait in contentsToBeCompiled until compiled.
 */
public class EjbCodeGenerator {

  /** A class to generate: the business object of a bean's business interface. */
  public static class Output {
    final SessionBeanInfo beanInfo;
    final NamingConvention nc;
    final String ifaceName;

    Output(SessionBeanInfo beanInfo, NamingConvention nc, String ifaceName) {
      this.beanInfo = beanInfo;
      this.nc = nc;
      this.ifaceName = ifaceName;
    }
  }

  private final List<Output> contentsToBeCompiled = new ArrayList<Output>();

  public List<Output> outputs(List beanInfos) {
    for (Iterator it = beanInfos.iterator(); it.hasNext(); ) {
      Object bi = it.next();
      if (bi instanceof SessionBeanInfo) {
        SessionBeanInfo sbi = (SessionBeanInfo) bi;
        NamingConvention nc = new NamingConvention(sbi.getBeanClass().getName(), sbi.getEJBName());
        for (Object iface : sbi.getBusinessLocals()) {
          contentsToBeCompiled.add(new Output(sbi, nc, ((Class) iface).getName()));
        }
        for (Object iface : sbi.getBusinessRemotes()) {
          contentsToBeCompiled.add(new Output(sbi, nc, ((Class) iface).getName()));
        }
      }
    }
    return contentsToBeCompiled;
  }
}
