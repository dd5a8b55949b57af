package weblogic.ejb.container.deployer;

import weblogic.application.ModuleContext;
import weblogic.application.ModuleExtension;
import weblogic.application.internal.ApplicationContextImpl;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: the extension of a web module that deploys the session beans of its
 * WEB-INF/classes (modCtx: the module's class loader and that folder as a jar): prepare reads their
 * descriptors, postPrepare prepares their deployer, activate activates it. call is the CALL request
 * for them.
 */
public class EjbModuleExtension extends ModuleExtension {

  private final String moduleName;
  private final ApplicationContextImpl appCtx;
  private final ModuleContext modCtx;
  private final EjbMetadataHandler metadataHandler = new EjbMetadataHandler();
  private EJBDeployer ejbDeployer;

  public EjbModuleExtension(String moduleName, ApplicationContextImpl appCtx, ModuleContext modCtx) {
    this.moduleName = moduleName;
    this.appCtx = appCtx;
    this.modCtx = modCtx;
  }

  public void prepare() throws Exception {
    metadataHandler.readDescriptors(modCtx.getVirtualJarFile(), (GenericClassLoader) modCtx.getClassLoader());
  }

  public void postPrepare() throws Exception {
    ejbDeployer = new EJBDeployer(moduleName, appCtx, modCtx);
    ejbDeployer.prepare(modCtx.getVirtualJarFile(), (GenericClassLoader) modCtx.getClassLoader(), metadataHandler.getEjbDescriptorBean());
  }

  public void activate() throws Exception {
    ejbDeployer.activate();
  }

  public void unprepare() {
    ejbDeployer.unprepare();
  }

  public EjbDescriptorBean getEjbDescriptorBean() {
    return metadataHandler.getEjbDescriptorBean();
  }

  public ClassLoader getClassLoader() {
    return modCtx.getClassLoader();
  }

  public EJBDeployer getEJBDeployer() {
    return ejbDeployer;
  }

  public Object call(String ejbName, String methodName, Object[] args) throws Throwable {
    return ejbDeployer.call(ejbName, methodName, args);
  }
}
