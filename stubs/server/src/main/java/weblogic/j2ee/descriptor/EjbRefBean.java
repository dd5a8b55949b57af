package weblogic.j2ee.descriptor;

/** Part of the server stand-in: an ejb-ref of a bean (none is declared here). */
public class EjbRefBean {
}
