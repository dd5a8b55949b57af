package weblogic.wsee.deploy;

import weblogic.application.ModuleExtension;
import weblogic.ejb.container.deployer.EjbModuleExtension;

/**
 * Part of the server stand-in: the extension that deploys the web services of the session beans of a
 * module (module: their EJB module, the module's EJB extension): postPrepare makes and prepares their
 * WSEE module, activate activates and starts it.
 */
public class WseeEjbModuleExtension extends ModuleExtension {

  private final EjbModuleExtension module;
  private WSEEEjbModule wseeModule;

  public WseeEjbModuleExtension(EjbModuleExtension module) {
    this.module = module;
  }

  public void postPrepare() throws Exception {
    wseeModule = new WSEEEjbModule(module.getEjbDescriptorBean(), module.getClassLoader(), module.getEJBDeployer());
    wseeModule.prepare();
  }

  public void activate() {
    wseeModule.activate();
    wseeModule.start();
  }
}
