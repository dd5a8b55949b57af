package weblogic.ejb.container.interfaces;

import java.util.Set;

/** Part of the server stand-in: a session bean, with its business interfaces. */
public interface SessionBeanInfo extends ClientDrivenBeanInfo {
  boolean hasNoIntfView();

  Set getBusinessLocals();

  Set getBusinessRemotes();
}
