package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: an ejb-ref, the name of a bean in the component's environment.
 */
public interface EjbRefBean {

  String getEjbRefName();

  String getEjbLink();
}
