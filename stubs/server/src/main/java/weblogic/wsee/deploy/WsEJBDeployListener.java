package weblogic.wsee.deploy;

import weblogic.ejb.container.deployer.EJBDeployer;
import weblogic.ejb.spi.EjbDescriptorBean;

/**
 * Part of the server stand-in: deploys the web services of an EJB module with it: prepare makes and
 * prepares its WSEE module, activate activates and starts it.
 */
public class WsEJBDeployListener {

  private WSEEEjbModule module;

  public void prepare(EjbDescriptorBean descriptor, ClassLoader classLoader, EJBDeployer deployer) throws Exception {
    module = new WSEEEjbModule(descriptor, classLoader, deployer);
    module.prepare();
  }

  public void activate() {
    module.activate();
    module.start();
  }
}
