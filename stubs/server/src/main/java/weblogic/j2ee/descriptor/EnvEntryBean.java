package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in: an env-entry (its value null where none is given) and the fields it
 * is injected into.
 */
public class EnvEntryBean {

  private final String envEntryName;
  private final String envEntryType;
  private final String envEntryValue;
  private final List<InjectionTargetBean> injectionTargets = new ArrayList<InjectionTargetBean>();

  public EnvEntryBean(String envEntryName, String envEntryType, String envEntryValue) {
    this.envEntryName = envEntryName;
    this.envEntryType = envEntryType;
    this.envEntryValue = envEntryValue;
  }

  public String getEnvEntryName() {
    return envEntryName;
  }

  public String getEnvEntryType() {
    return envEntryType;
  }

  public String getEnvEntryValue() {
    return envEntryValue;
  }

  public InjectionTargetBean[] getInjectionTargets() {
    return injectionTargets.toArray(new InjectionTargetBean[0]);
  }

  public void addInjectionTarget(InjectionTargetBean target) {
    injectionTargets.add(target);
  }
}
