package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a bean of ejb-jar. */
public interface EnterpriseBeanBean extends J2eeEnvironmentBean {
  String getEjbName();

  String getEjbClass();

  EjbRefBean[] getEjbRefs();

  EjbLocalRefBean[] getEjbLocalRefs();
}
