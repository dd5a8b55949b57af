package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: a field that an environment entry is injected into.
 */
public class InjectionTargetBean {

  private final String injectionTargetClass;
  private final String injectionTargetName;

  public InjectionTargetBean(String injectionTargetClass, String injectionTargetName) {
    this.injectionTargetClass = injectionTargetClass;
    this.injectionTargetName = injectionTargetName;
  }

  public String getInjectionTargetClass() {
    return injectionTargetClass;
  }

  public String getInjectionTargetName() {
    return injectionTargetName;
  }
}
