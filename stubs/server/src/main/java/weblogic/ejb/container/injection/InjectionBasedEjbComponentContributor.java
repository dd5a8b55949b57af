package weblogic.ejb.container.injection;

import com.oracle.pitchfork.interfaces.inject.EnricherI;

import weblogic.application.ModuleContext;
import weblogic.ejb.container.interfaces.DeploymentInfo;

/**
 * Part of the server stand-in: the contributor of a CDI-enabled EJB module: after the beans, the
 * module's annotated POJO classes that its registry holds, with the module's POJO environment
 * (component name: the class name); the registry is cleared of them then.
 */
public class InjectionBasedEjbComponentContributor extends EjbComponentContributor {

  private final ModuleContext mc;

  public InjectionBasedEjbComponentContributor(DeploymentInfo di, ClassLoader cl, ModuleContext mc) {
    super(di, cl);
    this.mc = mc;
  }

  public void contribute(EnricherI enricher) throws Exception {
    super.contribute(enricher);
    contributePojos(enricher);
  }

  private void contributePojos(EnricherI enricher) throws Exception {
    for (Class<?> c : mc.getRegistry().getAnnotatedPojoClasses()) {
      contribute(enricher, c.getName(), c.getName(), mc.getPojoEnvironmentBean());
    }
    mc.getRegistry().clearAnnotatedPojoClasses();
  }
}
