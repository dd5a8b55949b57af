package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a session bean of ejb-jar. */
public interface SessionBeanBean extends EnterpriseBeanBean {
  void setEjbClass(String ejbClass);

  String getSessionType();

  void setSessionType(String sessionType);

  String[] getBusinessLocals();

  void addBusinessLocal(String name);

  String[] getBusinessRemotes();

  void addBusinessRemote(String name);

  void addEjbLocalRef(EjbLocalRefBean ref);

  TimerBean[] getTimers();

  TimerBean createTimer();

  void destroyTimer(TimerBean timer);
}
