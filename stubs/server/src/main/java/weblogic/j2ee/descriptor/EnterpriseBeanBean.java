package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a bean of ejb-jar. */
public interface EnterpriseBeanBean {
  String getEjbName();

  String getEjbClass();

  EjbRefBean[] getEjbRefs();

  EjbLocalRefBean[] getEjbLocalRefs();
}
