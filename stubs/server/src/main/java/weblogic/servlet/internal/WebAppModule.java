package weblogic.servlet.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebAppBeanImpl;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: the web module of an application, an exploded WAR. prepare makes its
 * War and class loader, reads WEB-INF/web.xml and adds what fragments and annotations declare;
 * activate makes and starts its servlet context.
 */
public class WebAppModule {

  private final File dir;
  private War war;
  private GenericClassLoader webClassLoader;
  private AnnotationProcessingManager annotationProcessingManager;
  private WebAppBean webappBean;
  private WebAppServletContext context;
  private boolean webappsDestroyed;

  public WebAppModule(File dir) {
    this.dir = dir;
  }

  public String getId() {
    return dir.getName();
  }

  public void prepare() throws Exception {
    init();
    loadDescriptor();
    processAnnotations(true);
  }

  void init() throws IOException {
    war = new War(dir);
    webClassLoader = new GenericClassLoader(war.getClassFinder(), WebAppModule.class.getClassLoader());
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

  void processAnnotations(boolean deploying) throws Exception {
    annotationProcessingManager.processAnnotations(webClassLoader, webappBean, deploying);
  }

  public void activate() throws Exception {
    context = new WebAppServletContext(getId(), war, this);
    context.start();
    war.cleanupClassInfos();
  }

  public void deactivate() {
    context = null;
    webappsDestroyed = true;
  }

  /** The stand-in makes no temporary class loader (for scans before the module's loader is used): none to clear. */
  void clearTemporaryClassLoader() {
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
}
