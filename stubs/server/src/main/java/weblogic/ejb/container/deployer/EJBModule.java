package weblogic.ejb.container.deployer;

import java.io.File;

import javax.annotation.ManagedBean;

import weblogic.application.ModuleContext;
import weblogic.application.internal.ApplicationContextImpl;
import weblogic.application.internal.flow.PojoAnnotationProcessingFlow;
import weblogic.application.utils.annotation.ClassInfoFinderFactory;
import weblogic.ejb.container.metadata.EjbDescriptorReaderImpl;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.utils.classloaders.DirectoryClassFinder;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;
import weblogic.wsee.deploy.WsEJBDeployListener;

/**
 * Part of the server stand-in: the EJB module of an application, an exploded EJB jar. prepare
 * opens the jar, makes its class loader, reads its descriptors, runs the POJO annotation step and
 * prepares its deployer, then its web services (its deploy listener); activate activates them all. call is the CALL request: a business method of a session bean through the
 * bean's business object.
 */
public class EJBModule {

  private final File dir;
  private final ApplicationContextImpl appCtx;
  private VirtualJarFile jf;
  private GenericClassLoader classLoader;
  private EjbDescriptorBean ejbDescriptor;
  private EJBDeployer ejbDeployer;
  private PojoAnnotationProcessingFlow pojoFlow;
  private WsEJBDeployListener wsEJBDeployListener;

  public EJBModule(File dir, ApplicationContextImpl appCtx) {
    this.dir = dir;
    this.appCtx = appCtx;
  }

  public void prepare() throws Exception {
    jf = VirtualJarFactory.createVirtualJar(dir);
    classLoader = new GenericClassLoader(new DirectoryClassFinder(dir), EJBModule.class.getClassLoader());
    ejbDescriptor = EjbDescriptorReaderImpl.createDescriptorFromJarFile(jf, classLoader);
    ModuleContext mc = new ModuleContext(classLoader, ClassInfoFinderFactory.getInstance().newInstance(
        new ClassInfoFinderFactory.Params(jf, new DirectoryClassFinder(dir), new Class<?>[] {ManagedBean.class})));
    pojoFlow = new PojoAnnotationProcessingFlow(mc);
    pojoFlow.prepare();
    ejbDeployer = new EJBDeployer(dir.getName(), appCtx, mc);
    ejbDeployer.prepare(jf, classLoader, ejbDescriptor);
    wsEJBDeployListener = new WsEJBDeployListener();
    wsEJBDeployListener.prepare(ejbDescriptor, classLoader, ejbDeployer);
  }

  public void activate() throws Exception {
    pojoFlow.activate();
    ejbDeployer.activate();
    wsEJBDeployListener.activate();
  }

  public void unprepare() {
    ejbDeployer.unprepare();
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public Object call(String ejbName, String methodName, Object[] args) throws Throwable {
    return ejbDeployer.call(ejbName, methodName, args);
  }
}
