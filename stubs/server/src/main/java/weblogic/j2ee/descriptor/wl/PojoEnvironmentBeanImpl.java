package weblogic.j2ee.descriptor.wl;

import java.util.ArrayList;
import java.util.List;

import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EjbRefBean;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;

/** Part of the server stand-in: the environment of a module's annotated POJO classes, as their annotations declare it (env entries). */
public class PojoEnvironmentBeanImpl implements J2eeEnvironmentBean {

  private final List<EnvEntryBean> envEntries = new ArrayList<EnvEntryBean>();

  public EnvEntryBean[] getEnvEntries() {
    return envEntries.toArray(new EnvEntryBean[0]);
  }

  public void addEnvEntry(EnvEntryBean entry) {
    envEntries.add(entry);
  }

  public EjbRefBean[] getEjbRefs() {
    return new EjbRefBean[0];
  }

  public EjbLocalRefBean[] getEjbLocalRefs() {
    return new EjbLocalRefBean[0];
  }
}
