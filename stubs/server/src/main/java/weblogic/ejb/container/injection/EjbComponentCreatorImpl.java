package weblogic.ejb.container.injection;

import com.oracle.pitchfork.interfaces.ComponentContributor;
import com.oracle.pitchfork.spi.EjbComponentCreatorBrokerImpl;

import weblogic.application.ModuleContext;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;

/**
 * Part of the server stand-in: makes the bean instances of an EJB module through its broker, which
 * each initialize deploys anew with a new component contributor of the module (one that also
 * contributes the module's annotated POJOs where the module is CDI-enabled).
 */
public class EjbComponentCreatorImpl implements EjbComponentCreator {

  private final EjbComponentCreatorBrokerImpl ejbComponentCreatorBroker = new EjbComponentCreatorBrokerImpl();
  private final ModuleContext mc;

  public EjbComponentCreatorImpl() {
    this(null);
  }

  public EjbComponentCreatorImpl(ModuleContext mc) {
    this.mc = mc;
  }

  public void initialize(DeploymentInfo di, ClassLoader cl) throws Exception {
    ejbComponentCreatorBroker.initialize(cl, null, null, false,
        mc == null ? new EjbComponentContributor(di, cl) : new InjectionBasedEjbComponentContributor(di, cl, mc));
  }

  public ComponentContributor getComponentContributor() {
    return ejbComponentCreatorBroker.getComponentContributor();
  }

  public Object getBean(String ejbName, Class beanClass) throws Exception {
    return assembleEJBInstance(ejbName, null);
  }

  /** The bean instance given (a new one if null), injected and with its interceptors. */
  public Object assembleEJBInstance(String ejbName, Object instance) throws Exception {
    return ejbComponentCreatorBroker.getBean(ejbName, instance);
  }
}
