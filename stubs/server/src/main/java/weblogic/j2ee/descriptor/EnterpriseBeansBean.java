package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: the enterprise-beans element of ejb-jar (its session beans). */
public class EnterpriseBeansBean {

  private final List<SessionBeanBean> sessions = new ArrayList<SessionBeanBean>();

  public SessionBeanBean[] getSessions() {
    return sessions.toArray(new SessionBeanBean[0]);
  }

  public SessionBeanBean lookupSession(String ejbName) {
    for (SessionBeanBean s : sessions) {
      if (s.getEjbName().equals(ejbName)) {
        return s;
      }
    }
    return null;
  }

  public SessionBeanBean createSession(String ejbName) {
    SessionBeanBeanImpl s = new SessionBeanBeanImpl();
    s.setEjbName(ejbName);
    sessions.add(s);
    return s;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (SessionBeanBean s : sessions) {
      sb.append(s).append('\n');
    }
    return sb.toString().trim();
  }
}
