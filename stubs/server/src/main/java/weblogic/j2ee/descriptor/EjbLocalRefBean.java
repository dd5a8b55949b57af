package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: an ejb-local-ref, the name of a bean in the component's environment
 * (the bean its ejb-link names, else the one with the local business interface), and the fields it
 * is injected into.
 */
public interface EjbLocalRefBean {

  String getEjbRefName();

  String getEjbLink();

  String getLocal();

  InjectionTargetBean[] getInjectionTargets();
}
