package weblogic.ejb.container.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Part of the server stand-in: the methods of a module's beans by security: checked (roles), unchecked (all callers), excluded. */
public class SecurityHelper {

  private List checked;
  private List unchecked;
  private List excluded;

  public void addCheckedMethod(MethodDescriptor md) {
    if (checked == null) {
      checked = new ArrayList();
    }
    checked.add(md);
  }

  public void addUncheckedMethod(MethodDescriptor md) {
    if (unchecked == null) {
      unchecked = new ArrayList();
    }
    unchecked.add(md);
  }

  public void addExcludedMethod(MethodDescriptor md) {
    if (excluded == null) {
      excluded = new ArrayList();
    }
    excluded.add(md);
  }

  public List getCheckedMethodDescriptors() {
    return checked;
  }

  public List getUncheckedMethodDescriptors() {
    return unchecked;
  }

  public List getExcludedMethodDescriptors() {
    return excluded;
  }

  /** The beans that have methods here. */
  public Set getEjbNames() {
    Set<String> names = new HashSet<String>();
    for (List list : new List[] {getCheckedMethodDescriptors(), getUncheckedMethodDescriptors(), getExcludedMethodDescriptors()}) {
      for (int i = 0; list != null && i < list.size(); i++) {
        names.add(((MethodDescriptor) list.get(i)).getBeanInfo().getEJBName());
      }
    }
    return names;
  }
}
