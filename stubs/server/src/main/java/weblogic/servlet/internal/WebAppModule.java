package weblogic.servlet.internal;

import java.io.File;

import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: the web module of an application, an exploded WAR. prepare makes
 * its War and its class loader, activate its servlet context.
 */
public class WebAppModule {

  private final File dir;
  private War war;
  private GenericClassLoader webClassLoader;
  private WebAppServletContext context;

  public WebAppModule(File dir) {
    this.dir = dir;
  }

  public void prepare() throws Exception {
    war = new War(dir);
    webClassLoader = new GenericClassLoader(war.getClassFinder(), WebAppModule.class.getClassLoader());
  }

  public void activate() throws Exception {
    context = new WebAppServletContext(dir, webClassLoader);
    war.cleanupClassInfos();
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public ClassLoader getClassLoader() {
    return webClassLoader;
  }
}
