package weblogic.j2ee.descriptor.wl;

/** Part of the server stand-in: what weblogic.xml adds to a component environment (nothing here). */
public interface WeblogicEnvironmentBean {
}
