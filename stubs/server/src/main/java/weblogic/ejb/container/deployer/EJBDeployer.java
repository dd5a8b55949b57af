package weblogic.ejb.container.deployer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;

import weblogic.application.ModuleContext;
import weblogic.application.internal.ApplicationContextImpl;
import weblogic.application.naming.Environment;
import weblogic.application.naming.GeneralPortableJNDIBinder;
import weblogic.ejb.container.ejbc.EJBCompiler;
import weblogic.ejb.container.ejbc.VersionHelperImpl;
import weblogic.ejb.container.injection.EjbComponentCreatorImpl;
import weblogic.ejb.container.injection.InjectionBasedEjbComponentCreator;
import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.EjbComponentCreator;
import weblogic.ejb.container.internal.EJBRuntimeUtils;
import weblogic.ejb.container.monitoring.EJBComponentRuntimeMBeanImpl;
import weblogic.ejb.spi.EJBC;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.ejb.spi.WLDeploymentException;
import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: deploys the beans of an EJB module. prepare builds the deployment
 * info, compiles the module (the bean classes' generated business objects) and prepares the bean
 * infos; activate makes the component creator, activates each bean in its environment, binds the
 * environments and the business objects' portable names, and marks the beans deployed.
 */
public class EJBDeployer {

  private final String moduleName;
  private final ApplicationContextImpl appCtx;
  private final ModuleContext mc;
  private final EJBComponentRuntimeMBeanImpl compRTMBean;
  private final EnvironmentManager envManager = new EnvironmentManager();
  private File compilerCache;
  private DeploymentInfo dinfo;
  private GenericClassLoader moduleCL;
  private VersionHelperImpl vHelper;
  private RuntimeHelper helper;
  private boolean forceGeneration;
  private GeneralPortableJNDIBinder portableBinder;

  public EJBDeployer(String moduleName, ApplicationContextImpl appCtx, ModuleContext mc) {
    this.moduleName = moduleName;
    this.appCtx = appCtx;
    this.mc = mc;
    this.compRTMBean = new EJBComponentRuntimeMBeanImpl(moduleName);
    appCtx.addEJBDeployer(this);
  }

  public DeploymentInfo getDeploymentInfo() {
    return dinfo;
  }

  public void prepare(VirtualJarFile jf, GenericClassLoader cl, EjbDescriptorBean desc) throws Exception {
    moduleCL = cl;
    DeploymentInfoImpl di = new DeploymentInfoImpl(desc, cl, jf);
    dinfo = di;
    helper = di.getRuntimeHelper();
    portableBinder = new GeneralPortableJNDIBinder(new weblogic.jndi.Environment().getInitialContext(), appCtx.getEnvContext(),
        weblogic.jndi.Environment.newContext());
    compileIfNecessary(jf, cl);
    setupBeanInfos(jf);
  }

  private void compileIfNecessary(VirtualJarFile jf, GenericClassLoader cl) throws Exception {
    vHelper = new VersionHelperImpl(dinfo, jf);
    compilerCache = VersionHelperImpl.getCacheDir(jf.getName());
    if (getForceGeneration() || !vHelper.hasChecksum(jf) || vHelper.needsRecompile(jf, true)) {
      compileJar(getEJBCompilerCache(), new ArrayList<String>(), cl, jf);
    }
  }

  private boolean getForceGeneration() {
    return forceGeneration;
  }

  private File getEJBCompilerCache() {
    return compilerCache;
  }

  /** Compiles the module into the output folder, with the given extra compiler options. */
  private void compileJar(File outputDir, List<String> options, GenericClassLoader cl, VirtualJarFile jf) throws Exception {
    EJBC ejbc = createEJBC(outputDir, options);
    ejbc.compileEJB(cl, jf, vHelper, true);
  }

  private EJBC createEJBC(File outputDir, List<String> options) {
    return new EJBCompiler(outputDir, options);
  }

  private void setupBeanInfos(VirtualJarFile jf) throws Exception {
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      ((BeanInfoImpl) it.next()).prepare();
    }
  }

  /** A CDI-enabled module (one with META-INF/beans.xml) has its bean instances made by its CDI container. */
  private EjbComponentCreator initializeComponentCreator() throws Exception {
    EjbComponentCreator ecc = ((DeploymentInfoImpl) dinfo).getVirtualJarFile().getEntry("META-INF/beans.xml") != null
        ? new InjectionBasedEjbComponentCreator(mc) : new EjbComponentCreatorImpl();
    ecc.initialize(dinfo, moduleCL);
    return ecc;
  }

  public void activate() throws Exception {
    EjbComponentCreator ecc = initializeComponentCreator();
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      BeanInfoImpl bi = (BeanInfoImpl) it.next();
      bi.setEjbComponentCreator(ecc);
      Context envContext = envManager.getEnvironmentFor(bi.getEJBName()).getRootContext();
      EJBRuntimeUtils.pushEnvironment(envContext);
      try {
        bi.activate(null, null, envContext);
      } finally {
        EJBRuntimeUtils.popEnvironment();
      }
    }
    activateEnvironment();
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      ((BeanInfo) it.next()).getBeanManager().setIsDeployed(true);
    }
  }

  /** Binds the environment of each bean (with its EJB references), then deploys the module's security policies. */
  private void activateEnvironment() throws Exception {
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      BeanInfoImpl bi = (BeanInfoImpl) it.next();
      Environment env = envManager.getEnvironmentFor(bi.getEJBName());
      env.bindEnvEntries();
      for (Object ref : bi.getAllEJBLocalReferences()) {
        env.bindEJBReference(((EjbLocalRefBean) ref).getEjbRefName(), resolveEJBLink((EjbLocalRefBean) ref));
      }
      bindBusinessObjects((SessionBeanInfoImpl) bi);
    }
    helper.deployAllPolicies();
  }

  private void bindBusinessObjects(SessionBeanInfoImpl bi) throws Exception {
    Set<Object> ifaces = new LinkedHashSet<Object>(bi.getBusinessLocals());
    ifaces.addAll(bi.getBusinessRemotes());
    for (Object iface : ifaces) {
      portableBinder.bindBusinessObject(appCtx.getApplicationId(), moduleName, bi.getEJBName(), (Class<?>) iface, bi.getBindable((Class<?>) iface));
    }
  }

  private Object resolveEJBLink(EjbLocalRefBean ref) throws Exception {
    Object businessObject = findBusinessObject(ref.getEjbLink(), ref.getLocal());
    if (businessObject == null) {
      throw new WLDeploymentException("No bean for the EJB reference " + ref.getEjbRefName(), null);
    }
    return businessObject;
  }

  /** The local business object of the bean that the ejb-link names, else of the bean with the local business interface; null if none. */
  public Object findBusinessObject(String ejbLink, String local) throws Exception {
    if (dinfo == null) {
      return null;
    }
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      SessionBeanInfoImpl bi = (SessionBeanInfoImpl) it.next();
      for (Object iface : bi.getBusinessLocals()) {
        if (((Class<?>) iface).getName().equals(local) && (ejbLink == null || ejbLink.equals(bi.getEJBName()))) {
          return bi.getBusinessObject((Class<?>) iface);
        }
      }
    }
    return null;
  }

  private void deactivateEnvironment(Environment env) {
    env.unbindEnvEntries();
  }

  public void deactivate() {
    for (Iterator<?> it = dinfo.getBeanInfos().iterator(); it.hasNext(); ) {
      BeanInfo bi = (BeanInfo) it.next();
      bi.getBeanManager().setIsDeployed(false);
      deactivateEnvironment(envManager.getEnvironmentFor(bi.getEJBName()));
    }
  }

  public void unprepare() {
    dinfo = null;
  }

  /** A business method of a session bean, through the bean's business object. */
  public Object call(String ejbName, String methodName, Object[] args) throws Throwable {
    SessionBeanInfoImpl info = (SessionBeanInfoImpl) getDeploymentInfo().getBeanInfo(ejbName);
    if (info == null) {
      return "404 " + ejbName;
    }
    Class<?> view = info.getBusinessLocals().isEmpty() ? (Class<?>) info.getBusinessRemotes().iterator().next()
        : (Class<?>) info.getBusinessLocals().iterator().next();
    for (Method m : view.getMethods()) {
      if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
        try {
          return m.invoke(info.getBusinessObject(view), args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
    }
    return "404 " + ejbName + "." + methodName;
  }
}
