package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Part of the server stand-in: a session bean element; its text is one line. */
public class SessionBeanBeanImpl implements SessionBeanBean {

  private String _EjbName;
  private String _EjbClass;
  private String _SessionType;
  private String[] _BusinessLocals = new String[0];
  private String[] _BusinessRemotes = new String[0];
  private EjbRefBean[] _EjbRefs = new EjbRefBean[0];
  private EjbLocalRefBean[] _EjbLocalRefs = new EjbLocalRefBean[0];
  private final List<TimerBean> _Timers = new ArrayList<TimerBean>();

  public String getEjbName() {
    return _EjbName;
  }

  public void setEjbName(String ejbName) {
    _EjbName = ejbName;
  }

  public String getEjbClass() {
    return _EjbClass;
  }

  public void setEjbClass(String ejbClass) {
    _EjbClass = ejbClass;
  }

  public String getSessionType() {
    return _SessionType;
  }

  public void setSessionType(String sessionType) {
    _SessionType = sessionType;
  }

  public String[] getBusinessLocals() {
    return _BusinessLocals;
  }

  public void addBusinessLocal(String name) {
    _BusinessLocals = add(_BusinessLocals, name);
  }

  public String[] getBusinessRemotes() {
    return _BusinessRemotes;
  }

  public void addBusinessRemote(String name) {
    _BusinessRemotes = add(_BusinessRemotes, name);
  }

  private static String[] add(String[] names, String name) {
    String[] result = Arrays.copyOf(names, names.length + 1);
    result[names.length] = name;
    return result;
  }

  public EjbRefBean[] getEjbRefs() {
    return _EjbRefs;
  }

  public EjbLocalRefBean[] getEjbLocalRefs() {
    return _EjbLocalRefs;
  }

  public void addEjbLocalRef(EjbLocalRefBean ref) {
    _EjbLocalRefs = Arrays.copyOf(_EjbLocalRefs, _EjbLocalRefs.length + 1);
    _EjbLocalRefs[_EjbLocalRefs.length - 1] = ref;
  }

  /**
   * This stub always returns a new empty array and has no way to add env entries, whereas the
   * descriptor bean of the server returns the env-entry elements the session bean declares.
   */
  public EnvEntryBean[] getEnvEntries() {
    return new EnvEntryBean[0];
  }

  public TimerBean[] getTimers() {
    return _Timers.toArray(new TimerBean[0]);
  }

  public TimerBean createTimer() {
    TimerBean timer = new TimerBean();
    _Timers.add(timer);
    return timer;
  }

  public void destroyTimer(TimerBean timer) {
    _Timers.remove(timer);
  }

  public String toString() {
    return "session " + _EjbName + " " + _SessionType + " " + _EjbClass + " local " + Arrays.toString(_BusinessLocals)
        + " remote " + Arrays.toString(_BusinessRemotes) + " timers " + _Timers + " ejb-local-refs " + Arrays.toString(_EjbLocalRefs);
  }
}
