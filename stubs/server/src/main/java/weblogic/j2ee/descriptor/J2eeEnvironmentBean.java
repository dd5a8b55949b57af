package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: the environment a descriptor declares for its components.
 */
public interface J2eeEnvironmentBean extends J2eeClientEnvironmentBean {

  EjbLocalRefBean[] getEjbLocalRefs();
}
