package weblogic.ejb.container.deployer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.container.internal.SecurityHelper;

/** Part of the server stand-in: deploys the security policies of a module's beans (which methods each bean opens). */
public class RuntimeHelper {

  private final SecurityHelper securityHelper;
  private final Map<String, Integer> deployedPolicies = new HashMap<String, Integer>();

  public RuntimeHelper(SecurityHelper securityHelper) {
    this.securityHelper = securityHelper;
  }

  /**
   * Each bean's count of unchecked methods is only kept in a map here, while WebLogic deploys the
   * policies to its security realm.
   */
  void deployAllPolicies() {
    for (Iterator<?> it = securityHelper.getEjbNames().iterator(); it.hasNext(); ) {
      String ejbName = (String) it.next();
      int open = 0;
      List<?> unchecked = securityHelper.getUncheckedMethodDescriptors();
      for (int i = 0; unchecked != null && i < unchecked.size(); i++) {
        if (((MethodDescriptor) unchecked.get(i)).getBeanInfo().getEJBName().equals(ejbName)) {
          open++;
        }
      }
      deployedPolicies.put(ejbName, open);
    }
  }
}
