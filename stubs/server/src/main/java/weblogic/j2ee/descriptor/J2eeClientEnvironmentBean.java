package weblogic.j2ee.descriptor;

/** Part of the server stand-in: the environment a client descriptor declares: env entries and EJB references. */
public interface J2eeClientEnvironmentBean {

  EnvEntryBean[] getEnvEntries();

  EjbRefBean[] getEjbRefs();
}
