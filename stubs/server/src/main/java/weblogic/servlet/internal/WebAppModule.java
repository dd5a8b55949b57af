package weblogic.servlet.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

import weblogic.application.Module;
import weblogic.application.ModuleContext;
import weblogic.application.ModuleExtension;
import weblogic.application.ModuleExtensionContext;
import weblogic.application.internal.ApplicationContextImpl;
import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.descriptor.Descriptor;
import weblogic.ejb.container.deployer.EjbModuleExtension;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebAppBeanImpl;
import weblogic.utils.classloaders.ClassLoaderUtils;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.wsee.deploy.WSEEAnnotationProcessingModuleExtensionFactory;
import weblogic.wsee.deploy.WseeEjbModuleExtension;

/**
 * Part of the server stand-in: the web module of an application, an exploded WAR. prepare makes its
 * War and class loader, reads WEB-INF/web.xml and adds what fragments and annotations declare (web
 * services too), then prepares its extensions: where WEB-INF/classes holds session beans, their EJB
 * module and its web services; activate makes and starts its servlet context, then activates them.
 * Its class loader is below the application's (the EJB module's, where there is one).
 */
public class WebAppModule implements Module {

  private final File dir;
  private final ApplicationContextImpl appCtx;
  private final ClassLoader appClassLoader;
  private ModuleExtensionContext moduleExtensionContext;
  private final List<ModuleExtension> extensions = new ArrayList<ModuleExtension>();
  private EjbModuleExtension ejbModuleExtension;
  private War war;
  private GenericClassLoader webClassLoader;
  private GenericClassLoader temporaryClassLoader;
  private AnnotationProcessingManager annotationProcessingManager;
  private WebAppBean webappBean;
  private WebAppServletContext context;
  private boolean webappsDestroyed;

  public WebAppModule(File dir, ApplicationContextImpl appCtx, ClassLoader appClassLoader) {
    this.dir = dir;
    this.appCtx = appCtx;
    this.appClassLoader = appClassLoader;
  }

  public String getId() {
    return dir.getName();
  }

  public void prepare() throws Exception {
    init();
    loadDescriptor();
    processAnnotations(true);
    createExtensions();
    for (ModuleExtension extension : extensions) {
      extension.prepare();
    }
    for (ModuleExtension extension : extensions) {
      extension.postPrepare();
    }
  }

  void createExtensions() throws Exception {
    moduleExtensionContext = new ModuleExtensionContext() {
      public ClassLoader getClassLoader() {
        return webClassLoader;
      }

      public ClassInfoFinder getClassInfoFinder() {
        return war.getClassInfoFinder();
      }
    };
    new WSEEAnnotationProcessingModuleExtensionFactory().create(moduleExtensionContext, appCtx, this, getStandardDescriptor());
    if (!war.getClassInfoFinder().getClassNamesWithAnnotations(Stateless.class.getName(), Stateful.class.getName(), Singleton.class.getName()).isEmpty()) {
      ejbModuleExtension = new EjbModuleExtension(getId(), appCtx, new ModuleContext(webClassLoader, war.getClassInfoFinder(),
          VirtualJarFactory.createVirtualJar(new File(dir, "WEB-INF/classes"))));
      extensions.add(ejbModuleExtension);
      extensions.add(new WseeEjbModuleExtension(ejbModuleExtension));
    }
  }

  Descriptor getStandardDescriptor() {
    return webappBean.getDescriptor();
  }

  void init() throws IOException {
    war = new War(dir);
    webClassLoader = new GenericClassLoader(war.getClassFinder(), appClassLoader);
    annotationProcessingManager = new AnnotationProcessingManager(war);
  }

  void loadDescriptor() throws Exception {
    File webXml = new File(dir, "WEB-INF/web.xml");
    if (!webXml.isFile()) {
      webappBean = new WebAppBeanImpl();
      return;
    }
    try (InputStream in = new FileInputStream(webXml)) {
      webappBean = WebAppDescriptor.read(in);
    }
  }

  /** Looks at the classes through a temporary loader, so that none is defined in the module's loader before it runs. */
  void processAnnotations(boolean deploying) throws Exception {
    annotationProcessingManager.processAnnotations(getTemporaryClassLoader(), webappBean, deploying);
    clearTemporaryClassLoader();
  }

  GenericClassLoader getTemporaryClassLoader() {
    if (temporaryClassLoader == null) {
      temporaryClassLoader = ClassLoaderUtils.createTemporaryAppClassLoader(webClassLoader);
    }
    return temporaryClassLoader;
  }

  public void activate() throws Exception {
    context = new WebAppServletContext(getId(), war, this);
    context.start();
    for (ModuleExtension extension : extensions) {
      extension.activate();
    }
    war.cleanupClassInfos();
  }

  /**
   * Extensions get unprepare and the context is only dropped, so no servlet's destroy is called
   * here, unlike a servlet container, which calls destroy on each servlet when the application is
   * taken out of service.
   */
  public void deactivate() {
    for (ModuleExtension extension : extensions) {
      extension.unprepare();
    }
    context = null;
    webappsDestroyed = true;
  }

  void clearTemporaryClassLoader() {
    temporaryClassLoader = null;
  }

  ApplicationContextImpl getApplicationContext() {
    return appCtx;
  }

  public WebAppBean getWebAppBean() {
    return webappBean;
  }

  ClassLoader getWebClassLoader() {
    return webClassLoader;
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public ClassLoader getClassLoader() {
    return webClassLoader;
  }

  /** A business method of a session bean of WEB-INF/classes (CALL), or 404. */
  public Object call(String ejbName, String methodName, Object[] args) throws Throwable {
    return ejbModuleExtension == null ? "404 " + ejbName : ejbModuleExtension.call(ejbName, methodName, args);
  }
}
