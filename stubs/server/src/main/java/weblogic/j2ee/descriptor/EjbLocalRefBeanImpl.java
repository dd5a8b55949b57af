package weblogic.j2ee.descriptor;

import java.lang.reflect.Field;

import javax.ejb.EJB;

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

  /** The reference that an @EJB field declares (name: the annotation's, else class/field), injected into the field. */
  public EjbLocalRefBeanImpl(EJB ejb, Field field) {
    this(ejb.name().isEmpty() ? field.getDeclaringClass().getName() + "/" + field.getName() : ejb.name(),
        ejb.beanName().isEmpty() ? null : ejb.beanName(), field.getType().getName(),
        new InjectionTargetBean(field.getDeclaringClass().getName(), field.getName()));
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
