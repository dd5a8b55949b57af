package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: an ejb-local-ref, the name of a bean in the component's environment.
 */
public interface EjbLocalRefBean {

  String getEjbRefName();

  String getEjbLink();
}
