package weblogic.j2ee.descriptor;

/** Part of the server stand-in: an ejb-local-ref of a bean (none is declared here). */
public class EjbLocalRefBean {
}
