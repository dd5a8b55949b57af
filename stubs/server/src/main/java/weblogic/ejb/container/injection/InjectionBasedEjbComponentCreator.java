package weblogic.ejb.container.injection;

import com.oracle.injection.integration.ModuleContainerIntegrationService;

import weblogic.application.ModuleContext;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;

/**
 * Part of the server stand-in: the component creator of a CDI-enabled EJB module: the module's CDI
 * container makes and injects each bean instance, then the pitchfork creator adds what the bean's
 * application context adds (its interceptors).
 */
public class InjectionBasedEjbComponentCreator implements EjbComponentCreator {

  private final EjbComponentCreatorImpl pitchforkEjbComponentCreator;
  private ModuleContainerIntegrationService integrationService;

  public InjectionBasedEjbComponentCreator(ModuleContext mc) {
    pitchforkEjbComponentCreator = new EjbComponentCreatorImpl(mc);
  }

  public void initialize(DeploymentInfo di, ClassLoader cl) throws Exception {
    pitchforkEjbComponentCreator.initialize(di, cl);
    if (integrationService == null) {
      integrationService = new ModuleContainerIntegrationService(pitchforkEjbComponentCreator, cl);
    }
  }

  public Object getBean(String ejbName, Class beanClass) throws Exception {
    return pitchforkEjbComponentCreator.assembleEJBInstance(ejbName, integrationService.createInstance(beanClass.getName(), ejbName));
  }
}
