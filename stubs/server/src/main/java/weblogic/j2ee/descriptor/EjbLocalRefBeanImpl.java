package weblogic.j2ee.descriptor;

/** Part of the server stand-in: an ejb-local-ref element with one injection target, or none. */
public class EjbLocalRefBeanImpl implements EjbLocalRefBean {

  private final String ejbRefName;
  private final String ejbLink;
  private final String local;
  private final InjectionTargetBean injectionTarget;

  public EjbLocalRefBeanImpl(String ejbRefName, String ejbLink, String local, InjectionTargetBean injectionTarget) {
    this.ejbRefName = ejbRefName;
    this.ejbLink = ejbLink;
    this.local = local;
    this.injectionTarget = injectionTarget;
  }

  public String getEjbRefName() {
    return ejbRefName;
  }

  public String getEjbLink() {
    return ejbLink;
  }

  public String getLocal() {
    return local;
  }

  public String toString() {
    return ejbRefName;
  }

  public InjectionTargetBean[] getInjectionTargets() {
    return injectionTarget == null ? new InjectionTargetBean[0] : new InjectionTargetBean[] {injectionTarget};
  }
}
